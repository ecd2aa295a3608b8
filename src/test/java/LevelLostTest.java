import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class LevelLostTest {
    /** Time out: the dialog; Retry plays the level again, Quit leaves it unwon for the map. */
    @Test
    public void timeOutOffersRetryAndQuit() throws Exception {
        Emulator.toMainMenu();
        Emulator.toMap();
        Emulator.key(Emulator.FIRE);
        Emulator.waitPage(29);
        Match3Game first = timeOut();
        Emulator.key(Emulator.SOFT_LEFT); // Retry
        Emulator.waitPage(29);
        // Retry builds a new game object rather than reusing the lost one.
        assertNotSame(first, timeOut());
        Emulator.key(Emulator.SOFT_RIGHT); // Quit
        Emulator.waitPage(30);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitPage(34);
        // Quitting a lost level keeps the cursor on it and leaves level 2 locked.
        assertEquals(0, Emulator.map().getSelectedIndex());
        assertEquals(-1, ((int[]) Emulator.get(Emulator.map(), "stars"))[1]);
    }

    /** Runs the clock of the level in play out and waits for the time's-up dialog. */
    private static Match3Game timeOut() throws Exception {
        Emulator.waitState(2);
        Match3Game game = Emulator.level();
        // Open help dialogs are closed first, so the next dialog must come from the timeout.
        Emulator.closeDialogs(game);
        java.lang.reflect.Field f = Match3Game.class.getDeclaredField("timeLeft");
        f.setAccessible(true);
        f.setInt(game, 0);
        Emulator.waitState(9);
        // The timeout must raise the dialog with code 62.
        assertEquals(62, Emulator.get(game, "dialogCode"));
        return game;
    }
}
