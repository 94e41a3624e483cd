import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// ----------------------------------------------------------------------
// SnapshotTest -- job 7: record W round trip. Level select (command 27)
// stores the level being played in W; going back to the saved position
// (command 23) loads the level again from its data, then from W: the
// heroes, a pushed crate and the door it opened are as they were
//
// Level 1 (layout B): hero 1 pushes the crate onto the plate, which opens
// the door at (12,7). No menu row sends command 23, so the test queues it
// after 26 (splash), as the level list queues 26 before 24.
// ----------------------------------------------------------------------
public class SnapshotTest {

    @Test
    public void levelSelectStoresTheLevelAndReturningRestoresIt() {
        Harness.startToMainMenu(false);
        Harness.newGameToList();

        // The list's own code unlocks every entry; down one entry, then level 1
        for (byte k : (byte[]) Harness.field(GameState.class, "codeSequence")) {
            Harness.key(k);
        }
        Harness.tap(2, () -> GameState.currentPage[0] == 1);
        Harness.waitUntil(() -> GameState.tabState[0] == 0, 3000);
        Harness.press(7);
        Harness.waitUntil(() -> GameState.mode != 4, 5000);
        Harness.release(7);
        waitForLevel(1);
        byte door = GameState.tileMap[7][12];

        // Hero 1 pushes the crate onto the plate (the door opens) and walks to the door
        Harness.key(6);
        Harness.waitUntil(() -> GameState.activeHero == 1, 3000);
        Harness.walk(2, 2, 4, 2, 2);
        String played = snapshot();
        assertEquals("heroes (2,2) (12,6) crate (11,5) active 1", played);
        byte open = GameState.tileMap[7][12];
        assertTrue(open != door);

        // Pause, Level select: W is written, the level remembered
        assertFalse(GameState.recordStoreExists("W"));
        Harness.key(5);
        MenuScreen main = Harness.waitForMenu(0);
        Harness.focusRow(main, "Level select");
        Harness.key(7);
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 4
                && GameState.currentLevel == 33 && WorkerThread.controller.state == 3, 10000);
        assertTrue(GameState.recordStoreExists("W"));
        assertEquals(1, GameState.savedScreen);

        // Back to the saved position: level 1 as it was left, W used up, the door still open
        WorkerThread.enqueueCommand(26, null);
        WorkerThread.enqueueCommand(23, null);
        waitForLevel(1);
        assertEquals(played, snapshot());
        assertEquals(open, GameState.tileMap[7][12]);
        assertFalse(GameState.recordStoreExists("W"));
        Harness.walk(2);
        assertEquals("heroes (2,2) (12,7) crate (11,5) active 1", snapshot());
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static void waitForLevel(int level) {
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 1
                && GameState.currentLevel == level && WorkerThread.controller.state == 3, 10000);
        Harness.settle();
    }

    /**
     * The heroes' cells, the crate's cell and the active hero.
     */
    private static String snapshot() {
        byte[] x = (byte[]) Harness.field(GameState.class, "cellX");
        byte[] y = (byte[]) Harness.field(GameState.class, "cellY");
        byte[] gx = (byte[]) Harness.field(GameState.class, "gemCols");
        byte[] gy = (byte[]) Harness.field(GameState.class, "gemRows");
        return "heroes (" + x[0] + "," + y[0] + ") (" + x[1] + "," + y[1] + ") crate (" + gx[0]
                + "," + gy[0] + ") active " + GameState.activeHero;
    }
}
