import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The settings page in one game: sound off and on, then Spanish, kept for the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    static Object player() {
        return Emulator.field(null, Platform.class, "player");
    }

    /**
     * down is the number of items the focus moves down before opening, so 0 opens the item already
     * focused.
     */
    static void toggleSound(int down) {
        Emulator.openMainItem(down);    // Settings
        Emulator.waitPage(4);
        Emulator.key(Emulator.FIRE);    // Sound
        Emulator.sleep(300);
    }

    @Test
    public void a_soundOffAndOn() {
        Emulator.toMainMenu();
        Emulator.sleep(500);
        assertNotNull(player());        // menu music
        toggleSound(4);
        // The sound setting reads 0 when off and 3 when on.
        assertEquals(0, Platform.getSoundSetting());
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitPage(0);
        assertNull(player());
        // Back on the menu, the focus has stayed on Settings, so it moves 0 items.
        toggleSound(0);             // the focus stayed on Settings
        assertEquals(3, Platform.getSoundSetting());
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitPage(0);
        assertNotNull(player());
    }

    @Test
    public void b_spanishAtOnceAndKept() {
        // Relies on test a leaving the focus on Settings; the name order runs a first.
        Emulator.openMainItem(0);       // Settings
        Emulator.waitPage(4);
        Emulator.openMainItem(1);       // Language
        Emulator.waitPage(9);
        Emulator.openMainItem(1);       // Español
        Emulator.waitPage(4);
        // The title must change at once, before the page is left.
        assertEquals("Opciones", ((String[]) Emulator.field(Emulator.board()[16], MenuList.class, "titleLines"))[0]);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitPage(0);
        assertEquals("Jugar", ((String[][]) Emulator.field(Emulator.board()[16], MenuList.class, "itemLines"))[2][0]);
        // The first byte of "settings" is the language index, 1 for Spanish.
        assertEquals(1, Platform.loadRecord("settings")[0]);
        // next start: the texts begin in the first language, the game screen reads the saved choice
        Platform.loadLanguage(0);
        DCBake midlet = (DCBake) GameMidlet.getInstance();
        new GameScreen(midlet, (Object[]) Emulator.field(midlet, DCBake.class, "headerText"),
                (Object[]) Emulator.field(midlet, DCBake.class, "normalText"), (Object[]) Emulator.field(midlet, DCBake.class, "highlightText"));
        // Building the game screen must reapply the saved Spanish over the language 0 just loaded.
        assertEquals("es", Platform.getLanguage());
    }
}
