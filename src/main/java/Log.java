/*
 * Logging hooks whose print and check bodies are empty, so calls to them have no effect. The small
 * monospace font is created once when the class loads.
 */
import javax.microedition.lcdui.Font;

public class Log
{
	
	private static String messages[] = new String[5];
	private static int messageCount = 0;
	private static String lastMessage = "";
	private static String lastTag = "";
	
	private static boolean enabled = false;
	private static long startTime = 0;
	private static long timeout = 10000;
	private static Font font;
	
	private static int flags = 0;
	
	static
	{
		font = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	}
	
	public static void print( String message )
	{
	}
	
	public static void check( boolean condition, String message )
	{
	}
}
