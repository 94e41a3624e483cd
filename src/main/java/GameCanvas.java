import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ----------------------------------------------------------------------
// GameCanvas -- the full-screen canvas every screen is drawn on
//
// Paints the current screen, then the two soft-key labels on top. Key codes
// become the game's key numbers before they reach the current screen:
//   1-4 up/down/left/right, 5 left soft key, 6 right soft key, 7 fire,
//   10-19 digits 0-9, 20 '*', 21 '#', 0 any other key
// ----------------------------------------------------------------------
public final class GameCanvas extends Canvas {
    /**
     * Copied from the current screen; nothing here reads it.
     */
    public int selection = 1;
    private final String[] labels = new String[2];

    public GameCanvas() {
        // The canvas draws the soft-key labels itself.
        setFullScreenMode(true);
    }

    /**
     * Index 0 is the bottom-left label, 1 the bottom-right; null hides it. Shown from the next
     * frame the renderer paints.
     */
    public final void setLabel(String text, int index) {
        labels[index] = text;
    }

    protected final void paint(Graphics g) {
        Menu screen = WorkerThread.getScreen();
        if (screen != null) {
            screen.paint(g);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        Font font = Font.getDefaultFont();
        g.setFont(font);
        for (int i = 0; i < 2; i++) {
            // Read once: the renderer may replace the label while this paints.
            String label = labels[i];
            if (label != null) {
                // White text on a black box in the bottom corner.
                int w = font.stringWidth(label) + 4;
                int h = font.getHeight();
                int x = i == 0 ? 0 : getWidth() - w;
                g.setColor(0x000000);
                g.fillRect(x, getHeight() - h, w, h);
                g.setColor(0xFFFFFF);
                g.drawString(label, x + 2, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Game key for a raw key code. Digits are tested first so that 2, 4, 5, 6 and 8 stay digits
     * instead of turning into game actions; -6 and -7 are the soft keys of MicroEmulator's
     * default device (and of many phones).
     */
    private int gameKey(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9) return 10 + code - KEY_NUM0;
        if (code == KEY_STAR) return 20;
        if (code == KEY_POUND) return 21;
        if (code == -6) return 5;
        if (code == -7) return 6;
        switch (getGameAction(code)) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 7;
        }
        return 0;
    }

    protected final void keyPressed(int code) {
        Menu screen = WorkerThread.getScreen();
        if (screen == null) return;
        int key = gameKey(code);
        screen.handleKey(key);
        // MenuScreen rejects text input by throwing; the key has been handled by then.
        try {
            screen.onChar(key, code, (char) code);
        } catch (RuntimeException e) {}
    }

    /**
     * Releases go to releaseKey, which clears what the press set (held direction keys).
     */
    protected final void keyReleased(int code) {
        Menu screen = WorkerThread.getScreen();
        if (screen == null) return;
        screen.releaseKey(gameKey(code));
    }

    // Hidden and shown again: suspend (12) and resume (11), acted on only while running.
    protected final void hideNotify() {
        WorkerThread.advancePhase(12);
    }

    protected final void showNotify() {
        WorkerThread.advancePhase(11);
    }
}
