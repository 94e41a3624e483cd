/*
 * Holds a game's profile and world state in static fields and writes them to two storage records,
 * "S" for the profile and "W" for the world. resetProfile puts profile fields back to start values
 * and seeds the per-level flag bits. saveProfile packs profile fields into "S" in a fixed order,
 * and loadProfile reads them back in that same order, so the two must change together. saveWorld
 * packs sides, actors, units, map cells and menu state into "W". Storage errors are caught and
 * ignored, so a failed write leaves no sign to callers.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;

public final class Board extends Component {

    /**
     * Bit masks ORed into the bytes of levelFlags, so one level can carry several of them at once.
     */
    private static final int LEVEL_OPEN = 0x80;
    private static final int LEVEL_SECRET = 0x40;
    private static final int LEVEL_SPECIAL = 0x20;

    /**
     * Compared with actorData[i][7], the kind byte, to choose how many extra bytes saveWorld
     * stores for that actor.
     */
    private static final byte ACTOR_KIND_TIMED = 0x10;   // 16

    private static final int[] baseTable;
    private static final int[] stepTable;
    private static final short[] shortTable;
    private static final int[] limitTable;
    private static final byte[] unitTypesMain;
    private static final byte[] unitTypesAlt;
    private static boolean dirtyFlag;
    private static byte findCount;
    private static byte[] unitStates;
    private static byte savedLevel;
    private static byte[] bufferBytes;
    private static byte[] entityX;
    private static int[] buildingX;
    private static byte cameraFocus;
    private static byte[] entityY;
    private static int[] buildingY;
    private static int[] activeInts;
    private static int objectCount;
    private static boolean bossFlag;
    private static byte[] auxBytes;
    private static byte cameraMode;
    private static int[] entityAngle;
    private static boolean ammoFlag;
    private static int unitCount;
    private static int bestCount2;
    private static int[] bulletXs;
    private static int[] bonusTable;
    private static int blockCount;
    private static byte[] auxTableB;
    private static byte[] auxTableC;
    private static byte[] bonusBytes;
    private static boolean[] unitFlagsB;
    private static boolean[] unitFlagsA;
    private static boolean[] unitFlagsC;
    private static int[] endIndex;
    private static byte[] auxTableA;
    private static int[] reinfIndex;
    private static byte[][] bgBlocks;
    private static byte[][] actorData;
    private static byte[] anchorBaseY;
    private static int[] reinfFlag;
    private static boolean[] actorAlive;
    private static byte[] heldUnit;
    private static int[] cellRow;
    private static byte cheatFlagA;
    private static byte[] entityStateB;
    private static int[] cellY;
    private static byte cheatFlagB;
    private static byte[] entityAuxB;
    private static int[] moveFromX;
    private static byte bridgeAllowed;
    private static boolean flagSpecial;
    private static boolean[] blinkFlags;
    private static byte[] unitFacing;
    private static int[] moveFromY;
    private static byte[] unitLives;
    private static int[] moveToX;
    private static byte[] carriedBlock;
    private static int[] moveToY;
    private static boolean dirtyFlag2;
    private static boolean bigPanelOpen;
    private static byte mapCols;
    private static short[] auxShorts;
    private static int turnNumber;
    private static byte mapHeight;
    private static int extraTime;
    private static byte secretCount;
    private static byte[] levelFlags;
    private static byte specialFindCount;
    private static boolean flagE;
    private static byte[] objectCols;
    private static byte entityCount;
    private static boolean flagF;
    private static byte[] objectRows;
    private static int[] levelRecords;
    private static int cursorPx;
    private static int cursorPy;
    private static int autoCountdown;
    private static int actorCount;
    private static int bestCount;
    private static int effectCount;
    public static boolean[] unitFlagsD;
    public static Storage[][] menuGroups;
    public static byte gameState;
    public static Graphics screenGraphics;
    public static int[] itemValues;
    public static byte[][] cellValues;
    public static byte[] fxData;
    public static Storage[][] backupSprites;
    public static byte nextState;
    public static int activeSide;
    public static byte[] menuActions;
    public static int[] levelScores;
    public static byte[] menuArgs;
    public static boolean menuShown;
    public static int dataSize;
    public static byte levelIndex;
    public static int currentLevel;
    public static int loadedLevelIndex;
    public static int menuCount;
    public static int bonus;

    /**
     * Clears both sides' flags, scores, item values and effects, then sets the start states
     * gameState 0 and nextState 4 and the loaded level index -1.
     */
    public static final void resetProfile() {
        gameState = 0;
        nextState = 4;
        unitFlagsD[0] = false;
        unitFlagsD[1] = false;
        cheatFlagA = 0;
        cheatFlagB = 0;
        bridgeAllowed = 0;
        extraTime = 0;
        bonus = 0;
        fxData[0] = 0;
        fxData[1] = 0;
        itemValues[0] = 0;
        itemValues[1] = 0;
        levelScores[0] = 0;
        levelScores[1] = 0;

        // This loop also indexes levelRecords by levelFlags's length, so levelRecords must be at least
        // as long as levelFlags. Each slot starts at 100000.
        for (int i = 0; i < levelFlags.length; i++) {
            levelFlags[i] = 0;

            levelRecords[i] = 100000;
        }
        // The flags are ORed in after the clearing loop, and moving them above it would wipe them.
        // Index 12 needs levelFlags to have at least 13 entries.
        levelFlags[unitTypesMain[0]] |= LEVEL_OPEN;
        for (int f = 0; f < unitTypesAlt.length; f++) {
            levelFlags[unitTypesAlt[f]] |= LEVEL_OPEN;
        }

        // Levels 3, 6 and 10 get the secret bit, and levels 4, 7, 11 and 12 get the special bit,
        // on top of any open bit set above.
        levelFlags[3] |= LEVEL_SECRET;
        levelFlags[6] |= LEVEL_SECRET;
        levelFlags[10] |= LEVEL_SECRET;
        levelFlags[4] |= LEVEL_SPECIAL;

        levelFlags[7] |= LEVEL_SPECIAL;
        levelFlags[11] |= LEVEL_SPECIAL;
        levelFlags[12] |= LEVEL_SPECIAL;
        secretCount = 0;
        specialFindCount = 0;
        entityCount = 0;
        findCount = 0;
        flagE = false;
        flagF = false;
        loadedLevelIndex = -1;
        flagSpecial = false;
        dataSize = 0;
        dirtyFlag2 = false;
        bestCount = 0;
        effectCount = 0;
        menuCount = 0;
        menuShown = false;
        ammoFlag = false;
    }

    /**
     * Returns true only when record "S" exists and every read finishes. An exception from a short
     * record is caught and gives false, but fields assigned before the failure keep their new
     * values.
     */
    public static final boolean loadProfile() {
        if (hasRecord("S")) {
            try {
                byte[] data = Storage.readRecord("S");
                int pos = 0;

                // a stored value is only taken over while the current one is small
                if (dataSize <= 2000) {
                    // The int at offset 0 is read only under this condition, but pos still moves
                    // past its four bytes either way, so later fields stay aligned.
                    dataSize = readInt(data, 0);
                }
                pos += 4;
                // One signed byte, so a stored value above 127 comes back negative.
                levelIndex = (data[pos++]);
                // One four-byte value per levelRecords slot, so the record's slot count must match
                // the current array length.
                for (int i = 0; i < levelRecords.length; i++) {
                    levelRecords[i] = readInt(data, pos);
                    pos += 4;
                }
                // Two bytes, high byte first, masked to unsigned, so bytes 0x01 and 0x2C give 256
                // + 44 = 300. The range is 0 to 65535.
                bonus = ((data[pos++] & 255) << 8) | (data[pos++] & 255);
                extraTime = ((data[pos++] & 255) << 8) | (data[pos++] & 255);
                cheatFlagA = (data[pos++]);
                cheatFlagB = (data[pos++]);
                bridgeAllowed = (data[pos++]);

                for (int i = 0; i < levelFlags.length; i++) {
                    levelFlags[i] = data[pos++];
                }
                secretCount = (data[pos++]);
                specialFindCount = (data[pos++]);
                entityCount = (data[pos++]);
                findCount = (data[pos++]);
                // The stored count decides how many bytes follow, and bonusBytes must be at least
                // that long.
                effectCount = ((data[pos++] & 255) << 8) | (data[pos++] & 255);

                for (int i = 0; i < effectCount; i++) {
                    bonusBytes[i] = data[pos++];
                }
                return true;
            } catch (Exception e) {}
        }
        return false;
    }

    /**
     * Writes the fields in exactly the order loadProfile reads them.
     */
    public static final void saveProfile() {
        int pos = 0;
        // The fixed 512 bytes must hold 4 + 1 + 4 per slot + 4 + 3 + one per levelFlags entry + 4 + 2
        // + effectCount. An overrun throws here, outside the try. Unused tail bytes stay zero.
        byte[] data = new byte[512];

        // writeInt returns the position after the value, and loadProfile adds 4 for the same
        // value, so each int takes four bytes.
        pos = writeInt(data, pos, dataSize);
        data[pos++] = levelIndex;

        for (int i = 0; i < levelRecords.length; i++) {
            pos = writeInt(data, pos, levelRecords[i]);
        }
        // Only the low 16 bits are kept, so a bonus of 70000 is saved as 70000 - 65536 = 4464.
        data[pos++] = (byte) ((bonus >> 8) & 255);
        data[pos++] = (byte) (bonus & 255);
        data[pos++] = (byte) ((extraTime >> 8) & 255);
        data[pos++] = (byte) (extraTime & 255);
        data[pos++] = cheatFlagA;
        data[pos++] = cheatFlagB;
        data[pos++] = bridgeAllowed;

        for (int k = 0; k < levelFlags.length; k++) {
            data[pos++] = levelFlags[k];
        }
        data[pos++] = secretCount;
        data[pos++] = specialFindCount;
        data[pos++] = entityCount;
        data[pos++] = findCount;
        data[pos++] = (byte) ((effectCount >> 8) & 255);
        data[pos++] = (byte) (effectCount & 255);
        for (int i = 0; i < effectCount; i++) {
            data[pos++] = bonusBytes[i];
        }
        try {
            Storage.writeRecord(data, "S");
        } catch (Exception e) {}
    }

    /**
     * Packs the whole world into a fixed 1792-byte buffer. The sum of all sections, which grows
     * with actor, unit, object, block and map counts, must fit, or an index exception is thrown
     * before the try.
     */
    public static final void saveWorld() {
        byte[] data = new byte[1792];
        int pos = 0;

        data[pos++] = (byte) currentLevel;
        // Two entries, one per side. Int fields written with a byte cast keep only their low eight
        // bits, so values outside -128 to 127 wrap.
        for (int i = 0; i < 2; i++) {
            data[pos++] = auxTableA[i];
            data[pos++] = anchorBaseY[i];
            data[pos++] = (byte) cellY[i];
            data[pos++] = (byte) moveFromX[i];
            data[pos++] = (byte) moveFromY[i];
            data[pos++] = (byte) moveToX[i];
            data[pos++] = (byte) moveToY[i];
            data[pos++] = unitLives[i];
            data[pos++] = carriedBlock[i];
            data[pos++] = heldUnit[i];
            data[pos++] = unitFacing[i];
            data[pos++] = entityAuxB[i];
            data[pos++] = entityStateB[i];
            // Four ints per side follow the thirteen single bytes, and then come four flag bytes.
            pos = writeInt(data, pos, endIndex[i]);
            pos = writeInt(data, pos, reinfIndex[i]);
            pos = writeInt(data, pos, reinfFlag[i]);
            pos = writeInt(data, pos, cellRow[i]);
            data[pos++] = (unitFlagsA[i] ? (byte) 1 : (byte) 0);
            data[pos++] = (unitFlagsB[i] ? (byte) 1 : (byte) 0);
            data[pos++] = (unitFlagsC[i] ? (byte) 1 : (byte) 0);
            data[pos++] = (unitFlagsD[i] ? (byte) 1 : (byte) 0);
        }
        pos = writeInt(data, pos, turnNumber);
        pos = writeInt(data, pos, bonus);
        pos = writeInt(data, pos, extraTime);

        // Single-byte scene state, with each boolean stored as 1 or 0.
        data[pos++] = (byte) activeSide;
        data[pos++] = cameraFocus;
        data[pos++] = bigPanelOpen ? (byte) 1 : (byte) 0;
        data[pos++] = cameraMode;
        data[pos++] = bossFlag ? (byte) 1 : (byte) 0;
        data[pos++] = (!flagE ? (byte) 0 : (byte) 1);
        data[pos++] = (flagF ? (byte) 1 : (byte) 0);
        data[pos++] = (dirtyFlag ? (byte) 1 : (byte) 0);
        data[pos++] = (!flagSpecial ? (byte) 0 : (byte) 1);

        // Every entry of bulletXs and of bonusTable is written as four bytes, so their lengths fix
        // this section's size.
        for (int pc = 0; pc < bulletXs.length; pc++) {
            pos = writeInt(data, pos, bulletXs[pc]);
        }
        for (int a = 0; a < bonusTable.length; a++) {
            pos = writeInt(data, pos, bonusTable[a]);
        }
        pos = writeInt(data, pos, autoCountdown);
        pos = writeInt(data, pos, cursorPx);
        pos = writeInt(data, pos, cursorPy);
        // One byte per entry of the whole actorAlive array, while the actorData sections below
        // cover only the first actorCount actors.
        for (int i = 0; i < actorAlive.length; i++) {
            if (!actorAlive[i]) {
                data[pos++] = 0;
            } else {
                data[pos++] = 1;
            }
        }
        // Byte 4 of each live actor, in index order.
        for (int i = 0; i < actorCount; i++) {
            data[pos++] = actorData[i][4];
        }
        // the extra bytes stored per actor depend on its kind
        for (int i = 0; i < actorCount; i++) {
            byte actorKind = actorData[i][7];
            // Kinds 10 and 26 add one byte from index 10, and kind 12 adds one byte from index 9.
            // Timed actors add two bytes, from 10 and 11. Other kinds add none. The kind byte itself is
            // not written, so this section's length cannot be found from the record alone.
            if (actorKind == 10 || actorKind == 26) {
                // For example, an actor of kind 12 adds one byte here, a timed actor adds two, and
                // a kind-5 actor adds nothing.
                data[pos++] = actorData[i][10];
            } else if (actorKind == 12) {
                data[pos++] = actorData[i][9];
            } else if (actorKind == ACTOR_KIND_TIMED) {
                data[pos++] = actorData[i][10];
                data[pos++] = actorData[i][11];
            }
        }
        pos = writeInt(data, pos, bestCount);

        // Five bytes per auxTableB entry: one each from auxTableB, auxTableC and auxBytes, then
        // auxShorts high byte first. The other three arrays must be at least as long as auxTableB.
        for (int i = 0; i < auxTableB.length; i++) {
            data[pos++] = auxTableB[i];
            data[pos++] = auxTableC[i];
            data[pos++] = auxBytes[i];
            data[pos++] = (byte) ((auxShorts[i] >> 8) & 255);
            data[pos++] = (byte) (auxShorts[i] & 255);
        }
        // Written block by block, with the eight rows of each block together, so with 3 blocks the
        // order is bgBlocks[0..7][0], then [0..7][1], then [0..7][2].
        for (int k = 0; k < blockCount; k++) {
            for (int f = 0; f < 8; f++) {
                data[pos++] = bgBlocks[f][k];
            }
        }
        // Two bytes per object, column then row.
        for (int a = 0; a < objectCount; a++) {
            data[pos++] = objectCols[a];
            data[pos++] = objectRows[a];
        }
        // Twenty bytes per unit: four single bytes, then four ints.
        for (int j = 0; j < unitCount; j++) {
            data[pos++] = unitStates[j];
            data[pos++] = bufferBytes[j];
            data[pos++] = entityX[j];
            data[pos++] = entityY[j];
            pos = writeInt(data, pos, buildingX[j]);
            pos = writeInt(data, pos, buildingY[j]);
            pos = writeInt(data, pos, activeInts[j]);
            pos = writeInt(data, pos, entityAngle[j]);
        }
        pos = writeInt(data, pos, bestCount2);
        data[pos++] = ammoFlag ? (byte) 1 : (byte) 0;
        for (int b = 0; b < blinkFlags.length; b++) {
            if (blinkFlags[b]) {
                data[pos++] = 1;
            } else {
                data[pos++] = 0;
            }
        }
        // Same count-then-bytes layout as in the profile record, so the same bonusBytes contents
        // are kept in both records.
        data[pos++] = (byte) ((effectCount >> 8) & 255);
        data[pos++] = (byte) (effectCount & 255);
        for (int a = 0; a < effectCount; a++) {
            data[pos++] = bonusBytes[a];
        }
        // The map is stored row by row, mapHeight rows of mapCols cells each.
        for (int k = 0; k < mapHeight; k++) {
            for (int j = 0; j < mapCols; j++) {
                data[pos++] = cellValues[k][j];
            }
        }
        for (int i = 0; i < menuActions.length; i++) {
            data[pos++] = menuActions[i];
        }
        for (int i = 0; i < menuArgs.length; i++) {
            data[pos++] = menuArgs[i];
        }
        pos = writeInt(data, pos, menuCount);
        data[pos++] = menuShown ? (byte) 1 : (byte) 0;
        // pos is not advanced, so savedLevel is the last byte of the layout.
        data[pos] = savedLevel;
        // Each row reference is copied, so backupSprites[i] and menuGroups[i] then point at the
        // same array. backupSprites needs at least as many rows as menuGroups.
        for (int i = 0; i < menuGroups.length; i++) {
            backupSprites[i] = menuGroups[i];
        }
        // A failed write is caught and ignored, so callers cannot tell that "W" was not saved.
        try {
            Storage.writeRecord(data, "W");
        } catch (Exception e) {}
    }
}
