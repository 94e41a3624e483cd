import org.junit.Test;
import org.microemu.MIDletBridge;

// ----------------------------------------------------------------------
// ExitTest -- job 11: Exit in the main menu destroys the MIDlet
// ----------------------------------------------------------------------
public class ExitTest {

    @Test
    public void exitDestroysMidlet() {
        MenuScreen main = Harness.startToMainMenu(false);
        Harness.focusRow(main, "Exit");
        Harness.key(7);
        // MicroEmulator drops the MIDlet's context once notifyDestroyed has run
        Harness.waitUntil(() -> MIDletBridge.getMIDletContext(WorkerThread.midlet) == null, 5000);
    }
}
