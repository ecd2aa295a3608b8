/*
 * Loads the game's resources in six steps spread over successive update calls, showing a progress
 * bar, then drives a page-based menu board kept in a 17-slot Object array. loadBoard parses the
 * board from one binary resource. updateBoard, processMoves and applyCode move between pages, keep
 * a back-history stack, and load each page's groups, steps, menus and sprites in time-sliced
 * batches while drawBoard paints a loading view. A second, smaller state array, used by step,
 * dispatchEvent and related helpers, wraps an IdleController in slot 0. The static timing and
 * animation fields are shared by both sets of helpers.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * リソースを段階的に読み込み、読み込み完了後はページ状態配列を駆動するコントローラ。
 */
public class DCBake extends GameMidlet implements GameController {

    public static boolean engineReady;
    /**
     * Board built by init step 3. It becomes pendingState when loading ends, and reload flushes it
     * before a language change.
     */
    private Object[] nextState;
    /**
     * Board that update, paint and input act on. It stays null until the first update after
     * loading copies pendingState into it.
     */
    private Object[] currentState;
    private Object[] pendingState;
    /**
     * Set once every init step has run. Until then, each update call performs exactly one init
     * step and nothing else.
     */
    private boolean loaded;
    /**
     * True only while init steps are running, from the first update until completion. paint shows
     * the load bar while it is set, and onKey and onState ignore input.
     */
    private boolean initialized2;
    private int stepCount;
    /**
     * Number of init steps already run out of stepCount. paint turns this ratio into the first
     * half of the progress bar.
     */
    private int stepIndex;
    /**
     * Percentage of the current page transition, read by paint. It starts at 0; once getPercent
     * returns -1, update no longer refreshes it, so paint keeps drawing the board from then on.
     */
    private int progress;
    /**
     * Text style triples filled by loadFonts through MenuList.initFont and handed to the
     * GameScreen in init step 3.
     */
    private Object[] normalText;
    private Object[] highlightText;
    private Object[] headerText;
    public static Image logo;
    public static int pageIndex, pageOffset;
    public static boolean ready;
    private boolean commandsLoaded;
    /**
     * Recreated with initial capacity 10 each time initStateArrays runs.
     */
    public static Vector pendingEvents;
    public static int screenHeight, screenWidth;
    /**
     * The four arrays stored together by setSceneData.
     */
    public static Object[] layoutState;
    public static Object[] focusState;
    public static Object[] iconState;
    public static Object[] cursorState;
    /**
     * Time of the latest step call, taken before the frame delta is computed.
     */
    public static long now;
    /**
     * Time of the last controller update or timer reset. step measures its frame delta from it, so
     * resetTimer keeps a long pause from reaching the controller as one huge step.
     */
    public static long lastUpdate;
    /**
     * True while a board page transition is loading. It blocks key input, switches drawBoard to
     * the loading view, makes updateBoard request redraws and lets getPercent return a percentage.
     */
    public static boolean animating;
    /**
     * Start time recorded when a transition begins into a page whose group byte is 2. Transitions
     * into any other group set it back to 0.
     */
    public static long holdStart;

    static {
        // Class initialisation resets the page counters and ready flags before any instance
        // exists.
        initStatics();
        logo = null;
        ready = false;
    }

    /**
     * Called once per tick by the framework. Before loading completes it only advances the init
     * sequence. Afterwards it runs the board and records the transition percentage for paint.
     */
    public void update(int tick) {
        if (!this.loaded) {
            runInitStep();
            return;
        }
        // pendingState is assigned only at the end of loading, so in practice this copy happens
        // once, on the first update after that.
        if (this.pendingState != this.currentState) {
            this.currentState = this.pendingState;
        }
        if (this.currentState != null) {
            updateBoard(this.currentState, tick);
            // getPercent returns -1 when no transition is loading, and that value is kept as the
            // signal for paint to draw the board.
            if (this.progress != -1) {
                this.progress = getPercent(this.currentState);
            }
        }
    }

    /**
     * Runs the init sequence one step per call so the screen can repaint between steps. The first
     * call only sets the counters. The next six calls run steps 0 to 5 in order. One more call
     * marks loading complete.
     */
    private void runInitStep() {
        // The first call returns right after setting initialized2, so paint shows an empty bar
        // before any work is done.
        if (!this.initialized2) {
            this.stepCount = 6;
            this.stepIndex = 0;
            this.initialized2 = true;
            return;
        }
        if (this.stepIndex < this.stepCount) {
            switch (this.stepIndex) {
            case 0:
                // Sprite cache and sine table come first because the later steps create sprites
                // and menus.
                initEngine();
                break;
            case 1:
                loadFonts();
                break;
            case 2:
                initSprites();
                break;
            // The board needs the text styles from step 1 and the arrow sprites from step 2 to
            // exist, so this step must stay after them. It is stored in nextState and not yet
            // shown.
            case 3: {
                Object[] st = new Object[17];
                initBoard(st, 65536, new GameScreen(this, this.headerText, this.normalText, this.highlightText));
                this.nextState = st;
                break;
            }
            case 4:
                loadCommands();
                break;
            case 5:
                // Loads the sprites queued by the earlier steps. The loop bound is read again
                // through pendingCount on each pass.
                for (int j = 0; j < Sprite.pendingCount(); j++) {
                    Sprite.loadNext();
                }
                break;
            }
            this.stepIndex++;
        } else {
            this.loaded = true;
            this.initialized2 = false;
            this.pendingState = this.nextState;
            // Re-bases frame timing so the time spent loading is not counted as one long frame.
            resetTimer();
        }
    }

    /**
     * Prepares the shared sprite cache and the sine lookup table used by drawing code.
     */
    private void initEngine() {
        Sprite.initCache();
        DrawUtil.initSineTable();
    }

    /**
     * Builds three text styles from MIDP fonts. Each style is an Object[3] filled by
     * MenuList.initFont. If initFont throws IOException, the styles not yet assigned stay null and
     * the exception is swallowed.
     */
    private void loadFonts() {
        try {
            // With the MIDP constants these are monospace plain small, monospace bold small and
            // monospace bold medium.
            Font font2 = Font.getFont(32, 0, 8);
            Font font1 = Font.getFont(32, 1, 8);
            Font font3 = Font.getFont(32, 1, 0);
            Object[] st = new Object[3];
            MenuList.initFont(st, null, null, font2, 13612104, -1);
            this.normalText = st;
            st = new Object[3];
            MenuList.initFont(st, null, null, font1, 16777215, 0);
            this.highlightText = st;
            st = new Object[3];
            MenuList.initFont(st, null, null, font3, 16776960, 0);
            this.headerText = st;
            MenuList.setFonts(this.headerText, this.normalText, this.headerText);
        } catch (IOException ex) {
        }
    }

    /**
     * Creates the up/down arrow sprites from two triples of animation ids, and the side arrows
     * from ids of -1, then registers both pairs with MenuList.
     */
    private void initSprites() {
        MenuList.setArrows(new Sprite(Sprite.loadAnimations(new int[] { 458836, 458838, 458837 }, false), true), new Sprite(Sprite.loadAnimations(new int[] { 458839, 458841, 458840 }, false), true));
        MenuList.setSideArrows(new Sprite(Sprite.loadAnimations(new int[] { -1, -1 }, false), true), new Sprite(Sprite.loadAnimations(new int[] { -1, -1 }, false), true));
    }

    /**
     * Parses the command table resource and registers each command with Platform. The
     * commandsLoaded flag makes repeat calls do nothing until reload clears it.
     */
    private void loadCommands() {
        if (this.commandsLoaded) return;
        byte[] data = Platform.loadResource(1507332);
        int pos = 0;
        // The first byte is the record count. Each record takes 10 bytes: kind, 4-byte big-endian
        // id, 4-byte big-endian image resource id, and mode.
        int count = data[pos++];
        for (; count > 0; count--) {
            byte kind = data[pos++];
            int id = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
            int rid = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
            byte mode = data[pos++];
            Image img = null;
            // An image id of -1 means the command has no icon. Otherwise the sprite image cache is
            // tried first and Platform.loadImage is the fallback.
            if (rid != -1) {
                img = Sprite.loadImage(rid, 0, 1024);
                if (img == null) {
                    img = Platform.loadImage(rid);
                }
            }
            Platform.defineCommand(kind, id, img, mode);
        }
        this.commandsLoaded = true;
    }

    // ---- paint ----
    public void paint(Graphics g) {
        // The init phase fills the first half of the bar; for example, 3 of 6 steps done gives
        // 3*50/6 = 25%. A page transition fills the second half, so 40% progress draws 50+20 =
        // 70%.
        if (this.initialized2) {
            drawProgressBar(g, this.stepIndex * 50 / this.stepCount);
        } else if (this.currentState != null) {
            if (this.progress != -1) {
                drawProgressBar(g, 50 + this.progress / 2);
            } else {
                drawBoard(this.currentState, g);
            }
        }
    }

    /**
     * Keys go to the board only once loading has finished and no page transition is loading.
     */
    public void onKey(int keyCode, int type) {
        if (animating) return;
        if (this.initialized2) return;
        if (this.currentState != null) {
            handleBoardKey(this.currentState, keyCode, type);
        }
    }

    /**
     * Code 1 pauses the board's scene and code 5 resumes it. Any other code only re-bases the
     * frame timer, so time spent away is not fed into the next frame.
     */
    public void onState(int s) {
        if (this.initialized2) return;
        if (this.currentState != null) {
            if (s == 1) {
                pauseBoard(this.currentState);
            } else if (s == 5) {
                resumeBoard(this.currentState);
            }
        }
        resetTimer();
    }

    /**
     * A single menu row whose text is localized string 59.
     */
    public String[][] getMenuItems() {
        return new String[][] { { Platform.getString(59) } };
    }

    /**
     * Ignores index and sub and returns value formatted in decimal, e.g. 7 gives "7".
     */
    public String getText(int index, int sub, int value) {
        return new StringBuffer().append("").append(value).toString();
    }

    /**
     * Releases the built menus so the next board update rebuilds the current page with the new
     * language's labels, then re-parses the command table, whose icons and ids are defined per
     * language.
     */
    public void reload(int language) {
        if (this.loaded) {
            flush(this.nextState);
        }
        Platform.loadLanguage(language);
        this.commandsLoaded = false;
        loadCommands();
    }

    /**
     * Clears the screen to white and draws a black bar centered on it. The bar is half the screen
     * width and 8/208 of its height, at least 5 px tall, with the fill inset by 2 px. On 176x208
     * the bar is 88x8 at (44,100), and 50% fills (88-4)*50/100 = 42 px.
     */
    private void drawProgressBar(Graphics g, int pct) {
        g.setColor(16777215);
        g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        int bw = Platform.getScreenWidth() * 88 / 176;
        int bh = Platform.getScreenHeight() << 3;
        bh /= 208;
        if (bh < 5) bh = 5;
        int bx = Platform.getScreenWidth() - bw >> 1;
        int by = Platform.getScreenHeight() - bh >> 1;
        int wn = (bw - 4) * pct / 100;
        g.setColor(0);
        g.drawRect(bx, by, bw - 1, bh - 1);
        g.fillRect(bx + 2, by + 2, wn, bh - 4);
    }

    /**
     * Sets up the small controller state: s[1] holds codes (0 pending key, 1 current state, 2 next
     * state, 3-4 cursor, 5 level, 6 stars, 7 level-id flag) and s[2] holds flags. Index 2 of s[1]
     * is left at 0, so the first step call commits state 0.
     */
    public static void initStateArrays(Object[] s) {
        s[1] = new int[8];
        s[2] = new boolean[3];
        ((int[]) s[1])[0] = -1;
        pendingEvents = new Vector<>(10);
    }

    public static void setSceneData(Object[] lay, Object[] foc, Object[] ico, Object[] cur) {
        layoutState = lay;
        focusState = foc;
        iconState = ico;
        cursorState = cur;
    }

    /**
     * Returns 1 for every input.
     */
    public static int isDone(Object[] s) {
        return 1;
    }

    /**
     * Caches the screen size in statics and installs a Match3Game controller in slot 0, which is
     * given the same state array.
     */
    public static void initScreen(Object[] s) {
        screenHeight = Platform.getScreenHeight();
        screenWidth = Platform.getScreenWidth();
        s[0] = new Match3Game(s);
    }

    /**
     * Only records the request. commitState applies it on the next step call.
     */
    public static void setNextState(Object[] s, int st) {
        ((int[]) s[1])[2] = st;
    }

    /**
     * Moves the requested state into the current slot and clears the request back to -1. It then
     * drops any pending key and resets the controller, and refreshes the soft keys for the new
     * state. Every value goes through the default branch.
     */
    public static void commitState(Object[] s) {
        switch (((int[]) s[1])[2]) {
        default:
            int ns = ((int[]) s[1])[2];
            ((int[]) s[1])[1] = ns;
            ((int[]) s[1])[2] = -1;
            cancelSelection(s);
            confirmSelection(s);
        }
    }

    /**
     * Re-bases both the midlet's frame times and lastUpdate to now, so the next frame delta starts
     * from this moment.
     */
    public static final void resetTimer() {
        GameMidlet.getInstance().resetFrameTimes();
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * One frame of the controller state. A pending state change takes the whole frame. A pending
     * key code 9 returns 1 and code 2 returns 3; other codes are just dropped. Otherwise the
     * elapsed time, capped at 200 ms, is passed to the controller once more than 25 ms have built
     * up. For example, 40 ms calls update(40) and 500 ms calls update(200).
     */
    public static int step(Object[] s, int arg) {
        if (((int[]) s[1])[2] != -1) {
            commitState(s);
        } else {
            if (((boolean[]) s[2])[2]) {
                confirmSelection(s);
                ((boolean[]) s[2])[2] = false;
            }
            if (((int[]) s[1])[0] != -1) {
                int code = ((int[]) s[1])[0];
                cancelSelection(s);
                if (code == 9) return 1;
                if (code == 2) return 3;
            }
            now = System.currentTimeMillis();
            int dt = Math.min((int) (now - lastUpdate), 200);
            // Short frames sleep 1 ms and leave lastUpdate unchanged, so the elapsed time keeps
            // building up until it passes 25 ms.
            if (dt <= 25) {
                try { Thread.sleep(1L); } catch (Exception ex) {}
            } else {
                lastUpdate = now;
                return (s[0] != null) ? ((IdleController) s[0]).update(dt) : 0;
            }
        }
        return 0;
    }

    public static void drawScene(Object[] s, Graphics g) {
        if (s[0] != null) {
            ((IdleController) s[0]).paint(g);
        }
    }

    /**
     * Type 2 events are ignored. When the controller reports a key as handled, it is reset. Type 3
     * events store the code for step to act on in its next frame.
     */
    public static void dispatchEvent(Object[] s, int code, int type) {
        if (type == 2) return;
        if (s[0] != null && ((IdleController) s[0]).onKeyPressed(code, type)) {
            ((IdleController) s[0]).reset();
        }
        if (type == 3) {
            ((int[]) s[1])[0] = code;
        }
    }

    public static void markDirty(Object[] s) {
        ((boolean[]) s[2])[1] = true;
    }

    /**
     * Drops any pending key, flags a soft-key refresh for the next step, and re-bases the timer.
     */
    public static void refresh(Object[] s) {
        cancelSelection(s);
        ((boolean[]) s[2])[2] = true;
        ((boolean[]) s[2])[0] = true;
        resetTimer();
    }

    /**
     * Stores the cursor position and requests state 0, which step commits on its next call.
     */
    public static void setCursor(Object[] s, int x, int y) {
        ((boolean[]) s[2])[2] = true;
        ((int[]) s[1])[3] = x;
        ((int[]) s[1])[4] = y;
        setNextState(s, 0);
    }

    /**
     * Clears the pending key (-1 means none) and resets the controller if one is installed.
     */
    public static void cancelSelection(Object[] s) {
        ((int[]) s[1])[0] = -1;
        if (s[0] != null) {
            ((IdleController) s[0]).reset();
        }
    }

    /**
     * Soft keys are cleared for every state, but only state 0 asks the controller to supply new
     * ones.
     */
    public static void confirmSelection(Object[] s) {
        Platform.clearSoftKeys();
        switch (((int[]) s[1])[1]) {
        case 0:
            if (s[0] != null) {
                ((IdleController) s[0]).updateSoftKeys();
            }
            break;
        }
        ((boolean[]) s[2])[0] = true;
    }

    public static void setLevel(Object[] s, int level, int stars) {
        ((int[]) s[1])[5] = level;
        ((int[]) s[1])[6] = stars;
    }

    public static int getLevel(Object[] s) {
        return ((int[]) s[1])[5];
    }

    /**
     * A non-zero flag at index 7 shifts the id by 1000, so level 12 becomes 1012. Otherwise the
     * level is returned unchanged.
     */
    public static int getLevelId(Object[] s) {
        return (((int[]) s[1])[7] == 0) ? ((int[]) s[1])[5] : ((int[]) s[1])[5] + 1000;
    }

    public static int getResult(Object[] s) {
        return (s[0] != null) ? ((IdleController) s[0]).getResult() : 0;
    }

    public static int getLevelStars(Object[] s) {
        return ((int[]) s[1])[6];
    }

    public static boolean isMenu(Object[] s) {
        return (s[0] != null) ? s[0] instanceof Counter : false;
    }

    public static boolean isLevel(Object[] s) {
        return (s[0] != null) ? s[0] instanceof Match3Game : false;
    }

    public static int getSecondsLeft(Object[] s) {
        return (s[0] != null) ? ((IdleController) s[0]).getSecondsLeft() : 0;
    }

    public static void setVisible(Object[] s, boolean v) {
        if (s[0] != null) {
            ((IdleController) s[0]).onVisibility(v);
        }
    }

    /**
     * Sets up the board's index array s[14] and flag array s[15], then parses the board resource.
     * Index 1 is the current page and index 2 the target page, both -1 when unset. Index 16 is a
     * creeping load value starting at 50. Indexes 14 and 15 are set to -1 and 0, which lets
     * handleBoardKey pass keys through.
     */
    public static void initBoard(Object[] s, int mode, Scene scene) {
        s[14] = new int[17];
        s[15] = new boolean[4];
        ((int[]) s[14])[1] = -1;
        ((int[]) s[14])[2] = -1;
        ((int[]) s[14])[14] = -1;
        ((int[]) s[14])[15] = 0;
        ((boolean[]) s[15])[3] = false;
        ((int[]) s[14])[16] = 50;
        loadBoard(s, mode, scene);
    }

    /**
     * A pending target page takes the whole frame for processMoves. Otherwise the scene's per-page
     * code is applied first, then the active menu is updated and its focus index is saved per
     * page, so that going back restores it.
     */
    public static void updateBoard(Object[] s, int dt) {
        if (animating) {
            GameMidlet.requestRedraw();
        }
        if (((int[]) s[14])[2] != -1) {
            processMoves(s);
            return;
        }
        applyCode(s, ((Scene) s[7]).updatePage(((int[]) s[14])[1], dt));
        if (s[16] != null) {
            int[] result = ((MenuList) s[16]).update(dt);
            ((byte[]) s[2])[((int[]) s[14])[1]] = (byte) ((MenuList) s[16]).getFocusIndex();
            // Result kind 1 carries a link code to apply directly. Kind 0 carries a command type
            // that is looked up in this page's command pairs.
            if (result != null) {
                if (result[0] == 1) {
                    applyCode(s, result[1]);
                } else if (result[0] == 0) {
                    boolean handled = false;
                    // (選択値, 遷移コード) の組
                    short[] pairs = ((short[][]) s[4])[((int[]) s[14])[1]];
                    if (pairs != null) {
                        int j = 0;
                        // The scan does not stop at the first match, so every pair with a matching
                        // key applies its target.
                        while (j < pairs.length) {
                            short key = pairs[j++];
                            short target = pairs[j++];
                            if (key == result[1]) {
                                applyCode(s, target);
                                handled = true;
                            }
                        }
                    }
                    // An unmatched command whose Platform type is 2 acts as a back command.
                    if (!handled) {
                        applyIfSpecial(s, result[1]);
                    }
                }
            }
        }
    }

    /**
     * During a transition, the loading bar has two phases. With fade range f, the bar first climbs
     * toward 100-f while groups, pages and cells load, then from 100-f toward 100 while sprites
     * load. For example, f = 30 and 2 of 4 sprites give 70 + 2*30/4 = 85. Outside a transition,
     * the current page and its menu are drawn.
     */
    public static void drawBoard(Object[] s, Graphics g) {
        if (animating) {
            int base = 100 - ((int[]) s[14])[13];
            if (((boolean[]) s[15])[2]) {
                int val = base + ((int[]) s[14])[10] * ((int[]) s[14])[13] / ((int[]) s[14])[9];
                // Pages 21, 0 and 34 show the real sprite progress. Other pages show a value that
                // creeps by 1 per frame up to 90 while sprite loading is between 50% and 99%, and
                // the real value at 100%.
                if (((int[]) s[14])[2] == 21 || ((int[]) s[14])[2] == 0 || ((int[]) s[14])[2] == 34) {
                    ((Scene) s[7]).paintLoading(g, val, ((byte[]) s[1])[((int[]) s[14])[2]]);
                } else if (getPercent(s) >= 50 && getPercent(s) < 100) {
                    if (((int[]) s[14])[16] < 90) {
                        int v2 = ((int[]) s[14])[16] + 1;
                        ((int[]) s[14])[16] = v2;
                    }
                    ((Scene) s[7]).paintLoading(g, ((int[]) s[14])[16], ((byte[]) s[1])[((int[]) s[14])[2]]);
                } else if (getPercent(s) == 100) {
                    ((Scene) s[7]).paintLoading(g, val, ((byte[]) s[1])[((int[]) s[14])[2]]);
                }
            } else {
                int v2;
                // Pages 0, 34 and 21 map progress onto 0..100-f. Other pages use a range 50
                // smaller, so with f = 30, 5 of 10 steps gives 5*20/10 = 10. Pages 42, 43 and 44
                // always show 0.
                if (((int[]) s[14])[2] == 0 || ((int[]) s[14])[2] == 34 || ((int[]) s[14])[2] == 21) {
                    v2 = ((int[]) s[14])[10] * base / ((int[]) s[14])[9];
                } else {
                    v2 = ((int[]) s[14])[10] * (base - 50) / ((int[]) s[14])[9];
                }
                if (((int[]) s[14])[2] == 43 || ((int[]) s[14])[2] == 44 || ((int[]) s[14])[2] == 42) {
                    v2 = 0;
                }
                ((Scene) s[7]).paintLoading(g, v2, ((byte[]) s[1])[((int[]) s[14])[2]]);
            }
        } else {
            ((Scene) s[7]).paintPage(((int[]) s[14])[1], g);
            if (s[16] != null && ((int[]) s[14])[1] != -1) {
                ((Scene) s[7]).paintMenu(((int[]) s[14])[1], g, (MenuList) s[16]);
            }
        }
    }

    public static void clearCanvas(Graphics g) {
    }

    /**
     * Keys reach the board only while indexes 14 and 15 of s[14] keep the values set by initBoard.
     * On pages 7 and 8, a pending Platform.ignoreTap is consumed instead of passing the key to the
     * menu. The scene always receives the key.
     */
    public static void handleBoardKey(Object[] s, int keyCode, int type) {
        if (animating) return;
        if (((int[]) s[14])[14] < 0 && ((int[]) s[14])[15] <= 0) {
            if ((Platform.ignoreTap && ((int[]) s[14])[1] == 7) || (Platform.ignoreTap && ((int[]) s[14])[1] == 8)) {
                Platform.ignoreTap = false;
            } else if (s[16] != null) {
                ((MenuList) s[16]).handleKey(keyCode, type);
            }
            if (s[7] != null) {
                ((Scene) s[7]).handleKey(((int[]) s[14])[1], keyCode, type);
            }
            return;
        }
    }

    /**
     * Frees every built fixed-cell menu, counting down from the fixed-cell count. Except on page
     * 29, the current page is turned into the pending target and current is set to -1, so the next
     * board update reloads and rebuilds it.
     */
    public static void releaseAll(Object[] s) {
        int i = ((int[]) s[14])[3];
        while (--i >= 0) {
            releaseCell(s, i);
        }
        // ページ 29 は解放後も現在ページを保持する
        if (((int[]) s[14])[1] != 29) {
            if (((int[]) s[14])[2] == -1) {
                int cur = ((int[]) s[14])[1];
                ((int[]) s[14])[2] = cur;
            }
            ((int[]) s[14])[1] = -1;
            animating = false;
            ((Scene) s[7]).setAnimating(animating);
        }
    }

    /**
     * Used by reload before switching language.
     */
    public static void flush(Object[] s) {
        releaseAll(s);
    }

    public static void pauseBoard(Object[] s) {
        ((Scene) s[7]).pause();
    }

    public static void resumeBoard(Object[] s) {
        ((Scene) s[7]).resume();
    }

    /**
     * Parses the board resource. Layout: link count, root page, that many 2-byte big-endian link
     * targets, one skipped byte, then counts of fixed, dynamic and extra cells. Then comes one
     * group byte per cell, one 2-byte data offset per cell, and the start page. With 3 fixed, 2
     * dynamic and 1 extra, cells 0-2 are menus, 3-4 are slot lists and 5 is a condition pair.
     */
    public static void loadBoard(Object[] s, int resId, Scene scene) {
        s[7] = scene;
        byte[] data = Platform.loadResource(resId);
        s[0] = data;
        int linkCount = data[0] & 0xFF;
        int rootPage = data[1] & 0xFF;
        ((int[]) s[14])[0] = rootPage;
        int pos = 2;
        s[8] = new short[linkCount];
        for (int i = 0; i < linkCount; i++) {
            ((short[]) s[8])[i] = (short) ((data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF);
        }
        pos++;
        int fixedCount = data[pos++] & 0xFF;
        ((int[]) s[14])[3] = fixedCount;
        ((int[]) s[14])[4] = ((int[]) s[14])[3];
        int dynCount = data[pos++] & 0xFF;
        ((int[]) s[14])[5] = dynCount;
        ((int[]) s[14])[6] = ((int[]) s[14])[4] + ((int[]) s[14])[5];
        int extraCount = data[pos++] & 0xFF;
        int total = ((int[]) s[14])[3] + ((int[]) s[14])[5] + extraCount;
        s[1] = new byte[total];
        for (int i = 0; i < total; i++) {
            ((byte[]) s[1])[i] = data[pos++];
        }
        s[9] = new short[total];
        for (int i = 0; i < total; i++) {
            ((short[]) s[9])[i] = (short) ((data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF);
        }
        // The start page becomes the pending target, so the first updateBoard runs a full
        // transition into it.
        int startPage = data[pos] & 0xFF;
        ((int[]) s[14])[2] = startPage;
        s[3] = new MenuList[((int[]) s[14])[3]];
        s[4] = new short[((int[]) s[14])[3]][];
        s[5] = new short[((int[]) s[14])[5]][];
        s[6] = new short[extraCount][];
        s[2] = new byte[((int[]) s[14])[3]];
        // Dynamic and extra cells are small and are parsed eagerly here. Fixed-cell menus are
        // built only when a transition needs them.
        int cellId = ((int[]) s[14])[3];
        int i = 0;
        while (i < ((int[]) s[14])[5]) {
            loadCellSlots(s, cellId);
            i++;
            cellId++;
        }
        i = 0;
        while (i < extraCount) {
            loadCellPair(s, cellId);
            i++;
            cellId++;
        }
        ((int[]) s[14])[7] = extraCount;
        // History stack with room for one entry per cell; its depth is kept at s[14][8].
        s[12] = new short[((int[]) s[14])[3] + extraCount + ((int[]) s[14])[5]];
        ((int[]) s[14])[8] = 0;
        ((boolean[]) s[15])[1] = false;
    }

    /**
     * Runs page transitions until no target is pending. A start frame releases the old page and
     * works out how many group, page and cell-build steps the new page needs. Later frames run
     * those steps within a 50 ms budget, then a sprite-loading phase. The last frame commits the
     * page. Entering a page can queue another target, so the loop may chain transitions.
     */
    public static void processMoves(Object[] s) {
        while (((int[]) s[14])[2] != -1) {
            if (!animating) {
                byte fromGroup = ((int[]) s[14])[1] != -1 ? ((byte[]) s[1])[((int[]) s[14])[1]] : (byte) -1;
                byte toGroup = ((byte[]) s[1])[((int[]) s[14])[2]];
                if (((int[]) s[14])[1] != -1) {
                    if (fromGroup != -1) {
                        // Groups that differ and do not share resources get the old group
                        // unloaded, and all of that group's fixed menus released. A page with
                        // group -1 releases only its own menu.
                        if (fromGroup != toGroup && !((Scene) s[7]).sharesResources(fromGroup, toGroup)) {
                            ((Scene) s[7]).unloadGroup(fromGroup, toGroup);
                            int idx = ((byte[]) s[1]).length;
                            while (--idx >= 0) {
                                if (((byte[]) s[1])[idx] == fromGroup && isFixedCell(s, idx)) {
                                    if (((MenuList[]) s[3])[idx] != null) {}
                                    releaseCell(s, idx);
                                }
                            }
                        }
                    } else if (isFixedCell(s, ((int[]) s[14])[1])) {
                        if (((MenuList[]) s[3])[((int[]) s[14])[1]] != null) {}
                        releaseCell(s, ((int[]) s[14])[1]);
                    }
                    ((Scene) s[7]).onLeavePage(((int[]) s[14])[1], ((int[]) s[14])[2]);
                    clearCurrentCell(s);
                }
                ((int[]) s[14])[11] = 0;
                // Moving to a different group costs that group's load steps (unless resources are
                // shared) plus building every unbuilt fixed menu in the group. Staying in the same
                // group builds only the target's menu.
                if (toGroup != -1 && toGroup != fromGroup) {
                    if (!((Scene) s[7]).sharesResources(toGroup, fromGroup)) {
                        int groupSteps = ((Scene) s[7]).getGroupLoadSteps(toGroup);
                        ((int[]) s[14])[11] = groupSteps;
                    }
                    int count = 0;
                    for (int i = 0; i < ((byte[]) s[1]).length; i++) {
                        if (((byte[]) s[1])[i] == toGroup && isFixedCell(s, i) && ((MenuList[]) s[3])[i] == null) {
                            count++;
                        }
                    }
                    s[13] = new short[count];
                    int k = 0;
                    for (int i = 0; i < ((byte[]) s[1]).length; i++) {
                        if (((byte[]) s[1])[i] == toGroup && isFixedCell(s, i) && ((MenuList[]) s[3])[i] == null) {
                            ((short[]) s[13])[k++] = (short) i;
                        }
                    }
                } else {
                    int target = ((int[]) s[14])[2];
                    if (isFixedCell(s, target) && ((MenuList[]) s[3])[target] == null) {
                        s[13] = new short[] { (short) target };
                    } else {
                        s[13] = new short[0];
                    }
                }
                int pageSteps = ((Scene) s[7]).getPageLoadSteps(((int[]) s[14])[2]);
                ((int[]) s[14])[12] = pageSteps;
                int totalSteps = ((int[]) s[14])[11] + ((int[]) s[14])[12] + ((short[]) s[13]).length;
                ((int[]) s[14])[9] = totalSteps;
                int fade = ((Scene) s[7]).getFadeRange(((int[]) s[14])[2]);
                ((int[]) s[14])[13] = fade;
                // With zero steps, no loading view is shown and control falls through to the
                // commit below in this same frame.
                if (((int[]) s[14])[9] > 0) {
                    ((Scene) s[7]).setLoading(((int[]) s[14])[2], true);
                    ((int[]) s[14])[10] = 0;
                    animating = true;
                    ((Scene) s[7]).setAnimating(animating);
                    if (((byte[]) s[1])[((int[]) s[14])[2]] == 2) {
                        if (holdStart == 0L) {
                            holdStart = System.currentTimeMillis();
                        }
                    } else {
                        holdStart = 0L;
                    }
                    ((boolean[]) s[15])[2] = false;
                    Platform.clearSoftKeys();
                    return;
                }
            } else {
                // Phase one indexes the steps in order: group steps first, then page steps, then
                // cell builds. For example, 2 group and 3 page steps make step 6 build the second
                // listed cell.
                if (((int[]) s[14])[10] < ((int[]) s[14])[9] || System.currentTimeMillis() - holdStart < 0L) {
                    long start = System.currentTimeMillis();
                    if (((int[]) s[14])[10] >= ((int[]) s[14])[9]) {
                        return;
                    }
                    int elapsed;
                    // 1 フレームあたり最大 50ms まで読み込みを進める
                    do {
                        if (((boolean[]) s[15])[2]) {
                            Sprite.loadNext();
                        } else if (((int[]) s[14])[10] < ((int[]) s[14])[11]) {
                            int stepNo = ((int[]) s[14])[10];
                            byte group = ((byte[]) s[1])[((int[]) s[14])[2]];
                            ((Scene) s[7]).loadGroupStep(group, stepNo);
                        } else if (((int[]) s[14])[10] < ((int[]) s[14])[12] + ((int[]) s[14])[11]) {
                            int stepNo = ((int[]) s[14])[10] - ((int[]) s[14])[11];
                            ((Scene) s[7]).loadPageStep(((int[]) s[14])[2], stepNo);
                        } else {
                            int idx = ((int[]) s[14])[10] - ((int[]) s[14])[11] - ((int[]) s[14])[12];
                            buildCell(s, ((short[]) s[13])[idx]);
                        }
                        int next = ((int[]) s[14])[10] + 1;
                        ((int[]) s[14])[10] = next;
                        elapsed = (int) (System.currentTimeMillis() - start);
                    } while (((int[]) s[14])[10] < ((int[]) s[14])[9] && elapsed < 50);
                    return;
                }
                // After phase one, the same counters are reused to load the sprites that are still
                // pending. If there are none, the transition ends at once.
                if (!((boolean[]) s[15])[2]) {
                    int pending = Sprite.pendingCount();
                    ((int[]) s[14])[9] = pending;
                    if (((int[]) s[14])[9] > 0) {
                        ((int[]) s[14])[10] = 0;
                        ((boolean[]) s[15])[2] = true;
                        return;
                    }
                }
                ((Scene) s[7]).setLoading(((int[]) s[14])[2], false);
                animating = false;
                ((Scene) s[7]).setAnimating(animating);
                resetTimer();
            }
            // Commit: the target becomes current. If the new page already sits in the history
            // stack, the stack is cut back to just below it so the history holds no loop.
            int previous = ((int[]) s[14])[1];
            int target = ((int[]) s[14])[2];
            ((int[]) s[14])[1] = target;
            ((int[]) s[14])[2] = -1;
            int depth = ((int[]) s[14])[8];
            while (--depth >= 0) {
                if (((short[]) s[12])[depth] == ((int[]) s[14])[1]) {
                    ((int[]) s[14])[8] = depth;
                    break;
                }
            }
            // Entering an extra cell runs its condition, which may set a new target that the
            // enclosing loop then processes.
            dispatchCell(s, ((int[]) s[14])[1]);
            ((Scene) s[7]).onEnterPage(previous, ((int[]) s[14])[1], (MenuList) s[16]);
            if (s[11] != null) {
                updateHighlight(s, ((int[]) s[14])[1]);
            }
        }
        resetTimer();
    }

    /**
     * Drops the active menu, slot list and condition pair, and clears the soft keys, before the
     * next page is entered.
     */
    public static void clearCurrentCell(Object[] s) {
        s[16] = null;
        s[10] = null;
        s[11] = null;
        Platform.clearSoftKeys();
    }

    /**
     * Cell ids are split by range: fixed menus come first, then dynamic slot lists, then extra
     * condition pairs.
     */
    public static void dispatchCell(Object[] s, int cellId) {
        if (cellId < ((int[]) s[14])[3]) {
            drawCell(s, cellId);
        } else if (cellId < ((int[]) s[14])[3] + ((int[]) s[14])[5]) {
            loadDynamicCell(s, cellId);
        } else {
            loadExtraCell(s, cellId);
        }
    }

    public static boolean isFixedCell(Object[] s, int i) {
        return i < ((int[]) s[14])[3];
    }

    /**
     * A forward move (flag s[15][0]) starts the menu at its first item. A back move restores the
     * saved focus. The scene decides whether leaving this page pushes it onto the history.
     */
    public static void drawCell(Object[] s, int cellId) {
        s[16] = ((MenuList[]) s[3])[cellId];
        if (((boolean[]) s[15])[0]) {
            ((MenuList) s[16]).scrollToItem(0);
        } else {
            ((MenuList) s[16]).scrollToItem(((byte[]) s[2])[((int[]) s[14])[1]] & 0xFF);
        }
        ((Scene) s[7]).onMenuEvent(cellId, (MenuList) s[16], 2);
        ((MenuList) s[16]).show();
        ((Scene) s[7]).onMenuEvent(cellId, (MenuList) s[16], 3);
        boolean changed = ((Scene) s[7]).addsToHistory(cellId);
        ((boolean[]) s[15])[1] = changed;
    }

    /**
     * Slot lists are parsed on demand if missing, and slot 0 is what code -2 follows.
     */
    public static void loadDynamicCell(Object[] s, int dynIdx) {
        if (((short[][]) s[5])[dynIdx - ((int[]) s[14])[4]] == null) {
            loadCellSlots(s, dynIdx);
        }
        s[10] = ((short[][]) s[5])[dynIdx - ((int[]) s[14])[4]];
        boolean changed = ((Scene) s[7]).addsToHistory(dynIdx);
        ((boolean[]) s[15])[1] = changed;
    }

    /**
     * Extra cells never add to the history.
     */
    public static void loadExtraCell(Object[] s, int extraIdx) {
        if (((short[][]) s[6])[extraIdx - ((int[]) s[14])[6]] == null) {
            loadCellPair(s, extraIdx);
        }
        s[11] = ((short[][]) s[6])[extraIdx - ((int[]) s[14])[6]];
        ((boolean[]) s[15])[1] = false;
    }

    /**
     * The scene's condition picks the first code of the pair when met and the second otherwise,
     * and applies it as a link code.
     */
    public static void updateHighlight(Object[] s, int cellId) {
        if (((Scene) s[7]).isConditionMet(cellId)) {
            applyCode(s, ((short[]) s[11])[0]);
        } else {
            applyCode(s, ((short[]) s[11])[1]);
        }
    }

    /**
     * Builds a menu from the cell's data, unless the scene says it is not needed. Layout: item
     * count, init type, init mode, style, 4-byte title id, one image entry, title align, two
     * command entries, then the items. Each item's layout depends on its leading kind byte (0 to
     * 4).
     */
    public static void buildCell(Object[] s, int cellId) {
        if (!((Scene) s[7]).isMenuNeeded(cellId)) return;

        byte[] data = (byte[]) s[0];
        int pos = ((short[]) s[9])[cellId];
        byte itemCount = data[pos++];
        Vector rects = new Vector<>();

        Image[][] imgOut = new Image[1][];
        Sprite[] sprOut = new Sprite[1];

        byte initType = data[pos++];
        byte initMode = data[pos++];
        MenuList menu = new MenuList();
        ((Scene) s[7]).onMenuEvent(cellId, menu, 0);
        ((Scene) s[7]).initMenu(cellId, menu, initType, itemCount, initMode);

        byte miscType = data[pos++];
        ((Scene) s[7]).setMenuStyle(cellId, menu, miscType);

        int miscResId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
        String miscText = ((Scene) s[7]).getLabel(cellId, miscResId, -1);
        int newPos = readImages(data, pos, 1, imgOut, sprOut);
        pos = newPos;
        Image miscImg = imgOut[0] == null ? null : imgOut[0][0];
        Sprite miscSpr = sprOut[0];
        byte miscAlign = data[pos++];

        if ((miscText != null && miscText.length() != 0) || miscSpr != null || miscImg != null) {
            ((Scene) s[7]).setMenuTitle(cellId, menu, miscText, miscImg, miscAlign);
        }

        // Each command entry is a type byte and an argument byte. Unless the argument is 255, the
        // pair is kept as the page's (command type, link code) table that updateBoard searches.
        byte rectType = data[pos++];
        int rectArg = data[pos++] & 0xFF;
        if (rectArg != 255) {
            rects.addElement(new Integer(rectType));
            rects.addElement(new Integer(rectArg));
        }
        ((Scene) s[7]).setMenuCommand(cellId, menu, rectType, 0);

        rectType = data[pos++];
        rectArg = data[pos++] & 0xFF;
        if (rectArg != 255) {
            rects.addElement(new Integer(rectType));
            rects.addElement(new Integer(rectArg));
        }
        ((Scene) s[7]).setMenuCommand(cellId, menu, rectType, 1);

        for (int i = 0; i < itemCount; i++) {
            byte divider = data[pos++];
            switch (divider) {
            case 0: {
                int resId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                String label = ((Scene) s[7]).getLabel(cellId, resId, i);
                pos = readImages(data, pos, 3, imgOut, sprOut);
                Image[] iconImgs = imgOut[0];
                Sprite iconSpr = sprOut[0];
                int argByte = data[pos++] & 0xFF;
                // A 255 byte stands for -1 in every argument read below.
                if (argByte == 255) argByte = -1;
                ((Scene) s[7]).addMenuItem(cellId, menu, i, divider, label, iconSpr, iconImgs, argByte);
                break;
            }
            case 1: {
                int descId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                String descText = ((Scene) s[7]).getLabel(cellId, descId, i);
                pos = readImages(data, pos, 4, imgOut, sprOut);
                Image[] rowImgs = imgOut[0];
                Sprite rowSpr = sprOut[0];
                byte rowCustom = data[pos++];
                String[] extraLabels = new String[rowCustom];
                for (int k = 0; k < rowCustom; k++) {
                    int labelId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                    extraLabels[k] = ((Scene) s[7]).getLabel(cellId, labelId, i);
                }
                // Kind 1 reads as many extra label ids and image entries as its count byte gives.
                pos = readImages(data, pos, rowCustom, imgOut, sprOut);
                Image[] listImgs = imgOut[0];
                Sprite listSpr = sprOut[0];
                int menuArg = data[pos++] & 0xFF;
                if (menuArg == 255) menuArg = -1;
                ((Scene) s[7]).addMenuSubItem(cellId, menu, i, descText, rowSpr, rowImgs, extraLabels, listSpr, listImgs, menuArg);
                break;
            }
            case 2: {
                int btnDescId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                String btnLabel = ((Scene) s[7]).getLabel(cellId, btnDescId, i);
                pos = readImages(data, pos, 4, imgOut, sprOut);
                Image[] btnImgs = imgOut[0];
                Sprite btnSpr = sprOut[0];
                int btnA = data[pos++] & 0xFF;
                int btnB = data[pos++] & 0xFF;
                int btnC = data[pos++] & 0xFF;
                if (btnC == 255) btnC = -1;
                ((Scene) s[7]).addMenuButton(cellId, menu, i, btnLabel, btnSpr, btnImgs, btnA, btnB, btnC);
                break;
            }
            case 3: {
                int msgFlag = data[pos++] & 0xFF;
                int msg1Id = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                String msg1 = ((Scene) s[7]).getLabel(cellId, msg1Id, i);
                int msg2Id = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                String msg2 = ((Scene) s[7]).getLabel(cellId, msg2Id, i);
                pos = readImages(data, pos, 3, imgOut, sprOut);
                Image[] msgImgs = imgOut[0];
                Sprite msgSpr = sprOut[0];
                int dialogArg = data[pos++] & 0xFF;
                int dialogArg2 = data[pos++] & 0xFF;
                if (dialogArg2 == 255) dialogArg2 = -1;
                ((Scene) s[7]).addMenuDialog(cellId, menu, i, msgFlag, msg1, msg2, msgSpr, msgImgs, dialogArg, dialogArg2);
                break;
            }
            case 4: {
                int hdrId = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
                String hdrLabel = ((Scene) s[7]).getLabel(cellId, hdrId, i);
                pos = readImages(data, pos, 1, imgOut, sprOut);
                Image[] hdrImgs = imgOut[0];
                Sprite hdrSpr = sprOut[0];
                ((Scene) s[7]).addMenuItem(cellId, menu, i, 1, hdrLabel, hdrSpr, hdrImgs, -1);
                break;
            }
            }
        }

        ((Scene) s[7]).onMenuEvent(cellId, menu, 1);
        ((Scene) s[7]).layoutMenu(cellId, menu);
        menu.scrollToItem(0);
        ((MenuList[]) s[3])[cellId] = menu;

        if (rects.size() > 0) {
            short[] extra = new short[rects.size()];
            for (int i = 0; i < rects.size(); i++) {
                extra[i] = (short) ((Integer) rects.elementAt(i)).intValue();
            }
            ((short[][]) s[4])[cellId] = extra;
        }
    }

    /**
     * Reads count 5-byte image entries (4-byte big-endian id, 1 source byte) and returns the
     * position after them. For example, count 3 advances by 15. Images load only when some id is
     * not -1 and no source is 2 or 3. Source 0 uses Platform, source 1 the sprite cache, and other
     * sources give null. outSprs[0] is only ever cleared here.
     */
    public static int readImages(byte[] data, int pos, int count, Image[][] outImgs, Sprite[] outSprs) {
        outImgs[0] = null;
        outSprs[0] = null;

        int[] ids = new int[count];
        byte[] srcs = new byte[count];
        int hasInvalidSrc = 0;
        int hasValidId = 0;

        for (int i = 0; i < count; i++) {
            ids[i] = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF;
            hasValidId |= (ids[i] != -1 ? 1 : 0);
            srcs[i] = data[pos++];
            hasInvalidSrc |= (srcs[i] == 2 || srcs[i] == 3 ? 1 : 0);
        }

        if (hasValidId != 0 && hasInvalidSrc == 0) {
            Image[] imgs = new Image[count];
            for (int i = 0; i < count; i++) {
                Image img = null;
                if (srcs[i] == 0) {
                    img = Platform.loadImage(ids[i]);
                } else if (srcs[i] == 1) {
                    img = Sprite.loadImage(ids[i], 0, 1024);
                }
                imgs[i] = img;
            }
            outImgs[0] = imgs;
        }
        return pos;
    }

    /**
     * Reads a count byte and that many slot bytes, mapping 255 to -1. The offset index works out
     * to dynIdx, because dynamic cells start right after the fixed ones.
     */
    public static void loadCellSlots(Object[] s, int dynIdx) {
        byte[] data = (byte[]) s[0];
        int pos = ((short[]) s[9])[((int[]) s[14])[3] + (dynIdx - ((int[]) s[14])[4])];
        int count = data[pos++] & 0xFF;
        short[] slots = new short[count];
        for (int i = 0; i < count; i++) {
            slots[i] = (short) (data[pos++] & 0xFF);
            if (slots[i] == 255) slots[i] = -1;
        }
        ((short[][]) s[5])[dynIdx - ((int[]) s[14])[4]] = slots;
    }

    /**
     * Reads two bytes at the extra cell's offset, mapping 255 to -1.
     */
    public static void loadCellPair(Object[] s, int extraIdx) {
        byte[] data = (byte[]) s[0];
        int pos = ((short[]) s[9])[((int[]) s[14])[3] + ((int[]) s[14])[5] + (extraIdx - ((int[]) s[14])[6])];
        short[] pair = new short[2];
        pair[0] = (short) (data[pos++] & 0xFF);
        pair[1] = (short) (data[pos] & 0xFF);
        if (pair[0] == 255) pair[0] = -1;
        if (pair[1] == 255) pair[1] = -1;
        ((short[][]) s[6])[extraIdx - ((int[]) s[14])[6]] = pair;
    }

    /**
     * -1 does nothing, -2 follows the dynamic cell's first slot, and -3 returns to the top of the
     * history. A code of 0 or more looks up a link. Following a link whose target is the page on
     * top of the history counts as going back, so it pops instead of pushing. For example, with
     * history [4,7] on page 9, a link to 7 leaves depth 1.
     */
    public static void applyCode(Object[] s, int code) {
        short backPage = -1;
        if (((int[]) s[14])[8] > 0) {
            backPage = ((short[]) s[12])[((int[]) s[14])[8] - 1];
        }
        if (code == -1) return;
        if (code == -2) {
            if (s[10] != null && ((short[]) s[10]).length > 0) {
                applyCode(s, ((short[]) s[10])[0]);
            }
        } else if (code == -3) {
            ((boolean[]) s[15])[0] = false;
            ((int[]) s[14])[2] = backPage;
            // The depth stays at 0 or above, and a back move with an empty history sets the target
            // to -1, which starts no transition.
            int depth = Math.max(((int[]) s[14])[8] - 1, 0);
            ((int[]) s[14])[8] = depth;
        } else if (code >= 0) {
            short next = ((short[]) s[8])[code];
            if (next != -1) {
                ((boolean[]) s[15])[0] = true;
                ((int[]) s[14])[2] = next;
                if (isFixedCell(s, ((int[]) s[14])[1])) {
                    ((byte[]) s[2])[((int[]) s[14])[1]] = (byte) ((MenuList) s[16]).getFocusIndex();
                }
                if (backPage == next) {
                    ((boolean[]) s[15])[0] = false;
                    int depth = ((int[]) s[14])[8] - 1;
                    ((int[]) s[14])[8] = depth;
                } else if (((boolean[]) s[15])[1]) {
                    short[] buf = (short[]) s[12];
                    int depth = ((int[]) s[14])[8];
                    depth++;
                    ((int[]) s[14])[8] = depth;
                    buf[depth - 1] = (short) ((int[]) s[14])[1];
                }
            }
            ((Scene) s[7]).handleCommand(((int[]) s[14])[1], code);
        }
    }

    public static void applyIfSpecial(Object[] s, int t) {
        if (Platform.getCommandType(t) == 2) {
            applyCode(s, -3);
        }
    }

    public static void releaseCell(Object[] s, int cellId) {
        if (((MenuList[]) s[3])[cellId] != null) {
            ((MenuList[]) s[3])[cellId].clearItems();
            ((MenuList[]) s[3])[cellId] = null;
        }
    }

    /**
     * Percentage of the current loading phase, e.g. 3 of 12 steps gives 25. It returns -1 whenever
     * no transition is loading.
     */
    public static int getPercent(Object[] s) {
        if (animating) {
            return ((int[]) s[14])[10] * 100 / ((int[]) s[14])[9];
        }
        return -1;
    }

    /**
     * Called from the static initializer to reset the shared flags and page counters.
     */
    public static void initStatics() {
        engineReady = false;
        pageIndex = 0;
        pageOffset = 0;
    }

}
