import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Played in order in one game: a won level enters the table, then reset progress clears it and locks the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    /**
     * Reads five ints from "hs"; a shorter record fails with an EOFException.
     */
    static int[] savedScores() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("hs")));
        int[] s = new int[5];
        for (int i = 0; i < 5; i++) {
            s[i] = in.readInt();
        }
        return s;
    }

    /**
     * Per-level stars of the map inside the game screen: -1 locked, 0 open and unwon.
     */
    static int[] stars() {
        return (int[]) Emulator.field(Emulator.field(Emulator.board()[7], GameScreen.class, "game"), ChocoBoard.class, "stars");
    }

    @Test
    public void a_wonLevelEntersTable() throws Exception {
        Emulator.toMainMenu();
        Emulator.keys('6', '2', '6', '4', '2'); // unlock code: '9' in the level then marks every cell
        Emulator.sleep(2500);
        // Moves the focus down until it reaches item 2, Play.
        while (((MenuList) Emulator.board()[16]).getFocusIndex() != 2) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);    // Play
        Emulator.waitPage(31);
        Emulator.key(Emulator.FIRE);
        Emulator.waitPage(34);
        Emulator.key(Emulator.FIRE);    // map tutorial
        Emulator.sleep(500);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitPage(29);
        for (int i = 0; i < 5; i++) {   // level tutorial
            Emulator.key(Emulator.FIRE);
            Emulator.sleep(800);
        }
        Emulator.key('9');
        GameScreen.isUnlocked = false;  // unlocked play records no scores: score this win as a played one
        Emulator.sleep(3000);
        Emulator.key(Emulator.FIRE);    // level done
        Emulator.waitPage(30);
        int score = savedScores()[0];
        assertTrue(score > 0);
        // Only one game was scored, so rank two is still empty.
        assertEquals(0, savedScores()[1]);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitPage(34);
        Emulator.sleep(2000);
        assertEquals(0, stars()[1]);    // next level open
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitPage(0);
        Emulator.openMainItem(3);       // High scores
        Emulator.waitPage(23);
        Emulator.sleep(500);
        Object table = Emulator.field(Platform.getHighScores(), HighScoreScreen.class, "currentView");
        String[] lines = ((String[][]) Emulator.field(table, MenuList.class, "itemLines"))[0];
        // Both lines are joined so that one failure message shows both ranks.
        assertEquals("1. " + score + "|2. 0", lines[0].trim() + "|" + lines[1].trim());
    }

    @Test
    public void b_resetProgressLocksMapAndClearsTable() throws Exception {
        // Starts on the high-score page that test a left open; the name order keeps a first.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitPage(0);
        Emulator.openMainItem(1);       // Settings, just below High scores
        Emulator.waitPage(4);
        Emulator.openMainItem(2);       // Reset progress
        Emulator.waitPage(6);
        Emulator.key(Emulator.FIRE);    // Yes
        Emulator.waitPage(4);
        // Reset overwrites "hs" with zeros, so the record still holds five ints.
        assertEquals("[0, 0, 0, 0, 0]", java.util.Arrays.toString(savedScores()));
        assertEquals(-1, stars()[1]);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("Choco")));
        // Skips the first two ints; the third is the one this test expects to hold level 2's
        // state.
        saved.skip(8);
        assertEquals(-1, saved.readInt()); // level 2 locked in the saved game too
    }
}
