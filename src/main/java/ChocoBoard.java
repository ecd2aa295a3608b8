/*
 * Runs a level-selection map whose levels are split into pages of GameTables.stepCount slots, with
 * page indices running from 0 to 11. Each page draws a calendar grid and a zig-zag path of level
 * nodes, and shows a cursor over the chosen level. Per-level progress lives in the stars and
 * scores arrays: a star value of -1 means locked, 0 means unlocked but unrated, and higher values
 * are ratings. loadGame and saveGame keep this progress in the "Choco" record, so the two must
 * read and write fields in the same order. onEnter(0) and then onEnter(1) must load the sprites
 * before paint or update runs. The mode field drives the unlock and rating animations, which call
 * advanceLevel when they finish.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ChocoBoard {

	/**
	 * Number of level slots on one page; it sizes slotX and slotY.
	 */
	private static final int visibleCount = GameTables.stepCount;
	private Sprite[] pageSprites;
	private Sprite backgroundSprite;
	private Sprite cursorSprite;
	private Sprite cursorFocusSprite;
	private Sprite hintSprite;
	private Sprite nodeSprite;
	private Sprite lockedNodeSprite;
	private Sprite specialNodeSprite;
	private Sprite lockedSpecialSprite;
	private Sprite stageOneSprite;
	private Sprite stageTwoSprite;
	private Sprite gridCellSprite;
	private Sprite digitSprite;
	private Sprite bgSprite2;
	private Sprite pathSpriteA;
	private Sprite pathSpriteB;
	private Sprite connectorSprite;
	private Sprite countFont;
	/**
	 * Level whose unlock or rating animation is playing while mode is not -1.
	 */
	private int selectedLevel;
	/**
	 * -1 means idle, 0 plays an unlock animation, 1 plays the stage-one mark and 2 plays the
	 * stage-two mark; updateAnim steps through these values.
	 */
	private int mode;
	/**
	 * While true, the focus cursor animation plays; update clears it once that animation is done
	 * and the plain cursor with its hint is shown instead.
	 */
	private boolean focusActive;
	/**
	 * Half the amount by which the background is taller than the screen, or 0; every vertical
	 * position subtracts it so the background stays centred.
	 */
	private int scrollOffset;
	private MenuCursor topButtons;
	private MenuCursor bottomButtons;
	private int pageIndex;
	private int selectedIndex;
	private String[] labels;
	/**
	 * Per level: -1 is locked, 0 is unlocked and unrated, and a positive value is the best value
	 * stored by awardStars.
	 */
	private int[] stars;
	/**
	 * Action that update hands out once and then resets to -1.
	 */
	private int pendingAction;
	private boolean needsRedraw;
	/**
	 * Key '3' advances this by 50 and wraps it modulo 1000, so 950 goes to 1000 and then to 0.
	 */
	private static int animTimer = 50;
	private int scrollLimit = 700;
	private int unusedLimit = 150;
	private int pendingKey;
	private boolean inTransition;
	private String labelOn;
	private String labelOff;
	private Dialog dialog;
	/**
	 * True from showDialog until the dialog first reaches state 2, where update sets its command
	 * once.
	 */
	private boolean dialogNew;

	private int levelPageTime;

	private int playTime;

	private int span;

	private int[] scores;

	/**
	 * Screen positions of each slot on the drawn page; paintGrid's node loop fills them and its
	 * connector loop reads them.
	 */
	private int[] slotX;
	private int[] slotY;

	/**
	 * Number of day numbers drawn on each page's grid, indexed by page; page 1 gets 29.
	 */
	private static final int daysInMonth[] = {
		31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
	};

	public int dialogId;

	private static final int neighbors[][] = {
		{-1, 5, 6},
		{-1},
		{-1, 3, 4},
		{-1, 7, 8}
	};

	/**
	 * The order of steps matters: the arrays exist before resetProgress fills them, and loadGame
	 * runs after the reset so saved values override the defaults; with no record the defaults
	 * stay.
	 */
	ChocoBoard()
	{
		stars = new int[GameTables.levelCount];
		scores = new int[GameTables.levelCount];
		pendingAction = -1;
		resetProgress();
		slotX = new int[visibleCount];
		slotY = new int[visibleCount];
		labels = new String[12];
		loadStrings();
		pendingKey = -1;
		focusActive = true;
		loadGame();
		mode = -1;
		dialogNew = false;
	}

	/**
	 * labels is indexed by page number, so paintScreen draws labels[page] as the page title;
	 * string ids 74 to 78 fill pages 0 to 4 and ids 67 to 73 fill pages 5 to 11.
	 */
	public void loadStrings()
	{
		labels[5] = Platform.getString(67);
		labels[6] = Platform.getString(68);
		labels[7] = Platform.getString(69);
		labels[8] = Platform.getString(70);
		labels[9] = Platform.getString(71);
		labels[10] = Platform.getString(72);
		labels[11] = Platform.getString(73);
		labels[0] = Platform.getString(74);
		labels[1] = Platform.getString(75);
		labels[2] = Platform.getString(76);
		labels[3] = Platform.getString(77);
		labels[4] = Platform.getString(78);
		labelOn = Platform.getString(23);
		labelOff = Platform.getString(49);
	}

	/**
	 * Locks every level and clears its score, puts the cursor on the first page and clears the
	 * tutorial and hint flags.
	 */
	public void resetProgress()
	{
		selectedIndex = 0;
		pageIndex = 0;
		TileCost.debugEnabled = false;
		for(int i = 0; i < GameTables.levelCount; i++)
		{
			stars[i] = -1;
			scores[i] = -1;
		}

		for(int i = 0; i < Match3Game.tutorialShown.length; i++)
			Match3Game.tutorialShown[i] = false;

		Match3Game.hintMoveDone = false;
	}

	/**
	 * Record layout: for each level a star int and a score int, then the selected index and page
	 * as single signed bytes, the SaveData block, one boolean per tutorial flag, the hint flag,
	 * and the page time and play time ints. A missing record leaves the current state untouched.
	 */
	public void loadGame()
	{
		byte data[] = Platform.loadRecord("Choco");
		if(data != null)
		{
			try
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				for(int i = 0; i < GameTables.levelCount; i++)
				{
					stars[i] = dis.readInt();
					scores[i] = dis.readInt();
				}

				selectedIndex = dis.readByte();
				pageIndex = dis.readByte();
				SaveData.getInstance().readFrom(dis);
				for(int i = 0; i < Match3Game.tutorialShown.length; i++)
					Match3Game.tutorialShown[i] = dis.readBoolean();

				Match3Game.hintMoveDone = dis.readBoolean();
				setLevelPageTime(dis.readInt());
				setPlayTime(dis.readInt());
				dis.close();
			}
			catch(IOException ioexception) { }
		}
	}

	/**
	 * Returns without writing whenever GameScreen.isUnlocked is set, so progress granted by key
	 * '9' in that state is not stored.
	 */
	public void saveGame()
	{
		if(GameScreen.isUnlocked)
		{
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			for(int i = 0; i < GameTables.levelCount; i++)
			{
				dos.writeInt(stars[i]);
				dos.writeInt(scores[i]);
			}

			dos.writeByte(selectedIndex);
			dos.writeByte(pageIndex);
			SaveData.getInstance().writeTo(dos);
			for(int i = 0; i < Match3Game.tutorialShown.length; i++)
				dos.writeBoolean(Match3Game.tutorialShown[i]);

			dos.writeBoolean(Match3Game.hintMoveDone);
			dos.writeInt(levelPageTime);
			dos.writeInt(playTime);
			dos.close();
		}
		catch(IOException _ex) { }
		// Written even if serialisation threw; the record then holds only the bytes written before
		// the failure.
		Platform.saveRecord("Choco", baos.toByteArray());
	}

	/**
	 * A top of -1 means no clip band; otherwise drawing is clipped to the rows from top to bottom.
	 * The flags pick which layers to draw for the given page, and the clip is reset to the full
	 * screen at the end.
	 */
	public void paintScreen(Graphics g, int top, int bottom, boolean transition, boolean switching, boolean animating, boolean firstLevelAnimation, int page)
	{
		int screenWidth = Platform.getScreenWidth();
		int screenHeight = Platform.getScreenHeight() - 0;
		if(top != -1)
			g.setClip(0, top, screenWidth, bottom - top);
		MenuList.fillBackground(g);
		backgroundSprite.paint(g, screenWidth >> 1, (screenHeight >> 1) - scrollOffset);
		if(transition)
		{
			pageSprites[getDefaultTile(page)].paint(g, screenWidth >> 1, (screenHeight >> 1) - scrollOffset);
		}
		if(firstLevelAnimation)
		{
			// The arrows hide on the first page, and also when the next page's first level is
			// still locked.
			topButtons.setHidden(!canGoBack());
			topButtons.paint(g);
			bottomButtons.setHidden(!canGoForward());
			bottomButtons.paint(g);
		}
		if(animating)
		{
			// Frame 5's offsets place the page title; the font is proportional, plain and small,
			// and anchor 20 is top-left.
			Frame frame = backgroundSprite.getFrame(5);
			int fx = (screenWidth / 2) + frame.getOffsetX();
			int fy = (screenHeight / 2) + frame.getOffsetY();
			g.setColor(0);
			g.setFont(Font.getFont(64, 0, 8));
			g.drawString(labels[page], fx, fy - 9, 20);
		}
		if(switching)
		{
			paintGrid(g, page);
		}
		g.setClip(0, 0, screenWidth, screenHeight + 0);
	}

	/**
	 * Fills the screen with a solid colour, redraws the board through paintScreen when needsRedraw
	 * is set, and then draws any open dialog on top.
	 */
	public void paint(Graphics g)
	{
		int screenWidth = Platform.getScreenWidth();
		int screenHeight = Platform.getScreenHeight();
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(5050889);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if(needsRedraw)
		{
			paintScreen(g, -1, -1, false, true, true, true, pageIndex);
		}
		backgroundSprite.getFrame(0).getOffsetY();
		// the pending key survives only on the pages where a transition starts or ends
		if((inTransition || pageIndex != 0 && pageIndex != 3 && pageIndex != 6 && pageIndex != 9) && (!inTransition || pageIndex != 11 && pageIndex != 2 && pageIndex != 5 && pageIndex != 8))
		{
			// For example, outside a transition page 3 keeps the key while page 4 drops it.
			pendingKey = -1;
		}
		g.setColor(255, 255, 255);
		if(dialog != null)
		{
			// Scales the dialog offset from a 0 to 20 range to a 0 to 128 range, so an offset of
			// 10 becomes 64.
			DCBake.pageOffset = dialog.getOffset() * 128 / 20;
			DCBake.clearCanvas(g);
			dialog.paintPanel(g);
		}
		if(mode == -1 && dialog == null)
		{
			if(stars[selectedIndex] == 0)
			{
				Font.getDefaultFont().stringWidth(labelOn);
			} else
			{
				Font.getDefaultFont().stringWidth(labelOff);
			}
		}
	}

	private boolean canGoBack()
	{
		return pageIndex != 0;
	}

	/**
	 * The next page is reachable only if its first level is unlocked; from page 2 this checks
	 * stars[3 * stepCount].
	 */
	private boolean canGoForward()
	{
		if(pageIndex == 11)
		{
			return false;
		}
		int pageSize = GameTables.stepCount;
		return stars[(pageIndex + 1) * pageSize] != -1;
	}

	/**
	 * Draws in passes: the calendar grid and day numbers, the level nodes with their rating marks
	 * (recording each slot's position), the path and connector pieces between slots, and finally
	 * the cursor with its hint and rating count.
	 */
	private void paintGrid(Graphics g, int page)
	{
		int screenWidth = Platform.getScreenWidth();
		int screenHeight = Platform.getScreenHeight() - 0;
		int firstLevel = GameTables.stepCount * page;
		// The step is one pixel smaller than the cell sprite, so neighbouring cells share their
		// border line.
		int cellW = (gridCellSprite.getWidth() - 1) + 0;
		int cellH = (gridCellSprite.getHeight() - 1) + 0;
		Frame frameA = backgroundSprite.getFrame(1);
		Frame frameB = backgroundSprite.getFrame(2);
		// Centres the seven columns inside frame 1 of the background.
		int gridX = screenWidth / 2 + frameA.getOffsetX() + (frameA.getWidth() - 7 * cellW) / 2;
		int gridY = screenHeight / 2 - scrollOffset + frameB.getOffsetY();
		// 35 cells make 7 columns by 5 rows.
		for(int cell = 0; cell < 35; cell++)
		{
			int cx = gridX + cell % 7 * cellW;
			int cy = gridY + cell / 7 * cellH;
			gridCellSprite.paint(g, cx, cy);
		}

		// Day numbers run row by row from the top-left cell, stopping at the page's month length
		// and never past 31.
		for(int day = 0; day < 31 && day < daysInMonth[page]; day++)
		{
			int dayX = 3 + gridX + day % 7 * cellW;
			int dayY = 3 + gridY + day / 7 * cellH;
			int dayNumber = day + 1;
			// A two-digit day draws its tens digit and then moves right by one digit width; for
			// example 23 draws frame 2 and then frame 3.
			if(dayNumber > 9)
			{
				digitSprite.setFrame(dayNumber / 10);
				digitSprite.paint(g, dayX, dayY);
				dayX += digitSprite.getFrame(0).getWidth();
			}
			digitSprite.setFrame(dayNumber % 10);
			digitSprite.paint(g, dayX, dayY);
		}

		Frame frameC = backgroundSprite.getFrame(1);
		int startX = screenWidth / 2 + frameC.getOffsetX() + connectorSprite.getWidth() / 2 + 2;
		int oddRow = 0;
		int startY;
		// Even pages start the path 40 percent of a node height below the grid's middle and odd
		// pages start it above, with oddRow flipping the zig-zag to match.
		if((page & 1) != 1)
		{
			startY = gridY + ((5 * cellH) >> 1) + (nodeSprite.getHeight() * 40) / 100;
		} else
		{
			oddRow = 1;
			startY = gridY + ((5 * cellH) >> 1) - (nodeSprite.getHeight() * 40) / 100;
		}
		Frame frame0 = lockedNodeSprite.getFrame(0);
		int stepX = frame0.getOffsetX();
		int rowStepY = frame0.getOffsetY();
		int altStepY = lockedNodeSprite.getFrame(1).getOffsetY();
		int cursorY = startY;
		int selX = 0;
		int selY = 0;
		// Stops at the page's slot count or at the end of scoreTable, which holds two ints per
		// level.
		for(int level = firstLevel; level < firstLevel + visibleCount && level < GameTables.scoreTable.length >> 1; level++)
		{
			int levelWord = GameTables.scoreTable[2 * level];
			int slot = level - firstLevel;
			int cellX = startX + stepX * slot;
			int cellY = cursorY;
			if(selectedIndex == level)
			{
				selX = cellX;
				selY = cellY;
			}
			slotX[slot] = cellX;
			slotY[slot] = cellY;
			// Alternates the vertical step by slot parity, and the parity is inverted on odd
			// pages. On an even page slot 0 gives 0^1, so it steps by rowStepY, and slot 1 steps
			// by altStepY.
			if( (oddRow ^ ((slot & 1) != 0 ? 0 : 1)) != 0)
			{
				cursorY += rowStepY;
			} else
			{
				cursorY += altStepY;
			}

			int levelKind = GameTables.scoreTable[2 * level + 1];
			// The animating level draws its base node's last frame and then the running animation
			// sprite on top, then skips the static drawing below.
			if(mode != -1 && level == selectedLevel)
			{
				Sprite sprite = nodeSprite;
				if(GameTables.scoreTable[2 * selectedLevel + 1] >= 1000)
				{
					sprite = specialNodeSprite;
				}
				if(mode == 2)
				{
					sprite = stageTwoSprite;
				} else
				if(mode == 1)
				{
					sprite = stageOneSprite;
				}
				if(sprite != null)
				{
					if(levelKind >= 1000)
					{
						specialNodeSprite.drawFrame(g, cellX, cellY, nodeSprite.getDuration() - 1);
					} else
					{
						nodeSprite.drawFrame(g, cellX, cellY, nodeSprite.getDuration() - 1);
					}
					sprite.paint(g, cellX, cellY);
				}
				continue;
			}
			Object marker = null;
			Sprite base;
			// Kinds of 1000 or more are special levels, and each kind has its own locked and
			// unlocked node sprites.
			if(levelKind >= 1000)
			{
				if(stars[level] == -1)
				{
					base = lockedSpecialSprite;
				} else
				{
					base = specialNodeSprite;
				}
			} else
			if(stars[level] == -1)
			{
				base = lockedNodeSprite;
			} else
			{
				base = nodeSprite;
			}
			if(base != null)
			{
				base.drawFrame(g, cellX, cellY, base.getDuration() - 1);
			}
			// Special levels mark ratings of exactly 1 or 2. Normal levels check the kind's
			// stage-two threshold before stage one; with thresholds 1 and 3, a rating of 2 draws
			// only the stage-one mark.
			if(levelKind >= 1000)
			{
				if(stars[level] == 2)
				{
					stageTwoSprite.drawFrame(g, cellX, cellY, stageTwoSprite.getDuration() - 1);
				} else
				if(stars[level] == 1)
				{
					stageOneSprite.drawFrame(g, cellX, cellY, stageOneSprite.getDuration() - 1);
				}
			} else
			if(stars[level] >= GameTables.stageTwoStars[levelKind])
			{
				stageTwoSprite.drawFrame(g, cellX, cellY, stageTwoSprite.getDuration() - 1);
			} else
			if(stars[level] >= GameTables.stageOneStars[levelKind])
			{
				stageOneSprite.drawFrame(g, cellX, cellY, stageOneSprite.getDuration() - 1);
			}
		}

		// The last slot draws the connector to the next page (frame 1 if that page's first level
		// is open, else 2), except on page 11. Slot 0 on later pages draws the incoming connector.
		// Other slots draw a path piece toward the next slot, with frame 0 if that level is open
		// and 1 if it is locked, using the same parity rule as the node steps.
		for(int slot = 0; slot < slotX.length; slot++)
		{
			int cellX = slotX[slot];
			int cellY = slotY[slot];
			if(slot == visibleCount - 1)
			{
				if(page != 11)
				{
					int frameIndex = stars[firstLevel + slot + 1] != -1 ? 1 : 2;
					connectorSprite.drawFrame(g, cellX, cellY, frameIndex);
				}
				continue;
			}
			if(slot == 0 && page != 0)
			{
				connectorSprite.drawFrame(g, cellX, cellY, 0);
			}
			int frameIndex = stars[firstLevel + slot + 1] != -1 ? 0 : 1;
			if( (oddRow ^ ((slot & 1) != 0 ? 0 : 1)) != 0)
			{
				pathSpriteA.drawFrame(g, cellX, cellY, frameIndex);
			} else
			{
				pathSpriteB.drawFrame(g, cellX, cellY, frameIndex);
			}
		}

		// The cursor shows only while no animation runs.
		if(isIdle())
		{
			if(focusActive)
			{
				cursorFocusSprite.paint(g, selX, selY);
			} else
			{
				cursorSprite.paint(g, selX, selY);
				// Chooses the hint frame: on level 0 it is frame 1 if level 1 is open, else 0;
				// elsewhere it is frame 3 if the next level is open, else 2.
				if(selectedIndex == 0 && hintSprite != null)
				{
					if(stars[1] >= 0)
					{
						hintSprite.setFrame(1);
					} else
					{
						hintSprite.setFrame(0);
					}
				} else
				if(hintSprite != null && selectedIndex < GameTables.levelCount - 1 && stars[selectedIndex + 1] >= 0)
				{
					hintSprite.setFrame(3);
				} else
				if(hintSprite != null)
				{
					hintSprite.setFrame(2);
				}
				if(hintSprite != null)
				{
					hintSprite.paint(g, selX, selY);
				}
				// For a normal level with a positive rating, the icon, a 3-pixel gap and the
				// rating digits are centred as one group under the cursor.
				if(GameTables.scoreTable[2 * selectedIndex + 1] < 1000 && stars[selectedIndex] > 0)
				{
					int textY = selY + cursorSprite.getFrame(0).getOffsetY();
					int textX = selX - (((countFont.getWidth() + 3 + Font.getDefaultFont().stringWidth((new StringBuffer()).append("").append(stars[selectedIndex]).toString())) >> 1)) + (countFont.getWidth() >> 1);
					countFont.paint(g, textX - 0, textY + 0);
					int digitX = textX + (3 + (countFont.getWidth() >> 1));
					g.setColor(0);
					g.setFont(Font.getDefaultFont());
					int digitY = textY - (Font.getDefaultFont().getHeight() / 2);
					g.drawString((new StringBuffer()).append("").append(stars[selectedIndex]).toString(), digitX - 0, digitY + 0, 20);
				}
			}
		}
	}

	/**
	 * Runs one frame. While a dialog is open only the dialog advances and -1 is returned.
	 * Otherwise it handles the arrow buttons, then forwards the same int to the sprite updates and
	 * updateAnim, refreshes the soft keys, and returns pendingAction once.
	 */
	public int update(int keys)
	{
		int pageSize = GameTables.stepCount;
		Resources.setDisplay(null);
		if(dialog != null)
		{
			dialog.update(keys);
			if(dialog.getState() == 0)
			{
				dialog = null;
			} else
			if(dialog.getState() == 2 && dialogNew)
			{
				dialog.setCommand(1, 0);
				dialogNew = false;
			}
			return -1;
		}
		if(topButtons.pollAction(keys) != null)
		{
			prevPage();
		}
		if(bottomButtons.pollAction(keys) != null)
		{
			nextPage();
		}
		if(isIdle())
		{
			if(focusActive)
			{
				// Completion is checked before this frame's update, so the focus sprite still gets
				// one more update on the frame it finishes.
				if(cursorFocusSprite.isAnimationDone())
				{
					focusActive = false;
				}
				cursorFocusSprite.update(keys);
			} else
			{
				cursorSprite.update(keys);
				if(hintSprite != null)
				{
					hintSprite.update(keys);
				}
			}
		}
		nodeSprite.update(keys);
		specialNodeSprite.update(keys);
		stageOneSprite.update(keys);
		stageTwoSprite.update(keys);
		updateAnim(keys);
		updateSoftKeys();
		int action = pendingAction;
		pendingAction = -1;
		return action;
	}

	/**
	 * Moves to the previous page, plays a sound and puts the selection on that page's first level;
	 * does nothing on page 0.
	 */
	private void prevPage()
	{
		if(pageIndex == 0)
		{
			return;
		}
		int pageSize = GameTables.stepCount;
		Platform.playSound(-1, 1);
		pageIndex--;
		selectedIndex = pageIndex * pageSize;
	}

	/**
	 * Mirror of prevPage with an upper bound of page 11.
	 */
	private void nextPage()
	{
		if(pageIndex == 11)
		{
			return;
		}
		int pageSize = GameTables.stepCount;
		Platform.playSound(-1, 1);
		pageIndex++;
		selectedIndex = pageIndex * pageSize;
	}

	/**
	 * Moves to the next level. Crossing a page edge undoes the step and lets nextPage set the
	 * index, so the page number changes too; with 5 slots per page, index 4 becomes 5 on page 1.
	 */
	private void advanceCursor()
	{
		if(selectedIndex == GameTables.levelCount - 1)
		{
			return;
		}
		int pageSize = GameTables.stepCount;
		selectedIndex++;
		if(selectedIndex % pageSize == 0)
		{
			selectedIndex -= pageSize;
			nextPage();
		}
	}

	/**
	 * Event 3 with keys 13, 32 or 37 matches the soft keys set in updateSoftKeys: 13 gives action
	 * 4, and 32 or 37 give action 3.
	 */
	public void handleKey(int key, int event)
	{
		if(dialog != null)
		{
			dialog.handleKey(key, event);
			if(event == 3 && key == 1)
				dialog.dismiss();
			return;
		}
		int fireKey = 0;
		if(event == 0 && Platform.mapKey(key) == 53)
			fireKey = 1;
		if(event == 3 && key == 13)
			pendingAction = 4;
		// While an animation plays, only soft key 13 is acted on.
		if(mode != -1)
		{
			return;
		}
		if(event == 3 && (key == 32 || key == 37))
		{
			pendingAction = 3;
		}
		topButtons.handleKey(key, event);
		bottomButtons.handleKey(key, event);
		if(event == 0)
		{
			int keyCode = Platform.mapKey(key);
			int pageSize = GameTables.stepCount;
			switch(keyCode)
			{
			case 51: // '3'
				animTimer += 50;
				animTimer %= 1000;
				break;

			// From a page's first slot this moves to the previous page's last slot, because
			// prevPage sets the page start and stepCount - 1 is then added.
			case 52: // '4'
				if(selectedIndex % pageSize == 0)
				{
					if(pageIndex != 0)
					{
						prevPage();
						selectedIndex += GameTables.stepCount - 1;
					}
				} else
				{
					selectedIndex--;
				}
				needsRedraw = true;
				break;

			// Moves right only when the next level is unlocked; from the last slot it goes to the
			// next page's first level.
			case 54: // '6'
				if(selectedIndex % pageSize != pageSize - 1)
				{
					if(stars[selectedIndex + 1] != -1)
						selectedIndex++;
				} else
				if(pageIndex != 11 && stars[selectedIndex + 1] != -1)
					nextPage();
				needsRedraw = true;
				break;

			// Locked levels cannot be started.
			case 53: // '5'
				if(stars[selectedIndex] == -1)
					break;
				pendingAction = 3;
				break;

			// Only while GameScreen.isUnlocked is set, this opens every locked level with a rating
			// of 0.
			case 57: // '9'
				if(GameScreen.isUnlocked)
				{
					for(int i = 0; i < stars.length; i++)
						if(stars[i] == -1)
							stars[i] = 0;

					needsRedraw = true;
				}
				break;
			}
		}
	}

	public int getScreenId()
	{
		return 2;
	}

	/**
	 * Call with 0 first to load the background and build the arrow buttons, then with 1 to load
	 * the node and cursor sprites. If the cursor is on a still-locked first level, this unlocks
	 * level 0 with its animation and dialog 88, then saves.
	 */
	public void onEnter(int param)
	{
		if(param == 0)
		{
			int screenWidth = Platform.getScreenWidth();
			int screenHeight = Platform.getScreenHeight();
			backgroundSprite = AnimationCache.get(458804);
			if(backgroundSprite.getHeight() > screenHeight)
				scrollOffset = (backgroundSprite.getHeight() - screenHeight) / 2;
			else
				scrollOffset = 0;
			span = backgroundSprite.getDuration();
			Frame frame2 = backgroundSprite.getFrame(2);

			// The top buttons sit at half of frame 2's vertical offset, while the bottom ones use
			// frame 3's full offset.
			int nodeY = screenHeight / 2 - scrollOffset + frame2.getOffsetY() / 2;
			topButtons = new MenuCursor(screenWidth >> 1, nodeY, 2, 0, 458801, 458802, 458803);
			Frame frame3 = backgroundSprite.getFrame(3);

			int bottomY = screenHeight / 2 - scrollOffset + frame3.getOffsetY();
			bottomButtons = new MenuCursor(screenWidth >> 1, bottomY, 3, 0, 458798, 458799, 458800);
		}
		if(param == 1)
		{
			cursorSprite = AnimationCache.get(458805);
			hintSprite = AnimationCache.get(458806);
			cursorFocusSprite = AnimationCache.get(458807);
			cursorFocusSprite.setAnimation(0, 1, true);
			gridCellSprite = AnimationCache.get(458825);
			digitSprite = AnimationCache.get(458797);
			nodeSprite = AnimationCache.get(458810);
			lockedNodeSprite = AnimationCache.get(458811);
			specialNodeSprite = AnimationCache.get(458827);
			lockedSpecialSprite = AnimationCache.get(458828);
			stageOneSprite = AnimationCache.get(458808);
			stageTwoSprite = AnimationCache.get(458809);
			nodeSprite.setAnimation(0, 1, true);
			stageOneSprite.setAnimation(0, 1, true);
			stageTwoSprite.setAnimation(0, 1, true);
			bgSprite2 = AnimationCache.get(458826);
			pathSpriteA = AnimationCache.get(458830);
			pathSpriteB = AnimationCache.get(458831);
			connectorSprite = AnimationCache.get(458829);
			countFont = AnimationCache.get(-1);
			if(selectedIndex == 0 && stars[0] == -1)
			{
				startAnim(0, 0);
				showDialog(88);
				stars[0] = 0;
				saveGame();
			}
			needsRedraw = true;
		}
	}

	/**
	 * The second int of a level's scoreTable pair is its kind.
	 */
	public int getSelectedKind()
	{
		return GameTables.scoreTable[2 * selectedIndex + 1];
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public int getSelectedStars()
	{
		return stars[selectedIndex];
	}

	/**
	 * On the last level this shows dialog 86 and returns to idle. Otherwise it unlocks a locked
	 * next level, starts its animation and moves the cursor. An already open next level leaves the
	 * cursor in place. It saves in every case.
	 */
	public void advanceLevel()
	{
		boolean advanced = false;
		if(selectedIndex >= stars.length - 1)
		{
			showDialog(86);
			mode = -1;
		} else
		if(stars[selectedIndex + 1] == -1)
		{
			advanced = true;
			stars[selectedIndex + 1] = 0;
			startAnim(selectedIndex + 1, 0);
		}
		if(advanced)
		{
			advanceCursor();
		}
		saveGame();
	}

	public void setLevelPageTime(int time)
	{
		levelPageTime = time;
	}

	public void setPlayTime(int time)
	{
		playTime = time;
	}

	/**
	 * Adds only positive scores, so -1 entries for unplayed levels are left out.
	 */
	public int getTotalScore()
	{
		int total = 0;
		for(int i = 0; i < scores.length; i++)
		{
			if(scores[i] > 0)
				total += scores[i];
		}

		return total;
	}

	/**
	 * Keeps the best score; since unplayed entries hold -1, a first score of 0 is stored.
	 */
	public void recordScore(int score)
	{
		if(score > scores[selectedIndex])
			scores[selectedIndex] = score;
	}

	public int getLevelPageTime()
	{
		return levelPageTime;
	}

	public int getPlayTime()
	{
		return playTime;
	}

	private boolean isIdle()
	{
		if(mode == -1)
		{
			return true;
		}
		return false;
	}

	public static int getDefaultTile(int id)
	{
		int day = 0;
		return day;
	}

	/**
	 * Soft key 13 is always shown; while idle it adds 32 for an unrated level and 37 otherwise.
	 */
	private void updateSoftKeys()
	{
		if(dialog != null)
		{
			return;
		}
		Platform.clearSoftKeys();
		Platform.setSoftKey(13, 0);
		if(mode == -1)
		{
			if(stars[selectedIndex] == 0)
			{
				Platform.setSoftKey(32, 0);
			} else
			{
				Platform.setSoftKey(37, 0);
			}
		}
	}

	/**
	 * The animation is chosen against the old rating before the new one is stored, so this order
	 * must stay. If no animation started, the level advances now; otherwise updateAnim advances it
	 * when the animation ends.
	 */
	public void awardStars(int id)
	{
		if(id == 0)
		{
			return;
		}
		startRatingAnim(id);
		if(id > stars[selectedIndex])
		{
			stars[selectedIndex] = id;
		}
		if(mode == -1)
		{
			advanceLevel();
		}
	}

	/**
	 * Plays stage one if the score first crosses the stage-one threshold, otherwise stage two if
	 * it crosses only the higher one. For a special level going from 0 to 2, stage one plays and
	 * updateAnim then chains stage two.
	 */
	public void startRatingAnim(int score)
	{
		if(score == -1)
		{
			return;
		}
		int levelKind = GameTables.scoreTable[2 * selectedIndex + 1];
		if(levelKind >= 1000)
		{
			if(stars[selectedIndex] < 1 && score >= 1)
			{
				startAnim(selectedIndex, 1);
			} else
			if(stars[selectedIndex] < 2 && score >= 2)
			{
				startAnim(selectedIndex, 2);
			}
		} else
		if(stars[selectedIndex] < GameTables.stageOneStars[levelKind] && score >= GameTables.stageOneStars[levelKind])
		{
			startAnim(selectedIndex, 1);
		} else
		if(stars[selectedIndex] < GameTables.stageTwoStars[levelKind] && score >= GameTables.stageTwoStars[levelKind])
		{
			startAnim(selectedIndex, 2);
		}
	}

	/**
	 * Restarts all four node animations so the chosen one plays from its first frame; only an
	 * unlock plays a sound.
	 */
	public void startAnim(int level, int kind)
	{
		selectedLevel = level;
		mode = kind;
		nodeSprite.setAnimation(0, 1, true);
		specialNodeSprite.setAnimation(0, 1, true);
		stageOneSprite.setAnimation(0, 1, true);
		stageTwoSprite.setAnimation(0, 1, true);
		if(kind == 0)
		{
			Platform.playSound(-1, 1);
		}
	}

	/**
	 * Mode 0 returns to idle with the focus cursor once the unlock animation ends. Mode 1 chains
	 * to stage two if the stored rating reaches it, otherwise it advances. The mode checks keep an
	 * unlock animation started by advanceLevel from being cut short.
	 */
	public void updateAnim(int elapsed)
	{
		switch(mode)
		{
		case 0: // '\0'
			Sprite sprite = nodeSprite;
			if(GameTables.scoreTable[2 * selectedLevel + 1] >= 1000)
			{
				sprite = specialNodeSprite;
			}
			if(sprite.isAnimationDone())
			{
				mode = -1;
				focusActive = true;
			}
			break;

		case 1: // '\001'
			if(stageOneSprite.isAnimationDone())
			{
				int levelKind = GameTables.scoreTable[2 * selectedIndex + 1];
				if(levelKind < 1000 && stars[selectedIndex] >= GameTables.stageTwoStars[levelKind] || levelKind >= 1000 && stars[selectedIndex] >= 2)
				{
					startAnim(selectedIndex, 2);
				} else
				{
					advanceLevel();
					if(mode == 1)
					{
						mode = -1;
					}
				}
			}
			break;

		case 2: // '\002'
			if(stageTwoSprite.isAnimationDone())
			{
				advanceLevel();
				if(mode == 2)
					mode = -1;
			}
			break;
		}
	}

	/**
	 * Sizes the dialog to 70 percent of each screen side and centres it vertically; a 240x320
	 * screen gives 168x224 at y 48.
	 */
	public void showDialog(int id)
	{
		dialogId = id;
		int dialogWidth = Platform.getScreenWidth() * 7 / 10;
		int dialogHeight = Platform.getScreenHeight() * 7 / 10;
		int dialogY = Platform.getScreenHeight() / 2 - dialogHeight / 2;
		dialog = new Dialog(dialogWidth, dialogHeight, 1, dialogY, id, 0);
		dialogNew = true;
	}

}
