import javax.microedition.lcdui.Display;

import org.junit.Test;

public class TrialTest {
    /** The play time runs out in a level: the trial-over page offers buying, which opens the link and ends the MIDlet. */
    @Test
    public void playTimeOverOffersBuying() {
        Emulator.toMainMenu();
        Emulator.watchHost();
        Emulator.toLevel();
        // setState runs on the display's event thread, where the game makes its own calls.
        Display.getDisplay(GameMidlet.getInstance()).callSerially(new Runnable() {
            public void run() {
                Platform.getScreen2().setState(1800 * 1000);
            }
        });
        Emulator.waitPage(27);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitHost("platformRequest http://www.example.com/g?id=dcbake&buy=1");
        // Buying ends the MIDlet after the link is opened.
        Emulator.waitHost("notifyDestroyed");
    }
}
