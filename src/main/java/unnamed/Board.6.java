/*
 * Loads a level into the static board state. A tile attribute table is read once, and then the
 * level's byte resource is parsed in a fixed order: header, spawn tiles, camera, flags, the tile
 * grid and an optional type layer, tracked tiles lifted out of the grid, background blocks,
 * enemies and variable-length scripts. The scripts are grouped into index arrays by the type byte
 * at offset 7. If the "W" record belongs to this level, it overwrites player, enemy, block, script
 * and map state. Otherwise the level events are applied and both players are placed through
 * setPosition and then update.
 */
package unnamed;

/**
 * All board state lives in static fields shared by every caller, and loadLevel rebuilds most of
 * them for each newly parsed level.
 */
public final class Board extends Component {
    /**
     * Indexed by level number to give the resource id of that level's data; a negative entry means
     * there is nothing to parse.
     */
    private static final int[] levelOffsets;
    /**
     * Indexed by themeIndex to give the asset loaded at the end of loadLevel; a negative entry
     * skips that load.
     */
    private static final int[] frameIndexes;
    private static final int[] offsetTable;
    private static final short[] shortTable;
    /**
     * Argument byte count for each script opcode, used to measure script length; a negative size
     * is resolved in loadLevel for opcode 18.
     */
    private static final byte[] commandSizes;
    /**
     * Value that ticksLeft is reset to whenever a level is parsed.
     */
    private static final int baseTicks;
    /**
     * Number of bytes skipped after an event byte whose level field does not match, indexed by the
     * event's 3-bit operation.
     */
    private static final byte[] eventArgSizes;
    private static final short[][] shortTables;
    private static final short[] shortValues;
    private static final byte[] byteTable;
    public static final int[][] intTables;
    private static boolean keyFound;
    private static byte[] objectTypes;
    private static byte[] enemyState;
    private static byte action;
    private static byte[] enemyFrame;
    private static int layerCount;
    private static byte[] enemyTileX;
    private static int[] enemyX;
    private static byte lives;
    private static byte[] enemyTileY;
    private static int[] enemyY;
    /**
     * The value -1 marks the attribute table as not yet read; once read, it holds the entry count.
     */
    private static int tileAttributeCount = -1;
    private static int[] enemySpeedX;
    private static int objectCount;
    private static boolean exitOpen;
    private static byte[] auxTypes;
    private static byte weaponLevel;
    private static int[] enemySpeedY;
    private static int[] enemyTimer;
    private static boolean bonusActive;
    private static int enemyCount;
    private static byte[] timedScripts;
    private static int bonusTimer;
    private static int[] canvasScale;
    private static byte[] entityByteF;
    private static int[] canvasScaleBonus;
    private static byte[] switchScripts;
    private static byte[] activeIndices;
    private static int blockCount;
    private static byte[] auxBlinkEffects;
    private static byte[] auxBlinkCounters;
    /**
     * Packed level events, filled from the save record and walked by loadLevel when no save is
     * restored.
     */
    private static byte[] levelEvents;
    private static byte[][][] objectShapes;
    private static long timestamp;
    private static boolean[] playerHurt;
    private static byte[][] cellTypes;
    private static byte[][] tileState;
    private static boolean[] playerFalling;
    private static byte[] playerTileX;
    private static int[] cameraState;
    private static byte[][] tileTimers;
    private static boolean[] failEffects;
    private static int[] playerX;
    private static byte[] playerTileY;
    private static boolean initPlay;
    private static byte[] savedTileX;
    private static int[] playerY;
    private static byte[][] bgBlocks;
    private static byte[][] compiledScripts;
    private static byte[] savedTileY;
    private static int[] playerSpeedX;
    private static boolean[] compiledScriptEnabled;
    private static byte[] playerKeys;
    private static int[] playerSpeedY;
    private static byte[] playerShield;
    private static int[] playerDirection;
    private static boolean levelRequested;
    private static short[] activeTiles;
    private static byte[] playerLives;
    private static int[] playerFrame;
    private static boolean auxDecodeMode;
    private static boolean[] collected;
    private static byte[] playerBombs;
    private static int[] playerAction;
    private static byte[] playerWeapon;
    private static int[] playerHealth;
    private static byte[] playerAmmo;
    private static int[] playerPower;
    private static int[] auxSprites;
    private static boolean failEffect;
    /**
     * Screen height minus the bottom menu band, kept even by loadLevel.
     */
    private static int viewHeight = Component.screenHeight - 20;
    private static byte mapCols;
    private static short[] auxPhases;
    private static int score;
    private static byte mapHeight;
    private static int bonusScore;
    private static byte levelVariant;
    private static byte[] tileFlags;
    private static boolean alarmOn;
    private static byte[] objectCols;
    private static int failTimer;
    private static boolean bossAwake;
    private static byte[] objectRows;
    private static byte themeIndex;
    /**
     * Fixed-point pixel position with 8 fractional bits, tile times 12 shifted left by 8.
     */
    private static int cameraX;
    private static int cameraY;
    private static int ticksLeft;
    private static int bottomMenuY;
    private static int frameCounter;
    private static int tickCounter;
    private static int idleCounter;
    private static int elapsedTime;
    private static int actorCount;
    private static int timedScriptCount;
    private static int weaponCount;
    private static int switchScriptCount;
    private static int activeCount;
    private static int pendingMessage;
    private static int eventLength;
    /**
     * Indexed by auxDecodeSubmode from the level data, and by player index 0 or 1 on restore.
     */
    public static boolean[] fromRightBonus;
    public static Asset[][] backupLandValues;
    public static Asset sprite;
    public static byte[][] cellValues;
    public static Asset[][] currentLandValues;
    public static boolean backupLockIndex;
    public static int auxDecodeSubmode;
    public static byte[] locks;
    public static byte[] backupLandValuesBonus;
    public static boolean hintShown;
    public static byte levelMode;
    public static int levelIndex;
    /**
     * Index of the level whose data is currently parsed; a call with the same index skips parsing
     * entirely.
     */
    public static int loadedLevelIndex;
    public static int flashTimer;
    public static int currentLockIndex;
    public static int gold;

    public static final void loadLevel(int level) {
        // The request fields are set on every call, even when parsing is skipped below.
        levelIndex = level;
        flashTimer = 3;
        levelRequested = true;
        // the tile attribute table is loaded only once
        if (tileAttributeCount < 0) {
            Asset.load(46);
            byte[] data = (byte[]) Asset.get(46);
            // The count is read unsigned, so up to 255 flag bytes follow directly after it.
            int count = data[0] & 0xff;
            tileAttributeCount = count;
            tileFlags = new byte[count];
            int pos = 1;
            for (int i = 0; i < count; i++, pos++) {
                tileFlags[i] = data[pos];
            }
            // The flags were copied into tileFlags, so the asset can be released at once.
            Asset.release(46);
        }
        if (level >= 0) {
            // The level is used directly as an array index, so it must be within levelOffsets.
            int resource = levelOffsets[level];
            if (resource >= 0 && levelIndex != loadedLevelIndex) {
                Asset.load(resource);
                byte[] data = (byte[]) Asset.get(resource);
                loadedLevelIndex = levelIndex;
                bottomMenuY = 20;
                viewHeight = Component.screenHeight - bottomMenuY;
                // The view height is kept even, for example a screen height of 321 gives 301,
                // which becomes 300.
                if ((viewHeight & 1) != 0) {
                    viewHeight--;
                }
                ticksLeft = baseTicks;
                frameCounter = 0;
                tickCounter = 0;
                idleCounter = 0;
                // Bytes 0 to 2 are the header; byte 3 is never read because parsing continues at
                // offset 4.
                mapCols = data[0];
                mapHeight = data[1];
                themeIndex = data[2];
                activeTiles = shortValues;
                int pos = 4;
                // Spawn tiles for player 0 and then player 1, later used to place the players when
                // no save is restored.
                playerTileX[0] = data[pos++];
                playerTileY[0] = data[pos++];
                playerTileX[1] = data[pos++];
                playerTileY[1] = data[pos++];
                // Tile coordinates become fixed-point pixels: tile 5 gives 5 * 12 = 60, and 60 <<
                // 8 = 15360.
                cameraX = data[pos++] * 12 << 8;
                cameraY = data[pos++] * 12 << 8;
                // Each of the three flag bytes switches its feature on only when it equals 1
                // exactly; otherwise the current value is left unchanged.
                if (data[pos++] == 1) {
                    setHardMode(true);
                }
                if (data[pos++] == 1) {
                    failEffect = true;
                    // The fail timer starts at the menu height in fixed point, 20 << 8 = 5120.
                    failTimer = bottomMenuY << 8;
                }
                if (data[pos++] == 1) {
                    auxDecodeMode = true;
                }
                auxDecodeSubmode = data[pos++];
                // The submode byte indexes fromRightBonus directly, so the level data must keep it
                // within that array.
                fromRightBonus[auxDecodeSubmode] = true;
                levelVariant = data[pos++];
                levelMode = data[pos++];
                layerCount = data[pos++];
                cellTypes = (byte[][]) null;
                // All four grids are freshly allocated and zero-filled for each parsed level.
                cellValues = new byte[mapHeight][mapCols];
                tileState = new byte[mapHeight][mapCols];
                cellTypes = new byte[mapHeight][mapCols];
                tileTimers = new byte[mapHeight][mapCols];
                // tiles with attribute bits 0x28 are tracked apart from the map
                int blocks = 0;
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapCols; col++) {
                        cellValues[row][col] = data[pos];
                        // Tile values below 8 have no attribute entry; a tile value of 10 reads
                        // tileFlags[2].
                        int attr = (cellValues[row][col] & 0xff) - 8;
                        pos++;
                        if (attr >= 0 && (tileFlags[attr] & 0x28) != 0) {
                            blocks++;
                        }
                    }
                }
                // With one layer or none, the level data carries no type layer, so pos does not
                // advance and every cell type stays 0.
                if (layerCount <= 1) {
                    for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapCols; col++) {
                            cellTypes[row][col] = 0;
                        }
                    }
                } else {
                    for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapCols; col++, pos++) {
                            cellTypes[row][col] = data[pos];
                        }
                    }
                }
                objectCount = blocks;
                // With no tracked tiles, objectCols and the other two arrays keep whatever the
                // previous level left in them.
                if (objectCount > 0) {
                    // A second pass applies the same attribute test as the counting pass, so index
                    // ends exactly at blocks.
                    objectCols = new byte[blocks];
                    int index = 0;
                    objectRows = new byte[blocks];
                    objectTypes = new byte[blocks];
                    for (byte row = 0; row < mapHeight; row++) {
                        for (byte col = 0; col < mapCols; col++) {
                            int attr = (cellValues[row][col] & 0xff) - 8;
                            if (attr >= 0 && (tileFlags[attr] & 0x28) != 0) {
                                objectCols[index] = col;
                                objectRows[index] = row;
                                objectTypes[index] = (byte) attr;
                                // The tracked tile is removed from the grid, so its column, row
                                // and attribute now exist only in objectCols, objectRows and
                                // objectTypes.
                                cellValues[row][col] = 0;
                                index++;
                            }
                        }
                    }
                }
                // Each background block takes four bytes: two position bytes in reverse order, a
                // flags byte and a size byte.
                blockCount = data[pos];
                objectShapes = new byte[blockCount][][];
                // Rows 0 to 6 are filled from the level data, while row 7 is written only by a
                // restore.
                bgBlocks = new byte[9][blockCount];
                pos++;
                for (int i = 0; i < blockCount; i++) {
                    bgBlocks[1][i] = data[pos++];
                    bgBlocks[0][i] = data[pos++];
                    int flags = data[pos++] & 0xff;
                    // The low nibble of the flags byte goes to row 6. Bit 7, read unsigned, gives
                    // 0 or 1 in row 5.
                    bgBlocks[6][i] = (byte) (flags & 0xf);
                    bgBlocks[5][i] = (byte) (flags >> 7);
                    // The size byte packs the radius in its low nibble and the kind in its top
                    // three bits; 0x43 gives radius 3 and kind 2.
                    int size = data[pos++] & 0xff;
                    byte radius = (byte) (size & 0xf);
                    byte kind = (byte) (size >> 5);
                    bgBlocks[2][i] = radius;
                    bgBlocks[3][i] = radius;
                    bgBlocks[4][i] = kind;
                    objectShapes[i] = (byte[][]) null;
                    if (radius > 0) {
                        // A shape grid has side 2r - 1, so radius 3 gets a 5 by 5 grid and radius
                        // 0 gets none.
                        objectShapes[i] = new byte[(radius << 1) - 1][(radius << 1) - 1];
                    }
                }
                // Each enemy takes two tile bytes. Pixel positions are derived as for the camera,
                // and frames, speeds and timers start at zero.
                enemyCount = data[pos];
                enemyState = new byte[enemyCount];
                enemyFrame = new byte[enemyCount];
                enemyTileX = new byte[enemyCount];
                enemyTileY = new byte[enemyCount];
                enemyX = new int[enemyCount];
                enemyY = new int[enemyCount];
                enemySpeedX = new int[enemyCount];
                enemySpeedY = new int[enemyCount];
                pos++;
                enemyTimer = new int[enemyCount];
                for (int i = 0; i < enemyCount; i++) {
                    byte tileX = data[pos++];
                    byte tileY = data[pos++];
                    enemyTileX[i] = tileX;
                    enemyTileY[i] = tileY;
                    enemyX[i] = tileX * 12 << 8;
                    enemyY[i] = tileY * 12 << 8;
                    enemyState[i] = 0;
                }
                // The script count is read unsigned. Each script is a 7-byte header whose byte 6
                // is the command count, followed by commands of one opcode byte plus their
                // arguments.
                int scriptCount = data[pos] & 0xff;
                actorCount = scriptCount;
                compiledScripts = new byte[scriptCount][];
                compiledScriptEnabled = new boolean[scriptCount];
                pos++;
                for (int i = 0; i < scriptCount; i++) {
                    int length = 7;
                    byte commands = data[pos + 6];
                    for (int c = 0; c < commands; c++) {
                        int opPos = pos + length;
                        byte op = data[opPos];
                        // The opcode is used as a signed index into commandSizes.
                        byte size = commandSizes[op];
                        // command 18 has an argument whose length depends on its first byte
                        if (size < 0 && op == 18) {
                            // A first argument of 0 means 2 argument bytes and 1 means 5; any
                            // other value means 3. An opcode 18 whose first argument is 1
                            // therefore adds 6 bytes.
                            if (data[opPos + 1] != 0) {
                                if (data[opPos + 1] != 1) {
                                    size = 3;
                                } else {
                                    size = 5;
                                }
                            } else {
                                size = 2;
                            }
                        }
                        // The extra 1 accounts for the opcode byte itself.
                        length += size + 1;
                    }
                    // The whole script is copied, header included, so later code reads header
                    // fields such as byte 4 and type byte 7 from the copy.
                    compiledScripts[i] = new byte[length];
                    for (int k = 0; k < length; k++) {
                        compiledScripts[i][k] = data[pos + k];
                    }
                    compiledScriptEnabled[i] = false;
                    // Only type 12 scripts can start enabled, and only when the block named by
                    // byte 8 has a positive radius.
                    if (compiledScripts[i][7] == 12) {
                        if (bgBlocks[2][compiledScripts[i][8]] > 0) {
                            compiledScriptEnabled[i] = true;
                        } else {
                            compiledScriptEnabled[i] = false;
                        }
                    }
                    pos += length;
                }
                // Every needed byte has been copied by now, so the resource is released before
                // indexing and restore.
                Asset.release(resource);
                int timedCount = 0;
                int count19 = 0;
                int switchCount = 0;
                int countActive = 0;
                // The first pass sizes the index arrays and the second fills them. Types 10 and 19
                // each land in two lists, and type 10 also counts as active.
                for (int i = 0; i < actorCount; i++) {
                    byte type = compiledScripts[i][7];
                    if (type == 16) {
                        timedCount++;
                    }
                    if (type == 10 || type == 26) {
                        switchCount++;
                    }
                    if (type == 19) {
                        count19++;
                    }
                    if (type == 12 || type == 29 || type == 10 || type == 19) {
                        countActive++;
                    }
                }
                timedScriptCount = timedCount;
                switchScriptCount = switchCount;
                weaponCount = count19;
                activeCount = countActive;
                // A list stays null when its count is 0, so readers must check the matching count
                // first.
                timedScripts = null;
                switchScripts = null;
                entityByteF = null;
                activeIndices = null;
                if (timedCount > 0) {
                    timedScripts = new byte[timedCount];
                }
                if (switchCount > 0) {
                    switchScripts = new byte[switchCount];
                }
                if (count19 > 0) {
                    entityByteF = new byte[count19];
                }
                if (countActive > 0) {
                    activeIndices = new byte[countActive];
                }
                int timedIndex = 0;
                int switchIndex = 0;
                int index19 = 0;
                int indexActive = 0;
                for (int i = 0; i < actorCount; i++) {
                    byte type = compiledScripts[i][7];
                    if (type == 16) {
                        // Script indices are stored as bytes, so any index above 127 reads back
                        // negative.
                        timedScripts[timedIndex] = (byte) i;
                        timedIndex++;
                    }
                    if (type == 10 || type == 26) {
                        switchScripts[switchIndex] = (byte) i;
                        switchIndex++;
                    }
                    if (type == 19) {
                        entityByteF[index19] = (byte) i;
                        index19++;
                    }
                    if (type == 12 || type == 29 || type == 10 || type == 19) {
                        activeIndices[indexActive] = (byte) i;
                        indexActive++;
                    }
                }
                // restore the saved game state if it belongs to this level
                boolean restored;
                // The labeled block lets a record for a different level break out with restored
                // false before the record is read further.
                restore: {
                    if (!hasRecord("W")) {
                        restored = false;
                    } else {
                        try {
                            int offset = 1;
                            byte[] save = Asset.readRecord("W");
                            // Byte 0 of the record holds the level index, and the per-player data
                            // starts at offset 1.
                            if (save[0] != levelIndex) {
                                restored = false;
                                break restore;
                            }
                            // Each player takes 33 bytes: 13 single bytes, four 4-byte ints and
                            // four flag bytes, in this exact order.
                            for (int p = 0; p < 2; p++) {
                                savedTileX[p] = save[offset++];
                                savedTileY[p] = save[offset++];
                                playerTileX[p] = savedTileX[p];
                                playerTileY[p] = savedTileY[p];
                                playerDirection[p] = save[offset++];
                                playerFrame[p] = save[offset++];
                                playerAction[p] = save[offset++];
                                playerHealth[p] = save[offset++];
                                playerPower[p] = save[offset++];
                                playerWeapon[p] = save[offset++];
                                playerAmmo[p] = save[offset++];
                                playerKeys[p] = save[offset++];
                                playerBombs[p] = save[offset++];
                                playerLives[p] = save[offset++];
                                playerShield[p] = save[offset++];
                                // The offset advances by 4 after each readInt, matching the 4-byte
                                // fields in the record.
                                playerX[p] = readInt(save, offset);
                                offset += 4;
                                playerY[p] = readInt(save, offset);
                                offset += 4;
                                playerSpeedX[p] = readInt(save, offset);
                                offset += 4;
                                playerSpeedY[p] = readInt(save, offset);
                                offset += 4;
                                playerFalling[p] = save[offset++] == 1;
                                playerHurt[p] = save[offset++] == 1;
                                failEffects[p] = save[offset++] == 1;
                                fromRightBonus[p] = save[offset++] == 1;
                            }
                            score = readInt(save, offset);
                            offset += 4;
                            gold = readInt(save, offset);
                            offset += 4;
                            bonusScore = readInt(save, offset);
                            offset += 4;
                            auxDecodeSubmode = save[offset++];
                            lives = save[offset++];
                            failEffect = save[offset++] == 1;
                            weaponLevel = save[offset++];
                            exitOpen = save[offset++] == 1;
                            alarmOn = save[offset++] == 1;
                            bossAwake = save[offset++] == 1;
                            keyFound = save[offset++] == 1;
                            auxDecodeMode = save[offset++] == 1;
                            // The number of ints read follows the current lengths of these arrays,
                            // so the record layout depends on their sizes.
                            for (int i = 0; i < canvasScale.length; i++) {
                                canvasScale[i] = readInt(save, offset);
                                offset += 4;
                            }
                            for (int i = 0; i < canvasScaleBonus.length; i++) {
                                canvasScaleBonus[i] = readInt(save, offset);
                                offset += 4;
                            }
                            elapsedTime = readInt(save, offset);
                            offset += 4;
                            cameraX = readInt(save, offset);
                            offset += 4;
                            cameraY = readInt(save, offset);
                            offset += 4;
                            // One enabled flag is read per script, then one replacement for header
                            // byte 4 of each script.
                            for (int i = 0; i < compiledScriptEnabled.length; i++) {
                                compiledScriptEnabled[i] = save[offset++] == 1;
                            }
                            for (int i = 0; i < actorCount; i++) {
                                compiledScripts[i][4] = save[offset++];
                            }
                            // Extra bytes depend on script type: one byte for types 10 and 26 into
                            // byte 10, one for type 12 into byte 9, and two for type 16 into bytes
                            // 10 and 11.
                            for (int i = 0; i < actorCount; i++) {
                                byte type = compiledScripts[i][7];
                                if (type == 10 || type == 26) {
                                    compiledScripts[i][10] = save[offset++];
                                } else if (type == 12) {
                                    compiledScripts[i][9] = save[offset++];
                                } else if (type == 16) {
                                    compiledScripts[i][10] = save[offset++];
                                    compiledScripts[i][11] = save[offset++];
                                }
                            }
                            pendingMessage = readInt(save, offset);
                            offset += 4;
                            // Each aux entry takes five bytes: effect, counter, type and a
                            // big-endian 16-bit phase.
                            for (int i = 0; i < auxBlinkEffects.length; i++) {
                                auxBlinkEffects[i] = save[offset++];
                                auxBlinkCounters[i] = save[offset++];
                                auxTypes[i] = save[offset++];
                                auxPhases[i] = (short) ((save[offset] & 0xff) << 8 | save[offset + 1] & 0xff);
                                offset += 2;
                            }
                            // Rows 0 to 7 are restored for each block, and the shape grid is
                            // rebuilt from the restored radius.
                            for (int i = 0; i < blockCount; i++) {
                                for (int row = 0; row < 8; row++, offset++) {
                                    bgBlocks[row][i] = save[offset];
                                }
                                byte radius = bgBlocks[2][i];
                                objectShapes[i] = (byte[][]) null;
                                if (radius > 0) {
                                    objectShapes[i] = new byte[(radius << 1) - 1][(radius << 1) - 1];
                                }
                            }
                            // Only positions are restored for tracked tiles; their types stay as
                            // parsed from the level data.
                            for (int i = 0; i < objectCount; i++) {
                                objectCols[i] = save[offset++];
                                objectRows[i] = save[offset++];
                            }
                            // Each enemy takes 20 bytes, four single bytes and four ints;
                            // enemyTimer is not part of the record.
                            for (int i = 0; i < enemyCount; i++) {
                                enemyState[i] = save[offset++];
                                enemyFrame[i] = save[offset++];
                                enemyTileX[i] = save[offset++];
                                enemyTileY[i] = save[offset++];
                                enemyX[i] = readInt(save, offset);
                                offset += 4;
                                enemyY[i] = readInt(save, offset);
                                offset += 4;
                                enemySpeedX[i] = readInt(save, offset);
                                offset += 4;
                                enemySpeedY[i] = readInt(save, offset);
                                offset += 4;
                            }
                            bonusTimer = readInt(save, offset);
                            offset += 4;
                            bonusActive = save[offset++] == 1;
                            for (int i = 0; i < collected.length; i++) {
                                collected[i] = save[offset++] == 1;
                            }
                            // The event length is a big-endian 16-bit value, and that many bytes
                            // are copied into the existing levelEvents buffer.
                            eventLength = (save[offset] & 0xff) << 8 | save[offset + 1] & 0xff;
                            offset += 2;
                            for (int i = 0; i < eventLength; i++) {
                                levelEvents[i] = save[offset++];
                            }
                            // The whole saved grid replaces the parsed tile values, including
                            // cells cleared when tracked tiles were lifted out.
                            for (int row = 0; row < mapHeight; row++) {
                                for (int col = 0; col < mapCols; col++, offset++) {
                                    cellValues[row][col] = save[offset];
                                }
                            }
                            for (int i = 0; i < locks.length; i++, offset++) {
                                locks[i] = save[offset];
                            }
                            for (int i = 0; i < backupLandValuesBonus.length; i++, offset++) {
                                backupLandValuesBonus[i] = save[offset];
                            }
                            currentLockIndex = readInt(save, offset);
                            offset += 4;
                            hintShown = save[offset++] == 1;
                            // The final field is one byte, so offset is not advanced after it.
                            action = save[offset];
                            if (currentLockIndex <= 0) {
                                backupLockIndex = true;
                            } else {
                                backupLockIndex = false;
                            }
                            // Each backup row is set to the same row reference held in
                            // currentLandValues.
                            for (int i = 0; i < backupLandValues.length; i++) {
                                backupLandValues[i] = currentLandValues[i];
                            }
                        } catch (Exception ignored) {
                        }
                        // The record is closed after the try block, and the level counts as
                        // restored once this point is reached.
                        Asset.closeRecord("W");
                        restored = true;
                    }
                }
                // Slots 0 and 1 hold the camera in whole pixels, and slots 2 and 3 start as copies
                // of them.
                cameraState[0] = cameraX >> 8;
                cameraState[1] = cameraY >> 8;
                cameraState[2] = cameraState[0];
                cameraState[3] = cameraState[1];
                if (!restored) {
                    // apply the level events: low 5 bits give the level, high 3 bits the operation
                    int eventPos = 0;
                    // The level sits in the low five bits and the operation in the high three
                    // bits; event 0x23 is operation 1 for level 3.
                    while (eventPos < eventLength) {
                        byte event = levelEvents[eventPos++];
                        byte op = (byte) (event >>> 5 & 7);
                        // A matching event reads a target byte next, plus any extra bytes its
                        // operation needs.
                        if ((byte) (event & 0x1f) == levelIndex) {
                            int target = levelEvents[eventPos] & 0xff;
                            eventPos++;
                            switch (op) {
                                // Operations 0 and 1 set and clear bit value 2 in header byte 4 of
                                // the target script.
                                case 0:
                                    compiledScripts[target][4] |= 2;
                                    continue;
                                case 1:
                                    compiledScripts[target][4] &= ~2;
                                    continue;
                                // Operation 2 writes the target as a tile value at the column and
                                // row given by the next two bytes.
                                case 2: {
                                    byte col = levelEvents[eventPos];
                                    byte row = levelEvents[eventPos + 1];
                                    cellValues[row][col] = (byte) target;
                                    eventPos += 2;
                                    continue;
                                }
                                case 3:
                                    // Operation 3 passes the target and one further byte to
                                    // setEntityValue.
                                    setEntityValue(target, levelEvents[eventPos]);
                                    eventPos++;
                                    continue;
                                // Any other operation consumes only the target byte.
                                default:
                                    continue;
                            }
                        }
                        // An event for another level is skipped by the byte count its operation
                        // gives in eventArgSizes, so that table must match the argument lengths
                        // used above.
                        eventPos += eventArgSizes[op];
                    }
                    // A fresh level places both players on their spawn tiles from the level data
                    // and then runs update once.
                    setPosition(playerTileX[0], playerTileY[0], 0);
                    setPosition(playerTileX[1], playerTileY[1], 1);
                    update();
                } else {
                    // A restored level keeps the saved player state, sets initPlay and marks both
                    // aux sprite slots with -2 instead.
                    initPlay = true;
                    for (int p = 0; p < 2; p++) {
                        auxSprites[p] = -2;
                    }
                }
            }
        }
        // This runs on every call, including negative or already-loaded levels. It uses
        // themeIndex from the last parsed level and skips levels 32 and 33.
        if (levelIndex != 32 && levelIndex != 33 && themeIndex >= 0 && frameIndexes[themeIndex] >= 0) {
            Asset.load(frameIndexes[themeIndex]);
        }
    }
}
