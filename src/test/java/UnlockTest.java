import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class UnlockTest {
    /** 6 2 6 4 2 on the main menu (DCHOC-16 set) shows the message; then 9 opens every level on the map and marks every cell in a level. */
    @Test
    public void codeUnlocksLevelsAndCells() throws Exception {
        Emulator.toMainMenu();
        Emulator.keys('6', '2', '6', '4', '2');
        Object screen = Emulator.board()[7];
        // The code shows its message as the screen's overlay.
        assertNotNull(get(screen, "overlay"));
        Emulator.choose(2);
        Emulator.waitPage(31);
        Emulator.key(Emulator.FIRE);
        Emulator.waitPage(34);
        Object map = get(screen, "game");
        pastDialogs(map);
        Emulator.key('9');
        // After 9 on the map, no level is locked (-1).
        for (int stars : (int[]) get(map, "stars")) {
            assertTrue(stars != -1);
        }
        Emulator.keys(Emulator.FIRE);
        Emulator.waitPage(29);
        // The level in play is the first of the screen's state arrays.
        Object level = ((Object[]) get(screen, "stateArrays"))[0];
        pastDialogs(level);
        Emulator.key('9');
        for (int cell : (int[]) get(level, "cellStates")) {
            assertTrue(cell == 2);
        }
    }

    /** Waits for the map's or the level's help dialogs and closes them. */
    private static void pastDialogs(Object o) throws Exception {
        // Waits up to 30 × 100 ms = 3 s for a dialog; if none comes, no key is pressed.
        for (int i = 0; i < 30 && get(o, "dialog") == null; i++) {
            Emulator.sleep(100);
        }
        while (get(o, "dialog") != null) {
            // FIRE steps through the dialogs one at a time, pausing so each can close before the
            // next check.
            Emulator.key(Emulator.FIRE);
            Emulator.sleep(700);
        }
    }

    private static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at fields inherited from its
        // superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
