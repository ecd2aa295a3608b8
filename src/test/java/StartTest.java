import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** First start: language list, sound question, trial, logo and splash, then the main menu. */
    @Test
    public void startReachesMainMenu() {
        Emulator.toMainMenu();
        assertEquals("en", Platform.getLanguage());
        // The emulated screen is 240 pixels wide.
        assertEquals(240, Platform.getScreenWidth());
    }
}
