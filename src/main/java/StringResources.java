import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// ----------------------------------------------------------------------
// StringResources -- texts, data groups and sprite frames, each by id
//
// Resources:
//   /t/l        -- language list, one "Name" or "Name;ll" a line
//   /t/<n>      -- texts of language n, one "id=text" a line (UTF-8);
//                  {0} .. {9} in a text are filled by format()
//   /d/<group>  -- bytes of data group <group>; a group without a file
//                  holds nothing (it only gates art)
//   /f          -- frame table, lines "first last x y width height anchorX anchorY";
//                  a later line overrides an earlier one
//   /sheet.png  -- the art; frame id is the region (x, y, width, height)
//
// Lines starting with '#' and empty lines are skipped.
// Data group 0 is the text table of the current language.
// ----------------------------------------------------------------------
public final class StringResources {
    /**
     * frames[id] = {x, y, width, height, anchorX, anchorY}; x and y place the frame in the sheet.
     */
    public static short[][] frames;
    private static Image sheet;
    private static String[] languageList;
    private static int language = 0;
    /**
     * Texts of the current language by id; null while group 0 is not loaded.
     */
    private static String[] texts;
    private static Object[] groups = new Object[256];

    // ================================================================
    // Loads the frame table, the art and the language list. Called
    // once before the first preload and languages().
    // ================================================================
    public static void init() {
        String[] lines = readLines("/f");
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            int[] v = numbers(lines[i]);
            if (v[1] >= count) count = v[1] + 1;
        }
        frames = new short[count][];
        for (int i = 0; i < lines.length; i++) {
            int[] v = numbers(lines[i]);
            for (int id = v[0]; id <= v[1]; id++) {
                frames[id] = new short[] {
                    (short) v[2], (short) v[3], (short) v[4], (short) v[5], (short) v[6], (short) v[7]
                };
            }
        }
        byte[] png = readBytes("/sheet.png");
        sheet = Image.createImage(png, 0, png.length);
        languageList = readLines("/t/l");
    }

    // ---------------------------------------------------------------- texts

    /**
     * Entries "Name" or "Name;ll" (ll = locale prefix), in language index order.
     */
    public static String[] languages() {
        return languageList;
    }

    /**
     * Takes effect at the next preload(0).
     */
    public static void setLanguage(int idx) {
        language = idx;
    }

    /**
     * Text of the current language; "" when the id has none or group 0 is not loaded.
     */
    public static String text(int id) {
        String[] t = texts;
        if (t == null || id < 0 || id >= t.length || t[id] == null) return "";
        return t[id];
    }

    /**
     * text(id) with each {n} replaced by args[n]; a {n} without an argument stays as it is.
     */
    public static String format(int id, String[] args) {
        String s = text(id);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '{' && i + 2 < s.length() && s.charAt(i + 2) == '}') {
                int n = s.charAt(i + 1) - '0';
                if (n >= 0 && n < args.length) {
                    out.append(args[n]);
                    i += 2;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- data groups

    /**
     * Group 0 parses the current language's texts; any other group reads "/d/" + group, if
     * there is such a file. A group already loaded stays as it is.
     */
    public static void preload(int group) {
        if (group == 0) {
            if (texts == null) {
                String[] lines = readLines("/t/" + language);
                String[] t = new String[256];
                for (int i = 0; i < lines.length; i++) {
                    int sep = lines[i].indexOf('=');
                    t[Integer.parseInt(lines[i].substring(0, sep))] = lines[i].substring(sep + 1);
                }
                texts = t;
            }
            return;
        }
        if (groups[group] == null) {
            groups[group] = readBytes("/d/" + group);
        }
    }

    public static void unload(int group) {
        if (group == 0) {
            texts = null;
        } else {
            groups[group] = null;
        }
    }

    /**
     * Bytes of a preloaded group (byte[]); null for a group without a file or not loaded.
     */
    public static Object loadBytes(int group) {
        return groups[group];
    }

    // ---------------------------------------------------------------- frames

    public static int frameSize(int id, int k) {
        return frames[id][k];
    }

    /**
     * Draws frame id with its top-left at (x - anchorX, y - anchorY); a negative or unknown id
     * draws nothing.
     */
    public static void drawFrame(int x, int y, int id, Graphics g) {
        if (id < 0 || id >= frames.length || frames[id] == null) return;
        short[] f = frames[id];
        g.drawRegion(sheet, f[0], f[1], f[2], f[3], Sprite.TRANS_NONE, x - f[4], y - f[5],
            Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------- reading

    /**
     * Whole resource, or null when there is none.
     */
    private static byte[] readBytes(String name) {
        InputStream in = StringResources.class.getResourceAsStream(name);
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * UTF-8 lines of a resource, without empty lines and '#' lines.
     */
    private static String[] readLines(String name) {
        String s;
        try {
            s = new String(readBytes(name), "UTF-8");
        } catch (IOException e) {
            s = "";
        }
        Vector v = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) end = s.length();
            String line = s.substring(start, end);
            if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
            if (line.length() > 0 && line.charAt(0) != '#') v.addElement(line);
            start = end + 1;
        }
        String[] lines = new String[v.size()];
        v.copyInto(lines);
        return lines;
    }

    /**
     * The space-separated numbers of a frame table line.
     */
    private static int[] numbers(String line) {
        int[] v = new int[8];
        int n = 0;
        int start = 0;
        while (n < 8 && start < line.length()) {
            int end = line.indexOf(' ', start);
            if (end < 0) end = line.length();
            if (end > start) v[n++] = Integer.parseInt(line.substring(start, end));
            start = end + 1;
        }
        return v;
    }
}
