/*
 * Keeps a static map from animation id to loaded Sprite, filled from fixed rows of ids in which -1
 * marks an empty slot. Callers split a row into 50-entry steps with stepCount and load each step
 * through loadRange and loadStep. They then fetch sprites with get or combine several with build,
 * and release them with unload or unloadGroup. Row 4 ids load only when isUsable finds them in a
 * type table, and tally counts indexTable entries into separate static counters.
 */
import java.util.Hashtable;

public class AnimationCache
{
	/**
	 * Keyed by Integer animation id and holding Sprite values; an id appears here only after
	 * loadStep has built its sprite and before unload removes it.
	 */
	private static Hashtable animations = new Hashtable();

	private static final int table[][] = 
	{
		{ 458754, 458755, 458756, 458757, 458758, 458759, 458760, 458761, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, -1 },
		{ -1, -1, -1, -1, 458839, 458836, 458754, 458755, 458756, 458757, 458758, 458759, 458760, 458761, 458762, 458763, 458764, 458765, 458766, 458767, 458768, 458769, 458770, 458771, 458772, 458773, 458774, 458775, 458776, 458777, 458778, 458779, 458780, 458781, 458782, 458783, 458784, 458785, 458786, 458787, 458788, 458789, 458790, 458791, 458792, 458793, 458794, 458795, 458796, 458842, 458843 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, 458797, -1, -1, -1, -1, 458754, 458755, 458756, 458757, 458758, 458759, 458760, 458761, 458762, 458763, 458764, 458765, 458766, 458767, 458768, 458769, 458770, 458771, 458772, 458773, 458774, 458775, 458798, 458799, 458800, 458801, 458802, 458803, 458804, 458805, 458806, 458807, 458808, 458809, 458810, 458811, 458824, 458825, 458826, 458828, 458827, 458829, 458830, 458831, 458812, 458813, 458814, 458815, 458816, 458817, 458818, 458819, 458820, 458821, 458822, 458823 },
		{-1}
	};
	
	/**
	 * findIndex returns -1 at once for a -1 id, so every field given -1 holds -1.
	 */
	private static final int stepsA = findIndex( 2, -1 );
	private static final int stepsB = findIndex( 2, -1 );
	private static final int stepsC = findIndex( 2, -1 );
	private static final int stepsD = findIndex( 2, -1 );
	private static final int stepsE = findIndex( 2, -1 );
	private static final int stepsF = findIndex( 2, -1 );
	private static final int stepsG = findIndex( 2, -1 );
	private static final int stepsH = findIndex( 2, -1 );
	/**
	 * 458776 sits at position 28 of row 2: four -1 slots, then two ids, then the run starting at
	 * 458754 reaches it after 22 more.
	 */
	private static final int stepsI = findIndex( 2, 458776 );
	/**
	 * The last id of row 2, so this holds 50, the row's final index.
	 */
	private static final int stepsJ = findIndex( 2, 458843 );
	private static final int stepsK = findIndex( 2, -1 );
	private static final int stepsL = findIndex( 2, -1 );
	private static final int stepsM = findIndex( 2, -1 );
	private static final int stepsN = findIndex( 2, -1 );
	
	private static int[] loadedCounts;
	private static int selected;
	private static int stage;
	
	/**
	 * Linear search returning the first position of animId in the row, or -1 when it is absent or
	 * animId is -1.
	 */
	private static int findIndex( int group, int animId )
	{
		for( int i = 0; i < table[group].length; i++ )
			if( animId == -1 )
				return -1;
			else if( animId == table[group][i] )
				return i;
				
		return -1;
	}

	/**
	 * Counts the entries of indexTable reached by the given level.
	 */
	public static void tally( int level, int mode )
	{
		// Reallocated on each call, so counts never carry over between calls; selected falls back
		// to -1 unless a match below sets it.
		loadedCounts = new int[11];
		selected = -1;
		
		// indexTable is read as triples: entry 0 is a level threshold and entry 1 is the bucket to
		// count.
		for( int i = 0; i < (GameTables.indexTable.length / 3); i++ )
		{
			// Entries whose bucket is 10000 or more are skipped; the buckets that remain must lie
			// in 0..10 to fit loadedCounts.
			if( level >= GameTables.indexTable[3 * i] && GameTables.indexTable[( 3 * i ) + 1] < 10000 )
			{
				loadedCounts[GameTables.indexTable[( 3 * i ) + 1]]++;
				
				// Only exact level matches with mode 0 and a positive level set selected; the last
				// such triple wins.
				if( ( level > 0 ) && ( level == GameTables.indexTable[3 * i] ) && ( mode == 0 ) )
					selected = GameTables.indexTable[( 3 * i ) + 1];
			}
		}
	}

	/**
	 * Row 2 holds 51 ids, so 1 + 51/50 gives 2 steps; a row of exactly 50 also gives 2, and the
	 * second step loads nothing.
	 */
	public static int stepCount( int group )
	{
		return ( 1 + ( ( table[group].length ) / 50 ) );
	}
	
	public static void loadRange( int group, int step, int stage )
	{
		// Step n covers ids 50n to 50n+49, cut off at the row's end.
		for( int id = 50 * step; ( id < ( 50 * ( step + 1 ) ) ) && ( id < table[group].length ); id++ )
		{
			loadStep( group, id, stage );
		}
	}
	
	public static void loadStep( int group, int id, int score )
	{
		Log.check( id >= 0 && id < table[group].length, "Illegal loading step" );
	
		if( id < table[group].length )
		{
			int index = table[group][id];
			
			if( index == -1 )
				return;
			
			// Rows other than 4 load every non-empty id; row 4 is filtered against the type table.
			if( group != 2 )
			{
				if( group == 4 )
				{
					if( !isUsable( index ) )
					{
						return;
					}
				}
			}
			
			Integer key = new Integer( index );
			
			// Already-loaded ids are left alone, so repeating a step causes no second load.
			if( ( (Sprite)animations.get( key ) ) != null )
			{
				return;
			}
			else
			{
				Sprite sprite = new Sprite( Sprite.loadAnimations( new int[] { index }, false ), true );
				animations.put( key, sprite );
			}
		}
	}
	
	public static void clearAll()
	{
	
	}
	
	public static void unloadGroup( int group )
	{
		// Only row 4 is released; every other row's sprites stay cached.
		if( group == 0 )
			return;
			
		if( group == 4 )
		{
			for( int i = 0; i < table[group].length; i++ )
				unload( table[group][i] );
		}
	}
	
	public static void unload( int animId )
	{
		if( animId == -1 )
		{
			return;
		}
		
		// Removing before releasing means a later get reports the id as not loaded.
		Sprite sprite = ((Sprite)animations.remove( new Integer( animId ) ));
		
		if( sprite != null )
			sprite.release();
	}
	
	public static Sprite get( int animId )
	{
		if( animId == -1 )
			return null;
			
		Sprite sprite = ((Sprite)animations.get( new Integer( animId )) );
		
		// Missing ids return null after the warning, so callers must check the result.
		if( sprite == null )
			Log.print( "Warning: " + "Animation " + animId + " has not been loaded" );
		
		return sprite;
	}
	
	/**
	 * Every id passed must be loaded and not -1, because get's result is dereferenced without a
	 * check.
	 */
	public static Sprite build( final int[] animations )
	{
		ResourceSet[] sets  = new ResourceSet[animations.length];
		
		for( int i = 0; i < animations.length; i++ )
		{
			sets[i] = get( animations[i] ).getResource();
		}
		
		return new Sprite( sets, true );
	}
	
	private static boolean isUsable( int animationId )
	{
		boolean used = false;
	
		if( animationId == -1 || animationId == -1 || animationId == -1 || animationId == -1 )
			return true;
		
		// The static stage field picks which type table row is scanned.
		final int[] map = GameTables.typeTable[stage];
		
		// Entries have variable length, so TileCost.entryLength gives the step to the next entry;
		// scanning starts at index 1.
		for( int i = 1; i < map.length; i += TileCost.entryLength( stage, i ) )
		{
			switch( map[i] )
			{
				case 2:
					if( animationId == -1 )
						return true;
					break;
					
				case 3:
				case 4:
					if( animationId == -1 )
						return true;
					else if( animationId == -1 || animationId == -1 )
						return true;
					break;
					
				case 0:
					// A type 0 entry holds an animation id in the slot after its type.
					if( map[i+1] == animationId )
						return true;
					break;
					
				default:
					break;
			}
		}

		// Reached only when no entry matched, so this returns false.
		return used;
	}
}
