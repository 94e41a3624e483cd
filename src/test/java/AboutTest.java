/*
 * Starts the MIDlet with sound off and opens About from the main menu with key 7, then checks the
 * version row and that key 6 returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// ----------------------------------------------------------------------
// AboutTest -- job 3: the about screen shows the version
// ----------------------------------------------------------------------
public class AboutTest {

    @Test
    public void aboutShowsVersionAndGoesBack() {
        MenuScreen main = Harness.startToMainMenu(false);
        Harness.focusRow(main, "About");
        Harness.key(7);
        // The About screen is the menu built from list index 5; the wait fails the test if it is
        // not shown within 10 s.
        MenuScreen about = Harness.waitForMenu(5);
        assertEquals("Version v1.20", Harness.rowText(about, 0));

        // Key 6 goes back; waiting for menu 0 is itself the check.
        Harness.key(6);
        Harness.waitForMenu(0);
    }
}
