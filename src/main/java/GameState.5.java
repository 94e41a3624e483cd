import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameState extends Menu
{

    // Fields
    public static byte mode = 0;
    public static byte state = 0;
    public static int animFrame = 0;
    private static boolean dirty = false;
    private static boolean blank = false;
    private static boolean exitRequested = false;
    public static boolean finished = false;
    public static int activeIndex2 = 0;
    private static boolean busy3 = false;
    private static byte cheatOneActive = 0;
    private static byte cheatTwoActive = 0;
    private static byte cheatThreeActive = 0;
    private static boolean alive3 = false;
    private static byte defaultValue = 0;
    private static byte[] slotKind = new byte[2];
    private static byte[] slotAux = new byte[2];
    private static byte[] direction3 = new byte[2];
    private static boolean[] active2 = new boolean[2];
    private static boolean[] unitMoved = new boolean[2];
    private static byte[] initialDir = new byte[2];
    private static int cursorX2;
    private static int cursorY2;
    private static boolean busy4;
    public static boolean[] alive = new boolean[2];
    private static boolean[] active3 = new boolean[2];
    private static boolean[] engaged = new boolean[2];
    private static final short[][] frameTable = {{116, 117, 116, 118}, {113, 114, 113, 115}, {107, 108, 107, 109}, {110, 111, 110, 112}};
    private static final short[][] altFrameIds = {{162, 163, 162, 164}, {156, 157, 156, 158}, {153, 154, 153, 155}, {159, 160, 159, 161}};
    private static byte[] cellIndex = new byte[2];
    private static byte[] colBuffer = new byte[2];
    private static boolean[] doneFlags = new boolean[2];
    public static int baseSpeed;
    private static int[] lives = new int[2];
    private static int[] cooldown = new int[2];
    private static int[] ammo = new int[2];
    private static int[] cooldown2 = {-1, -1};
    private static byte phase;
    private static final byte[] codeSequence = {17, 14, 12, 15, 15, 16, 12, 15};
    public static int counter = 0;
    public static boolean enabled = true;
    private static boolean chasing2 = false;
    private static int altOffset;
    private static final short[] digitFrames = {316, 307, 308, 309, 310, 311, 312, 313, 314, 315};
    private static final short[] bonusFrames2 = {319, 320, 321, 322, 323, 324};
    private static final int[] tileIds = {35, 36, 37, 38, 39, 40, 66, 41, 42, 43, 44, 67, 45, 46, 47, 48, 49, 65};
    private static final int[] tileDelays = {-1, 86, 95, 123, 100, -1, -1, 270, 102, 144, -1, -1, 232, 120, 285, -1, -1, 850};
    private static final byte[] slotOrder = {0, 1, 2, 3, 4, 5, 30, 6, 7, 8, 9, 31, 10, 11, 12, 13, 14, 29};
    private static final int[] altTileIds = {50, 51, 52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63, 64};
    private static final byte[] altSlotOrder = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};
    public static int[] currentPage = new int[2];
    public static int[] scrollPos = new int[2];
    public static byte[] cellMarks = new byte[2];
    private static int[] blinkTimer = new int[2];
    /**
     * These heights are evaluated once, when the class is initialised, from the screenHeight
     * current at that moment.
     */
    private static final int[] listHeights = {(Menu.screenHeight - 28) - 12, Menu.screenHeight - (Font.getFont(32, 0, 0).getHeight() + 2)};
    private static int index = -1;
    public static byte listType = 0;
    private static ListItem unknownEntry = new ListItem("???", 70, 2);
    public static ListItem activeItem = null;
    public static ListItem titleItem = null;
    /**
     * The static field is reached through a null reference, which Java allows without a
     * NullPointerException. The arrays hold 18 and 14 entries, one per id.
     */
    public static ListItem[] actors = new ListItem[((GameState) null).tileIds.length];
    public static ListItem[] altEntries = new ListItem[((GameState) null).altTileIds.length];
    public static int introScroll = 0;
    public static byte[][] tileMap = (byte[][]) null;
    private static byte[][] cellStates;
    private static int levelType;
    private static byte[][] gridMarks;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte endType;
    public static byte difficulty;
    private static byte[] levelFlags = new byte[34];
    private static int[] levelRecords = new int[34];
    private static int[] unlockedSlot = new int[2];
    private static byte rightCount;
    private static byte leftCount;
    private static byte middleCount;
    public static int cellSize = 33;
    public static int loadedLevel = -1;
    private static byte themeIndex;
    private static short[] shapeFrames;
    private static final short[][] shapeTable = {{94, 220, 218, 217, 215, 219, 221, 216}, {94}, {94, 213, 211, 210, 208, 212, 214, 209}, {94, 227, 225, 224, 222, 226, 228, 223}};
    private static int paletteSize = -1;
    private static byte[] tileFlags;
    private static byte[] gemCols;
    private static byte[] gemRows;
    private static byte[] gemTypes;
    private static int gemCount;
    public static Graphics screenGraphics;
    private static short[] arrowFrames;
    private static byte extraState;
    private static int altBase;
    private static boolean firstToggle;
    private static boolean secondToggle;
    private static int lastExit;
    private static int shakeX;
    private static int codeLength;
    public static int introDelay;
    public static boolean busy;
    private static byte endState;
    public static int animTick2;
    public static int messageId;
    public static int messageCount;
    private static int chaseX;
    private static int chaseY;
    private static boolean autoAdvance;
    private static boolean pendingFlag;
    private static int extraX;
    private static int extraY;
    private static boolean readyFlag;
    private static boolean blockedFlag;
    private static boolean completeFlag;

    private static void drawMenu(Graphics g)
    {
        int[] ids = tileIds;
        byte[] slots = slotOrder;
        ListItem[] items = actors;
        if(listType == 1)
        {
            ids = altTileIds;
            slots = altSlotOrder;
            items = altEntries;
        }
        g.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
        drawTiled(g, Menu.screenWidth >> 1, Menu.screenHeight >> 1, 0, 0);
        // During the intro delay only the tiled background is drawn for the second list.
        if(listType == 1 && introDelay > 0)
            return;
        g.getFont();
        g.setColor(16777215);
        index = 0;
        for(int i = 0; i < items.length; i++)
        {
            if(items[i] == null)
            {
                // Items are built lazily on first draw. Second-list items are wrapped to width 92,
                // and first-list items to width 70.
                if(listType == 1)
                    items[i] = new ListItem(StringResources.getString(ids[i]), 92, 2);
                else
                    items[i] = new ListItem(StringResources.getString(ids[i]), 70, 2);
            }
            // index is reused here as the tallest item height. It serves as the uniform row pitch
            // for the whole list.
            if(index < items[i].height)
                index = items[i].height;
        }
        if(titleItem != null)
            titleItem.draw(g, 8, 0);
        int left = (Menu.screenWidth - 100) >> 1;
        int scrollPx = scrollPos[listType] >> 8;
        int headerH = 0;
        if(titleItem != null)
            headerH += titleItem.height + 6;
        int viewH = listHeights[listType] - headerH;
        if(listType == 1 && activeItem == null)
            activeItem = new ListItem(StringResources.getString(30), Menu.screenWidth - 16, 2);
        boolean moreAbove = false;
        boolean moreBelow = false;
        int offset = 0;
        int totalH = ids.length * index;
        if(listType == 0)
        {
            if(totalH > viewH)
            {
                // This keeps the selected row centred in the view. Example: row pitch 20, 18 rows
                // gives totalH 360. With viewH 200 and scrollPx 100, offset = 100 - 100 + 10 = 10.
                // The result is clamped to 0..totalH-viewH.
                offset = (scrollPx - (viewH >> 1)) + (index >> 1);
                if(offset < 0)
                    offset = 0;
                else
                if(offset >= totalH - viewH)
                    offset = totalH - viewH;
            }
        } else
        {
            g.setClip(0, headerH, Menu.screenWidth, viewH);
            activeItem.draw(g, 8, headerH - (introScroll >> 8));
            // For the second list the intro text scrolls first. The list is centred on the
            // selection only once the intro has scrolled exactly to the list start (offset 0).
            offset = (introScroll >> 8) - (activeItem.height + 2);
            if(offset == 0 && totalH > viewH)
            {
                offset = (scrollPx - (viewH >> 1)) + (index >> 1);
                if(offset < 0)
                    offset = 0;
                else
                if(offset >= totalH - viewH)
                    offset = totalH - viewH;
            }
            if(introScroll > 0)
                moreAbove = true;
        }
        int baseY = (headerH + scrollPx - offset);

        drawAnimatedFrame(left - 4, (baseY + (index >> 1)) + 4, arrowFrames, 100, 1, g, true);
        drawAnimatedFrame(left + 100 + 6, (baseY + (index >> 1)) + 4, arrowFrames, 100, 123, g, true);

        int drawY = -offset;
        if(listType == 0 && drawY < 0)
            moreAbove = true;
        int idx = 0;
        while(idx < ids.length)
        {
            if(drawY >= -index && drawY <= viewH)
            {
                int rowY = headerH + drawY;
                g.setClip(left, headerH, 100, viewH);
                int x = left;
                while(x < left + 100)
                {
                    StringResources.drawFrame(x, rowY, 366, g);
                    x += StringResources.getFrameMetric(366, 2);
                }
                int cx = left;
                StringResources.drawFrame(cx, rowY, 365, g);
                cx += 100;
                StringResources.drawFrame(cx, rowY, 367, g);
                if(listType == 0)
                {
                    cx -= 8;
                    StringResources.drawFrame(cx, rowY, 367, g);
                    StringResources.drawFrame(cx, rowY, 365, g);
                    cx -= 14;
                    StringResources.drawFrame(cx, rowY, 367, g);
                    StringResources.drawFrame(cx, rowY, 365, g);
                }
                // The second pass redraws the rows near the selection in white, clipped to the selection band
                for(int pass = 0; pass < 2; pass++)
                {
                    if(pass == 0)
                    {
                        g.setColor(10526880);
                        g.setClip(left, headerH, 100, viewH);
                    } else
                    {
                        // Only rows within one row pitch of the selection are redrawn. The clip
                        // limits the white text to the selection band, cut at the bottom of the
                        // view.
                        if(rowY < baseY - index || rowY > baseY + index)
                            continue;
                        g.setColor(16777215);
                        if(baseY + index > headerH + viewH)
                            g.setClip(left, baseY, 100, (headerH + viewH) - baseY);
                        else
                            g.setClip(left, baseY, 100, index);
                    }
                    // The mask has bit 7 set and every higher bit set. Because a byte is
                    // sign-extended, this test is true exactly when bit 7 is set, which marks the
                    // entry as unlocked. Only unlocked entries show their real name.
                    if((levelFlags[slots[idx]] & 0xffffff80) != 0)
                    {
                        items[idx].draw(g, left + 4, rowY);
                    } else
                    if(cellMarks[listType] == 1 && unlockedSlot[listType] == idx)
                    {
                        int phaseCheck;
                        // The pending entry is visible when the remainder is 201..599 and hidden
                        // when it is 0..200, so it blinks over a 600-tick cycle.
                        if((phaseCheck = blinkTimer[listType] % 600) > 200)
                            items[idx].draw(g, left + 4, rowY);
                    } else
                    {
                        unknownEntry.draw(g, left + 4, rowY);
                    }
                }
                int icon = -1;
                if((levelFlags[slots[idx]] & 0x20) != 0)
                {
                    icon = 97;
                } else
                if((levelFlags[slots[idx]] & 0x40) != 0)
                {
                    icon = 99;
                }
                g.setClip(left, headerH, 100, viewH);
                if(icon >= 0)
                    drawSprite(left + 100 - 8 - 7, rowY + (index >> 1), icon, g);
                // A tileDelays value of -1 means the entry never shows a star rating. 100000 is
                // the no-record sentinel from resetState.
                if(listType == 0 && tileDelays[idx] >= 0 && levelRecords[slots[idx]] < 100000 && (levelFlags[slots[idx]] & 0xffffff80) != 0)
                {
                    int starIndex = starsFor(idx);
                    drawSprite(left + 100 - 4, rowY + (index >> 1), bonusFrames2[starIndex], g);
                }
            }
            idx++;
            drawY += index;
        }

        // After the loop, drawY equals totalH - offset. A value past viewH means some rows lie
        // below the view.
        if(drawY > viewH)
            moreBelow = true;
        g.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
        if(moreAbove)
            drawSprite(Menu.screenWidth >> 1, headerH - 3, 344, g);
        if(moreBelow)
            drawSprite(Menu.screenWidth >> 1, headerH + viewH + 2, 345, g);
    }

    private static void drawNumber(int x, int y, int first, int second, int third, Graphics g)
    {
        int digitW = StringResources.getFrameMetric(316, 2);
        int digits = 3;
        if(second > 9)
            digits++;
        if(third > 9)
            digits++;
        int totalW = digitW * digits;
        // The layout is the glyph, then the second number, then separator 317, then the third
        // number. The base of 3 digit slots grows by one for each two-digit value. Example: 12 and
        // 4 give 4 slots, and the group is centred on x.
        int glyphW = StringResources.getFrameMetric(first, 2);
        int width = totalW + glyphW + 1;
        int startX;
        int secondX;
        int afterFirst;
        drawSprite(startX = (x - (width >> 1)) + (glyphW >> 1), y, first, g);
        drawSprite(afterFirst = drawDigit(secondX = startX + (glyphW + 1), y, second, g), y, 317, g);
        int thirdX;
        drawDigit(thirdX = afterFirst + digitW, y, third, g);
    }

    /**
     * digit must be 0..99 because digitFrames has ten entries. Returns the x just after the last
     * digit drawn.
     */
    private static int drawDigit(int x, int y, int digit, Graphics g)
    {
        int digitW = StringResources.getFrameMetric(316, 2);
        if(digit > 9)
        {
            drawSprite(x, y, digitFrames[digit / 10], g);
            x += digitW;
            digit %= 10;
        }
        drawSprite(x, y, digitFrames[digit], g);
        int endX;
        return endX = x + digitW;
    }

    private static void drawBackdrop()
    {
        Graphics gfx;
        (gfx = screenGraphics).setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, Menu.screenWidth, Menu.screenHeight);
        // The title is built once, with the text for the listType current at that moment. It stays
        // until titleItem is set back to null.
        if(titleItem == null)
        {
            if(listType == 0)
                titleItem = new ListItem(StringResources.getString(55), Menu.screenWidth - 16, 2);
            else
                titleItem = new ListItem(StringResources.getString(14), Menu.screenWidth - 16, 2);
        }
        int tmpA = 0;
        int tmpB = 0;
        if(listType == 0)
        {
            int tileW = StringResources.getFrameMetric(364, 2);
            int tileH = StringResources.getFrameMetric(364, 3);
            int rowY = (Menu.screenHeight - 14 - (tileH >> 1)) - 12;
            int x = 0;
            while(x < Menu.screenWidth)
            {
                StringResources.drawFrame(x, rowY, 364, gfx);
                x += tileW;
            }
            StringResources.drawFrame((Menu.screenWidth * 1) / 3, rowY, 368, gfx);
            StringResources.drawFrame((Menu.screenWidth * 2) / 3, rowY, 368, gfx);
            int baseY = Menu.screenHeight - 14;
            drawNumber((Menu.screenWidth * 1) / 6, baseY - 12, 97, leftCount, 4, gfx);
            drawNumber((Menu.screenWidth * 3) / 6, baseY - 12, 98, middleCount, 20, gfx);
            drawNumber((Menu.screenWidth * 5) / 6, baseY - 12, 99, rightCount, 3, gfx);
        }
    }

    private static void handleKey3(int key)
    {
        switch(key)
        {
        case 12:
        case 1:
            animFrame |= 1;
            break;

        case 18:
        case 2:
            animFrame |= 2;
            break;

        case 7:
        case 5:
        case 15:
            // The same phase counter tracks code-sequence progress. Phases 3, 4 and 7 are exactly
            // where codeSequence expects key 15, so pressing 15 mid-sequence advances the code
            // without also setting the 0x10 action bit.
            if(phase != 3 && phase != 4 && phase != 7)
                animFrame |= 0x10;
            break;

        case 6:
            if(cellMarks[listType] == 1)
            {
                // A compound |= on a byte narrows the int back to a byte, so this only sets bit 7.
                // It makes the blinking entry permanently unlocked, and the change is saved
                // straight away.
                levelFlags[slotOrder[unlockedSlot[listType]]] |= 0xffffff80;
                saveState();
            }
            pause();
            enabled = true;
            WorkerThread.enqueueCommand(11, null);
            break;
        }
        // Typing the full key sequence marks every entry as unlocked
        if(codeSequence[phase] == key)
        {
            phase++;
            if(phase == codeSequence.length)
            {
                for(int k = 0; k < levelFlags.length; k++)
                    levelFlags[k] |= 0xffffff80;

                phase = 0;
            }
        } else
        {
            phase = 0;
        }
    }

    private static void finishLevel(int exit)
    {
        // endType 0 and 1 show a dialog. Any other value goes straight to resetSlots.
        if(endType == 1)
            showDialog(134, null, -1);
        else
        if(endType == 0)
            showDialog(73, null, -1);
        else
            resetSlots();
        endState = 1;
        lastExit = exit;
        // cellSize holds the level index that loadLevel stored, so this keeps the lowest cursorX2
        // ever reached on that level. A lower value counts as better, and 100000 means no record
        // yet.
        if(levelRecords[cellSize] > cursorX2)
            levelRecords[cellSize] = cursorX2;
        if(endType != 2 && GameFlow.lastResult)
        {
            messageId = 56;
            messageCount = 1;
            WorkerThread.enqueueCommand(9, null);
        }
        finished = false;
        saveState();
    }

    private static void resetSlots()
    {
        if(listType == 0)
        {
            // The entry after the current page becomes the pending unlock. It blinks until key 6
            // confirms it in handleKey3.
            unlockedSlot[listType] = currentPage[0] + 1;
            cellMarks[listType] = 1;
            blinkTimer[listType] = 0;
        } else
        {
            cellMarks[listType] = 0;
        }
        alive[0] = false;
        alive[1] = false;
        startTurn(false);
    }

    private static int readLevelData(byte data[], int pos)
    {
        // The header is: width, height, theme, one ignored byte, two (kind, aux) slot pairs, chase
        // position in tiles, three flag bytes, active index, endType, difficulty, levelType.
        // themeIndex must be 0..3 and activeIndex2 must be 0 or 1.
        mapWidth = data[pos++];
        mapHeight = data[pos++];
        themeIndex = data[pos++];
        shapeFrames = shapeTable[themeIndex];
        pos++;
        slotKind[0] = data[pos++];
        slotAux[0] = data[pos++];
        slotKind[1] = data[pos++];
        slotAux[1] = data[pos++];
        // This is fixed point with 8 fractional bits, and a tile is 12 pixels. The * binds before
        // <<, so tile 3 becomes 3*12 = 36 px, stored as 36<<8 = 9216.
        chaseX = data[pos++] * 12 << 8;
        chaseY = data[pos++] * 12 << 8;
        if(data[pos++] == 1)
            startTurn(true);
        if(data[pos++] == 1)
        {
            chasing2 = true;
            altOffset = altBase << 8;
        }
        if(data[pos++] == 1)
            blank = true;
        activeIndex2 = data[pos++];
        alive[activeIndex2] = true;
        endType = data[pos++];
        difficulty = data[pos++];
        levelType = data[pos++];
        cellStates = (byte[][]) null;
        tileMap = new byte[mapHeight][mapWidth];
        gridMarks = new byte [mapHeight][mapWidth];
        cellStates = new byte [mapHeight][mapWidth];
        int count = 0;
        int row = 0;
        while(row < mapHeight)
        {
            int col = 0;
            while(col < mapWidth)
            {
                tileMap[row][col] = data[pos++];
                int value;
                // Tile bytes are read unsigned (0..255). Values below 8 have no tileFlags entry. A
                // tile counts as a gem if flag bit 0x20 or 0x08 is set. tileFlags must already be
                // loaded by readPalette.
                if((value = (tileMap[row][col] & 0xff) - 8) >= 0 && (tileFlags[value] & 0x28) != 0)
                    count++;
                col++;
            }
            row++;
        }
        // Only level types above 1 carry a per-cell state block after the map. The others get all
        // zeros.
        if(levelType > 1)
        {
            int row1 = 0;
            while(row1 < mapHeight)
            {
                int col = 0;
                while(col < mapWidth)
                {
                    cellStates[row1][col] = data[pos++];
                    col++;
                }
                row1++;
            }
        } else
        {
            int row1 = 0;
            while(row1 < mapHeight)
            {
                int col = 0;
                while(col < mapWidth)
                {
                    cellStates[row1][col] = (byte)0;
                    col++;
                }
                row1++;
            }
        }
        gemCount = count;
        if(gemCount > 0)
        {
            gemCols = new byte [count];
            gemRows = new byte [count];
            gemTypes = new byte [count];
            int n = 0;
            byte r = 0;
            // Move the flagged tiles out of the map into the gem lists
            while(r < mapHeight)
            {
                byte c = 0;
                while(c < mapWidth)
                {
                    int value;
                    if((value = (tileMap[r][c] & 0xff) - 8) >= 0 && (tileFlags[value] & 0x28) != 0)
                    {
                        gemCols[n] = c;
                        gemRows[n] = r;
                        gemTypes[n] = (byte)value;
                        tileMap[r][c] = (byte)0;
                        n++;
                    }
                    c++;
                }
                r++;
            }
        }
        return pos;
    }

    private static int findGem(int col, int row)
    {
        for(int i = 0; i < gemCount; i++)
            if(gemCols[i] == col && gemRows[i] == row)
                return i;

        return -1;
    }

    private static int readPalette(byte data[], int pos)
    {
        // The count is read unsigned, so there are 0..255 flag bytes.
        int count = data[pos++] & 0xff;
        paletteSize = count;
        int total = count;
        tileFlags = new byte [count];
        for(int i = 0; i < total; i++)
            tileFlags[i] = data[pos++];

        return pos;
    }

    public static final void resetState()
    {
        mode = 0;
        state = 4;
        alive[0] = false;
        alive[1] = false;
        cheatOneActive = 0;
        cheatTwoActive = 0;
        cheatThreeActive = 0;
        cursorY2 = 0;
        animTick2 = 0;
        cellMarks[0] = 0;
        cellMarks[1] = 0;
        currentPage[0] = 0;
        currentPage[1] = 0;
        scrollPos[0] = 0;
        scrollPos[1] = 0;
        for(int i = 0; i < levelFlags.length; i++)
        {
            levelFlags[i] = (byte)0;
            // 100000 is the no-record sentinel, and finishLevel keeps the minimum.
            levelRecords[i] = 100000;
        }

        // The first main entry and every second-list entry start unlocked. Bit 0x40 selects icon
        // 99 in the list, and bit 0x20 selects icon 97.
        levelFlags[slotOrder[0]] |= 0xffffff80;
        for(int i = 0; i < altSlotOrder.length; i++)
            levelFlags[altSlotOrder[i]] |= 0xffffff80;
        levelFlags[3] |= 0x40;
        levelFlags[6] |= 0x40;
        levelFlags[10] |= 0x40;
        levelFlags[4] |= 0x20;
        levelFlags[7] |= 0x20;
        levelFlags[11] |= 0x20;
        levelFlags[12] |= 0x20;
        rightCount = 0;
        leftCount = 0;
        middleCount = 0;
        extraState = 0;
        firstToggle = false;
        secondToggle = false;
        loadedLevel = -1;
        exitRequested = false;
        blank = false;
        counter = 0;
        busy4 = false;
        shakeX = 0;
        codeLength = 0;
        introDelay = 0;
        busy = false;
        pendingFlag = false;
        extraX = 0;
        extraY = 0;
        readyFlag = true;
        blockedFlag = false;
        completeFlag = false;
        autoAdvance = false;
    }

    public static final void initLevel(int level)
    {
        levelActive = false;
        animFrame = 0;
        cursorX2 = 0;
        // Modes 0 and 1 both give 4, and any other mode gives 1. Each slot's lives start from this
        // value.
        if(gameMode == 0)
            baseSpeed = 4;
        else
        if(gameMode == 1)
            baseSpeed = 4;
        else
            baseSpeed = 1;
        for(int slot = 0; slot < 2; slot++)
        {
            direction3[slot] = 2;
            active2[slot] = false;
            unitMoved[slot] = false;
            engaged[slot] = false;
            active3[slot] = true;
            initialDir[slot] = defaultValue;
            lives[slot] = baseSpeed;
            cellIndex[slot] = -1;
            colBuffer[slot] = -1;
            doneFlags[slot] = false;
            cooldown[slot] = -2;
            ammo[slot] = -1;
            cooldown2[slot] = -1;
        }

        chasing2 = false;
        stepCount = 0;
        altOffset = 0;
        moveCount = 0;
        retryCount = 3;
        carryFlag = false;
        lockFlag = false;
        endState = -1;
        countdown = 80;
        clearUnits();
        for(int slot = 0; slot < triggerFlags.length; slot++)
            triggerFlags[slot] = false;

        shakeX = 0;
        drawEnabled = true;
        autoPlay = true;
        moveFlag = false;
        slideFlag = false;
        actionFlag = false;
        chaseActive = false;
        enemyAwake = false;
        alertFlag = false;
        firstToggle = false;
        secondToggle = false;
        blank = false;
        effectFlag = false;
        for(int slot = 0; slot < slotLinks.length; slot++)
            slotLinks[slot] = -1;

        slotLinkCount = 0;
        for(int slot = 0; slot < pendingIds.length; slot++)
            pendingIds[slot] = -1;

        pendingCount = 0;
        currentObject = null;
        selectedIndex = -1;
        mode = state;
        lastExit = -1;
        autoAdvance = false;
        clearOwners();
        hazardTimer = 0;
        lastEvent = -1;
        bonusFlag = false;
    }

    public static final void loadLevel(int levelIndex)
    {
        cellSize = levelIndex;
        refreshMode = 3;
        visible = true;
        // The palette is read only once, and readLevelData needs tileFlags before it runs.
        if(paletteSize < 0)
        {
            StringResources.loadResource(94);
            byte[] data = (byte[])StringResources.getResource(94);
            int pos = 0;
            readPalette(data, 0);
            StringResources.releaseResource(94);
        }
        int levelId;
        // A level whose index matches loadedLevel is not parsed again. A negative entry in
        // levelResources means the level has no data to load.
        if(levelIndex >= 0 && (levelId = levelResources[levelIndex]) >= 0 && cellSize != loadedLevel)
        {
            StringResources.loadResource(levelId);
            byte[] data = (byte[])StringResources.getResource(levelId);
            loadedLevel = cellSize;
            layoutBoard();
            // The level sections are parsed in a fixed order: header and map, objects, extra data,
            // then script. Each reader returns the position just after its section, and the
            // resource is released only after all of them finish.
            loadScript(data, readExtraData(data, readObjects(data, readLevelData(data, 0))));
            StringResources.releaseResource(levelId);
            buildTypeIndexes();
            boolean skipAnim = hasSpecialSlots();
            // The camera starts at the chase position, converted from fixed point to pixels.
            cameraPos[0] = chaseX >> 8;
            cameraPos[1] = chaseY >> 8;
            cameraPos[2] = cameraPos[0];
            cameraPos[3] = cameraPos[1];
            if(!skipAnim)
            {
                patchBytecode();
                moveSlot(slotKind[0], slotAux[0], 0);
                moveSlot(slotKind[1], slotAux[1], 1);
                updateTriggers();
            } else
            {
                paused = true;
                for(int slot = 0; slot < 2; slot++)
                    cooldown[slot] = -2;

            }
        }
        // The theme graphics are not loaded for levels 32 and 33, or when the theme has no
        // resource.
        if(cellSize != 32 && cellSize != 33 && themeIndex >= 0 && themeResources[themeIndex] >= 0)
            StringResources.loadResource(themeResources[themeIndex]);
    }

    private static void moveSlot(int tileX, int tileY, int slot)
    {
        // The owned entities are shifted by the delta from the old position, so this call must
        // come before posX and posY are overwritten.
        moveOwnedEntities(slot, (tileX * 12 << 8) - posX[slot], (tileY * 12 << 8) - posY[slot]);
        posX[slot] = tileX * 12 << 8;
        posY[slot] = tileY * 12 << 8;
        updateStage(slot);
        if(cellIndex[slot] != -1)
        {
            // objectData row 1 holds the column and row 0 holds the row. Direction is written only
            // for objects whose row-4 value is nonzero.
            objectData[1][cellIndex[slot]] = (byte)tileX;
            objectData[0][cellIndex[slot]] = (byte)tileY;
            if(objectData[4][cellIndex[slot]] != 0)
                objectData[4][cellIndex[slot]] = direction3[slot];
        }
        refreshMode = 1;
        paused = true;
    }

}
