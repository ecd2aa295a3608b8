import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

public class HighScoreRulesTest {
    static String table() {
        // Only the first five rows of score table 0 are compared; copyOf pads with null if the
        // table is shorter.
        return Arrays.deepToString(Arrays.copyOf(((int[][][]) Emulator.field(null, HighScoreScreen.class, "scores"))[0], 5));
    }

    /** A score goes in at its rank (ties below, below the fifth: not at all), the table is saved in "hs" and read back at a start. */
    @Test
    public void rankingAndSavedTable() throws Exception {
        Emulator.start();
        Emulator.waitPage(8);
        Screen scores = Platform.getHighScores();
        scores.clearScores();
        // Expected ranks: 100 first; 300 first; 200 second; a second 200 third, below the tie; 50
        // fifth; 10 misses (-1); 60 fifth, pushing 50 out.
        int[] values = { 100, 300, 200, 200, 50, 10, 60 };
        int[] ranks = { 1, 1, 2, 3, 5, -1, 5 };
        for (int i = 0; i < values.length; i++) {
            assertEquals("score " + values[i], ranks[i], scores.submitScore(0, new int[] { values[i] }, null));
        }
        String expected = "[[300], [200], [200], [100], [60]]";
        assertEquals(expected, table());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("hs")));
        StringBuffer saved = new StringBuffer();
        // The "hs" record holds the five scores as ints in rank order.
        for (int i = 0; i < 5; i++) {
            saved.append(i == 0 ? "[[" : "], [").append(in.readInt());
        }
        assertEquals(expected, saved.append("]]").toString());
        // A new screen reloads the table from "hs", as a fresh start would.
        new HighScoreScreen();
        assertEquals(expected, table());
    }
}
