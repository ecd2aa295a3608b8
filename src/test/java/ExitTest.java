import org.junit.Test;

public class ExitTest {
    /** Exit on the main menu, Yes, then OK on the trial page ends the MIDlet. */
    @Test
    public void exitEndsMidlet() {
        Emulator.toMainMenu();
        // Set up before choosing Exit so that notifyDestroyed is recorded when it comes.
        Emulator.watchHost();
        Emulator.choose(11);
        Emulator.waitPage(3);
        Emulator.key(Emulator.FIRE);
        Emulator.waitPage(32);
        Emulator.key(Emulator.FIRE);
        Emulator.waitHost("notifyDestroyed");
    }
}
