import javax.microedition.lcdui.Graphics;

public class Menu {
    public static int screenWidth = 132;
    public static int screenHeight = 176;
    /**
     * setLabel writes into this array directly, so its index must be 0 or 1 or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public String[] labels = new String[2];
    public int selection = 1;

    public void paint(Graphics g) {
    }

    public void releaseKey(int key) {
    }

    public void handleKey(int key) {
    }

    public void tick(int elapsed) {
    }

    public void onChar(int vk, int code, char ch) {
    }

    // Stores the label and passes it on to the canvas while this screen is the current one.
    public final void setLabel(String text, int index) {
        // With no canvas the label is dropped, not stored for later.
        if (WorkerThread.canvas == null) return;
        this.labels[index] = text;
        if (this == WorkerThread.currentScreen) {
            WorkerThread.canvas.setLabel(text, index);
        }
    }

    // Stores the selection and passes it on to the canvas while this screen is the current one.
    public final void setSelection(int index) {
        // With no canvas the selection is dropped as well.
        if (WorkerThread.canvas == null) return;
        this.selection = index;
        if (this == WorkerThread.currentScreen) {
            WorkerThread.canvas.selection = index;
        }
    }

    public void update() {
    }
}
