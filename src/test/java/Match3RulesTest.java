import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Match3RulesTest {
    private Match3Game game;

    /** The first level played by keys on boards laid out by hand: swaps, matches, refill, power-ups. */
    @Test
    public void swapsMatchesRefillAndPowerUps() {
        Emulator.toMainMenu();
        Emulator.toMap();
        java.util.Arrays.fill(Match3Game.tutorialShown, true); // tutorials seen, as a saved game keeps them
        // Marked as done so that the hint tutorial does not interrupt the laid-out boards.
        Match3Game.hintMoveDone = true;
        Emulator.key(Emulator.FIRE);
        Emulator.waitPage(29);
        Emulator.waitState(2);
        game = Emulator.level();
        Emulator.closeDialogs(game);

        // no match: the two go back
        lay(-1, 0);
        swap(0, Emulator.RIGHT);
        for (int c = 0; c < 40; c++) {
            assertEquals((c % 8 + c / 8 * 2) % 4, tileAt(c).phase);
        }
        assertEquals(0, marked());

        // a match of three: cleared and marked, new tiles fall into the holes
        lay(1, 0, 2, 1, 3, 0);
        swap(2, Emulator.RIGHT);
        assertTrue(marked() >= 3); // more where the new tiles happen to match
        assertEquals(2 + 2 + 2, game.cellStates[0] + game.cellStates[1] + game.cellStates[2]);
        assertFull();

        // a run of five leaves a power-up on one of its cells
        lay(9, 2, 11, 2);
        swap(10, Emulator.DOWN);
        for (int c = 8; c < 13; c++) {
            assertEquals(2, game.cellStates[c]);
        }
        int power = -1;
        for (int c = 8; c < 13; c++) {
            // A phase of 6 or more marks a power-up tile.
            if (tileAt(c).phase >= 6) {
                power = c;
            }
        }
        assertEquals(9, tileAt(power).phase); // level 1 gives the random one
        assertFull();

        // chosen, it clears one more cell; the row power-up marks its whole row
        int before = marked();
        choose(power);
        assertTrue(marked() > before);
        // Phase 6 is the row power-up; chosen at cell 33, it marks row 4, cells 32 to 39.
        lay(33, 6);
        choose(33);
        for (int c = 32; c < 40; c++) {
            assertEquals(2, game.cellStates[c]);
        }
        assertFull();
    }

    /** Colours every tile so that no run exists ((column + 2 row) mod 4), then sets some: cell, colour, ... */
    private void lay(int... cellColours) {
        for (int c = 0; c < 40; c++) {
            tileAt(c).phase = (c % 8 + c / 8 * 2) % 4;
        }
        for (int i = 0; i + 1 < cellColours.length; i += 2) {
            if (cellColours[i] >= 0) {
                tileAt(cellColours[i]).phase = cellColours[i + 1];
            }
        }
    }

    private void swap(int cell, int direction) {
        moveTo(cell);
        Emulator.keys(Emulator.FIRE, direction);
        settle();
    }

    private void choose(int cell) {
        moveTo(cell);
        Emulator.key(Emulator.FIRE);
        settle();
    }

    private void settle() {
        // The pause lets the move start; waiting for state 2 at once could pass before the game
        // leaves it.
        Emulator.sleep(1500);
        Emulator.waitState(2);
    }

    /**
     * Moves the cursor by keys across the 8-column board, columns first, then rows.
     */
    private void moveTo(int cell) {
        int at = ((Integer) Emulator.get(game, "cursor")).intValue();
        for (; at % 8 < cell % 8; at++) Emulator.key(Emulator.RIGHT);
        for (; at % 8 > cell % 8; at--) Emulator.key(Emulator.LEFT);
        for (; at / 8 < cell / 8; at += 8) Emulator.key(Emulator.DOWN);
        for (; at / 8 > cell / 8; at -= 8) Emulator.key(Emulator.UP);
    }

    /**
     * Only an active tile in state 0 counts as the settled tile of a cell; a cell without one
     * fails the test.
     */
    private SpriteItem tileAt(int cell) {
        SpriteItem[] tiles = (SpriteItem[]) Emulator.get(game, "tiles");
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i].active && tiles[i].state == 0 && tiles[i].cell == cell) {
                return tiles[i];
            }
        }
        throw new AssertionError("no tile at " + cell);
    }

    private int marked() {
        int n = 0;
        for (int c = 0; c < 40; c++) {
            n += game.cellStates[c] == 2 ? 1 : 0;
        }
        return n;
    }

    /** Every cell holds one settled tile again. */
    private void assertFull() {
        int n = 0;
        SpriteItem[] tiles = (SpriteItem[]) Emulator.get(game, "tiles");
        for (int i = 0; i < tiles.length; i++) {
            n += tiles[i].active ? 1 : 0;
        }
        // 40 active tiles: one for each cell of the 8 × 5 board.
        assertEquals(40, n);
        for (int c = 0; c < 40; c++) {
            assertTrue(tileAt(c).phase >= 0);
        }
    }
}
