import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

// ----------------------------------------------------------------------
// LevelRulesTest -- rules of the level reader and of the level records,
// called directly. The program is only started up to its language menu,
// where nothing runs GameState: GameState's static init needs the
// device's fonts, and record S needs the MIDlet's record stores.
// ----------------------------------------------------------------------
public class LevelRulesTest {

    @BeforeClass
    public static void startToLanguageMenu() {
        Harness.start();
        Harness.waitForScreen(s -> s instanceof MenuScreen);
    }

    @Test
    public void truncatedLevelFileThrowsAndLevelWithoutFileLoadsNothing() {
        // Level 0's file cut inside its map (17 header bytes, then 14 x 10 tiles)
        StringResources.preload(62);
        byte[] whole = (byte[]) StringResources.loadBytes(62);
        ((Object[]) Harness.field(StringResources.class, "groups"))[62] =
                Arrays.copyOf(whole, 17 + 14 * 5);
        GameState.loadedLevel = -1;
        try {
            GameState.loadLevel(0);
            fail("a truncated level loaded");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        StringResources.unload(62);

        // Indexes 32 and 33 have no level file: only the index is taken, the map stays
        byte[][] map = GameState.tileMap;
        for (int level = 32; level <= 33; level++) {
            GameState.loadedLevel = -1;
            GameState.loadLevel(level);
            assertEquals(level, GameState.currentLevel);
            assertSame(map, GameState.tileMap);
            assertEquals(-1, GameState.loadedLevel);
        }
    }

    @Test
    public void finishLevelKeepsTheLowestMoveCountAndSRecordRestoresProgress() throws Exception {
        GameState.clearState();
        int[] records = (int[]) Harness.field(GameState.class, "levelRecords");
        byte[] flags = (byte[]) Harness.field(GameState.class, "levelFlags");
        assertEquals(100000, records[5]);

        // endType 2 ends without a page; each finish saves S
        Harness.setField(GameState.class, "endType", (byte) 2);
        GameState.currentLevel = 5;
        finish(20);
        assertEquals(20, records[5]);
        finish(25);
        assertEquals(20, records[5]);
        finish(12);
        assertEquals(12, records[5]);
        assertEquals(100000, records[4]);

        // Reading S back (loadProgress) restores records and flags changed since
        flags[5] |= 0x80;
        GameState.saveState();
        int[] savedRecords = records.clone();
        byte[] savedFlags = flags.clone();
        records[5] = 7;
        records[4] = 3;
        flags[5] = 0;
        flags[0] = 0;
        assertTrue(GameState.loadProgress());
        assertArrayEquals(savedRecords, records);
        assertArrayEquals(savedFlags, flags);
    }

    /**
     * Calls finishLevel with moveCount set.
     */
    private static void finish(int moves) throws Exception {
        Harness.setField(GameState.class, "moveCount", moves);
        Method m = GameState.class.getDeclaredMethod("finishLevel", int.class);
        m.setAccessible(true);
        try {
            m.invoke(null, -1);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }
}
