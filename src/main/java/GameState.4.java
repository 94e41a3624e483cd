public final class GameState extends Menu {

    public static byte mode = 0;

    public static int animFrame = 0;
    private static boolean paused;
    private static boolean blank = false;
    public static boolean finished = false;
    public static int activeIndex2 = 0;
    private static boolean busy3 = false;
    private static byte[] slotKind = new byte[2];
    private static byte[] lastCellY = new byte[2];
    private static int[] posX = new int[2];
    private static int[] posY = new int[2];
    private static int[] targetX = new int[2];
    private static int[] heights = new int[2];
    private static byte[] cellX = new byte[2];
    private static byte[] cellY = new byte[2];
    private static int[] angleA = new int[2];
    private static int[] angleB = new int[2];
    private static int[] slotY = new int[2];
    private static int[] markerPhase = new int[2];
    private static byte[] direction3 = new byte[2];
    private static boolean[] active2 = new boolean[2];
    private static byte[] initialDir = new byte[2];
    private static int cursorX2;
    private static int cursorY2;
    public static boolean[] alive = new boolean[2];
    private static boolean[] active3 = new boolean[2];
    private static boolean[] engaged = new boolean[2];
    private static byte[] slotGroup = new byte[2];
    private static byte[] slotLayer = new byte[2];
    private static byte[] cellIndex = new byte[2];
    private static byte[] colBuffer = new byte[2];
    private static int[] lives = new int[2];

    public static boolean enabled = true;
    private static boolean storyFlag = false;
    private static byte gaugeMode;

    private static final byte[] slotOrder = {
        0, 1, 2, 3, 4, 5, 30, 6, 7, 8, 9, 31, 10, 11, 12, 13, 14, 29
    };

    private static final byte[] altSlotOrder = {
        15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28
    };

    public static int[] currentPage = new int[2];
    public static int[] scrollPos = new int[2];
    public static int[] scrollTarget = new int[2];
    public static byte[] cellMarks = new byte[2];

    private static int rowCount = 13;

    private static int[] unlockTimer = new int[2];

    private static int index = -1;
    public static byte currentTab = 0;

    public static ListItem activeItem = null;
    public static int itemScroll = 0;

    public static byte[][] tileMap = null;

    private static byte mapWidth;
    private static byte mapHeight;

    public static byte difficulty;

    private static int returnIndex;


    private static byte[] entryFlags = new byte[34];
    private static int[] unlockTarget = new int[2];


    public static int cellSize = 33;

    private static byte[] pairFirst;
    private static byte[] pairSecond;
    private static int pairCount;

    private static int entryCount;

    private static byte[] entryKinds;
    private static byte[] entryStates;
    private static int[] cellXs;
    private static int[] cellYs;
    private static int[] cellAux1;
    private static int[] cellAux2;

    private static byte[] entryDirs;
    private static byte[] entryFrames;

    private static int hudBase;

    private static byte[][] objectData;
    private static byte[][][] bytesCube;

    private static int dataCount;

    private static boolean eventFlag;

    private static boolean chargeActive;

    private static boolean progressFlag;
    private static boolean bonusFlag;
    private static int lastExit;
    private static boolean attackMode;

    private static byte[][] records;

    private static int recordCount;

    private static boolean[] switchFlags;

    private static int shakeX;

    private static byte[] itemKinds;
    private static byte[] itemCounts;
    private static short[] itemValues;
    private static byte[] itemStates;

    private static int codeLength;

    private static byte[] codeBytes;

    public static ListItem[][] currentLists;

    public static byte[] statusBytes;
    public static byte[] optionBytes;

    public static int lockCount;

    public static ListItem[][] savedLists;

    public static boolean busy;

    private static byte extraState;

    public static int animTick2;

    public static int lockIndex;

    private static byte stageNumber;

    private static boolean cameraFree;

    private static int chaseX;

    private static int chaseY;

    private static boolean[] blinking;

    private static boolean autoAdvance;

    private static boolean chasing2;

    private static boolean chaseActive;

    private static boolean enemyAwake;


    private static boolean endingFlag;

    // Loads the snapshot kept in record "W" and deletes the record afterwards.
    private static boolean restoreState() {
        // Without the record nothing is touched and false is returned.
        if (!recordStoreExists("W")) {
            return false;
        }

        try
        {
            byte[] data = WorkerThread.readRecord("W");

            int pos = 0;

            // The first byte must equal cellSize, or the snapshot is rejected and the record is
            // kept. cellSize is 33, so it fits in a signed byte and the comparison holds.
            if (data[pos++] != cellSize)
                return false;

            // Each of the two slots takes 33 bytes: 13 single bytes, four 4-byte ints and four
            // flag bytes. The order must match storeState() exactly.
            for (int i = 0; i < 2; i++) {

                cellX[i] = data[pos++];
                cellY[i] = data[pos++];
                // slotKind and lastCellY are not stored; they start equal to the restored cell
                // position.
                slotKind[i] = cellX[i];
                lastCellY[i] = cellY[i];
                // These were stored as single bytes, so only values in -128..127 come back
                // unchanged. For example, 200 is stored as -56 and read back as -56.
                angleA[i] = data[pos++];
                angleB[i] = data[pos++];

                slotY[i] = data[pos++];

                markerPhase[i] = data[pos++];
                lives[i] = data[pos++];
                cellIndex[i] = data[pos++];
                colBuffer[i] = data[pos++];
                direction3[i] = data[pos++];
                slotLayer[i] = data[pos++];
                slotGroup[i] = data[pos++];
                initialDir[i] = data[pos++];

                posX[i] = readInt(data, pos);
                pos += 4;

                posY[i] = readInt(data, pos);
                pos += 4;

                targetX[i] = readInt(data, pos);
                pos += 4;

                heights[i] = readInt(data, pos);
                pos += 4;

                // Only a byte equal to 1 reads as true; any other value gives false. The same
                // holds for every flag below.
                if (data[pos++] == 1) active3[i] = true;
                else active3[i] = false;

                if (data[pos++] == 1) active2[i] = true;
                else active2[i] = false;

                if (data[pos++] == 1) engaged[i] = true;
                else engaged[i] = false;

                if (data[pos++] == 1) alive[i] = true;
                else alive[i] = false;
            }

            cursorX2 = readInt(data, pos);
            pos += 4;
            animTick2 = readInt(data, pos);
            pos += 4;
            cursorY2 = readInt(data, pos);
            pos += 4;

            activeIndex2 = data[pos++];

            stageNumber= data[pos++];

            if (data[pos++] == 1) storyFlag = true;
            else storyFlag = false;

            gaugeMode= data[pos++];

            if (data[pos++] == 1) cameraFree = true;
            else cameraFree = false;

            if (data[pos++] == 1) progressFlag = true;
            else progressFlag = false;

            if (data[pos++] == 1) bonusFlag = true;
            else bonusFlag = false;

            if (data[pos++] == 1) attackMode = true;
            else attackMode = false;

            if (data[pos++] == 1) blank = true;
            else blank = false;

            lastExit = readInt(data, pos);
            pos += 4;

            chaseX = readInt(data, pos);
            pos += 4;

            chaseY = readInt(data, pos);
            pos += 4;

            // The loop counts come from the arrays and counters as they are now, not from the
            // record. They must be the same sizes as when the snapshot was stored, or every later
            // field is read from the wrong offset.
            for (int i = 0; i < switchFlags.length; i++) {
                if (data[pos++] == 1) switchFlags[i] = true;
                else switchFlags[i] = false;
            }

            for (int i = 0; i < recordCount; i++) {
                records[i][4] = data[pos++];
            }
            // How many bytes each record adds depends on records[i][7], which is not in the
            // snapshot and must already be loaded. Kinds 10 and 26 add byte 10, kind 12 adds byte
            // 9, kind 16 adds bytes 10 and 11, and any other kind adds nothing.
            for (int i = 0; i < recordCount; i++) {
                byte value;

                if ((value = records[i][7]) == 10 || value == 26) {
                    records[i][10] = data[pos++];
                } else if (value == 12) {
                    records[i][9] = data[pos++];
                } else if (value == 16) {
                    records[i][10] = data[pos++];
                    records[i][11] = data[pos++];
                }
            }
            shakeX = readInt(data, pos);
            pos += 4;

            for (int i = 0; i < itemKinds.length; i++) {
                itemKinds[i] = data[pos++];
                itemCounts[i] = data[pos++];
                itemStates[i] = data[pos++];
                // A 16-bit big-endian value, high byte first, read back as a signed short.
                itemValues[i] = (short) (((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
                pos += 2;
            }

            for (int i = 0; i < dataCount; i++) {
                for (int j = 0; j < 8; j++)
                    objectData[j][i] = data[pos++];

                byte value = objectData[2][i];
                // Only the size of the grid is rebuilt, not its contents. A value v above zero
                // gives a square of side 2v-1; for example, 3 gives 5x5. Zero or a negative value
                // leaves null.
                bytesCube[i] = null;

                if (value > 0) {
                    bytesCube[i] = new byte[(value << 1) - 1][(value << 1) - 1];
                }
            }

            for (int i = 0; i < pairCount; i++) {
                pairFirst[i] = data[pos++];
                pairSecond[i] = data[pos++];
            }

            for (int i = 0; i < entryCount; i++) {
                entryKinds[i] = data[pos++];
                entryStates[i] = data[pos++];
                entryDirs[i] = data[pos++];
                entryFrames[i] = data[pos++];

                cellXs[i] = readInt(data, pos);
                pos += 4;
                cellYs[i] = readInt(data, pos);
                pos += 4;
                cellAux1[i] = readInt(data, pos);
                pos += 4;
                cellAux2[i] = readInt(data, pos);
                pos += 4;
            }

            hudBase = readInt(data, pos);
            pos += 4;

            if (data[pos++] == 1) autoAdvance = true;
            else autoAdvance = false;

            for (int i = 0; i < blinking.length; i++) {
                if (data[pos++] == 1) blinking[i] = true;
                else blinking[i] = false;
            }

            if (data[pos++] == 1) eventFlag = true;
            else eventFlag = false;

            if (data[pos++] == 1) chargeActive = true;
            else chargeActive = false;

            if (data[pos++] == 1) chasing2 = true;
            else chasing2 = false;

            if (data[pos++] == 1) chaseActive = true;
            else chaseActive = false;

            if (data[pos++] == 1) enemyAwake = true;
            else enemyAwake = false;

            if (data[pos++] == 1) endingFlag = true;
            else endingFlag = false;

            // A 16-bit unsigned length, high byte first, so 0..65535. codeBytes must already be at
            // least that long.
            codeLength = toUnsigned(data[pos]) << 8 | toUnsigned(data[pos + 1]);
            pos += 2;

            for (int i = 0; i < codeLength; i++) {
                codeBytes[i] = data[pos++];
            }

            for (int i = 0; i < mapHeight; i++) {
                for (int j = 0; j < mapWidth; j++) {
                    tileMap[i][j] = data[pos++];
                }
            }

            for (int i = 0; i < statusBytes.length; i++) {
                statusBytes[i] = data[pos++];
            }

            for (int i = 0; i < optionBytes.length; i++) {
                optionBytes[i] = data[pos++];
            }

            lockCount = readInt(data, pos);
            pos += 4;

            if (data[pos++] == 1) busy = true;
            else busy = false;

            // The final byte is read without moving pos, matching storeState().
            extraState = data[pos];

            // Input stays disabled while any lock is held.
            if (lockCount > 0) enabled = false;
            else enabled = true;

            // The lists are not in the record. They come from the in-memory copy that storeState()
            // made, so they are only restored if storeState() ran earlier in the same run.
            for (int i = 0; i < currentLists.length; i++) {
                currentLists[i] = savedLists[i];
            }
        }
        catch (Exception ex)
        {}

        WorkerThread.deleteRecord("W");

        return true;
    }

    // Writes the snapshot into record "W"; the layout mirrors restoreState().
    public final static void storeState() {

        // The whole layout must fit in 1792 bytes. Only writeRecord is inside the try, so an
        // overflow while filling the buffer throws out of this method.
        byte[] data = new byte[1792];

        int pos = 0;

        data[pos++] = (byte) cellSize;

        for (int i = 0; i < 2; i++) {
            data[pos++] = cellX[i];
            data[pos++] = cellY[i];
            data[pos++] = (byte) angleA[i];
            data[pos++] = (byte) angleB[i];

            data[pos++] = (byte) slotY[i];

            data[pos++] = (byte) markerPhase[i];
            data[pos++] = (byte) lives[i];
            data[pos++] = cellIndex[i];
            data[pos++] = colBuffer[i];
            data[pos++] = direction3[i];
            data[pos++] = slotLayer[i];
            data[pos++] = slotGroup[i];
            data[pos++] = initialDir[i];

            pos = writeInt(data, pos, posX[i]);
            pos = writeInt(data, pos, posY[i]);
            pos = writeInt(data, pos, targetX[i]);
            pos = writeInt(data, pos, heights[i]);

            if (active3[i]) data[pos++] = 1;
            else            data[pos++] = 0;

            if (active2[i]) data[pos++] = 1;
            else            data[pos++] = 0;

            if (engaged[i]) data[pos++] = 1;
            else            data[pos++] = 0;

            if (alive[i]) data[pos++] = 1;
            else          data[pos++] = 0;
        }

        pos = writeInt(data, pos, cursorX2);
        pos = writeInt(data, pos, animTick2);
        pos = writeInt(data, pos, cursorY2);
        data[pos++] = (byte) activeIndex2;
        data[pos++] = stageNumber;
        if (storyFlag) data[pos++] = 1;
        else           data[pos++] = 0;
        data[pos++] = gaugeMode;
        data[pos++] = cameraFree ? (byte) 1 : (byte) 0;
        if (progressFlag) data[pos++] = 1;
        else              data[pos++] = 0;
        if (bonusFlag) data[pos++] = 1;
        else           data[pos++] = 0;

        if (attackMode) data[pos++] = 1;
        else            data[pos++] = 0;

        if (blank) data[pos++] = 1;
        else       data[pos++] = 0;

        pos = writeInt(data, pos, lastExit);
        pos = writeInt(data, pos, chaseX);
        pos = writeInt(data, pos, chaseY);

        for (int i = 0; i < switchFlags.length; i++) {
            if (switchFlags[i]) data[pos++] = 1;
            else                data[pos++] = 0;
        }

        for (int i = 0; i < recordCount; i++) {
            data[pos++] = records[i][4];
        }

        for (int i = 0; i < recordCount; i++) {
            byte value;
            if ((value = records[i][7]) == 10 || value == 26) {
                data[pos++] = records[i][10];
            } else if (value == 12) {
                data[pos++] = records[i][9];
            } else if (value == 16) {
                data[pos++] = records[i][10];
                data[pos++] = records[i][11];
            }
        }

        pos = writeInt(data, pos, shakeX);

        for (int i = 0; i < itemKinds.length; i++) {
            data[pos++] = itemKinds[i];
            data[pos++] = itemCounts[i];
            data[pos++] = itemStates[i];
            data[pos++] = (byte) ((itemValues[i] >> 8) & 0xff);
            data[pos++] = (byte) ((itemValues[i]) & 0xff);
        }

        for (int i = 0; i < dataCount; i++) {
            for (int j = 0; j < 8; j++) {
                data[pos++] = objectData[j][i];
            }
        }

        for (int i = 0; i < pairCount; i++) {
            data[pos++] = pairFirst[i];
            data[pos++] = pairSecond[i];
        }

        for (int i = 0; i < entryCount; i++) {
            data[pos++] = entryKinds[i];
            data[pos++] = entryStates[i];
            data[pos++] = entryDirs[i];
            data[pos++] = entryFrames[i];

            pos = writeInt(data, pos, cellXs[i]);
            pos = writeInt(data, pos, cellYs[i]);
            pos = writeInt(data, pos, cellAux1[i]);
            pos = writeInt(data, pos, cellAux2[i]);
        }

        pos = writeInt(data, pos, hudBase);
        if (autoAdvance) data[pos++] = 1;
        else             data[pos++] = 0;

        for (int i = 0; i < blinking.length; i++) {
            if (blinking[i]) data[pos++] = 1;
            else             data[pos++] = 0;
        }

        if (eventFlag)    data[pos++] = 1;
        else              data[pos++] = 0;

        if (chargeActive) data[pos++] = 1;
        else              data[pos++] = 0;

        if (chasing2)    data[pos++] = 1;
        else              data[pos++] = 0;

        if (chaseActive) data[pos++] = 1;
        else              data[pos++] = 0;

        if (enemyAwake)   data[pos++] = 1;
        else              data[pos++] = 0;

        if (endingFlag)  data[pos++] = 1;
        else              data[pos++] = 0;

        data[pos++] = (byte) ((codeLength >> 8) & 0xff);
        data[pos++] = (byte) (codeLength & 0xff);

        for (int i = 0; i < codeLength; i++) {
            data[pos++] = codeBytes[i];
        }

        for (int i = 0; i < mapHeight; i++) {
            for (int j = 0; j < mapWidth; j++) {
                data[pos++] = tileMap[i][j];
            }
        }

        for (int i = 0; i < statusBytes.length; i++) {
            data[pos++] = statusBytes[i];
        }

        for (int i = 0; i < optionBytes.length; i++) {
            data[pos++] = optionBytes[i];
        }

        pos = writeInt(data, pos, lockCount);

        if (busy) data[pos++] = 1;
        else      data[pos++] = 0;

        // extraState is the last byte and is written without moving pos.
        data[pos] = extraState;

        for (int i = 0; i < currentLists.length; i++)
            savedLists[i] = currentLists[i];

        try {
            WorkerThread.writeRecord(data, "W");
        }
        catch (Exception ex) {}

        return;
    }

    /**
     * Writes four bytes big-endian and returns pos + 4. For example, 0x01020304 becomes 01 02 03
     * 04.
     */
    private static int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) ((value >> 24) & 0xff);
        data[pos++] = (byte) ((value >> 16) & 0xff);
        data[pos++] = (byte) ((value >> 8)  & 0xff);
        data[pos++] = (byte) (value         & 0xff);

        return pos;
    }

    /**
     * The inverse of writeInt. Masking each byte keeps sign extension out, so negative values
     * survive the round trip.
     */
    private static int readInt(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 24) |
                ((data[pos + 1] & 0xff) << 16) |
                ((data[pos + 2] & 0xff) << 8) |
                (data[pos + 3] & 0xff);
    }

    // cellMarks per tab: 0 = waiting for input, 1 = unlocking an entry, 2 = scrolling to the target.
    private static void advanceMotion(int dt) {

        // A negative index means there is nothing to animate yet.
        if (index < 0) return;

        // Input stays disabled until an entry is actually entered below.
        enabled = false;

        // Tab 1 walks altSlotOrder (14 entries); every other tab walks slotOrder (18 entries). The
        // values are entry ids into entryFlags.
        byte[] order = slotOrder;
        if (currentTab == 1) {
            order = altSlotOrder;
        }

        switch (cellMarks[currentTab]) {
            case 0:
                int step = 0;

                if ((animFrame & 1) != 0) {
                    // On page 0, an open item's text scrolls back to 0 before the page itself
                    // moves.
                    if (activeItem != null && currentPage[currentTab] == 0 && itemScroll > 0) {
                        itemScroll -= dt * rowCount;
                        if (itemScroll < 0) itemScroll = 0;
                    } else {
                        --currentPage[currentTab];
                        // The page is clamped at 0. step is set only when the page really changed,
                        // so no scroll starts at the ends.
                        if (currentPage[currentTab] < 0) {
                            currentPage[currentTab] = 0;
                        } else {
                            step = 1;
                        }
                    }
                } else if ((animFrame & 2) != 0) {
                    // The text limit is (lineCount + 2) << 8, because + binds tighter than <<. For
                    // example, lineCount 5 gives 7 << 8 = 1792.
                    if (activeItem != null && itemScroll < (activeItem.lineCount + 2 << 8)) {
                        itemScroll += dt * rowCount;
                        if (itemScroll > (activeItem.lineCount + 2 << 8)) itemScroll = activeItem.lineCount + 2 << 8;

                    } else {
                        ++currentPage[currentTab];
                        if (currentPage[currentTab] >= order.length) {
                            currentPage[currentTab] = order.length - 1;
                        } else {
                            step = 1;
                        }
                    }
                } else if ((animFrame & 0x10) != 0) {
                    // On tab 1, difficulty 1 or a held lock shows text page 28 instead of
                    // entering.
                    if ((currentTab == 1 && difficulty == 1) || (currentTab == 1 && lockIndex >= 0)) {
                        addTextPage(28, null, -1);
                    } else if ((entryFlags[order[currentPage[currentTab]]] & 128) != 0 && (currentTab == 0 || difficulty == 0)) {
                        returnIndex = -1;
                        enabled = true;

                        if (currentTab == 1) {
                            finished = true;
                        } else {
                            finished = false;
                        }

                        enterScreen(order[currentPage[currentTab]], (byte) 1);
                    }

                    // Clearing animFrame makes one press act only once.
                    animFrame = 0;
                }

                if (step == 1) {
                    // This parses as (page * index) << 8, a position with 8 fractional bits. For
                    // example, page 3 with index 20 gives 60 << 8 = 15360.
                    scrollTarget[currentTab] = currentPage[currentTab] * index << 8;
                    cellMarks[currentTab] = 2;
                }
               break;

            case 1:
                // The unlock only runs while the target is inside the order and still locked;
                // otherwise the tab goes back to state 0.
                if (unlockTarget[currentTab] < order.length && (entryFlags[order[unlockTarget[currentTab]]] & 128) == 0) {
                    scrollTarget[currentTab] = (unlockTarget[currentTab]* index << 8);
                    unlockTimer[currentTab] += dt;

                    // After 3000 of accumulated dt, the entry is marked unlocked, the page jumps
                    // to it, the state is saved, and the view scrolls there.
                    if (unlockTimer[currentTab] >= 3000) {
                        entryFlags[order[unlockTarget[currentTab]]] |= 128;
                        cellMarks[currentTab] = 2;
                        currentPage[currentTab] = unlockTarget[currentTab];
                        saveState();
                        return;
                    }
                    break;
                } else {
                    cellMarks[currentTab] = 0;
                    return;
                }
            case 2:
                // The direction is chosen on every call. When the position already equals the
                // target, step stays 1 and the test below ends the scroll at once.
                step = 1;
                if (scrollTarget[currentTab] < scrollPos[currentTab]) step = -1;
                scrollPos[currentTab] += step * dt * rowCount;
                // Overshooting counts as arriving, and the position then snaps exactly onto the
                // target.
                if (step > 0 && scrollPos[currentTab] >= scrollTarget[currentTab] || step < 0 && scrollPos[currentTab] <= scrollTarget[currentTab]) {
                    cellMarks[currentTab] = 0;
                    scrollPos[currentTab] = scrollTarget[currentTab];
                    return;
                }
                break;
            default:
                return;
        }
    }
}
