// Core game state: level map, objects, units and the level script interpreter.
public final class GameState extends Menu {
    public static byte mode = 0;
    public static int animFrame = 0;
    private static boolean paused;
    private static boolean dirty = false;
    private static boolean nextPaintedWaited;
    private static int paintingTickCount;
    private static boolean nextTurnEnded = false;
    private static byte itemThreeTaken = 0;
    private static byte itemTwoTaken = 0;
    private static byte itemFourTaken = 0;
    /**
     * Two slots per array. Owner values 0 and 1 from the call stack index the same slots.
     */
    private static byte[] unitState = new byte[2];
    private static int[] unitX = new int[2];
    private static int[] unitY = new int[2];
    private static byte[] unitFacing = new byte[2];
    private static boolean[] unitMoving = new boolean[2];
    private static boolean altControl;
    public static boolean[] unitEnabled = new boolean[2];
    private static boolean[] unitLocked = new boolean[2];
    private static boolean[] unitActionPending = new boolean[2];
    private static byte[] unitAction = new byte[2];
    private static byte[] unitActionArg = new byte[2];
    private static byte[] unitObject = new byte[2];
    private static boolean[] unitFinished = new boolean[2];
    public static int platSpeed;
    private static int[] slotScore = new int[2];
    private static ListItem mainFrame;
    private static int mainFrameTarget = -1;
    private static boolean cloakOn = false;
    public static ListItem[] actors = new ListItem[((GameState) null).TILE_COUNT.length];
    public static byte[][] tileMap = (byte[][]) null;
    private static byte[][] cellStates;
    public static byte difficulty;
    private static int savedLevel;
    /**
     * One entry for each value of cellSize, 0 to 33.
     */
    private static byte[] roomFlags = new byte[34];
    private static byte keyItemCount;
    private static byte secretCount;
    private static byte bonusCount;
    public static int cellSize = 33;
    private static byte[][] objectData;
    public static int levelComplete;
    private static byte[][] scriptBytes;
    private static int recordCount;
    private static boolean[] scriptDone;
    private static final short[] delayTable;
    private static final byte[] scriptLen;
    private static int stackCount;
    private static byte[] stackScript;
    private static byte[] stackLevel;
    private static short[] pcTable;
    private static byte[] stackOwner;
    private static int bytecodeLen;
    private static byte[] calBytecodeArray;
    private static final byte[] argLens;
    private static boolean messageChained;
    private static boolean waitPending;
    private static int waitTicks;
    private static boolean[] effectOn;
    private static byte[] effectFirst;
    private static byte[] effectLast;
    private static byte[] effectMiddle;
    private static boolean[] effectSingle;
    public static ListItem[][] menuEntries;
    public static byte[] entryPcVals;
    public static byte[] entryArgs;
    public static int menuItemCount;
    private static byte endState;
    public static int screenParam;
    private static int selectedIndex;
    private static int scrollOffset;
    public static int returnRoom;
    public static boolean screenConfirmed;
    private static byte backgroundId;
    private static byte extA;
    private static int extB;
    private static int extC;
    private static boolean timeBonusOn;
    private static boolean gameEnded;

    // Re-applies the recorded changes whose tag matches cellSize; the top three bits give the kind.
    private static void replayChanges() {
        int pos = 0;
        while (pos < bytecodeLen) {
            byte header;
            // The kind is the top three bits and the tag the low five. For example, header 0x45 is
            // kind 2 with tag 5.
            byte kind = (byte) ((header = calBytecodeArray[pos++]) >>> 5 & 7);
            if ((byte) (header & 0x1f) != cellSize) {
                // argLens counts the target byte too, since a skipped record never reads it.
                pos += argLens[kind];
                continue;
            }
            // The target is a script index for kinds 0 and 1, the tile value for kind 2 and the
            // object for kind 3.
            int target = calBytecodeArray[pos++] & 0xff;
            switch (kind) {
                case 0:
                    scriptBytes[target][4] |= 2;
                    continue;
                case 1:
                    scriptBytes[target][4] &= ~2;
                    continue;
                case 2:
                    {
                        byte col = calBytecodeArray[pos++];
                        byte row = calBytecodeArray[pos++];
                        tileMap[row][col] = (byte) target;
                        continue;
                    }
                case 3:
                    setObjectState(target, calBytecodeArray[pos++]);
                    continue;
                default:
                    continue;
            }
        }
    }

    // Pushes a script onto the call stack; its commands start after the 7-byte header.
    private static void pushScript(int script, byte owner) {
        int top = stackCount;
        // When the stack is full the push is dropped without notice.
        if (stackScript.length == top) {
            return;
        }
        stackScript[top] = (byte) script;
        stackLevel[top] = 0;
        // Position 7 is the first opcode after the header. The level counts the commands done so
        // far.
        pcTable[top] = 7;
        stackOwner[top] = owner;
        stackCount++;
    }

    private static void runScripts() {
        // Reset on every call, so it only reflects a message shown during this call.
        messageChained = false;
        if (stackCount == 0) {
            return;
        }
        short pc = pcTable[stackCount - 1];
        int script = stackScript[stackCount - 1] & 0xff;
        byte level = stackLevel[stackCount - 1];
        // Pop every script that has executed all of its commands.
        for (; level >= scriptBytes[script][6]; script = stackScript[stackCount - 1] & 0xff, level = stackLevel[stackCount - 1]) {
            // Only a script that ran all its commands reaches this branch. One aborted by command
            // 28 carries level 100 and is popped without touching its flags.
            if (level == scriptBytes[script][6]) {
                byte flags;
                // Bit 1 (value 2) is cleared unless bit 0 is set and bit 7 is clear. Because the
                // byte is sign-extended, a non-zero result of & ~0x7f means bit 7 is set.
                if (((flags = scriptBytes[script][4]) & 1) == 0 || (flags & ~0x7f) != 0) {
                    scriptBytes[script][4] &= ~2;
                }
                if ((flags & ~0x7f) != 0) {
                    // With bit 7 set, the clear is also logged under the current cellSize so
                    // replayChanges applies it again.
                    recordChange((byte) 1, script, (byte) cellSize, (byte) 0, (byte) 0);
                }
            }
            // pc is refreshed below, while script and level are refreshed from the new top by the
            // loop update.
            stackCount--;
            if (stackCount == 0) {
                return;
            }
            pc = pcTable[stackCount - 1];
        }
        short next = runScriptAt(script, pc);
        // Command 7 empties the stack, and then there is no entry to store the position in.
        if (stackCount > 0) {
            pcTable[stackCount - 1] = next;
        }
    }

    // Executes one command of a script and returns the position of the next one.
    private static short runScriptAt(int script, short pc) {
        short pos = (short) (pc + 1);
        byte op;
        switch (op = scriptBytes[script][pc]) {
            case 0:
            case 10:
            case 16:
            case 19:
            case 26:
                pos += scriptLen[op];
                break;
            case 1:
                {
                    int textId = scriptBytes[script][pos++] & 0xff;
                    int high = scriptBytes[script][pos++] & 0xff;
                    int arg;
                    // 0xFFFF in the big-endian 16-bit argument means none and is passed on as -1.
                    if ((arg = high << 8 | scriptBytes[script][pos++] & 0xff) == 65535) {
                        arg = -1;
                    }
                    showMessage(textId, null, arg);
                    // pos now points at the next command's opcode, so this flags that another
                    // message follows directly.
                    if (pos < scriptBytes[script].length && scriptBytes[script][pos] == 1) {
                        messageChained = true;
                    }
                    break;
                }
            case 2:
                {
                    byte owner = stackOwner[stackCount - 1];
                    // The score goes to the slot of the owner of the running script.
                    slotScore[owner] = platSpeed;
                    levelComplete = 1;
                    break;
                }
            case 3:
                {
                    byte ticks = scriptBytes[script][pos++];
                    // The script clears bit 1 of its own flags, the same bit commands 13 and 14
                    // set and clear.
                    scriptBytes[script][4] &= ~2;
                    waitPending = true;
                    waitTicks = ticks;
                    break;
                }
            case 4:
                {
                    byte on = scriptBytes[script][pos++];
                    byte unit = scriptBytes[script][pos++];
                    if (on == 0) {
                        unitEnabled[unit] = false;
                    } else {
                        unitEnabled[unit] = true;
                    }
                    animFrame = 0;
                    break;
                }
            case 5:
                {
                    byte action = scriptBytes[script][pos++];
                    byte arg = scriptBytes[script][pos++];
                    byte unit = scriptBytes[script][pos++];
                    animFrame = 0;
                    // Action 5 with arg 1 only marks the end of the turn and leaves the unit's
                    // action unchanged.
                    if (action == 5 && arg == 1) {
                        nextTurnEnded = true;
                        break;
                    }
                    unitAction[unit] = action;
                    unitActionArg[unit] = arg;
                    // An action below 5 with a non-positive arg only turns the unit. Its object
                    // follows the facing only when the unit has one and that object's kind is 0 or
                    // 4.
                    if (action < 5 && arg <= 0) {
                        unitFacing[unit] = action;
                        if (unitObject[unit] >= 0 && (objectData[6][unitObject[unit]] == 0 || objectData[6][unitObject[unit]] == 4)) {
                            objectData[7][unitObject[unit]] = 1;
                            dirty = true;
                            objectData[4][unitObject[unit]] = action;
                        }
                        break;
                    }
                    // Action 5 with arg 0 also marks the unit finished. Any other arg besides 1
                    // just completes the level.
                    if (action == 5) {
                        if (arg == 0) {
                            unitFinished[unit] = true;
                        }
                        levelComplete = 1;
                        break;
                    }
                    unitActionPending[unit] = true;
                    break;
                }
            case 6:
                {
                    byte col = scriptBytes[script][pos++];
                    byte row = scriptBytes[script][pos++];
                    byte flags = scriptBytes[script][pos++];
                    byte value = scriptBytes[script][pos++];
                    if ((flags & 0x80) != 0) {
                        // Bit 6 is cleared together with bit 7, so a logged change always writes
                        // tileMap, never cellStates, which matches the only tile write
                        // replayChanges performs.
                        flags &= 0x3f;
                        // The record is tagged with the low six bits of the flag byte rather than
                        // cellSize, so a script can log a change under another tag.
                        recordChange((byte) 2, value, flags, col, row);
                    }
                    if ((flags & 0x40) == 0) {
                        tileMap[row][col] = value;
                    } else {
                        cellStates[row][col] = value;
                    }
                    markTiles(col, row);
                    break;
                }
            case 7:
                {
                    if (scriptBytes[script][pos] == 0) {
                        endState = 0;
                        gameEnded = true;
                        showMessage(72, null, -1);
                    }
                    // Clearing the stack drops every running script, callers included. The
                    // returned 0 is never stored.
                    stackCount = 0;
                    return 0;
                }
            case 8:
                {
                    screenParam = scriptBytes[script][pos++];
                    screenConfirmed = false;
                    returnRoom = cellSize;
                    scrollOffset = 0;
                    selectedIndex = -1;
                    initMapInfo(32, (byte) 3);
                    break;
                }
            case 9:
                {
                    byte first = scriptBytes[script][pos++];
                    byte second = scriptBytes[script][pos++];
                    byte third = scriptBytes[script][pos++];
                    byte fourth = scriptBytes[script][pos++];
                    setZone(first, second, third, fourth);
                    break;
                }
            case 11:
                {
                    byte object = scriptBytes[script][pos++];
                    // Only bit 7 of the flag byte is kept and cellSize fills the low bits, so the
                    // log tag is always the current cellSize.
                    byte logTag = (byte) ((byte) (scriptBytes[script][pos++] & 0x80) | cellSize);
                    byte state = scriptBytes[script][pos++];
                    if ((logTag & 0x80) != 0) {
                        recordChange((byte) 3, object, (byte) (logTag & 0x7f), state, (byte) 0);
                    }
                    setObjectState(object, state);
                    break;
                }
            case 12:
                {
                    // Toggle: sets the new state and stores the old one in its place for the next run.
                    byte object = scriptBytes[script][pos++];
                    // pos stays on the state byte so the previous state can be written back over
                    // it.
                    byte state = scriptBytes[script][pos];
                    scriptBytes[script][pos] = objectData[2][object];
                    setObjectState(object, state);
                    // Header bytes 0 and 1 hold the column and row passed to markTiles.
                    markTiles(scriptBytes[script][0], scriptBytes[script][1]);
                    if (state > 0) {
                        scriptDone[script] = true;
                    } else {
                        scriptDone[script] = false;
                    }
                    // Skips the state byte and the byte after it.
                    pos += 2;
                    break;
                }
            case 13:
                {
                    int target = scriptBytes[script][pos++] & 0xff;
                    byte logTag = (byte) ((byte) (scriptBytes[script][pos++] & 0x80) | cellSize);
                    if ((logTag & 0x80) != 0) {
                        recordChange((byte) 0, target, (byte) (logTag & 0x7f), (byte) 0, (byte) 0);
                    }
                    scriptBytes[target][4] |= 2;
                    break;
                }
            case 14:
                {
                    int target = scriptBytes[script][pos++] & 0xff;
                    byte logTag = (byte) ((byte) (scriptBytes[script][pos++] & 0x80) | cellSize);
                    if ((logTag & 0x80) != 0) {
                        recordChange((byte) 1, target, (byte) (logTag & 0x7f), (byte) 0, (byte) 0);
                    }
                    scriptBytes[target][4] &= ~2;
                    break;
                }
            case 15:
                {
                    byte child = scriptBytes[script][pos++];
                    // The parent resumes after the call's argument byte, and the call counts as
                    // one of its commands.
                    pcTable[stackCount - 1] = pos;
                    stackLevel[stackCount - 1]++;
                    int owner;
                    // Bit 0 of the child's header byte 5 selects owner 0, otherwise owner 1.
                    if ((scriptBytes[child][5] & 1) != 0) {
                        owner = 0;
                    } else {
                        owner = 1;
                    }
                    pushScript(child, (byte) owner);
                    // Position 7 is the child's first command. runScripts stores it into the
                    // child's entry, which is now on top.
                    return 7;
                }
            case 17:
                // At difficulty 1 with a saved level, the difficulty drops to 0 and that level is
                // reopened. Otherwise loadRoom(33) runs.
                if (difficulty == 1 && savedLevel >= 0) {
                    difficulty = 0;
                    initMapInfo(savedLevel, (byte) 1);
                    break;
                }
                loadRoom(33);
                break;
            case 18:
                {
                    byte type = scriptBytes[script][pos++];
                    byte slot = scriptBytes[script][pos++];
                    // Type 0 switches the slot off, type 1 reads three bytes and any other type
                    // reads one. The command's length therefore depends on its type.
                    effectOn[slot] = true;
                    if (type == 0) {
                        effectOn[slot] = false;
                        break;
                    }
                    if (type == 1) {
                        effectFirst[slot] = scriptBytes[script][pos++];
                        effectMiddle[slot] = scriptBytes[script][pos++];
                        effectLast[slot] = scriptBytes[script][pos++];
                        effectSingle[slot] = false;
                        break;
                    }
                    effectFirst[slot] = scriptBytes[script][pos++];
                    effectSingle[slot] = true;
                    break;
                }
            case 20:
                {
                    switch (scriptBytes[script][pos++]) {
                        case 0:
                            screenParam = 8;
                            screenConfirmed = false;
                            scrollOffset = 0;
                            selectedIndex = -1;
                            initMapInfo(32, (byte) 3);
                            break;
                        case 1:
                            levelMethod(scriptBytes[script][0], scriptBytes[script][1]);
                            break;
                        case 3:
                            clearAngleBMethod(false);
                            break;
                        case 6:
                            addMessageMethod(scriptBytes[script][0], scriptBytes[script][1]);
                            break;
                        case 7:
                            balanceMethod(scriptBytes[script][0], scriptBytes[script][1]);
                            break;
                        case 10:
                            clearAngleBMethod(true);
                            break;
                        case 11:
                            addElementMethod(scriptBytes[script][0], scriptBytes[script][1]);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 21:
                {
                    if (scriptBytes[script][pos++] == 0) {
                        timeBonusOn = false;
                        break;
                    }
                    timeBonusOn = true;
                    break;
                }
            case 22:
                {
                    byte marker;
                    if ((marker = scriptBytes[script][pos++]) < 0) {
                        setMarker(-1, false);
                        break;
                    }
                    setMarker(marker, true);
                    break;
                }
            case 23:
                {
                    backgroundId = scriptBytes[script][pos++];
                    break;
                }
            case 24:
                {
                    extA = scriptBytes[script][pos++];
                    extB = scriptBytes[script][pos++];
                    extC = scriptBytes[script][pos++];
                    break;
                }
            case 25:
                {
                    if (scriptBytes[script][pos++] == 0) {
                        cloakOn = false;
                        break;
                    }
                    cloakOn = true;
                    break;
                }
            case 27:
                {
                    int textId = scriptBytes[script][pos++] & 0xff;
                    int high = scriptBytes[script][pos++] & 0xff;
                    int id;
                    if ((id = high << 8 | scriptBytes[script][pos++] & 0xff) == 65535) {
                        id = -1;
                    }
                    ListItem[] items = new ListItem[3];
                    String label = TextBank.get(textId);
                    if (id >= 0) {
                        items[0] = new ListItem(label, Menu.screenWidth - 16, 2, id);
                    } else {
                        items[0] = new ListItem(label, Menu.screenWidth - 16, 2);
                    }
                    String second = TextBank.get(scriptBytes[script][pos++] & 0xff);
                    items[1] = new ListItem(second, Menu.screenWidth - 16, 2);
                    String third = TextBank.get(scriptBytes[script][pos++] & 0xff);
                    items[2] = new ListItem(third, Menu.screenWidth - 16, 2);
                    menuEntries[menuItemCount] = items;
                    // Each entry uses two bytes, at 2*index and 2*index+1.
                    entryPcVals[menuItemCount << 1] = scriptBytes[script][pos++];
                    entryPcVals[(menuItemCount << 1) + 1] = scriptBytes[script][pos++];
                    entryArgs[menuItemCount] = stackOwner[stackCount - 1];
                    // When the list is full the count stays put, so further entries overwrite the
                    // last one.
                    if (menuItemCount < menuEntries.length - 1) {
                        menuItemCount++;
                    }
                    break;
                }
            case 28:
                {
                    byte chance = scriptBytes[script][pos++];
                    // After the sign bit is dropped the roll is 0 to 100, and the script goes on
                    // when roll <= chance. For example, chance 30 continues on 31 of 101 rolls,
                    // 100 always continues, and a negative chance never does.
                    if ((nextRandom() >>> 1) % 101 > chance) {
                        // Level 100 makes runScripts pop this script on its next call. Unless the
                        // script has exactly 100 commands, the end-of-script flag handling is
                        // skipped.
                        stackLevel[stackCount - 1] = 100;
                        return pos;
                    }
                    break;
                }
            case 29:
                {
                    byte kind = scriptBytes[script][pos];
                    int textId = -1;
                    switch (kind) {
                        case 0:
                            bonusCount++;
                            textId = 101;
                            break;
                        case 1:
                            secretCount++;
                            textId = 81;
                            // This clears bit 0x20 of the current cellSize's roomFlags entry.
                            // Kinds 2 to 4 clear 0x40 below.
                            roomFlags[cellSize] &= ~0x20;
                            break;
                        case 2:
                            itemTwoTaken = 1;
                            textId = 75;
                            break;
                        case 3:
                            itemThreeTaken = 1;
                            textId = 75;
                            break;
                        case 4:
                            itemFourTaken = 1;
                            textId = 75;
                            break;
                        default:
                            break;
                    }
                    // Kinds 2 to 4 share text 75 and count as key items.
                    if (textId == 75) {
                        keyItemCount++;
                        roomFlags[cellSize] &= ~0x40;
                    }
                    if (textId >= 0) {
                        // delayTable is only read for kinds 0 to 4, since any other kind leaves
                        // textId at -1.
                        showMessage(textId, null, delayTable[kind]);
                    }
                    // Overwriting the kind with -1 makes later runs fall to the default case, with
                    // no counter change and no message, while refreshItems and markTiles still
                    // run.
                    scriptBytes[script][pos++] = -1;
                    refreshItems();
                    markTiles(scriptBytes[script][0], scriptBytes[script][1]);
                    break;
                }
            case 30:
                {
                    int textId = scriptBytes[script][pos++] & 0xff;
                    int high = scriptBytes[script][pos++] & 0xff;
                    // Unlike in commands 1 and 27, 0xFFFF is kept here as 65535.
                    mainFrameTarget = high << 8 | scriptBytes[script][pos++] & 0xff;
                    mainFrame = new ListItem(TextBank.get(textId), Menu.screenWidth - 16, 2);
                    break;
                }
            case 32:
                {
                    byte which;
                    if ((which = scriptBytes[script][pos++]) == 0) {
                        unitLocked[0] = false;
                        break;
                    }
                    if (which == 1) {
                        unitLocked[1] = false;
                        break;
                    }
                    if (which == 2) {
                        unitLocked[0] = true;
                        break;
                    }
                    if (which == 3) {
                        unitLocked[1] = true;
                    }
                    break;
                }
            default:
                break;
        }
        stackLevel[stackCount - 1]++;
        return pos;
    }

    // Reads the level scripts; each has a 7-byte header whose byte 6 is its command count.
    private static int loadScripts(byte[] data, int offset) {
        // The count is one unsigned byte, so there are at most 255 scripts.
        int count = data[offset++] & 0xff;
        recordCount = count;
        scriptBytes = new byte[count][];
        scriptDone = new boolean[count];
        for (int index = 0; index < count; index++) {
            int size = 7;
            // Each command takes its opcode byte plus commandLength argument bytes.
            byte commands = data[offset + 6];
            for (int command = 0; command < commands; command++) {
                size += commandLength(data, offset + size) + 1;
            }
            scriptBytes[index] = new byte[size];
            for (int copy = 0; copy < size; copy++) {
                scriptBytes[index][copy] = data[offset + copy];
            }
            scriptDone[index] = false;
            // Byte 7 is the first opcode and byte 8 its object, so a script that begins with
            // command 12 starts done when that object's state is positive. objectData must be
            // loaded before this runs.
            if (scriptBytes[index][7] == 12) {
                if (objectData[2][scriptBytes[index][8]] > 0) {
                    scriptDone[index] = true;
                } else {
                    scriptDone[index] = false;
                }
            }
            offset += size;
        }
        // Returns the offset just past the last script.
        return offset;
    }
}
