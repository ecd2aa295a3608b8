import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs the game in MicroEmulator without a window (once per test JVM) and plays it with keys,
 * the way the device delivers them.
 */
public class Emulator {
    // MicroEmulator's raw key codes
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    public static synchronized void start() {
        if (!started) {
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "src/main/jad/dcbake.jad", "DCBake" });
            // the layout is made for 240x320: size the headless screen so before the game measures it
            J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
            display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
            display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
            started = true;
        }
    }

    /** Starts the game as at its first start and goes through to the main menu: English, sound on, trial screen. */
    public static void toMainMenu() {
        start();
        waitPage(8);
        key(FIRE);
        waitPage(10);
        key(FIRE);
        waitPage(26);
        key(FIRE);
        waitPage(0);
    }

    /** The page the menu board shows, -1 while it changes. */
    public static int page() {
        Object[] s = board();
        return s == null ? -1 : ((int[]) s[14])[1];
    }

    public static Object[] board() {
        try {
            Field f = DCBake.class.getDeclaredField("currentState");
            f.setAccessible(true);
            return (Object[]) f.get(GameMidlet.getInstance());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the board shows page (and has finished loading it). */
    public static void waitPage(int page) {
        long end = System.currentTimeMillis() + 20000;
        while (page() != page || DCBake.animating) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("page " + page + " not reached, at " + page());
            }
            sleep(20);
        }
        sleep(300);
    }

    /** Presses and releases a key on the game's own thread. */
    public static void key(final int raw) {
        final Platform canvas = (Platform) Display.getDisplay(GameMidlet.getInstance()).getCurrent();
        Display.getDisplay(GameMidlet.getInstance()).callSerially(new Runnable() {
            public void run() {
                canvas.keyPressed(raw);
                canvas.keyReleased(raw);
            }
        });
        sleep(150);
    }

    public static void keys(int... raws) {
        for (int i = 0; i < raws.length; i++) {
            key(raws[i]);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** A field of the game's objects, private or not. */
    public static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The level map (GameScreen's ChocoBoard). */
    public static ChocoBoard map() {
        return (ChocoBoard) get(board()[7], "game");
    }

    /** The level in play (GameScreen's state, slot 0). */
    public static Match3Game level() {
        return (Match3Game) ((Object[]) get(board()[7], "stateArrays"))[0];
    }

    /** From the main menu: Play, the trial note, the map with its first-visit dialog closed. */
    public static void toMap() {
        keys(DOWN, DOWN, FIRE);
        waitPage(31);
        key(SOFT_LEFT);
        waitPage(34);
        closeDialogs(map());
    }

    /** Closes the dialogs the map or the level shows (OK), one by one. */
    public static void closeDialogs(Object screen) {
        for (int i = 0; i < 20; i++) {
            sleep(600);
            if (get(screen, "dialog") == null) {
                return;
            }
            key(SOFT_LEFT);
        }
    }

    /** Waits until the level has settled in the given state. */
    public static void waitState(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (((Integer) get(level(), "state")).intValue() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached, at " + get(level(), "state"));
            }
            sleep(20);
        }
    }
}
