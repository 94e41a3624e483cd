/*
 * Holds the board state in static fields for two sides, indexed 0 and 1, and works on it through
 * static methods. resetGame puts the per-side arrays and shared flags into their start states.
 * After that, updateCountdown advances each side's hit, hazard and defeat timers on each call,
 * costing lives and calling startRound as they run out. Blocks are stored column-wise in bgBlocks,
 * moved with units by setUnitPosition, looked up by position and drawn through Menu icons with a
 * phase taken from animTick. castRay spreads weights from an origin into heatMap and a caller's
 * grid, recordEdge keeps a packed byte log without duplicates, and startLevel queues result
 * messages into menuGroups before saving.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Board extends Component {

    private static final int[] FRAME_INDEXES;
    private static final int[] MAX_DELAYS;
    private static final short[] FRAME_DELAYS;
    private static final int[] COLOR_TABLE;
    private static final int[] LABEL_IDS;
    private static final byte[] COMMAND_SIZES;
    private static final byte[][][] LAYER_DATA;
    private static final short[][] ANIM_FRAMES;
    private static final short[][] WAVE_OFFSETS;
    private static final byte[][] ANIM_TABLE;
    private static final short[] PATH_TABLE;
    private static final short[] MOB_ICONS;
    private static final short[] BOSS_ICONS;
    private static final short[] ALTERNATE_ICONS;

    private static final int[] RESUME_DELAYS;
    private static final int[] MIN_DELAYS;
    private static final short[] COUNT_TABLE;
    private static byte[] objectTypes;
    private static boolean hasEvents;
    private static byte pendingAction;
    private static byte bufferStep;
    private static boolean isReady;
    private static byte cameraFocus;
    private static int objectCount;
    private static boolean bossFlag;
    private static byte cameraMode;
    private static boolean followPath;
    private static boolean ammoFlag;
    private static int buildCount;
    private static byte[] buildOrder;
    private static byte[] switchScripts;
    private static int blockCount;
    /**
     * Packed entry list used by recordEdge; bestCount is the number of bytes in use.
     */
    private static byte[] bonusBytes;
    private static short[] iconSprites;
    private static boolean[] seenFlags;
    private static boolean[] enabledFlags;
    private static Menu activeMenu;
    private static boolean[] unitAlive;
    /**
     * Weights added by castRay, indexed in a window centred on the ray origin's grid cell.
     */
    private static short[][] heatMap;
    private static boolean[] activeFlags;
    /**
     * Per-side positions in 24.8 fixed point with 12 pixels per cell, as written by
     * setUnitPosition.
     */
    private static int[] playerPixelX;
    private static boolean loadFailed;
    private static boolean[] buildPending;
    private static byte[] anchorBaseX;
    private static int[] playerPixelY;
    /**
     * Indexed as bgBlocks[row][block]. setUnitPosition writes a unit's y to row 0 and x to row 1.
     * Row 4 is a frame number counted from 1, row 5 is a kind where zero and nonzero pick
     * different sprites, and row 6 is a type.
     */
    private static byte[][] bgBlocks;
    private static byte[][] actorData;
    private static byte[] anchorBaseY;
    private static byte[] unitFacing;
    private static boolean[] buttonDown;
    private static byte[] entityTypeB;
    private static boolean flagSpecial;
    private static byte[] carriedBlock;
    private static byte[] heldUnit;
    private static int[] unitLives;
    /**
     * hazardTimers, hitTimers and defeatTimers each hold one entry per side.
     */
    private static int[] hazardTimers;
    private static boolean frozen;
    private static int[] hitTimers;
    private static boolean bigPanelOpen;
    private static int[] defeatTimers;
    private static byte mapCols;
    private static int moveCount;
    private static byte mapHeight;
    private static byte finishFlag;
    private static int animTick;
    private static byte[] cellFlagsTable;
    private static int introCount;
    private static boolean flagE;
    private static byte[] objectCols;
    private static int frameCounter;
    private static boolean flagF;
    private static byte[] objectRows;
    private static int[] levelRecords;
    private static byte[] buildActive;
    private static int comboMaxCount;
    private static int flashTime;
    private static int flashCount;
    private static int autoCountdown;
    private static int buildingCount;
    private static int switchScriptCount;
    private static int effectCount;
    private static int bestCount;
    public static Menu[] menus;
    public static Menu[][] menuGroups;
    public static Menu menu;
    public static byte activeState;
    public static boolean busyFlag;
    public static int inputBits;
    public static byte[][] cellValues;
    public static byte defaultAction;
    public static int startLives;
    public static byte gameMode;
    public static byte levelIndex;
    public static int currentLevel;
    public static int flashTimer;
    public static int menuCount;
    public static int resultCode;

    /**
     * finishFlag picks the closing step. A value of 1 queues message 134, 0 queues message 73, and
     * any other value calls initTurn instead of queuing a message. The call then arms
     * pendingAction and autoCountdown, clears busyFlag and ends with saveState, after the record
     * below has been clamped.
     */
    private static void startLevel(int countdown) {
        if (finishFlag == 1) {
            addMenuItem(134, null, -1);
        } else if (finishFlag != 0) {
            initTurn();
        } else {
            addMenuItem(73, null, -1);
        }
        pendingAction = 1;
        autoCountdown = countdown;
        // Clamped so the stored value never exceeds moveCount.
        if (levelRecords[currentLevel] > moveCount) {
            levelRecords[currentLevel] = moveCount;
        }
        if (finishFlag != 2) {
            if (0 != 0) {
                resultCode = -1;
                Menu.post(9, null);
            }
        }
        busyFlag = false;
        saveState();
    }

    /**
     * Builds a one-item group whose text is either formatted from textId with texts or looked up
     * plainly, with a width of the screen width less 16. A negative color selects the
     * three-argument Menu constructor with 2 as its last argument, instead of passing a colour.
     */
    private static void addMenuItem(int textId, String[] texts, int color) {
        String text = texts != null ? Menu.formatText(textId, texts) : Menu.getText(textId);
        Menu[] items = new Menu[1];
        if (color >= 0) {
            items[0] = new Menu(text, Component.screenWidth - 16, 0, color);
        } else {
            items[0] = new Menu(text, Component.screenWidth - 16, 2);
        }
        menuGroups[menuCount] = items;
        // Once the last slot is reached, menuCount stops, and later items overwrite that slot.
        if (menuCount < menuGroups.length - 1) {
            menuCount++;
            return;
        }
    }

    private static void drawCell(int x, int y, int index, Graphics graphics, boolean animate) {
        short sprite = -1;
        byte kind = bgBlocks[5][index];
        byte type = bgBlocks[6][index];
        // Types 0 and 4 index PATH_TABLE or MOB_ICONS with this value, so row 4 must be at least 1
        // for those blocks.
        int frameIdx = bgBlocks[4][index] - 1;
        short[] extraSprites = null;
        int extra = 0;
        // A nonzero kind draws per-frame or animated sprites, and a zero kind draws one fixed icon
        // per type. Types other than 0, 2, 3 and 4 leave sprite at -1, and nothing is drawn.
        if (kind != 0) {
            switch (type) {
            case 0:
                sprite = PATH_TABLE[frameIdx];
                break;
            case 2:
                extra = 100;
                extraSprites = BOSS_ICONS;
                sprite = 73;
                break;
            case 3:
                extra = 100;
                extraSprites = ALTERNATE_ICONS;
                sprite = 74;
                break;
            case 4:
                sprite = MOB_ICONS[frameIdx];
                break;
            }
        } else {
            switch (type) {
            case 0:
                sprite = 72;
                break;
            case 2:
                sprite = 73;
                break;
            case 3:
                sprite = 74;
                break;
            case 4:
                sprite = MOB_ICONS[frameIdx];
                break;
            }
        }
        if (sprite >= 0) {
            Menu.drawIcon(x, y, sprite, graphics);
            if (extraSprites != null) {
                // Period 100 with an offset of index * 100 shifts each block's animation by its
                // own index, so block 2 runs two frames ahead of block 0.
                drawAnimatedSprite(x, y, extraSprites, extra, index * 100, graphics, animate);
            }
        }
    }

    /**
     * A non-negative id must appear in COUNT_TABLE, or the lookup fails with -1; a negative id
     * skips that check. The cell (x, y) is then compared with columns 8 and 9 of the actor rows
     * listed in switchScripts and then in buildOrder, giving 7 or 24 for the first hit.
     */
    private static int findMatchingIndex(int id, int x, int y) {
        if (id >= 0) {
            int k = 0;
            while (k < COUNT_TABLE.length) {
                if (id == COUNT_TABLE[k]) {
                    break;
                }
                ++k;
            }
            if (k == COUNT_TABLE.length) {
                return -1;
            }
        }
        // A match in the switchScripts list takes priority over one in the buildOrder list.
        for (int k = 0; k < switchScriptCount; ++k) {
            // List entries are read as unsigned, so slot numbers 128 to 255 work.
            int slot = switchScripts[k] & 255;
            if (x != actorData[slot][8] || y != actorData[slot][9]) {
                continue;
            }
            return 7;
        }
        for (int k = 0; k < buildingCount; ++k) {
            int slot = buildOrder[k] & 255;
            if (x != actorData[slot][8] || y != actorData[slot][9]) {
                continue;
            }
            return 24;
        }
        return -1;
    }

    /**
     * Returns the first block index whose row 1 equals layer, whose row 0 equals x and, unless
     * type is -1, whose row 6 equals type. setUnitPosition stores a unit's x in row 1, so layer is
     * compared with that stored x.
     */
    private static byte findCellIndex(int layer, int x, int type) {
        for (byte i = 0; i < blockCount; ++i) {
            // Type -1 matches any type. The index is a byte, so this only works while blockCount
            // is at most 127.
            if (type != -1 && type != bgBlocks[6][i] || bgBlocks[1][i] != layer || bgBlocks[0][i] != x) {
                continue;
            }
            return i;
        }
        return -1;
    }

    private static void setUnitPosition(int x, int y, int unit) {
        // Cell x 3 gives 36 pixels, stored as 9216.
        playerPixelX[unit] = x * 12 << 8;
        playerPixelY[unit] = y * 12 << 8;
        // Called only after both pixel fields hold the new values.
        updateCellCoords(unit);
        // A carried block moves to the same cell. Its row 4 takes the unit's facing only if that
        // row is nonzero, so a block with no frame number keeps none.
        if (carriedBlock[unit] != -1) {
            bgBlocks[1][carriedBlock[unit]] = (byte) x;
            bgBlocks[0][carriedBlock[unit]] = (byte) y;
            if (bgBlocks[4][carriedBlock[unit]] != 0) {
                bgBlocks[4][carriedBlock[unit]] = unitFacing[unit];
            }
        }
        flashTimer = 1;
        loadFailed = true;
    }

    /**
     * Advances one side's timers by delta ticks. The hit timer runs in every state. While
     * defeatTimers is negative the hazard countdown runs; otherwise only the defeat timer counts
     * up.
     */
    private static void updateCountdown(int delta, int side) {
        if (hitTimers[side] >= 0) {
            hitTimers[side] += delta;
            // hitTimers counts up from 0 and returns to idle (-1) after iconSprites.length * 100
            // ticks.
            if (hitTimers[side] >= iconSprites.length * 100) {
                hitTimers[side] = -1;
            }
        }
        if (defeatTimers[side] < 0) {
            // hazardTimers states: -2 parked, -1 waiting for a random delay, 0 or more counting
            // down. Side 0 parks while the height at its anchor is above 0, and side 1 parks while
            // it is 0.
            int flag = heightAt(anchorBaseX[side], anchorBaseY[side]) > 0 ? 1 : 0;
            if (side == 0 && flag == 1 || side == 1 && flag == 0) {
                // Only a running countdown is parked. A timer at -1 stays at -1 and draws a fresh
                // delay once it is unparked.
                if (hazardTimers[side] < 0) {
                    return;
                }
                hazardTimers[side] = -2;
                return;
            }
            if (hazardTimers[side] == -2) {
                // A resumed timer takes the level's resume delay and, falling through, already
                // loses delta in this call: a delay of 500 with delta 20 leaves 480.
                hazardTimers[side] = RESUME_DELAYS[levelIndex];
            }
            if (hazardTimers[side] == -1) {
                // Delay is drawn from MIN_DELAYS[level] up to but excluding
                // MAX_DELAYS[level]. The upper value must be larger, or the modulo fails. The
                // >>> 1 keeps the random value non-negative.
                int rnd = (nextRandom() >>> 1) % (MAX_DELAYS[levelIndex] - MIN_DELAYS[levelIndex]);
                hazardTimers[side] = MIN_DELAYS[levelIndex] + rnd;
                // Picking the delay uses up this call, and counting starts on the next one.
                return;
            }
            hazardTimers[side] -= delta;
            if (hazardTimers[side] < 0) {
                hazardTimers[side] = -1;
                // Mode 1 level 2 does not cost a life when the countdown expires.
                if (gameMode != 1 || levelIndex != 2) {
                    unitLives[side] -= 1;
                }
                // Expiry records the side in comboMaxCount, starts a flash with flashCount 7 and
                // restarts that side's hit timer at 0.
                comboMaxCount = side;
                flashTime = 0;
                flashCount = 7;
                hitTimers[side] = 0;
                flashTimer = 1;
                return;
            }
        } else {
            // startRound runs once, on the call that carries the defeat timer across 1200.
            if (defeatTimers[side] < 1200 && defeatTimers[side] + delta >= 1200) {
                startRound(false);
            }
            defeatTimers[side] += delta;
        }
    }

    /**
     * Reads levelIndex and defaultAction, so those must be set before the call.
     */
    public static final void resetGame(int mode) {
        frozen = false;
        inputBits = 0;
        moveCount = 0;
        // Levels 0 and 1 start with 4, all others with 1. The value also seeds each side's
        // unitLives below.
        startLives = levelIndex == 0 ? 4 : (levelIndex != 1 ? 1 : 4);
        int i = 0;
        while (i < 2) {
            unitFacing[i] = 2;
            seenFlags[i] = false;
            enabledFlags[i] = false;
            activeFlags[i] = false;
            unitAlive[i] = true;
            entityTypeB[i] = 0;
            unitLives[i] = startLives;
            // -1 marks no carried block and no held unit; setUnitPosition leaves blocks alone
            // while carriedBlock is -1.
            carriedBlock[i] = -1;
            heldUnit[i] = -1;
            buildPending[i] = false;
            // Hazard countdowns start parked, hit timers idle and defeat timers not started,
            // matching the states that updateCountdown tests.
            hazardTimers[i] = -2;
            hitTimers[i] = -1;
            defeatTimers[i] = -1;
            ++i;
        }
        bigPanelOpen = false;
        cameraMode = 0;
        frameCounter = 0;
        bufferStep = 0;
        cameraFocus = 3;
        followPath = false;
        bossFlag = false;
        pendingAction = (byte) -1;
        buildCount = 32;
        i = 0;
        // Only the first eight buildActive entries are cleared.
        while (i < 8) {
            buildActive[i] = 0;
            ++i;
        }
        i = 0;
        while (i < buttonDown.length) {
            buttonDown[i] = false;
            ++i;
        }
        effectCount = 0;
        isReady = true;
        hasEvents = true;
        flagE = flagF = flagSpecial = false;
        animTick = 0;
        activeMenu = null;
        introCount = -1;
        activeState = defaultAction;
        autoCountdown = -1;
        ammoFlag = false;
    }

    /**
     * Draws a base icon that alternates between two images on odd and even frames, then each
     * sprite of the set shifted by that frame's x offsets. sprites must hold at least one entry,
     * and period must be nonzero whenever animate is true.
     */
    private static void drawAnimatedSprite(int x, int y, short[] sprites, int period, int offset, Graphics graphics, boolean animate) {
        int t = offset + animTick;
        // Frame advances every period ticks and wraps over WAVE_OFFSETS's rows. offset shifts the
        // phase. Example: period 100, offset 300, animTick 50 gives t=350 and frame 3 % rows. With
        // animate off, frame 0 is always drawn.
        int frame = animate ? t / period % WAVE_OFFSETS.length : 0;
        // A set beginning with sprite 79 uses base icons 77 and 78; any other set uses 82 and 83.
        if (sprites[0] == 79) {
            if (frame % 2 == 1) {
                Menu.drawIcon(x, y, 77, graphics);
            } else {
                Menu.drawIcon(x, y, 78, graphics);
            }
        } else if (frame % 2 == 1) {
            Menu.drawIcon(x, y, 82, graphics);
        } else {
            Menu.drawIcon(x, y, 83, graphics);
        }
        for (int i = 0; i < sprites.length; ++i) {
            // Each row of WAVE_OFFSETS must have at least sprites.length x offsets.
            Menu.drawIcon(x + WAVE_OFFSETS[frame][i], y, sprites[i], graphics);
        }
    }

    /**
     * Keeps bonusBytes as a packed list so that a tag and position hold at most one matching
     * record. An entry is a header, then a position byte read as 0 to 255, then one extra byte for
     * kind 3 or two for kind 2. The walk skips each entry by 1 + COMMAND_SIZES[kind], so to stay
     * aligned with what the append writes, those sizes must be 1 for kinds 0 and 1, 3 for kind 2
     * and 2 for kind 3.
     */
    private static void recordEdge(byte kind, int position, byte tag, byte data1, byte data2) {
        byte[] data = bonusBytes;
        int count = bestCount;
        byte entryKind;
        // each entry starts with a header byte: kind in bits 5-7, tag in bits 0-4
        for (int idx = 0; idx < count; idx += 1 + COMMAND_SIZES[entryKind]) {
            byte head = data[idx + 0];
            entryKind = (byte) (head >>> 5 & 7);
            // Entries with another tag are never compared.
            if ((byte) (head & 31) == tag) {
                // Kinds 0 and 1 cancel. Meeting the opposite kind at the same position deletes
                // that two-byte entry by shifting the rest down, and nothing is added. Example: a
                // kind 0 entry at byte 0 followed by one two-byte entry, count 4, plus a matching
                // kind 1 call, moves bytes 2 and 3 to the front and leaves bestCount at 2.
                if ((data[idx + 1] & 255) == position && (entryKind == 0 && kind == 1 || entryKind == 1 && kind == 0)) {
                    int j = idx + 2;
                    while (j < count) {
                        data[idx++] = data[j++];
                    }
                    bestCount -= 2;
                    return;
                }
                // A kind 3 entry at the same position keeps its place, and only its data byte is
                // replaced.
                if ((data[idx + 1] & 255) == position && kind == entryKind && kind == 3) {
                    data[idx + 2] = data1;
                    return;
                }
                // A kind 2 entry with the same two data bytes is moved to the new position instead
                // of another being added.
                if (kind == entryKind && kind == 2 && data[idx + 2] == data1 && data[idx + 3] == data2) {
                    data[idx + 1] = (byte) position;
                    return;
                }
                if (entryKind != kind || (data[idx + 1] & 255) != position) continue;
                // A repeat of the same kind 0 or 1 at the same position is ignored.
                if (kind == 0 || kind == 1) {
                    return;
                }
                if (kind == 2) {
                    if (data[idx + 2] == data1 && data[idx + 3] == data2) {
                        return;
                    }
                    continue;
                }
                if (kind != 3 || data[idx + 2] != data1) continue;
                return;
            }
        }
        // Kind goes into bits 5-7, so tag must be 0 to 31. There is no length check, so bonusBytes
        // must have room for up to four more bytes. Example: kind 2, tag 3, position 5 and data 7
        // and 9 at count 0 write 67, 5, 7, 9 and set bestCount to 4.
        data[count] = (byte) (kind << 5 | tag);
        int pos = count + 1;
        data[pos] = (byte) position;
        int end = pos + 1;
        if (kind != 2) {
            if (kind == 3) {
                data[end] = data1;
                end++;
            }
        } else {
            data[end] = data1;
            int next = end + 1;
            data[next] = data2;
            end = next + 1;
        }
        bestCount = end;
    }

    /**
     * Draws icon, count, separator sprite 154 and max on one row, leaving a one-pixel gap after
     * the icon. The x returned by drawNumber places the separator.
     */
    private static void drawCounter(int cx, int y, int icon, int count, int max, Graphics graphics) {
        int glyphW = Menu.getIconWidth(153, 2);
        // Width assumes two one-digit numbers plus the separator, each glyphW wide; each number
        // above 9 adds one glyph. Example: glyphW 6, iconWidth 10 gives total 29 and x = cx - (14 -
        // 5) = cx - 9.
        int digits = 3;
        if (count > 9) {
            ++digits;
        }
        if (max > 9) {
            ++digits;
        }
        int iconWidth = Menu.getIconWidth(icon, 2);
        int x = cx - ((glyphW * digits + iconWidth + 1 >> 1) - (iconWidth >> 1));
        drawSprite(x, y, icon, graphics);
        int nextX = drawNumber(x + (iconWidth + 1), y, count, graphics);
        drawSprite(nextX, y, 154, graphics);
        drawNumber(nextX + glyphW, y, max, graphics);
    }

    /**
     * Steps in 8.8 fixed point from the origin (targetX, targetY) toward (x, y), stopping one step
     * short of it. Each ray cell maps two-to-one onto a grid cell, and each grid cell reached gets
     * a weight in heatMap and a count in grid. The weight is range less an approximate distance
     * and is reduced after partly blocking tiles. A fully blocking tile ends the ray after marking
     * the rest of its path in grid only. Both arrays are indexed in a window centred on the
     * origin's grid cell, so they must be about range wide.
     */
    private static void castRay(int x, int y, int targetX, int targetY, int mode, int range, int shape, byte[][] grid) {
        int dy;
        int sy;
        int sx;
        int startStep;
        int stepX;
        int carry;
        int dx;
        int slope;
        int stepY;
        int steps;
        int fy;
        int fx;
        dy = y - targetY;
        if (dy < 0) {
            dy = -dy;
        }
        dx = x - targetX;
        if (dx < 0) {
            dx = -dx;
        }
        // Shapes 0 and 4 narrow the directional modes to a cone whose minor offset is at most half
        // the major one; other shapes accept the whole half-plane.
        slope = shape == 0 || shape == 4 ? 2 : 0;
        sy = 0;
        sx = 0;
        // sx and sy are the signs of the offset from origin to point, so stepping by them moves
        // from the origin toward (x, y).
        if (y - targetY <= 0) {
            if (y - targetY < 0) {
                sy = -1;
            }
        } else {
            sy = 1;
        }
        if (x - targetX <= 0) {
            if (x - targetX < 0) {
                sx = -1;
            }
        } else {
            sx = 1;
        }
        startStep = 0;
        // Mode 0 casts in any direction. Modes 1, 2, 3 and any other value accept only points with
        // y >= targetY, x >= targetX, y <= targetY and x <= targetX respectively, then skip the
        // first two steps. Example for mode 1, shape 0: dx 4 and dy 10 pass since 8 <= 10, while
        // dx 6 is rejected.
        switch (mode) {
        case 0: {
            break;
        }
        case 1: {
            if (sy == -1) {
                return;
            }
            if (slope * dx > dy) {
                return;
            }
            startStep = 2;
            break;
        }
        case 2: {
            if (sx == -1) {
                return;
            }
            if (slope * dy > dx) {
                return;
            }
            startStep = 2;
            break;
        }
        case 3: {
            if (sy == 1) {
                return;
            }
            if (slope * dx > dy) {
                return;
            }
            startStep = 2;
            break;
        }
        default: {
            if (sx == 1) {
                return;
            }
            if (slope * dy > dx) {
                return;
            }
            startStep = 2;
            break;
        }
        }
        // The major axis moves one cell per step and the minor axis moves by its share. Origin (0,
        // 0) to (4, 10) gives 10 steps, stepY 256 and stepX 1024 / 10 = 102, about 0.4 cells per
        // step.
        steps = dy > dx ? dy : dx;
        stepX = sx << 8;
        stepY = sy << 8;
        if (dy > dx) {
            stepX = (dx << 8) / dy * sx;
        } else if (dy < dx) {
            stepY = (dy << 8) / dx * sy;
        }
        carry = 0;
        fx = (targetX << 8) + startStep * stepX;
        fy = (targetY << 8) + startStep * stepY;
        while (startStep < steps) {
            int cx = fx >> 8;
            int cy = fy >> 8;
            int absDy = cy - targetY;
            if (absDy < 0) {
                absDy = -absDy;
            }
            int absDx = cx - targetX;
            if (absDx < 0) {
                absDx = -absDx;
            }
            // Distance is the major offset plus 40% of the minor one in integer maths. Offsets 5
            // and 5 give 5 + 2 = 7, so range 12 leaves 5.
            int dist = dy <= dx ? absDx + absDy * 40 / 100 : absDy + absDx * 40 / 100;
            int left = range - dist;
            if (left <= 0) {
                return;
            }
            // carry is subtracted and then halved, so a flag-4 tile costs 3 on the next step, 1 on
            // the step after and nothing later. A step whose cost is not positive records nothing,
            // but the ray goes on.
            int cost = left - carry;
            carry >>= 1;
            if (cost > 0) {
                int gx = cx >> 1;
                int gy = cy >> 1;
                for (int side = 0; side < 2; ++side) {
                    int tile = -1;
                    if (side != 0) {
                        int idx = 0;
                        // objectCols is matched against the grid y and objectRows against the grid
                        // x. If no object is at the cell, there is nothing to test.
                        while (idx < objectCount && (objectCols[idx] != gy || objectRows[idx] != gx)) {
                            ++idx;
                        }
                        if (idx == objectCount) continue;
                        tile = objectTypes[idx] & 255;
                    } else {
                        // Leaving the map ends the ray. Map values below 8 give a negative tile
                        // and are skipped.
                        if (gy < 0 || gx < 0 || gy >= mapCols || gx >= mapHeight) {
                            return;
                        }
                        tile = (cellValues[gx][gy] & 255) - 8;
                    }
                    if (tile < 0) continue;
                    // Flag 2 blocks the ray. This cell and each later cell on the path get a grid
                    // count, with fx >> 9 combining the fixed-point and two-to-one shifts, and
                    // heatMap is left untouched.
                    if ((cellFlagsTable[tile] & 2) != 0) {
                        int off = (range >> 1) - 1;
                        int offX = -(targetX >> 1) + off;
                        int offY = -(targetY >> 1) + off;
                        int n = gx + offX;
                        int n2 = gy + offY;
                        grid[n][n2] = (byte) (grid[n][n2] + 1);
                        while (startStep < steps) {
                            startStep += 1;
                            fx += stepX;
                            fy += stepY;
                            n = (fx >> 9) + offX;
                            n2 = (fy >> 9) + offY;
                            grid[n][n2] = (byte) (grid[n][n2] + 1);
                        }
                        return;
                    }
                    if ((cellFlagsTable[tile] & 4) == 0) continue;
                    carry = 3;
                }
                // Example: range 10, origin x 8 and grid x 6 give 6 - 4 + 5 - 1 = 6.
                int n = gx - (targetX >> 1) + (range >> 1) - 1;
                int n2 = gy - (targetY >> 1) + (range >> 1) - 1;
                // Each step adds at most 7 to a heatMap cell.
                int heat = cost > 7 ? 7 : cost;
                heatMap[n][n2] = (short) (heatMap[n][n2] + heat);
                grid[n][n2] = (byte) (grid[n][n2] + 1);
            }
            fx += stepX;
            fy += stepY;
            startStep += 1;
        }
    }

}
