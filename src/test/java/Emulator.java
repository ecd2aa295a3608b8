import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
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

    /**
     * Synchronized so tests starting it together start one emulator.
     */
    public static synchronized void start() {
        if (!started) {
            // record stores of their own for each test JVM: every test class starts as at a first start
            System.setProperty("user.home", "target/home/" + System.nanoTime());
            // The system class loader lets tests reach the game's classes and statics, such as
            // DCBake.animating, directly. jad is read only here, on the first start.
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad, "DCBake" });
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
        // Null before the board exists, which counts as changing.
        return s == null ? -1 : ((int[]) s[14])[1];
    }

    public static Object[] board() {
        return (Object[]) field(GameMidlet.getInstance(), DCBake.class, "currentState");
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
        // An extra pause after the page appears lets it settle before keys arrive.
        sleep(300);
    }

    /** Presses and releases a key on the game's own thread. */
    public static void key(final int raw) {
        final Platform canvas = (Platform) Display.getDisplay(GameMidlet.getInstance()).getCurrent();
        // The keys arrive on the display's thread, as device keys do, not on the test thread.
        Display.getDisplay(GameMidlet.getInstance()).callSerially(new Runnable() {
            public void run() {
                canvas.keyPressed(raw);
                canvas.keyReleased(raw);
            }
        });
        // Gives the game time to take the key before the next one.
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

    private static String jad = "src/main/jad/dcbake.jad";

    /** Starts the game with another descriptor (a test JAD). */
    public static void start(String descriptor) {
        // Only the first start in a test JVM uses the descriptor; once the emulator runs, this
        // changes nothing.
        jad = descriptor;
        start();
    }

    /** What the MIDlet asks of the host ("platformRequest <url>", "notifyDestroyed"), once watchHost ran. */
    public static final Vector host = new Vector();
    /** Makes the host's platformRequest fail, as a device that cannot open the link. */
    public static boolean failRequests;

    public static void watchHost() {
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emulator.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler() {
            // The proxy stands in for the host on every call and passes each one through to the
            // real one.
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (m.getName().equals("platformRequest")) {
                    host.addElement("platformRequest " + args[0]);
                    if (failRequests) {
                        // Thrown before the real call, so a failed request never reaches the host.
                        throw new ConnectionNotFoundException();
                    }
                } else if (m.getName().equals("notifyDestroyed")) {
                    host.addElement("notifyDestroyed");
                }
                // An exception of the real host comes back wrapped in InvocationTargetException.
                return m.invoke(real, args);
            }
        }));
    }

    /** Waits until the MIDlet has asked call of the host. */
    public static void waitHost(String call) {
        long end = System.currentTimeMillis() + 10000;
        while (!host.contains(call)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(call + " not asked, asked " + host);
            }
            sleep(20);
        }
    }

    /** Moves the focus of the menu page shown down to item and chooses it. */
    public static void choose(int item) {
        // Only DOWN is pressed, so the item must be reachable downward.
        while (((MenuList) board()[16]).getFocusIndex() != item) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the main menu: Play, OK on the trial page, then the map's first level (past the map's help). */
    public static void toLevel() {
        toMap();
        // FIRE up to 20 times to get past the map's help; waitPage then fails if the level page
        // never came.
        for (int i = 0; i < 20 && page() != 29; i++) {
            key(FIRE);
            sleep(300);
        }
        waitPage(29);
    }

    /** A private field of o (class c; o null for a static one). */
    public static Object field(Object o, Class c, String name) {
        try {
            // getDeclaredField finds only fields declared in c itself. get passes the object's own
            // class, so an inherited field needs field with its declaring class.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of the game's objects, private or not. */
    public static Object get(Object o, String name) {
        return field(o, o.getClass(), name);
    }

    /** Moves the focus down n items and chooses that item. */
    public static void openMainItem(int n) {
        for (int i = 0; i < n; i++) {
            key(DOWN);
        }
        key(FIRE);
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
            // Up to 20 rounds; a dialog still open after them is left open without error.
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
        // Times out after 20 s, naming the state reached.
        while (((Integer) get(level(), "state")).intValue() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached, at " + get(level(), "state"));
            }
            sleep(20);
        }
    }
}
