import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MapTest {
    /** The map: first-visit dialog, locked levels, months, starting the chosen level. */
    @Test
    public void mapMovesBetweenLevelsAndMonthsAndStartsOne() {
        Emulator.toMainMenu();
        // Two steps down from the top reach Play.
        Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        Emulator.waitPage(31);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitPage(34);
        ChocoBoard map = Emulator.map();
        // The first visit opens dialog 88.
        assertEquals(88, map.dialogId);
        assertNotNull(Emulator.get(map, "dialog"));
        Emulator.closeDialogs(map);
        assertNull(Emulator.get(map, "dialog"));
        assertEquals(0, map.getSelectedStars());

        Emulator.key(Emulator.RIGHT); // level 2 is locked
        assertEquals(0, map.getSelectedIndex());
        int[] stars = (int[]) Emulator.get(map, "stars");
        stars[1] = stars[4] = 0; // as won levels open them
        // The second RIGHT does not move: index 2 is still locked, and a locked level is not
        // jumped over to the open index 4.
        Emulator.keys(Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(1, map.getSelectedIndex());
        stars[2] = stars[3] = 0;
        // The steps go 1, 2, 3, 4; index 4 is on the next page.
        Emulator.keys(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(4, map.getSelectedIndex()); // first day of February
        assertEquals(1, Emulator.get(map, "pageIndex"));
        // The page follows the selection back to page 0.
        Emulator.key(Emulator.LEFT);
        assertEquals(3, map.getSelectedIndex());
        assertEquals(0, Emulator.get(map, "pageIndex"));

        Emulator.key(Emulator.RIGHT);
        DrawUtil.setSeed(11414); // deals day 5 (five colours) a board with no run and no move
        Emulator.key(Emulator.FIRE);
        Emulator.waitPage(29);
        // getLevel counts from 0, so day 5 is 4.
        assertEquals(4, DCBake.getLevel((Object[]) Emulator.get(Emulator.board()[7], "stateArrays")));
        Emulator.waitState(2); // shuffled until a move is there
    }
}
