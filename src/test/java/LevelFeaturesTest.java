import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// ----------------------------------------------------------------------
// LevelFeaturesTest -- job 5: the level features the game rests on,
// played with key presses in levels 0, 2 and 3 (layouts A, C and D of
// /d/62)
//
// Level 2: an item picked up and thrown stops before a wall; the light
// switch (script kind 12) turns the lamp on, off and on and the changed
// cells are redrawn; standing idle in light costs no lives; a sign's text
// page holds play until key 7 closes it. Level 3: the light sensor (script
// kind 19) opens the door while lit and closes it when dark; walking into
// the closed door shows text 74. Level 0: keys are dropped while the hero
// switch animates; a hint sign's script waits for its blinking key with
// the keypad shown.
//
// Each test first brings the program into its level through a new game
// and the level list, so the order the tests run in does not matter.
// ----------------------------------------------------------------------
public class LevelFeaturesTest {

    @BeforeClass
    public static void startProgram() {
        Harness.startToMainMenu(false);
    }

    /**
     * Layout C: hero 0 starts at (2,2) on its torch, hero 1 at (12,7); lamp L at (1,1) (off),
     * switch K at (4,1), sign at (14,1), item at (3,8), wall block at (7..8,4..5).
     */
    @Test
    public void itemThrowLightSwitchIdleInLightAndSignPage() {
        enterLevel(2);
        Harness.play(7);
        assertEquals("hero 0 takes its torch", 0, ((byte[]) field("carriedObject"))[0]);

        // The item: picked up on its cell and carried (a new direction only turns the hero), then
        // thrown right from (4,4); it stops at (6,4), before the wall at (7,4) (unstopped, it
        // flies 4 cells, into the wall)
        Harness.walk(4, 2, 2, 2, 2, 2, 2);
        assertEquals("(3,8)", cell(0));
        Harness.play(7);
        assertEquals("the item is not carried", 0, ((byte[]) field("carriedItem"))[0]);
        turn(1, 4);
        assertEquals("(3,8)", cell(0));
        Harness.walk(1, 1, 1, 1);
        turn(4, 1);
        Harness.walk(4);
        assertEquals("(4,4)", cell(0));
        Harness.play(7);
        await("the thrown item comes to rest", () -> ((byte[]) field("itemState"))[0] == 0);
        assertEquals("thrown item", "(6,4)", item(0));

        // The switch at (4,1) toggles lamp L at (1,1): on, off, on
        Harness.walk(1, 1, 1);
        assertEquals("(4,1)", cell(0));
        await("the switch turns the lamp on", () -> light(1, 1) > 0);
        Harness.walk(2, 1);
        await("the switch turns the lamp off", () -> light(1, 1) == 0);
        Harness.walk(2, 1);
        await("the switch turns the lamp on again", () -> light(1, 1) > 0);
        await("the changed cells are redrawn and their queue emptied",
                () -> (Integer) field("eventCount") == 0);

        // Idle for longer than the longest hazard delay on Normal (3 s of game time): hero 0 in
        // light and hero 1 in the dark lose no lives
        assertTrue(light(4, 1) > 0);
        assertEquals(0, light(12, 7));
        int start = GameState.playTime;
        await("3.5 s of game time", () -> GameState.playTime - start >= 3500);
        assertArrayEquals("lives after standing idle", new int[] {4, 4}, (int[]) field("lives"));

        // The sign at (14,1): its text page opens and holds play until key 7 closes it
        Harness.walk(4, 4, 4, 4, 4, 4, 4, 4, 4, 4);
        assertEquals("(14,1)", cell(0));
        await("the sign's page opens", () -> GameState.pageCount == 1);
        assertEquals(StringResources.text(77), pageText());
        hold(2, 500);
        assertEquals("(14,1)", cell(0));
        assertEquals(1, GameState.pageCount);
        Harness.key(7);
        await("key 7 closes the page", () -> GameState.pageCount == 0);
        Harness.walk(2);
        assertEquals("(14,2)", cell(0));
    }

    /**
     * Layout D: hero 0 starts at (1,1) on its torch and walks the top corridor to the light
     * sensor at (18,1); the door at (18,3) (tile 75 closed, 76 open) leads down to (18,4).
     */
    @Test
    public void lightSensorOpensTheDoorWhileLitAndTheClosedDoorShowsText74() {
        enterLevel(3);
        assertEquals("door at the start", 75, GameState.tileMap[3][18]);
        Harness.play(7);
        Harness.walk(4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4);
        assertEquals("(17,1)", cell(0));
        await("the torch lights the sensor", () -> light(18, 1) > 0);
        await("the lit sensor opens the door", () -> GameState.tileMap[3][18] == 76);

        // Through the open door; below it the sensor is dark and the door closes
        Harness.walk(4, 2, 2, 2);
        assertEquals("(18,4)", cell(0));
        await("the dark sensor closes the door", () -> GameState.tileMap[3][18] == 75);
        assertEquals(0, light(18, 1));

        // Walking into the closed door: the hero stays, text 74 shows
        Harness.tap(1, () -> GameState.pageCount > 0);
        await("bumping the closed door shows a page", () -> GameState.pageCount == 1);
        assertEquals(StringResources.text(74), pageText());
        assertEquals("(18,4)", cell(0));
        Harness.key(7);
        await("key 7 closes the page", () -> GameState.pageCount == 0);
    }

    /**
     * Layout A: hero 1 starts at (10,2); the hint sign at (11,5) shows text 85, then its script
     * blinks the switch key (6) on the keypad and waits for it (commands 22 and 21).
     */
    @Test
    public void heroSwitchDropsKeysAndAHintSignWaitsForItsBlinkingKeyWithTheKeypadShown() {
        enterLevel(0);
        // A key pressed while the switch to hero 1 slides the markers is dropped
        Harness.press(6);
        await("the switch animates", () -> (Boolean) field("animating"));
        Harness.release(6);
        Harness.press(2);
        await("the switch ends", () -> !(Boolean) field("animating"));
        Harness.release(2);
        assertEquals(1, GameState.activeHero);
        assertEquals("(10,2)", cell(1));

        Harness.walk(2, 2, 2, 4);
        assertEquals("(11,5)", cell(1));
        await("the sign's page opens", () -> GameState.pageCount == 1);
        assertEquals(StringResources.text(85), pageText());
        Harness.key(7);
        await("the script waits for a key", () -> (Boolean) field("autoAdvance"));

        // The keypad is drawn over the level: its white outline's left edge crosses the middle row
        Image shot = Image.createImage(Menu.screenWidth, Menu.screenHeight);
        GameFlow.gameView.paint(shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, (Menu.screenWidth >> 1) - 30, Menu.screenHeight >> 1, 1, 1);
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        Harness.key(6);
        await("the blinking key ends the wait", () -> !(Boolean) field("autoAdvance"));
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    /**
     * From wherever the program is: main menu (command 11), New game (confirming the overwrite
     * question when a save exists), Normal; in the level list the list's own code unlocks every
     * entry, key 2 moves down to the level, key 7 held enters it.
     */
    private static void enterLevel(int level) {
        Harness.newGameToList();
        for (byte k : (byte[]) field("codeSequence")) {
            Harness.key(k);
        }
        for (int page = 1; page <= level; page++) {
            int p = page;
            Harness.tap(2, () -> GameState.currentPage[0] == p);
            Harness.waitUntil(() -> GameState.tabState[0] == 0, 3000);
        }
        Harness.press(7);
        Harness.waitUntil(() -> GameState.mode != 4, 5000);
        Harness.release(7);
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 1
                && GameState.currentLevel == level && WorkerThread.controller.state == 3, 10000);
        Harness.settle();
    }

    /**
     * Waits up to 3 s; fails naming what did not happen.
     */
    private static void await(String what, BooleanSupplier condition) {
        try {
            Harness.waitUntil(condition, 3000);
        } catch (AssertionError e) {
            throw new AssertionError(what + ": " + e.getMessage());
        }
    }

    /**
     * One press of a direction key that only turns the active hero to heroFacing value dir.
     */
    private static void turn(int key, int dir) {
        Harness.tap(key, () -> ((byte[]) field("heroFacing"))[GameState.activeHero] == dir);
    }

    /**
     * Holds a key for some game time (ms).
     */
    private static void hold(int key, int time) {
        Harness.press(key);
        int start = GameState.playTime;
        await(time + " ms of game time", () -> GameState.playTime - start >= time);
        Harness.release(key);
    }

    private static Object field(String name) {
        return Harness.field(GameState.class, name);
    }

    private static String cell(int hero) {
        byte[] x = (byte[]) field("cellX");
        byte[] y = (byte[]) field("cellY");
        return "(" + x[hero] + "," + y[hero] + ")";
    }

    /**
     * The cell of an item (positions are 8.8 fixed point, 12 pixels a cell).
     */
    private static String item(int i) {
        return "(" + (((int[]) field("itemPosX"))[i] / 12 >> 8) + ","
                + (((int[]) field("itemPosY"))[i] / 12 >> 8) + ")";
    }

    /**
     * Light level of a cell (0 dark).
     */
    private static int light(int x, int y) {
        return ((byte[][]) field("gridMarks"))[y][x];
    }

    /**
     * Text of the first page shown, lines joined by a space.
     */
    private static String pageText() {
        return String.join(" ", (String[]) Harness.field(GameState.textPages[0][0], "lines"));
    }
}
