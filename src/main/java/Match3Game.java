/*
 * Runs a timed match-three level on an 8-by-5 grid of 40 cells, using a ring of 100 reusable tile
 * objects whose phase is a colour (below 6) or a power-up (6 to 11). A state machine drives play:
 * setState does each state's entry work, and update, called every frame with the elapsed
 * milliseconds, polls tile animations and moves on once allSettled reports every active tile at
 * rest. gridValues mirrors tile phases per cell and is the input to countMatches and findSwap,
 * while matchGroups and hintTiles hold their results and are read by the hint, clearing and
 * drawing code. Key input goes through processKey to selectTile, and tutorial and level-end
 * dialogs pause play until dismissed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class Match3Game extends IdleController {
	
	/**
	 * State codes for the machine in setState and update; WAIT_GOAL_TEST and WAIT_TRANSITION have
	 * no case in either switch and act only through the checks that compare against them.
	 */
	static private final int WAIT_START = 0;
	static private final int WAIT_REFILL = 1;
	static private final int WAIT_SELECTION = 2;
	static private final int WAIT_SECOND_TILE = 3;
	static private final int WAIT_SWAP_FORWARD = 4;
	static private final int WAIT_SWAP_BACKWARD = 5;
	static private final int WAIT_FALL = 6;
	static private final int WAIT_NO_MOVES = 7;
	static private final int WAIT_GOAL_TEST = 8;
	static private final int WAIT_TIMEOUT = 9;
	static private final int WAIT_OUT_OF_TIME = 10;
	static private final int WAIT_GOAL = 11;
	static private final int WAIT_GOAL_TIMEOUT = 12;
	static private final int WAIT_FALL_NO_EVENTS = 13;
	static private final int WAIT_SHUFFLE = 14;
	static private final int WAIT_TRANSITION = 15;
	
	private boolean landscape = false;
	/**
	 * Set when the level table gives zero colours; spawned and refilled tiles then take colours 2
	 * to 5 instead of 0 to colorCount - 1.
	 */
	private boolean easyMode;

	private boolean paused = false;
	
	/**
	 * Set by the constructor so the first setState skips updateSoftKeys; setState clears it after
	 * that one call.
	 */
	private boolean needsReset;
	
	static private String resultText;

	/**
	 * Phase values of power-up tiles; countMatches ignores any value from POWER_HORIZONTAL up, so
	 * power-ups never form runs, and refillBoard picks one as POWER_HORIZONTAL plus a weighted
	 * index.
	 */
	static private final int POWER_HORIZONTAL = 6;
	static private final int POWER_VERTICAL = 7;
	static private final int POWER_SQUARE = 8;
	static private final int POWER_RANDOM = 9;
	static private final int POWER_TIME = 10;
	static private final int POWER_SHUFFLE = 11;

	/**
	 * Fixed pool of tile objects used as a ring: nextTileIndex points at the next slot to hand out
	 * and wraps from 99 to 0, and refilling skips slots that are still active.
	 */
	private SpriteItem[] tiles = new SpriteItem[100];
	private int nextTileIndex = 0;

	/**
	 * One vector per run found by countMatches, filled from index 0 up. 22 is enough: a row of 8
	 * holds at most 2 runs of three (10 over 5 rows) and a column of 5 at most one (8), 18 in all.
	 */
	private Vector[] matchGroups = new Vector[22];

	/**
	 * The two tiles of the first swap findSwap found, or empty when the board has no move left.
	 */
	private Vector hintTiles = new Vector(4);

	/**
	 * How many fresh tiles of each colour refillBoard may still drop; created on the first refill
	 * with room for 6 colours.
	 */
	private int[] colorQuota;

	/**
	 * Phase per cell, indexed row * 8 + col; refillBoard uses -1 for an empty cell while it
	 * rebuilds columns.
	 */
	private final int[] gridValues = new int[40];
	/**
	 * Per-cell marks; 2 marks a cell. The board is cleared once no active cell is 0.
	 */
	public int[] cellStates;
	private int shuffleTimer;

	//Assigned from level table.  
	public int colorCount;
	/**
	 * Both in milliseconds; drawProgress divides by timeLimit, so it must not be 0.
	 */
	public int timeLimit;
	public int twoStarTime;

	/**
	 * Milliseconds left; counts down in update only after the player's first move, while no guided
	 * hint runs and outside the start and end states.
	 */
	private int timeLeft = 0;
	/**
	 * Milliseconds since the last setState; drives state delays and hint blinking.
	 */
	private int elapsed = 0;

	/**
	 * Current WAIT_* code; change it only through setState so entry actions run and elapsed
	 * restarts.
	 */
	private int state = 0;

	private int result = 0;

	private int level = 0;

	/**
	 * Returned from every update; set to 101 or 102 when a finished level is left through a
	 * dialog.
	 */
	private int command;
	
	/**
	 * Counts down each frame; set to 1901 when certain tutorials are queued so drawBoard flashes
	 * every cell while it stays positive.
	 */
	private int blinkTimer = 0;

	//UI state
	private int turnCount = 0;
	private SpriteItem selectedTile = null;
	private SpriteItem swapTile = null;
	private boolean swapping;
	/**
	 * True while the guided move is shown; the clock stops and selectTile accepts only hintFirst,
	 * then hintSecond.
	 */
	private boolean hinting = false;
	
	/**
	 * Static, so once the guided move is done later instances of the game skip it too.
	 */
	public static boolean hintMoveDone = false;
	
	private SpriteItem hintFirst = null;
	private SpriteItem hintSecond = null;	
	/**
	 * Set when the first power-up appears with its tutorial; the hint then points at that tile
	 * until it is activated.
	 */
	private boolean pendingPowerup = false;
	/**
	 * False until the player picks a tile outside hint mode; the clock does not run before that.
	 */
	private boolean moved = false;
	
	private Object[] params;
	
	private int cursor;
	/**
	 * Number of power-ups owed for runs longer than three, and the cells of those runs' tiles
	 * where refillBoard may place them.
	 */
	private int pendingSpecials;
	private Vector pendingCells = new Vector(10);
	
	/**
	 * Ramps between 0 and maxTime by each frame's increment: down while timeLeft is under
	 * twoStarTime, up otherwise; the marker sprite draws frame maxTime - displayedTime.
	 */
	private int displayedTime;
	private int maxTime;
	
	private int[] cellLinks = null;
	
	/**
	 * Resource ids loaded into sprites in this order, so sprites[i] is the animation for
	 * SPRITE_IDS[i]; the rest of the code addresses them by index.
	 */
	static private final int[] SPRITE_IDS = {
		458776,
		458777,
		458778,
		458779,
		458780,
		458781,
		458786,
		458789,
		458782,
		458783,
		458784,
		458788,
		458790,
		458794,
		458791,
		458793,
		458792,
		458796,
		458795,
		458787,
		458843,
		458785,
		458842};

	public final Sprite[] sprites;
	
	/**
	 * Set for screens at least 176 wide and at most 168 high; the time bar then becomes a
	 * horizontal strip above the board.
	 */
	private boolean compactLayout;
	
	//=========================================================================
	// Position of the game component, upper left corner of grid.
	//=========================================================================
	public static int boardX;
	private static int boardY;

	/**
	 * restartRequested is set when the time-out dialog's restart choice is taken and cleared on
	 * WAIT_START; gameOver is set on reaching WAIT_GOAL and cleared when its dialog is confirmed.
	 */
	public static boolean restartRequested, gameOver;

	/**
	 * Consecutive swaps that made no run; reset by a swap that matches and by resetState.
	 */
	private static int failedSwaps = 0;

	/**
	 * Text ids for tutorial dialogs, indexed by the number passed to queueTutorial; tutorialIcons
	 * runs parallel, with -1 for entries 0 to 8 and a power-up sprite id for 9 to 14.
	 */
	static private final int[] tutorialTexts = {
		91,
		92,
		93,
		94,
		95,
		96,
		100,
		101,
		103,
		104,
		105,
		106,
		107,
		108,
		109
	};

	static private final int[] tutorialIcons = {
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		458794,
		458791,
		458793,
		458792,
		458796,
		458795
	};

	/**
	 * Static record of which tutorials have been queued; queueTutorial sets an entry once, and
	 * only entry 0 is reset, when level 0 starts.
	 */
	public static boolean[] tutorialShown = new boolean[15];
	
	/**
	 * Tutorial indexes waiting to be shown; update opens one per frame when no dialog is open.
	 */
	static private Vector pendingDialogs = new Vector(15);
	
	/**
	 * While non-null, update only animates this dialog and keys reach it first.
	 */
	private Dialog dialog;

	private int dialogCode;

	private int dialogArg;
	
	/**
	 * Switches state, restarts elapsed and runs the entry work for the new state; update then
	 * polls that state each frame until its exit condition holds. The previous state is kept
	 * because WAIT_SELECTION searches for a new move only after a refill.
	 */
	private final void setState(int newState) {
		final int lastState = state;
		this.state = newState;
		elapsed = 0;
		switch(state) {
		// Rebuilds the whole board: reset every pooled tile, deal 40 new ones with no ready run,
		// then lift them off the board to fall in.
		case WAIT_START:
			restartRequested = false;
			for(int x = 0; x < 100; x++) {
				tiles[x].reset();
			}			
			nextTileIndex = 0;
			spawnTiles();
			startFall();
			break;
		case WAIT_REFILL:
			refillBoard();
			break;
		case WAIT_SELECTION:
			queueTutorial(0);
			queueTutorial(1);
			// Ending the guided move marks it done for good and may flash the board with tutorial
			// 5.
			if(hinting) {
				hinting = false;
				hintMoveDone = true;				
				if(queueTutorial(5)) {
					blinkTimer = 1901;
				}
			}
			// First selection of the game shows the guided move; if hintFirst's cell lies in a run
			// that the last search left in matchGroups, the pair is swapped so the other tile is
			// the first pick.
			if(!hintMoveDone) {
				queueTutorial(3);
				hinting = true;
				hintFirst = (SpriteItem)hintTiles.elementAt(0);
				hintSecond = (SpriteItem)hintTiles.elementAt(1);

				int x2 = 0;
				findfirst:
					for(int x = 0; x < matchGroups.length; x++) {
						Vector group = matchGroups[x];
						for(x2 = 0; x2 < group.size(); x2++) {
							if(hintFirst.cell == ((SpriteItem)group.elementAt(x2)).cell) {
								SpriteItem temp = hintSecond;
								hintSecond = hintFirst;
								hintFirst = temp;
								break findfirst;
							}					
						}					
					}
			}
			turnCount = 0;			
			// After a refill the grid has changed, so the move search runs again; update checks
			// its result to detect a board with no moves.
			if(lastState == WAIT_REFILL) {
				fillGridFromTiles();
				findSwap(gridValues, hintTiles);
			}
			// Queues the explanation for each power-up type on the board: phase 6 to 11 maps to
			// tutorial 9 to 14, e.g. POWER_SQUARE (8) queues 11.
			for(int x = 0; x < gridValues.length; x++) {
				if(isCellActive(x)) {
					int type = gridValues[x] - POWER_HORIZONTAL;
					if(type >= 0)
						queueTutorial(9 + type);
				}
			}
			break;
		case WAIT_SECOND_TILE:
			Platform.playSound(-1, 1);
			break;
		case WAIT_SWAP_BACKWARD:
			Platform.playSound(-1, 1);
			// fall through
		case WAIT_SWAP_FORWARD:
			// Each tile gets the direction code of where the other lies relative to it, and the
			// backward swap recomputes the codes from the tiles' current cells. Example: selected
			// at cell 10, partner at 11 gives a1 = 1 for the selected tile and a2 = 0 for the
			// partner.
			int a1 = adjacency(swapTile, selectedTile);
			int a2 = adjacency(selectedTile, swapTile);
			selectedTile.startMove(a1);
			swapTile.startMove(a2);
			break;
		case WAIT_FALL:
			Platform.playSound(-1, 1);
			// Clears every tile in the recorded runs. A tile in both a row and a column run is
			// listed twice, so tiles already clearing (state 4) are skipped; each run longer than
			// three owes one power-up, counted once per group, unless the guided move is running.
			pendingCells.removeAllElements();
			for(int x = 0; x < 22; x++) {
				boolean counted = false;
				Vector matchGroup = matchGroups[x];
				if(matchGroup.size() > 0) {
					for(int c = 0; c < matchGroup.size(); c++) {	
						SpriteItem chosen = (SpriteItem)matchGroup.elementAt(c);
						if(chosen.state != 4) {
							// Runs longer than three leave power-ups behind.
							if(matchGroup.size() > 3 && !hinting) {
								if(!counted) {
									pendingSpecials++;
									counted = true;
								}
								pendingCells.addElement(new Integer(chosen.cell));								
							}
							chosen.startClearing(true);
						}							
					}
				}
			}
			turnCount++;
			break;
		case WAIT_TIMEOUT:
			Platform.playSound(-1, 1);
			openDialog(62, -1);
			break;
		case WAIT_OUT_OF_TIME:
			openDialog(-2, -1);
			break;
		case WAIT_GOAL:
			gameOver = true;
			Platform.playSound(-1, 1);
			showEndDialog();
			// Two results: 2 when at least twoStarTime milliseconds remain, 1 otherwise.
			if(timeLeft < twoStarTime)
				result = 1;
			else
				result = 2;
			break;
		case WAIT_SHUFFLE:			
			shuffleTimer = 0;
			break;
		default:
			break;
		}
		if(!needsReset) {
			updateSoftKeys();
		} else
			needsReset = false;
	}

	/**
	 * Cells are numbered row-major over 8 columns: column 3 of row 2 is cell 19.
	 */
	private static final int cellIndex(int col, int row) {
		return row * 8 + col;
	}

	private static final int columnOf(int cell) {
		return cell % 8;
	}
	
	private static final int rowOf(int cell) {
		return cell / 8;
	}
	
	/**
	 * Pixel position of a cell's 28-pixel square; cell 13 is column 5, row 1, so it sits at boardX
	 * + 140 and boardY - 8 + 28.
	 */
	public static final int cellX(int cell) {
		return boardX + columnOf(cell) * 28;
	}
	
	public static final int cellY(int cell) {
		return boardY - 8 + rowOf(cell) * 28;
	}
	
	/**
	 * Returns the result of the finished level, 0 while it is running.
	 */
	public final int getResult() {
		return result;
	}
		
	/**
	 * Reports every cell as part of the board, so each loop that tests it visits all 40 cells.
	 */
	private final boolean isCellActive(int cell) {
		return true;	
	}
	
	/**
	 * Fills 'gridValues' array from piece placement and data.
	 */
	private final void fillGridFromTiles() {		
		// Copies each active tile's phase into its cell, including tiles still clearing; a cell
		// with no active tile keeps its old value. Every active tile's cell must lie in 0 to 39
		// here.
		for(int x = 0; x < 100; x++) {
			SpriteItem item = tiles[x];
			if(item.active)
				gridValues[item.cell] = item.phase;
		}
	}
	
	/**
	 * True when every active tile, clearing ones included, is in state 0; update waits on it
	 * before checking runs.
	 */
	private final boolean allSettled() {
		for(int x = 0; x < 100; x++) {
			SpriteItem item = tiles[x];
			if(item.active && item.state != 0)				
				return false;
		}
		return true;
	}

	/**
	 * Direction code of a relative to b: 0 one column left, 1 one column right, 2 one row above, 3
	 * one row below, 4 not neighbours or either inactive. Diagonals and a tile compared with
	 * itself give 4.
	 */
	private static final int adjacency(SpriteItem a, SpriteItem b) {
		if(a.active && b.active) {
			int aColumn = columnOf(a.cell);
			int bColumn = columnOf(b.cell);
			int aRow = rowOf(a.cell);
			int bRow = rowOf(b.cell);
			if(aRow == bRow && aColumn == bColumn + 1)
				return 1;
			if(aRow == bRow && aColumn == bColumn - 1)
				return 0;
			if(aColumn == bColumn && aRow == bRow + 1)
				return 3;
			if(aColumn == bColumn && aRow == bRow - 1)
				return 2;
			return 4;
		}
		return 4;
	}


	/**
	 * Linear search of the pool for the live tile on a cell, skipping tiles being cleared; null
	 * when the cell holds none.
	 */
	private final SpriteItem tileAt(int cell) {
		for(int x = 0; x < 100; x++) {
			SpriteItem tile = tiles[x];
			if(tile.active && tile.state != 4 && tile.cell == cell)
				return tile;
		}
		return null;
	}
	
	/**
	 * Swaps the colours of two different random active tiles in both the tiles and gridValues,
	 * keeping the two in step; the tiles stay on their cells. Needs at least two active tiles for
	 * the retry loops to end.
	 */
	private void shuffleTiles() {
		int first;
		do {
			first = DrawUtil.nextRandom() % tiles.length;
		} while(!tiles[first].active || !isCellActive(tiles[first].cell));
		
		int second;
		do {
			second = DrawUtil.nextRandom() % tiles.length;
		} while(!tiles[second].active || !isCellActive(tiles[second].cell) || second == first);
		
		SpriteItem a = tiles[first];
		SpriteItem b = tiles[second];
		
		int temp = a.phase;
		a.phase = b.phase;
		b.phase = temp;
		
		temp = gridValues[a.cell];		
		gridValues[a.cell] = gridValues[b.cell];
		gridValues[b.cell] = temp;		
	}
	

	public static int getTileSize() {
		return 28;
	}
	
	/**
	 * Loads sprites, lays out the board, reads the level and starts the first deal; needsReset is
	 * set just before setState so that first call leaves the soft keys alone.
	 */
	public Match3Game(Object[] params) {
		this.params = params;
		DrawUtil.lowSprite = AnimationCache.get(458839);
		DrawUtil.altSprite = AnimationCache.get(458836);
		sprites = new Sprite[SPRITE_IDS.length];
		for (int x = 0; x < sprites.length; x++) {
			sprites[x] = AnimationCache.get(SPRITE_IDS[x]);
		}		
		layoutBoard();	
		sprites[6].setAnimation(0, 1, false);
		sprites[19].setAnimation(0, 1, false);
		sprites[20].setAnimation(0, 1, false);
		// Sprite 20's length becomes maxTime, the span over which drawProgress steps the two-star
		// marker.
		maxTime = sprites[20].getDuration();
		initLevel();
		needsReset=true;
		
		setState(WAIT_START);
	}

	/**
	 * Places the 224 by 140 pixel board (8 by 5 cells of 28) in the space left by the time bar and
	 * the soft key bar, and records whether the screen is landscape.
	 */
	private void layoutBoard() {
		final int screenWidth = Platform.getScreenWidth();
		final int screenHeight = Platform.getScreenHeight();
		
		compactLayout = false;
		if(screenWidth > screenHeight)
			landscape = true;
		else
			landscape = false;
		if(landscape) {
			// Landscape: centre horizontally in the width left after the bar sprite on the right,
			// and vertically above the soft keys, falling back to 2 when the screen is too short.
			boardX = (((screenWidth - 8 * 28) - sprites[22].getWidth()) >> 1);
			
			boardY = (((screenHeight - 140) - Platform.getSoftKeyBarHeight()) >> 1);
			if(boardY < 0)
				boardY = 2;
		} else {
			boardX = ((screenWidth - (8 * 28)) >> 1);
			// Portrait: the board goes below the bar sprite; on screens 176 or wider it is raised
			// by a third of the soft key bar if it would run into it.
			boardY = sprites[7].getHeight() + (((screenHeight - 140) - Platform.getSoftKeyBarHeight()) >> 1);
			if(screenWidth >= 176) {
				final int yOffset = 0;
				if(boardY + 140 > screenHeight - Platform.getSoftKeyBarHeight())
					boardY -= (Platform.getSoftKeyBarHeight() / 3) + yOffset;
			}
		}
		// Wide, short screens: the board sits just above the soft key bar and the time bar moves
		// into the strip above it. E.g. 240 by 168 with a 20-pixel key bar gives boardY = 168 -
		// 140 - 20 - 1 = 7.
		if(screenWidth >= 176 && 168 >= screenHeight) {
			boardY = (((screenHeight - 140) - Platform.getSoftKeyBarHeight()) - 1);
			compactLayout = true;
		}
	}

	/**
	 * Reads limits from the level tables: seconds become milliseconds, and a colour count of 0
	 * means easy mode with 4 colours. Builds the tile pool and run vectors, drops queued tutorials
	 * and resets per-game counters.
	 */
	private void initLevel() {
		dialogArg = -1;
		dialogCode = -1;
		command = 0;
		level = DCBake.getLevel(params);
		cursor = 0;
		timeLimit = GameTables.durationTable[level][0] * 1000;
		twoStarTime = GameTables.twoStarTimes[level] * 1000;
		colorCount = GameTables.durationTable[level][1];
		if(colorCount == 0) {
			colorCount = 4;
			easyMode = true;
		} else {
			easyMode = false;
		}
		hinting = false;
		pendingPowerup = false;
		for(int x = 0; x < 100; x++) {
			tiles[x] = new SpriteItem();
			tiles[x].setOwner(this);
		}
		for(int x = 0; x < 22; x++) {
			matchGroups[x] = new Vector(5);
		}
		// Level 0 replays the first tutorial each time it starts.
		if(level == 0)
			tutorialShown[0] = false;
		pendingDialogs.removeAllElements();
		resetState();
	}

	/**
	 * A fresh all-zero cellStates means no cell is marked, so isBoardCleared stays false until
	 * cells get marked.
	 */
	private final void resetState() {
		timeLeft = this.timeLimit;
		displayedTime = this.maxTime;
		result = 0;
		failedSwaps = 0;
		moved = false;
		blinkTimer = 0;
		pendingSpecials = 0;
		cellStates = new int[40];
	}
	
	/**
	 * Per-frame driver; increment is the elapsed milliseconds. An open dialog freezes play, and a
	 * queued tutorial opens instead of play for that frame. Otherwise it runs the clock, checks
	 * for the level's end, advances every tile and then tests the current state's exit condition.
	 */
	public final int update(int increment) {
		super.update(increment);
		if(dialog!=null){
			updateDialog(increment);
			return command;
		}
		
		updateSoftKeys();
		if(pendingDialogs.size() > 0) {
			int code = ((Integer)pendingDialogs.elementAt(0)).intValue();
			pendingDialogs.removeElementAt(0);
			openDialog(tutorialTexts[code], tutorialIcons[code]);
			return command;
		}
		blinkTimer-=increment;
		if(state != WAIT_START
				&& state != WAIT_OUT_OF_TIME
				&& state != WAIT_GOAL
				&& state != WAIT_TIMEOUT
				&& state != WAIT_TRANSITION
				&& !hinting
				&& moved) {
			timeLeft-=increment;
			// Level 0 queues tutorial 7 once 15 seconds have run, and any level queues tutorial 6
			// once under 20 seconds remain; either one flashes the board.
			if(DCBake.getLevel(params) == 0
					&& timeLeft < timeLimit - 15000
					&& queueTutorial(7)) {
				blinkTimer = 1901;
			}
			if(timeLeft < 20000 && queueTutorial(6)) {
				blinkTimer = 1901;
			}
			if(timeLeft < twoStarTime) {
				displayedTime = Math.max(displayedTime - increment, 0);
			} else {
				displayedTime = Math.min(displayedTime + increment, maxTime);
			}
		}
		elapsed += increment;
		
		if(state != WAIT_SECOND_TILE) {
			swapping = false;
		}
		// Ends the level when time runs out or every cell is marked, but only from a state waiting
		// for the player, so a running swap or cascade finishes first. A cleared board wins;
		// otherwise the tiles are cleared and the time-out dialog follows 2100 ms later.
		final boolean boardCleared = isBoardCleared();
		if(timeLeft <= 0 || boardCleared) {
			// Clamped so the time strings and bar never show a negative value.
			timeLeft = Math.max(timeLeft, 0);
			if(state == WAIT_SELECTION || state == WAIT_SECOND_TILE) {
				setState(WAIT_GOAL_TEST);
			}
			if(state == WAIT_GOAL_TEST) {
				if(boardCleared) {
					setState(WAIT_GOAL);
				} else {
					clearAllTiles();
					setState(WAIT_GOAL_TIMEOUT);	
				}				
			}
		}
		// Tiles advance before the state checks so allSettled sees this frame's movement.
		for(int x = 0; x < 100; x++) {
			tiles[x].advance(increment);
		}				
		switch(state) {
		case WAIT_START:
			if(allSettled())
				setState(WAIT_SELECTION);
			break;
		case WAIT_REFILL:
			if(allSettled()) {
				fillGridFromTiles();
				// A refill that left no runs hands control back to the player; new runs cascade
				// into another fall.
				if(countMatches(gridValues, matchGroups) == 0) {
					setState(WAIT_SELECTION);
					break;
				}
				setState(WAIT_FALL);
			}
			break;
		case WAIT_SELECTION:
			// No move left after a refill: clear the board and deal a new one 700 ms later through
			// WAIT_NO_MOVES.
			if(hintTiles.size() == 0) {
				clearAllTiles();
				setState(WAIT_NO_MOVES);
			}
			break;
		case WAIT_SWAP_FORWARD:
			if(allSettled()) {
				fillGridFromTiles();
				// No run after the swap: count the failure and animate the tiles back.
				if(countMatches(gridValues, matchGroups) == 0) {
					failedSwaps++;
					setState(WAIT_SWAP_BACKWARD);
					break;
				}
				failedSwaps = 0;
				selectedTile = null;
				swapTile = null;
				setState(WAIT_FALL);
			}
			break;
		case WAIT_SWAP_BACKWARD:
			if(allSettled()) {
				selectedTile = null;
				swapTile = null;
				setState(WAIT_SELECTION);
			}
			break;
		case WAIT_FALL:
		case WAIT_FALL_NO_EVENTS:
			// Fall states last one frame: clearing started on entry, and WAIT_REFILL's entry fills
			// the gaps while cleared tiles still animate.
			setState(WAIT_REFILL);
			break;
		case WAIT_NO_MOVES:
			if(elapsed >= 700)
				setState(WAIT_START);
			break;
		case WAIT_GOAL_TIMEOUT:
			if(elapsed >= 2100) {
				System.out.println("Match3.update");
				setState(WAIT_TIMEOUT);
			}
			break;
		case WAIT_SHUFFLE:
			// Swaps a random pair per 20 ms of accumulated time, keeping the remainder: a 50 ms
			// frame makes two swaps and carries 10. After 1 second the shuffle tile is cleared and
			// the board refills.
			shuffleTimer += increment;
			while(shuffleTimer > 20) {
				shuffleTiles();
				shuffleTimer -= 20;
			}
			if(elapsed >= 1000) {				
				for(int index = 0; index < gridValues.length; index++) {
					if(gridValues[index] == POWER_SHUFFLE) {						
						tileAt(index).startClearing(true);
						break;
					}
				}
				setState(WAIT_FALL_NO_EVENTS);
			}
			break;
		default:
			break;
		}
		return command;
	}	
	
	
	/**
	 * Rebuilds the soft keys from scratch: keys 2 and 7 for the time-out dialog, key 1 for any
	 * other dialog or end state, and key 9 whenever no dialog is open.
	 */
	public final void updateSoftKeys() {
		Platform.clearSoftKeys();
		if(dialog!=null){
			if(state == WAIT_TIMEOUT){
				System.out.println("Match3.updateSoftKeys");
				Platform.setSoftKey(2, 0);
				Platform.setSoftKey(7, 0);
			}else{
			Platform.setSoftKey(1, 0);
			}
		}
		else{
			if(state == WAIT_OUT_OF_TIME ||
			state == WAIT_GOAL ||
			state == WAIT_TRANSITION){
			Platform.setSoftKey(1, 0);
			}
			Platform.setSoftKey(9, 0);
		}
		
	}
	
	/**
	 * Draws back to front: board, time bar, tiles, cursor, hint arrow, then any dialog. The cursor
	 * uses sprite 21 over a tile whose selectedTime is 0 or more, otherwise sprite 10.
	 */
	public void paint(Graphics canvas) {
		drawBoard(canvas);
		drawProgress(canvas);
		drawTiles(canvas);		
		
		final SpriteItem cursorTile = tileAt(cursor);
		final int cursorFrame = (cursorTile != null && cursorTile.selectedTime >= 0) ? 21 : 10;
		sprites[cursorFrame].paint(canvas,
				cellX(cursor),
				cellY(cursor));
		// The guided hint points at hintFirst while waiting for the first pick and at hintSecond
		// for the second; without it, 20 idle seconds show the first tile of the found move. The
		// 14 offset centres the arrow on the 28-pixel cell.
		if((hinting || pendingPowerup) && (state == WAIT_SELECTION || state == WAIT_SECOND_TILE)) {
			
			final int index = state == WAIT_SELECTION ? hintFirst.cell : hintSecond.cell;
			DrawUtil.drawHint(canvas, cellX(index) + 14, cellY(index), elapsed);
		} else if ((state == WAIT_SELECTION) && (elapsed >= 20000)) {
			SpriteItem first = (SpriteItem)hintTiles.elementAt(0);
			DrawUtil.drawHint(canvas, cellX(first.cell) + 14, cellY(first.cell), elapsed);
		}
		if(dialog != null ) {
			dialog.paintPanel(canvas);
		}
	}
	
	/**
	 * Tiles the background sprite over the screen, then draws each cell's frame, using the lit
	 * frame (9) when the cell is marked in cellStates, flashing from blinkTimer or part of the
	 * hint.
	 */
	private final void drawBoard(Graphics canvas) {
		for(int x = 0; x < DCBake.screenWidth; x+=sprites[12].getWidth()) {
			for(int y = 0; y < DCBake.screenHeight; y+=sprites[12].getHeight()) {
				sprites[12].paint(canvas, x, y);
			}
		}
		int x1 = boardX;
		for(int x = 0; x < 40; x++) {
			int y1 = boardY;			
			
			if(isCellActive(x)) {
				// Starting from 1901, blinkTimer % 800 < 300 holds for 1899 to 1600, 1099 to 800
				// and 299 to 1, giving three flashes.
				final boolean selected = blinkTimer > 0 && blinkTimer % 800 < 300;
				boolean lit = false;
				//Highlighted cells blink while a hint is shown.
				if(hinting || pendingPowerup) {
					if(state == WAIT_SELECTION) {
						if((hinting || pendingPowerup) && (state == WAIT_SELECTION)
								&& (hintFirst.cell == x)
								&& elapsed % 1000 < 700) {
							lit = true;
						}					
					} else if(state == WAIT_SECOND_TILE) {
						findfirst:
						for(int g = 0; g < matchGroups.length; g++) {
							final Vector group = matchGroups[g];								
							for(int c = 0; c < group.size(); c++) {
								if(x == ((SpriteItem)group.elementAt(c)).cell) {
									lit = elapsed % 1000 < 700;
									break findfirst;
								}					
							}					
						}
					}
				}
				
				final boolean on = cellStates[x] == 2 || lit || selected;
				sprites[on ? 9 : 8].paint(canvas, cellX(x), cellY(x));
			
				y1+=28;
			}
			x1 += 28;
		}
	}
	
	/**
	 * Paints the chosen pair's icons first so they sit under all tiles; the two pool passes then
	 * order clearing and live tiles.
	 */
	private final void drawTiles(Graphics canvas) {
		if(selectedTile != null) {
			selectedTile.paintIcon(canvas);
		}
		if(swapTile != null) {
			swapTile.paintIcon(canvas);
		}
		//Tiles being cleared are rendered behind the others.
		for(int x = 0; x < 100; x++) {
			final SpriteItem tile = tiles[x];
			if(tile.state == 4)
				tile.paint(canvas);
		}
		for(int x = 0; x < 100; x++) {
			final SpriteItem tile = tiles[x];
			
			if(tile.state != 4)
				tile.paint(canvas);
		}
	}
	
	/**
	 * Draws the time bar in one of three layouts. Its length is remaining time over timeLimit, and
	 * the two-star marker sits at twoStarTime over timeLimit along the same axis; colour blends
	 * red to yellow over the first half and yellow to green over the second.
	 */
	private final void drawProgress(Graphics canvas) {
		final int remaining = Math.max(timeLeft, 0);
		if(compactLayout) {
			//Center progress bar above playfield.
			int width = Platform.getScreenWidth() * 3 / 4;
			int x = (Platform.getScreenWidth() - width) / 2;
			int y = 2;
			int height = boardY - 4;
					
			// The bar grows from the right edge. Example: width 180 with 60000 of 90000 ms left
			// gives 120 pixels; half is 90, so the yellow-to-green weight is 255 * 30 / 90 = 85.
			int levelProgress = (width * remaining) / timeLimit;
			int maxProgress = (width * twoStarTime) / timeLimit;
			
			int percent = (width >> 1);
			int color;
			if(levelProgress >= percent) {
				color = DrawUtil.blendColor(0xFFFF00, 0x00FF00, 0xFF * (levelProgress - percent) / percent);
			} else {
				color = DrawUtil.blendColor(0xFF0000, 0xFFFF00, 0xFF * levelProgress / percent);
			}
			canvas.setColor(color);
			canvas.fillRect(x + (width - levelProgress), y, levelProgress, height);
			canvas.setColor(0x000000);
			canvas.drawRect(x + (width - levelProgress), y, levelProgress, height);
			sprites[20].drawFrame(canvas, x + (width - maxProgress), y + (height >> 1), maxTime - displayedTime);
		} else if(landscape) {
			Frame bounds = sprites[22].getFrame(0);
			int x = bounds.getOffsetX();
			int y = bounds.getOffsetY();
			int width = bounds.getWidth();
			int height = bounds.getHeight();
					
			// The landscape bar is vertical and anchored to the bottom of the frame sprite drawn
			// at the right edge of the screen.
			int levelProgress = (height * remaining) / timeLimit;
			int maxProgress = (height * twoStarTime) / timeLimit;
			
			int percent = (height >> 1);
			int color;
			if(levelProgress >= percent) {
				color = DrawUtil.blendColor(0xFFFF00, 0x00FF00, 0xFF * (levelProgress - percent) / percent);
			} else {
				color = DrawUtil.blendColor(0xFF0000, 0xFFFF00, 0xFF * levelProgress / percent);
			}
			sprites[22].drawFrame(canvas, Platform.getScreenWidth() - sprites[22].getWidth() + sprites[22].getOffsetX(), 0, state == WAIT_GOAL_TIMEOUT ? elapsed : 0);
			canvas.setColor(color);
			canvas.fillRect(x+Platform.getScreenWidth() - sprites[22].getWidth() + sprites[22].getOffsetX(), y + (height - levelProgress), width, levelProgress);
			sprites[20].drawFrame(canvas, x + (width >> 1) + Platform.getScreenWidth() - sprites[22].getWidth() + sprites[22].getOffsetX(), y + (height - maxProgress), maxTime - displayedTime);
		} else {
			Frame bounds = sprites[7].getFrame(0);
			int x = bounds.getOffsetX();
			int y = bounds.getOffsetY();
			int width = bounds.getWidth();
			int height = bounds.getHeight();
					
			int levelProgress = (width * remaining) / timeLimit;
			int maxProgress = (width * twoStarTime) / timeLimit;
			
			int percent = (width >> 1);
			int color;
			if(levelProgress >= percent) {
				color = DrawUtil.blendColor(0xFFFF00, 0x00FF00, 0xFF * (levelProgress - percent) / percent);
			} else {
				color = DrawUtil.blendColor(0xFF0000, 0xFFFF00, 0xFF * levelProgress / percent);
			}
			sprites[7].drawFrame(canvas, 0, 0, state == WAIT_GOAL_TIMEOUT ? elapsed : 0);
			canvas.setColor(color);
			canvas.fillRect(x + (width - levelProgress)+0, y, levelProgress, height);
			sprites[20].drawFrame(canvas, x + (width - maxProgress)+0, y + (height >> 1), maxTime - displayedTime);
		}
	}
	
	/**
	 * Deals a pool tile onto every cell, then rerolls until the board has no ready run and at
	 * least one move. In easy mode max(2, roll % 6) gives colour 2 for non-negative rolls 0 to 2,
	 * so it is three times as likely as each of 3, 4 and 5.
	 */
	private final void spawnTiles() {
		for(int cell = 0; cell < 40; cell++) {
			if(isCellActive(cell)) {	
					final SpriteItem tile = tiles[nextTileIndex];
					tile.reset();
					tile.active = true;
					tile.cell = cell;
					int p;
					if(easyMode) {
						p = Math.max(2, DrawUtil.nextRandom() % 6);
					} else {
						p = (DrawUtil.nextRandom() % colorCount);
					}
					tile.phase = p;
					tile.state = 0;											
					if(++nextTileIndex == 100)
						nextTileIndex = 0;
			}
		}
		//Reroll matched tiles until the board has no match but at least one move.
		while(true) {
			fillGridFromTiles();
			if(countMatches(gridValues, matchGroups) == 0) {
				fillGridFromTiles();
				findSwap(gridValues, hintTiles);
				if(hintTiles.size() != 0)
					return;
				// No run and no move: swap one random pair and test again.
				shuffleTiles();
				continue;
			}
			// Only tiles in runs are rerolled before the whole board is tested again.
			for(int x = 0; x < 22; x++) {
				Vector group = matchGroups[x];
				if(group.size() > 0) {					
					for(int c = 0; c < group.size(); c++) {	
						final SpriteItem chosen = (SpriteItem)group.elementAt(c);
						int p;
						if(easyMode) {
							p = Math.max(2, DrawUtil.nextRandom() % 6);
						} else {
							p = (DrawUtil.nextRandom() % colorCount);
						}
						chosen.phase = p;
					}
				}
			}
		}
	}

	/**
	 * Puts every active tile into the falling state aimed at its own cell, setting its current
	 * cell to its row minus 5, a value from -5 to -1, so tiles start off the board and each row
	 * starts at a different height.
	 */
	private final void startFall() {
		for(int x = 0; x < 100; x++) {
			SpriteItem tile = tiles[x];
			if(tile.active) {
				tile.targetCell = tile.cell;
				tile.state = 1;
				tile.cell = rowOf(tile.targetCell) - 5;
				tile.elapsed = 0;
			}
		}
	}

	public void onVisibility(boolean visible) {
		paused = visible;
	}

	/**
	 * Entry work of WAIT_REFILL: marks cells of clearing tiles empty (-1), places owed power-ups,
	 * splits the empty cells into colour quotas, then per column shifts remaining tiles down and
	 * drops fresh tiles into the holes left at the top.
	 */
	private final void refillBoard() {
		fillGridFromTiles();
		for(int x = 0; x < 100; x++) {
			SpriteItem cleared = tiles[x];
			if(cleared.active && cleared.state == 4) {
				gridValues[cleared.cell] = -1;
			}
		}
		//Place the power-ups earned by long runs on cleared cells.
		while(pendingSpecials > 0) {
			// Each power-up lands on a random cell from the long runs; removing the used cell
			// stops two from landing on the same cell.
			int spot = DrawUtil.nextRandom() % pendingCells.size();
			int cell = ((Integer)pendingCells.elementAt(spot)).intValue();
			while(tiles[nextTileIndex].active)
				if(++nextTileIndex == 100)
					nextTileIndex = 0;
			SpriteItem tile = tiles[nextTileIndex];
			tile.reset();
			tile.active = true;
			tile.cell = cell;
			tile.targetCell = cell;
			int[] table = GameTables.weightTable[level];
			int range = 0;
			for(int c = 0; c < table.length; c++) {
				range += table[c];
			}		
			
			// Weighted pick over the level's table: weights {3, 1, 2} give range 6, and a roll of
			// 4 passes 3 and 4 and stops at 6, so p = 2, POWER_SQUARE. The weights must sum to
			// more than 0.
			int roll = DrawUtil.nextRandom() % range;
			int current = 0;
			int p;
		 	for(p = 0; p < table.length; p++){
		 		current += table[p];
		 		if(current > roll)
		 			break;
		 	}
			tile.phase = POWER_HORIZONTAL + p;					
			tile.state = 0;			
			gridValues[tile.cell] = tile.phase;
			if(++nextTileIndex == 100)
				nextTileIndex = 0;
			pendingCells.removeElementAt(spot);
			pendingSpecials--;
			// The first power-up ever placed gets its tutorial and becomes the hint target.
			if(queueTutorial(8)) {
				pendingPowerup = true;
				hintFirst = tile;
			}
		}
		
		if(colorQuota == null)
			colorQuota = new int[6];
		//Spread the empty cells evenly over the colors.
		int cellCount = 0;	
		for(int x = 0; x < gridValues.length; x++) {
			if(isCellActive(x) && gridValues[x] == -1)
				cellCount++;
		}
		// Example: 7 empty cells and 4 colours give 1 each, and the 3 left over go to 3 different
		// colours, since a colour already above perEven is not picked again. The quotas sum to the
		// empty cells, which equals the fresh tiles dropped below, so the colour draw always finds
		// one; colorCount must be at most 6.
		final int perEven = cellCount / colorCount;
		for(int x = 0; x < colorCount; x++) {
			colorQuota[x] = perEven;
		}
		for(int x = 0; x < cellCount - (colorCount * perEven); x++) {
			int p;
			do {
				p = DrawUtil.nextRandom() % colorCount;
			} while(colorQuota[p] != perEven);
			colorQuota[p]++;
		}
		
		for(int x = 0; x < 8; x++) {
			int emptySpace = 0;
			// Walks the column bottom-up. Example: holes at rows 4 and 2, tiles at rows 0, 1 and
			// 3: row 3 moves to 4, row 1 to 3, row 0 to 2, and rows 1 and 0 remain as the two
			// holes counted in emptySpace.
			for(int items = 4; items >= 0; items--) {
				int index = cellIndex(x, items);
				if(isCellActive(index) && gridValues[index] == -1) {						
					boolean found = false;
					//Shift the nearest tile above down into the hole.
					int up = items - 1;
					while(up >= 0) {
						int transfer = cellIndex(x, up);
						if(!isCellActive(transfer)) {
							break;
						}
						if(gridValues[transfer] == -1) {
							up--;
							continue;
						}
						SpriteItem returning = tileAt(transfer);
						returning.targetCell = index;
						returning.state = 2;
						returning.elapsed = 0;
						// Marking the vacated cell -1 lets the loop meet it again as a higher
						// hole.
						gridValues[index] = returning.phase;
						gridValues[transfer] = -1;
						found = true;
						break;
					}
					if(!found) {
						emptySpace++;
					}
				}
			} 
			//Drop new tiles into the remaining holes.
			for(int space = 0; space < emptySpace; space++) {
				while(tiles[nextTileIndex].active)
					if(++nextTileIndex == 100)
						nextTileIndex = 0;				
				SpriteItem fresh = tiles[nextTileIndex];
				fresh.reset();
				fresh.active = true;
				// New tiles start at cells -1, -2 and so on and take the lowest free cell of the
				// column, so in the example above the first drops to row 1 and the second to row
				// 0.
				fresh.cell = -(space + 1);					
				
				int p;
				do {
					p = DrawUtil.nextRandom() % colorCount;
				} while(colorQuota[p] <= 0);
				colorQuota[p]--;
				
				// Easy mode still spends the quota but replaces the colour with 2 to 5.
				if(easyMode) {
					p = Math.max(2, DrawUtil.nextRandom() % 6);
				}
				fresh.phase = p;
				fresh.state = 3;
				for(int row = 4; row >= 0; row--) {
					int a = cellIndex(x, row);
					if(gridValues[a] == -1) {
						fresh.targetCell = a;
						gridValues[a] = fresh.phase;
						break;
					}
				}
				if(++nextTileIndex == 100)
					nextTileIndex = 0;
			}
		}		
	}

	/**
	 * Support method for grid-based matching functions.
	 * @param values a populated version of game.gridValues[].
	 * @param results A set of vectors that will be filled with the tile pieces, may be null.
	 * @return The number of groups of matching elements at least 3 units long.
	 */
	private final int countMatches(int[] values, Vector[] results) {
		int matches = 0;
		
		if(results != null)
			for(int g = 0; g < results.length; g++)
				results[g].removeAllElements();
		
		// Row pass: a run grows while values repeat and are colours, and closes at a different
		// value, an inactive cell or the row end. Example: 1,1,1,2 in row 0 closes at column 3 and
		// stores the tiles of cells 0 to 2 in results[0].
		for(int row = 0; row < 5; row++) {
			int matchCount = 0;
			int lastValue = -1;
			int matchIndex = row * 8; 
			for(int col = 0; col < 8; col++) {
				final int cell = cellIndex(col, row);
				if(isCellActive(cell)) {
					if(values[cell] == lastValue && values[cell] < POWER_HORIZONTAL) {					
						matchCount++;
					} else {
						if(matchCount >= 3) {
							if(results != null) {								
								collectRun(matchIndex, matchCount, true, results, matches);				
							}
							matches++;
						}
						matchCount = 1;
						lastValue = values[cell];
						matchIndex = cell;
					}
				} else {
					if(matchCount >= 3) {
						if(results != null) {								
							collectRun(matchIndex, matchCount, true, results, matches);				
						}
						matches++;
					}
					matchCount = 0;
					lastValue = -1;
					matchIndex = cell;
				}
			}
			if(matchCount >= 3) {
				if(results != null) {								
					collectRun(matchIndex, matchCount, true, results, matches);				
				}
				matches++;
			}
		}
		// Column pass with the same rules, numbering its runs after the row runs; a tile at a
		// corner or cross of runs appears in both a row and a column group.
		for(int col = 0; col < 8; col++) {
			int matchCount = 0;
			int lastValue = -1;
			int matchIndex = col;
			for(int row = 0; row < 5; row++) {
				final int cell = cellIndex(col, row);
				if(isCellActive(cell)) {
					if(values[cell] == lastValue && values[cell] < POWER_HORIZONTAL) {					
						matchCount++;
					} else {
						if(matchCount >= 3) {
							if(results != null) {								
								collectRun(matchIndex, matchCount, false, results, matches);				
							}
							matches++;
						}
						matchCount = 1;
						lastValue = values[cell];
						matchIndex = cell;
					}
				} else {
					if(matchCount >= 3) {
						if(results != null) {								
							collectRun(matchIndex, matchCount, false, results, matches);				
						}
						matches++;
					}
					matchCount = 0;
					lastValue = -1;
					matchIndex = cell;
				}
			}
			if(matchCount >= 3) {
				if(results != null) {								
					collectRun(matchIndex, matchCount, false, results, matches);				
				}
				matches++;
			}
		}
		return matches;
	}

	/**
	 * Tries each neighbour pair by swapping their values in place, counting runs and swapping
	 * back, so values is unchanged on return. The first pair that makes a run is stored as its two
	 * tiles; an empty result means no move. Each try overwrites matchGroups, so afterwards it
	 * holds the runs of the stored swap, or none.
	 */
	private final void findSwap(int[] values, Vector results) {
		results.removeAllElements();		
		for(int row = 0; row < 5; row++)
			for(int col = 0; col < 7; col++) {
				final int cell = cellIndex(col, row);
				final int swap = cellIndex(col + 1, row);					
				// Equal values are skipped because swapping them changes nothing.
				if(isCellActive(cell)
						&& isCellActive(swap)
						&& values[cell] != values[swap]) {
					int temp = values[cell];
					values[cell] = values[swap];
					values[swap] = temp;
					final int count = countMatches(values, matchGroups);
					temp = values[cell];
					values[cell] = values[swap];
					values[swap] = temp;
					if(count > 0) {
						results.addElement(tileAt(cell));
						results.addElement(tileAt(swap));
						return;
					}
				}
			}
		
		for(int col = 0; col < 8; col++)
			for(int row = 0; row < 4; row++) {
				final int cell = cellIndex(col, row);
				final int swap = cellIndex(col, row + 1);	
				if(isCellActive(cell)
						&& isCellActive(swap)
				) {
					int temp = values[cell];
					values[cell] = values[swap];
					values[swap] = temp;
					final int count = countMatches(values, matchGroups);
					temp = values[cell];
					values[cell] = values[swap];
					values[swap] = temp;
					if(count > 0) {
						results.addElement(tileAt(cell));
						results.addElement(tileAt(swap));
						return;
					}
				}
			}
	}

	/**
	 * Appends the run's tiles to group i, stepping one cell along a row or 8 cells down a column
	 * from start.
	 */
	private final void collectRun(int start, int matchCount, boolean horizontal, Vector[] collection, int i) {
		if(horizontal) {
			for(int c = 0; c < matchCount; c++) {
				final SpriteItem tile = tileAt(start + c);
				collection[i].addElement(tile);
			}
		} else {
			for(int c = 0; c < matchCount; c++) {
				final SpriteItem tile = tileAt(start + c * 8);
				collection[i].addElement(tile);
			}
		}
	}

	/**
	 * Starts clearing every live tile, passing false where matches and power-ups pass true.
	 */
	private final void clearAllTiles() {
		for(int x = 0; x < 100; x++) {
			final SpriteItem tile = tiles[x];
			if(tile.active && tile.state != 4) {
				tile.startClearing(false);				
			}
		}
	}

	/**
	 * Scans all cells; one still 0 in cellStates keeps the level running.
	 */
	private boolean isBoardCleared() {
		for(int x = 0; x < 40; x++) {
			if(isCellActive(x)
					&& cellStates[x] == 0) {					
				return false;
			}
		}
		return true;
	}

	public synchronized boolean onKeyPressed(int keycode, int type) {
		super.onKeyPressed(keycode, type);
		return processKey(keycode, type);
	}

	/**
	 * Handles one key event. A key an open dialog uses returns early; otherwise type 0 keys move
	 * the cursor or pick, type 3 events carry the keycodes used with setSoftKey, and an accepted
	 * OK closes a dialog, where the time-out dialog picks its command from keycode.
	 */
	public boolean processKey(int keycode, int type) {
			boolean consume = true;		
			
			final int internalKey = Platform.mapKey(keycode);
			boolean ok = type == 0 && internalKey == 53;
			
			// In the time-out dialog the select key counts as choice 2, the same as soft key 2,
			// leading to command 102.
			if(state == WAIT_TIMEOUT && ok){
				keycode = 2;
				}
			else if(routeDialogKey(keycode, type)){
				// Confirming the out-of-time dialog moves to the goal state; confirming the goal
				// dialog, or the transition on the last level, sets command 101.
				if(ok
					||(type == 3
						&& keycode == 1)){
					if(state == WAIT_OUT_OF_TIME){
						setState(WAIT_GOAL);
					} else if(state == WAIT_GOAL){
						dialog.resetOffset();
						command = 101;		
						gameOver=false;
					} else if(state == WAIT_TRANSITION 
							&& level == GameTables.levelCount - 1) {
						dialog.resetOffset();
						command = 101;
					}
				}
				return true;
			} else {
				if(type == 3){
					if(state == WAIT_TIMEOUT && (keycode == 2 || keycode == 7))
						ok = true;
					ok |= keycode == 1;
				}
			}
			
		// Cursor keys move within the 8 by 5 grid, and a move off the edge is swallowed. While a
		// first tile is chosen, moving the cursor also picks that neighbour, so a direction key
		// performs the swap.
		if(type == 0 && state != WAIT_OUT_OF_TIME && state != WAIT_TIMEOUT) {
			int columnIndex = columnOf(cursor);
			int rowIndex = rowOf(cursor);
			boolean dirty = true;
			
			switch(internalKey) {
			case 50:
				rowIndex--;
				break;
			case 56:
				rowIndex++;
				break;
			case 52:
				columnIndex--;
				break;
			case 54:
				columnIndex++;
				break;						
			case 53:
				selectTile(cursor);
				dirty = false;
				break;
			default:
				dirty = false;
				break;
			}
			if(dirty) {
				if(columnIndex < 0 || columnIndex >= 8
						|| rowIndex < 0 || rowIndex >= 5) {
					return true;
				}
				final int newCursor = cellIndex(columnIndex, rowIndex);
				if(isCellActive(newCursor)) {
					cursor = newCursor;
					if(state == WAIT_SECOND_TILE) {
						selectTile(cursor);
					} else {
						consume = false;
					}
				}
			}
		} 
		
		if(ok){
			if(dialog!=null){
				dialogArg = -1;
				dialogCode = -1;
				dialog.dismiss();
				if(state == WAIT_TIMEOUT){
					dialog.resetOffset();
					if(keycode == 2) {
						command = 102;
					} else {
						restartRequested = true;
						result = 0;
						command = 101;
					}
				}
			}
		} else if(GameScreen.isUnlocked && type == 0 && Platform.mapKey(keycode) == 57){
			for(int q = 0; q < cellStates.length; q++){
				cellStates[q] =2;
			}
		}
		return consume;
	}

	/**
	 * First pick: in hint mode only hintFirst's cell is taken; a colour tile becomes selected and
	 * a power-up fires at once. Second pick: a neighbour of the selected tile starts the swap, and
	 * any other cell, the same tile included, cancels the selection.
	 */
	private void selectTile(int cell) {
		if(cell < 0 || cell >= 40 || !isCellActive(cell))
			return;
		cursor = cell;
		if(state == WAIT_SELECTION) {
			
			for(int i = 0; i < 100; i++) {
				SpriteItem tile = tiles[i];
				if(tile.active && tile.cell == cell) {
					if(hinting || pendingPowerup) {
						if(tile.cell != hintFirst.cell)
							break;
						if(hinting) {
							queueTutorial(4);
						}
					} else {
						moved = true;
					}
					if(tile.phase < POWER_HORIZONTAL) {
						tile.selectedTime = 0;
						selectedTile = tile;						
						setState(WAIT_SECOND_TILE);
						swapping = true;
					} else {
						activatePowerup(tile);
						if(pendingPowerup){
							pendingPowerup=false;
						}
					}
					return;
				}
			}			
		} else if(state == WAIT_SECOND_TILE) {
			for(int i = 0; i < 100; i++) {
				SpriteItem tile = tiles[i];
				if(tile.active && tile.cell == cell) {
					if(hinting && tile.cell != hintSecond.cell) {
						break;
					}
					if(adjacency(selectedTile, tile) != 4) {
						swapTile = tile;
						swapTile.selectedTime = 0;
						setState(WAIT_SWAP_FORWARD);
					} else {
						selectedTile.selectedTime = -1;
						selectedTile = null;
						setState(WAIT_SELECTION);
					}
				}
			}
		}
	}

	/**
	 * Clears the power-up's pattern and sends the board to refill; each cleared row, column or
	 * square includes the power-up itself. The shuffle type instead enters WAIT_SHUFFLE, which
	 * clears the tile at its end.
	 */
	private void activatePowerup(SpriteItem tile) {
		int powerType = tile.phase;
		
		Platform.playSound(-1, 1);
		
		switch(powerType) {
		case POWER_HORIZONTAL: {
			int row = rowOf(tile.cell);
			for(int col = 0; col < 8; col++) {
				clearCell(col, row);
			}
			break;
		}
		case POWER_VERTICAL: {
			int column = columnOf(tile.cell);
			for(int rows = 0; rows < 5; rows++) {
				clearCell(column, rows);
			}
			break;
		}
		case POWER_SQUARE: {
			int column = columnOf(tile.cell);
			int row = rowOf(tile.cell);
			for(int col = column - 1; col <= column + 1; col++) {
				clearCell(col, row - 1);
				clearCell(col, row);
				clearCell(col, row + 1);
			}
			break;
		}
		case POWER_RANDOM: {
			//Clear one random unmarked cell besides this one.
			int total = 0;
			for(int z = 0; z < cellStates.length; z++) {
				if(isCellActive(z) && cellStates[z] == 0 && z != tile.cell)
					total++;
			}
			// Counts candidates, then takes the one with a random rank; with no candidate only the
			// power-up itself is cleared.
			if(total > 0) {
				int chosen = DrawUtil.nextRandom() % total;					
				int c = 0;
				for(int z = 0; z < cellStates.length; z++) {
					if(isCellActive(z) && cellStates[z] == 0 && z != tile.cell) {
						if(c == chosen) { 							
							tileAt(z).startClearing(true);
							break;
						}
						c++;
					}
				}
			}
			tile.startClearing(true);
			break;
		}
		case POWER_TIME:
			// Adds 20 seconds, never above the level's limit.
			timeLeft = Math.min(timeLeft + 20000, timeLimit);
			tile.startClearing(true);
			break;
		case POWER_SHUFFLE:
			setState(WAIT_SHUFFLE);
			return;
		default:
			Log.print("Illegal Powerup");
			break;
		}
		
		setState(WAIT_FALL_NO_EVENTS);
	}

	/**
	 * Ignores positions off the grid, so a square power-up on an edge or corner clears only cells
	 * that exist, 4 for a corner.
	 */
	private void clearCell(int column, int row) {
		if(column < 0 || column >= 8)
			return;
		if(row < 0 || row >= 5)
			return;
		
		int cell = cellIndex(column, row);
		if(!isCellActive(cell))
			return;
		SpriteItem tile = tileAt(cell);
		tile.startClearing(true);
	}

	/**
	 * Queues a tutorial only the first time its index is used; the return value tells callers it
	 * was queued now, which several use to start a board flash.
	 */
	private static final boolean queueTutorial(int tutorial) {
		if(!tutorialShown[tutorial]){
			tutorialShown[tutorial] = true;
			pendingDialogs.addElement(new Integer(tutorial));
			return true;
		}
		return false;
	}

	/**
	 * Opens a dialog 70% of the screen wide and half as high, 1/12 of the height from the top;
	 * dialogCode and dialogArg keep the text and icon ids.
	 */
	private void openDialog(int textId, int iconId){
		this.dialogCode = textId;
		this.dialogArg = iconId;
		int width = Platform.getScreenWidth() * 7 / 10;
		int height = Platform.getScreenHeight() >> 1;
		int topY = Platform.getScreenHeight() / 12;
		this.dialog = new Dialog(width, height, 1, topY, textId, iconId, 0);
		dialog.setCommand(1, 0);
	}
	
	/**
	 * Drops the dialog once it reports state 0, so update resumes play the next frame.
	 */
	private void updateDialog(int increment){
		if(dialog!=null){
			dialog.update(increment); 
		    if(dialog.getState() == 0)
		    	dialog=null;
		}
	}

	/**
	 * True when an open dialog takes the key: soft key 1 dismisses it, other soft keys pass
	 * through, and every other event goes to the dialog.
	 */
	private boolean routeDialogKey(int keycode, int type){
		if(dialog!=null){
			if(type == 3) {
				if(keycode == 1){
					dialogArg = -1;
					dialogCode = -1;
					dialog.dismiss();
						return true;
					}	
			return false;
			} else {
			dialog.handleKey(keycode, type);
			return true;
			}
		 
		}
		return false;
	}
	
	/**
	 * Builds the result text, then opens the level-end dialog with text 111 and icon -1.
	 */
	private void showEndDialog(){
		this.dialogCode = -2;
		int width = Platform.getScreenWidth() * 7 / 10;
		int height = (Platform.getScreenHeight() >> 1)+0;
		int topY = Platform.getScreenHeight() / 12;
		DCBake.getLevel(params);
		buildResultText();
		getResultText();
		this.dialog = new Dialog(width, height, 1, topY, 111, -1, 0);
		dialog.setHeaderLayout(1);
		dialog.setCommand(1, 0);
	}
	
	/**
	 * Whole seconds used and left, truncated: a 90000 ms limit with 25500 left gives "64" and
	 * "25".
	 */
	public String[] getTimeStrings() {
		StringBuffer mark = new StringBuffer();
		mark.append((timeLimit - timeLeft)/1000);
		
		StringBuffer max = new StringBuffer();
		max.append(timeLeft/1000);
		return new String[]{mark.toString(), max.toString()};
		
	}

	public int getSecondsLeft(){
		return timeLeft/1000;
		}
	
	/**
	 * Formats text 111 with the two time strings and keeps the result in the static resultText
	 * that getResultText returns.
	 */
	private void buildResultText() {
		final StringBuffer buffer = new StringBuffer(Platform.formatMessage(Platform.getString(111), getTimeStrings()));
		final int level = DCBake.getLevel(params);
		final int high = GameTables.twoStarTimes[level];
		final int priority = getResult();
		if(priority >= high) {
			buffer.append(Platform.getString(87));
		}
		
		resultText = buffer.toString();
	}

	public static String getResultText() {
		return resultText;
	}
}
