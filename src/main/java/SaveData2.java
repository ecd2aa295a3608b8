/*
 * Field-only data record with no methods. Each instance carries position, flags, health, level,
 * owner and score; static fields share item lists, counts, object arrays and timestamps across all
 * instances.
 */
import java.util.Vector;

public class SaveData2
{
	public int x, y, width;
	public boolean flipped, visible;
	
	public boolean active;
	public int hp, level;
	
	public IdleController owner;
	public int state, timer;
	
	public static Vector items;
	public static int count;
	public static int total;

	public static Object[] cache;
	public static Object[] snapshot;
	public static Object[] pending;
	public static Object[] history;
	
	public int score;
	public static long startStamp;
	public static long lastStamp;
}
