public final class GameState extends Menu {

    /**
     * Returns the round flags to their starting values. selectedIndex and activeCount use -1 for
     * none, the same value activeCount gets in the static initializer.
     */
    public static final void resetFlags() {
        finished = false;
        selectedIndex = -1;
        subState = 0;
        // Only the used markers are cleared. slotX, slotY, slotType and slotVisible keep their old
        // values, so code reading them has to check slotUsed first.
        for (int i = 0; i < slotUsed.length; i++) {
            slotUsed[i] = false;
        }
        autoAdvance = false;
        countdown = 0;
        busy = false;
        cursor = 0;
        activeCount = -1;
        alternateBoard = false;
    }

    public final void handleKey(int key) {
        // Key 5 outside mode 4 is handled here, before the busy check, so it pauses even while a
        // list is open. It is ignored while countdown is positive. In mode 4, or during a
        // countdown, it falls through to the busy or mode handling below.
        if (key == 5 && countdown <= 0 && mode != 4) {
            // A finished round is reset before pausing, so the pause starts from cleared flags
            // rather than the finished state.
            if (finished) {
                resetFlags();
            }
            pause();
            WorkerThread.enqueueCommand(11, null);
            return;
        }
        // While busy, every key is consumed. Only the scroll and dismiss keys act; the rest are
        // dropped and never reach the mode handlers.
        if (busy) {
            switch (key) {
                case 1: case 12:
                    boolean scroll = true;
                    // On the last row of a two-column list, switch columns before scrolling
                    if (scrollOffset == maxScroll && entries.length > 1) {
                        if (scrollColumn == 1) { scroll = false; scrollColumn = 0; }
                    }
                    if (scroll) scrollUp();
                    return;
                case 2: case 18:
                    scroll = true;
                    // This mirrors the up case. On the last row the down key first moves from
                    // column 0 to column 1, and only scrolls when already in column 1.
                    if (scrollOffset == maxScroll && entries.length > 1) {
                        if (scrollColumn == 0) { scroll = false; scrollColumn = 1; }
                    }
                    if (scroll) scrollDown();
                    return;
                // Key 5 only reaches this case when countdown is positive or mode is 4, because
                // otherwise the pause branch above has already taken it.
                case 5: case 7: case 15:
                    popQueue();
                    return;
            }
            return;
        }
        // Modes other than 1, 4 and 5 ignore keys here.
        switch (mode) {
            case 1:
                // While autoAdvance is set, only a key whose keyCodes entry is currently blinking
                // is accepted. It clears autoAdvance and sets pendingAction to 1. Every other key
                // is dropped, and handleKey2 is not called in this state.
                if (autoAdvance) {
                    // blinking is indexed by keyCodes positions, so it must be at least as long as
                    // keyCodes; both hold 19 entries. The first matching entry wins.
                    for (int i = 0; i < keyCodes.length; i++) {
                        if (keyCodes[i] == key && blinking[i]) { autoAdvance = false; pendingAction = 1; break; }
                    }
                    return;
                }
                handleKey2(key);
                return;
            case 4: handleKey3(key); return;
            case 5: handleKey4(key); return;
        }
    }

    // Static field declarations
    private static byte[] slotKind = new byte[2];
    private static boolean[] unitMoved = new boolean[2];
    private static final byte[][] offsetTable;
    private static final short[] frontSprites;
    private static final short[] overlaySprites;
    private static final short[] arrowFrames;
    private static final short[] highlightSpritesB;
    private static final short[][] frameOffsets;
    private static boolean cameraLocked;
    private static final short[] doorSprites;
    private static final short[] gateSprites;
    private static final short[] gateDoorSprites;
    private static final int wideMargin;
    private static final int narrowMargin;
    private static boolean boardDirty;
    public static int pendingAction;
    private static boolean viewChanged;
    private static boolean bottomDirty;
    private static boolean animating;
    private static int turnAnimTicks;
    private static int animDX1, animDY1, animDX2, animDY2;
    private static long startTime;
    private static byte[] cellStates;
    private static int[] drawKeys;
    private static byte[] cellTypes;
    private static byte[] cellFlags;
    private static boolean chargeActive;
    private static boolean firstMove;
    private static boolean moveDone;
    private static boolean attackMode;
    private static final byte[] directionMasks;
    private static final short[] delayTable;
    private static final byte[] commandLengths;
    private static byte[] cellOwners;
    private static byte[] cellRotations;
    private static short[] cellTimers;
    private static byte[] cellLinks;
    private static int codeLength;
    private static byte[] scratchBuffer;
    private static final byte[] stepSizes;
    private static final short[] iconSprites;
    private static boolean showHints;
    private static final String[] labelNames;
    private static final int[] labelSprites;
    private static boolean[] slotUsed;
    private static byte[] slotX;
    private static byte[] slotY;
    private static byte[] slotType;
    private static boolean[] slotVisible;
    private static final short[] countdownSprites;
    public static ListItem[][] pageItems;
    public static byte[] pageOffsets;
    public static byte[] pageSizes;
    public static ListItem[][] savedPageItems;
    public static boolean busy;
    private static byte selectedSlot;
    private static int[] targetXs;
    private static int[] targetYs;
    private static byte[] unitTypes;
    private static byte[] unitStates;
    private static byte[] unitDirs;
    private static byte[] unitFrames;
    private static byte[] unitTeams;
    private static byte[] unitLevels;
    private static final short[] deathFrames2;
    private static int[] unitXs;
    private static int[] unitYs;
    private static int[] unitTimers;
    private static final short[][] walkFrames;
    private static final short[][] idleFrames;
    public static int focusedIndex;
    private static int introSprite;
    public static int hoverIndex;
    public static final int[][] groupSprites;
    private static int[][] levelScripts;
    private static final short[] introFrames1;
    private static final short[] introFrames2;
    private static final short[] introFrames3;
    private static final short[] introFrames4;
    private static int eventCount;
    private static byte[] markerX;
    private static byte[] markerY;
    private static byte usedTries;
    private static byte remainingTries;
    private static boolean cameraFree;
    private static boolean chasing;
    private static boolean[] blinking;
    private static final short[] keyCodes;
    private static final short[] blockSprites;
    private static boolean autoAdvance;
    private static final byte[][] frameShapes;
    private static final byte[][] arrowShapes;
    private static final byte[][] buttonSizes;
    private static final byte[][] buttonLayout;
    private static final byte[][][] shapeTables;
    private static boolean layoutReady;
    private static int topY;
    private static int bottomY;
    private static int fieldHeight;
    private static int extraX;
    private static int extraY;
    private static int[] particleXs;
    private static int[] particleYs;
    private static int[] particleSpeeds;
    private static int[] particleTimes;
    private static short[] hitCount;
    private static boolean[] alive2;
    private static boolean needsRedraw;
    private static boolean overlayShown;
    private static boolean menuOpen;
    private static boolean exitRequested;
    private static int frameCounter;
    private static short[] pixelX;
    private static short[] pixelY;
    private static short[] pixelVelX;
    private static short[] pixelVelY;
    private static short[] pixelLife;
    private static byte[] pixelColors;
    private static int pixelCount;
    private static boolean pixelsActive;
    private static int elapsed;
    private static int paddleSize;
    private static final byte[] pathPoints;
    private static final byte[] pathOrder;
    private static boolean chasing2;
    private static byte stepIndex;
    private static int modeTimer;
    private static int lastHitTime;
    private static boolean caughtAll;
    private static boolean alarmOn;
    private static int alarmTimer;
    private static int chaseDelay;
    private static boolean chaseActive;
    private static int chaseTimer;
    private static int blinkTimer;
    private static int blinkFrame;
    private static int animFrame2;
    private static int animClock;
    private static short[][] animTable;
    private static int flickerFrame;
    private static int flickerClock;
    private static short[] flickerSprites;
    private static boolean pulsing;
    private static int pulseClock;
    private static int deathFrame;
    private static int deathClock;
    private static final short[] deathSprites;
    private static int[] effectXs;
    private static int[] effectYs;
    private static int[] effectCounts;
    private static final short[] fallFrames;
    private static final byte[] frameDelays;
    private static short[][] jumpFrames;
    private static short[][] runFrames;
    private static short[] bodyFrames;
    private static short[] headFrames;
    private static short[] spinFrames;
    private static short[] flashFrames;
    private static boolean facingLeft;
    private static boolean gameOver;
    private static int stageTimer;
    private static final int[] stageDurations;
    private static boolean dying;
    private static final int[] frameIds;
    private static boolean levelComplete;
    private static int[] scores;
    private static short[] angleTable;
    private static boolean tableReady;
    private static int currentOwner;
    public static int[] driftX, driftY, accelX, accelY, dampingFactor;
    public static int activeCount;
    public static int countU6;
    private static int nextPopup;

    static {
        byte[][] altOffsetTable = {{0, -4, -6, -1, -5, -4, 0, -7}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
                {-3, -7, -7, -7, -7, -8, -7, -7}, {6, 0, 0, 3, -6, 0, 1, -3}};
        byte[][] smallOffsetTable = {{1, 0, 1, 1, -3, 0, 0, -6}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
                {0, -5, -5, -5, -5, -5, -5, -5}, {6, 0, 0, 3, -4, 0, 1, -2}};
        offsetTable = new byte[][]{{0, -4, -2, -1, -3, -4, 1, -7}, {0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0},
                {-2, -5, -5, -5, -5, -5, -5, -5}, {4, 0, 0, 3, -3, 0, 1, -2}};
        frontSprites = new short[]{128, 125, 127, 126};
        overlaySprites = new short[]{133, 132, 133, 132};
        arrowFrames = new short[]{136, 137, 138};
        short[] arrowFramesLooped = {136, 137, 138, -1, -1};
        highlightSpritesB = new short[]{141, 142, 143};
        short[] highlightFramesLooped = {141, 142, 143, -1};
        // Eight rows of three offsets. They step up to +1, back through 0, and down to -1, so
        // cycling through the rows moves one unit either way and returns to the start.
        frameOffsets = new short[][]{{0, 0, 0}, {0, 1, 0}, {1, 0, 1}, {0, 1, 0}, {0, 0, 0}, {0, -1, 0}, {-1, 0, -1}, {0, -1, 0}};
        short[][] wideFrameOffsets = {{0, 0, 0, 0, 0}, {0, 1, 0, 1, 0}, {1, 0, 1, 0, 1}, {0, 1, 0, 1, 0}, {0, 0, 0, 0, 0},
                {0, -1, 0, -1, 0}, {-1, 0, -1, 0, -1}, {0, -1, 0, -1, 0}};
        cameraLocked = false;
        doorSprites = new short[]{85, 84};
        gateSprites = new short[]{70, 71};
        gateDoorSprites = new short[]{70, 85, 71, 84};
        // Computed once, when the class initializes, from the screenWidth held in Menu at that
        // moment; a later change to screenWidth is not picked up. For a width of 240, wideMargin
        // is 91 (9120 / 100, truncated) and narrowMargin is 72.
        wideMargin = Menu.screenWidth * 38 / 100;
        narrowMargin = Menu.screenWidth * 30 / 100;
        boardDirty = false;
        pendingAction = 0;
        viewChanged = false;
        bottomDirty = false;
        animating = false;
        turnAnimTicks = 0;
        animDX1 = 0;
        animDY1 = 0;
        animDX2 = 0;
        animDY2 = 0;
        // Measured from the first use of GameState, not from application start.
        startTime = System.currentTimeMillis();
        cellStates = new byte[16];
        drawKeys = new int[16];
        cellTypes = new byte[16];
        cellFlags = new byte[16];
        chargeActive = false;
        firstMove = false;
        moveDone = false;
        attackMode = false;
        directionMasks = new byte[]{32, 4, 8, 16};
        delayTable = new short[]{100, 101, 102, 102, 102};
        // 33 entries, with -1 at index 18 and 0 at indexes 2, 17 and 31.
        commandLengths = new byte[]{1, 3, 0, 1, 2, 3, 4, 1, 1, 4, 3, 3, 3, 2, 2, 1, 4, 0, -1, 3, 1, 1, 1, 1, 3, 1, 3, 7, 1, 1, 3,
                0, 1};
        cellOwners = new byte[16];
        cellRotations = new byte[16];
        cellTimers = new short[16];
        cellLinks = new byte[16];
        codeLength = 0;
        scratchBuffer = new byte[512];
        stepSizes = new byte[]{1, 1, 3, 2};
        iconSprites = new short[]{58, 59, 67, 70};
        showHints = false;
        labelNames = new String[]{"A", "B", "C", "D", "E", "F"};
        labelSprites = new int[]{85, 86, 87, 88, 89, 90};
        // Eight slots, all parallel by index; resetFlags clears slotUsed but not the position,
        // type or visibility arrays.
        slotUsed = new boolean[8];
        slotX = new byte[8];
        slotY = new byte[8];
        slotType = new byte[8];
        slotVisible = new boolean[8];
        // Four entries in descending order.
        countdownSprites = new short[]{356, 355, 354, 353};
        pageItems = new ListItem[12][];
        pageOffsets = new byte[24];
        pageSizes = new byte[12];
        savedPageItems = new ListItem[12][];
        busy = false;
        selectedSlot = -1;
        targetXs = new int[16];
        targetYs = new int[16];
        unitTypes = new byte[16];
        unitStates = new byte[16];
        unitDirs = new byte[16];
        unitFrames = new byte[16];
        unitTeams = new byte[16];
        unitLevels = new byte[16];
        deathFrames2 = new short[]{178, 179};
        unitXs = new int[16];
        unitYs = new int[16];
        unitTimers = new int[16];
        walkFrames = new short[][]{{176, 177}, {172, 173}, {170, 171}, {174, 175}};
        short[][] walkFramesLooped = {{176, 177, 176, -1}, {172, 173, 172, -1}, {170, 171, 170, -1}, {174, 175, 174, -1}};
        // Each row repeats its first frame four times, so the still pose holds for four of the six
        // steps before the two-frame motion.
        idleFrames = new short[][]{{183, 183, 183, 183, 184, 185}, {180, 180, 180, 180, 181, 182},
                {183, 183, 183, 183, 184, 185}, {180, 180, 180, 180, 181, 182}};
        focusedIndex = -1;
        introSprite = -1;
        hoverIndex = -1;
        groupSprites = new int[][]{{43}, {50, 44}, {53, 51}, {48, 46}, {49}, {42}, {45}, {54}};
        // There are eight rows, the same count as groupSprites, and every row has an even length.
        levelScripts = new int[][]{{-1, 144, 387, 145, 387, 146, 387, 147, -1, 148},
                {394, 149, 394, 150, 394, 151, 388, 153, 388, 154, 388, 155, 388, 156},
                {397, 176, 397, 177, 397, 178, 397, 179, 395, 181, 395, 182}, {392, 78, 390, 174}, {393, 171},
                {386, 75}, {389, 185}, {398, 78}};
        introFrames1 = new short[]{377, 378, 379};
        introFrames2 = new short[]{375, 376, 378, 381};
        introFrames3 = new short[]{375, 376, 378, 382, 384};
        introFrames4 = new short[]{378, 380, 383, 382, 385};
        eventCount = 0;
        markerX = new byte[8];
        markerY = new byte[8];
        usedTries = 0;
        // Tries start at three remaining and none used.
        remainingTries = 3;
        cameraFree = false;
        chasing = false;
        blinking = new boolean[19];
        // keyCodes, blockSprites and blinking line up by index, with 19 entries each, and
        // buttonLayout also has 19 rows. Adding or reordering a key means changing all of them
        // together. keyCodes holds no duplicate codes, so at most one entry can match a key.
        keyCodes = new short[]{5, 6, 1, 2, 3, 4, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 10, 20, 21};
        short[] altKeyCodes = {6, 5, 1, 2, 3, 4, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 10, 20, 21};
        // The first seven entries, those for key codes 5, 6, 1, 2, 3, 4 and 7, hold -1; only the
        // later keys have a sprite value.
        blockSprites = new short[]{-1, -1, -1, -1, -1, -1, -1, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336};
        autoAdvance = false;
        // Each outline row starts with 0 and then lists x,y pairs whose last pair repeats the
        // first, closing the shape. For example, the first row goes from (-40,-90) through
        // (40,-90), (40,70) and (-40,70) back to (-40,-90).
        frameShapes = new byte[][]{{0, -40, -90, 40, -90, 40, 70, -40, 70, -40, -90},
                {0, -35, -80, 35, -80, 35, -20, -35, -20, -35, -80}, {1, 0, 0, 15}};
        arrowShapes = new byte[][]{{0, -30, -5, -25, -5}, {0, 25, -5, 30, -5}, {0, -3, -7, 0, -12, 3, -7},
                {0, -3, 7, 0, 12, 3, 7}, {0, -7, -3, -12, 0, -7, 3}, {0, 7, -3, 12, 0, 7, 3}};
        buttonSizes = new byte[][]{{15, 10, 1}, {10, 10, 0}, {10, 10, 0}, {10, 10, 0}, {10, 10, 0}, {10, 10, 0}, {20, 10, 1}};
        // The first value of each row ranges from 0 to 6, within the seven rows of buttonSizes;
        // the other two are signed offsets.
        buttonLayout = new byte[][]{{0, -35, -10}, {0, 20, -10}, {1, -5, -15}, {2, -5, 5}, {3, -15, -5}, {4, 5, -5}, {5, -5, -5},
                {6, -30, 20}, {6, -10, 20}, {6, 10, 20}, {6, -30, 30}, {6, -10, 30}, {6, 10, 30}, {6, -30, 40},
                {6, -10, 40}, {6, 10, 40}, {6, -10, 50}, {6, -30, 50}, {6, 10, 50}};
        // The order here is frame shapes, arrow shapes, button sizes, then button layout;
        // reordering changes which table each position refers to.
        shapeTables = new byte[][][]{frameShapes, arrowShapes, buttonSizes, buttonLayout};
        layoutReady = false;
        topY = 30;
        bottomY = -1;
        fieldHeight = -1;
        extraX = 0;
        extraY = 0;
        particleXs = new int[10];
        particleYs = new int[10];
        particleSpeeds = new int[10];
        particleTimes = new int[10];
        hitCount = new short[10];
        alive2 = new boolean[10];
        needsRedraw = true;
        overlayShown = false;
        menuOpen = false;
        exitRequested = false;
        frameCounter = 0;
        pixelX = new short[128];
        pixelY = new short[128];
        pixelVelX = new short[128];
        pixelVelY = new short[128];
        pixelLife = new short[128];
        pixelColors = new byte[128];
        pixelCount = 0;
        pixelsActive = false;
        elapsed = 0;
        paddleSize = 25;
        pathPoints = new byte[]{0, 0, 0, -20, 0, -30, 10, -20, 20, -40, 30, -20, 40, -30, 40, -20, 40, 0};
        pathOrder = new byte[]{0, 1, 8, 1, 8, 7, 1, 2, 3, 3, 4, 5, 5, 6, 7};
        chasing2 = false;
        stepIndex = 0;
        modeTimer = 0;
        lastHitTime = 0;
        caughtAll = false;
        alarmOn = false;
        alarmTimer = 0;
        chaseDelay = 0;
        chaseActive = false;
        chaseTimer = 0;
        blinkTimer = 0;
        blinkFrame = 0;
        animFrame2 = 0;
        animClock = 0;
        animTable = new short[][]{{244, 245, 246, 253, 254, 255}, {247, 248, 249, 256, 257, 258},
                {244, 245, 246, 253, 254, 255}, {250, 251, 252, 259, 260, 261}};
        flickerFrame = 0;
        flickerClock = 0;
        flickerSprites = new short[]{269, 270, 271, 269, 271};
        pulsing = false;
        pulseClock = 0;
        deathFrame = 0;
        deathClock = 0;
        deathSprites = new short[]{265, 266, 267};
        effectXs = new int[16];
        effectYs = new int[16];
        effectCounts = new int[16];
        fallFrames = new short[]{284, 283, 282};
        frameDelays = new byte[]{3, 2, 9, 2};
        jumpFrames = new short[][]{{275, 291, 294}, {290, 293}, {292}};
        runFrames = new short[][]{{292}, {290, 293}, {275, 291, 294}};
        bodyFrames = new short[]{279, 280, 281};
        headFrames = new short[]{276, 277, 278};
        spinFrames = new short[]{285, 286, 289, 288, 285};
        flashFrames = new short[]{285, 288, 287, 286, 285};
        facingLeft = false;
        gameOver = false;
        stageTimer = 0;
        stageDurations = new int[]{2000, 2000, 6000, 5000, 4000};
        dying = false;
        frameIds = new int[]{192, 113, 156};
        levelComplete = false;
        scores = new int[2];
        // 360 entries, all zero until filled; tableReady starts false.
        angleTable = new short[360];
        tableReady = false;
        currentOwner = -1;
        driftX = new int[]{3, 0, 0, 0, 0, 3, 0, 0, 0};
        driftY = new int[]{6, 0, 0, 0, -2, 6, 0, 0, 2};
        accelX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        accelY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        dampingFactor = new int[]{6, 6, 6, 6, 6, 6, 6, -2, 6};
        activeCount = -1;
        countU6 = 400;
        int[] labelSpritesShort = {85, 86, 87, 88, 89};
        bonusFrames = new int[]{85, 86, 87};
        nextPopup = 0;
        popupCooldown = 0;
        chainTimer = new int[8];
        chainIndex = new int[8];
        chainType = new int[8];
        chainX = new int[8];
        chainY = new int[8];
        int[] effectFramesLong = {85, 86, 87, 88, 89, 90, 91};
        effectFrames = new int[]{85, 86, 87, 88};
        effectTimer = new int[2];
        effectIndex = new int[2];
        active = false;
        chaseFrames = new int[][]{{195, 196, 195, 197}, {192, 193, 192, 194}, {186, 187, 186, 188}, {189, 190, 189, 191}};
        frightenedFrames = new int[][]{{201, 201, 195, 195}, {200, 200, 192, 192}, {198, 198, 186, 186}, {199, 199, 189, 189}};
    }

}
