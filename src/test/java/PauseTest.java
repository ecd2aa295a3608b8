import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

public class PauseTest {
    /** The host pauses the MIDlet in a level: the music stops; resumed, the level shows its pause menu. */
    @Test
    public void pausedLevelResumesOnPauseMenu() throws Exception {
        Emulator.toMainMenu();
        Emulator.toLevel();
        Field player = Platform.class.getDeclaredField("player");
        player.setAccessible(true);
        assertNotNull(player.get(null));
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMidlet.getInstance());
        // Pausing drops the music player.
        host.pauseApp();
        assertNull(player.get(null));
        // On resume the level comes back on its pause menu (page 5), not in play.
        host.startApp();
        Emulator.waitPage(5);
    }
}
