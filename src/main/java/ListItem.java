import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ----------------------------------------------------------------------
// ListItem -- a block of text word-wrapped to a width, with an optional
// icon frame at its left
//
// Drawn in the current colour, so callers draw a black offset outline
// first and the text over it. As a MenuScreen row it holds the row's
// options (one, or several for a type 2 cycler) and the action sent
// when the row is chosen.
// ----------------------------------------------------------------------
public final class ListItem {
    // Monospace, plain, medium: the font GameState sizes its list rows by.
    private static final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public int width;
    public int height;
    public int lineCount;
    /**
     * Bit 0x1: width is the whole wrap width, not the widest line. Bit 0x2: lines are centred
     * within width.
     */
    public int flags;
    /**
     * Icon frame ids or null; only the first is drawn.
     */
    public int[] iconIds;
    /**
     * Where the icon frame's anchor lies inside the block.
     */
    public int x;
    public int y;
    private String[] lines;
    private int textLeft;

    // ---- row state, used by MenuScreen ----
    public ListItem[] options;
    public int optionIndex;
    public int type;
    public int action;
    public int actionArg;
    /**
     * MenuScreen clears it on an option for the shadow pass, which leaves out the icon.
     */
    public boolean active = true;

    public ListItem() {
    }

    public ListItem(String text, int wrapWidth, int flags) {
        this(text, wrapWidth, flags, null);
    }

    public ListItem(String text, int wrapWidth, int flags, int iconFrame) {
        this(text, wrapWidth, flags, new int[] { iconFrame });
    }

    public ListItem(String text, int wrapWidth, int flags, int[] iconIds) {
        this.flags = flags;
        this.iconIds = iconIds;
        int iconHeight = 0;
        if (iconIds != null) {
            // The icon's top-left corner sits 2 px inside the block, leaving room for a border
            // round it; the text starts 4 px right of the icon.
            x = 2 + StringResources.frameSize(iconIds[0], 4);
            y = 2 + StringResources.frameSize(iconIds[0], 5);
            textLeft = StringResources.frameSize(iconIds[0], 2) + 6;
            iconHeight = StringResources.frameSize(iconIds[0], 3) + 5;
        }
        // Words are split at spaces; '\n' forces a break. A word wider than the line stands
        // alone on its line.
        Vector v = new Vector();
        String line = null;
        int pos = 0;
        while (pos <= text.length()) {
            int end = pos;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(pos, end);
            if (line != null && font.stringWidth(line + " " + word) > wrapWidth - textLeft) {
                v.addElement(line);
                line = null;
            }
            line = (line == null) ? word : line + " " + word;
            if (end == text.length() || text.charAt(end) == '\n') {
                v.addElement(line);
                line = null;
            }
            pos = end + 1;
        }
        lineCount = v.size();
        lines = new String[lineCount];
        v.copyInto(lines);
        for (int i = 0; i < lineCount; i++) {
            width = Math.max(width, textLeft + font.stringWidth(lines[i]));
        }
        if ((flags & 0x1) != 0) {
            width = wrapWidth;
        }
        height = Math.max(lineCount * font.getHeight(), iconHeight);
    }

    /**
     * Draws the block with its top-left corner at (x, y).
     */
    public void draw(Graphics g, int x, int y) {
        if (iconIds != null && active) {
            StringResources.drawFrame(x + this.x, y + this.y, iconIds[0], g);
        }
        g.setFont(font);
        for (int i = 0; i < lineCount; i++) {
            int lineX = x + textLeft;
            if ((flags & 0x2) != 0) {
                lineX += (width - textLeft - font.stringWidth(lines[i])) >> 1;
            }
            g.drawString(lines[i], lineX, y + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
