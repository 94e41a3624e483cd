import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// ----------------------------------------------------------------------
// LevelPlayTest -- jobs 4 and 5: new game, the level list, level 0
// played to its end with real key presses, its record stored, and the
// next level unlocked and entered
// ----------------------------------------------------------------------
public class LevelPlayTest {

    /**
     * The keys that solve level 0 (layout A of /d/62): fire takes the torch, hero 0 walks down
     * to its exit, the right soft key switches to hero 1, which walks down to its own exit.
     */
    static final int[] SOLVE_LEVEL_0 = {7, 2, 2, 2, 2, 2, 6, 2, 2, 2, 2, 2};

    @Test
    public void newGameLevelListPlayLevelStoreRecordUnlockNext() {
        MenuScreen main = Harness.startToMainMenu(false);
        Harness.focusRow(main, "New game");
        Harness.key(7);

        // Without a save no overwrite question: the difficulty menu, Normal focused
        MenuScreen difficulty = Harness.waitForMenu(8);
        assertEquals(1, difficulty.selected);
        Harness.key(7);

        // Command 14: stage 33, the level list; no progress record yet
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 4
                && GameState.currentLevel == 33, 10000);
        assertEquals(1, GameState.difficulty);
        assertFalse(GameState.recordStoreExists("S"));
        assertEquals(100000, records()[0]);
        assertTrue((flags()[1] & 0x80) == 0);

        // Fire, held over a frame, on the first entry loads level 0 (/d/62, 14 x 10) and shows it
        enter(0);
        assertEquals(10, GameState.tileMap.length);
        assertEquals(14, GameState.tileMap[0].length);

        for (int k : SOLVE_LEVEL_0) {
            Harness.play(k);
        }

        // finishLevel: the move count is the level's record, saved in S; the end page shows
        Harness.waitUntil(() -> GameState.pageCount > 0 && recordInS(0) == 10, 5000);
        assertEquals(10, records()[0]);
        Harness.key(7);
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 4
                && GameState.currentLevel == 33, 10000);

        // After the 3 s unlock the next entry is open, focused and saved
        Harness.waitUntil(() -> (flags()[1] & 0x80) != 0, 8000);
        assertEquals(1, GameState.currentPage[0]);
        Harness.waitUntil(() -> (savedS()[5 + 4 * 34 + 7 + 1] & 0x80) != 0, 3000);
        assertEquals(10, recordInS(0));

        // and it can be entered
        enter(1);
    }

    /**
     * The list acts on fire in its frame tick and the release clears it: hold fire until the
     * list has left, then wait for the level.
     */
    static void enter(int level) {
        Harness.press(7);
        Harness.waitUntil(() -> GameState.mode != 4, 5000);
        Harness.release(7);
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 1
                && GameState.currentLevel == level, 10000);
    }

    static int[] records() {
        return (int[]) Harness.field(GameState.class, "levelRecords");
    }

    static byte[] flags() {
        return (byte[]) Harness.field(GameState.class, "levelFlags");
    }

    /**
     * Record S (fails when it is missing). Level flags follow the records, two 16-bit values and
     * three cheat bytes.
     */
    static byte[] savedS() {
        try {
            return WorkerThread.readRecord("S");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A level's record in S: after the counter (4) and difficulty (1), 4 bytes per level.
     */
    static int recordInS(int level) {
        byte[] s;
        try {
            s = WorkerThread.readRecord("S");
        } catch (Exception e) {
            return -1;
        }
        int p = 5 + 4 * level;
        return (s[p] & 255) << 24 | (s[p + 1] & 255) << 16 | (s[p + 2] & 255) << 8 | s[p + 3] & 255;
    }
}
