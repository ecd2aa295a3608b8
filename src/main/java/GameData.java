/*
 * Static holders for shared game tables, lists and counters, with no behaviour. Each field stays
 * null or zero until other code sets it.
 */
import java.util.Hashtable;
import java.util.Vector;

public class GameData {
    public static int[] tileIds;
    public static Hashtable cache;
    public static int[][] grid;
    public static int[] counts;

    public static int currentLevel;
    public static int score;
    public static Vector events;
    public static short[] widths;
    public static int[] offsets;
    public static byte[] flags;
    public static short[] heights;

}
