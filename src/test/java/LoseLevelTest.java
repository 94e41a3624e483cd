import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

// ----------------------------------------------------------------------
// LoseLevelTest -- job 8: a unit out of lives loses the level (command
// 12): the jingle, the 'Level lost' menu, and Continue back to the list
// ----------------------------------------------------------------------
public class LoseLevelTest {

    @Test
    public void heroInTheDarkLosesLevelJingleMenuContinueToList() throws Exception {
        MenuScreen main = Harness.startToMainMenu(true);
        Harness.focusRow(main, "New game");
        Harness.key(7);

        // Hard: one life each
        MenuScreen difficulty = Harness.waitForMenu(8);
        Harness.focusRow(difficulty, "Hard");
        Harness.key(7);
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 4
                && GameState.currentLevel == 33, 10000);
        // Each sound id asked for is logged (the sound data are silent placeholders, all alike,
        // so the player cannot tell them apart)
        final Vector asked = new Vector();
        Harness.setField(SettingsStore.class, "sounds", new Hashtable((Hashtable)
                Harness.field(SettingsStore.class, "sounds")) {
            public synchronized Object get(Object id) {
                asked.addElement(id);
                return super.get(id);
            }
        });
        LevelPlayTest.enter(0);

        // The level's own track (55 for level 0, GameFlow.screenThemes) starts looped once its
        // delay has run out (command 9)
        Harness.waitUntil(() -> GameState.musicDelay < 0, 5000);
        Harness.settle();
        assertEquals(new Integer(55), asked.lastElement());
        assertEquals(-1, Harness.loopCount(Harness.players().get(0)));
        asked.removeAllElements();

        // Hero 0 leaves its torch (light radius 3) behind: in the dark it loses its life
        while (lightAtHero0() > 0) {
            Harness.play(2);
        }
        Harness.waitUntil(() -> ((int[]) Harness.field(GameState.class, "lives"))[0] == 0, 5000);

        // Command 12: the jingle once, then menu 6
        MenuScreen lost = Harness.waitForMenu(6);
        Harness.settle();
        assertEquals("Level lost", Harness.title(lost));
        assertEquals("[61]", asked.toString());
        List<Player> players = Harness.players();
        assertEquals(1, players.size());
        assertEquals(1, Harness.loopCount(players.get(0)));
        assertEquals(2, Harness.rows(lost).size());
        assertEquals("Continue", Harness.rowText(lost, 0));
        assertEquals("Main menu", Harness.rowText(lost, 1));

        // Continue (command 24 after 12): the level list at stage 33
        Harness.focusRow(lost, "Continue");
        Harness.key(7);
        Harness.waitUntil(() -> Harness.screen() == GameFlow.gameView && GameState.mode == 4
                && GameState.currentLevel == 33, 10000);
    }

    private static int lightAtHero0() {
        byte[] x = (byte[]) Harness.field(GameState.class, "cellX");
        byte[] y = (byte[]) Harness.field(GameState.class, "cellY");
        return ((byte[][]) Harness.field(GameState.class, "gridMarks"))[y[0]][x[0]];
    }
}
