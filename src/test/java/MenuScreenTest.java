import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

// ----------------------------------------------------------------------
// MenuScreenTest -- MenuScreen's rules on a menu of our own
//
// The program is started for the device (fonts) and left waiting in its
// language menu. Rows open lists of /m (action 1), so the action a key
// sends shows as the list that becomes current.
// ----------------------------------------------------------------------
public class MenuScreenTest {

    @Test
    public void focusSkipsTextRowsScrollsSendsActionsAndFollowsRemovedRows() throws Exception {
        Harness.start();
        Harness.waitForScreen(s -> s instanceof MenuScreen);

        MenuScreen m = new MenuScreen("rules", -1);
        m.addOption(0, "OK", 0, -1);
        m.addOption(1, "Back", 1, 5);
        ListItem a = row(m, "A", 1, 3);
        StringBuilder tall = new StringBuilder("text");
        for (int i = 0; i < 40; i++) {
            tall.append("\ntext");
        }
        row(m, tall.toString(), 0, -1);
        ListItem b = row(m, "B", 1, 8);
        ListItem c = row(m, "C", 1, 6);
        assertEquals(0, m.selected);

        // Down toward B past the tall text row: 20 px scroll steps, focus stays on A, never on the
        // text row, until B is selected and in view
        m.handleKey(2);
        assertEquals(0, m.selected);
        assertEquals(20, Harness.field(m, "scrollY"));
        for (int i = 0; i < 100 && m.selected == 0; i++) {
            m.handleKey(2);
        }
        assertEquals(2, m.selected);
        int scrollY = (Integer) Harness.field(m, "scrollY");
        int viewHeight = (Integer) Harness.field(m, "viewHeight");
        Method bottom = MenuScreen.class.getDeclaredMethod("itemBottom", int.class);
        bottom.setAccessible(true);
        assertTrue((Integer) bottom.invoke(m, 2) <= scrollY + viewHeight);
        for (int i = 0; i < 100 && m.selected != 0; i++) {
            assertNotEquals(1, m.selected);
            m.handleKey(1);
        }
        assertEquals(0, m.selected);
        assertEquals(0, Harness.field(m, "scrollY"));

        // Soft key with action 0 sends the focused row's action; a soft-key action overrides it
        m.handleKey(5);
        Harness.waitForMenu(3);
        m.setFocus(2);
        m.handleKey(5);
        Harness.waitForMenu(8);
        m.handleKey(6);
        Harness.waitForMenu(5);

        // Removed rows: the focus stays on its row, or moves to the previous selectable one, else
        // to the next
        m.setFocus(3);
        m.removeItem(1);
        assertSame(c, Harness.rows(m).elementAt(m.selected));
        m.removeItem(m.selected);
        assertSame(b, Harness.rows(m).elementAt(m.selected));
        m.handleKey(1);
        assertSame(a, Harness.rows(m).elementAt(m.selected));
        // The selected first row removed with a text row after it: the focus skips the text row
        row(m, "text", 0, -1);
        ListItem d = row(m, "D", 1, 3);
        m.removeItem(1);
        m.removeItem(0);
        assertSame(d, Harness.rows(m).elementAt(m.selected));
    }

    /**
     * Appends a row of the given type (0 text, 1 plain) that opens list arg.
     */
    private static ListItem row(MenuScreen m, String text, int type, int arg) {
        m.addItem(new ListItem(text, m.itemWidth, 3), 1);
        ListItem r = (ListItem) Harness.rows(m).lastElement();
        r.type = type;
        r.actionArg = arg;
        return r;
    }
}
