import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the game's shared state in static fields, so there is a single copy for the whole run.
 * Declared final, so it cannot be subclassed. Several initializers read Menu.screenHeight at class
 * load.
 */
public final class GameState extends Menu {
    public static byte mode = 0;
    public static byte state = 0;
    private static byte nextState = 0;
    public static int animFrame = 0;
    /**
     * Subtracting -4 adds 4. With a 320-pixel screen this gives 324, four pixels past the bottom
     * edge. It is computed once at class load, so Menu.screenHeight must already hold its final
     * value by then.
     */
    private static int offscreenY = Menu.screenHeight - -4;
    private static boolean loaded;
    private static boolean busy = false;
    private static int[] cornerValues = new int[4];
    private static boolean keyLatched;
    private static boolean keyRepeat;
    private static boolean visible = true;
    private static boolean blinking = false;
    private static boolean locked = false;
    public static boolean finished = false;
    private static int frameTick;
    private static int[] slotValues = new int[15];
    public static int activeIndex = 0;
    private static boolean menuOpen = false;
    private static byte menuCursor = 0;
    private static byte menuScroll = 0;
    private static byte menuPage = 0;
    private static boolean confirmPending = false;
    private static byte playerTurn = 0;
    private static byte playerCount = 1;
    /**
     * Every per-player array is sized 2 and indexed 0 or 1. playerCount starts at 1, so only slot
     * 0 is in use until it is raised.
     */
    private static byte[] playerDirection = new byte[2];
    private static byte[] playerNextDirection = new byte[2];
    private static int[] playerX = new int[2];
    private static int[] playerY = new int[2];
    private static int[] playerTargetX = new int[2];
    private static int[] playerTargetY = new int[2];
    private static byte[] playerFrame = new byte[2];
    private static byte[] playerAnimStep = new byte[2];
    private static int[] playerStartX = new int[2];
    private static int[] playerStartY = new int[2];
    private static int[] playerSpeedX = new int[2];
    private static int[] playerSpeedY = new int[2];
    private static byte[] playerAction = new byte[2];
    private static boolean[] playerMoving = new boolean[2];
    private static boolean[] playerBlocked = new boolean[2];
    private static int[] playerTimer = new int[2];
    private static byte[] playerCarry = new byte[2];
    private static int cameraX;
    private static int cameraY;
    private static boolean cameraLocked;
    public static boolean[] playerActive = new boolean[2];
    private static boolean[] playerHit = new boolean[2];
    private static boolean[] playerDead = new boolean[2];
    private static byte[] playerLives = new byte[2];
    private static byte[] playerPower = new byte[2];
    /**
     * One row per direction, four frames each. The first frame repeats at position 2, giving the
     * cycle A, B, A, C, which returns to the first pose between the two others.
     */
    private static final short[][] walkFrames = {{116, 117, 116, 118}, {113, 114, 113, 115}, {107, 108, 107, 109},
            {110, 111, 110, 112}};
    /**
     * Same layout as walkFrames: four directions, with the first frame repeated at position 2.
     */
    private static final short[][] walkFramesAlt = {{162, 163, 162, 164}, {156, 157, 156, 158}, {153, 154, 153, 155},
            {159, 160, 159, 161}};
    /**
     * Same layout as walkFrames: four directions, with the first frame repeated at position 2.
     */
    private static final short[][] walkFramesExtra = {{238, 239, 238, 240}, {235, 236, 235, 237}, {229, 230, 229, 231},
            {232, 233, 232, 234}};
    private static byte[] playerBombs = new byte[2];
    private static byte[] playerRange = new byte[2];
    private static boolean[] playerShielded = new boolean[2];
    public static int elapsedTicks;
    private static int[] playerScore = new int[2];
    private static int[] playerBonus = new int[2];
    private static int[] playerKills = new int[2];
    /**
     * The last entry is -1 rather than a sprite id, so it must be checked before drawing.
     */
    private static short[] iconSprites = {124, 122, 123, -1};
    /**
     * Three tiers run low, mid and high, and each rises across them. In every tier column 0 is
     * twice columns 1 and 2, for example 1600 against 800.
     */
    private static final int[] scoreTierLow = {1600, 800, 800};
    private static final int[] scoreTierMid = {4000, 2000, 2000};
    private static final int[] scoreTierHigh = {6000, 3000, 3000};
    /**
     * Both players start with -1 here, meaning no index is held yet.
     */
    private static int[] playerTargetIndex = {-1, -1};
    /**
     * The first four entries equal walkFrames[oppositeDirection[d]][0]. For example, d = 0 gives
     * walkFrames[2][0] = 107. If a walk row's first frame changes, the matching entry here has to
     * change with it. Entries 4 and 5 lie outside the four directions.
     */
    private static short[] standFrames = {107, 110, 116, 113, 119, 120};
    private static short[] effectFrames = {166, 166, 166, 166};
    private static short[] shadowFrames = {152};
    private static short[] markerFrames = {169};
    /**
     * One entry per direction; only directions 1 and 2 have a sprite, and the others hold -1.
     */
    private static short[] sideFrames = {-1, 167, 168, -1};
    /**
     * Maps each of the four directions to the one two steps round, (d + 2) % 4. Applying it twice
     * gives back d, so 0 pairs with 2 and 1 pairs with 3.
     */
    private static final byte[] oppositeDirection = {2, 3, 0, 1};
    private static byte cheatStepA;
    private static byte cheatStepB;
    private static byte cheatStepC;
    private static byte cheatStepD;
    private static byte cheatStepE;
    private static byte cheatStepF;
    private static byte cheatStepG;
    private static byte cheatStepH;
    /**
     * Each code is a key sequence with values between 12 and 19. The codes run from six to twelve
     * steps, and each one is matched against the step counter of the same letter above.
     */
    private static final byte[] cheatCodeA = {13, 16, 17, 13, 17, 16, 17};
    private static final byte[] cheatCodeB = {17, 18, 12, 18, 18, 17};
    private static final byte[] cheatCodeC = {17, 14, 12, 15, 15, 16, 12, 15};
    private static final byte[] cheatCodeD = {13, 12, 17, 18, 13, 18, 16, 15, 18, 14, 16, 14};
    private static final byte[] cheatCodeE = {18, 13, 17, 19, 13, 12, 17, 19};
    private static final byte[] cheatCodeF = {19, 16, 16, 12, 14, 13, 17};
    private static final byte[] cheatCodeG = {14, 16, 16, 16, 17, 18, 12, 15, 14, 18, 19};
    private static final byte[] cheatCodeH = {17, 18, 13, 16, 18, 15};
    private static boolean cheatsEnabled;
    private static int cheatTimer;
    public static int counter = 0;
    public static boolean enabled = true;
    private static ListItem currentItem;
    /**
     * -1 means no item is chosen; any index at or above 0 refers to a real entry.
     */
    private static int selectedItemIndex = -1;
    private static boolean itemSelected = false;
    private static int itemScroll;
    private static int visibleItemCount = 7;
    private static byte itemCategory;
    /**
     * Indexed by digit value 0-9. Digits 1-9 map to 307-315, so digit d uses 306 + d. Zero is the
     * odd one out and uses 316.
     */
    private static final short[] digitSprites = {316, 307, 308, 309, 310, 311, 312, 313, 314, 315};
    private static final short[] labelSprites = {319, 320, 321, 322, 323, 324};
    /**
     * Parallel to itemPrices and slotOrder: entry i in each of the three describes the same item,
     * so all three must stay 18 long.
     */
    private static final int[] itemTextIds = {35, 36, 37, 38, 39, 40, 66, 41, 42, 43, 44, 67, 45, 46, 47, 48, 49, 65};
    /**
     * Seven entries hold -1 rather than a price, at indexes 0, 5, 6, 10, 11, 15 and 16. Any code
     * that adds or shows prices has to skip them.
     */
    private static final int[] itemPrices = {-1, 86, 95, 123, 100, -1, -1, 270, 102, 144, -1, -1, 232, 120, 285, -1, -1, 850};
    /**
     * Together with altSlotOrder, this covers every slot from 0 to 31 exactly once. This array
     * holds 0-14 plus 29, 30 and 31, and altSlotOrder holds 15-28. Adding a slot here means
     * keeping it out of the other array.
     */
    private static final byte[] slotOrder = {0, 1, 2, 3, 4, 5, 30, 6, 7, 8, 9, 31, 10, 11, 12, 13, 14, 29};
    private static final int[] altTileIds = {50, 51, 52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63, 64};
    /**
     * Parallel to altTileIds; both are 14 long.
     */
    private static final byte[] altSlotOrder = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28};
    public static int[] playerMoney = new int[2];
    public static int[] playerTotal = new int[2];
    public static int[] playerLevel = new int[2];
    public static byte[] playerRank = new byte[2];
    private static int lineHeight = 13;
    private static int[] panelOffsets = new int[2];
    /**
     * Both values are fixed at class load from Menu.screenHeight. With a 320-pixel screen the
     * first is 320 - 28 - 12 = 280. The second leaves room for one line of medium plain
     * proportional text plus 2 pixels; a 16-pixel font gives 302.
     */
    private static final int[] panelTops = {Menu.screenHeight - 28 - 12, Menu.screenHeight - (Font.getFont(32, 0, 0).getHeight() + 2)};
    private static int highlightedLine = -1;
    public static byte messageType = 0;
    private static ListItem listItemYellowArrow = new ListItem("???", 70, 2);
    public static ListItem itemPurchased = null;
    public static ListItem itemEquipped = null;
    /**
     * The cast on null only names the type; a static field read through a null reference never
     * dereferences it, so this does not throw. The array length follows itemTextIds (18 entries),
     * so the two stay the same size.
     */
    public static ListItem[] itemEntries = new ListItem[((GameState) null).itemTextIds.length];
    /**
     * Same static-through-null access as above; the length follows altTileIds, 14 entries.
     */
    public static ListItem[] altItemEntries = new ListItem[((GameState) null).altTileIds.length];
    public static int entryCount = 0;
    /**
     * Stays null until a map is loaded, so readers must check it before indexing.
     */
    public static byte[][] mapData = (byte[][]) null;
    private static byte[][] mapBackup;
    private static int mapIndex;
    private static byte[][] mapOverlay;
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte mapTheme;
    public static byte mapType;
    private static int mapSeed;
    public static byte gridColumns = 4;
    public static byte gridRows = 4;
    public static int itemLimit = 33;
    public static boolean showHints = true;
    /**
     * Sized 34, one more than itemLimit and inventorySize (33), so index 33 is still in bounds.
     */
    private static byte[] inventoryCounts = new byte[34];
    private static int[] inventoryValues = new int[34];
    private static int[] pairValues = new int[2];
    private static byte inventoryCursor;
    private static byte inventoryScroll;
    private static byte inventoryPage;
    /**
     * Thirty-two text ids, 62 to 93, followed by two -1 entries. The length of 34 matches
     * inventoryCounts and inventoryValues, which are indexed the same way.
     */
    private static final int[] inventoryTextIds = {62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82,
            83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, -1, -1};
    public static int inventorySize = 33;
    public static int inventorySelection = -1;
    private static byte inventoryMode;
    private static short[] inventorySprites;
    /**
     * One entry per direction. Direction 1 has no text id and holds -1, so a lookup must check for
     * it before use.
     */
    private static final int[] directionTextIds = {24, -1, 23, 25};
    /**
     * Rows 0, 2 and 3 have eight frames each and share 94 as their first. Row 1 holds only 94, so
     * any index above 0 into that row throws.
     */
    private static final short[][] toolFrames = {{94, 220, 218, 217, 215, 219, 221, 216}, {94},
            {94, 213, 211, 210, 208, 212, 214, 209}, {94, 227, 225, 224, 222, 226, 228, 223}};
    private static int toolIndex = -1;
    private static byte[] groundTiles;
    private static byte[] objectTiles;
    private static byte[] overlayTiles;
    private static byte[] flagTiles;
    private static int tileCount;
    public static byte tileMode;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewCenterX;
    private static int viewCenterY;
    public static Image midPieces;
    public static Graphics g;
    private static boolean bufferReady = false;
    private static int shakeTimer;
    private static int speed = 10;
    private static byte[] particleType;
    private static byte[] particleLife;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeedX;
    private static int[] particleSpeedY;
    private static byte[] particleFrame;
    private static byte[] particleColor;
    private static int[] particleTimer;
    /**
     * One x and y offset per direction; directionOffsetY has the same four-entry layout.
     */
    private static byte[] directionOffsetX = {-3, -7, 0, -5};
    private static byte[] directionOffsetY = {-9, -3, -9, 0};
    private static int particleCount;
    private static final short[] cursorFrames = {295};
    /**
     * Parallel to patternY. Each index gives one 0-or-1 offset pair, 16 pairs in all, so both
     * arrays must keep the same length.
     */
    private static final int[] patternX = {0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 1};
    private static final int[] patternY = {0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0};
    private static short[][] distanceGrid = new short[17][17];
    private static boolean gridDirty = false;
    private static final byte[][] levelLayouts;
    private static byte[][] levelData;
    private static byte[][][] levelRooms;
    private static int roomX;
    private static int roomY;
    private static int roomWidth;
    private static int roomHeight;
    private static int roomCount;
    private static final short[] introSprites;
    private static final short[] menuSprites;
    private static final short[] hudSprites;
    private static final short[] endSprites;
    private static final short[][] animationSets;
    private static boolean animationPlaying;
    private static byte animationIndex;
    private static final short[] effectSprites;
    private static final short[] bonusSprites;
    private static final short[] warningSprites;
    private static final int maxEffects;
    private static final int maxBonuses;
    private static int effectX;
    private static int effectY;
    private static int effectTimer;
    private static int bonusX;
    private static int bonusY;
    private static int bonusTimer;
    private static int warningX;
    private static int warningY;
    private static int warningTimer;
    private static int flashTimer;
    private static int flashColor;
    private static boolean flashActive;
    public static int bonusScore;
    private static boolean bonusVisible;
    private static boolean bonusTaken;
    private static int bonusType;
    private static boolean timerRunning;
    private static int timeLeft;
    private static int timeLimit;
    private static int timeBonus;
    private static int timeWarning;
    private static int clockMinutes;
    private static int clockSeconds;
    private static int clockX;
    private static int clockY;
    private static long lastTickTime;
    private static byte[] enemyType;
    private static int[] enemyHealth;
    private static byte[] enemyState;
    private static byte[] enemyDirection;
    private static int enemyCount;
    private static int enemySpawnTimer;
    private static int enemySpawnDelay;
    private static int enemyIndex;
    private static int enemyKills;
    private static boolean enemiesFrozen;
    private static boolean enemiesCleared;
    private static int bossX;
    private static int bossY;
    private static int bossHealth;
    private static int bossMaxHealth;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossFrame;
    private static int bossAttack;
    private static int bossTargetX;
    private static int bossTargetY;
    private static boolean bossActive;
    private static boolean bossDefeated;
    private static int bossHitTimer;
    private static boolean bossEntering;
    private static boolean bossLeaving;
    private static byte[][] pathTable;
    private static int pathLength;
    private static byte[] pathX;
    private static byte[] pathY;
    private static byte[] pathDirection;
    private static byte[] pathCost;
    private static int pathStart;
    private static int pathEnd;
    private static int pathHead;
    private static int pathTail;
    private static boolean[] pathVisited;
    private static final byte[] directionStepX;
    private static final short[] stepSprites;
    private static final byte[] directionStepY;
    private static int dialogLine;
    private static byte[] dialogSpeakers;
    private static byte[] dialogLines;
    private static short[] dialogTextIds;
    private static byte[] dialogFlags;
    private static boolean dialogOpen;
    private static int dialogTimer;
    private static byte[] questProgress;
    private static final byte[] questTargets;
    private static boolean questComplete;
    private static final short[] questTextIds;
    private static boolean questShown;
    private static int questIndex;
    private static final String[] textLines;
    private static final int[] textColors;
    private static boolean[] unlockedStages;
    private static byte[] stageStars;
    private static byte[] stageBest;
    private static byte[] stageTries;
    private static boolean[] stageCleared;
    private static final short[] stageIcons;
    private static ListItem[] stageEntries;
    private static int stageCursor;
    private static int stageScroll;
    private static int stagePage;
    private static int stageCount;
    private static int stageSelected;
    private static int stageUnlocked;
    private static int stageTotal;
    public static ListItem[][] menuPages;
    public static byte[] menuPageSizes;
    public static byte[] menuPageTypes;
    public static int menuPageIndex;
    public static ListItem[][] subMenuPages;
    public static boolean subMenuOpen;
    private static byte subMenuCursor;
    public static int subMenuIndex;
    private static int[] itemX;
    private static int[] itemY;
    private static byte[] itemType;
    private static byte[] itemState;
    private static byte[] itemFrame;
    private static byte[] itemTimer;
    private static byte[] itemOwner;
    private static byte[] itemValue;
    private static final short[] itemSprites;
    private static int[] dropX;
    private static int[] dropY;
    private static int[] dropTimer;
    private static final short[][] attackFrames;
    private static final short[][] hurtFrames;
    public static int attackPower;
    private static int attackTimer;
    private static int attackRange;
    public static int defense;
    public static boolean attacking;
    public static final int[][] statTable;
    private static int[][] statBonus;
    private static final short[] northFrames;
    private static final short[] eastFrames;
    private static final short[] southFrames;
    private static final short[] westFrames;
    private static int directionFrame;
    private static byte[] trapType;
    private static byte[] trapState;
    public static int experience;
    public static int experienceNeeded;
    public static int characterLevel;
    private static byte levelUpTimer;
    private static byte levelUpFrame;
    private static boolean levelUpShown;
    private static int magicPoints;
    private static int magicMax;
    private static int magicRegen;
    private static int magicCost;
    private static int magicTimer;
    private static boolean magicReady;
    private static boolean[] spellsKnown;
    private static final short[] spellIcons;
    private static final short[] spellCosts;
    private static boolean spellCasting;
    private static final byte[][] castPatternUp;
    private static final byte[][] castPatternRight;
    private static final byte[][] castPatternDown;
    private static final byte[][] castPatternLeft;
    private static final byte[][][] castPatterns;
    private static boolean castHit;
    private static int castX;
    private static int castY;
    private static int castRadius;
    private static int castTimer;
    private static int castDamage;
    private static int castType;
    private static int castFrame;
    private static int[] projectileX;
    private static int[] projectileY;
    private static int[] projectileSpeedX;
    private static int[] projectileSpeedY;
    private static short[] projectileSprites;
    private static boolean[] projectileActive;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static boolean soundPlaying;
    private static int soundIndex;
    private static short[] layerSprites;
    private static short[] layerX;
    private static short[] layerY;
    private static short[] layerWidth;
    private static short[] layerHeight;
    private static byte[] layerFlags;
    private static int layerCount;
    private static boolean layersReady;
    private static int scrollX;
    private static int scrollY;
    private static final byte[] scrollStepX;
    private static final byte[] scrollStepY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static int[] scrollLimits;
    private static int fadeLevel;
    private static int fadeStep;
    private static boolean fading;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupTextId;
    private static byte popupType;
    private static int hintTimer;
    private static int hintIndex;
    private static int hintTextId;
    private static boolean hintVisible;
    private static int comboCount;
    private static boolean comboActive;
    private static int comboTimer;
    private static int comboBest;
    private static boolean scoreChanged;
    private static int scoreValue;
    private static int scoreShown;
    private static int scoreX;
    private static int scoreY;
    private static int highScore;
    private static int bonusTotal;
    private static int timeTotal;
    private static int killTotal;
    private static int itemTotal;
    private static int stageScore;
    private static int finalScore;
    private static short[][] rankSprites;
    private static int rankIndex;
    private static int rankTimer;
    private static short[] resultSprites;
    private static boolean resultShown;
    private static int resultLine;
    private static int resultTimer;
    private static int resultCursor;
    private static final short[] resultTextIds;
    private static int resultCount;
    private static boolean continueAllowed;
    private static byte continueCount;
    private static byte continueCursor;
    private static byte continueTimer;
    private static int creditY;
    private static int creditTimer;
    private static int creditLine;
    private static int creditSpeed;
    private static int creditCount;
    private static int creditStart;
    private static int creditEnd;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    private static final short[] starSprites;
    private static boolean starsMoving;
    private static final byte[] starColors;
    private static int cloudX;
    private static int cloudY;
    private static int cloudSpeed;
    private static int cloudCount;
    private static short[][] floorTiles;
    private static short[][] wallTiles;
    private static short[] decorSprites;
    private static short[] decorX;
    private static short[] decorY;
    private static short[] decorFlags;
    private static boolean decorVisible;
    private static boolean decorAnimated;
    private static int decorCount;
    private static int decorFrame;
    private static final int[] decorColors;
    private static int doorX;
    private static int doorY;
    private static int doorState;
    private static int doorTimer;
    private static int doorTarget;
    private static int[] switchX;
    private static int[] switchY;
    private static int[] switchState;
    private static int[] switchTarget;
    private static boolean switchPressed;
    private static int switchCount;
    private static boolean[] keysCollected;
    private static int keyCount;
    private static final int[] keyColors;
    private static int lockX;
    private static int lockY;
    private static boolean lockOpen;
    private static int chestX;
    private static int chestY;
    private static int[] chestItem;
    private static int[] chestState;
    private static int[] chestTimer;
    private static int[] coinX;
    private static int[] coinY;
    private static int[] coinValue;
    private static int[] coinTimer;
    private static int coinCount;
    private static boolean coinMagnet;
    private static short[] coinSprites;
    private static boolean coinsVisible;
    public static int[] savedLevels;
    public static int[] savedScores;
    public static int[] savedTimes;
    public static int[] savedItems;
    public static int[] savedStars;
    public static int[] savedKills;
    public static int[] savedCoins;
    public static int[] savedFlags;
    private static int saveSlot;
    private static int[] saveBuffer;
    public static int[] recordScores;
    public static int[] recordTimes;
    public static int[] recordLevels;
    public static int[] recordDates;
    public static int[] recordRanks;
    public static int recordCount;
    public static int recordIndex;
    private static int recordCursor;
    private static final int[] recordDefaults;
    private static int optionCursor;
    private static int optionScroll;
    private static boolean optionChanged;
    private static int[] optionValues;
    private static int[] optionMin;
    private static int[] optionMax;
    private static int[] optionStep;
    private static int[] optionDefault;
    private static final int[] optionTextIds;
    private static int[] keyCodes;
    private static int[] keyActions;
    private static int keyPressed;
    private static int keyReleased;
    private static boolean keyHeld;
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static int touchStartY;
    private static int dragX;
    private static int dragY;
    private static int tapCount;
    private static int tapTimer;
    private static int swipeDirection;
    private static int swipeDistance;
    private static boolean touchActive;
    private static int touchTimer;
    private static int[][] routeTable;
    private static int[][] routeCosts;
}
