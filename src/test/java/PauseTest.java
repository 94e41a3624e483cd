import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

// ----------------------------------------------------------------------
// PauseTest -- jobs 5, 6, 7 and 9 in a level: key 5 pauses and goes to
// the main menu, where Continue resumes the level and Level select enters
// the level list remembering the position; hiding the canvas in a level
// saves record S, showing it again rebuilds through command 11
//
// Each test first brings the program into level 0 of a new game, so the
// order the tests run in does not matter.
// ----------------------------------------------------------------------
public class PauseTest {

    @BeforeClass
    public static void startProgram() {
        Harness.startToMainMenu(false);
    }

    @Test
    public void pauseLeadsToMainMenuWhereContinueResumesAndLevelSelectRemembersTheLevel() {
        enterLevel0();
        Harness.walk(2);
        assertEquals("(2,3)", cell(0));

        // Key 5 pauses and goes back through command 11 to the main menu, Continue on top
        Harness.key(5);
        assertTrue(GameState.suspended);
        MenuScreen main = Harness.waitForMenu(0);
        assertEquals("Continue", Harness.rowText(main, 0));
        assertEquals(25, ((ListItem) Harness.rows(main).elementAt(0)).action);
        assertEquals(0, main.selected);

        // Continue: the same level where it was left, running again
        Harness.key(7);
        waitForLevel(0);
        assertEquals("(2,3)", cell(0));
        assertFalse("the level is still paused after Continue", GameState.suspended);
        Harness.walk(2);
        assertEquals("(2,4)", cell(0));

        // Level select (command 27): the level list, the level remembered
        Harness.key(5);
        main = Harness.waitForMenu(0);
        Harness.focusRow(main, "Level select");
        assertEquals(27, ((ListItem) Harness.rows(main).elementAt(main.selected)).action);
        Harness.key(7);
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 4
                && GameState.currentLevel == 33 && controller().state == 3, 10000);
        assertTrue(GameState.hasSaved);
        assertEquals(0, GameState.savedScreen);
        assertEquals(1, GameState.savedMode);

        // Back from the list: key 6 gives the main menu, whose right soft key (command 23)
        // returns to the saved position
        Harness.key(6);
        main = Harness.waitForMenu(0);
        Harness.key(6);
        waitForLevel(0);
        assertEquals("(2,4)", cell(0));
        assertFalse(GameState.hasSaved);
    }

    @Test
    public void hidingTheCanvasInALevelSavesAndShowingItRebuildsThroughCommand11() throws Exception {
        enterLevel0();
        WorkerThread.deleteRecord("S");
        Display display = Display.getDisplay(WorkerThread.midlet);

        // Hidden: record S written (difficulty Normal after the 4-byte counter), no screen to show
        display.setCurrent(new Form("x"));
        Harness.waitUntil(() -> GameState.recordStoreExists("S")
                && Harness.field(WorkerThread.class, "pendingScreen") == null, 5000);
        assertEquals(1, WorkerThread.readRecord("S")[4]);
        assertFalse(GameState.suspended);

        // Shown: command 11 rebuilds the main menu, whose Continue goes back into the level
        display.setCurrent(WorkerThread.canvas);
        MenuScreen main = Harness.waitForMenu(0);
        Harness.waitUntil(() -> controller().state == 2, 3000);
        assertEquals("Continue", Harness.rowText(main, 0));
        Harness.key(7);
        waitForLevel(0);
        Harness.walk(2);
        assertEquals("(2,3)", cell(0));
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static GameFlow controller() {
        return WorkerThread.controller;
    }

    /**
     * From wherever the program is: main menu (command 11), New game (confirming the overwrite
     * question when a save exists), Normal, then level 0 from the list with key 7 held.
     */
    private static void enterLevel0() {
        Harness.newGameToList();
        Harness.press(7);
        Harness.waitUntil(() -> GameState.mode != 4, 5000);
        Harness.release(7);
        waitForLevel(0);
    }

    private static void waitForLevel(int level) {
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 1
                && GameState.currentLevel == level && controller().state == 3, 10000);
        Harness.settle();
    }

    private static String cell(int hero) {
        byte[] x = (byte[]) Harness.field(GameState.class, "cellX");
        byte[] y = (byte[]) Harness.field(GameState.class, "cellY");
        return "(" + x[hero] + "," + y[hero] + ")";
    }
}
