/**
 * Holds a fixed size table, whose third entry, 700, becomes defaultWidth, and a Counter stored by
 * setDisplay.
 */
class Resources
{
	private static final int[] sizes =
	{
		3000, 2000, 700,
		4000, 4000, 1000,
	 	500, 5000, 3000,
		2000, 1500, 800,
		800, 800, 10000, 1500,
	};
	
	public static final int defaultWidth = sizes[2];
	
	protected static Counter display;

	private static final int slotsA[] =
	{
		-1, -1, -1, -1,
	};

	private static final int slotsB[] =
	{
		-1, -1, -1, -1,
	};

	static void setDisplay( Counter d )
	{
		display = d;
	}
}
