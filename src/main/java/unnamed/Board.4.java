/*
 * Draws map units and hint arrows, lays out and draws the head of a queue of popup menus, and
 * turns key presses into menu navigation, input bits and state changes. All state is static and
 * shared: the parallel per-unit arrays hold positions in 8.8 fixed point, and viewOffset with
 * viewHeight turn map pixels into screen pixels. layoutItems reads menuGroups[0] and sets
 * boxHeight, listTop, itemAreaHeight and the scroll limits; drawItemList and onKeyPressed then
 * read and change these values. onKeyPressed handles one key shortcut first, then routes all keys
 * to the menu while menuShown is set, and otherwise dispatches on activeState.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主界面类 Board
 * 职责：地图单位与提示箭头的绘制、弹出菜单列表的布局与绘制，以及按键输入的处理
 */
public final class Board extends Component {

    private static final int[] labelIds;
    private static final int[] levelOffsets;
    private static final byte[] cheatSeqF;
    private static final short[] sprites;
    private static final int[] frameIndexes;
    private static final int[] colorTable;
    private static final short[][] spriteGroups;
    private static final byte[] cheatSeqA;
    private static final byte[] cheatSeqB;
    private static final byte[] cheatSeqC;
    private static final short[] toggleTiles;
    private static final byte[] cheatSeqD;
    private static final byte[] cheatSeqE;
    private static final byte[] unitTypes;
    private static final short[] arrowIcons;
    private static final short[] highlightIcons;
    private static int[] cellTurns;
    private static byte[] unitStates;
    private static byte pendingAction; // 为 1 时菜单关闭后开始新回合
    private static byte[] bufferBytes; // 单位移动方向 (1-4)
    private static byte[] entityX; // 单位所在格子的 X 坐标
    private static int[] buildingX; // 单位的像素 X 坐标 (左移 8 位的定点数)
    private static byte[] entityY; // 单位所在格子的 Y 坐标
    private static int[] buildingY; // 单位的像素 Y 坐标 (左移 8 位的定点数)
    private static byte[] activeBytes;
    private static int[] activeInts;
    private static boolean bossFlag;
    private static int buttonLeftX;
    private static byte[] highlightRows;
    private static byte cameraMode;
    private static byte[] lifeBytes;
    private static int[] entityAngle;
    private static int[] ammoInts;
    private static boolean ammoFlag;
    private static int unitCount; // 单位总数
    private static int buildCount;
    private static int bonusCount;
    private static int rightX;
    private static int lastScore;
    private static byte[] highlightKinds;
    private static byte[] highlightSides; // 提示箭头方向 (1-4)
    private static long randomSeed;
    private static Menu[] shownItems; // 当前显示的菜单项
    private static boolean[] unitAlive;
    private static int[] viewOffset; // 视口中心在地图上的像素坐标
    private static boolean[] activeFlags;
    private static boolean[] buildPending;
    private static byte[] anchorBaseX;
    private static byte[] anchorBaseY;
    private static byte cheatFlagA;
    private static boolean[] buttonDown; // 提示箭头是否显示
    private static byte cheatFlagB;
    private static boolean[] highlightLocked; // 提示箭头是否固定在底栏
    private static byte bridgeAllowed;
    private static boolean[] blinkFlags;
    private static boolean keyFlag;
    private static byte cheatProgressA;
    private static boolean dirtyFlag2;
    private static byte cheatProgressB;
    private static boolean frozen;
    private static byte cheatProgressC;
    private static boolean bigPanelOpen;
    private static byte cheatProgressD;
    private static byte cheatProgressF;
    private static byte cheatProgressE;
    /**
     * The 20 pixels below the map view form a bottom bar, and locked hint arrows are drawn there
     * with baseY = viewHeight.
     */
    private static int viewHeight = Component.screenHeight - 20; // 地图可视区高度
    private static byte mapCols;
    private static byte mapHeight;
    private static byte[] levelFlags;
    private static int animTick;
    private static boolean flagE;
    private static int frameCounter;
    private static int boxHeight; // 菜单可视区总高度
    private static int boxWidth; // 最宽菜单项的宽度
    private static int listTop; // 菜单项区域相对顶部的偏移
    private static int itemAreaHeight; // 菜单项区域的高度
    /**
     * Kept between 0 and maxItemScroll by the clamps in onKeyPressed, and reset to 0 by every
     * layoutItems call.
     */
    private static int itemScroll; // 当前滚动位置
    private static int maxItemScroll; // 最大滚动距离
    /**
     * Only the values 0 and 1 are set here, and the value indexes the two menuActions entries of
     * the head menu.
     */
    private static int selectedItem; // 当前选中的菜单项
    private static int controlsCount;
    private static int autoSeed;
    public static boolean[] cellUsed;
    /**
     * Slot 0 is the menu on screen. Each queued menu i owns menuActions[i*2] and
     * menuActions[i*2+1] and menuArgs[i], and all of these shift down together when a menu is
     * closed.
     */
    public static Menu[][] menuGroups; // 待显示的菜单队列
    public static byte activeState;
    public static boolean busyFlag;
    public static int inputBits; // 方向等按键的按下标志位
    public static byte[] fxData;
    public static boolean actionDone;
    public static int activeSide; // 当前操作的玩家序号
    public static byte[] menuActions;
    public static byte[] menuArgs;
    public static byte currentSide;
    public static boolean menuShown; // 是否正在显示菜单
    public static byte gameMode;
    public static int flashTimer;
    public static int menuCount; // 队列中的菜单数

    /**
     * 绘制一个单位
     *
     * @param g      图形上下文
     * @param unit 单位序号
     * @param moving 是否按移动方向偏移绘制
     */
    private static void drawUnit(Graphics g, int unit, boolean moving) {
        // buildingX and buildingY are 8.8 fixed point, so >> 8 gives whole pixels, and dividing by
        // 12 gives the cell, since cells are 12 pixels wide. Example: 30 << 8 gives pixel 30 and
        // cell 2.
        int x = buildingX[unit] >> 8; // 像素坐标
        int y = buildingY[unit] >> 8;
        int cellX = x / 12;
        int cellY = y / 12;
        // 计算绘制相对于当前视口的偏移量
        x += -viewOffset[0] + (Component.screenWidth >> 1);
        y += -viewOffset[1] + (viewHeight >> 1);
        int scaleY = 0;
        int scaleX = 0;
        // A moving unit is shifted by the per-direction tables, then shifted further along its
        // axis by an amount taken from ammoInts.
        if (moving) {
            // 按移动方向附加偏移
            byte dir = bufferBytes[unit];
            // Directions are 1-4 and index these tables at dir-1, so a unit drawn with moving must
            // have a direction in that range.
            x += activeBytes[dir - 1];
            y += lifeBytes[dir - 1];
            // Directions 1 and 3 take the extra shift on y, and 2, 4 and any other value take it
            // on x. The shift is added in both cases, whatever the direction.
            switch (dir) {
                case 1: {
                    scaleY = 1;
                    break;
                }
                case 2: {
                    scaleX = 1;
                    break;
                }
                case 3: {
                    scaleY = 1;
                    break;
                }
                case 4:
                default: {
                    scaleX = 1;
                    break;
                }
            }
            int scale = ammoInts[unit];
            // The shift is scale squared >> 16, then halved when it is applied. Example: scale 512
            // gives 262144 >> 16 = 4, so the unit moves 2 pixels.
            int shift = (scale * scale) >> 16;
            x += (shift * scaleX) >> 1;
            y += (shift * scaleY) >> 1;
        } else {
            // A stationary unit is raised by one pixel. It is skipped when isInBounds rejects the
            // point or when findUnitSlot reports a slot for its cell.
            y--;
            // 不在画面内或该格已被占用时不绘制
            if (!isInBounds(x, y) || findUnitSlot(cellX, cellY) >= 0) {
                return;
            }
        }
        // State-3 units blink and are hidden while ammoInts / 200 is odd. Example: 250 gives 1, so
        // hidden; 450 gives 2, so drawn.
        if (unitStates[unit] != 3 || ((ammoInts[unit] / 200) & 1) != 1) {
            // The sprite index is buildCount for every unit, and columns 4 and 5 of its
            // spriteTable row give the draw offset.
            drawSprite(x + Menu.spriteTable[buildCount][4], y + Menu.spriteTable[buildCount][5], buildCount, g);
        }
    }

    /**
     * 绘制提示箭头
     *
     * @param g      图形上下文
     * @param onBar true 绘制固定在底栏的箭头，false 绘制地图上的箭头
     */
    private static void drawHighlights(Graphics g, boolean onBar) {
        int baseX = 0, baseY;
        byte bar = 0;
        for (int i = 0; i < buttonDown.length; i++) {
            // Each visible arrow is drawn in exactly one of the two passes: locked arrows only
            // when onBar is true, map arrows only when it is false.
            if (!buttonDown[i] || (highlightLocked[i] && !onBar || !highlightLocked[i] && onBar)) {
                continue;
            }
            boolean locked;
            // Locked arrows sit on the bottom bar, and highlightKinds picks the anchor x: 0 takes
            // lastScore, 1 takes rightX + 6, 2 takes bonusCount, and any other value takes
            // buttonLeftX.
            if (highlightLocked[i] && onBar) {
                flashTimer = 1;
                locked = true;
                switch (highlightKinds[i]) {
                    default: {
                        baseX = buttonLeftX;
                        break;
                    }
                    case 1: {
                        baseX = rightX + 6;
                        break;
                    }
                    case 0: {
                        baseX = lastScore;
                        break;
                    }
                    case 2: {
                        baseX = bonusCount;
                        break;
                    }
                }
                // bar 2 makes a locked arrow use arrowIcons[1] and bob upward. The clip covers the
                // whole screen because the bar lies below viewHeight.
                baseY = viewHeight;
                bar = 2;
                g.setClip(0, 0, Component.screenWidth, Component.screenHeight);
            } else {
                locked = false;
                // For map arrows, highlightKinds and highlightRows hold the cell column and row.
                // Value 1 gives pixel 6, the centre of the first 12-pixel cell.
                baseX = highlightKinds[i] * 12 - 6;
                baseX -= viewOffset[0];
                baseX += Component.screenWidth >> 1;
                baseY = highlightRows[i] * 12 - 6;
                baseY -= viewOffset[1];
                baseY += viewHeight >> 1;
                bar = highlightSides[i];
                // Map arrows are clipped to the map view so they never draw over the bottom bar,
                // and highlightSides gives their direction.
                g.setClip(0, 0, Component.screenWidth, viewHeight);
            }
            // 箭头来回摆动的幅度
            int offset = animTick * 1 / 50 % 20;
            if (offset > 10) {
                offset = 10 - (offset - 10);
            }
            int dx = 0, dy = 0;
            // bar 1 bobs left, 3 right, 2 up and 4 down; any other value gives no motion.
            // arrowIcons is indexed at bar - 1, so bar must be 1 to 4.
            switch (bar) {
                case 1: {
                    dx = -1;
                    break;
                }
                case 3: {
                    dx = 1;
                    break;
                }
                case 4: {
                    dy = 1;
                    break;
                }
                case 2: {
                    dy = -1;
                    break;
                }
            }
            baseY += dy * offset;
            baseX += dx * offset;
            // Locked arrows use drawSprite and map arrows use Menu.drawIcon, following the split
            // made when locked was set.
            if (locked) {
                drawSprite(baseX, baseY, arrowIcons[bar - 1], g);
            } else {
                Menu.drawIcon(baseX, baseY, arrowIcons[bar - 1], g);
            }
        }
    }

    /**
     * 绘制菜单项列表
     *
     * @param g  图形上下文
     * @param x  列表左边界
     * @param y  列表上边界
     * @param plain 为 true 时不绘制滚动箭头、选中颜色和图标框
     */
    private static void drawItemList(Graphics g, int x, int y, boolean plain) {
        g.setClip(x - 1, y, boxWidth + 2, boxHeight);
        // Scroll arrows appear only when the list can scroll. The top arrow shows once scrolled,
        // and the bottom arrow shows until the end is reached. Both are centred on boxWidth using
        // the icon width and offset.
        if (!plain && maxItemScroll > 0) {
            if (itemScroll > 0) {
                Menu.drawIcon(x + (boxWidth >> 1) + Menu.iconMetric(141, 4) - (Menu.iconMetric(141, 2) >> 1), y + Menu.iconMetric(141, 5), 141,
                        g);
            }
            if (itemScroll < maxItemScroll) {
                Menu.drawIcon(x + (boxWidth >> 1) + Menu.iconMetric(142, 4) - (Menu.iconMetric(142, 2) >> 1),
                        y + boxHeight - Menu.iconMetric(142, 5) - Menu.iconMetric(142, 3), 142, g);
            }
        }
        // Items are clipped to the band below the top arrow, listTop down to
        // listTop+itemAreaHeight.
        g.setClip(x - 1, y + listTop, boxWidth + 2, itemAreaHeight + 1);
        // Items start one pixel below the top of the item band, and each is drawn at itemY -
        // itemScroll, so scrolling moves every item up together.
        int itemY = y + listTop + 1;
        for (int i = 0; i < shownItems.length; i++) {
            Menu menu = shownItems[i];
            // Flag bit 2 centres the item within boxWidth. Example: boxWidth 100, width 60 gives x
            // + 20.
            int tmpx = (menu.flags & 2) == 0 ? x : x + ((boxWidth - menu.width) >> 1);
            // 当前选中项用白色，其余用灰色
            if (!plain && i > 0) {
                if (i - 1 == selectedItem) {
                    g.setColor(16777215);
                } else {
                    g.setColor(8421504);
                }
            }
            int w = 0, h = 0, ox = 0, oy = 0, backupColor = 0;
            // For icon items, a black backing box sized from the spriteTable row of the first icon
            // id is filled before the item is drawn, and a grey outline is added after.
            if (!plain && menu.iconIds != null) {
                backupColor = g.getColor();
                int hIndex = menu.iconIds[0];
                ox = Menu.spriteTable[hIndex][4];
                oy = Menu.spriteTable[hIndex][5];
                w = Menu.spriteTable[hIndex][2];
                h = Menu.spriteTable[hIndex][3];
                ox = tmpx + menu.offsetX - ox;
                // The icon box scrolls with the items because itemScroll is subtracted here
                // too.
                oy = itemY - itemScroll + menu.offsetY - oy - 1;
                g.setColor(0);
                // clipRect narrows the clip to the box, so the item-band clip has to be restored
                // at once, before the item is drawn.
                g.clipRect(ox - 1, oy - 1, w + 4, h + 5);
                g.fillRect(ox - 1, oy - 1, w + 4, h + 5);
                g.setColor(backupColor);
                g.setClip(x - 1, y + listTop, boxWidth + 2, itemAreaHeight + 1);
            }
            menu.drawItem(g, tmpx, itemY - itemScroll);
            if (!plain && menu.iconIds != null) {
                // The clip is widened by one pixel left and up so that the outline starting at ox
                // - 2 and oy - 1 is not cut off at the band edge.
                g.setClip(x - 2, y + listTop - 1, boxWidth + 3, itemAreaHeight + 2);
                g.setColor(12632256);
                g.drawRect(ox - 2, oy - 1, w + 3, h + 3);
                g.setClip(x - 1, y + listTop, boxWidth + 2, itemAreaHeight + 1);
                g.setColor(backupColor);
            }
            // The step of height + 2 matches the sums in layoutItems, so contentHeight and the
            // drawn positions agree.
            itemY += menu.height + 2;
        }
    }

    /**
     * 根据队列中第一个菜单计算列表的尺寸、滚动范围，并进入菜单显示状态
     */
    private static void layoutItems() {
        // With an empty queue nothing is laid out, and menuShown and the other fields keep their
        // values.
        if (menuCount <= 0) {
            return;
        }
        int totalHeight = 0;
        int n = menuGroups[0].length;
        // Subtracting 2 and adding 2 cancel, so totalHeight is the sum of height + 2 over all
        // items. Example: heights 10 and 12 give 24.
        for (int i = 0; i < n; i++) {
            totalHeight += menuGroups[0][i].height + 2;
        }
        totalHeight -= 2;
        totalHeight += 2;
        // 按当前状态限制可视区高度
        if (activeState == 3 && controlsCount >= 0) {
            if (totalHeight > Component.screenHeight - 80 - 12) {
                totalHeight = Component.screenHeight - 80 - 12;
            }
        } else if (activeState == 1) {
            if (totalHeight > viewHeight - 4 - 4) {
                totalHeight = viewHeight - 4 - 4;
            }
        } else if (totalHeight > Component.screenHeight) {
            totalHeight = Component.screenHeight;
        }
        int maxWidth = 0;
        int contentHeight = 0;
        selectedItem = 0;
        Menu[] list = menuGroups[0];
        for (int i = 0; i < list.length; i++) {
            if (maxWidth < list[i].width) {
                maxWidth = list[i].width;
            }
            // contentHeight is the same sum without the last gap. Example: heights 10 and 12 give
            // 22.
            contentHeight += list[i].height + 2;
        }
        contentHeight -= 2;
        if (totalHeight + 8 > Component.screenHeight - 0) {
            totalHeight = Component.screenHeight - 0 - 8;
        }
        shownItems = list;
        boxHeight = totalHeight;
        boxWidth = maxWidth;
        listTop = 0;
        itemAreaHeight = totalHeight;
        n = Menu.iconMetric(141, 3) + 2;
        int n2 = Menu.iconMetric(142, 3) + 2;
        // 内容超出可视区时为上下滚动箭头留出空间
        if (contentHeight > itemAreaHeight) {
            listTop += n;
            itemAreaHeight -= n + n2;
            maxItemScroll = contentHeight - itemAreaHeight;
        } else {
            maxItemScroll = 0;
        }
        itemScroll = 0;
        Menu.refresh();
        // Showing a menu sets menuShown and frozen and clears inputBits, so direction bits held
        // from earlier play do not carry over once the menu closes.
        actionDone = false;
        flashTimer = 1;
        menuShown = true;
        frozen = true;
        inputBits = 0;
    }

    /**
     * Order matters: key 5 with no queued menu, outside state 4, posts event 11 before anything
     * else. While a menu is shown, every key goes to it; otherwise the key is handled according to
     * activeState.
     */
    public final void onKeyPressed(int keyCode) {
        if (keyCode == 5 && menuCount <= 0 && activeState != 4) {
            // busyFlag makes resetState run before the event is posted.
            if (busyFlag) {
                resetState();
            }
            frozen = true;
            Menu.postEvent(11, (Object) null);
            return;
        }
        if (menuShown) {
            switch (keyCode) {
                case 1:
                case 12: {
                    // Up first moves the selection from 1 back to 0, but only once the list is
                    // scrolled to its end, which is always the case when maxItemScroll is 0.
                    // Otherwise it scrolls up 20 pixels and clamps at 0.
                    boolean scroll = true;
                    if (itemScroll == maxItemScroll && shownItems.length > 1 && selectedItem == 1) {
                        selectedItem = 0;
                        scroll = false;
                    }
                    if (scroll) {
                        itemScroll -= 20;
                        if (itemScroll < 0) {
                            itemScroll = 0;
                            return;
                        }
                    }
                    break;
                }
                case 2:
                case 18: {
                    boolean scroll = true;
                    // Down mirrors up: at the scroll end it moves the selection from 0 to 1;
                    // otherwise it scrolls down 20 pixels and clamps at maxItemScroll.
                    if (itemScroll == maxItemScroll && shownItems.length > 1 && selectedItem == 0) {
                        scroll = false;
                        selectedItem = 1;
                    }
                    if (scroll) {
                        itemScroll += 20;
                        if (itemScroll > maxItemScroll) {
                            itemScroll = maxItemScroll;
                            return;
                        }
                    }
                    break;
                }
                case 5:
                case 7:
                case 15: {
                    if (menuCount <= 0) {
                        break;
                    }
                    if (shownItems.length > 1) {
                        // Only menus with more than one item trigger an action. The selection
                        // picks one of the two menuActions entries stored for the head menu.
                        performMenuAction(menuActions[selectedItem], menuArgs[0]);
                    }
                    // 关闭当前菜单，队列前移
                    for (int i = 0; i < menuCount - 1; i++) {
                        menuGroups[i] = menuGroups[i + 1];
                        menuActions[i * 2] = menuActions[(i + 1) * 2];
                        menuActions[i * 2 + 1] = menuActions[(i + 1) * 2 + 1];
                        menuArgs[i] = menuArgs[i + 1];
                    }
                    // Slots from the old last position onward are cleared, so the moved-down last
                    // menu is not left behind as a duplicate.
                    for (int i = menuCount - 1; i < menuGroups.length; i++) {
                        menuGroups[i] = null;
                    }
                    menuCount--;
                    // Closing the last menu unfreezes play and sets actionDone. initTurn runs only
                    // when pendingAction is 1, and pendingAction is then set to -1 in every case.
                    if (menuCount <= 0) {
                        menuShown = false;
                        frozen = false;
                        flashTimer = 1;
                        Menu.refresh();
                        actionDone = true;
                        if (pendingAction == 1) {
                            initTurn();
                        }
                        pendingAction = -1;
                        return;
                    }
                    // Otherwise the next menu becomes the head and is laid out, which resets
                    // scroll and selection for it.
                    layoutItems();
                    return;
                }
            }
            // Any other key is ignored while a menu is shown.
            return;
        }
        block18: switch (activeState) {
            // In state 4, up and down set bits 1 and 2. Confirm sets bit 16 except while sequence
            // progress A stands at 3, 4 or 7.
            case 4: {
                switch (keyCode) {
                    case 1:
                    case 12: {
                        inputBits |= 1;
                        break;
                    }
                    case 2:
                    case 18: {
                        inputBits |= 2;
                        break;
                    }
                    case 5:
                    case 7:
                    case 15: {
                        if (cheatProgressA != 3 && cheatProgressA != 4 && cheatProgressA != 7) {
                            inputBits |= 16;
                        }
                        break;
                    }
                    case 6: {
                        // Marks the level selected through cellTurns and unitTypes with bit 7 and
                        // saves. Event 11 is posted in either case.
                        if (fxData[currentSide] == 1) {
                            int n = unitTypes[cellTurns[currentSide]];
                            levelFlags[n] = (byte) (levelFlags[n] | 128);
                            saveState();
                        }
                        frozen = true;
                        actionDone = true;
                        Menu.postEvent(11, (Object) null);
                        break;
                    }
                }
                // 按键序列匹配完成后为所有关卡置最高位
                if (cheatSeqA[cheatProgressA] == keyCode) {
                    cheatProgressA = (byte) (cheatProgressA + 1);
                    if (cheatProgressA != cheatSeqA.length) break;
                    for (int i = 0; i < levelFlags.length; i++) {
                        levelFlags[i] = (byte) (levelFlags[i] | 128);
                    }
                    cheatProgressA = 0;
                    break;
                }
                cheatProgressA = 0;
                break;
            }
            case 1: {
                // While ammoFlag is set, the only thing a key can do is clear it, and it does so
                // only when the key matches a highlightIcons entry whose blinkFlags entry is true.
                if (ammoFlag) {
                    // 按下与已启用提示项对应的按键时关闭提示
                    for (int i = 0; i < highlightIcons.length; i++) {
                        if (highlightIcons[i] != keyCode || !blinkFlags[i])
                            continue;
                        ammoFlag = false;
                        flashTimer = 1;
                    }
                    break;
                }
                // No other input is taken while flagE is set or the active side is not both marked
                // in cellUsed and alive.
                if (flagE || !cellUsed[activeSide] || !unitAlive[activeSide]) {
                    break;
                }
                // 秘籍按键序列识别
                if (cheatSeqB[cheatProgressB] == keyCode) {
                    cheatProgressB = (byte) (cheatProgressB + 1);
                    if (cheatProgressB == cheatSeqB.length) {
                        cheatFlagA = 1;
                        cheatFlagB = 1;
                        bridgeAllowed = 1;
                        cheatProgressB = 0;
                    }
                } else {
                    cheatProgressB = 0;
                }
                if (cheatSeqC[cheatProgressC] == keyCode) {
                    cheatProgressC = (byte) (cheatProgressC + 1);
                    if (cheatProgressC == cheatSeqC.length) {
                        startLevel(33);
                        cheatProgressC = 0;
                    }
                } else {
                    cheatProgressC = 0;
                }
                if (cheatSeqD[cheatProgressD] == keyCode) {
                    cheatProgressD = (byte) (cheatProgressD + 1);
                    if (cheatProgressD == cheatSeqD.length) {
                        // Up to 64 attempts place a unit at a random cell near the active side's
                        // anchor, with a random direction from 1 to 4. Java's remainder keeps the
                        // sign of nextRandom's result, so the cell offset can be below zero.
                        // Attempts that fail the bounds, height, tile or occupancy checks are
                        // skipped, so fewer units may spawn.
                        for (int i = 0; i < 64; i++) {
                            int n = nextRandom();
                            byte cellX = (byte) (n % 6 + anchorBaseX[activeSide]);
                            n = nextRandom();
                            byte cellY = (byte) (n % 6 + anchorBaseY[activeSide]);
                            if (cellX < 0 || cellY < 0 || cellX >= mapCols || cellY >= mapHeight || heightAt(cellX, cellY) != 0
                                    || tileAt(cellX, cellY) >= 8 || findUnitSlot(cellX, cellY) >= 0) continue;
                            // The >>> 1 makes the value non-negative, so n % 4 + 1 always falls
                            // between 1 and 4.
                            n = nextRandom() >>> 1;
                            spawnUnit(cellX, cellY, (byte) (n % 4 + 1), (byte) 0);
                        }
                        cheatProgressD = 0;
                    }
                } else {
                    cheatProgressD = 0;
                }
                if (cheatSeqF[cheatProgressF] == keyCode) {
                    cheatProgressF = (byte) (cheatProgressF + 1);
                    if (cheatProgressF == cheatSeqF.length) {
                        if (dirtyFlag2) {
                            dirtyFlag2 = false;
                        } else {
                            dirtyFlag2 = true;
                        }
                        flashTimer = 1;
                        cheatProgressF = 0;
                    }
                } else {
                    cheatProgressF = 0;
                }
                if (cheatSeqE[cheatProgressE] == keyCode) {
                    cheatProgressE = (byte) (cheatProgressE + 1);
                    if (cheatProgressE == cheatSeqE.length) {
                        // Every per-unit array listed here grows by two, with existing entries
                        // copied. The new units sit on the anchors of side 1 and then side 0, and
                        // all other new fields stay 0.
                        byte[] newUnitStates = new byte[unitCount + 2];
                        byte[] newBufferBytes = new byte[unitCount + 2];
                        byte[] newEntityX = new byte[unitCount + 2];
                        byte[] newEntityY = new byte[unitCount + 2];
                        int[] newBuildingX = new int[unitCount + 2];
                        int[] newBuildingY = new int[unitCount + 2];
                        int[] newActiveInts = new int[unitCount + 2];
                        int[] newEntityAngle = new int[unitCount + 2];
                        int[] newAmmoInts = new int[unitCount + 2];
                        for (int i = 0; i < unitCount; i++) {
                            newUnitStates[i] = unitStates[i];
                            newBufferBytes[i] = bufferBytes[i];
                            newEntityX[i] = entityX[i];
                            newEntityY[i] = entityY[i];
                            newBuildingX[i] = buildingX[i];
                            newBuildingY[i] = buildingY[i];
                            newActiveInts[i] = activeInts[i];
                            newEntityAngle[i] = entityAngle[i];
                            newAmmoInts[i] = ammoInts[i];
                        }
                        // 在两个锚点位置各追加一个单位
                        newEntityX[unitCount] = anchorBaseX[1];
                        newEntityX[unitCount + 1] = anchorBaseX[0];
                        newEntityY[unitCount] = anchorBaseY[1];
                        newEntityY[unitCount + 1] = anchorBaseY[0];
                        // The pixel position is cell * 12, stored in 8.8 form. Example: cell 3
                        // gives 36 << 8 = 9216.
                        newBuildingX[unitCount] = newEntityX[unitCount] * 12 << 8;
                        newBuildingX[unitCount + 1] = newEntityX[unitCount + 1] * 12 << 8;
                        newBuildingY[unitCount] = newEntityY[unitCount] * 12 << 8;
                        newBuildingY[unitCount + 1] = newEntityY[unitCount + 1] * 12 << 8;
                        newUnitStates[unitCount] = 0;
                        newUnitStates[unitCount + 1] = 0;
                        unitStates = newUnitStates;
                        bufferBytes = newBufferBytes;
                        entityX = newEntityX;
                        entityY = newEntityY;
                        buildingX = newBuildingX;
                        buildingY = newBuildingY;
                        activeInts = newActiveInts;
                        entityAngle = newEntityAngle;
                        ammoInts = newAmmoInts;
                        unitCount += 2;
                        flashTimer = 1;
                        cheatProgressE = 0;
                    }
                } else {
                    cheatProgressE = 0;
                }
                // In gameMode 1 only the sequences are checked, and the movement and action keys
                // below are not taken.
                if (gameMode == 1) break;
                switch (keyCode) {
                    // Directions set bits 1, 2, 4 and 8, and these bits stay set here; nothing in
                    // this method clears them except layoutItems.
                    case 1:
                    case 12: {
                        inputBits |= 1;
                        break block18;
                    }
                    case 2:
                    case 18: {
                        inputBits |= 2;
                        break block18;
                    }
                    case 3:
                    case 14: {
                        inputBits |= 4;
                        break block18;
                    }
                    case 4:
                    case 16: {
                        inputBits |= 8;
                        break block18;
                    }
                    case 7:
                    case 15: {
                        // Build requests for the active side are ignored while bossFlag is set.
                        if (bossFlag) break block18;
                        buildPending[activeSide] = true;
                        break block18;
                    }
                    case 6:
                    case 10: {
                        if (bossFlag) break block18;
                        if (activeFlags[0]) break block18;
                        if (activeFlags[1]) break block18;
                        if (gameMode == 1) break block18;
                        keyFlag = true;
                        break block18;
                    }
                    case 20: {
                        // Key 20 works only in gameMode 0 and only when frameCounter is 0 or equal
                        // to autoSeed << 8. It toggles bossFlag, copies the new value to
                        // bigPanelOpen, and sets cameraMode 1 when opening.
                        if (frameCounter != 0 && frameCounter != autoSeed << 8 || gameMode != 0)
                            break block18;
                        if (bossFlag) {
                            bossFlag = false;
                            bigPanelOpen = bossFlag;
                            break block18;
                        }
                        bossFlag = true;
                        cameraMode = 1;
                        bigPanelOpen = bossFlag;
                    }
                }
            }
        }

    }

}
