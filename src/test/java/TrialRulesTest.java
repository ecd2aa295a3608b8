import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrialRulesTest {
    /** 5 launches (JAD), each with 1800 s of play counted from OK; past either it stays over, however often started. */
    @Test
    public void launchesAndPlayTimeLimitTheTrial() throws Exception {
        Emulator.toMainMenu();
        TrialController trial = null;
        // The main menu start was launch 1; launches 2 to 5 are all still trial.
        for (int launch = 2; launch <= 5; launch++) {
            trial = new TrialController();
            assertEquals(0, current(trial));
        }
        trial.getResult(0);
        trial.pointerEvent(53, 0);
        assertEquals(4, trial.getResult(40));
        // 1800 × 1000 is the 1800 s of play in milliseconds.
        trial.setState(1800 * 1000);
        assertEquals(0, current(trial));
        trial.setState(1);
        assertEquals(1, current(trial));
        // Past the limit, every further launch shows trial over.
        for (int launch = 6; launch < 400; launch++) {
            assertEquals(1, current(new TrialController()));
        }
        // The launch count in "pc" stops at 6 though far more launches were made.
        assertEquals(6, Platform.loadRecord("pc")[0]);
    }

    /** The screen the controller shows: 0 trial, 1 trial over, 2 upsell. */
    private static int current(TrialController trial) {
        return ((Integer) Emulator.get(trial, "current")).intValue();
    }
}
