import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressTest {
    /** A won level is saved in "Choco": the map made at the next start (GameScreen's new ChocoBoard) shows it. */
    @Test
    public void wonLevelIsKeptForTheNextStart() {
        Emulator.toMainMenu();
        Emulator.toMap();
        Emulator.key(Emulator.FIRE);
        Emulator.waitPage(29);
        Emulator.waitState(2);
        Emulator.closeDialogs(Emulator.level());
        java.util.Arrays.fill(Emulator.level().cellStates, 2);
        Emulator.waitState(11);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitPage(30);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitPage(34);
        Emulator.sleep(3000);
        int[] stars = (int[]) Emulator.get(new ChocoBoard(), "stars");
        assertEquals(2, stars[0]);
        assertEquals(0, stars[1]);
        assertEquals(-1, stars[2]);
    }
}
