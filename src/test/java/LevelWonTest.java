import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelWonTest {
    /** Every cell marked: the result dialog with the time, then the scores, stars on the map, the next day open. */
    @Test
    public void a_markingEveryCellWinsTheLevel() {
        Emulator.toMainMenu();
        Emulator.toMap();
        DrawUtil.setSeed(2262); // the hinted swap, cells 10 and 11, makes two runs: three in row 1, four in column 2
        Emulator.key(Emulator.FIRE);
        Emulator.waitPage(29);
        Emulator.waitState(2);
        Match3Game game = Emulator.level();
        Emulator.closeDialogs(game);
        // the tutorial's hint: choose 11 first, then the board is painted with the runs marked
        assertEquals(11, ((SpriteItem) Emulator.get(game, "hintFirst")).cell);
        // From cell 0, three steps right and one down reach cell 11 (row 1, column 3 of the 8-wide
        // board).
        Emulator.keys(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitState(3);
        game.paint(Image.createImage(240, 320).getGraphics());
        Emulator.closeDialogs(game);
        // Marking every cell is the win condition, so a winning game need not be played out.
        java.util.Arrays.fill(game.cellStates, 2);
        Emulator.waitState(11);
        assertEquals(2, game.getResult());
        // The Java literal is a backslash followed by n, so the result text must hold those two
        // characters, not a newline.
        assertTrue(Match3Game.getResultText().startsWith("Time: 0 s\\nTime left: "));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitPage(30);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitPage(34);
        ChocoBoard map = Emulator.map();
        // Waits up to 100 × 50 ms = 5 s for the map to move its selection to the next level.
        for (int i = 0; i < 100 && map.getSelectedIndex() == 0; i++) {
            Emulator.sleep(50);
        }
        assertEquals(1, map.getSelectedIndex());
        assertEquals(0, map.getSelectedStars());
        assertEquals(2, ((int[]) Emulator.get(map, "stars"))[0]);
    }

    /** The won level is saved in "Choco": the map made at the next start (GameScreen's new ChocoBoard) shows it. */
    @Test
    public void b_wonLevelIsKeptForTheNextStart() {
        // Needs test a to have saved its win first; the name order runs a before b.
        int[] stars = (int[]) Emulator.get(new ChocoBoard(), "stars");
        assertEquals(2, stars[0]);
        assertEquals(0, stars[1]);
        assertEquals(-1, stars[2]);
    }
}
