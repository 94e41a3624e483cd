import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

// ----------------------------------------------------------------------
// SuspendResumeTest -- job 9 in the main menu: hiding the canvas stops
// the screen and the sound; showing it again brings both back
// ----------------------------------------------------------------------
public class SuspendResumeTest {

    @Test
    public void hiddenCanvasStopsAndShownCanvasRestoresMenu() {
        MenuScreen main = Harness.startToMainMenu(true);
        Harness.waitUntil(() -> Harness.players().size() == 1, 5000);
        Display display = Display.getDisplay(WorkerThread.midlet);

        // Suspend: no screen is to be rendered and the theme stops
        display.setCurrent(new Form("x"));
        Harness.waitUntil(() -> Harness.field(WorkerThread.class, "pendingScreen") == null
                && Harness.players().isEmpty(), 5000);
        assertTrue(SettingsStore.isMusic());

        // Resume after the 700 ms timeout: the same menu and the theme, looping
        long shown = System.currentTimeMillis();
        display.setCurrent(WorkerThread.canvas);
        Harness.waitUntil(() -> Harness.screen() == main && Harness.players().size() == 1, 5000);
        assertTrue(System.currentTimeMillis() - shown >= 600);
        Player theme = Harness.players().get(0);
        assertEquals(Player.STARTED, theme.getState());
        assertEquals(-1, Harness.loopCount(theme));
    }
}
