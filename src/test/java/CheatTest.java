import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// ----------------------------------------------------------------------
// CheatTest -- job 10: the cheat codes typed on the digit keys during
// play, a wrong key resetting a code, and the Pong mode one code opens,
// which a new game starts afresh
//
// The codes are GameState's own key sequences (read by reflection), typed
// through GameCanvas like a player would. Digit keys also steer the hero,
// so hero positions are only compared with themselves.
// ----------------------------------------------------------------------
public class CheatTest {

    @Test
    public void codesTypedInALevelTakeEffectAndPongCanBeLeft() throws Exception {
        Harness.startToMainMenu(false);
        enterLevel0();

        // stateCode: Pong (mode 5); the ball moves, keys 2 and 1 move the paddle, key 6 leaves
        type(code("stateCode"));
        Harness.waitUntil(() -> GameState.mode == 5, 3000);
        sleep(200);
        int paddle = (Integer) Harness.field(GameState.class, "playerPaddleY");
        int ballX = ((int[]) Harness.field(GameState.class, "ballX"))[0];
        int ballY = ((int[]) Harness.field(GameState.class, "ballY"))[0];
        hold(2, 300);
        int lower = (Integer) Harness.field(GameState.class, "playerPaddleY");
        assertTrue(lower > paddle);
        assertTrue(ballX != ((int[]) Harness.field(GameState.class, "ballX"))[0]
                || ballY != ((int[]) Harness.field(GameState.class, "ballY"))[0]);
        hold(1, 300);
        assertTrue((Integer) Harness.field(GameState.class, "playerPaddleY") < lower);
        // Revolution mode (key 21), paused (key 7) from the next frame on: when the last moving
        // balls all score at once, every slot gets a new ball; key 21 again goes back to one ball
        Harness.waitUntil(() -> {
            // On GAME OVER a key only resets, so the next key 21 turns the mode on
            Harness.key(21);
            return (Boolean) Harness.field(GameState.class, "revolutionMode");
        }, 3000);
        Harness.waitUntil(() -> !(Boolean) Harness.field(GameState.class, "resetPending"), 3000);
        Harness.key(7);
        int frame = GameState.playTime;
        Harness.waitUntil(() -> GameState.playTime != frame, 3000);
        boolean[] active = (boolean[]) Harness.field(GameState.class, "ballActive");
        for (int i = 0; i < active.length; i++) {
            ((int[]) Harness.field(GameState.class, "ballX"))[i] = Menu.screenWidth + 10 << 8;
            ((int[]) Harness.field(GameState.class, "ballVelX"))[i] = 2048;
            active[i] = true;
        }
        java.lang.reflect.Method checkBalls = GameState.class.getDeclaredMethod("checkBalls");
        checkBalls.setAccessible(true);
        checkBalls.invoke(null);
        for (boolean a : active) {
            assertTrue(a);
        }
        Harness.key(7);
        Harness.key(21);
        // Played on to GAME OVER, then left
        Harness.waitUntil(() -> {
            if ((Boolean) Harness.field(GameState.class, "gameOver")) {
                return true;
            }
            Harness.key(2);
            return false;
        }, 5000);
        Harness.key(6);
        Harness.waitUntil(() -> GameState.mode == 1, 3000);
        assertFalse(GameState.suspended);
        byte y = ((byte[]) Harness.field(GameState.class, "cellY"))[0];
        Harness.walk(2);
        assertEquals(y + 1, ((byte[]) Harness.field(GameState.class, "cellY"))[0]);

        // A wrong key in the middle resets finishCode: the rest alone does not finish the level
        byte[] finish = code("finishCode");
        type(java.util.Arrays.copyOfRange(finish, 0, 4));
        assertEquals(4, ((Byte) Harness.field(GameState.class, "finishCodeProgress")).intValue());
        Harness.key(11);
        assertEquals(0, ((Byte) Harness.field(GameState.class, "finishCodeProgress")).intValue());
        type(java.util.Arrays.copyOfRange(finish, 4, finish.length));
        sleep(300);
        assertEquals(0, GameState.pageCount);
        assertEquals(100000, levelRecord0());

        // invincibleCode toggles: on, lost lives come back to maxLives; off, they stay lost
        int[] lives = (int[]) Harness.field(GameState.class, "lives");
        type(code("invincibleCode"));
        lives[0] = 1;
        Harness.waitUntil(() -> lives[0] == GameState.maxLives, 2000);
        type(code("invincibleCode"));
        sleep(100);
        lives[0] = GameState.maxLives - 1;
        sleep(300);
        assertEquals(GameState.maxLives - 1, lives[0]);
        type(code("invincibleCode"));
        Harness.waitUntil(() -> lives[0] == GameState.maxLives, 2000);

        // bonusCode, unlockCode, cloneCode, scatterCode each change what they are for
        type(code("bonusCode"));
        assertEquals(4, ((Byte) Harness.field(GameState.class, "secretsFound")).intValue());
        assertEquals(20, ((Byte) Harness.field(GameState.class, "bonusesFound")).intValue());
        assertEquals(3, ((Byte) Harness.field(GameState.class, "keyPiecesFound")).intValue());
        for (byte flags : (byte[]) Harness.field(GameState.class, "levelFlags")) {
            assertEquals("no item shows as missing in the list", 0, flags & 0x60);
        }
        type(code("unlockCode"));
        for (String cheat : new String[] {"cheatOneActive", "cheatTwoActive", "cheatThreeActive"}) {
            assertEquals(1, ((Byte) Harness.field(GameState.class, cheat)).intValue());
        }
        int units = (Integer) Harness.field(GameState.class, "itemCount");
        type(code("cloneCode"));
        assertEquals(units + 2, Harness.field(GameState.class, "itemCount"));
        int wanderers = wanderers();
        type(code("scatterCode"));
        assertTrue(wanderers() > wanderers);

        // finishCode: the level ends (record kept, end page), its page leads back to the list
        type(finish);
        Harness.waitUntil(() -> GameState.pageCount > 0 && GameState.busy, 3000);
        assertNotEquals(100000, levelRecord0());
        Harness.key(7);
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 4
                && GameState.currentLevel == 33, 10000);

        // A new game starts Pong afresh: it waits for a key instead of coming back on its GAME
        // OVER
        enterLevel0();
        type(code("stateCode"));
        Harness.waitUntil(() -> GameState.mode == 5, 3000);
        assertFalse((Boolean) Harness.field(GameState.class, "running")
                || (Boolean) Harness.field(GameState.class, "gameOver"));
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static byte[] code(String name) {
        return (byte[]) Harness.field(GameState.class, name);
    }

    private static void type(byte[] keys) {
        for (byte k : keys) {
            Harness.key(k);
        }
    }

    private static void hold(int key, long ms) {
        Harness.press(key);
        sleep(ms);
        Harness.release(key);
    }

    private static int levelRecord0() {
        return ((int[]) Harness.field(GameState.class, "levelRecords"))[0];
    }

    /**
     * Slots in use among the 16 wandering units.
     */
    private static int wanderers() {
        int n = 0;
        for (byte s : (byte[]) Harness.field(GameState.class, "unitState")) {
            if (s != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * From the main menu of a fresh start: New game, Normal, then level 0 from the list with key
     * 7 held.
     */
    private static void enterLevel0() {
        Harness.newGameToList();
        Harness.press(7);
        Harness.waitUntil(() -> GameState.mode != 4, 5000);
        Harness.release(7);
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 1
                && GameState.currentLevel == 0 && WorkerThread.controller.state == 3, 10000);
        Harness.settle();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {}
    }
}
