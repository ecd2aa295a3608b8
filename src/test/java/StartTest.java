import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** First start: language list, sound question, trial, logo and splash, then the main menu. */
    @Test
    public void startReachesMainMenu() {
        Emulator.start();
        Emulator.waitPage(8);
        Emulator.key(Emulator.FIRE);
        Emulator.waitPage(10);
        Emulator.key(Emulator.FIRE);
        Emulator.waitPage(26);
        Emulator.key(Emulator.FIRE);
        Emulator.waitPage(0);
        assertEquals("en", Platform.getLanguage());
    }
}
