import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's one Canvas and its bridge to MIDP: screen, keys, soft-key commands,
 * resources, texts, JAD attributes, record stores and sound.
 */
public class Platform extends Canvas {
    public static boolean ignoreTap;

    private static GameMidlet midlet;
    private static Platform canvas;
    // 0 paused, 1 resumed, 2 running
    private static int state;
    /**
     * Zero at start, so the first flushFrame finds its frame long over and does not sleep.
     */
    private static long frameStart;

    // commands by code: label text id, icon, type (MIDP Command types: 2 back, 3 cancel, 6 stop, 7 exit, ...)
    private static final int[] commandTexts = new int[128];
    private static final Image[] commandIcons = new Image[128];
    private static final int[] commandTypes = new int[128];
    // command code on the left and the right soft key, -1 none
    private static final int[] softKeys = { -1, -1 };

    // languages: {display name, code}
    private static String[][] languages;
    private static int language;
    private static String[] texts;

    // 3 sound on, 0 off
    private static int soundSetting;
    private static boolean muted;
    private static Player player;

    private static final Surface surface = new BaseCanvas();
    private static Screen highScores;
    private static Screen2 screen2;

    // ---- life ----

    public static void registerMidlet(GameMidlet m) {
        midlet = m;
    }

    /**
     * registerMidlet must run first: the display and the JAD attribute both come from midlet.
     */
    public static void initPlatform() {
        canvas = new Platform();
        canvas.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(canvas);

        String[] lines = readLines("/res/langs");
        languages = new String[lines.length][];
        // the language preset by the JAD, else the first one
        String preset = getAppProperty(7);
        int index = 0;
        for (int i = 0; i < lines.length; i++) {
            // Each line is "<code> <display name>", split at the first space; a line without a
            // space makes substring throw.
            int space = lines[i].indexOf(' ');
            languages[i] = new String[] { lines[i].substring(space + 1), lines[i].substring(0, space) };
            // A missing attribute is null and matches no code, which leaves the first language;
            // with duplicate codes the last match wins.
            if (languages[i][1].equals(preset)) {
                index = i;
            }
        }
        // This also fills texts, which getString needs, so no text can be read before
        // initPlatform.
        loadLanguage(index);
    }

    /** Keys reach the game only while not paused. */
    public static void setState(int s) {
        state = s;
    }

    /** Paints the frame, then waits out the rest of its 40 ms. */
    public static void flushFrame() {
        canvas.repaint();
        // serviceRepaints returns only after paint has run, so the wait below counts from a drawn
        // frame.
        canvas.serviceRepaints();
        // For example, a frame started at 1000 and now is 1025: wait 15 ms. A frame over 40 ms
        // gets no wait and no catching up.
        long wait = frameStart + 40 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        // Taken after the sleep, so the next frame's 40 ms starts here.
        frameStart = System.currentTimeMillis();
    }

    protected void paint(Graphics g) {
        midlet.paint(g);
        midlet.paintOverlay(g);
        if (softKeys[0] != -1 || softKeys[1] != -1) {
            int width = getWidth();
            int height = getHeight();
            // Resets any clip the game left, so the bar is drawn whole over the game's frame.
            g.setClip(0, 0, width, height);
            g.setColor(0x000000);
            g.fillRect(0, height - getSoftKeyBarHeight(), width, getSoftKeyBarHeight());
            g.setColor(0xFFFFFF);
            g.setFont(Font.getDefaultFont());
            drawSoftKey(g, softKeys[0], 2, height, Graphics.LEFT | Graphics.BOTTOM);
            drawSoftKey(g, softKeys[1], width - 2, height, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    private static void drawSoftKey(Graphics g, int code, int x, int y, int anchor) {
        if (code == -1) {
            return;
        }
        // An icon replaces the label text.
        if (commandIcons[code] != null) {
            g.drawImage(commandIcons[code], x, y, anchor);
        } else {
            g.drawString(getString(commandTexts[code]), x, y, anchor);
        }
    }

    // ---- screen ----

    public static int getScreenWidth() {
        return canvas.getWidth();
    }

    public static int getScreenHeight() {
        return canvas.getHeight();
    }

    /** Height of the soft-key bar at the bottom of the screen. */
    public static int getSoftKeyBarHeight() {
        return Font.getDefaultFont().getHeight();
    }

    // ---- keys ----

    protected void keyPressed(int keyCode) {
        onKey(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        onKey(keyCode, 1);
    }

    protected void keyRepeated(int keyCode) {
        onKey(keyCode, 2);
    }

    private static void onKey(int keyCode, int type) {
        // While paused every key is dropped, soft keys included.
        if (state == 0) {
            return;
        }
        // raw soft keys: -6 left, -7 right
        if (keyCode == -6 || keyCode == -7) {
            int code = softKeys[keyCode == -6 ? 0 : 1];
            // Soft keys act on press only; the game gets the command code with type 3 instead of a
            // key.
            if (type == 0 && code != -1) {
                midlet.onKey(code, 3);
            }
        } else {
            midlet.onKey(mapKey(keyCode), type);
        }
    }

    /** Raw key code -> game key: 50 up, 56 down, 52 left, 54 right, 53 fire, digits, '*' and '#' as themselves, else 0. */
    public static int mapKey(int keyCode) {
        // The direction codes are the char codes of keypad '2', '8', '4', '6' and '5', so a
        // direction and its keypad digit reach the game alike.
        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        switch (canvas.getGameAction(keyCode)) {
        case UP:
            return 50;
        case DOWN:
            return 56;
        case LEFT:
            return 52;
        case RIGHT:
            return 54;
        case FIRE:
            return 53;
        }
        return 0;
    }

    // ---- soft-key commands ----

    /** Defines command code with its label text id, icon (or null) and type. */
    public static void defineCommand(int code, int textId, Image icon, int type) {
        // code must be 0 to 127, the size of the command tables.
        commandTexts[code] = textId;
        commandIcons[code] = icon;
        commandTypes[code] = type;
    }

    public static int getCommandType(int code) {
        return commandTypes[code];
    }

    /** Puts a command on its soft key: back, cancel, stop and exit types on the right, others on the left. */
    public static void setSoftKey(int code, int mode) {
        int type = commandTypes[code];
        // A new command for the same side replaces the one there.
        softKeys[type == 2 || type == 3 || type == 6 || type == 7 ? 1 : 0] = code;
    }

    public static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    // ---- resources ----

    /** Bytes of resource id from /res/<id in lowercase hex>, or null. */
    public static byte[] loadResource(int id) {
        // For example id 26 reads "/res/1a".
        return read("/res/" + Integer.toHexString(id));
    }

    public static ByteSource openStream(int id) {
        byte[] data = loadResource(id);
        // The resource must exist: a null from loadResource throws here.
        return ByteReader.wrap(data, 0, data.length);
    }

    public static Image loadImage(int id) {
        if (id == -1) {
            return null;
        }
        byte[] data = loadResource(id);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    private static byte[] read(String path) {
        InputStream in = Platform.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** The lines of a UTF-8 text resource ('\n' separated). */
    private static String[] readLines(String path) {
        String text;
        try {
            // A missing resource gives null here and the String constructor throws.
            text = new String(read(path), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            text = "";
        }
        Vector lines = new Vector();
        // Empty lines in the middle stay as "" so text ids remain line numbers; a final '\n' adds
        // no empty line. "a\n\nb\n" gives {"a", "", "b"}. A '\r' before '\n' stays in the line.
        for (int start = 0; start < text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ---- texts ----

    /** Text id of the current language, "" if missing. */
    public static String getString(int id) {
        // Ids are zero-based line numbers of the language's text file.
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    /** Fills each "%U" of the template, in order, with the next value. */
    public static String formatMessage(String template, String[] values) {
        StringBuffer result = new StringBuffer();
        int pos = 0;
        // Values past the last "%U" are ignored, and "%U"s past the values stay as written. "%U of
        // %U" with {"3", "5"} gives "3 of 5".
        for (int i = 0; i < values.length; i++) {
            int at = template.indexOf("%U", pos);
            if (at == -1) {
                break;
            }
            result.append(template.substring(pos, at)).append(values[i]);
            pos = at + 2;
        }
        return result.append(template.substring(pos)).toString();
    }

    // ---- JAD attributes ----

    /** JAD attribute DCHOC-<n>, or null. */
    public static String getAppProperty(int n) {
        return midlet.getAppProperty("DCHOC-" + n);
    }

    public static String getProperty(String name) {
        return midlet.getAppProperty(name);
    }

    // ---- languages ----

    public static String[][] getLanguages() {
        return languages;
    }

    public static int getLanguageIndex() {
        return language;
    }

    public static String getLanguage() {
        return languages[language][1];
    }

    /** Chooses the language with this code. */
    public static void setLanguage(int key, String code) {
        for (int i = 0; i < languages.length; i++) {
            // An unknown code keeps the current language.
            if (languages[i][1].equals(code)) {
                loadLanguage(i);
            }
        }
    }

    /** Loads the texts of language index. */
    public static void loadLanguage(int index) {
        language = index;
        texts = readLines("/res/text_" + languages[index][1]);
    }

    // ---- settings ----

    public static int getSoundSetting() {
        return soundSetting;
    }

    public static void setSoundSetting(int flags) {
        soundSetting = flags;
        // Any non-zero value lets playSound play; only 0 stops the current sound.
        if (flags == 0) {
            stop();
        }
    }

    public static void setMuted(boolean m) {
        muted = m;
        // Unmuting does not restart the stopped sound.
        if (m) {
            stop();
        }
    }

    // ---- records: one record per store ----

    public static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            // The store is not created here: a missing store raises RecordStoreException and gives
            // null.
            store = RecordStore.openRecordStore(name, false);
            return store.getRecord(1);
        } catch (RecordStoreException e) {
            return null;
        } finally {
            // Runs on every path; store is still null when opening failed.
            close(store);
        }
    }

    public static void saveRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // The first save adds record 1; later saves overwrite it. A failed save is dropped
            // without a sign.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    // ---- sound ----

    /** Plays sound resource id loops times (-1 endlessly) while sound is on; id -1 plays nothing. */
    public static void playSound(int id, int loops) {
        if (id == -1 || soundSetting == 0 || muted) {
            return;
        }
        // Only one player lives at a time.
        stop();
        try {
            // A missing resource or one under 4 bytes throws into the catch below: no sound and no
            // error.
            byte[] data = loadResource(id);
            // A resource starting with the MIDI header tag "MThd" plays as MIDI; anything else
            // plays as WAV.
            String type = new String(data, 0, 4).equals("MThd") ? "audio/midi" : "audio/x-wav";
            player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // no audio device
        }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // ---- shared objects ----

    public static Surface getSurface() {
        return surface;
    }

    public static Screen getHighScores() {
        // Made on first use; every later call returns the same instance.
        if (highScores == null) {
            highScores = new HighScoreScreen();
        }
        return highScores;
    }

    public static Screen2 getScreen2() {
        if (screen2 == null) {
            screen2 = new TrialController();
        }
        return screen2;
    }
}
