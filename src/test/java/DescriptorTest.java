import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Rules resting on other JAD attributes (src/test/resources/other.jad). */
public class DescriptorTest {
    /** Links split at "!.!": ids added where missing, "none" or this game dropped, empty is "nolink", DCHOC-GMG-n wins. No DCHOC-16: no unlock code. */
    @Test
    public void linksAndUnlockCode() {
        Emulator.start("src/test/resources/other.jad");
        Emulator.toMainMenu();
        assertArrayEquals(new String[] { "http://a.example/x?aid=7&clk=0&car=OP&lng=en", null, "nolink", null,
                "http://d.example/w" }, AdBanner.loadLinks());
        // Typed on the main menu, a code must not unlock the game when the descriptor sets no
        // DCHOC-16.
        Emulator.keys('6', '2', '6', '4', '2');
        assertFalse(GameScreen.isUnlocked);
    }
}
