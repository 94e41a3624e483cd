import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Menu
{
    public static byte mode = 0;
    private static int viewHeight = Menu.screenHeight + 4;
    private static boolean dirty = false;
    private static int[] cameraPos = new int[4];
    private static boolean visible = true;
    private static boolean alive3 = false;
    private static byte moveStep = 1;
    private static byte[] slotKind = new byte[2];
    private static byte[] cellX = new byte[2];
    private static byte[] cellY = new byte[2];
    private static int[] animOffset = new int[2];
    private static boolean[] active2 = new boolean[2];
    private static boolean[] moved = new boolean[2];
    private static int[] markerCounter = new int[2];
    private static byte[] initialDir = new byte[2];
    private static int cursorY2;
    private static boolean busy4;
    private static boolean[] engaged = new boolean[2];
    private static final short[][] frameTable = {{116, 117, 116, 118}, {113, 114, 113, 115}, {107, 108, 107, 109},
            {110, 111, 110, 112}};
    private static final short[][] altFrameIds = {{162, 163, 162, 164}, {156, 157, 156, 158}, {153, 154, 153, 155},
            {159, 160, 159, 161}};
    private static byte[] cellIndex = new byte[2];
    private static int[] lives = new int[2];
    private static int[] cooldown = new int[2];
    private static int[] ammo = new int[2];
    private static final int[] baseDelays = {1600, 800, 800};
    private static short[] frameIds2 = {107, 110, 116, 113, 119, 120};
    private static byte subState;
    private static boolean suspended;
    private static int tickTime;
    public static int playTime = 0;
    public static boolean enabled = true;
    private static final int[] tileDelays = {-1, 86, 95, 123, 100, -1, -1, 270, 102, 144, -1, -1, 232, 120, 285, -1, -1, 850};
    private static final byte[] slotOrder = {0, 1, 2, 3, 4, 5, 30, 6, 7, 8, 9, 31, 10, 11, 12, 13, 14, 29};
    public static int[] currentPage = new int[2];
    public static ListItem activeItem = null;
    public static byte[][] tileMap = (byte[][]) null;
    private static byte[][] cellStates;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte levelType;
    private static int[] statValues = new int[34];
    private static int bulletCount;
    private static byte[] bulletState;
    private static int[] cellXs;
    private static int[] cellYs;
    private static byte[][] objectData;
    private static int dataCount;
    private static int bottomSlot;
    private static int markerRight;
    private static int statusX;
    private static int leftSlot;
    public static int redraw;
    /**
     * In each record, bytes 0 to 3 are x, y, width and height, and byte 4 holds flags with 0x2
     * marking the record active. Byte 7 is the kind, and later bytes depend on the kind.
     */
    private static byte[][] records;
    private static int recordCount;
    private static byte[] timerRows;
    private static byte[] switchRows;
    private static byte[] allyIdx;
    private static byte[] kindRows;
    private static int timerCount;
    private static int switchCount;
    private static int allyCount;
    private static int kindCount;
    /**
     * triggered is indexed by record row, not by position in the per-kind lists.
     */
    private static boolean[] triggered;
    private static final byte[] dirMasks;
    private static final byte[] codeLengths;
    private static final String[] labelNames;
    private static final int[] rankTextIds;
    private static boolean[] hintShown;
    private static byte[] hintX;
    private static byte[] hintY;
    private static byte[] hintDir;
    private static boolean[] hintOnHud;
    private static final short[] arrowFrames;
    private static ListItem[] menuItems;
    private static int listHeight;
    private static int maxItemWidth;
    private static int listTop;
    private static int listViewHeight;
    private static int scrollOffset;
    private static int maxScroll;
    private static int scrollOffset2;
    public static ListItem[][] menuQueue;
    public static byte[] queueArgs;
    public static byte[] queueModes;
    public static int pending;
    public static boolean busy;
    private static byte afterQueue;
    public static int animTick2;
    private static int introSprite;

    /**
     * This works in two passes: count rows per kind, then fill arrays of row numbers. Rows are
     * stored as bytes and read back with & 0xFF, so only rows 0 to 255 fit. Kind 16 goes to
     * timerRows, kinds 10 and 26 to allyIdx, kind 19 to switchRows, and kinds 12, 29, 10 and 19 to
     * kindRows, so one row can sit in two lists. An empty list stays null, and its count of 0
     * keeps every loop off it.
     */
    private static void buildTypeIndexes() {
        int ballCount = 0;
        int allyTotal = 0;
        int cellTotal = 0;
        int kindTotal = 0;
        for (int row = 0; row < recordCount; ++row) {
            final byte kind;
            if ((kind = records[row][7]) == 16) {
                ++allyTotal;
            }
            if (kind == 10 || kind == 26) {
                ++ballCount;
            }
            if (kind == 19) {
                ++cellTotal;
            }
            if (kind == 12 || kind == 29 || kind == 10 || kind == 19) {
                ++kindTotal;
            }
        }
        timerCount = allyTotal;
        allyCount = ballCount;
        switchCount = cellTotal;
        kindCount = kindTotal;
        timerRows = null;
        allyIdx = null;
        switchRows = null;
        kindRows = null;
        if (allyTotal > 0) {
            timerRows = new byte[allyTotal];
        }
        if (ballCount > 0) {
            allyIdx = new byte[ballCount];
        }
        if (cellTotal > 0) {
            switchRows = new byte[cellTotal];
        }
        if (kindTotal > 0) {
            kindRows = new byte[kindTotal];
        }
        int ballPos = 0;
        int allyPos = 0;
        int cellPos = 0;
        int kindPos = 0;
        for (int row = 0; row < recordCount; ++row) {
            final byte kind;
            if ((kind = records[row][7]) == 16) {
                timerRows[allyPos++] = (byte)row;
            }
            if (kind == 10 || kind == 26) {
                allyIdx[ballPos++] = (byte)row;
            }
            if (kind == 19) {
                switchRows[cellPos++] = (byte)row;
            }
            if (kind == 12 || kind == 29 || kind == 10 || kind == 19) {
                kindRows[kindPos++] = (byte)row;
            }
        }
    }

    /**
     * A non-negative codeLengths entry is the fixed length of the code at offset. Any negative
     * code other than 18 comes back unchanged. The code byte must be a valid non-negative index
     * into codeLengths.
     */
    private static int readCodeLength(final byte[] data, int offset) {
        final byte code = data[offset++];
        byte length;
        if ((length = GameState.codeLengths[code]) >= 0) {
            return length;
        }
        // code 18 has a variable length that depends on the following byte
        if (code == 18) {
            if (data[offset] == 0) {
                length = 2;
            }
            else if (data[offset] == 1) {
                length = 5;
            }
            else {
                length = 3;
            }
        }
        return length;
    }

    private static void advanceTimers(final int timeStep) {
        for (int i = 0; i < timerCount; ++i) {
            final int row = (GameState.timerRows[i] & 0xFF);
            byte flags;
            if (((flags = GameState.records[row][4]) & 0x2) != 0x0) {
                final byte[] rec = GameState.records[row];
                final int unused = 0;
                int timer;
                // Bytes 10 and 11 hold a big-endian countdown, e.g. 0x01 0x90 is 400. A zero count
                // is skipped here and never decremented.
                if ((timer = (rec[10] & 0xFF) << 8 | (0xFF & rec[11])) > 0) {
                    final int remaining = timer -= timeStep;
                    rec[10] = (byte)(remaining >> 8 & 0xFF);
                    rec[11] = (byte)(remaining & 0xFF);
                    // The negative remainder written above is discarded, since bytes 10 and 11 are
                    // reloaded from 8 and 9. Overshoot is not carried into the next period.
                    if (timer <= 0) {
                        // Expiry deactivates the row unless flag bit 0 is set and bit 7 is clear.
                        // The mask 0xFFFFFF80 catches bit 7 because the byte is sign-extended.
                        // Rows that stay active restart from the reload value below.
                        if ((flags & 0x1) == 0x0 || (flags & 0xFFFFFF80) != 0x0) {
                            final byte[] array = GameState.records[row];
                            final int n = 4;
                            array[n] &= 0xFFFFFFFD;
                        }
                        pushStack(row, (byte)(-1));
                        rec[10] = rec[8];
                        rec[11] = rec[9];
                    }
                }
            }
        }
    }

    private static void updateSwitches() {
        for (int i = 0; i < switchCount; ++i) {
            final int row = (GameState.switchRows[i] & 0xFF);
            if ((GameState.records[row][4] & 0x2) != 0x0) {
                final int state = occupantsAt(GameState.records[row][0], GameState.records[row][1]);
                // This fires only on a change: from triggered to state <= 0, or from untriggered
                // to state != 0. An unchanged cell does nothing.
                if ((!GameState.triggered[row] || state <= 0) && (GameState.triggered[row] || state != 0)) {
                    if (state == 0) {
                        GameState.triggered[row] = false;
                    }
                    else {
                        GameState.triggered[row] = true;
                    }
                    final byte x = GameState.records[row][8];
                    final byte y = GameState.records[row][9];
                    int tile;
                    // Byte 10 picks the tile pair: 0 gives 75 when empty and 76 when occupied,
                    // anything else gives 78 and 77.
                    if (GameState.records[row][10] == 0) {
                        if (state == 0) {
                            tile = 75;
                        }
                        else {
                            tile = 76;
                        }
                    }
                    else if (state == 0) {
                        tile = 78;
                    }
                    else {
                        tile = 77;
                    }
                    GameState.tileMap[y][x] = (byte)tile;
                    queueEvent(GameState.records[row][0], GameState.records[row][1]);
                    queueEvent(x, y);
                    pushStack(row, (byte)(-1));
                }
            }
        }
    }

    private static void updateTriggers() {
        for (int i = 0; i < allyCount; ++i) {
            final int row = (GameState.allyIdx[i] & 0xFF);
            byte flags;
            if (((flags = GameState.records[row][4]) & 0x2) != 0x0) {
                final byte[] rec;
                final byte x0 = (rec = GameState.records[row])[0];
                final byte y0 = rec[1];
                final byte w = rec[2];
                final byte h = rec[3];
                final byte kind = rec[7];
                int hit = 0;
                if (kind == 10) {
                    for (byte yy = y0; yy < y0 + h; ++yy) {
                        for (byte xx = x0; xx < x0 + w; ++xx) {
                            if (xx >= 0 && yy >= 0 && xx < GameState.mapWidth && yy < GameState.mapHeight) {
                                if (getTileIndex(xx, yy) >= 8) {
                                    hit = 1;
                                }
                                if (findGem(xx, yy) >= 0) {
                                    hit = 1;
                                }
                            }
                        }
                    }
                    for (int j = 0; j < GameState.dataCount; ++j) {
                        if (GameState.objectData[6][j] != 1) {
                            // Row 1 of objectData is x and row 0 is y. Objects whose row 6 is 1
                            // are not counted.
                            final byte ox = GameState.objectData[1][j];
                            final byte oy = GameState.objectData[0][j];
                            if (ox >= x0 && oy >= y0 && ox <= x0 + w - 1 && oy <= y0 + h - 1) {
                                hit = 1;
                            }
                        }
                    }
                    for (int j = 0; j < GameState.bulletCount; ++j) {
                        if (GameState.bulletState[j] == 0) {
                            // Bullet positions are 8.8 fixed-point pixels. Dividing by 12 and
                            // shifting by 8 gives the 12-pixel cell, e.g. 9216 / 12 = 768, and 768
                            // >> 8 = 3.
                            final int bx = GameState.cellXs[j] / 12 >> 8;
                            final int by = GameState.cellYs[j] / 12 >> 8;
                            if (bx >= x0 && by >= y0 && bx <= x0 + w - 1 && by <= y0 + h - 1) {
                                hit = 1;
                            }
                        }
                    }
                }
                byte slot = -1;
                // Both player slots are checked. When both stand in the area, slot ends up as
                // index 1. It stays -1 when only non-player things cause the hit.
                for (byte s = 0; s < 2; ++s) {
                    if (GameState.cellX[s] >= x0 && GameState.cellY[s] >= y0 && GameState.cellX[s] <= x0 + w - 1 && GameState.cellY[s] <= y0 + h - 1) {
                        hit = 1;
                        slot = s;
                    }
                }
                final byte tx = rec[8];
                final byte ty = rec[9];
                if (kind == 10 && hit == 0) {
                    byte active;
                    // With nothing in the area, a kind-10 row still counts as hit when its target
                    // cell holds a gem, or an object other than the two in cellIndex.
                    if ((active = findObject(tx, ty, -1)) >= 0 && GameState.cellIndex[0] != active && GameState.cellIndex[1] != active) {
                        hit = 1;
                    }
                    if (findGem(tx, ty) >= 0) {
                        hit = 1;
                    }
                }
                if (hit == 1) {
                    // Presses and releases are edge-triggered. triggered[row] makes the press run
                    // once per entry and the release once per exit, and unchanged rows skip the
                    // queueEvent below.
                    if (GameState.triggered[row]) {
                        continue;
                    }
                    GameState.triggered[row] = true;
                    pushStack(row, slot);
                    if (kind == 10) {
                        final int tile = (GameState.tileMap[ty][tx] & 0xFF);
                        // For kind 10, byte 10 is overwritten with the tile under the target so
                        // the release branch can put it back. 75 becomes 76, 78 becomes 77, and
                        // any other tile is cleared to 0.
                        rec[10] = (byte)tile;
                        int next;
                        if (tile == 75) {
                            next = 76;
                        }
                        else if (tile == 78) {
                            next = 77;
                        }
                        else {
                            next = 0;
                        }
                        GameState.tileMap[ty][tx] = (byte)next;
                    }
                    else {
                        // For other kinds, byte 10 is only read, choosing cell state 79 or 80.
                        if (rec[10] == 0) {
                            GameState.cellStates[ty][tx] = 79;
                        }
                        else {
                            GameState.cellStates[ty][tx] = 80;
                        }
                        if (GameState.levelType == 0) {
                            checkLevelComplete();
                        }
                    }
                }
                else {
                    if (!GameState.triggered[row]) {
                        continue;
                    }
                    GameState.triggered[row] = false;
                    if (kind == 10) {
                        GameState.tileMap[ty][tx] = rec[10];
                        // A player standing on the restored cell gets initialDir reset to moveStep
                        // and lives zeroed.
                        for (int j = 0; j < 2; ++j) {
                            if (GameState.cellX[j] == tx && GameState.cellY[j] == ty) {
                                GameState.initialDir[j] = GameState.moveStep;
                                GameState.lives[j] = 0;
                                GameState.redraw = 1;
                            }
                        }
                    }
                    else {
                        GameState.cellStates[ty][tx] = 0;
                    }
                }
                queueEvent(tx, ty);
            }
        }
    }

    /**
     * The level finishes only when every active allyIdx row other than kind 10 is triggered. With
     * no such rows it finishes at once.
     */
    private static void checkLevelComplete() {
        for (int i = 0; i < allyCount; ++i) {
            final int row = (GameState.allyIdx[i] & 0xFF);
            byte flags;
            byte kind;
            if (((flags = GameState.records[row][4]) & 0x2) != 0x0 && (kind = GameState.records[row][7]) != 10 && !GameState.triggered[row]) {
                return;
            }
        }
        finishLevel(33);
    }

    private static boolean applyAreaAt(final int x, final int y, final int dir, final int mode, final int kind) {
        boolean changed = false;
        for (int i = 0; i < recordCount; ++i) {
            byte flags;
            byte kind2;
            // This matches active records other than kinds 10, 19 and 16, and kind < 0 matches any
            // kind. Mode 1 needs flag bit 0x40; any other mode needs bit 0 of byte 5.
            if (((flags = GameState.records[i][4]) & 0x2) != 0x0 && (kind2 = GameState.records[i][7]) != 10 && kind2 != 19 && kind2 != 16 && (kind < 0 || kind == kind2) && (mode == 1 ? (flags & 0x40) != 0x0 : (GameState.records[i][5] & 0x1) != 0x0)) {
                final byte x2 = GameState.records[i][0];
                final byte y2 = GameState.records[i][1];
                final byte w = GameState.records[i][2];
                final byte h = GameState.records[i][3];
                // The area is inclusive, so x runs from x2 to x2 + w - 1. dir <= 0 ignores
                // direction; otherwise dirMasks[dir - 1] is tested against the flags. Every
                // matching record is pushed, not only the first.
                if (x >= x2 && y >= y2 && x <= x2 + w - 1 && y <= y2 + h - 1 && (dir <= 0 || (flags & GameState.dirMasks[dir - 1]) != 0x0)) {
                    pushStack(i, (byte)mode);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static void showStats() {
        final int rank = averageStars();
        // playTime is in milliseconds, and minutes holds the seconds left after whole hours.
        // Example: 3725000 ms is 3725 s, giving 1h; the remaining 125 s give 2m and 5s.
        final int totalSec = playTime / 1000;
        final int hours = totalSec / 3600;
        final int minutes = totalSec - hours * 60 * 60;
        final int rest = minutes / 60;
        final int seconds = minutes - rest * 60;
        final String timeText = new StringBuffer().append(hours).append("h ").append(rest).append("m ").append(seconds).append("s").toString();
        final String[] lines = new String[5];
        int n = 0;
        final String[] array = lines;
        final int n2 = n++;
        array[n2] = GameState.labelNames[rank];
        array[n++] = Assets.getText(GameState.rankTextIds[rank]);
        array[n++] = timeText;
        array[n++] = new StringBuffer().append("").append(cursorY2).toString();
        array[n++] = new StringBuffer().append("").append(animTick2).toString();
        // The summary page and page 97 are always added. Lower ranks add more pages, so rank 0
        // gets all five extras and rank 5 gets none.
        addTextPage(84, array, -1);
        addTextPage(97, null, -1);
        if (rank < 5) {
            addTextPage(93, null, -1);
        }
        if (rank < 4) {
            addTextPage(94, null, -1);
        }
        if (rank < 3) {
            addTextPage(91, null, -1);
        }
        if (rank < 2) {
            addTextPage(92, null, -1);
        }
        if (rank < 1) {
            addTextPage(95, null, -1);
        }
    }

    private static int starsFor(final int i) {
        final int value = GameState.statValues[GameState.slotOrder[i]];
        int delay;
        // tileDelays and slotOrder are parallel arrays of 18 entries. A threshold below 10 is
        // unrated and scores 5. Every rated threshold is at least 10, so delay / 10 is never zero.
        if ((delay = GameState.tileDelays[i]) < 10) {
            return 5;
        }
        if (value < delay) {
            return 0;
        }
        int stars;
        // A value at the threshold earns one star, plus one per tenth of the threshold above it,
        // capped at 5. Example: threshold 100 and value 130 give 30 / 10 + 1 = 4.
        if ((stars = (value - delay) / (delay / 10) + 1) > 5) {
            stars = 5;
        }
        return stars;
    }

    private static int averageStars() {
        int total = 0;
        int count = 0;
        for (int i = 0; i < GameState.slotOrder.length; ++i) {
            if (GameState.tileDelays[i] >= 0) {
                total += starsFor(i);
                ++count;
            }
        }
        int avg;
        // The average is rounded half up over the rated entries only. Eleven entries are rated, so
        // count is never zero. Example: 38 stars give (38 + 5) / 11 = 3. The result, 0 to 5,
        // indexes labelNames and rankTextIds.
        if ((avg = (total + (count >> 1)) / count) > 5) {
            avg = 5;
        }
        return avg;
    }

    private static void drawSprites(final Graphics graphics, final boolean overlay) {
        for (int i = 0; i < GameState.hintShown.length; ++i) {
            if (GameState.hintShown[i]) {
                int x;
                int y;
                byte dir;
                int mode;
                // World hints draw only in the non-overlay pass. They are clipped to the play view
                // and placed relative to the camera centre, 6 px back from the cell's 12-pixel
                // origin.
                if (!GameState.hintOnHud[i] && !overlay) {
                    x = GameState.hintX[i] * 12 - 6 - GameState.cameraPos[0] + (Menu.screenWidth >> 1);
                    y = GameState.hintY[i] * 12 - 6 - GameState.cameraPos[1] + (GameState.viewHeight >> 1);
                    dir = GameState.hintDir[i];
                    mode = 0;
                    graphics.setClip(0, 0, Menu.screenWidth, GameState.viewHeight);
                }
                else {
                    if (!GameState.hintOnHud[i] || !overlay) {
                        continue;
                    }
                    // HUD hints draw only in the overlay pass and always point up. hintX picks the
                    // HUD anchor, with 3 or more meaning bottomSlot. redraw is forced on every
                    // such pass.
                    GameState.redraw = 1;
                    final byte kind = GameState.hintX[i];
                    y = GameState.viewHeight;
                    if (kind == 0) {
                        x = GameState.leftSlot;
                    }
                    else if (kind == 1) {
                        x = GameState.statusX + Assets.frameInfo(302, 2) * 2;
                    }
                    else if (kind == 2) {
                        x = GameState.markerRight;
                    }
                    else {
                        x = GameState.bottomSlot;
                    }
                    dir = 2;
                    mode = 1;
                    graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
                }
                int step;
                // The bounce offset rises from 0 to 10 and falls back every 1000 units of
                // tickTime, e.g. 750 gives 15, folded to 5.
                if ((step = GameState.tickTime * 1 / 50 % 20) > 10) {
                    step = 10 - (step - 10);
                }
                int dx = 0;
                int dy = 0;
                // Directions are 1 left, 2 up, 3 right and 4 down. arrowFrames is indexed by dir -
                // 1, so dir must be 1 to 4.
                if (dir == 3) {
                    dx = 1;
                }
                else if (dir == 1) {
                    dx = -1;
                }
                else if (dir == 4) {
                    dy = 1;
                }
                else if (dir == 2) {
                    dy = -1;
                }
                final int px = x + dx * step;
                final int py = y + dy * step;
                if (mode == 0) {
                    Assets.drawSprite(px, py, GameState.arrowFrames[dir - 1], graphics);
                }
                else {
                    drawFrames(px, py, GameState.arrowFrames[dir - 1], graphics);
                }
            }
        }
    }

    private static void openMenu(final ListItem[] items, int startY) {
        int maxWidth = 0;
        int totalHeight = 0;
        // Rows are spaced 2 px apart. The trailing gap is removed afterwards, so an empty list
        // yields -2.
        for (int i = 0; i < items.length; ++i) {
            if (maxWidth < items[i].width) {
                maxWidth = items[i].width;
            }
            totalHeight += items[i].height + 2;
        }
        totalHeight -= 2;
        final Font font;
        final int rowHeight = (font = Font.getFont(32, 0, 0)).getHeight() + 4;
        // startY is capped so that two medium-font rows plus 8 px still fit below it.
        if (startY + 8 > Menu.screenHeight - rowHeight * 2) {
            startY = Menu.screenHeight - rowHeight * 2 - 8;
        }
        GameState.menuItems = items;
        // startY becomes the visible height of the list, not a position.
        GameState.listHeight = startY;
        GameState.maxItemWidth = maxWidth;
        GameState.listTop = 0;
        GameState.listViewHeight = startY;
        final int padTop = Assets.frameInfo(344, 3) + 2;
        final int padBottom = Assets.frameInfo(345, 3) + 2;
        // When the items are taller than the view, the arrow sprites' heights plus 2 px each are
        // reserved above and below. The scroll range is then the overflow.
        if (totalHeight > GameState.listViewHeight) {
            final int n = GameState.listTop;
            GameState.listTop = n + padTop;
            GameState.listViewHeight -= padTop + padBottom;
            GameState.maxScroll = totalHeight - GameState.listViewHeight;
        }
        else {
            GameState.maxScroll = 0;
        }
        GameState.scrollOffset = 0;
        GameFlow.updateHud();
        GameState.enabled = false;
        GameState.redraw = 1;
    }

    public final void scrollDown() {
        // Scrolling moves 20 px per step, clamped to 0..maxScroll.
        GameState.scrollOffset += 20;
        if (GameState.scrollOffset > GameState.maxScroll) {
            GameState.scrollOffset = GameState.maxScroll;
        }
    }

    public final void scrollUp() {
        GameState.scrollOffset -= 20;
        if (GameState.scrollOffset < 0) {
            GameState.scrollOffset = 0;
        }
    }

    private static void drawMenu(final Graphics graphics, final int x, final int y, final boolean plain) {
        // The plain pass, used for the outline, skips scroll arrows, selection colours and icon
        // frames. Each arrow shows only when scrolling is possible in its direction.
        graphics.setClip(x - 1, y, GameState.maxItemWidth + 2, GameState.listHeight);
        if (!plain && GameState.maxScroll > 0) {
            if (GameState.scrollOffset > 0) {
                Assets.drawSprite(x + (GameState.maxItemWidth >> 1) + Assets.frameInfo(344, 4) - (Assets.frameInfo(344, 2) >> 1), y + Assets.frameInfo(344, 5), 344, graphics);
            }
            if (GameState.scrollOffset < GameState.maxScroll) {
                Assets.drawSprite(x + (GameState.maxItemWidth >> 1) + Assets.frameInfo(345, 4) - (Assets.frameInfo(345, 2) >> 1), y + GameState.listHeight - Assets.frameInfo(345, 5) - Assets.frameInfo(345, 3), 345, graphics);
            }
        }
        graphics.setClip(x - 1, y + GameState.listTop, GameState.maxItemWidth + 2, GameState.listViewHeight + 1);
        int rowY = y + GameState.listTop + 1;
        for (int i = 0; i < GameState.menuItems.length; ++i) {
            ListItem item;
            int itemX;
            if (((item = GameState.menuItems[i]).flags & 0x2) != 0x0) {
                itemX = x + (GameState.maxItemWidth - item.width >> 1);
            }
            else {
                itemX = x;
            }
            // The first item is never coloured here and keeps the caller's colour. Item i is
            // highlighted when i - 1 equals scrollOffset2.
            if (!plain && i > 0) {
                if (i - 1 == GameState.scrollOffset2) {
                    Assets.drawSprite(itemX, rowY - GameState.scrollOffset + 1 + (item.height >> 1), 351, graphics);
                    graphics.setColor(16777215);
                }
                else {
                    graphics.setColor(8421504);
                }
            }
            int iconW = 0;
            int iconH = 0;
            int iconX2 = 0;
            short iconSpriteH = 0;
            int iconDrawX = 0;
            int iconDrawY = 0;
            int savedColor = 0;
            // A black box is filled behind the icon before the item paints. Then a frame is drawn
            // around it from sprites 347 on top, 349 left, 348 bottom and 350 right.
            if (!plain && item.iconIds != null) {
                savedColor = graphics.getColor();
                final short[] ss;
                final short ox = (ss = Assets.frames[item.iconIds[0]])[4];
                final short oy = ss[5];
                iconW = ss[2];
                iconSpriteH = ss[3];
                iconDrawX = itemX + item.x - ox;
                iconDrawY = rowY - GameState.scrollOffset + item.y - oy - 1;
                graphics.setColor(0);
                graphics.setClip(iconDrawX - 1, iconDrawY - 1, iconW + 4, iconSpriteH + 5);
                graphics.fillRect(iconDrawX - 1, iconDrawY - 1, iconW + 4, iconSpriteH + 5);
                graphics.setColor(savedColor);
                graphics.setClip(x - 1, y + GameState.listTop, GameState.maxItemWidth + 2, GameState.listViewHeight + 1);
            }
            item.paint(graphics, itemX, rowY - GameState.scrollOffset);
            if (!plain && item.iconIds != null) {
                --iconDrawX;
                iconW += 2;
                int clipY = iconDrawY;
                int clipH = iconSpriteH;
                final int top;
                // The icon frame is cut off at the top of the list area, and it is skipped when it
                // starts at or above y 0.
                if ((top = y + GameState.listTop - 2) > clipY) {
                    clipH -= top - clipY;
                    clipY = top;
                }
                if (clipY > 0) {
                    graphics.setClip(iconDrawX - 2, clipY - 2, iconW + 4, clipH + 1 + 4);
                    final short hStep = Assets.frames[347][2];
                    final short vStep = Assets.frames[350][3];
                    for (int k = 0; k < iconW; k += hStep) {
                        Assets.drawSprite(iconDrawX + k, iconDrawY, 347, graphics);
                    }
                    for (int k = 0; k < iconSpriteH; k += vStep) {
                        Assets.drawSprite(iconDrawX, iconDrawY + k, 349, graphics);
                    }
                    for (int k = 0; k < iconW; k += hStep) {
                        Assets.drawSprite(iconDrawX + k, iconDrawY + iconSpriteH + 2, 348, graphics);
                    }
                    for (int k = 0; k < iconSpriteH; k += vStep) {
                        Assets.drawSprite(iconDrawX + iconW, iconDrawY + k, 350, graphics);
                    }
                    graphics.setClip(x - 1, y + GameState.listTop, GameState.maxItemWidth + 2, GameState.listViewHeight + 1);
                }
                graphics.setColor(savedColor);
            }
            rowY += item.height + 2;
        }
    }

    private static void drawPanel(final Graphics graphics) {
        // The panel is centred horizontally with a 4 px margin on each side of the list.
        final int x = (Menu.screenWidth - GameState.maxItemWidth >> 1) - 4;
        int y;
        if (GameState.mode == 1) {
            y = (GameState.viewHeight - GameState.listHeight >> 1) - 4;
        }
        else if (GameState.mode == 3 && GameState.introSprite >= 0) {
            y = 76;
        }
        else {
            y = (Menu.screenHeight - GameState.listHeight >> 1) - 4;
        }
        // Mode 3 has no outline.
        if (GameState.mode != 3) {
            graphics.setClip(x, y, GameState.maxItemWidth + 8, GameState.listHeight + 8);
            graphics.setColor(0);
            // dark outline drawn at the diagonal offsets
            for (int dy = -1; dy < 2; ++dy) {
                for (int dx = -1; dx < 2; ++dx) {
                    if (dx != 0 && dy != 0) {
                        drawMenu(graphics, x + 4 + dx, y + 4 + dy, true);
                    }
                }
            }
        }
        graphics.setColor(16777215);
        drawMenu(graphics, x + 4, y + 4, false);
        // drawMenu leaves its list clip set, so the full-screen clip is restored here.
        graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
    }

    public static final void popQueue() {
        if (GameState.pending > 0) {
            int i = 0;
            // A single-item menu pushes nothing. With more items, scrollOffset2 selects one of the
            // front entry's two argument bytes, which is pushed with its mode.
            if (GameState.menuItems.length > 1) {
                pushStack(GameState.queueArgs[GameState.scrollOffset2], GameState.queueModes[0]);
            }
            // Entries shift down by one. menuQueue and queueModes use one slot per entry, while
            // queueArgs uses two.
            while (i < GameState.pending - 1) {
                GameState.menuQueue[i] = GameState.menuQueue[i + 1];
                GameState.queueArgs[i * 2] = GameState.queueArgs[(i + 1) * 2];
                GameState.queueArgs[i * 2 + 1] = GameState.queueArgs[(i + 1) * 2 + 1];
                GameState.queueModes[i] = GameState.queueModes[i + 1];
                ++i;
            }
            while (i < GameState.menuQueue.length) {
                GameState.menuQueue[i] = null;
                ++i;
            }
            --GameState.pending;
            // If entries remain, the next one starts scrolled to the top. Otherwise busy,
            // suspended and enabled are restored, and the afterQueue action runs once before being
            // reset to -1.
            if (GameState.pending > 0) {
                resetScroll();
                return;
            }
            GameState.busy = false;
            suspended = false;
            GameState.redraw = 1;
            GameFlow.updateHud();
            GameState.enabled = true;
            if (GameState.afterQueue == 0) {
                setState((byte)5);
            }
            if (GameState.afterQueue == 1) {
                resetSlots();
            }
            GameState.afterQueue = -1;
        }
    }
}
