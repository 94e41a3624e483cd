/*
 * Base page that the render loop ticks: it holds two soft-key texts and a selection, which the
 * render loop copies to the canvas when the page becomes current. Its input, drawing and tick
 * methods do nothing until overridden.
 */
import javax.microedition.lcdui.Graphics;

public class PageView {
    public static int width = 176;
    public static int height = 204;
    public String[] texts = new String[2];
    public int selection = 1;

    /**
     * Before the canvas exists nothing is stored; on the current page the canvas is updated at
     * once.
     */
    public final void setText(String text, int index) {
        if (GameThread.canvas == null) {
            return;
        }
        this.texts[index] = text;
        if (this == GameThread.currentPage) {
            GameThread.canvas.setText(text, index);
        }
    }

    public final void setSelection(int index) {
        if (GameThread.canvas == null) {
            return;
        }
        this.selection = index;
        if (this == GameThread.currentPage) {
            GameThread.canvas.selection = index;
        }
    }

    public void paint(Graphics g) {
    }

    public void onKey(int key) {
    }

    public void onPointer(int index) {
    }

    public void onChar(int action, int key, char c) {
    }

    public void update() {
    }

    public void onTick(int delta) {
    }
}
