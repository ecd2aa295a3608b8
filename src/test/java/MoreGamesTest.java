/*
 * Drives the more-games pages through the emulator from the main menu and, after each Get press,
 * reads AdBanner's static link index by reflection, covering a refused platform request and one
 * the watched host receives. Each pass ends back on the main menu before the next one starts.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class MoreGamesTest {
    /** One page per JAD link: left and right move, "nolink" shows its page, a failed open the fallback page, Get opens the link. */
    @Test
    public void pagesOpenTheirLinks() throws Exception {
        Emulator.toMainMenu();
        Emulator.watchHost();
        Emulator.choose(1);
        Emulator.waitPage(25);
        assertEquals(3, ((Object[]) get("pages")).length);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(-2, get("linkIndex"));
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(2, get("linkIndex"));
        Emulator.key(Emulator.RIGHT);
        // From here on the emulator refuses platform requests, so Get shows the fallback page; it
        // is cleared again before the next pass.
        Emulator.failRequests = true;
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(-1, get("linkIndex"));
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitPage(0);
        Emulator.failRequests = false;
        Emulator.choose(5);
        Emulator.waitPage(25);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitHost("platformRequest http://www.example.com/g?id=candytower&aid=APP_ID_PLACEHOLDER&clk=0&car=DEMO&lng=en");
        Emulator.waitPage(0);
        Emulator.choose(5);
        Emulator.waitPage(25);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitPage(0);
    }

    /**
     * Reads a static AdBanner field; the null receiver works only because the field is static.
     */
    private static Object get(String name) throws Exception {
        Field f = AdBanner.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
