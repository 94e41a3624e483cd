import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState extends Menu {


    // Static field declarations
    private static byte[] heroStartX = new byte[2];

    private static boolean[] unitMoved = new boolean[2];

    private static final byte[][] offsetTable;

    private static final short[] frontSprites;

    private static final short[] overlaySprites;

    private static final short[] arrowFrames;

    private static final short[] highlightSpritesB;

    private static final short[][] waveOffsets;

    private static boolean cameraLocked;

    private static final short[] darkTiles;

    private static final short[] litTiles;

    private static final short[] toggleTiles;

    private static final int panelLeft;

    private static final int panelRightMargin;

    private static boolean boardDirty;

    public static int redrawFrames;

    private static boolean viewChanged;

    private static boolean bottomDirty;

    private static boolean animating;

    private static int turnAnimTicks;

    private static int otherMarkerDX, otherMarkerDY, activeMarkerDX, activeMarkerDY;

    private static long randomSeed;

    private static byte[] drawKinds;

    private static int[] drawKeys;

    private static byte[] drawIds;

    private static byte[] drawOrder;

    private static boolean chargeActive;

    private static boolean firstMove;

    private static boolean moveDone;

    private static boolean attackMode;

    private static final byte[] dirMasks;

    private static final short[] delayTable;

    private static final byte[] codeLengths;

    private static byte[] stackScript;

    private static byte[] stackLevel;

    private static short[] pcTable;

    private static byte[] stackOwner;

    private static int changeLogLength;

    private static byte[] changeLog;

    private static final byte[] commandArgCounts;

    private static final short[] tileKinds;

    private static final String[] labelNames;

    private static final int[] rankTextIds;

    private static boolean[] slotUsed;

    private static byte[] hintX;

    private static byte[] hintY;

    private static byte[] hintDir;

    private static boolean[] hintOnHud;

    private static final short[] countdownSprites;

    public static ListItem[][] textPages;

    public static byte[] statusBytes;

    public static byte[] optionBytes;

    public static ListItem[][] savedLists;

    private static byte endState;

    private static int[] unitX;

    private static int[] unitY;

    private static byte[] targetCol;

    private static byte[] targetRow;

    private static byte[] startCol;

    private static byte[] startRow;

    private static byte[] unitState;

    private static byte[] unitDir;

    private static final short[] deathFrames;

    private static int[] exposureTimer;

    private static int[] animTime;

    private static int[] stateTimer;

    private static final short[][] activeFrames;

    private static final short[][] idleFrames;

    public static int sceneIndex;

    private static int introSprite;

    public static int nextScreen;

    public static final int[][] groupSprites;

    private static int[][] levelScripts;

    private static final short[] fewBonusFrames;

    private static final short[] someBonusFrames;

    private static final short[] manyBonusFrames;

    private static final short[] allBonusFrames;

    private static int eventCount;

    private static byte[] eventCols;

    private static byte[] eventRows;

    private static byte usedTries;

    private static byte cameraTarget;

    private static boolean cameraFree;

    private static boolean glideHeld;

    private static boolean[] blinking;

    private static final short[] keyCodes;

    private static final short[] itemIcons;

    private static boolean autoAdvance;

    private static final byte[][] frameShapes;

    private static final byte[][] arrowShapes;

    private static final byte[][] buttonSizes;

    private static final byte[][] buttonLayout;

    private static final byte[][][] overlayShapes;

    private static boolean layoutReady;

    private static int courtTop;

    private static int bottomY;

    private static int fieldHeight;

    private static int[] ballX;

    private static int[] ballY;

    private static int[] ballVelX;

    private static int[] ballVelY;

    private static short[] ballBounces;

    private static boolean[] ballActive;

    private static boolean resetPending;

    private static boolean overlayShown;

    private static int frameCounter;

    private static int[] particleX;

    private static int[] particleY;

    private static short[] particleVelX;

    private static short[] particleVelY;

    private static short[] particleLife;

    private static byte[] particleType;

    private static int pixelCount;

    private static boolean pixelsActive;

    private static int elapsed;

    private static int paddleSize;

    private static final byte[] logoVertices;

    private static final byte[] logoTriangles;

    private static boolean chasing2;

    private static byte creatureDir;

    private static int modeTimer;

    private static int lastHitTime;

    private static boolean creatureCaught;

    private static boolean alarmOn;

    private static int alarmTimer;

    private static int chaseDelay;

    private static boolean chaseActive;

    private static int glideHoldTimer;

    private static int blinkClock;

    private static int blinkFrame;

    private static int creatureFrame;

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

    private static int[] rockX;

    private static int[] rockY;

    private static int[] rockTime;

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

    private static boolean swapping;

    private static int[] scores;

    private static short[] sineTable;

    private static boolean tablesReady;

    private static int currentOwner;

    public static int[] driftX, driftY, accelX, accelY, dampingFactor;

    public static int activeCount;

    public static int maxEntities;

    private static int nextPopup;

    public static byte mode = 0;

    public static byte state = 0;

    public static int heldKeys = 0;

    private static int viewHeight = Menu.screenHeight - -4;

    private static boolean paused;

    public static boolean dirty = false;

    private static int[] cameraPos = new int[4];

    private static boolean needScroll;

    private static boolean renderPending;

    private static boolean skipPaint = true;

    private static boolean blackout = false;

    public static boolean finished = false;

    private static int[] columnOffsets = new int[15];

    private static boolean waitingInput = false;

    private static byte cheatOneActive = 0;

    private static byte cheatTwoActive = 0;

    private static byte cheatThreeActive = 0;

    private static boolean levelLoaded = false;

    private static byte hazardDeath = 0;

    private static byte[] unitTargetCol = new byte[2];

    private static byte[] unitTargetRow = new byte[2];

    private static int[] posX = new int[2];

    private static int[] posY = new int[2];

    private static int[] heroPixelX = new int[2];

    private static int[] heroPixelY = new int[2];

    private static byte[] cellX = new byte[2];

    private static byte[] cellY = new byte[2];

    private static byte[] heroFacing = new byte[2];

    private static boolean[] unitMoving = new boolean[2];

    private static boolean[] unitPushing = new boolean[2];

    private static int[] walkTime = new int[2];

    private static byte[] deathKind = new byte[2];

    private static int lostCount;

    private static boolean roundStarted;

    public static boolean[] alive = new boolean[2];

    private static boolean[] scriptWalking = new boolean[2];

    private static byte[] scriptDir = new byte[2];

    private static byte[] scriptSteps = new byte[2];

    private static final short[][] hero0Frames = new short[][]{{116, 117, 116, 118}, {113, 114, 113, 115}, {107, 108, 107, 109}, {110, 111, 110, 112}};

    private static final short[][] hero1Frames = new short[][]{{162, 163, 162, 164}, {156, 157, 156, 158}, {153, 154, 153, 155}, {159, 160, 159, 161}};

    private static final short[][] hero1AltFrames = new short[][]{{238, 239, 238, 240}, {235, 236, 235, 237}, {229, 230, 229, 231}, {232, 233, 232, 234}};

    private static byte[] carriedObject = new byte[2];

    private static int[] lives = new int[2];

    private static int[] hazardDelay = new int[2];

    private static int[] hitEffectTime = new int[2];

    private static short[] hitEffectFrames = new short[]{124, 122, 123, -1};

    private static final int[] hazardResumeDelay = new int[]{1600, 800, 800};

    private static final int[] hazardMinDelay = new int[]{4000, 2000, 2000};

    private static final int[] hazardMaxDelay = new int[]{6000, 3000, 3000};

    private static int[] deathTime = new int[]{-1, -1};

    private static short[] hero0DefeatFrames = new short[]{107, 110, 116, 113, 119, 120};

    private static short[] hero1DefeatFrames = new short[]{166, 166, 166, 166};

    private static short[] hero0LostFrames = new short[]{152};

    private static short[] hero1LostFrames = new short[]{169};

    private static short[] hero1DefeatOverlay = new short[]{-1, 167, 168, -1};

    private static byte pendingScreen;

    public static boolean suspended;

    public static int playTime = 0;

    public static boolean hudShown = true;

    private static ListItem banner;

    private static int bannerTime = -1;

    private static boolean letterboxOn = false;

    private static int letterboxHeight;

    private static int letterboxSpeed = 7;

    private static byte letterboxStyle;

    private static final int[] levelTextIds = {35, 36, 37, 38, 39, 40, 66, 41, 42, 43, 44, 67, 45, 46, 47, 48, 49, 65};

    public static ListItem[] labels = new ListItem[levelTextIds.length];

    public static byte[][] tileMap = null;

    private static byte mapWidth;

    private static byte mapHeight;

    public static byte scriptedLevel;

    private static byte[] levelFlags = new byte[34];

    private static int[] levelRecords = new int[34];

    private static byte keyPiecesFound;

    private static byte secretsFound;

    private static byte bonusesFound;

    private static byte themeIndex;

    private static byte[] tileFlags;

    private static byte[] gemTypes;

    public static byte difficulty;

    public static Graphics screenGraphics;

    private static boolean redrawing = false;

    private static byte[][] objectData;

    private static int dirtyMinRow;

    private static int dirtyMinCol;

    private static int dirtyMaxRow;

    private static int dirtyMaxCol;

    private static byte dropHintCount;

    private static int hudHeight;

    private static int hitBlinkClock;

    private static int hitBlinks;

    private static int drawCount;

    public static int unitsDestroyed;

    private static boolean gameCompleted;

    private static int bestScore;

    private static boolean burstSpawned;

    public static int activeHero = 0;

    private static boolean switchRequested = false;

    private static byte[] heroStartY = new byte[2];

    private static int[] moveFromX = new int[2];

    private static int[] moveFromY = new int[2];

    private static int[] moveToX = new int[2];

    private static int[] moveToY = new int[2];

    private static boolean[] heroMoving = new boolean[2];

    private static int moveCount;

    private static boolean[] heroEnabled = new boolean[2];

    private static byte[] carriedItem = new byte[2];


    private static final byte[] levelOrder = {
        0, 1, 2, 3, 4, 5, 30, 6, 7, 8, 9, 31, 10, 11, 12, 13, 14, 29
    };


    private static final byte[] altLevelOrder = {
        15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28
    };


    public static int[] currentPage = new int[2];

    public static int[] scrollPos = new int[2];

    public static int[] scrollTarget = new int[2];

    public static byte[] tabState = new byte[2];


    private static int rowCount = 13;


    private static int[] unlockTimer = new int[2];


    private static int rowPitch = -1;

    public static byte currentTab = 0;


    public static ListItem activeItem = null;

    public static int itemScroll = 0;


    private static int returnIndex;

    private static int[] unlockTarget = new int[2];



    public static int currentLevel = 33;


    private static byte[] gemCols;

    private static byte[] gemRows;

    private static int gemCount;


    private static int itemCount;


    private static byte[] itemState;

    private static byte[] itemDirection;

    private static int[] itemPosX;

    private static int[] itemPosY;

    private static int[] itemAux1;

    private static int[] itemAux2;


    private static byte[] itemCellX;

    private static byte[] itemCellY;


    private static int itemSprite;

    private static byte[][][] lightPatterns;


    private static int dataCount;


    private static boolean stageHudShown;


    private static boolean turnEnding;

    private static boolean bonusFlag;

    private static int lastExit;


    private static byte[][] scriptBytes;


    private static int recordCount;


    private static boolean[] triggered;


    private static int stackCount;


    public static int pageCount;


    private static byte stageNumber;


    private static int glideX;


    private static int glideY;


    private static boolean enemyAwake;



    private static boolean endingFlag;

    private static boolean exitRequested = false;

    private static boolean skipHazardTick = false;

    private static byte defaultDeathKind = 0;

    private static boolean invincible;

    private static final short[][] frameTable;

    private static final short[][] altFrameIds = {{162, 163, 162, 164}, {156, 157, 156, 158}, {153, 154, 153, 155}, {159, 160, 159, 161}};

    private static boolean[] actionRequested = new boolean[2];

    public static int maxLives;

    private static byte unlockCodeStep;

    private static final byte[] codeSequence = {17, 14, 12, 15, 15, 16, 12, 15};

    private static final short[] digitFrames = {316, 307, 308, 309, 310, 311, 312, 313, 314, 315};

    private static final short[] starFrames = {319, 320, 321, 322, 323, 324};

    private static final int[] parMoves;

    private static final int[] altLevelTextIds;

    /**
     * These heights are evaluated once, when the class is initialised, from the screenHeight
     * current at that moment.
     */
    private static final int[] listHeights = {(Menu.screenHeight - 28) - 12, Menu.screenHeight - (Font.getFont(32, 0, 0).getHeight() + 2)};

    private static ListItem unknownEntry = new ListItem("???", 70, 2);

    public static ListItem titleItem = null;

    public static ListItem[] levelEntries = new ListItem[levelTextIds.length];

    private static byte[][] cellStates;

    private static int levelType;

    private static byte[][] gridMarks;

    private static byte endType;

    public static int loadedLevel = -1;

    private static short[] shapeFrames;

    private static final short[][] shapeTable = {{94, 220, 218, 217, 215, 219, 221, 216}, {94}, {94, 213, 211, 210, 208, 212, 214, 209}, {94, 227, 225, 224, 222, 226, 228, 223}};

    private static int paletteSize = -1;

    private static boolean secondToggle;

    public static int musicTrack;

    public static int musicLoops;

	private static byte lastScreenMode = 0;

	private static int frameTime;

	private static byte[] playerStates = new byte[2];

	private static boolean[] playerReady = new boolean[2];

	private static boolean[] playerAlive = new boolean[2];

	private static boolean blinkState;

	private static int[] playerTimers = new int[2];

	private static int[] playerTargets = {-1, -1};

	private static int frameClock;

	public static boolean showHud = true;

	private static final int[] resourceIds = {35, 36, 37, 38, 39, 40, 66, 41, 42, 43, 44, 67, 45, 46, 47, 48, 49, 65};

	public static int[] playerScores = new int[2];

	public static byte[] playerWins = new byte[2];

	public static ListItem[] resources = new ListItem[resourceIds.length];

	private static int intersectX;

	private static int intersectY;

	private static int pixBufWidth;

	private static int pixBufHeight;

	private static int pixBufHalfW;

	private static int pixBufHalfH;

	private static int clipOffsetX;

	private static int clipOffsetY;

	public static Image offscreenImg;

	private static int itemSpeed = 10;

	private static int[] itemTime;

	/**
	 * Indexed by direction minus 1.
	 */
	private static byte[] dirOffsetX = {-3, -7, 0, -5};

	private static byte[] dirOffsetY = {-9, -3, -9, 0};

	private static final short[] itemFrameChoices = {295};

	private static boolean stageStarted;

	private static boolean stageFinished;

	private static int[] effectTimer;

	private static int[] effectIndex;

	private static int splashX;

	private static int splashY;

	private static final int[] diagOffsetsA = new int[]{
			0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 1
	};

	private static final int[] diagOffsetsB = new int[]{
			0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0
	};


	private static short[][] lightGrid = new short[17][17];


	private static boolean switchCheckPending = false;

   private static int rippleClock;


   private static int objectSlotX;

   private static int itemSlotX;

   private static int livesX;

   private static int otherMarkerX;

   private static int activeMarkerX;

   private static int slotY;

   private static int activeLivesY;

   private static int otherLivesY;

   private static int otherMarkerY;

   private static int activeMarkerY;

   private static int panelX;

   private static boolean selectionDirty;

   private static int enemiesLeft;

   private static int barSegments;

   private static int countdown;

   private static int chargeDuration;

   private static int msgY;

   private static int msgX;

   private static int msgWidth;

   private static int msgStartX;

   private static int stageIconX;

   private static int stageIconY;

   private static int barX;

   private static int barY;

   private static int progressWidth;

   private static int progressY;

   private static byte[] switchRows;

   private static byte[] triggerRows;

   private static byte[] kindRows;

   private static int switchCount;

   private static int triggerCount;

   private static int kindCount;

   private static int creatureX;

   private static int creatureY;

   private static int enemyX;

   private static int enemyY;

   private static int leapTargetX;

   private static int leapTargetY;

   private static boolean stageRunning;


   public static int[] entityType;

   public static int[] entityX;

   public static int[] entityY;


   private static boolean actorActive;

   private static int actorX;

   private static int actorY;

    private static boolean nextPaintedWaited;

    private static int paintingTickCount;

    private static boolean altControl;

    private static boolean branchPending;

    private static boolean jumpPending;

    private static int jumpLevel;

    private static int introStep;

    public static boolean introVisible;

    private static byte cameraMode;

    private static int freeCamX;

    private static int freeCamY;

    private static byte tileDeath = 1;

    private static boolean[] moved = new boolean[2];

    private static final int[] baseDelays = {1600, 800, 800};

    private static short[] frameIds2 = {107, 110, 116, 113, 119, 120};

    private static byte subState;

    private static byte[] timerRows;

    private static int timerCount;

    private static ListItem[] menuItems;

    private static int listHeight;

    private static int maxItemWidth;

    private static int listTop;

    private static int listViewHeight;

    private static int scrollOffset;

    private static int maxScroll;

    private static int selectedChoice;

    private static int elapsedTime;

    private static boolean waiting;

    private static int[] lineDest = new int[2];

    private static final int[] delaysB = {4000, 2000, 2000};

    public static Image backBuffer;

	private static boolean stateReady;

	private static boolean stateChanged = false;

	private static int[] quadValues = new int[4];

	private static byte[] slotYState = new byte[2];

	private static int[] slot_YPlus = new int[2];

	private static boolean[] slotFlags = new boolean[2];

	private static int[] slotStart = new int[2];

	private static int[] slotEnd = new int[2];

	private static int[] slotTimer = new int[2];

	private static int[] slotOffset = new int[2];

	private static final int[] delayNormal = { 1600, 800, 800 };

	private static final int[] delayLong = { 4000, 2000, 2000 };

	private static final int[] delayLonger = { 6000, 3000, 3000 };

	private static int[] nextPageDelay = { -1, -1 };

	private static final int[] ACTOR_PAGES = { 35, 36, 37, 38, 39, 40, 66,
			41, 42, 43, 44, 67, 45, 46, 47, 48, 49, 65 };

	public static int[] pageIdx = new int[2];

	public static ListItem[] ams = new ListItem[ACTOR_PAGES.length];

	private static int courtBottom;

	private static int courtHeight;

	private static int score;

	// Paddle centres in 24.8 fixed point
	private static int playerPaddleY;

	private static int cpuPaddleY;

	private static boolean running;

	private static boolean pongPaused;

	private static int cpuAimOffset;

	private static int particleCount;

	private static boolean revolutionMode;

	// Scanline span buffer for triangle filling
	private static int rasterWidth;

	private static int rasterHeight;

	private static int[] spanBuffer;

	private static int rasterOffsetX;

	private static int rasterOffsetY;

    private static short[] animFrames;

    private static int[] playerValues;

    private static final int[] footerLineY;

    private static int[] auxValues;

    public static int hitState;

    private static int stage;

    private static int shotsLeft;

    private static int startCellX;

    private static int startCellY;

    private static int stageTileX;

    private static int stageTileY;

    private static int[] objTileX;

    private static int[] objTileY;

    private static int[] objPosX;

    private static int[] objPosY;

    private static int deathTimer;

    private static boolean[] activeFlags;

    private static int patternType;

    private static int bobClock;

    private static int bobFrame;

    private static int swapTime;

    private static int moveDuration;

    private static int[] swapSlots;

    private static int[] swapTileX;

    private static int[] swapTileY;

    private static int[] swapStartX;

    private static int[] swapStartY;

    private static int[] deltaX;

    private static int[] deltaY;

    private static int tickAccum;

    public static int[] entityLife;

    public static int[] entityPrevX;

    public static int[] entityPrevY;

    public static int[] entityVelX;

    public static int[] entityVelY;

    private static int[] entityOwner;

    private static int hazardTimer;

    private static final int[] bonusFrames;

    private static int popupCooldown;

    private static int[] chainTimer;

    private static int[] chainIndex;

    private static int[] chainType;

    private static int[] chainX;

    private static int[] chainY;

    private static final int[] effectFrames;


	private static int [] slotValues = new int[2];

	private static int actorTileX;

	private static int actorTileY;

	private static int actorStartX;

	private static int actorStartY;

	private static int actorDirection;


	private static int actorTargetX;

	private static int actorTargetY;


	private static int actorWalkTime;

	private static boolean frightened;

	private static int frightenTimer;

	private static int [][] walkFrames;


	private static int [][] frightenedFrames;

	/**
	 * Four pixels below the bottom of the screen, since it subtracts -4.
	 */
	private static int offscreenY = Menu.screenHeight - -4;

	private static byte[] slotState = new byte[2];

	private static final byte[] directionOrder = new byte[] { 2, 3, 0, 1 };

	// Progress through each key sequence below
	private static byte stateCodeProgress;

	private static byte bonusCodeProgress;

	private static byte spareCodeProgress;

	private static byte unlockCodeProgress;

	private static byte finishCodeProgress;

	private static byte scatterCodeProgress;

	private static byte invincibleCodeProgress;

	private static byte cloneCodeProgress;

	// Key sequences that trigger special effects when typed during play
	private static final byte[] stateCode = { 13, 16, 17, 13, 17, 16, 17 };

	private static final byte[] bonusCode = { 17, 18, 12, 18, 18, 17 };

	private static final byte[] unlockCode = { 13, 12, 17, 18, 13, 18, 16, 15, 18, 14, 16, 14 };

	private static final byte[] finishCode = { 18, 13, 17, 19, 13, 12, 17, 19 };

	private static final byte[] scatterCode = { 19, 16, 16, 12, 14, 13, 17 };

	private static final byte[] invincibleCode = { 14, 16, 16, 16, 17, 18, 12, 15, 14, 18, 19 };

	private static final byte[] cloneCode = { 17, 18, 13, 16, 18, 15 };

	public static int[] playerCounters = new int[2];

	private static int[] bufferL = new int[2];

	private static final int[] heightsM = new int[] {
			Menu.screenHeight - 28 - 12, Menu.screenHeight - (Font.getFont(32, 0, 0).getHeight() + 2) };

	private static int[] arrayN = new int[34];

	private static int[] arrayO = new int[2];

	private static boolean scriptsBlocked;

	private static boolean autoPlay;

	private static boolean areaCheckPending;

	public static int musicDelay;

	private static boolean alwaysTickHero1;

	private static boolean markerSideFlipped;

    private static byte nextState = 0;

    private static boolean loaded;

    public static boolean busy = false;

    private static int[] cornerValues = new int[4];

    private static boolean keyLatched;

    private static boolean keyRepeat;

    private static boolean locked = false;

    private static int frameTick;

    public static int hitHero = 0;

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

    public static boolean[] playerActive = new boolean[2];

    private static boolean[] playerHit = new boolean[2];

    private static boolean[] playerDead = new boolean[2];

    private static byte[] playerLives = new byte[2];

    private static byte[] playerPower = new byte[2];

    /**
     * Same layout as frameTable: four directions, with the first frame repeated at position 2.
     */
    private static final short[][] walkFramesAlt = {{162, 163, 162, 164}, {156, 157, 156, 158}, {153, 154, 153, 155},
            {159, 160, 159, 161}};

    /**
     * Same layout as frameTable: four directions, with the first frame repeated at position 2.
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
     * The first four entries equal frameTable[oppositeDirection[d]][0]. For example, d = 0 gives
     * frameTable[2][0] = 107. If a walk row's first frame changes, the matching entry here has to
     * change with it. Entries 4 and 5 lie outside the four directions.
     */
    private static short[] standFrames = {107, 110, 116, 113, 119, 120};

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

    private static ListItem currentItem;

    /**
     * -1 means no item is chosen; any index at or above 0 refers to a real entry.
     */
    private static int selectedItemIndex = -1;

    private static boolean itemSelected = false;

    private static int visibleItemCount = 7;

    private static byte itemCategory;

    /**
     * Indexed by digit value 0-9. Digits 1-9 map to 307-315, so digit d uses 306 + d. Zero is the
     * odd one out and uses 316.
     */
    private static final short[] digitSprites = {316, 307, 308, 309, 310, 311, 312, 313, 314, 315};

    private static final short[] labelSprites = {319, 320, 321, 322, 323, 324};

    /**
     * Parallel to itemPrices and levelOrder: entry i in each of the three describes the same item,
     * so all three must stay 18 long.
     */
    private static final int[] itemTextIds = {35, 36, 37, 38, 39, 40, 66, 41, 42, 43, 44, 67, 45, 46, 47, 48, 49, 65};

    /**
     * Seven entries hold -1 rather than a price, at indexes 0, 5, 6, 10, 11, 15 and 16. Any code
     * that adds or shows prices has to skip them.
     */
    private static final int[] itemPrices = {-1, 86, 95, 123, 100, -1, -1, 270, 102, 144, -1, -1, 232, 120, 285, -1, -1, 850};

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
     * The array length follows itemTextIds (18 entries), so the two stay the same size.
     */
    public static ListItem[] itemEntries = new ListItem[itemTextIds.length];

    public static int entryCount = 0;

    /**
     * Stays null until a map is loaded, so readers must check it before indexing.
     */
    public static byte[][] mapData = null;

    private static byte[][] mapBackup;

    private static int mapIndex;

    private static byte[][] mapOverlay;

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
    private static final int[] levelResources = {62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82,
            83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, -1, -1};

    public static int inventorySize = 33;

    public static int inventorySelection = -1;

    private static byte inventoryMode;

    private static short[] inventorySprites;

    /**
     * One entry per direction. Direction 1 has no text id and holds -1, so a lookup must check for
     * it before use.
     */
    private static final int[] themeResources = {24, -1, 23, 25};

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

    private static int viewCenterX;

    private static int viewCenterY;

    public static Image midPieces;

    public static Graphics g;

    private static boolean bufferReady = false;

    private static int shakeTimer;

    private static int speed = 10;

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

    private static final short[] cursorFrames = {295};

    /**
     * Parallel to patternY. Each index gives one 0-or-1 offset pair, 16 pairs in all, so both
     * arrays must keep the same length.
     */
    private static final int[] patternX = {0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 1};

    private static final int[] patternY = {0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0};

    private static short[][] distanceGrid = new short[17][17];

    private static boolean gridDirty = false;

    private static byte[][] levelData;

    private static byte[][][] levelRooms;

    private static int roomX;

    private static int roomY;

    private static int roomWidth;

    private static int roomHeight;

    private static int roomCount;

    private static boolean animationPlaying;

    private static byte animationIndex;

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

    private static int dialogLine;

    private static byte[] dialogSpeakers;

    private static byte[] dialogLines;

    private static short[] dialogTextIds;

    private static byte[] dialogFlags;

    private static boolean dialogOpen;

    private static int dialogTimer;

    private static byte[] questProgress;

    private static boolean questComplete;

    private static boolean questShown;

    private static int questIndex;

    private static boolean[] unlockedStages;

    private static byte[] stageStars;

    private static byte[] stageBest;

    private static byte[] stageTries;

    private static boolean[] stageCleared;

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

    private static byte[] itemFrame;

    private static byte[] itemTimer;

    private static byte[] itemOwner;

    private static byte[] itemValue;

    private static int[] dropX;

    private static int[] dropY;

    private static int[] dropTimer;

    public static int attackPower;

    private static int attackTimer;

    private static int attackRange;

    public static int defense;

    public static boolean attacking;

    private static int[][] statBonus;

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

    private static boolean spellCasting;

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

    private static boolean starsMoving;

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

    private static boolean[] keysCollected;

    private static int keyCount;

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

    public static int recordIndex;

    private static int recordCursor;

    private static int optionCursor;

    private static int optionScroll;

    private static boolean optionChanged;

    private static int[] optionValues;

    private static int[] optionMin;

    private static int[] optionMax;

    private static int[] optionStep;

    private static int[] optionDefault;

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
        waveOffsets = new short[][]{{0, 0, 0}, {0, 1, 0}, {1, 0, 1}, {0, 1, 0}, {0, 0, 0}, {0, -1, 0}, {-1, 0, -1}, {0, -1, 0}};
        short[][] wideFrameOffsets = {{0, 0, 0, 0, 0}, {0, 1, 0, 1, 0}, {1, 0, 1, 0, 1}, {0, 1, 0, 1, 0}, {0, 0, 0, 0, 0},
                {0, -1, 0, -1, 0}, {-1, 0, -1, 0, -1}, {0, -1, 0, -1, 0}};
        cameraLocked = false;
        darkTiles = new short[]{85, 84};
        litTiles = new short[]{70, 71};
        toggleTiles = new short[]{70, 85, 71, 84};
        // Computed once, when the class initializes, from the screenWidth held in Menu at that
        // moment; a later change to screenWidth is not picked up. For a width of 240, panelLeft
        // is 91 (9120 / 100, truncated) and panelRightMargin is 72.
        panelLeft = Menu.screenWidth * 38 / 100;
        panelRightMargin = Menu.screenWidth * 30 / 100;
        boardDirty = false;
        redrawFrames = 0;
        viewChanged = false;
        bottomDirty = false;
        animating = false;
        turnAnimTicks = 0;
        otherMarkerDX = 0;
        otherMarkerDY = 0;
        activeMarkerDX = 0;
        activeMarkerDY = 0;
        // Measured from the first use of GameState, not from application start.
        randomSeed = System.currentTimeMillis();
        drawKinds = new byte[16];
        drawKeys = new int[16];
        drawIds = new byte[16];
        drawOrder = new byte[16];
        chargeActive = false;
        firstMove = false;
        moveDone = false;
        attackMode = false;
        dirMasks = new byte[]{32, 4, 8, 16};
        delayTable = new short[]{100, 101, 102, 102, 102};
        // 33 entries, with -1 at index 18 and 0 at indexes 2, 17 and 31.
        codeLengths = new byte[]{1, 3, 0, 1, 2, 3, 4, 1, 1, 4, 3, 3, 3, 2, 2, 1, 4, 0, -1, 3, 1, 1, 1, 1, 3, 1, 3, 7, 1, 1, 3,
                0, 1};
        stackScript = new byte[16];
        stackLevel = new byte[16];
        pcTable = new short[16];
        stackOwner = new byte[16];
        changeLogLength = 0;
        changeLog = new byte[512];
        commandArgCounts = new byte[]{1, 1, 3, 2};
        tileKinds = new short[]{58, 59, 67, 70};
        showHints = false;
        labelNames = new String[]{"A", "B", "C", "D", "E", "F"};
        rankTextIds = new int[]{85, 86, 87, 88, 89, 90};
        // Eight slots, all parallel by index; resetFlags clears slotUsed but not the position,
        // type or visibility arrays.
        slotUsed = new boolean[8];
        hintX = new byte[8];
        hintY = new byte[8];
        hintDir = new byte[8];
        hintOnHud = new boolean[8];
        // Four entries in descending order.
        countdownSprites = new short[]{356, 355, 354, 353};
        textPages = new ListItem[12][];
        statusBytes = new byte[24];
        optionBytes = new byte[12];
        savedLists = new ListItem[12][];
        busy = false;
        endState = -1;
        unitX = new int[16];
        unitY = new int[16];
        targetCol = new byte[16];
        targetRow = new byte[16];
        startCol = new byte[16];
        startRow = new byte[16];
        unitState = new byte[16];
        unitDir = new byte[16];
        deathFrames = new short[]{178, 179};
        exposureTimer = new int[16];
        animTime = new int[16];
        stateTimer = new int[16];
        activeFrames = new short[][]{{176, 177}, {172, 173}, {170, 171}, {174, 175}};
        short[][] walkFramesLooped = {{176, 177, 176, -1}, {172, 173, 172, -1}, {170, 171, 170, -1}, {174, 175, 174, -1}};
        // Each row repeats its first frame four times, so the still pose holds for four of the six
        // steps before the two-frame motion.
        idleFrames = new short[][]{{183, 183, 183, 183, 184, 185}, {180, 180, 180, 180, 181, 182},
                {183, 183, 183, 183, 184, 185}, {180, 180, 180, 180, 181, 182}};
        sceneIndex = -1;
        introSprite = -1;
        nextScreen = -1;
        groupSprites = new int[][]{{43}, {50, 44}, {53, 51}, {48, 46}, {49}, {42}, {45}, {54}};
        // There are eight rows, the same count as groupSprites, and every row has an even length.
        levelScripts = new int[][]{{-1, 144, 387, 145, 387, 146, 387, 147, -1, 148},
                {394, 149, 394, 150, 394, 151, 388, 153, 388, 154, 388, 155, 388, 156},
                {397, 176, 397, 177, 397, 178, 397, 179, 395, 181, 395, 182}, {392, 78, 390, 174}, {393, 171},
                {386, 75}, {389, 185}, {398, 78}};
        fewBonusFrames = new short[]{377, 378, 379};
        someBonusFrames = new short[]{375, 376, 378, 381};
        manyBonusFrames = new short[]{375, 376, 378, 382, 384};
        allBonusFrames = new short[]{378, 380, 383, 382, 385};
        eventCount = 0;
        eventCols = new byte[8];
        eventRows = new byte[8];
        usedTries = 0;
        // Tries start at three remaining and none used.
        cameraTarget = 3;
        cameraFree = false;
        glideHeld = false;
        blinking = new boolean[19];
        // keyCodes, itemIcons and blinking line up by index, with 19 entries each, and
        // buttonLayout also has 19 rows. Adding or reordering a key means changing all of them
        // together. keyCodes holds no duplicate codes, so at most one entry can match a key.
        keyCodes = new short[]{5, 6, 1, 2, 3, 4, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 10, 20, 21};
        short[] altKeyCodes = {6, 5, 1, 2, 3, 4, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 10, 20, 21};
        // The first seven entries, those for key codes 5, 6, 1, 2, 3, 4 and 7, hold -1; only the
        // later keys have a sprite value.
        itemIcons = new short[]{-1, -1, -1, -1, -1, -1, -1, 325, 326, 327, 328, 329, 330, 331, 332, 333, 334, 335, 336};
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
        overlayShapes = new byte[][][]{frameShapes, arrowShapes, buttonSizes, buttonLayout};
        layoutReady = false;
        courtTop = 30;
        bottomY = -1;
        fieldHeight = -1;
        score = 0;
        bestScore = 0;
        ballX = new int[10];
        ballY = new int[10];
        ballVelX = new int[10];
        ballVelY = new int[10];
        ballBounces = new short[10];
        ballActive = new boolean[10];
        resetPending = true;
        overlayShown = false;
        menuOpen = false;
        exitRequested = false;
        frameCounter = 0;
        particleX = new int[128];
        particleY = new int[128];
        particleVelX = new short[128];
        particleVelY = new short[128];
        particleLife = new short[128];
        particleType = new byte[128];
        pixelCount = 0;
        pixelsActive = false;
        elapsed = 0;
        paddleSize = 25;
        logoVertices = new byte[]{0, 0, 0, -20, 0, -30, 10, -20, 20, -40, 30, -20, 40, -30, 40, -20, 40, 0};
        logoTriangles = new byte[]{0, 1, 8, 1, 8, 7, 1, 2, 3, 3, 4, 5, 5, 6, 7};
        chasing2 = false;
        creatureDir = 0;
        modeTimer = 0;
        lastHitTime = 0;
        creatureCaught = false;
        alarmOn = false;
        alarmTimer = 0;
        chaseDelay = 0;
        chaseActive = false;
        glideHoldTimer = 0;
        blinkClock = 0;
        blinkFrame = 0;
        creatureFrame = 0;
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
        rockX = new int[16];
        rockY = new int[16];
        rockTime = new int[16];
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
        swapping = false;
        scores = new int[2];
        // 360 entries, all zero until filled; tablesReady starts false.
        sineTable = new short[360];
        tablesReady = false;
        currentOwner = -1;
        driftX = new int[]{3, 0, 0, 0, 0, 3, 0, 0, 0};
        driftY = new int[]{6, 0, 0, 0, -2, 6, 0, 0, 2};
        accelX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        accelY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        dampingFactor = new int[]{6, 6, 6, 6, 6, 6, 6, -2, 6};
        activeCount = -1;
        maxEntities = 400;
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
        actorActive = false;
        walkFrames = new int[][]{{195, 196, 195, 197}, {192, 193, 192, 194}, {186, 187, 186, 188}, {189, 190, 189, 191}};
        frightenedFrames = new int[][]{{201, 201, 195, 195}, {200, 200, 192, 192}, {198, 198, 186, 186}, {199, 199, 189, 189}};
    }


    static
    {
        GameState.mode = 0;
        GameState.heldKeys = 0;
        // The view is 4 pixels taller than the screen; every world-to-screen conversion centres on
        // half of this height.
        viewHeight = Menu.screenHeight + 4;
        cameraPos = new int[4];
        GameState.activeHero = 0;
        GameState.switchRequested = false;
        GameState.heroStartX = new byte[2];
        GameState.heroStartY = new byte[2];
        GameState.posX = new int[2];
        GameState.posY = new int[2];
        GameState.heroPixelX = new int[2];
        GameState.cellX = new byte[2];
        GameState.cellY = new byte[2];
        GameState.heroFacing = new byte[2];
        GameState.heroMoving = new boolean[2];
        GameState.alive = new boolean[2];
        frameTable = new short[][] {
                { 116, 117, 116, 118 },
                { 113, 114, 113, 115 },
                { 107, 108, 107, 109 },
                { 110, 111, 110, 112 } };
        GameState.carriedObject = new byte[2];
        GameState.lives = new int[2];
        GameState.hitEffectTime = new int[2];
        GameState.animFrames = new short[] {
                124, 122, 123, -1 };
        parMoves = new int[] {
                -1, 86, 95, 123, 100, -1, -1, 270, 102, 144,
                -1, -1, 232, 120, 285, -1, -1, 850 };
        altLevelTextIds = new int[] {
                50, 51, 52, 53, 54, 56, 57, 58, 59, 60,
                61, 62, 63, 64 };
        GameState.tabState = new byte[2];
        GameState.playerValues = new int[2];
        footerLineY = new int[] {
                Menu.screenHeight - 28 - 12, Menu.screenHeight - (Font.getFont(32, 0, 0).getHeight() + 2) };
        GameState.levelEntries = new ListItem[levelTextIds.length];
        GameState.auxValues = new int[34];
    }

    public static ListItem[] altEntries = new ListItem[altLevelTextIds.length];

    /**
     * The length follows altLevelTextIds, 14 entries.
     */
    public static ListItem[] altItemEntries = new ListItem[altLevelTextIds.length];
    /**
     * Position saved by GameFlow's command 27 before it enters the level list, restored once by
     * command 23: mode, state and level id.
     */
    public static boolean hasSaved = false;
    public static byte savedMode;
    public static byte savedLevel;
    public static int savedScreen;

    /**
     * GameFlow creates the game screen once; the particle pool and the sine table are built then.
     */
    public GameState() {
        initTables();
    }
    // Reset by prepare and resetFlags; nothing reads them.
    private static int stepCount;
    private static boolean drawEnabled;
    private static boolean effectFlag;
    private static boolean[] triggerFlags = new boolean[2];
    private static int[] slotLinks = new int[2];
    private static int slotLinkCount;
    private static int[] pendingIds = new int[2];
    private static Object currentObject;
    private static int lastEvent;
    private static int cursor;
    private static boolean alternateBoard;
    /**
     * Cheat: every pickup counted on the level list is taken, 4 secrets, 20 gems and 3 key
     * pieces, and the list no longer shows any as missing (levelFlags bits 0x20 and 0x40, as the
     * pickups clear them). The key pieces' abilities are the unlock code's job, so they are left
     * alone here.
     */
    private static void grantBonus() {
        secretsFound = 4;
        bonusesFound = 20;
        keyPiecesFound = 3;
        for (int i = 0; i < levelFlags.length; i++) {
            levelFlags[i] &= ~0x60;
        }
    }
    // Enemy mini-game state: 0 rest, 1 crouch, 2 leap, 3 land (frameDelays[phase] * 100 ms
    // each), 4 falling after defeat; enemyClock counts ms within the phase.
    private static int enemyPhase;
    private static int enemyClock;


    /**
     * Script op 20 sub 1: starts the chase mini-game on tile (x, y). A creature wanders there and
     * runs from the heroes once one comes within 3 tiles; a hero on its tile catches it.
     */
    private static void startChase(byte x, byte y) {
        chaseActive = true;
        creatureCaught = false;
        alarmOn = false;
        creatureX = x * 12 << 8;
        creatureY = y * 12 << 8;
        creatureDir = 0;
        creatureFrame = 0;
        deathFrame = 0;
        deathClock = 0;
    }


    /**
     * Advances the chase by dt ms. The creature crosses a tile in 400 ms and picks its next step
     * on each tile: while alarmed the free neighbour farthest from the heroes, otherwise straight
     * on, or a random free neighbour. Once caught, it plays deathSprites (150 ms each); then the
     * chase ends and the scripts tagged op 20 sub 8 run, as at the end of the stage game.
     */
    private static void updateChase(int dt) {
        if (creatureCaught) {
            deathClock += dt;
            if (deathClock >= 150) {
                deathClock -= 150;
                if (++deathFrame >= deathSprites.length) {
                    chaseActive = false;
                    fireEventScripts(8);
                }
            }
            return;
        }

        // Three walk frames of 150 ms; the alarm mark above it flickers every 100 ms.
        animClock += dt;
        if (animClock >= 150) {
            animClock -= 150;
            creatureFrame = (creatureFrame + 1) % 3;
        }
        flickerClock += dt;
        if (flickerClock >= 100) {
            flickerClock -= 100;
            flickerFrame = (flickerFrame + 1) % flickerSprites.length;
        }

        // The nearest tile; 3072 is one 12-pixel tile in 8.8 fixed point.
        int tx = ((creatureX >> 8) + 6) / 12;
        int ty = ((creatureY >> 8) + 6) / 12;
        for (int p = 0; p < 2; p++) {
            if (cellX[p] == tx && cellY[p] == ty) {
                creatureCaught = true;
                return;
            }
        }

        if (creatureX % 3072 == 0 && creatureY % 3072 == 0) {
            alarmOn = heroDistance(tx, ty) <= 3;
            int best = -1;
            int bestScore = -1;
            // Directions as in animTable: 0 right, 1 down, 2 left, 3 up. The random first one
            // breaks ties.
            int first = (nextRandom() >>> 1) % 4;
            for (int i = 0; i < 4; i++) {
                int dir = (first + i) % 4;
                int nx = tx + (dir == 0 ? 1 : dir == 2 ? -1 : 0);
                int ny = ty + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
                if (isBlocked(nx, ny)) {
                    continue;
                }
                int score = alarmOn ? heroDistance(nx, ny) : (dir == creatureDir ? 1 : 0);
                if (score > bestScore) {
                    bestScore = score;
                    best = dir;
                }
            }
            // Boxed in: it waits on its tile.
            if (best < 0) {
                return;
            }
            creatureDir = (byte) best;
        }

        // Moves towards the next tile edge ahead, without passing it.
        int step = 3072 * dt / 400;
        if (creatureDir == 0) {
            creatureX = approach(creatureX, (creatureX / 3072 + 1) * 3072, step);
        } else if (creatureDir == 2) {
            creatureX = approach(creatureX, (creatureX - 1) / 3072 * 3072, step);
        } else if (creatureDir == 1) {
            creatureY = approach(creatureY, (creatureY / 3072 + 1) * 3072, step);
        } else {
            creatureY = approach(creatureY, (creatureY - 1) / 3072 * 3072, step);
        }
    }


    /**
     * Tiles from (x, y) to the nearer hero, counted along the axes.
     */
    private static int heroDistance(int x, int y) {
        int d0 = Math.abs(cellX[0] - x) + Math.abs(cellY[0] - y);
        int d1 = Math.abs(cellX[1] - x) + Math.abs(cellY[1] - y);
        return d0 < d1 ? d0 : d1;
    }


    /**
     * Moves pos by at most step towards goal, stopping on it.
     */
    private static int approach(int pos, int goal, int step) {
        if (pos < goal) {
            return pos + step < goal ? pos + step : goal;
        }
        return pos - step > goal ? pos - step : goal;
    }


    /**
     * Draw kind 3: the chase creature, with the flickering mark above it while alarmed, or its
     * death frames once caught.
     */
    private static void drawCreature(Graphics graphics) {
        int x = (creatureX >> 8) - cameraPos[0] + (screenWidth >> 1);
        int y = (creatureY >> 8) - cameraPos[1] + (viewHeight >> 1);
        if (creatureCaught) {
            StringResources.drawFrame(x, y, deathSprites[Math.min(deathFrame, deathSprites.length - 1)], graphics);
            return;
        }
        // Columns 3 to 5 of a direction's row are the alarmed walk.
        StringResources.drawFrame(x, y, animTable[creatureDir][creatureFrame + (alarmOn ? 3 : 0)], graphics);
        if (alarmOn) {
            StringResources.drawFrame(x, y - 12, flickerSprites[flickerFrame], graphics);
        }
    }


    /**
     * Script op 20 sub 6: wakes the enemy on tile (x, y). It leaps one tile at a time towards the
     * active hero, and each landing shakes two rocks loose over nearby tiles.
     */
    private static void wakeEnemy(byte x, byte y) {
        enemyAwake = true;
        enemyX = leapTargetX = x * 12 << 8;
        enemyY = leapTargetY = y * 12 << 8;
        enemyPhase = 0;
        enemyClock = 0;
        for (int i = 0; i < 16; i++) {
            rockTime[i] = 0;
        }
    }


    /**
     * Advances the enemy by dt ms. enemyX/Y is the enemy, leapTargetX/Y the tile it leaps to, and
     * rockTime[i] the ms left before rock i lands at pixel (rockX[i], rockY[i]). A
     * blocked tile under the enemy (as for the robot) beats it: it falls, then the scripts tagged
     * op 20 sub 8 run.
     */
    private static void updateEnemy(int dt) {
        for (int i = 0; i < 16; i++) {
            if (rockTime[i] > 0 && (rockTime[i] -= dt) <= 0) {
                rockTime[i] = 0;
                enemyImpact(rockX[i], rockY[i]);
            }
        }

        enemyClock += dt;
        if (enemyPhase == 4) {
            if (enemyClock >= 150 * fallFrames.length) {
                enemyAwake = false;
                fireEventScripts(8);
            }
            return;
        }

        int tx = (enemyX >> 8) / 12;
        int ty = (enemyY >> 8) / 12;
        if (enemyPhase != 2 && isBlocked(tx, ty)) {
            enemyPhase = 4;
            enemyClock = 0;
            return;
        }
        // A leap covers its tile in the 900 ms of phase 2.
        if (enemyPhase == 2) {
            enemyX = approach(enemyX, leapTargetX, 3072 * dt / 900);
            enemyY = approach(enemyY, leapTargetY, 3072 * dt / 900);
        }
        if (enemyClock < frameDelays[enemyPhase] * 100) {
            return;
        }
        enemyClock = 0;
        enemyPhase = (enemyPhase + 1) % 4;

        if (enemyPhase == 1) {
            // One step towards the active hero, along the longer axis first; if both are blocked
            // it leaps in place.
            int dx = cellX[activeHero] - tx;
            int dy = cellY[activeHero] - ty;
            int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
            int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
            boolean alongX = Math.abs(dx) >= Math.abs(dy);
            if (isBlocked(tx + (alongX ? stepX : 0), ty + (alongX ? 0 : stepY))) {
                alongX = !alongX;
            }
            int sx = alongX ? stepX : 0;
            int sy = alongX ? 0 : stepY;
            if (isBlocked(tx + sx, ty + sy)) {
                sx = 0;
                sy = 0;
            }
            leapTargetX = (tx + sx) * 12 << 8;
            leapTargetY = (ty + sy) * 12 << 8;
        } else if (enemyPhase == 3) {
            // Integer steps can stop the leap a little short, so it lands exactly on the tile.
            enemyX = leapTargetX;
            enemyY = leapTargetY;
            enemyImpact(enemyX >> 8, enemyY >> 8);
            // Two rocks in free slots, up to 2 tiles off the landing tile, landing after 480 ms.
            for (int i = 0, n = 0; i < 16 && n < 2; i++) {
                if (rockTime[i] == 0) {
                    rockX[i] = ((enemyX >> 8) / 12 + nextRandom() % 3) * 12;
                    rockY[i] = ((enemyY >> 8) / 12 + nextRandom() % 3) * 12;
                    rockTime[i] = 480;
                    n++;
                }
            }
        }
    }


    /**
     * A landing or a rock at pixel (x, y): a puff of type-2 dust, and a hero on that tile loses a
     * life, as a robot hit does.
     */
    private static void enemyImpact(int x, int y) {
        spawnDirectedBurst(2, 16, x, y, 8, 6, 0, 360, 500, 200);
        for (int p = 0; p < 2; p++) {
            if (cellX[p] * 12 == x && cellY[p] * 12 == y) {
                lives[p]--;
                hitHero = p;
                hitBlinkClock = 0;
                hitBlinks = 7;
                hitEffectTime[p] = 0;
                redrawFrames = 1;
            }
        }
    }


    /**
     * Draw kinds 5 to 7. id -2: the enemy, body with the head on top, raised along the leap;
     * id -1: the flashing mark on the tile it leaps to; 0 to 15: a falling rock.
     */
    private static void drawEnemy(Graphics graphics, byte id) {
        int ox = cameraPos[0] - (screenWidth >> 1);
        int oy = cameraPos[1] - (viewHeight >> 1);
        if (id == -2) {
            int x = (enemyX >> 8) - ox;
            int y = (enemyY >> 8) - oy;
            if (enemyPhase == 4) {
                StringResources.drawFrame(x, y, fallFrames[Math.min(enemyClock / 150, fallFrames.length - 1)], graphics);
                return;
            }
            // Frame 0 at rest, 1 crouching or landing, 2 in the air, up to 12 px high mid-leap.
            int frame = enemyPhase == 2 ? 2 : enemyPhase == 0 ? 0 : 1;
            if (enemyPhase == 2) {
                y -= enemyClock * (900 - enemyClock) / 16875;
            }
            StringResources.drawFrame(x, y, bodyFrames[frame], graphics);
            StringResources.drawFrame(x, y, headFrames[frame], graphics);
        } else if (id == -1) {
            if (enemyPhase == 1 || enemyPhase == 2) {
                StringResources.drawFrame((leapTargetX >> 8) - ox, (leapTargetY >> 8) - oy, flashFrames[enemyClock / 100 % flashFrames.length], graphics);
            }
        } else {
            // A rock drops 1 px per 10 ms, spinning.
            StringResources.drawFrame(rockX[id] - ox, rockY[id] - oy - rockTime[id] / 10, spinFrames[rockTime[id] / 60 % spinFrames.length], graphics);
        }
    }


    /**
     * Returns the round flags to their starting values. loadedLevel and activeCount use -1 for
     * none, the same value activeCount gets in the static initializer.
     */
    public static final void resetFlags() {
        finished = false;
        loadedLevel = -1;
        subState = 0;
        // Only the used markers are cleared. hintX, hintY, hintDir and hintOnHud keep their old
        // values, so code reading them has to check slotUsed first.
        for (int i = 0; i < slotUsed.length; i++) {
            slotUsed[i] = false;
        }
        autoAdvance = false;
        pageCount = 0;
        busy = false;
        cursor = 0;
        activeCount = -1;
        alternateBoard = false;
    }


    public final void handleKey(int key) {
        // Key 5 outside mode 4 is handled here, before the busy check, so it pauses even while a
        // list is open. It is ignored while pageCount is positive. In mode 4, or during a
        // pageCount, it falls through to the busy or mode handling below.
        if (key == 5 && pageCount <= 0 && mode != 4) {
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
                    if (scrollOffset == maxScroll && menuItems.length > 1) {
                        if (selectedChoice == 1) { scroll = false; selectedChoice = 0; }
                    }
                    if (scroll) scrollUp();
                    return;
                case 2: case 18:
                    scroll = true;
                    // This mirrors the up case. On the last row the down key first moves from
                    // column 0 to column 1, and only scrolls when already in column 1.
                    if (scrollOffset == maxScroll && menuItems.length > 1) {
                        if (selectedChoice == 0) { scroll = false; selectedChoice = 1; }
                    }
                    if (scroll) scrollDown();
                    return;
                // Key 5 only reaches this case when pageCount is positive or mode is 4, because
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
                // is accepted. It clears autoAdvance and sets redrawFrames to 1. Every other key
                // is dropped, and pressKey is not called in this state.
                if (autoAdvance) {
                    // blinking is indexed by keyCodes positions, so it must be at least as long as
                    // keyCodes; both hold 19 entries. The first matching entry wins.
                    for (int i = 0; i < keyCodes.length; i++) {
                        if (keyCodes[i] == key && blinking[i]) { autoAdvance = false; redrawFrames = 1; break; }
                    }
                    return;
                }
                pressKey(key);
                return;
            case 4: levelListKey(key); return;
            case 5: pongKeyPressed(key); return;
        }
    }


    private static void updateScroll() {
        // A paused rebuild forces a full render. A merely dirty one redraws only the changed
        // region.
        if (paused) {
            rebuild();
            renderPending = true;
        } else if (dirty) {
            rebuild();
            needScroll = true;
        }
        paused = false;
        dirty = false;
        if (renderPending) {
            render();
            renderPending = false;
        }
        if (needScroll) {
            needScroll = false;
            // 99 or more in dirtyMinRow means no dirty region is recorded, so nothing is redrawn.
            if (GameState.dirtyMinRow < 99) {
                // Dirty tile region in pixels, padded and clamped to the visible view
                int left = GameState.dirtyMinCol * 12 - 24 - 6;
                int top = GameState.dirtyMinRow * 12 - 24 - 6;
                int right = GameState.dirtyMaxCol * 12 + 24 + 6;
                int bottom = GameState.dirtyMaxRow * 12 + 24 + 6;
                if (top < GameState.cameraPos[1] - (GameState.viewHeight >> 1) + 0) {
                    top = GameState.cameraPos[1] - (GameState.viewHeight >> 1) + 0;
                }
                if (bottom > GameState.cameraPos[1] + (GameState.viewHeight >> 1) - 0 - 1) {
                    bottom = GameState.cameraPos[1] + (GameState.viewHeight >> 1) - 0 - 1;
                }
                if (left < GameState.cameraPos[0] - (Menu.screenWidth >> 1) + 0) {
                    left = GameState.cameraPos[0] - (Menu.screenWidth >> 1) + 0;
                }
                if (right > GameState.cameraPos[0] + (Menu.screenWidth >> 1) - 0 - 1) {
                    right = GameState.cameraPos[0] + (Menu.screenWidth >> 1) - 0 - 1;
                }
                renderTiles(left, top, right, bottom);
                GameState.eventCount = 0;
            }
        }
    }


    private static void tickUnit(int delta, int slot) {
        // A value of -1 means no effect. At 100 per frame the four-frame effect ends once the time
        // reaches 400, so drawHitEffect only sees indexes 0..3.
        if (hitEffectTime[slot] >= 0) {
            hitEffectTime[slot] += delta;
            if (hitEffectTime[slot] >= hitEffectFrames.length * 100) {
                hitEffectTime[slot] = -1;
            }
        }

        if (deathTime[slot] >= 0) {
            // Checking that the crossing happens in this tick makes startTurn run exactly once per
            // death.
            if (deathTime[slot] < 1200 && deathTime[slot] + delta >= 1200) {
                startTurn(false);
            }

            deathTime[slot] += delta;
        } else {
            // Slot 0's hazard countdown is suspended while its cell attribute is positive, and
            // slot 1's while it is not.
            boolean occupied = getTileAttr(cellX[slot], cellY[slot]) > 0;
            if (slot == 0 && occupied || slot == 1 && !occupied) {
                // hazardDelay uses -2 for suspended and -1 for "pick a new delay". Leaving
                // suspension restarts at the shorter resume delay rather than the remembered
                // remainder.
                if (hazardDelay[slot] >= 0) {
                    hazardDelay[slot] = -2;
                }
            } else {
                if (hazardDelay[slot] == -2) {
                    hazardDelay[slot] = hazardResumeDelay[difficulty];
                }

                if (hazardDelay[slot] == -1) {
                    // The unsigned shift keeps the modulo non-negative, so with difficulty 0 the
                    // delay is 4000 to 5999. difficulty must stay within 0..2 to index these
                    // tables.
                    hazardDelay[slot] = hazardMinDelay[difficulty] + (nextRandom() >>> 1) % (hazardMaxDelay[difficulty] - hazardMinDelay[difficulty]);
                } else {
                    hazardDelay[slot] -= delta;
                    if (hazardDelay[slot] < 0) {
                        hazardDelay[slot] = -1;
                        // No life is lost when scriptedLevel is 1 and difficulty is 2, but the hit
                        // event and effect still fire.
                        if (scriptedLevel != 1 || difficulty != 2) {
                            --lives[slot];
                        }

                        hitHero = slot;
                        hitBlinkClock = 0;
                        hitBlinks = 7;
                        hitEffectTime[slot] = 0;
                        redrawFrames = 1;
                    }
                }
            }
        }
    }


    /**
     * Holds the direction key of the scripted walk. The walk ends, with no key held, once the step
     * count goes below zero.
     */
    private static void updateScriptWalk(int slot) {
        if (scriptDir[slot] == 3) {
            heldKeys = 4;
        } else if (scriptDir[slot] == 1) {
            heldKeys = 8;
        } else if (scriptDir[slot] == 4) {
            heldKeys = 1;
        } else {
            heldKeys = 2;
        }

        --scriptSteps[slot];
        if (scriptSteps[slot] < 0) {
            scriptWalking[slot] = false;
            heldKeys = 0;
        }
    }


    /**
     * Centres the sprite using its width and height, then applies the stored offsets from
     * spriteData entries 4 and 5.
     */
    private static void drawSprite(int x, int y, int id, Graphics graphics) {
        short[] spriteInfo = StringResources.frames[id];
        StringResources.drawFrame(x - (spriteInfo[2] >> 1) + spriteInfo[4], y - (spriteInfo[3] >> 1) + spriteInfo[5], id, graphics);
    }


    public final void paint(Graphics graphics) {
        if (mode == 0) {
            return;
        }

        if (redrawing) {
            return;
        }

        // The buffer is created lazily on first paint. Modes 4 and 5 use the full screen and
        // others use the view height. If creation fails, nothing is painted this time.
        if (screenGraphics == null && mode != 3) {
            if (mode != 5 && mode != 4) {
                createBuffer(Menu.screenWidth - 0, viewHeight - 0, mapWidth, mapHeight, 1, 1);
            } else {
                createBuffer(Menu.screenWidth, Menu.screenHeight, mapWidth, mapHeight, 1, 1);
            }

            if (screenGraphics == null) {
                return;
            }

            render();
        }

        if (skipPaint) {
            return;
        }

        if (blackout) {
            graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Menu.screenWidth, Menu.screenHeight);
        } else {
            switch (mode) {
                case 1:
                    drawTerrain(graphics);
                    break;
                case 3:
                    drawIntro(graphics);
                    break;
                case 4:
                    drawLevelList(graphics);
                    break;
                case 5:
                    drawPong(graphics);
                    break;
                default:
                    break;
            }
        }

        if (mode == 3) {
            drawIntro(graphics);
        }

        if (mode != 3) {
            drawLetterbox(graphics);
        }

        if (mode == 1) {
            graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
            if (bannerTime > 0 && banner != null) {
                int x = Menu.screenWidth - banner.width >> 1;
                int y = Menu.screenHeight - banner.height >> 1;
                graphics.setColor(0);

                // Black outline around the banner text
                for (int dy = -1; dy < 2; ++dy) {
                    for (int dx = -1; dx < 2; ++dx) {
                        if (dx != 0 || dy != 0) {
                            banner.draw(graphics, x + dx, y + dy);
                        }
                    }
                }

                graphics.setColor(16777215);
                banner.draw(graphics, x, y);
            }
        }

        if (mode == 1 && autoAdvance) {
            graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
            fillShape(Menu.screenWidth >> 1, Menu.screenHeight >> 1, overlayShapes[0], graphics);
            drawOutline(Menu.screenWidth >> 1, Menu.screenHeight >> 1, overlayShapes[0], graphics);
            drawButtons(Menu.screenWidth >> 1, Menu.screenHeight >> 1, overlayShapes[2], overlayShapes[3], graphics);
            drawOutline(Menu.screenWidth >> 1, Menu.screenHeight >> 1, overlayShapes[1], graphics);
        }

        if (busy) {
            drawPanel(graphics);
        }

        if (!blackout && hudShown) {
            drawHud(graphics);
        }
    }


    /**
     * Ground layers come first, then a depth-sorted queue. Sprites drawn with false stay clipped
     * to the view, and those drawn with true come after the clip is widened, on top of the top
     * bar.
     */
    private static void drawTerrain(Graphics graphics) {
        graphics.setClip(0, 0, Menu.screenWidth, viewHeight);
        drawTiled(graphics, GameState.cameraPos[0], GameState.cameraPos[1], 0, 0);
        drawIdleItems(graphics);
        renderEffectFrames(graphics);
        drawObjects(graphics);
        renderParticles(graphics);
        buildDrawQueue();
        sortDrawOrder(0, GameState.drawCount);
        flushDraw(graphics);
        drawHitEffect(graphics, 0);
        drawHitEffect(graphics, 1);
        drawEffects(graphics);
        drawSprites(graphics, false);
        graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
        drawTopBar(graphics);
        drawSelection(graphics);
        drawTurnMarkers(graphics);
        drawSprites(graphics, true);
    }


    private static void drawHud(Graphics graphics) {
        int y = Menu.screenHeight - 2 - StringResources.frameSize(345, 3);
        StringResources.drawFrame(2, y, 345, graphics);
    }


    private static void updateCell(int slot) {
        // Positions are fixed point with 8 fraction bits. posX 9216 gives 36 px, which is
        // cell column 3. Cells are stored as bytes, so maps must stay within 127 cells.
        heroPixelX[slot] = posX[slot] >> 8;
        heroPixelY[slot] = posY[slot] >> 8;
        cellX[slot] = (byte) (heroPixelX[slot] / 12);
        cellY[slot] = (byte) (heroPixelY[slot] / 12);
    }


    private static void drawHitEffect(Graphics graphics, int slot) {
        if (!alive[slot]) {
            return;
        }

        if (hitEffectTime[slot] < 0) {
            return;
        }

        int x = heroPixelX[slot] - cameraPos[0] + (Menu.screenWidth >> 1);
        int y = heroPixelY[slot] - cameraPos[1] + (GameState.viewHeight >> 1);
        int index = hitEffectTime[slot] / 100;
        if (hitEffectFrames[index] > 0) {
            StringResources.drawFrame(x, y, hitEffectFrames[index], graphics);
        }
    }


    private static void drawHero(Graphics graphics, int slot) {
        if (!alive[slot]) {
            return;
        }

        int x = heroPixelX[slot] - cameraPos[0] + (Menu.screenWidth >> 1);
        int y = heroPixelY[slot] - cameraPos[1] + (GameState.viewHeight >> 1);
        int col = heroPixelX[slot] / 12;
        int row = heroPixelY[slot] / 12;
        int tile;
        // Tile bytes are offset by 8. A tile with flag 16 lifts the unit 1 px left and 2 px up.
        if ((tile = (tileMap[row][col] & 255) - 8) >= 0 && (tileFlags[tile] & 16) != 0) {
            --x;
            y -= 2;
        }

        StringResources.drawFrame(x, y, 121, graphics);
        short overlay = -1;
        short frame;
        if (lives[slot] > 0) {
            short[][] table;
            if (slot == 0) {
                table = hero0Frames;
            } else {
                // Hero 1's tile is sampled at its centre, half a 12 px cell in. Tiles 66 and 84
                // switch it to the alternate frame set.
                int col2 = (heroPixelX[1] + 6) / 12;
                int row2 = (heroPixelY[1] + 6) / 12;
                int tile2;
                if ((tile2 = (tileMap[row2][col2] & 255) - 8) != 66 && tile2 != 84) {
                    table = hero1Frames;
                } else {
                    table = hero1AltFrames;
                }
            }

            // Each frame lasts 150 ms, and heroFacing (1..4) selects the row.
            int step = walkTime[slot] / 150 % table[0].length;
            frame = table[heroFacing[slot] - 1][step];
            // When heroFacing 3 or 4 the carried item is drawn before the unit, so it is hidden behind
            // it. Facing 1 or 2 draws it afterwards, further down.
            if (carriedObject[slot] >= 0 && heroFacing[slot] != 2 && heroFacing[slot] != 1) {
                drawCarriedObject(graphics, slot);
            }
        } else {
            short[] list;
            if (deathKind[slot] == hazardDeath) {
                list = hero0DefeatFrames;
                if (slot == 1) {
                    list = hero1DefeatFrames;
                }
            } else {
                list = hero0LostFrames;
                if (slot == 1) {
                    list = hero1LostFrames;
                }

                // burstSpawned is shared by both slots, so only one burst appears until it is
                // reset.
                if (!burstSpawned) {
                    burstSpawned = true;
                    spawnDirectedBurst(8, 35, heroPixelX[slot], heroPixelY[slot], 18, 2, 180, 100, 900, 300);
                }
            }

            int idx;
            // Defeat frames advance every 200 ms and hold on the last frame.
            if ((idx = deathTime[slot] / 200) > list.length - 1) {
                idx = list.length - 1;
            }

            if ((frame = list[idx]) == 166) {
                overlay = hero1DefeatOverlay[idx];
            }
        }

        if (frame >= 0) {
            StringResources.drawFrame(x, y, frame, graphics);
        }

        if (overlay >= 0) {
            StringResources.drawFrame(x, y, overlay, graphics);
        }

        if (lives[slot] > 0 && carriedObject[slot] >= 0 && (heroFacing[slot] == 2 || heroFacing[slot] == 1)) {
            drawCarriedObject(graphics, slot);
        }

        short[] spriteInfo = StringResources.frames[frame];
        short originX = spriteInfo[4];
        short originY = spriteInfo[5];
        short width = spriteInfo[2];
        short height = spriteInfo[3];
        // Mirrored reflection on water-like tiles
        if (themeIndex == 2 && (getTileIndex(cellX[slot], cellY[slot]) < 8 || getTileIndex(cellX[slot], cellY[slot]) == 74 || getTileIndex(cellX[slot], cellY[slot]) == 92 || getTileIndex(cellX[slot], cellY[slot]) == 90 || getTileIndex(cellX[slot], cellY[slot]) == 91 || getTileIndex(cellX[slot], cellY[slot]) == 76 || getTileIndex(cellX[slot], cellY[slot]) == 77)) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();

            // The reflection is built from 1 px slices, one for each pair of sprite rows, and each
            // slice is shifted by columnOffsets. Slices starting below the view are skipped, and
            // the caller's clip is restored afterwards.
            for (int k = 0; k < height / 2; ++k) {
                int dx = k + k * 4 - 5;
                int clipTop;
                if ((clipTop = y + height - originY + k * 2 - 5) + 1 < GameState.viewHeight) {
                    graphics.setClip(x - originX + columnOffsets[k] + 0, clipTop, width, 1);
                    StringResources.drawFrame(x + columnOffsets[k] + 0, y + dx - 5, frame, graphics);
                }
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        int left = x - originX;
        int top;
        if ((top = y - originY) < GameState.viewHeight) {
            int clipH;
            if (themeIndex == 2) {
                clipH = height + 8;
            } else {
                clipH = height + 4;
            }

            if (top + clipH >= GameState.viewHeight) {
                clipH = GameState.viewHeight - top;
            }

            // Foreground tiles in and below the unit's cell are redrawn inside a clip around the
            // sprite so that they overlap it. Water environments use 4 px more height for the
            // reflection.
            graphics.setClip(left - 4, top, width + 10, clipH);
            byte cellCol = cellX[slot];
            byte cellRow = cellY[slot];
            int tileKind;
            if ((tileKind = (tileMap[cellRow][cellCol] & 255) - 8) == 82 || tileKind == 83 || tileKind == 66 || tileKind == 84) {
                drawTile(cellCol, cellRow, graphics);
            }

            drawTileFringe(cellCol, cellRow, graphics);
        }
    }


    private static void drawCarriedObject(Graphics graphics, int slot) {
        byte item = carriedObject[slot];
        int x = heroPixelX[slot] - cameraPos[0] + (Menu.screenWidth >> 1);
        int y = heroPixelY[slot] - cameraPos[1] + (GameState.viewHeight >> 1);
        byte kind = objectData[6][item];
        // offsetTable holds (dx, dy) pairs for each item kind, indexed by (heroFacing - 1) * 2.
        int offset = heroFacing[slot] - 1 << 1;
        byte[] offsets = offsetTable[kind];
        drawObjectSprite(x + offsets[offset], y + offsets[offset + 1], item, graphics, true);
    }


    /**
     * This covers the cell to the right and the three cells across in each of the two rows below,
     * where taller tiles can overlap the unit.
     */
    private static void drawTileFringe(int x, int y, Graphics graphics) {
        drawTile(x + 1, y, graphics);
        drawTile(x - 1, y + 1, graphics);
        drawTile(x, y + 1, graphics);
        drawTile(x + 1, y + 1, graphics);
        drawTile(x - 1, y + 2, graphics);
        drawTile(x, y + 2, graphics);
        drawTile(x + 1, y + 2, graphics);
    }


    /**
     * Pass 0 draws a gem, or a base tile of kind 82 or 83 or one with flag 1. Pass 1 draws the
     * overlay unless it is 54.
     */
    private static void drawTile(int col, int row, Graphics graphics) {
        int tileId = findGem(col, row);

        for (int pass = 0; pass < 2; ++pass) {
            if (pass == 0) {
                if (tileId >= 0) {
                    tileId = GameState.gemTypes[tileId] & 255;
                } else if ((tileId = getTileIndex(col, row) - 8) != 82 && tileId != 83 && (tileId < 0 || (GameState.tileFlags[tileId] & 1) == 0)) {
                    continue;
                }
            } else {
                tileId = getTileOverlay(col, row);
                if (tileId == 54) {
                    continue;
                }
            }

            if (tileId >= 0) {
                StringResources.drawFrame(col * 12 - cameraPos[0] + (Menu.screenWidth >> 1), row * 12 - cameraPos[1] + (GameState.viewHeight >> 1), tileId, graphics);
            }
        }

    }


    public static final void pause() {
        suspended = true;
    }


    /**
     * Returns to the mode held in state and restarts the animation frame.
     */
    public static final void resume() {
        suspended = false;
        heldKeys = 0;
        mode = state;
    }


    private static final int toUnsigned(byte b) {
        return b & 255;
    }


    /**
     * letterboxHeight has 8 fraction bits. At letterboxSpeed 7, ten frames move it 70, about a quarter
     * pixel.
     */
    private static void updateLetterbox(int frames) {
        int increment = frames * letterboxSpeed;
        if (letterboxOn) {
            letterboxHeight += increment;
            if (letterboxHeight > hudHeight << 8) {
                letterboxHeight = hudHeight << 8;
                return;
            }
        } else {
            // While closing, each step requests an update until the offset reaches zero, and at
            // zero the style resets to 0.
            if (letterboxHeight > 0) {
                redrawFrames = 1;
            }

            letterboxHeight -= increment;
            if (letterboxHeight < 0) {
                letterboxHeight = 0;
                letterboxStyle = 0;
            }
        }
    }


    private static void drawLetterbox(Graphics graphics) {
        int height;
        if ((height = letterboxHeight >> 8) <= 0) {
            return;
        }

        graphics.setColor(0);
        graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
        if (letterboxStyle == 0) {
            graphics.fillRect(0, 0, Menu.screenWidth, height);
        }

        // The bottom bar is always drawn, one pixel taller than the top bar, and the top bar
        // appears only in style 0.
        graphics.fillRect(0, Menu.screenHeight - height - 1, Menu.screenWidth, height + 1);
        if (letterboxStyle == 1) {
            StringResources.drawFrame(1, Menu.screenHeight - height, 207, graphics);
        }
    }


    /**
     * Record layout, which loadProgress reads back in the same order: playTime (4), difficulty (1),
     * 34 scores (4 each), unitsDestroyed (2), lostCount (2), three cheat bytes, 34 level flags, four
     * progress bytes, changeLogLength (2), changeLog, bestScore (4), completed flag (1). The fixed
     * part is 193 bytes, so the 512-byte buffer leaves room for 319 changeLog bytes.
     */
    public static final void saveState() {
        byte[] data = new byte[512];
        int pos = writeInt(data, 0, playTime);
        data[pos++] = difficulty;

        for (int index = 0; index < levelRecords.length; ++index) {
            pos = writeInt(data, pos, levelRecords[index]);
        }

        // 16-bit fields keep only the low 16 bits and are read back as unsigned.
        data[pos++] = (byte) (unitsDestroyed >> 8 & 255);
        data[pos++] = (byte) (unitsDestroyed & 255);
        data[pos++] = (byte) (lostCount >> 8 & 255);
        data[pos++] = (byte) (lostCount & 255);
        data[pos++] = cheatOneActive;
        data[pos++] = cheatTwoActive;
        data[pos++] = cheatThreeActive;

        for (int index = 0; index < levelFlags.length; ++index) {
            data[pos++] = levelFlags[index];
        }

        data[pos++] = keyPiecesFound;
        data[pos++] = secretsFound;
        data[pos++] = bonusesFound;
        data[pos++] = dropHintCount;
        data[pos++] = (byte) (changeLogLength >> 8 & 255);
        data[pos++] = (byte) (changeLogLength & 255);

        for (int index = 0; index < changeLogLength; ++index) {
            data[pos++] = changeLog[index];
        }

        pos = writeInt(data, pos, bestScore);
        if (gameCompleted) {
            data[pos] = 1;
        } else {
            data[pos] = 0;
        }

        // A failed write is ignored, so the previous record stays.
        try {
            WorkerThread.writeRecord(data, "S");
        } catch (Exception ex) {
        }

    }


    /**
     * Opening with createIfNecessary false throws when the store is absent, which gives false. The
     * finally block always runs, so a null store makes the close throw and is reported as absent,
     * and a found store is closed again.
     */
    public static final boolean recordStoreExists(String recordName) {
        RecordStore store = null;

        boolean exists;
        try {
            exists = (store = RecordStore.openRecordStore(recordName, false)) != null;
        } catch (Throwable ex) {
            exists = false;
            return exists;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
                exists = false;
            }

        }

        return exists;
    }


    /**
     * Fields are overwritten as they are read, so a record that is too short, or a changeLog array
     * smaller than changeLogLength, ends in false with some fields already replaced.
     */
    public static final boolean loadProgress() {
        if (!recordStoreExists("S")) {
            return false;
        } else {
            try {
                byte[] data = WorkerThread.readRecord("S");
                int pos = 0;
                // playTime is taken from the record only while the current value is at most 2000.
                if (playTime <= 2000) {
                    playTime = readInt(data, 0);
                }

                pos += 4;
                ++pos;
                difficulty = data[4];

                for (int index = 0; index < levelRecords.length; ++index) {
                    levelRecords[index] = readInt(data, pos);
                    pos += 4;
                }

                unitsDestroyed = toUnsigned(data[pos]) << 8 | toUnsigned(data[pos + 1]);
                pos += 2;
                lostCount = toUnsigned(data[pos]) << 8 | toUnsigned(data[pos + 1]);
                pos += 2;
                cheatOneActive = data[pos++];
                cheatTwoActive = data[pos++];
                cheatThreeActive = data[pos++];

                for (int index = 0; index < levelFlags.length; ++index) {
                    levelFlags[index] = data[pos++];
                }

                keyPiecesFound = data[pos++];
                secretsFound = data[pos++];
                bonusesFound = data[pos++];
                dropHintCount = data[pos++];
                changeLogLength = toUnsigned(data[pos]) << 8 | toUnsigned(data[pos + 1]);
                pos += 2;

                for (int index = 0; index < changeLogLength; ++index) {
                    changeLog[index] = data[pos++];
                }

                int best;
                // bestScore keeps the larger of the stored and in-memory values, and gameCompleted
                // is only ever set here, never cleared.
                if ((best = readInt(data, pos)) > bestScore) {
                    bestScore = best;
                }

                pos += 4;
                if (data[pos] == 1) {
                    gameCompleted = true;
                }

                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }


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

            // The first byte must equal currentLevel, or the snapshot is rejected and the record is
            // kept. currentLevel is 33, so it fits in a signed byte and the comparison holds.
            if (data[pos++] != currentLevel)
                return false;

            // Each of the two slots takes 33 bytes: 13 single bytes, four 4-byte ints and four
            // flag bytes. The order must match storeState() exactly.
            for (int i = 0; i < 2; i++) {

                cellX[i] = data[pos++];
                cellY[i] = data[pos++];
                // heroStartX and heroStartY are not stored; they start equal to the restored cell
                // position.
                heroStartX[i] = cellX[i];
                heroStartY[i] = cellY[i];
                // These were stored as single bytes, so only values in -128..127 come back
                // unchanged. For example, 200 is stored as -56 and read back as -56.
                moveFromX[i] = data[pos++];
                moveFromY[i] = data[pos++];

                moveToX[i] = data[pos++];

                moveToY[i] = data[pos++];
                lives[i] = data[pos++];
                carriedObject[i] = data[pos++];
                carriedItem[i] = data[pos++];
                heroFacing[i] = data[pos++];
                scriptSteps[i] = data[pos++];
                scriptDir[i] = data[pos++];
                deathKind[i] = data[pos++];

                posX[i] = readInt(data, pos);
                pos += 4;

                posY[i] = readInt(data, pos);
                pos += 4;

                heroPixelX[i] = readInt(data, pos);
                pos += 4;

                heroPixelY[i] = readInt(data, pos);
                pos += 4;

                // Only a byte equal to 1 reads as true; any other value gives false. The same
                // holds for every flag below.
                if (data[pos++] == 1) heroEnabled[i] = true;
                else heroEnabled[i] = false;

                if (data[pos++] == 1) heroMoving[i] = true;
                else heroMoving[i] = false;

                if (data[pos++] == 1) scriptWalking[i] = true;
                else scriptWalking[i] = false;

                if (data[pos++] == 1) alive[i] = true;
                else alive[i] = false;
            }

            moveCount = readInt(data, pos);
            pos += 4;
            unitsDestroyed = readInt(data, pos);
            pos += 4;
            lostCount = readInt(data, pos);
            pos += 4;

            activeHero = data[pos++];

            stageNumber= data[pos++];

            if (data[pos++] == 1) letterboxOn = true;
            else letterboxOn = false;

            letterboxStyle= data[pos++];

            if (data[pos++] == 1) cameraFree = true;
            else cameraFree = false;

            if (data[pos++] == 1) turnEnding = true;
            else turnEnding = false;

            if (data[pos++] == 1) bonusFlag = true;
            else bonusFlag = false;

            if (data[pos++] == 1) attackMode = true;
            else attackMode = false;

            if (data[pos++] == 1) blackout = true;
            else blackout = false;

            lastExit = readInt(data, pos);
            pos += 4;

            glideX = readInt(data, pos);
            pos += 4;

            glideY = readInt(data, pos);
            pos += 4;

            // The loop counts come from the arrays and counters as they are now, not from the
            // record. They must be the same sizes as when the snapshot was stored, or every later
            // field is read from the wrong offset.
            for (int i = 0; i < triggered.length; i++) {
                if (data[pos++] == 1) triggered[i] = true;
                else triggered[i] = false;
            }

            for (int i = 0; i < recordCount; i++) {
                scriptBytes[i][4] = data[pos++];
            }
            // How many bytes each record adds depends on scriptBytes[i][7], which is not in the
            // snapshot and must already be loaded. Kinds 10 and 26 add byte 10, kind 12 adds byte
            // 9, kind 16 adds bytes 10 and 11, and any other kind adds nothing.
            for (int i = 0; i < recordCount; i++) {
                byte value;

                if ((value = scriptBytes[i][7]) == 10 || value == 26) {
                    scriptBytes[i][10] = data[pos++];
                } else if (value == 12) {
                    scriptBytes[i][9] = data[pos++];
                } else if (value == 16) {
                    scriptBytes[i][10] = data[pos++];
                    scriptBytes[i][11] = data[pos++];
                }
            }
            stackCount = readInt(data, pos);
            pos += 4;

            for (int i = 0; i < stackScript.length; i++) {
                stackScript[i] = data[pos++];
                stackLevel[i] = data[pos++];
                stackOwner[i] = data[pos++];
                // A 16-bit big-endian value, high byte first, read back as a signed short.
                pcTable[i] = (short) (((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
                pos += 2;
            }

            for (int i = 0; i < dataCount; i++) {
                for (int j = 0; j < 8; j++)
                    objectData[j][i] = data[pos++];

                byte value = objectData[2][i];
                // Only the size of the grid is rebuilt, not its contents. A value v above zero
                // gives a square of side 2v-1; for example, 3 gives 5x5. Zero or a negative value
                // leaves null.
                lightPatterns[i] = null;

                if (value > 0) {
                    lightPatterns[i] = new byte[(value << 1) - 1][(value << 1) - 1];
                }
            }

            for (int i = 0; i < gemCount; i++) {
                gemCols[i] = data[pos++];
                gemRows[i] = data[pos++];
            }

            for (int i = 0; i < itemCount; i++) {
                itemState[i] = data[pos++];
                itemDirection[i] = data[pos++];
                itemCellX[i] = data[pos++];
                itemCellY[i] = data[pos++];

                itemPosX[i] = readInt(data, pos);
                pos += 4;
                itemPosY[i] = readInt(data, pos);
                pos += 4;
                itemAux1[i] = readInt(data, pos);
                pos += 4;
                itemAux2[i] = readInt(data, pos);
                pos += 4;
            }

            itemSprite = readInt(data, pos);
            pos += 4;

            if (data[pos++] == 1) autoAdvance = true;
            else autoAdvance = false;

            for (int i = 0; i < blinking.length; i++) {
                if (data[pos++] == 1) blinking[i] = true;
                else blinking[i] = false;
            }

            if (data[pos++] == 1) stageHudShown = true;
            else stageHudShown = false;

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

            // A 16-bit unsigned length, high byte first, so 0..65535. changeLog must already be at
            // least that long.
            changeLogLength = toUnsigned(data[pos]) << 8 | toUnsigned(data[pos + 1]);
            pos += 2;

            for (int i = 0; i < changeLogLength; i++) {
                changeLog[i] = data[pos++];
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

            pageCount = readInt(data, pos);
            pos += 4;

            if (data[pos++] == 1) busy = true;
            else busy = false;

            // The final byte is read without moving pos, matching storeState().
            endState = data[pos];

            // Input stays disabled while any lock is held.
            if (pageCount > 0) hudShown = false;
            else hudShown = true;

            // The lists are not in the record. They come from the in-memory copy that storeState()
            // made, so they are only restored if storeState() ran earlier in the same run.
            for (int i = 0; i < textPages.length; i++) {
                textPages[i] = savedLists[i];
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

        data[pos++] = (byte) currentLevel;

        for (int i = 0; i < 2; i++) {
            data[pos++] = cellX[i];
            data[pos++] = cellY[i];
            data[pos++] = (byte) moveFromX[i];
            data[pos++] = (byte) moveFromY[i];

            data[pos++] = (byte) moveToX[i];

            data[pos++] = (byte) moveToY[i];
            data[pos++] = (byte) lives[i];
            data[pos++] = carriedObject[i];
            data[pos++] = carriedItem[i];
            data[pos++] = heroFacing[i];
            data[pos++] = scriptSteps[i];
            data[pos++] = scriptDir[i];
            data[pos++] = deathKind[i];

            pos = writeInt(data, pos, posX[i]);
            pos = writeInt(data, pos, posY[i]);
            pos = writeInt(data, pos, heroPixelX[i]);
            pos = writeInt(data, pos, heroPixelY[i]);

            if (heroEnabled[i]) data[pos++] = 1;
            else            data[pos++] = 0;

            if (heroMoving[i]) data[pos++] = 1;
            else            data[pos++] = 0;

            if (scriptWalking[i]) data[pos++] = 1;
            else            data[pos++] = 0;

            if (alive[i]) data[pos++] = 1;
            else          data[pos++] = 0;
        }

        pos = writeInt(data, pos, moveCount);
        pos = writeInt(data, pos, unitsDestroyed);
        pos = writeInt(data, pos, lostCount);
        data[pos++] = (byte) activeHero;
        data[pos++] = stageNumber;
        if (letterboxOn) data[pos++] = 1;
        else           data[pos++] = 0;
        data[pos++] = letterboxStyle;
        data[pos++] = cameraFree ? (byte) 1 : (byte) 0;
        if (turnEnding) data[pos++] = 1;
        else              data[pos++] = 0;
        if (bonusFlag) data[pos++] = 1;
        else           data[pos++] = 0;

        if (attackMode) data[pos++] = 1;
        else            data[pos++] = 0;

        if (blackout) data[pos++] = 1;
        else       data[pos++] = 0;

        pos = writeInt(data, pos, lastExit);
        pos = writeInt(data, pos, glideX);
        pos = writeInt(data, pos, glideY);

        for (int i = 0; i < triggered.length; i++) {
            if (triggered[i]) data[pos++] = 1;
            else                data[pos++] = 0;
        }

        for (int i = 0; i < recordCount; i++) {
            data[pos++] = scriptBytes[i][4];
        }

        for (int i = 0; i < recordCount; i++) {
            byte value;
            if ((value = scriptBytes[i][7]) == 10 || value == 26) {
                data[pos++] = scriptBytes[i][10];
            } else if (value == 12) {
                data[pos++] = scriptBytes[i][9];
            } else if (value == 16) {
                data[pos++] = scriptBytes[i][10];
                data[pos++] = scriptBytes[i][11];
            }
        }

        pos = writeInt(data, pos, stackCount);

        for (int i = 0; i < stackScript.length; i++) {
            data[pos++] = stackScript[i];
            data[pos++] = stackLevel[i];
            data[pos++] = stackOwner[i];
            data[pos++] = (byte) ((pcTable[i] >> 8) & 0xff);
            data[pos++] = (byte) ((pcTable[i]) & 0xff);
        }

        for (int i = 0; i < dataCount; i++) {
            for (int j = 0; j < 8; j++) {
                data[pos++] = objectData[j][i];
            }
        }

        for (int i = 0; i < gemCount; i++) {
            data[pos++] = gemCols[i];
            data[pos++] = gemRows[i];
        }

        for (int i = 0; i < itemCount; i++) {
            data[pos++] = itemState[i];
            data[pos++] = itemDirection[i];
            data[pos++] = itemCellX[i];
            data[pos++] = itemCellY[i];

            pos = writeInt(data, pos, itemPosX[i]);
            pos = writeInt(data, pos, itemPosY[i]);
            pos = writeInt(data, pos, itemAux1[i]);
            pos = writeInt(data, pos, itemAux2[i]);
        }

        pos = writeInt(data, pos, itemSprite);
        if (autoAdvance) data[pos++] = 1;
        else             data[pos++] = 0;

        for (int i = 0; i < blinking.length; i++) {
            if (blinking[i]) data[pos++] = 1;
            else             data[pos++] = 0;
        }

        if (stageHudShown)    data[pos++] = 1;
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

        data[pos++] = (byte) ((changeLogLength >> 8) & 0xff);
        data[pos++] = (byte) (changeLogLength & 0xff);

        for (int i = 0; i < changeLogLength; i++) {
            data[pos++] = changeLog[i];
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

        pos = writeInt(data, pos, pageCount);

        if (busy) data[pos++] = 1;
        else      data[pos++] = 0;

        // endState is the last byte and is written without moving pos.
        data[pos] = endState;

        for (int i = 0; i < textPages.length; i++)
            savedLists[i] = textPages[i];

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


    // tabState per tab: 0 = waiting for input, 1 = unlocking an entry, 2 = scrolling to the target.
    private static void updateLevelList(int dt) {

        // A negative rowPitch means the list was not drawn yet, so there is nothing to animate.
        if (rowPitch < 0) return;

        // Input stays disabled until an entry is actually entered below.
        hudShown = false;

        // Tab 1 walks altLevelOrder (14 entries); every other tab walks levelOrder (18 entries). The
        // values are entry ids into levelFlags.
        byte[] order = levelOrder;
        if (currentTab == 1) {
            order = altLevelOrder;
        }

        switch (tabState[currentTab]) {
            case 0:
                int step = 0;

                if ((heldKeys & 1) != 0) {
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
                } else if ((heldKeys & 2) != 0) {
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
                } else if ((heldKeys & 0x10) != 0) {
                    // On tab 1, scriptedLevel 1 or a held lock shows text page 28 instead of
                    // entering.
                    if ((currentTab == 1 && scriptedLevel == 1) || (currentTab == 1 && nextScreen >= 0)) {
                        addTextPage(28, null, -1);
                    } else if ((levelFlags[order[currentPage[currentTab]]] & 128) != 0 && (currentTab == 0 || scriptedLevel == 0)) {
                        returnIndex = -1;
                        hudShown = true;

                        if (currentTab == 1) {
                            finished = true;
                        } else {
                            finished = false;
                        }

                        enterScreen(order[currentPage[currentTab]], (byte) 1);
                    }

                    // Clearing heldKeys makes one press act only once.
                    heldKeys = 0;
                }

                if (step == 1) {
                    // This parses as (page * rowPitch) << 8, a position with 8 fractional bits. For
                    // example, page 3 with rowPitch 20 gives 60 << 8 = 15360.
                    scrollTarget[currentTab] = currentPage[currentTab] * rowPitch << 8;
                    tabState[currentTab] = 2;
                }
               break;

            case 1:
                // The unlock only runs while the target is inside the order and still locked;
                // otherwise the tab goes back to state 0.
                if (unlockTarget[currentTab] < order.length && (levelFlags[order[unlockTarget[currentTab]]] & 128) == 0) {
                    scrollTarget[currentTab] = (unlockTarget[currentTab]* rowPitch << 8);
                    unlockTimer[currentTab] += dt;

                    // After 3000 of accumulated dt, the entry is marked unlocked, the page jumps
                    // to it, the state is saved, and the view scrolls there.
                    if (unlockTimer[currentTab] >= 3000) {
                        levelFlags[order[unlockTarget[currentTab]]] |= 128;
                        tabState[currentTab] = 2;
                        currentPage[currentTab] = unlockTarget[currentTab];
                        saveState();
                        return;
                    }
                    break;
                } else {
                    tabState[currentTab] = 0;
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
                    tabState[currentTab] = 0;
                    scrollPos[currentTab] = scrollTarget[currentTab];
                    return;
                }
                break;
            default:
                return;
        }
    }


    private static void drawLevelList(Graphics g)
    {
        int[] ids = levelTextIds;
        byte[] slots = levelOrder;
        ListItem[] items = levelEntries;
        if(currentTab == 1)
        {
            ids = altLevelTextIds;
            slots = altLevelOrder;
            items = altEntries;
        }
        g.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
        drawTiled(g, Menu.screenWidth >> 1, Menu.screenHeight >> 1, 0, 0);
        // During the intro delay only the tiled background is drawn for the second list.
        if(currentTab == 1 && pageCount > 0)
            return;
        g.getFont();
        g.setColor(16777215);
        rowPitch = 0;
        for(int i = 0; i < items.length; i++)
        {
            if(items[i] == null)
            {
                // Items are built lazily on first draw. Second-list items are wrapped to width 92,
                // and first-list items to width 70.
                if(currentTab == 1)
                    items[i] = new ListItem(StringResources.text(ids[i]), 92, 2);
                else
                    items[i] = new ListItem(StringResources.text(ids[i]), 70, 2);
            }
            // rowPitch becomes the tallest item height. It serves as the uniform row pitch
            // for the whole list.
            if(rowPitch < items[i].height)
                rowPitch = items[i].height;
        }
        if(titleItem != null)
            titleItem.draw(g, 8, 0);
        int left = (Menu.screenWidth - 100) >> 1;
        int scrollPx = scrollPos[currentTab] >> 8;
        int headerH = 0;
        if(titleItem != null)
            headerH += titleItem.height + 6;
        int viewH = listHeights[currentTab] - headerH;
        if(currentTab == 1 && activeItem == null)
            activeItem = new ListItem(StringResources.text(30), Menu.screenWidth - 16, 2);
        boolean moreAbove = false;
        boolean moreBelow = false;
        int offset = 0;
        int totalH = ids.length * rowPitch;
        if(currentTab == 0)
        {
            if(totalH > viewH)
            {
                // This keeps the selected row centred in the view. Example: row pitch 20, 18 rows
                // gives totalH 360. With viewH 200 and scrollPx 100, offset = 100 - 100 + 10 = 10.
                // The result is clamped to 0..totalH-viewH.
                offset = (scrollPx - (viewH >> 1)) + (rowPitch >> 1);
                if(offset < 0)
                    offset = 0;
                else
                if(offset >= totalH - viewH)
                    offset = totalH - viewH;
            }
        } else
        {
            g.setClip(0, headerH, Menu.screenWidth, viewH);
            activeItem.draw(g, 8, headerH - (itemScroll >> 8));
            // For the second list the intro text scrolls first. The list is centred on the
            // selection only once the intro has scrolled exactly to the list start (offset 0).
            offset = (itemScroll >> 8) - (activeItem.height + 2);
            if(offset == 0 && totalH > viewH)
            {
                offset = (scrollPx - (viewH >> 1)) + (rowPitch >> 1);
                if(offset < 0)
                    offset = 0;
                else
                if(offset >= totalH - viewH)
                    offset = totalH - viewH;
            }
            if(itemScroll > 0)
                moreAbove = true;
        }
        int baseY = (headerH + scrollPx - offset);

        drawAnimatedFrame(left - 4, (baseY + (rowPitch >> 1)) + 4, arrowFrames, 100, 1, g, true);
        drawAnimatedFrame(left + 100 + 6, (baseY + (rowPitch >> 1)) + 4, arrowFrames, 100, 123, g, true);

        int drawY = -offset;
        if(currentTab == 0 && drawY < 0)
            moreAbove = true;
        int idx = 0;
        while(idx < ids.length)
        {
            if(drawY >= -rowPitch && drawY <= viewH)
            {
                int rowY = headerH + drawY;
                g.setClip(left, headerH, 100, viewH);
                int x = left;
                while(x < left + 100)
                {
                    StringResources.drawFrame(x, rowY, 366, g);
                    x += StringResources.frameSize(366, 2);
                }
                int cx = left;
                StringResources.drawFrame(cx, rowY, 365, g);
                cx += 100;
                StringResources.drawFrame(cx, rowY, 367, g);
                if(currentTab == 0)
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
                        if(rowY < baseY - rowPitch || rowY > baseY + rowPitch)
                            continue;
                        g.setColor(16777215);
                        if(baseY + rowPitch > headerH + viewH)
                            g.setClip(left, baseY, 100, (headerH + viewH) - baseY);
                        else
                            g.setClip(left, baseY, 100, rowPitch);
                    }
                    // The mask has bit 7 set and every higher bit set. Because a byte is
                    // sign-extended, this test is true exactly when bit 7 is set, which marks the
                    // entry as unlocked. Only unlocked entries show their real name.
                    if((levelFlags[slots[idx]] & 0xffffff80) != 0)
                    {
                        items[idx].draw(g, left + 4, rowY);
                    } else
                    if(tabState[currentTab] == 1 && unlockTarget[currentTab] == idx)
                    {
                        int phaseCheck;
                        // The pending entry is visible when the remainder is 201..599 and hidden
                        // when it is 0..200, so it blinks over a 600-tick cycle.
                        if((phaseCheck = unlockTimer[currentTab] % 600) > 200)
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
                    drawSprite(left + 100 - 8 - 7, rowY + (rowPitch >> 1), icon, g);
                // A parMoves value of -1 means the entry never shows a star rating. 100000 is
                // the no-record sentinel from clearState.
                if(currentTab == 0 && parMoves[idx] >= 0 && levelRecords[slots[idx]] < 100000 && (levelFlags[slots[idx]] & 0xffffff80) != 0)
                {
                    int starIndex = starsFor(idx);
                    drawSprite(left + 100 - 4, rowY + (rowPitch >> 1), starFrames[starIndex], g);
                }
            }
            idx++;
            drawY += rowPitch;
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
        int digitW = StringResources.frameSize(316, 2);
        int digits = 3;
        if(second > 9)
            digits++;
        if(third > 9)
            digits++;
        int totalW = digitW * digits;
        // The layout is the glyph, then the second number, then separator 317, then the third
        // number. The base of 3 digit slots grows by one for each two-digit value. Example: 12 and
        // 4 give 4 slots, and the group is centred on x.
        int glyphW = StringResources.frameSize(first, 2);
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
        int digitW = StringResources.frameSize(316, 2);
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
        // The title is built once, with the text for the currentTab current at that moment. It stays
        // until titleItem is set back to null.
        if(titleItem == null)
        {
            if(currentTab == 0)
                titleItem = new ListItem(StringResources.text(55), Menu.screenWidth - 16, 2);
            else
                titleItem = new ListItem(StringResources.text(14), Menu.screenWidth - 16, 2);
        }
        if(currentTab == 0)
        {
            int tileW = StringResources.frameSize(364, 2);
            int tileH = StringResources.frameSize(364, 3);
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
            drawNumber((Menu.screenWidth * 1) / 6, baseY - 12, 97, secretsFound, 4, gfx);
            drawNumber((Menu.screenWidth * 3) / 6, baseY - 12, 98, bonusesFound, 20, gfx);
            drawNumber((Menu.screenWidth * 5) / 6, baseY - 12, 99, keyPiecesFound, 3, gfx);
        }
    }


    private static void levelListKey(int key)
    {
        switch(key)
        {
        case 12:
        case 1:
            heldKeys |= 1;
            break;

        case 18:
        case 2:
            heldKeys |= 2;
            break;

        case 7:
        case 5:
        case 15:
            // The unlockCodeStep counter tracks code-sequence progress. Phases 3, 4 and 7 are exactly
            // where codeSequence expects key 15, so pressing 15 mid-sequence advances the code
            // without also setting the 0x10 action bit.
            if(unlockCodeStep != 3 && unlockCodeStep != 4 && unlockCodeStep != 7)
                heldKeys |= 0x10;
            break;

        case 6:
            if(tabState[currentTab] == 1)
            {
                // A compound |= on a byte narrows the int back to a byte, so this only sets bit 7.
                // It makes the blinking entry permanently unlocked, and the change is saved
                // straight away.
                levelFlags[levelOrder[unlockTarget[currentTab]]] |= 0xffffff80;
                saveState();
            }
            pause();
            hudShown = true;
            WorkerThread.enqueueCommand(11, null);
            break;
        }
        // Typing the full key sequence marks every entry as unlocked
        if(codeSequence[unlockCodeStep] == key)
        {
            unlockCodeStep++;
            if(unlockCodeStep == codeSequence.length)
            {
                for(int k = 0; k < levelFlags.length; k++)
                    levelFlags[k] |= 0xffffff80;

                unlockCodeStep = 0;
            }
        } else
        {
            unlockCodeStep = 0;
        }
    }


    private static void finishLevel(int exit)
    {
        // endType 0 and 1 show a dialog. Any other value goes straight to resetSlots.
        if(endType == 1)
            addTextPage(134, null, -1);
        else
        if(endType == 0)
            addTextPage(73, null, -1);
        else
            resetSlots();
        endState = 1;
        lastExit = exit;
        // currentLevel holds the level index that loadLevel stored, so this keeps the lowest moveCount
        // ever reached on that level. A lower value counts as better, and 100000 means no record
        // yet.
        if(levelRecords[currentLevel] > moveCount)
            levelRecords[currentLevel] = moveCount;
        if(endType != 2 && GameFlow.soundWanted)
        {
            musicTrack = 56;
            musicLoops = 1;
            WorkerThread.enqueueCommand(9, null);
        }
        finished = false;
        saveState();
    }


    private static void resetSlots()
    {
        if(currentTab == 0)
        {
            // The entry after the current page becomes the pending unlock. It blinks until key 6
            // confirms it in levelListKey.
            unlockTarget[currentTab] = currentPage[0] + 1;
            tabState[currentTab] = 1;
            unlockTimer[currentTab] = 0;
        } else
        {
            tabState[currentTab] = 0;
        }
        alive[0] = false;
        alive[1] = false;
        startTurn(false);
    }


    private static int readLevelData(byte data[], int pos)
    {
        // The header is: width, height, theme, one ignored byte, the two heroes' start cells, camera
        // position in tiles, three flag bytes, active index, endType, scriptedLevel, levelType.
        // themeIndex must be 0..3 and activeHero must be 0 or 1.
        mapWidth = data[pos++];
        mapHeight = data[pos++];
        themeIndex = data[pos++];
        shapeFrames = shapeTable[themeIndex];
        pos++;
        heroStartX[0] = data[pos++];
        heroStartY[0] = data[pos++];
        heroStartX[1] = data[pos++];
        heroStartY[1] = data[pos++];
        // This is fixed point with 8 fractional bits, and a tile is 12 pixels. The * binds before
        // <<, so tile 3 becomes 3*12 = 36 px, stored as 36<<8 = 9216.
        glideX = data[pos++] * 12 << 8;
        glideY = data[pos++] * 12 << 8;
        if(data[pos++] == 1)
            startTurn(true);
        if(data[pos++] == 1)
        {
            letterboxOn = true;
            letterboxHeight = hudHeight << 8;
        }
        if(data[pos++] == 1)
            blackout = true;
        activeHero = data[pos++];
        alive[activeHero] = true;
        endType = data[pos++];
        scriptedLevel = data[pos++];
        levelType = data[pos++];
        cellStates = null;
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


    public static final void clearState()
    {
        mode = 0;
        state = 4;
        alive[0] = false;
        alive[1] = false;
        cheatOneActive = 0;
        cheatTwoActive = 0;
        cheatThreeActive = 0;
        lostCount = 0;
        unitsDestroyed = 0;
        tabState[0] = 0;
        tabState[1] = 0;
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
        levelFlags[levelOrder[0]] |= 0xffffff80;
        for(int i = 0; i < altLevelOrder.length; i++)
            levelFlags[altLevelOrder[i]] |= 0xffffff80;
        levelFlags[3] |= 0x40;
        levelFlags[6] |= 0x40;
        levelFlags[10] |= 0x40;
        levelFlags[4] |= 0x20;
        levelFlags[7] |= 0x20;
        levelFlags[11] |= 0x20;
        levelFlags[12] |= 0x20;
        keyPiecesFound = 0;
        secretsFound = 0;
        bonusesFound = 0;
        dropHintCount = 0;
        animating = false;
        secondToggle = false;
        loadedLevel = -1;
        exitRequested = false;
        blackout = false;
        playTime = 0;
        invincible = false;
        stackCount = 0;
        changeLogLength = 0;
        pageCount = 0;
        busy = false;
        gameCompleted = false;
        score = 0;
        bestScore = 0;
        resetPending = true;
        running = false;
        gameOver = false;
        autoAdvance = false;
    }


    public static final void prepare(int level)
    {
        suspended = false;
        heldKeys = 0;
        moveCount = 0;
        // Modes 0 and 1 both give 4, and any other mode gives 1. Each slot's lives start from this
        // value.
        if(difficulty == 0)
            maxLives = 4;
        else
        if(difficulty == 1)
            maxLives = 4;
        else
            maxLives = 1;
        for(int slot = 0; slot < 2; slot++)
        {
            heroFacing[slot] = 2;
            heroMoving[slot] = false;
            unitMoved[slot] = false;
            scriptWalking[slot] = false;
            heroEnabled[slot] = true;
            deathKind[slot] = defaultDeathKind;
            lives[slot] = maxLives;
            carriedObject[slot] = -1;
            carriedItem[slot] = -1;
            actionRequested[slot] = false;
            hazardDelay[slot] = -2;
            hitEffectTime[slot] = -1;
            deathTime[slot] = -1;
        }

        letterboxOn = false;
        stepCount = 0;
        letterboxHeight = 0;
        cameraMode = 0;
        cameraTarget = 3;
        cameraFree = false;
        glideHeld = false;
        endState = -1;
        countdown = 80;
        clearUnits();
        for(int slot = 0; slot < triggerFlags.length; slot++)
            triggerFlags[slot] = false;

        stackCount = 0;
        drawEnabled = true;
        autoPlay = true;
        stageHudShown = false;
        chargeActive = false;
        chasing2 = false;
        chaseActive = false;
        enemyAwake = false;
        endingFlag = false;
        animating = false;
        secondToggle = false;
        blackout = false;
        effectFlag = false;
        for(int slot = 0; slot < slotLinks.length; slot++)
            slotLinks[slot] = -1;

        slotLinkCount = 0;
        for(int slot = 0; slot < pendingIds.length; slot++)
            pendingIds[slot] = -1;

        pageCount = 0;
        currentObject = null;
        loadedLevel = -1;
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
        currentLevel = levelIndex;
        redrawFrames = 3;
        skipPaint = true;
        // The palette is read only once, and readLevelData needs tileFlags before it runs.
        if(paletteSize < 0)
        {
            StringResources.preload(94);
            byte[] data = (byte[])StringResources.loadBytes(94);
            readPalette(data, 0);
            StringResources.unload(94);
        }
        int levelId;
        // A level whose index matches loadedLevel is not parsed again. A negative entry in
        // levelResources means the level has no data to load.
        if(levelIndex >= 0 && (levelId = levelResources[levelIndex]) >= 0 && currentLevel != loadedLevel)
        {
            StringResources.preload(levelId);
            byte[] data = (byte[])StringResources.loadBytes(levelId);
            loadedLevel = currentLevel;
            layoutBoard();
            // The level sections are parsed in a fixed order: header and map, objects, extra data,
            // then script. Each reader returns the position just after its section, and the
            // resource is released only after all of them finish.
            loadScripts(data, loadItems(data, readObjects(data, readLevelData(data, 0))));
            StringResources.unload(levelId);
            buildTypeIndexes();
            boolean skipAnim = restoreState();
            // The camera starts at the glide position, converted from fixed point to pixels.
            cameraPos[0] = glideX >> 8;
            cameraPos[1] = glideY >> 8;
            cameraPos[2] = cameraPos[0];
            cameraPos[3] = cameraPos[1];
            if(!skipAnim)
            {
                replayChanges();
                moveHero(heroStartX[0], heroStartY[0], 0);
                moveHero(heroStartX[1], heroStartY[1], 1);
                updateTriggers();
            } else
            {
                paused = true;
                for(int slot = 0; slot < 2; slot++)
                    hazardDelay[slot] = -2;

            }
        }
        // The theme graphics are not loaded for levels 32 and 33, or when the theme has no
        // resource.
        if(currentLevel != 32 && currentLevel != 33 && themeIndex >= 0 && themeResources[themeIndex] >= 0)
            StringResources.preload(themeResources[themeIndex]);
    }


    private static void moveHero(int tileX, int tileY, int slot)
    {
        // The owned entities are shifted by the delta from the old position, so this call must
        // come before posX and posY are overwritten.
        moveOwnedEntities(slot, (tileX * 12 << 8) - posX[slot], (tileY * 12 << 8) - posY[slot]);
        posX[slot] = tileX * 12 << 8;
        posY[slot] = tileY * 12 << 8;
        updateCell(slot);
        if(carriedObject[slot] != -1)
        {
            // objectData row 1 holds the column and row 0 holds the row. Direction is written only
            // for objects whose row-4 value is nonzero.
            objectData[1][carriedObject[slot]] = (byte)tileX;
            objectData[0][carriedObject[slot]] = (byte)tileY;
            if(objectData[4][carriedObject[slot]] != 0)
                objectData[4][carriedObject[slot]] = heroFacing[slot];
        }
        redrawFrames = 1;
        paused = true;
    }


	private static void setScreenMode(byte newMode)
	{
		// The summary is prepared before the mode changes.
		if (newMode == 5)
		{
			initPongLayout();
		}
		mode = newMode;
		// Drops the offscreen buffer, so the next mode has to create its own; the collection below
		// lets that memory be reclaimed first.
		offscreenImg = null;
		screenGraphics = null;
		redrawFrames = 1;
		if (lastScreenMode != newMode)
		{
			lastScreenMode = newMode;
		}
		System.gc();
		GameFlow.updateHud();
	}


	private static void enterScreen(int level, byte variant)
	{
		pause();
		heldKeys = 0;
		// The flag is cleared only when neither the new nor the previous level is 32.
		if (level != 32 && currentLevel != 32)
		{
			GameFlow.gamePrepared = false;
		}
		currentLevel = level;
		// Sets the mode directly, so unlike setScreenMode the offscreen buffer is kept and no
		// refresh is requested.
		mode = 0;
		state = variant;
		stageStarted = false;
		stageFinished = false;
		WorkerThread.enqueueCommand(26, null);
		WorkerThread.enqueueCommand(24, null);
	}


	// integer square root
	public static final int isqrt(int n)
	{
		// Bit-by-bit square root. For each bit b = 2^s from 2^15 down, adding b to root costs (2 *
		// root + b) << s of the remaining n. Returns floor(sqrt(n)), e.g. 10 gives 3 and 16 gives
		// 4. Negative n gives 0.
		int root = 0;
		int bit = 32768;
		int shift = 15;
		do
		{
			int currentShift = shift;
			shift = currentShift - 1;
			int trial;
			if (n >= (trial = (root << 1) + bit << currentShift))
			{
				root += bit;
				n -= trial;
			}
		} while ((bit >>= 1) != 0);
		return root;
	}


	// intersection of segments p-a and b-c in 5-bit fixed point; stores the hit point
	private static boolean segmentsIntersect(int px, int py, int ax, int ay, int bx, int by, int cx, int cy)
	{
		// i (along p to a) and l (along the other segment) are in 1/32 steps, so both lying in
		// 0..32 means the segments cross. A zero denominator means parallel or degenerate
		// segments; it returns false and leaves intersectX and intersectY unchanged. Otherwise intersectX and intersectY
		// are set even when the crossing lies outside the segments.
		int denom;
		if ((denom = px * (cy - by) + ax * (by - cy) + cx * (ay - py) + bx * (py - ay)) == 0) return false;
		int i = (px * (cy - by) + bx * (py - cy) + cx * (by - py) << 5) / denom;
		int l = -(px * (by - ay) + ax * (py - by) + bx * (ay - py) << 5) / denom;
		intersectX = px + (i * (ax - px) >> 5);
		intersectY = py + (i * (ay - py) >> 5);
		if (0 <= i && i <= 32 && 0 <= l && l <= 32)
		{
			return true;
		}
		return false;
	}


	private static void createBuffer(int w, int h, int clipAx, int clipAy, int clipBx, int clipBy)
	{
		pixBufWidth = w;
		pixBufHeight = h;
		// The halves centre the view in drawTiled and scrollBuffer; the clip offsets are the tile
		// margins used by renderTiles.
		pixBufHalfW = w >> 1;
		pixBufHalfH = h >> 1;
		clipOffsetX = clipBx;
		clipOffsetY = clipBy;
		offscreenImg = Image.createImage(w, h);
		// Retries once after a collection; a null image leaves the buffer unset, and the drawing
		// methods check for it.
		if (offscreenImg == null)
		{
			System.gc();
			offscreenImg = Image.createImage(w, h);
		}
		if (offscreenImg == null) return;
		screenGraphics = offscreenImg.getGraphics();
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, w, h);
	}


	// draws the wrap-around buffer centred on srcX/srcY in four pieces
	private static void drawTiled(Graphics g, int srcX, int srcY, int destX, int destY)
	{
		if (offscreenImg == null) return;
		int sx1 = g.getClipX(), sy1 = g.getClipY(), sw = g.getClipWidth(), sh = g.getClipHeight();
		srcX = srcX % pixBufWidth;
		srcY = srcY % pixBufHeight;
		int u1 = srcX - pixBufHalfW, v1 = srcY - pixBufHalfH;
		int u2 = srcX + pixBufHalfW, v2 = srcY + pixBufHalfH;
		// The window is one buffer wide and high, so it always meets the left or right seam and
		// the top or bottom seam. These four cases, each drawing four clipped copies, therefore
		// cover every centre.
		if (u1 <= 0 && v1 <= 0)
		{
			g.setClip(-u1 + destX, -v1 + destY, pixBufWidth + u1, pixBufHeight + v1);
			g.drawImage(offscreenImg, -u1 + destX, -v1 + destY, 0);
			g.setClip(0 + destX, -v1 + destY, -u1, pixBufHeight + v1);
			g.drawImage(offscreenImg, -pixBufWidth - u1 + destX, -v1 + destY, 0);
			g.setClip(0 + destX, 0 + destY, -u1, -v1);
			g.drawImage(offscreenImg, -pixBufWidth - u1 + destX, -pixBufHeight - v1 + destY, 0);
			g.setClip(-u1 + destX, 0 + destY, pixBufWidth + u1, -v1);
			g.drawImage(offscreenImg, -u1 + destX, -pixBufHeight - v1 + destY, 0);
		} else if (u1 <= 0 && v2 >= pixBufHeight)
		{
			int offY = v2 - pixBufHeight;
			g.setClip(-u1 + destX, 0 + destY, pixBufWidth + u1, pixBufHeight - offY);
			g.drawImage(offscreenImg, -u1 + destX, -offY + destY, 0);
			g.setClip(0 + destX, 0 + destY, -u1, pixBufHeight - offY);
			g.drawImage(offscreenImg, -pixBufWidth - u1 + destX, -offY + destY, 0);
			g.setClip(0 + destX, pixBufHeight - offY + destY, -u1, offY);
			g.drawImage(offscreenImg, -pixBufWidth - u1 + destX, pixBufHeight - offY + destY, 0);
			g.setClip(-u1 + destX, pixBufHeight - offY + destY, pixBufWidth + u1, offY);
			g.drawImage(offscreenImg, -u1 + destX, pixBufHeight - offY + destY, 0);
		} else if (u2 >= pixBufWidth && v1 <= 0)
		{
			int offX = u2 - pixBufWidth;
			g.setClip(0 + destX, -v1 + destY, pixBufWidth - offX, pixBufHeight + v1);
			g.drawImage(offscreenImg, -offX + destX, -v1 + destY, 0);
			g.setClip(pixBufWidth - offX + destX, -v1 + destY, offX, pixBufHeight + v1);
			g.drawImage(offscreenImg, -0 + pixBufWidth - offX + destX, -v1 + destY, 0);
			g.setClip(pixBufWidth - offX + destX, 0 + destY, offX, -v1);
			g.drawImage(offscreenImg, -0 + pixBufWidth - offX + destX, -pixBufHeight - v1 + destY, 0);
			g.setClip(0 + destX, 0 + destY, pixBufWidth - offX, -v1);
			g.drawImage(offscreenImg, -offX + destX, -pixBufHeight - v1 + destY, 0);
		} else
		{
			int offX = u2 - pixBufWidth, offY = v2 - pixBufHeight;
			g.setClip(0 + destX, 0 + destY, pixBufWidth - offX, pixBufHeight - offY);
			g.drawImage(offscreenImg, -offX + destX, -offY + destY, 0);
			g.setClip(pixBufWidth - offX + destX, 0 + destY, offX, pixBufHeight - offY);
			g.drawImage(offscreenImg, -0 + pixBufWidth - offX + destX, -offY + destY, 0);
			g.setClip(pixBufWidth - offX + destX, pixBufHeight - offY + destY, offX, offY);
			g.drawImage(offscreenImg, -0 + pixBufWidth - offX + destX, -0 + pixBufHeight - offY + destY, 0);
			g.setClip(0 + destX, pixBufHeight - offY + destY, pixBufWidth - offX, offY);
			g.drawImage(offscreenImg, -offX + destX, -0 + pixBufHeight - offY + destY, 0);
		}
		// Restores the caller's clip, which each piece above overwrote.
		g.setClip(sx1, sy1, sw, sh);
	}


	public static final void render()
	{
		if (offscreenImg == null) return;
		switch (mode)
		{
			case 1:
				// Screen-wide, viewHeight-tall area centred on the cameraPos, with inclusive bounds.
				renderTiles(cameraPos[0] - (Menu.screenWidth >> 1) + 0, cameraPos[1] - (viewHeight >> 1) + 0,
						cameraPos[0] + (Menu.screenWidth >> 1) - 0 - 1, cameraPos[1] + (viewHeight >> 1) - 0 - 1);
				return;
			case 4:
				drawBackdrop();
				return;
			case 5:
				renderPongBackground();
				break;
			default:
				break;
		}
	}


	// redraws the strips uncovered when the view moves from old to new centre
	private static void scrollBuffer(int oldX, int oldY, int newX, int newY)
	{
		// Horizontal strips span the new full height and vertical strips the new full width, so a
		// corner where both axes moved is drawn twice.
		if (newX < oldX)
		{
			// The strip width equals the distance moved, e.g. a centre moving from 100 to 90 with
			// a 200-wide buffer redraws pixels -10 to -1.
			int left = newX - (pixBufWidth >> 1);
			int right = oldX - (pixBufWidth >> 1) - 1;
			renderTiles(left, newY - (pixBufHeight >> 1), right, newY + (pixBufHeight >> 1) - 1);
		} else if (newX > oldX)
		{
			int left = oldX + (pixBufWidth >> 1);
			int right = newX + (pixBufWidth >> 1) - 1;
			renderTiles(left, newY - (pixBufHeight >> 1), right, newY + (pixBufHeight >> 1) - 1);
		}
		if (newY < oldY)
		{
			int left = newX - (pixBufWidth >> 1);
			int right = newX + (pixBufWidth >> 1) - 1;
			renderTiles(left, newY - (pixBufHeight >> 1), right, oldY - (pixBufHeight >> 1) - 1);
			return;
		}
		if (newY > oldY)
		{
			int left = newX - (pixBufWidth >> 1);
			int right = newX + (pixBufWidth >> 1) - 1;
			renderTiles(left, oldY + (pixBufHeight >> 1), right, newY + (pixBufHeight >> 1) - 1);
		}
	}


	private static void setBufferClip(Graphics g, int x, int y, int w, int h)
	{
		// Clamps the clip into the buffer; a rectangle starting past an edge ends with zero width
		// or height.
		if (x < 0)
		{
			x = 0;
		}
		if (y < 0)
		{
			y = 0;
		}
		if (w < 0)
		{
			w = 0;
		}
		if (h < 0)
		{
			h = 0;
		}
		if (x > pixBufWidth)
		{
			x = pixBufWidth;
		}
		if (y > pixBufHeight)
		{
			y = pixBufHeight;
		}
		if (x + w > pixBufWidth)
		{
			w = pixBufWidth - x;
		}
		if (y + h > pixBufHeight)
		{
			h = pixBufHeight - y;
		}
		g.setClip(x, y, w, h);
	}


	// draws the map area between the given pixel bounds into the wrap-around buffer
	private static void renderTiles(int left, int top, int right, int bottom)
	{
		if (currentLevel == 13) return;
		if (offscreenImg == null) return;
		redrawing = true;
		int frame = -1;
		markTiles();
		Graphics g = screenGraphics;
		// Integer division truncates toward zero, so a negative edge lands one tile too far right
		// or down; startX and startY begin one tile earlier in that case. The clip offsets widen
		// the scan by that many tiles on each side, so sprites anchored outside the area but
		// overhanging it are still drawn.
		int tileLeft = left / 12;
		int tileTop = top / 12;
		int tileRight = right / 12;
		int tileBottom = bottom / 12;
		int spanX = tileRight - tileLeft + (clipOffsetX << 1);
		int spanY = tileBottom - tileTop + (clipOffsetY << 1);
		int startX;
		if (left < 0)
		{
			startX = -1 - clipOffsetX;
		} else
		{
			startX = -clipOffsetX;
		}
		int startY;
		if (top < 0)
		{
			startY = -1 - clipOffsetY;
		} else
		{
			startY = -clipOffsetY;
		}
		// pass 0 draws the ground back to front, pass 1 objects and overlays
		for (byte pass = 0; pass < 2; pass++)
		{
			for (int row = startY; row <= spanY; row++)
			{
				for (int col = startX; col <= spanX; col++)
				{
					int tx;
					int ty;
					if (pass > 0)
					{
						tx = tileLeft + col;
						ty = tileTop + row;
					} else
					{
						tx = tileLeft + startX + spanX - col;
						ty = tileTop + startY + spanY - row;
					}
					int overlay = -1;
					int object;
					byte ground;
					if (tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight)
					{
						// Object bytes below 8 give negative values and are skipped. Overlay bytes
						// are stored plus one, so 0 means none. Tiles outside the map read as
						// ground 0 with neither.
						object = (tileMap[ty][tx] & 0xff) - 8;
						ground = gridMarks[ty][tx];
						overlay = (cellStates[ty][tx] & 0xff) - 1;
					} else
					{
						object = -8;
						ground = 0;
					}
					for (int layer = 0; layer < 2; layer++)
					{
						if (pass == 0)
						{
							if (layer != 0)
							{
								continue;
							}
							frame = shapeFrames[ground];
						} else if (pass == 1)
						{
							if (layer == 0)
							{
								if (object < 0)
								{
									continue;
								}
								frame = object;
							} else
							{
								// Linear search of the override list; the first entry for this
								// tile replaces its overlay frame.
								for (frame = 0; frame < gemCount && (gemCols[frame] != tx || gemRows[frame] != ty); frame++) {}
								if (frame < gemCount)
								{
									frame = gemTypes[frame];
								} else
								{
									if (overlay < 0)
									{
										continue;
									}
									frame = overlay;
								}
							}
						}
						short[] info;
						short anchorX = (info = StringResources.frames[frame])[4];
						short anchorY = info[5];
						short width = info[2];
						short height = info[3];
						int drawX = tx * 12 - anchorX;
						int drawY = ty * 12 - anchorY;
						int clipLeft;
						if ((clipLeft = left - drawX) < 0)
						{
							clipLeft = 0;
						}
						int clipRight;
						if ((clipRight = right - drawX + 1) > width)
						{
							clipRight = width;
						}
						int clipW = clipRight - clipLeft;
						if (drawX + clipLeft + clipW >= left && drawX + clipLeft <= right)
						{
							int clipTop;
							if ((clipTop = top - drawY) < 0)
							{
								clipTop = 0;
							}
							int clipBottom;
							if ((clipBottom = bottom - drawY + 1) > height)
							{
								clipBottom = height;
							}
							int clipH = clipBottom - clipTop;
							if (drawY + clipTop + clipH >= top && drawY + clipTop <= bottom)
							{
								// Adding one buffer size before % keeps the position non-negative
								// for drawX and drawY down to minus the buffer size.
								int bufX = (drawX + pixBufWidth) % pixBufWidth;
								int bufY = (drawY + pixBufHeight) % pixBufHeight;
								setBufferClip(g, bufX + clipLeft, bufY + clipTop, clipW, clipH);
								StringResources.drawFrame(bufX + anchorX, bufY + anchorY, frame, g);
								// repeat the sprite where it wraps past the buffer edges
								byte wraps = 0;
								if (bufX + clipLeft + clipW >= pixBufWidth)
								{
									if (bufX + clipLeft < pixBufWidth)
									{
										setBufferClip(g, 0, bufY + clipTop, bufX + clipLeft + clipW - pixBufWidth, clipH);
									} else
									{
										setBufferClip(g, bufX + clipLeft - pixBufWidth, bufY + clipTop, clipW, clipH);
									}
									StringResources.drawFrame(bufX - pixBufWidth + anchorX, bufY + anchorY, frame, g);
									wraps = 1;
								}
								if (bufY + clipTop + clipH >= pixBufHeight)
								{
									if (bufY + clipTop < pixBufHeight)
									{
										setBufferClip(g, bufX + clipLeft, 0, clipW, bufY + clipTop + clipH - pixBufHeight);
									} else
									{
										setBufferClip(g, bufX + clipLeft, bufY + clipTop - pixBufHeight, clipW, clipH);
									}
									StringResources.drawFrame(bufX + anchorX, bufY - pixBufHeight + anchorY, frame, g);
									wraps++;
								}
								if (wraps == 2)
								{
									int cornerX;
									int cornerW;
									if (bufX + clipLeft < pixBufWidth)
									{
										cornerX = 0;
										cornerW = bufX + clipLeft + clipW - pixBufWidth;
									} else
									{
										cornerX = bufX + clipLeft - pixBufWidth;
										cornerW = clipW;
									}
									int cornerY;
									int cornerH;
									if (bufY + clipTop < pixBufHeight)
									{
										cornerY = 0;
										cornerH = bufY + clipTop + clipH - pixBufHeight;
									} else
									{
										cornerY = bufY + clipTop - pixBufHeight;
										cornerH = clipH;
									}
									setBufferClip(g, cornerX, cornerY, cornerW, cornerH);
									StringResources.drawFrame(bufX - pixBufWidth + anchorX, bufY - pixBufHeight + anchorY, frame, g);
								}
							}
						}
					}
				}
			}
		}
		redrawing = false;
	}


	private static int getTileAttr(int x, int y)
	{
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight)
		{
			return gridMarks[y][x];
		}
		return 0;
	}


	private static final int getTileIndex(int x, int y)
	{
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight)
		{
			return tileMap[y][x] & 0xff;
		}
		return 0;
	}


	private static final int getTileOverlay(int x, int y)
	{
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight)
		{
			return (cellStates[y][x] & 0xff) - 1;
		}
		return -1;
	}


	private static int loadItems(byte[] data, int pos)
	{
		// Format: one signed count byte, then one tile x and y byte pair per item. Returns the
		// index after the last pair. A negative count makes the array allocation throw.
		itemCount = data[pos++];
		itemState = new byte[itemCount];
		itemDirection = new byte[itemCount];
		itemCellX = new byte[itemCount];
		itemCellY = new byte[itemCount];
		itemPosX = new int[itemCount];
		itemPosY = new int[itemCount];
		itemAux1 = new int[itemCount];
		itemAux2 = new int[itemCount];
		itemTime = new int[itemCount];
		for (int i = 0; i < itemCount; i++)
		{
			byte tileX = data[pos++];
			byte tileY = data[pos++];
			itemCellX[i] = tileX;
			itemCellY[i] = tileY;
			// Tile times 12 pixels in 8-bit fixed point, e.g. tile 3 gives 36 << 8 = 9216.
			itemPosX[i] = tileX * 12 << 8;
			itemPosY[i] = tileY * 12 << 8;
			itemState[i] = 0;
		}
		return pos;
	}


	private static void drawIdleItems(Graphics g)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (itemState[i] == 0 || itemState[i] == 3)
			{
				drawItem(g, i, false);
			}
		}
	}


	private static void drawItem(Graphics g, int index, boolean moving)
	{
		int px = itemPosX[index] >> 8;
		int py = itemPosY[index] >> 8;
		int tileX = px / 12;
		int tileY = py / 12;
		int screenX = px + (-cameraPos[0] + (Menu.screenWidth >> 1));
		int screenY = py + (-cameraPos[1] + (viewHeight >> 1));
		if (!moving)
		{
			// Resting items are drawn 2 pixels higher, and not at all when off screen or when an
			// entity stands on their tile.
			screenY -= 2;
			if (!isOnScreen(screenX, screenY))
			{
				return;
			}
			if (findUnitAt(tileX, tileY) >= 0)
			{
				return;
			}
		} else
		{
			byte dir = itemDirection[index];
			// dir must be 1 to 4; it indexes the offset tables as dir - 1.
			int baseX = screenX + dirOffsetX[dir - 1];
			int baseY = screenY + dirOffsetY[dir - 1];
			int stepX = 0;
			int stepY = 0;
			if (dir == 3)
			{
				stepY = 1;
			} else if (dir == 1)
			{
				stepY = 1;
			} else if (dir == 4)
			{
				stepX = 1;
			} else
			{
				stepX = 1;
			}
			int time;
			int timeSquared = (time = itemTime[index]) * time;
			// The offset grows with the square of the timer, scaled down by 2^16 and then halved,
			// e.g. timer 512 gives 512 * 512 >> 16 = 4, then 2 pixels.
			int offX = stepX * timeSquared >> 16;
			int offY = stepY * timeSquared >> 16;
			int halfX = offX >> 1;
			int halfY = offY >> 1;
			screenX = baseX + halfX;
			screenY = baseY + halfY;
		}
		int blink;
		// respawning items blink
		if (itemState[index] == 3 && ((blink = itemTime[index] / 200) & 1) == 1)
		{
			return;
		}
		drawSprite(screenX, screenY, itemSprite, g);
	}


	private static void updateItems(int frameTime)
	{
		for (int i = 0; i < itemCount; i++)
		{
			int elapsed = frameTime;
			if (itemState[i] == 3)
			{
				itemTime[i] += elapsed;
				// A waiting item returns home after 1000 units. With one entry in itemFrameChoices
				// the pick is always 295; >>> 1 clears the sign bit so the index is never
				// negative.
				if (itemTime[i] >= 1000)
				{
					itemState[i] = 0;
					itemPosX[i] = itemCellX[i] * 12 << 8;
					itemPosY[i] = itemCellY[i] * 12 << 8;
					if (itemSprite != 80)
					{
						itemSprite = itemFrameChoices[(nextRandom() >>> 1) % itemFrameChoices.length];
					}
					redrawFrames = 1;
				}
			} else if (itemState[i] == 2)
			{
				byte dir = itemDirection[i];
				int stepX = 0;
				int stepY = 0;
				if (dir == 3)
				{
					stepX = -1;
				} else if (dir == 1)
				{
					stepX = 1;
				} else if (dir == 4)
				{
					stepY = -1;
				} else
				{
					stepY = 1;
				}
				// Caps one step at 1536 fixed-point units, 6 pixels or half a tile, so a long
				// frame cannot jump over a tile. At speed 10, elapsed is capped to 153, giving
				// 1530.
				if (elapsed > 1536 / itemSpeed)
				{
					elapsed = 1536 / itemSpeed;
				}
				int distance = itemSpeed * elapsed;
				itemTime[i] += elapsed;
				int nextX = itemPosX[i] + stepX * distance;
				int nextY = itemPosY[i] + stepY * distance;
				int edgeX = nextX;
				int edgeY = nextY;
				// When moving right or down, the test point is pushed 1280 units (5 pixels) ahead
				// to reach the item's leading edge; left and up use the position itself.
				if (stepX == 1)
				{
					edgeX += 1280;
				}
				if (stepY == 1)
				{
					edgeY += 1280;
				}
				int tileX = edgeX / 12 >> 8;
				int tileY = edgeY / 12 >> 8;
				int stopped = 0;
				// Stops once the leading edge is 4 or more tiles from home on either axis.
				if (Math.abs(tileX - itemCellX[i]) >= 4 || Math.abs(tileY - itemCellY[i]) >= 4)
				{
					stopped = 1;
				}
				if (hasTileFlag(tileX, tileY, 64))
				{
					itemState[i] = 0;
					applyAreaAt(tileX, tileY, dir, -1, 12);
					stopped = 1;
				}
				if (stopped == 1)
				{
					itemState[i] = 0;
					// Snaps to the tile holding the last accepted position, not the rejected next
					// one, e.g. 9300 / 12 >> 8 gives tile 3, back to 9216.
					int restX = itemPosX[i] / 12 >> 8;
					int restY = itemPosY[i] / 12 >> 8;
					itemPosX[i] = restX * 12 << 8;
					itemPosY[i] = restY * 12 << 8;
					// Byte flag -128 sends the item into the respawn countdown.
					if (hasTileFlag(restX, restY, -128))
					{
						itemState[i] = 3;
						itemTime[i] = 0;
					} else if (themeIndex == 2 && getTileIndex(restX, restY) < 8 && effectIndex[0] < 0)
					{
						effectIndex[0] = 0;
						effectTimer[0] = 0;
						splashX = itemPosX[i];
						splashY = itemPosY[i];
					}
					updateTriggers();
					redrawFrames = 1;
				} else
				{
					itemPosX[i] = nextX;
					itemPosY[i] = nextY;
				}
			}
		}
	}


	private static void setObjectState(int player, byte range)
	{
		// Row 3 keeps the previous range and row 2 the new one.
		objectData[3][player] = objectData[2][player];
		objectData[2][player] = range;
		if (range == 0)
		{
			objectData[5][player] = 0;
		} else
		{
			objectData[5][player] = 1;
			// Side 2 * range - 1, e.g. range 3 gives 5 by 5. A fresh grid drops the old contents,
			// while range 0 keeps the old grid.
			lightPatterns[player] = new byte[(range << 1) - 1][(range << 1) - 1];
		}
		objectData[7][player] = 1;
		dirty = true;
	}


	private static void drawAnimatedFrame(int x, int y, short[] frames, int period, int time, Graphics g, boolean animate)
	{
		int elapsed = time + frameClock;
		// animate false pins step 0. Otherwise period must be non-zero, and each waveOffsets row
		// needs at least frames.length entries.
		int step = animate ? elapsed / period % waveOffsets.length : 0;
		if (frames[0] == 136)
		{
			if (step % 2 == 1)
			{
				StringResources.drawFrame(x, y, 134, g);
			} else
			{
				StringResources.drawFrame(x, y, 135, g);
			}
		} else if (step % 2 == 1)
		{
			StringResources.drawFrame(x, y, 139, g);
		} else
		{
			StringResources.drawFrame(x, y, 140, g);
		}
		for (int i = 0; i < frames.length; i++)
		{
			StringResources.drawFrame(x + waveOffsets[step][i], y, frames[i], g);
		}
	}


	/**
	 * Skips kind 1, the objects held in carriedObject and objects on a gem cell. Cells are 12 pixels
	 * and the camera position sits at the view centre.
	 */
	private static void drawObjects(Graphics graphics) {
		for (int i = dataCount - 1; i >= 0; i--) {
			byte kind;
			if ((kind = objectData[6][i]) != 1 && carriedObject[0] != i && carriedObject[1] != i) {
				byte col = objectData[1][i];
				byte row = objectData[0][i];
				int screenX = ((col * 12 - cameraPos[0]) + (Menu.screenWidth >> 1));
				int screenY = ((row * 12 - cameraPos[1]) + (viewHeight >> 1));
				if (isOnScreen(screenX, screenY) && findGem(col, row) < 0) {
					setClipAbove((byte) col, (byte) row, graphics);
					drawObjectSprite(screenX, screenY, i, graphics, true);
				}
			}
		}
		// Restores the full view clip narrowed by setClipAbove.
		graphics.setClip(0, 0, Menu.screenWidth, viewHeight);
	}


	/**
	 * Active kind 0 and all kind 4 objects index by facing - 1, so they need facing 1 to 4.
	 * Animation phase is offset by 100 per index.
	 */
	private static void drawObjectSprite(int x, int y, int index, Graphics graphics, boolean animate) {
		byte active = objectData[5][index];
		int dirIndex = objectData[4][index] - 1;
		byte kind = objectData[6][index];
		short sprite = -1;
		short frames[] = null;
		int frameTime = 0;
		if (active == 0) {
			switch (kind) {
				case 0:
					sprite = 129;
					break;
				case 2:
					sprite = 130;
					break;
				case 3:
					sprite = 131;
					break;
				case 4:
					sprite = overlaySprites[dirIndex];
					break;
			}
		} else {
			switch (kind) {
				case 0:
					sprite = frontSprites[dirIndex];
					break;
				case 3:
					sprite = 131;
					frames = highlightSpritesB;
					frameTime = 100;
					break;
				case 2:
					sprite = 130;
					frames = arrowFrames;
					frameTime = 100;
					break;
				case 4:
					sprite = overlaySprites[dirIndex];
					break;
			}
		}
		if (sprite >= 0) {
			StringResources.drawFrame(x, y, sprite, graphics);
			if (frames != null) drawAnimatedFrame(x, y, frames, frameTime, index * 100, graphics, animate);
		}
	}


	/**
	 * Reads a signed count byte, then four bytes per object: column, row, flags (kind in the low
	 * nibble, active in the top bit) and light (radius in the low nibble, facing in the top three
	 * bits). Light 0x43 gives radius 3, facing 2 and a 5 by 5 pattern. Returns the offset past the
	 * last object.
	 */
	private static int readObjects(byte[] data, int offset) {
		dataCount = data[offset++];
		lightPatterns = new byte[dataCount][][];
		objectData = new byte[9][dataCount];
		for (int i = 0; i < dataCount; i++) {
			objectData[1][i] = data[offset++]; // x
			objectData[0][i] = data[offset++]; // y
			int flags = data[offset++] & 0xff;
			objectData[6][i] = (byte) (flags & 0xf);
			objectData[5][i] = (byte) (flags >> 7);
			int light = data[offset++] & 0xff;
			objectData[2][i] = objectData[3][i] = (byte) (light & 0xf);
			objectData[4][i] = (byte) (light >> 5);
			lightPatterns[i] = null;
			if (objectData[2][i] > 0) {
				lightPatterns[i] = new byte[objectData[2][i] * 2 - 1][objectData[2][i] * 2 - 1];
			}
		}
		return offset;
	}


	/**
	 * kind -1 matches any kind; the first match wins.
	 */
	private static byte findObject(int col, int row, int kind) {
		for (byte i = 0; i < dataCount; i++) {
			if ((kind == -1 || kind == objectData[6][i]) && objectData[1][i] == col && objectData[0][i] == row) {
				return i;
			}
		}
		return -1;
	}


	/**
	 * Takes the first kind 0, 3 or 4 object on the cell that is neither exclude nor held in a
	 * carriedObject slot and stores it in slot activeHero. Unless kind 3 it is switched on, and kinds 0
	 * and 4 turn to heroFacing[activeHero]; any change sets objectData[7] and dirty.
	 */
	private static void selectObjectAt(int col, int row, byte exclude) {
		int i = 0;
		while (i < dataCount) {
			if (carriedObject[1] != i && carriedObject[0] != i) {
				byte kind = objectData[6][i];
				if (objectData[0][i] == row && objectData[1][i] == col && i != exclude && (kind == 3 || kind == 4 || kind == 0)) {
					carriedObject[activeHero] = (byte) i;
					redrawFrames = 1;
					if (objectData[5][i] == 0 && kind != 3) {
						objectData[5][i] = 1;
						objectData[7][i] = 1;
						dirty = true;
					}
					if (objectData[4][i] != heroFacing[activeHero] && (kind == 0 || kind == 4)) {
						objectData[4][i] = heroFacing[activeHero];
						objectData[7][i] = 1;
						dirty = true;
						break;
					}
					break;
				}
			}
			i++;
		}
	}


	/**
	 * Activates kind 4 objects on lit cells of this pattern, reshading those that were off before
	 * and still off, and follows chains one level deep only.
	 */
	private static void markOverlapping(int index, boolean nested) {
		byte radius = objectData[2][index];
		byte col = objectData[1][index];
		byte row = objectData[0][index];
		int minCol = col - radius + 1;
		int minRow = row - radius + 1;
		int maxCol = col + radius - 1;
		int maxRow = row + radius - 1;
		for (int i = 0; i < dataCount; i++) {
			if (objectData[6][i] == 4 && i != index) {
				byte otherCol = objectData[1][i];
				byte otherRow;
				if ((otherRow = objectData[0][i]) >= minRow && otherRow <= maxRow && otherCol >= minCol && otherCol <= maxCol
						&& lightPatterns[index][otherRow - minRow][otherCol - minCol] > 0) {
					if (objectData[8][i] == 0 && objectData[5][i] == 0) {
						shadeObject(i);
					}
					objectData[5][i] = 1;
					if (!nested) markOverlapping(i, true);
				}
			}
		}
	}


	/**
	 * While paused every light is reshaded; otherwise only lights marked changed or whose square
	 * holds an event cell.
	 */
	private static void rebuild() {
		switchCheckPending = true;
		if (paused) {
			for (int i = 0; i < dataCount; i++) {
				if (objectData[2][i] > 0) {
					shadeObject(i);
				}
			}
		} else {
			for (int i = 0; i < dataCount; i++) {
				int hit = 0;
				if (objectData[7][i] == 0) {
					byte col = objectData[1][i];
					byte row = objectData[0][i];
					byte radius = objectData[2][i];
					for (int n = 0; n < eventCount; n++) {
						byte eventCol = eventCols[n];
						byte eventRow = eventRows[n];
						if (eventCol <= col + radius - 1 && eventCol >= col - radius + 1 && eventRow <= row + radius - 1 && eventRow >= row - radius + 1) {
							hit = 1;
						}
					}
				}
				if (hit == 1 || objectData[7][i] == 1) {
					shadeObject(i);
				}
			}
		}
		// Kind 4 objects keep their previous active state in objectData[8] and are switched off,
		// so only those on lit cells of an active light come back on.
		for (int i = 0; i < dataCount; i++) {
			if (objectData[6][i] == 4) {
				objectData[8][i] = objectData[5][i];
				objectData[5][i] = 0;
			}
		}
		for (int i = 0; i < dataCount; i++) {
			if (objectData[5][i] == 1) {
				markOverlapping(i, false);
			}
		}
		// Kind 4 objects that went dark are marked changed so updateTiles clears their old area.
		for (int i = 0; i < dataCount; i++) {
			if (objectData[6][i] == 4 && objectData[8][i] == 1 && objectData[5][i] == 0) {
				objectData[7][i] = 1;
			}
		}
		updateTiles();
		cameraLocked = true;
		skipHazardTick = true;
	}


	/**
	 * Recomputes light levels over the area touched by changed lights. dirtyMinRow and dirtyMaxRow
	 * bound the changed rows, dirtyMinCol and dirtyMaxCol the changed columns. Right and bottom
	 * edges of each light are exclusive.
	 */
	private static void updateTiles() {
		dirtyMinRow = 99;
		dirtyMinCol = 99;
		dirtyMaxRow = 0;
		dirtyMaxCol = 0;
		int j, k;
		int maxCol = 0;
		int maxRow = 0;
		int minCol = mapWidth;
		int minRow = mapHeight;
		// first pass clears the area of changed lights, second adds every active light into it
		for (int i = 0; i < 2; i++) {
			for (j = 0; j < dataCount; j++) {
				if ((i != 0 || objectData[7][j] != 0) && (i != 1 || objectData[5][j] != 0)) {
					int radius = objectData[2][j];
					// A light that shrank still clears its larger former area.
					if (i == 0 && objectData[3][j] > radius) {
						radius = objectData[3][j];
					}
					int left = objectData[1][j] - radius + 1;
					int top = objectData[0][j] - radius + 1;
					int right = objectData[1][j] + radius;
					int bottom = objectData[0][j] + radius;
					// The unclamped corner is kept so clamped loops still index lightPatterns from its
					// origin.
					k = left;
					int originRow = top;
					if (i == 0) {
						if (left < 0) left = 0;
						if (top < 0) top = 0;
						if (right > mapWidth) right = mapWidth;
						if (bottom > mapHeight) bottom = mapHeight;
						if (left < minCol) minCol = left;
						if (top < minRow) minRow = top;
						if (right > maxCol) maxCol = right;
						if (bottom > maxRow) maxRow = bottom;
						objectData[7][j] = 0;
					} else {
						if (left <= maxCol && right >= minCol && top <= maxRow && bottom >= minRow) {
							if (left < minCol) left = minCol;
							if (top < minRow) top = minRow;
							if (right > maxCol) right = maxCol;
							if (bottom > maxRow) bottom = maxRow;
							byte cells[][] = lightPatterns[j];
							for (int y = top; y < bottom; y++) {
								for (int x = left; x < right; x++) {
									gridMarks[y][x] += cells[y - originRow][x - k];
								}
							}
						}
					}
				}
			}
			// The box grows by one cell each way. With no changed light it stays empty and nothing
			// is cleared or added.
			if (i == 0) {
				if (minCol > 0) minCol--;
				if (minRow > 0) minRow--;
				if (maxCol < mapWidth) maxCol++;
				if (maxRow < mapHeight) maxRow++;
				for (int y = minRow; y < maxRow; y++) {
					for (int x = minCol; x < maxCol; x++) {
						gridMarks[y][x] = 0;
					}
				}
			}
		}
		for (int i = minRow; i < maxRow; i++) {
			for (j = minCol; j < maxCol; j++) {
				byte light;
				if ((light = gridMarks[i][j]) > 7) {
					light = 7;
					gridMarks[i][j] = 7;
				}
				int tile;
				// Values 0 to 7 are plain light levels written straight into tileMap; larger
				// values are tiles whose flags sit at tile - 8.
				if ((tile = tileMap[i][j] & 0xff) > 7) {
					if ((tileFlags[tile - 8] & 0x10) != 0) {
						int pair = -1;
						// toggleTiles holds pairs, so entries 4 and 5 both give pair 2, swapped to
						// that pair's dark or lit tile.
						for (int o = 0; o < toggleTiles.length; o++) {
							if (toggleTiles[o] == tile) pair = o >> 1;
						}
						if (pair >= 0) {
							if (gridMarks[i][j] == 0) tileMap[i][j] = (byte) darkTiles[pair];
							else tileMap[i][j] = (byte) litTiles[pair];
						}
					}
					// Tile cells always count as changed.
					if (i < dirtyMinRow) dirtyMinRow = i;
					if (i > dirtyMaxRow) dirtyMaxRow = i;
					if (j < dirtyMinCol) dirtyMinCol = j;
					if (j > dirtyMaxCol) dirtyMaxCol = j;
				} else {
					if (light != tile) {
						tileMap[i][j] = light;
						if (i < dirtyMinRow) dirtyMinRow = i;
						if (i > dirtyMaxRow) dirtyMaxRow = i;
						if (j < dirtyMinCol) dirtyMinCol = j;
						if (j > dirtyMaxCol) dirtyMaxCol = j;
					}
				}
			}
		}
		// Event cells are always included in the changed range.
		for (int i = 0; i < eventCount; i++) {
			byte row = eventRows[i];
			byte col = eventCols[i];
			if (row < dirtyMinRow) {
				dirtyMinRow = row;
			}
			if (row > dirtyMaxRow) {
				dirtyMaxRow = row;
			}
			if (col < dirtyMinCol) {
				dirtyMinCol = col;
			}
			if (col > dirtyMaxCol) {
				dirtyMaxCol = col;
			}
		}
	}


	/**
	 * True when no flag-1 tile or gem lies on the cells from (x2, y2) towards (x1, y1), excluding
	 * (x1, y1) itself. Both distances must be within range; the same point is always clear.
	 */
	private static boolean isLineClear(int x1, int y1, int x2, int y2, int range) {
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);
		if (dx > range || dy > range) {
			return false;
		}
		int stepX = 0;
		int stepY = 0;
		if (x1 > x2) {
			stepX = 1;
		} else if (x1 < x2) {
			stepX = -1;
		}
		if (y1 > y2) {
			stepY = 1;
		} else if (y1 < y2) {
			stepY = -1;
		}
		int steps = dy;
		if (dx > dy) {
			steps = dx;
		}
		for (int k = 0; k < steps; k++) {
			int x;
			int y;
			if (dx > dy) {
				x = x2 + k * stepX;
				// Slope in 6-bit fixed point: dx 5 and dy 2 give 25, so at k 3 the offset is 75 >>
				// 6 = 1.
				y = y2 + (k * ((dy << 6) / dx) >> 6) * stepY;
			} else if (dx < dy) {
				x = x2 + (k * ((dx << 6) / dy) >> 6) * stepX;
				y = y2 + k * stepY;
			} else {
				x = x2 + k * stepX;
				y = y2 + k * stepY;
			}
			// check the map tile first, then any gem lying on the cell
			for (int pass = 0; pass < 2; pass++) {
				int tile;
				if (pass == 0) {
					// Values below 8 are light levels; they turn negative and never block.
					tile = getTileIndex(x, y) - 8;
				} else {
					tile = findGem(x, y);
					if (tile >= 0) {
						tile = gemTypes[tile] & 0xff;
					}
				}
				if (tile >= 0 && (tileFlags[tile] & 1) != 0) {
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Rebuilds the light pattern in lightPatterns[index] and marks the object changed. The pattern is
	 * 2r-1 cells wide and shares the 17 by 17 grid, so the radius must not exceed 9.
	 */
	private static void shadeObject(int index) {
		byte col = objectData[1][index];
		byte row = objectData[0][index];
		byte radius = objectData[2][index];
		byte facing = objectData[4][index];
		byte kind = objectData[6][index];
		if (radius <= 0) {
			return;
		}
		objectData[7][index] = 1;
		int minCol = col - radius + 1;
		int maxCol = col + radius - 1;
		int minRow = row - radius + 1;
		int maxRow = row + radius - 1;
		int centerCol = col << 1;
		int centerRow = row << 1;
		int diameter = radius << 1;
		byte cells[][] = lightPatterns[index];
		// Each group of four offsets nudges target row, target column, source row and source
		// column, giving four rays to every border cell.
		int offsets[] = diagOffsetsA;
		if (facing != 0) {
			offsets = diagOffsetsB;
		}
		for (int y = 0; y < cells.length; y++) {
			for (int x = 0; x < cells[0].length; x++) {
				cells[y][x] = 0;
			}
		}
		// cast rays towards every cell on the border of the light's square
		for (int c = minCol; c <= maxCol; c++) {
			for (int r = 0; r < 16; r += 4) {
				castShadowRay((minRow << 1) + offsets[r], (c << 1) + offsets[r + 1], centerRow + offsets[r + 2], centerCol + offsets[r + 3], facing, diameter, kind, cells);
			}
			for (int r = 0; r < 16; r += 4) {
				castShadowRay((maxRow << 1) + offsets[r], (c << 1) + offsets[r + 1], centerRow + offsets[r + 2], centerCol + offsets[r + 3], facing, diameter, kind, cells);
			}
		}
		for (int rowPos = minRow + 1; rowPos < maxRow; rowPos++) {
			for (int r = 0; r < 16; r += 4) {
				castShadowRay((rowPos << 1) + offsets[r], (minCol << 1) + offsets[r + 1], centerRow + offsets[r + 2], centerCol + offsets[r + 3], facing, diameter, kind, cells);
			}
			for (int r = 0; r < 16; r += 4) {
				castShadowRay((rowPos << 1) + offsets[r], (maxCol << 1) + offsets[r + 1], centerRow + offsets[r + 2], centerCol + offsets[r + 3], facing, diameter, kind, cells);
			}
		}
		// average the accumulated strength by the number of rays that hit each cell
		for (int y = 0; y < cells.length; y++) {
			for (int x = 0; x < cells[0].length; x++) {
				if (cells[y][x] != 0) {
					int hits;
					if ((hits = cells[y][x] & 0xff) < 3) {
						hits = 3;
					}
					cells[y][x] = (byte) (lightGrid[y][x] / hits);
					lightGrid[y][x] = 0;
				}
			}
		}
		// center is r-1, the light's own cell. Directional lights clear the two diagonal
		// neighbours on their lit side and need a radius of at least 2.
		int center = (diameter >> 1) - 1;
		if (facing == 0) {
			cells[center][center] = (byte) diameter;
		} else if (facing == 1) {
			cells[center - 1][center + 1] = 0;
			cells[center + 1][center + 1] = 0;
		} else if (facing == 3) {
			cells[center - 1][center - 1] = 0;
			cells[center + 1][center - 1] = 0;
		} else if (facing == 4) {
			cells[center - 1][center - 1] = 0;
			cells[center - 1][center + 1] = 0;
		} else {
			cells[center + 1][center - 1] = 0;
			cells[center + 1][center + 1] = 0;
		}
	}


	/**
	 * Coordinates here are in half-cells (cell index times two), so reach is twice the radius.
	 * cells is the light's own pattern centred on its cell, and the shared grid collects strength
	 * at the same indices.
	 */
	private static void castShadowRay(int toRow, int toCol, int fromRow, int fromCol, int facing, int reach, int kind, byte cells[][]) {
		int colDist;
		if ((colDist = toCol - fromCol) < 0) {
			colDist = -colDist;
		}
		int rowDist;
		if ((rowDist = toRow - fromRow) < 0) {
			rowDist = -rowDist;
		}
		int spread = 0;
		if (kind == 0 || kind == 4) {
			spread = 2;
		}
		int colStep = 0;
		int rowStep = 0;
		if (toCol - fromCol > 0) {
			colStep = 1;
		} else if (toCol - fromCol < 0) {
			colStep = -1;
		}
		if (toRow - fromRow > 0) {
			rowStep = 1;
		} else if (toRow - fromRow < 0) {
			rowStep = -1;
		}
		int pos = 0;
		// directional lights only shine into their facing cone
		if (facing != 0) {
			// Kinds 0 and 4 get spread 2, which keeps only rays whose sideways distance is at most
			// half the forward distance. Other kinds drop only rays pointing backwards.
			if (facing == 1) {
				if (colStep == -1 || spread * rowDist > colDist) {
					return;
				}
			} else if (facing == 2) {
				if (rowStep == -1 || spread * colDist > rowDist) {
					return;
				}
			} else if (facing == 3) {
				if (colStep == 1 || spread * rowDist > colDist) {
					return;
				}
			} else {
				if (rowStep == 1 || spread * colDist > rowDist) {
					return;
				}
			}
			// Directional rays start two half-cells out, skipping the light's own cell.
			pos = 2;
		}
		int length = rowDist;
		if (colDist > rowDist) {
			length = colDist;
		}
		int colInc = colStep << 8;
		int rowInc = rowStep << 8;
		if (colDist > rowDist) {
			rowInc = (rowDist << 8) / colDist * rowStep;
		} else if (colDist < rowDist) {
			colInc = (colDist << 8) / rowDist * colStep;
		}
		// 8.8 fixed-point position along the ray
		int colAcc = (fromCol << 8) + pos * colInc;
		int rowAcc = (fromRow << 8) + pos * rowInc;
		int falloff = 0;
		while (pos < length) {
			int curCol = colAcc >> 8;
			int curRow = rowAcc >> 8;
			int colOff = curCol - fromCol;
			if (colOff < 0) colOff = -colOff;
			int rowOff = curRow - fromRow;
			if (rowOff < 0) rowOff = -rowOff;
			int dist;
			if (colDist > rowDist) {
				// Distance is the major offset plus 0.4 of the minor one, e.g. offsets 6 and 3
				// give 6 + 1 = 7.
				dist = (colOff + rowOff * 40 / 100);
			} else {
				dist = (rowOff + colOff * 40 / 100);
			}
			int strength = reach - dist;
			if (strength <= 0) {
				return;
			}
			// A flag-4 tile leaves the tile itself at full strength; the following steps lose 3,
			// then 1, then nothing. A step that only the falloff brings to zero is skipped
			// uncounted, but the ray goes on.
			strength -= falloff;
			falloff >>= 1;
			if (strength > 0) {
				int tileCol = curCol >> 1;
				int tileRow = curRow >> 1;
				// check the map tile first, then any gem lying on the cell
				for (int pass = 0; pass < 2; pass++) {
					int tile;
					if (pass == 0) {
						// Leaving the map ends the ray.
						if (tileCol < 0 || tileRow < 0 || tileCol >= mapWidth || tileRow >= mapHeight) {
							return;
						}
						tile = (tileMap[tileRow][tileCol] & 0xff) - 8;
					} else {
						int gem = 0;
						while (gem < gemCount) {
							if (gemCols[gem] != tileCol || gemRows[gem] != tileRow) {
								gem++;
								continue;
							}
							break;
						}
						if (gem == gemCount) {
							continue;
						}
						tile = gemTypes[gem] & 0xff;
					}
					if (tile >= 0) {
						if ((tileFlags[tile] & 2) != 0) {
							// blocking tile: count the rest of the ray as hits and stop
							int center = (reach >> 1) - 1;
							int shiftCol = -(fromCol >> 1) + center;
							int shiftRow = -(fromRow >> 1) + center;
							cells[tileRow + shiftRow][tileCol + shiftCol]++;
							while (pos < length) {
								pos++;
								colAcc += colInc;
								rowAcc += rowInc;
								// Shifting by 9 turns the 8.8 half-cell position into a map cell.
								cells[(rowAcc >> 9) + shiftRow][(colAcc >> 9) + shiftCol]++;
							}
							return;
						} else if ((tileFlags[tile] & 4) != 0) {
							falloff = 3;
						}
					}
				}
				int cellCol = (tileCol - (fromCol >> 1)) + (reach >> 1) - 1;
				int cellRow = (tileRow - (fromRow >> 1)) + (reach >> 1) - 1;
				// Each sample adds at most 7 to the shared grid.
				if (strength > 7) strength = 7;
				lightGrid[cellRow][cellCol] += strength;
				cells[cellRow][cellCol]++;
			}
			pos++;
			colAcc += colInc;
			rowAcc += rowInc;
		}
	}


	/**
	 * When the tile below is a sprite tile, clips at that tile's top raised by its sprite property
	 * 5, so the object is hidden behind it.
	 */
	private static void setClipAbove(byte col, byte row, Graphics graphics) {
		int clipHeight;
		if (getTileIndex(col, row + 1) >= 8) {
			clipHeight = StringResources.frameSize(getTileIndex(col, row + 1) - 8, 5);
			if ((clipHeight = (((row + 1) * 12) - cameraPos[1]) + (viewHeight >> 1) - clipHeight) > viewHeight) graphics.setClip(0, 0, Menu.screenWidth, viewHeight);
			else graphics.setClip(0, 0, Menu.screenWidth, clipHeight);
		} else graphics.setClip(0, 0, Menu.screenWidth, viewHeight);
	}


   public static final void pickUpOrDrop() {
      if(heroMoving[activeHero]) {
         return;
      }

      byte unit;
      // carriedItem holds the index of the unit this side carries. Carrying one means it is put down
      // here, snapped to the cell with the cursor's direction.
      if((unit = carriedItem[activeHero]) >= 0) {
         itemState[unit] = 2;
         itemDirection[unit] = heroFacing[activeHero];
         itemCellX[unit] = cellX[activeHero];
         itemCellY[unit] = cellY[activeHero];
         // Cells are 12 pixels wide and positions are 8.8 fixed point. Cell 3 becomes 3 * 12 << 8
         // = 9216, and 9216 / 12 >> 8 gives back 3.
         itemPosX[unit] = itemCellX[unit] * 12 << 8;
         itemPosY[unit] = itemCellY[unit] * 12 << 8;
         itemAux1[unit] = 0;
         itemAux2[unit] = 0;
         itemTime[unit] = 0;
         carriedItem[activeHero] = -1;
         redrawFrames = 1;
         return;
      }

      byte x = cellX[activeHero];
      byte y = cellY[activeHero];

      // look for a free unit lying on the current cell
      int i;
      for(i = 0; i < itemCount; i++) {
         // Only state 0 units count, and never one that either side holds.
         if(itemState[i] == 0 && i != carriedItem[0] && i != carriedItem[1]) {
            int ux = (itemPosX[i] / 12 >> 8);
            int uy = (itemPosY[i] / 12 >> 8);
            if(ux == x && uy == y) {
               break;
            }
         }
      }

      if(i < itemCount) {
         itemState[i] = 1;
         carriedItem[activeHero] = (byte) i;
         redrawFrames = 1;
      } else {
         if(carriedObject[activeHero] >= 0) {
            // kind -1 skips the tileKinds check, so any ally or enemy record on the cell counts.
            i = findTileKind(-1, x, y);

            // With no record on the cell, the held tile is dropped.
            if(i < 0) {
               carriedObject[activeHero] = -1;
               redrawFrames = 1;
               clearOwners();
               return;
            }

            // This text page is shown at most three times.
            if(dropHintCount < 3) {
               addTextPage(71, null, -1);
               dropHintCount++;
            }
         } else {
            selectObjectAt(cellX[activeHero], cellY[activeHero], carriedObject[activeHero]);
         }
      }
   }


   private static void drawTopBar(Graphics graphics) {
      if(!boardDirty && redrawFrames <= 0 && !animating && hitBlinks <= 0) {
         return;
      }
      if(redrawFrames > 0) {
         --redrawFrames;
      }

      int y;
      // letterboxHeight is 8.8 fixed point, so the bar is not drawn while the slide stands at -4 pixels.
      if(letterboxOn && letterboxHeight >> 8 == -4) {
         return;
      }

      // The fill below clears the whole HUD, so the selection and turn markers must be repainted
      // over it.
      selectionDirty = true;
      bottomDirty = true;
      int side = activeHero;
      int other = side == 0 ? 1 : 0;

      graphics.setColor(0);
      graphics.fillRect(0, viewHeight, screenWidth, hudHeight);

      for(y = 0; y < screenWidth; y += StringResources.frameSize(297, 2)) {
         StringResources.drawFrame(y, viewHeight, 297, graphics);
      }

      StringResources.drawFrame(panelX, viewHeight, 298, graphics);
      slotY = viewHeight + hudHeight / 2;
      activeLivesY = viewHeight + hudHeight / 2 - 1 - StringResources.frameSize(300, 3);
      otherLivesY = viewHeight + hudHeight / 2 + 1;
      otherMarkerY = viewHeight + 2 + StringResources.frameSize(299, 3) / 2;
      activeMarkerY = screenHeight - 2 - StringResources.frameSize(299, 3) / 2 - 1;
      itemSlotX = panelX - 4 - StringResources.frameSize(296, 2) / 2;
      objectSlotX = panelX - 8 - StringResources.frameSize(296, 2) * 3 / 2;
      livesX = screenWidth - panelRightMargin - 5 - StringResources.frameSize(300, 2) * maxLives;
      otherMarkerX = screenWidth - panelRightMargin + 3 + StringResources.frameSize(299, 2) / 2;
      activeMarkerX = otherMarkerX + StringResources.frameSize(299, 3) * 2 / 3;

      int activeLifeFrame = side == 0 ? 300 : 302;
      int otherLifeFrame = side != 0 ? 300 : 302;

      // blink the lost life of the player who was hit
      int activeBlink = (hitBlinks & 1) == 1 && hitHero == activeHero ? 1 : 0;
      int otherBlink = (hitBlinks & 1) == 1 && hitHero != activeHero ? 1 : 0;

      // maxLives is the number of life slots, and slot n is filled while lives > n. On odd
      // hitBlinks one row counts a life more, so 2 lives show as 3 and 2 by turns.
      for(int n = 0; n < maxLives; n++) {
         StringResources.drawFrame(livesX + n * StringResources.frameSize(activeLifeFrame, 2), activeLivesY, lives[side] + activeBlink > n ? activeLifeFrame : 301, graphics);
         StringResources.drawFrame(livesX + n * StringResources.frameSize(otherLifeFrame, 2), otherLivesY, lives[other] + otherBlink > n ? otherLifeFrame : 301, graphics);
      }

      drawFooter(graphics);
   }


   private static void drawFooter(Graphics graphics) {
      int y = screenHeight - 2 - StringResources.frameSize(346, 3);
      int x = screenWidth - StringResources.frameSize(346, 2) - 2;
      if(currentLevel != 13) {
         StringResources.drawFrame(x, y, 346, graphics);
      }
   }


   private static void drawTurnMarkers(Graphics graphics) {
      if(!animating && hitBlinks == 0 && !bottomDirty) {
         return;
      }
      bottomDirty = false;

      int tile;
      // This is the same condition as activeBlink, so on odd hitBlinks the marker blinks together with that
      // row's lives.
      if((hitBlinks & 1) != 1 || hitHero == activeHero) {
         tile = 299;
         StringResources.drawFrame(activeMarkerX + activeMarkerDX, activeMarkerY + activeMarkerDY, tile, graphics);
         tile = activeHero == 1 ? 342 : 343;
         StringResources.drawFrame(activeMarkerX + activeMarkerDX, activeMarkerY + activeMarkerDY, tile, graphics);
      }

      if((hitBlinks & 1) != 1 || hitHero != activeHero) {
         tile = 299;
         StringResources.drawFrame(otherMarkerX + otherMarkerDX, otherMarkerY + otherMarkerDY, tile, graphics);
         tile = activeHero == 0 ? 342 : 343;
         StringResources.drawFrame(otherMarkerX + otherMarkerDX, otherMarkerY + otherMarkerDY, tile, graphics);
      }
      
      drawFooter(graphics);
   }


   private static void drawSelection(Graphics graphics) {
      if(!selectionDirty) {
         return;
      }
      selectionDirty = false;

      StringResources.drawFrame(objectSlotX, slotY, 296, graphics);
      StringResources.drawFrame(itemSlotX, slotY, 296, graphics);

      // A held tile is shown in place of anything lying on the cell.
      int index = -1;
      if(carriedObject[activeHero] >= 0) {
         index = carriedObject[activeHero];
         StringResources.drawFrame(objectSlotX, slotY, 303, graphics);
         StringResources.drawFrame(objectSlotX, slotY, 304, graphics);
         StringResources.drawFrame(objectSlotX, slotY, 305, graphics);
         StringResources.drawFrame(objectSlotX, slotY, 306, graphics);
         
      } else {
         for(int i = 0; i < dataCount; i++) {
            // There is no break, so the last matching record wins. Kinds 1 and 2 are never shown.
            if(objectData[0][i] == cellY[activeHero] && objectData[1][i] == cellX[activeHero] && objectData[6][i] != 2 && objectData[6][i] != 1) {
               index = i;
            }
         }
      }

      if(index >= 0) {
         int tile = -1;
         int extra = -1;

         switch(objectData[6][index]) {
         case 0: {
            tile = 144;
            break;
         }
          
         case 3: {
            tile = 145;
            if(objectData[5][index] == 1) {
               extra = 147;
            }
            break;
         }
          
         case 4: {
            tile = 146;
            break;
         }
         }

         if(tile >= 0) {
            StringResources.drawFrame(objectSlotX, slotY, tile, graphics);
         }
         if(extra >= 0) {
            StringResources.drawFrame(objectSlotX, slotY, extra, graphics);
         }
      }

      if(carriedItem[activeHero] >= 0) {
         drawSprite(itemSlotX, slotY, itemSprite, graphics);
         StringResources.drawFrame(itemSlotX, slotY, 303, graphics);
         StringResources.drawFrame(itemSlotX, slotY, 304, graphics);
         StringResources.drawFrame(itemSlotX, slotY, 305, graphics);
         StringResources.drawFrame(itemSlotX, slotY, 306, graphics);
      } else {
         for(int i = 0; i < itemCount; i++) {
            if(itemPosY[i] / 12 >> 8 == cellY[activeHero] && itemPosX[i] / 12 >> 8 == cellX[activeHero] && itemState[i] == 0) {
               drawSprite(itemSlotX, slotY, itemSprite, graphics);
               break;
            }
         }
      }
      
   }


   private static void layoutBoard() {
      hudHeight = StringResources.frameSize(298, 3) * 2 - 4;

      viewHeight = screenHeight - hudHeight;

      // viewHeight is kept even so that viewHeight >> 1 is an exact half. A 36 pixel HUD on a 207
      // pixel screen gives 171, trimmed to 170.
      if((viewHeight & 1) != 0) {
         viewHeight--;
      }

      panelX = panelLeft;

      hitHero = 0;
      hitBlinkClock = 0;
      hitBlinks = 0;
   }


   private static void updateAnimations(int ticks) {
      if(hitBlinks != 0) {
         // Every 500 ticks take one step off hitBlinks and the remainder carries over, but at most
         // one step is taken per call.
         hitBlinkClock += ticks;

         if(hitBlinkClock >= 500) {
            hitBlinkClock -= 500;
            --hitBlinks;

            if(hitBlinks <= 0) {
               hitBlinks = 0;
            }
         }

         redrawFrames = 1;
      }

      if(!animating) {
         return;
      }
      redrawFrames = 1;
      turnAnimTicks += ticks;

      if(turnAnimTicks >= 500) {
         otherMarkerDX = 0;
         otherMarkerDY = 0;
         activeMarkerDX = 0;
         activeMarkerDY = 0;
         animating = false;
         turnAnimTicks = 0;
         return;
      }

      // Over 500 ticks the two markers swap slots: the offsets shrink linearly to zero from the
      // full distance. With dx 40 at 125 ticks, otherMarkerDX = -40 * 375 / 500 = -30.
      int dx = otherMarkerX - activeMarkerX;
      int dy = otherMarkerY - activeMarkerY;
      otherMarkerDX = -dx * (500 - turnAnimTicks) / 500;
      otherMarkerDY = -dy * (500 - turnAnimTicks) / 500;
      activeMarkerDX = dx * (500 - turnAnimTicks) / 500;
      activeMarkerDY = dy * (500 - turnAnimTicks) / 500;
   }


   private static void beginAnimation() {
      // turnAnimTicks was reset to 0 when the previous slide ended, so each slide runs the full
      // 500 ticks.
      animating = true;
   }


   // 48-bit linear congruential generator
   public static final int nextRandom() {
      // Same multiplier, addend and 48-bit mask as java.util.Random. The result is bits 47 to 16
      // of the new state, so it covers the whole int range, negatives included.
      return (int)((randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L) >>> 16);
   }

   
   private static void swapDrawOrder(int from, int to) {
      byte tmp = drawOrder[from];
      drawOrder[from] = drawOrder[to];
      drawOrder[to] = tmp;
   }


   // quicksort of the draw order by y key
   private static void sortDrawOrder(int from, int to) {
      // from is inclusive and to exclusive, so the whole queue is sorted with (0, drawCount);
      // ranges under two entries are left alone. Only drawOrder is permuted. Equal keys keep no
      // particular order.
      if(to > from + 1) {
         int pivot = drawKeys[drawOrder[from]];
         int left = from + 1;
         int right = to;

         // Entries above the pivot are swapped into the shrinking tail [right, to). When left
         // meets right, everything before it is at most the pivot.
         while(left < right) {
            if(drawKeys[drawOrder[left]] <= pivot) {
               ++left;
            } else {
               --right;
               swapDrawOrder(left, right);
            }
         }

         // The pivot moves to the last slot of the low part, and both recursive calls leave it
         // out.
         --left;
         swapDrawOrder(left, from);
         sortDrawOrder(from, left);
         sortDrawOrder(right, to);
      }
   }



   private static void queueDraw(byte kind, int x, int y, byte id) {
      // World to screen: subtract the camera and add half the view. With camera (100, 80), width
      // 176 and view height 172, world (150, 90) lands at (138, 96).
      if(!isOnScreen(x - cameraPos[0] + (screenWidth >> 1), y - cameraPos[1] + (viewHeight >> 1))) {
         return;
      }

      int slot;

      // A full queue drops the entry silently, so earlier entries win; the players are queued
      // first.
      if((slot = drawCount) == drawKinds.length) {
         return;
      }

      drawKinds[slot] = kind;
      // The key is world y, so after sorting, lower entries draw later and overlap those above.
      drawKeys[slot] = y;
      drawIds[slot] = id;
      drawOrder[slot] = (byte) slot;
      drawCount++;
   }


   private static void flushDraw(Graphics graphics) {
      for(int i = 0; i < drawCount; i++) {
         // Entries are read through drawOrder because sorting only permutes that array.
         byte index = drawOrder[i];
         byte id = drawIds[index];
         byte kind = drawKinds[index];
         switch(kind) {
         case 0: {
            drawHero(graphics, id);
            break;
         }
          
         case 1: {
            drawUnit(graphics, id);
            break;
         }
          
         case 2: {
            drawItem(graphics, id, true);
            break;
         }
          
         case 3: {
            drawCreature(graphics);
            break;
         }
          
         case 4: {
            renderShots(graphics);
            break;
         }
          
         case 5:
         case 6:
         case 7: {
            drawEnemy(graphics, id);
            break;
         }
          
         case 8: {
            drawActor(graphics);
            break;
         }
          
         }

         // A draw may change the clip, so it is reset to the play area above the HUD before the
         // next entry.
         graphics.setClip(0, 0, screenWidth, viewHeight);
      }
   }


   private static void buildDrawQueue() {
      drawCount = 0;
      // Positions are 8.8 fixed point; >> 8 gives pixels.
      queueDraw((byte) 0, posX[0] >> 8, posY[0] >> 8, (byte) 0);
      queueDraw((byte) 0, posX[1] >> 8, posY[1] >> 8, (byte) 1);

      for(int i = 0; i < 16; i++) {
         if(unitState[i] != 0) {
            queueDraw((byte) 1, unitX[i] >> 8, unitY[i] >> 8, (byte) i);
         }
      }

      for(int i = 0; i < itemCount; i++) {
         if(itemState[i] == 2) {
            queueDraw((byte) 2, itemPosX[i] >> 8, itemPosY[i] >> 8, (byte) i);
         }
      }

      if(actorActive) {
         queueDraw((byte) 8, actorX >> 8, actorY >> 8, (byte) -1);
      }

      if(chaseActive) {
         queueDraw((byte) 3, creatureX >> 8, creatureY >> 8, (byte) -1);
      }

      if(stageRunning) {
         // Shots are keyed on player 0's y, so they sort with that player.
         queueDraw((byte) 4, posX[0] >> 8, posY[0] >> 8, (byte) -1);
      }

      if(enemyAwake) {
         queueDraw((byte) 7, enemyX >> 8, enemyY >> 8, (byte) -2);
         queueDraw((byte) 5, leapTargetX >> 8, leapTargetY >> 8, (byte) -1);

         for(int i = 0; i < 16; i++) {
            if(rockTime[i] > 0) {
               queueDraw((byte) 6, rockX[i], rockY[i], (byte) i);
            }
         }
      }
   }

   
   private static void drawEffects(Graphics graphics) {
      int x;
      int y;
      
      if(enemyAwake) {
         graphics.setClip(0, 0, screenWidth, viewHeight);
         graphics.setColor(10667067);
         for(int i = 0; i <= activeCount; i++) {
            if(entityType[i] == 2) {
               // Entity positions here carry 14 fractional bits, not 8.
               x = (entityX[i] >> 14) - cameraPos[0] + (screenWidth >> 1);
               y = (entityY[i] >> 14) - cameraPos[1] + (viewHeight >> 1);
               graphics.drawLine(x, y, x, y);
            }
         }
      }
      if(stageHudShown) {
         StringResources.drawFrame(msgX, msgY, 357, graphics);
         StringResources.drawFrame(msgX + StringResources.frameSize(357, 2), msgY, 360, graphics);

         for(x = msgStartX; x < msgStartX + msgWidth; x += StringResources.frameSize(361, 2)) {
            StringResources.drawFrame(x, msgY, 358, graphics);
         }

         StringResources.drawFrame(x, msgY, 360, graphics);
         StringResources.drawFrame(x += StringResources.frameSize(360, 2), msgY, 359, graphics);
         StringResources.drawFrame(stageIconX, stageIconY, 363, graphics);

         x = barX;

         for(y = 0; y < barSegments; y++) {
            if(y < enemiesLeft) {
               StringResources.drawFrame(x, barY, 361, graphics);
            } else {
               StringResources.drawFrame(x, barY, 362, graphics);
            }
            x += StringResources.frameSize(361, 2);
         }

         if(chargeActive) {
            // chargeDuration must not be 0 while charging. Width 60, countdown 30 and chargeDuration 120 give
            // 15 pixels.
            x = progressWidth * countdown / chargeDuration;
            graphics.setColor(8157335);
            graphics.fillRect(barX, progressY, x, 1);
            graphics.setColor(4598105);
            graphics.fillRect(barX, progressY + 1, x, 1);
            graphics.setColor(0);
            graphics.fillRect(barX, progressY + 2, x, 1);
         }
      }

   }


   private static void layoutEffects() {
      msgWidth = 2 * StringResources.frameSize(361, 2) * barSegments + 2 * StringResources.frameSize(363, 2);
      msgY = 0;
      msgX = screenWidth / 2 - msgWidth / 2 - StringResources.frameSize(360, 2) - StringResources.frameSize(357, 2);
      msgStartX = screenWidth / 2 - msgWidth / 2;
      stageIconX = screenWidth / 2 - msgWidth / 2;
      stageIconY = 0 + msgY;
      barX = screenWidth / 2 - barSegments * StringResources.frameSize(361, 2) / 2;
      barY = 0 + msgY;
      progressWidth = msgWidth / 2 + barSegments * StringResources.frameSize(361, 2) / 2;
      progressY = barY + StringResources.frameSize(361, 3);
   }


   private static void updateTurn(int elapsed) {
      // The exit command is only sent once nothing is pending.
      if(pageCount <= 0 && exitRequested) {
         exitRequested = false;
         GameFlow.gamePrepared = false;
         WorkerThread.enqueueCommand(13, null);
      }
      // finishMove runs first, so a turn opened by startTurn closes on the next update.
      if(turnEnding) {
         finishMove(elapsed);
      }

      if(chaseActive) {
         updateChase(elapsed);
      }
      if(enemyAwake) {
         updateEnemy(elapsed);
      }
      if(stageRunning) {
         updateStage(elapsed);
      }
   }


   private static void finishMove(int elapsed) {
      if(attackMode) {
         redrawFrames = 1;
      }
      bonusFlag = false;

      if(currentLevel != 30) {
         alive[activeHero] = true;
      }

      if(!attackMode) {
         blackout = true;
      }

      turnEnding = false;

      // While both sides have lives, only a pending exit screen is entered. Otherwise the game
      // ends.
      if(lives[0] > 0 && lives[1] > 0) {
         if(lastExit >= 0) {
            loadedLevel = -1;
            scriptedLevel = 0;
            enterScreen(lastExit, (byte) 4);
         }
         return;
      }

      lostCount++;
      // The counter is raised before saving, so the saved state includes it.
      saveState();
      GameFlow.gamePrepared = false;
      WorkerThread.enqueueCommand(12, null);
   }


   private static void startTurn(boolean attack) {
      for(int i = 0; i < slotUsed.length; i++) {
         slotUsed[i] = false;
      }

      attackMode = attack;

      turnEnding = true;
      // finishMove sets this back unless currentLevel is 30.
      alive[activeHero] = false;
      heldKeys = 0;
      bonusFlag = true;

      if(attackMode) {
         blackout = false;
      }
   }


   private static int findTileKind(int kind, int x, int y) {
      // A kind not listed in tileKinds matches nothing, and a negative kind skips the check.
      if(kind >= 0) {
         int i;
         for(i = 0; i < tileKinds.length; i++) {
            if(kind == tileKinds[i]) {
               break;
            }
         }

         if(i == tileKinds.length) {
            return -1;
         }
      }

      // Trigger rows are checked first, so a cell shared with a switch returns 54.
      for(int i = 0; i < triggerCount; i++) {
         int id = triggerRows[i] & 255;
         if(x == scriptBytes[id][8] && y == scriptBytes[id][9]) {
            return 54;
         }
      }

      for(int i = 0; i < switchCount; i++) {
         int id = switchRows[i] & 255;
         if(x == scriptBytes[id][8] && y == scriptBytes[id][9]) {
            return 73;
         }
      }

      return -1;
   }


   private static void markTiles() {
      for(int i = 0; i < kindCount; i++) {
         int id = kindRows[i] & 255;
         if((scriptBytes[id][4] & 2) != 0) {
            byte kind = scriptBytes[id][7];
            short tile = -1;
            switch(kind) {
            case 10: {
               tile = 54;
               break;
            }
             
            case 12: {
               if(triggered[id]) {
                  tile = 57;
               } else {
                  tile = 56;
               }
               break;
            }
             
            case 19: {
               if(triggered[id]) {
                  tile = 72;
               } else {
                  tile = 73;
               }
               break;
            }
             
            case 29: {
               if((tile = scriptBytes[id][8]) >= 0) {
                  tile = delayTable[tile];
               }
               break;
            }
            }

            // The tile is stored as tile + 1, so a record with no tile leaves 0. The first index
            // is column 1 and the second is column 0.
            cellStates[scriptBytes[id][1]][scriptBytes[id][0]] = (byte) (tile + 1);
         }
      }
   }


   private static void fireEventScripts(int target) {
      int i;
      for(i = 0; i < recordCount; i++) {
         // Every kind 20 record aimed at target is pushed, not only the first.
         if(scriptBytes[i][7] == 20 && scriptBytes[i][8] == target) {
            pushStack(i, (byte) -1);
         }
      }
   }


   // Each command: header byte (type in the top 3 bits, id in the low 5 bits),
   // a value byte, then the type's extra argument bytes.
   private static void recordChange(byte type, int value, byte id, byte arg1, byte arg2) {
      // Only scriptBytes with the same id are compared, the first match decides, and the scan stops at
      // changeLogLength.
      byte[] buf = changeLog;
      int len = changeLogLength;
      for(int pos = 0; pos < len;) {
         byte cmdKind;
         byte head;
         cmdKind = (byte) ((head = buf[pos + 0]) >>> 5 & 7);

         byte low;
         if((low = (byte) (head & 31)) == id) {
            // A type 0 and a type 1 record with the same id and value cancel out. The stored
            // record is cut out by shifting the rest of the buffer down two bytes, and nothing is
            // appended.
            if((buf[pos + 1] & 255) == value && ((cmdKind == 0 && type == 1) || (cmdKind == 1 && type == 0))) {
               int j = pos + 2;
               while(j < len) {
                  buf[pos++] = buf[j++];
               }
               changeLogLength -= 2;
               return;
            }

            // A type 3 record with the same id and value keeps its place; only its argument byte
            // is replaced.
            if((buf[pos + 1] & 255) == value && type == cmdKind && type == 3) {
               buf[pos + 2] = arg1;
               return;
            }

            // A type 2 record with the same id and both arguments keeps its place; only its value
            // byte is replaced.
            if(type == cmdKind && type == 2 && buf[pos + 2] == arg1 && buf[pos + 3] == arg2) {
               buf[pos + 1] = (byte) value;
               return;
            }

            // An identical record is already stored, so nothing is appended and the buffer holds
            // no duplicates.
            if(cmdKind == type && (buf[pos + 1] & 255) == value) {
               if(type == 0 || type == 1) {
                  return;
               }
               if(type == 2) {
                  if(buf[pos + 2] == arg1 && buf[pos + 3] == arg2) {
                     return;
                  }
               } else if(type == 3 && buf[pos + 2] == arg1) {
                  return;
               }
            }
         }

         // This step must match the layout written below. commandArgCounts[kind] has to count
         // every byte after the header, the value byte included: 1 for types 0 and 1, 3 for type
         // 2, 2 for type 3.
         pos += 1 + commandArgCounts[cmdKind];
      }

      // id must fit in 5 bits (0 to 31) and type in 3, or the header mixes them. value is kept as
      // one byte and compared unsigned, so only 0 to 255 round-trips.
      buf[len++] = (byte) (type << 5 | id);
      buf[len++] = (byte) value;
      if(type == 2) {
         buf[len++] = arg1;
         buf[len++] = arg2;
      } else if(type == 3) {
         buf[len++] = arg1;
      }

      changeLogLength = len;
   }


    // Re-applies the recorded changes whose tag matches currentLevel; the top three bits give the kind.
    private static void replayChanges() {
        int pos = 0;
        while (pos < changeLogLength) {
            byte header;
            // The kind is the top three bits and the tag the low five. For example, header 0x45 is
            // kind 2 with tag 5.
            byte kind = (byte) ((header = changeLog[pos++]) >>> 5 & 7);
            if ((byte) (header & 0x1f) != currentLevel) {
                // commandArgCounts counts the target byte too, since a skipped record never reads it.
                pos += commandArgCounts[kind];
                continue;
            }
            // The target is a script index for kinds 0 and 1, the tile value for kind 2 and the
            // object for kind 3.
            int target = changeLog[pos++] & 0xff;
            switch (kind) {
                case 0:
                    scriptBytes[target][4] |= 2;
                    continue;
                case 1:
                    scriptBytes[target][4] &= ~2;
                    continue;
                case 2:
                    {
                        byte col = changeLog[pos++];
                        byte row = changeLog[pos++];
                        tileMap[row][col] = (byte) target;
                        continue;
                    }
                case 3:
                    setObjectState(target, changeLog[pos++]);
                    continue;
                default:
                    continue;
            }
        }
    }


    // Pushes a script onto the call stack; its commands start after the 7-byte header.
    private static void pushStack(int script, byte owner) {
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
        branchPending = false;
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
                    // With bit 7 set, the clear is also logged under the current currentLevel so
                    // replayChanges applies it again.
                    recordChange((byte) 1, script, (byte) currentLevel, (byte) 0, (byte) 0);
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
                pos += codeLengths[op];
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
                    addTextPage(textId, null, arg);
                    // pos now points at the next command's opcode, so this flags that another
                    // message follows directly.
                    if (pos < scriptBytes[script].length && scriptBytes[script][pos] == 1) {
                        branchPending = true;
                    }
                    break;
                }
            case 2:
                {
                    byte owner = stackOwner[stackCount - 1];
                    // The score goes to the slot of the owner of the running script.
                    lives[owner] = maxLives;
                    redrawFrames = 1;
                    break;
                }
            case 3:
                {
                    byte level = scriptBytes[script][pos++];
                    // The script clears bit 1 of its own flags, the same bit commands 13 and 14
                    // set and clear.
                    scriptBytes[script][4] &= ~2;
                    jumpPending = true;
                    jumpLevel = level;
                    break;
                }
            case 4:
                {
                    byte on = scriptBytes[script][pos++];
                    byte unit = scriptBytes[script][pos++];
                    if (on == 0) {
                        alive[unit] = false;
                    } else {
                        alive[unit] = true;
                    }
                    heldKeys = 0;
                    break;
                }
            case 5:
                {
                    byte action = scriptBytes[script][pos++];
                    byte arg = scriptBytes[script][pos++];
                    byte unit = scriptBytes[script][pos++];
                    heldKeys = 0;
                    // Action 5 with arg 1 only requests a hero switch and leaves the unit's
                    // action unchanged.
                    if (action == 5 && arg == 1) {
                        switchRequested = true;
                        break;
                    }
                    scriptDir[unit] = action;
                    scriptSteps[unit] = arg;
                    // An action below 5 with a non-positive arg only turns the unit. Its object
                    // follows the facing only when the unit has one and that object's kind is 0 or
                    // 4.
                    if (action < 5 && arg <= 0) {
                        heroFacing[unit] = action;
                        if (carriedObject[unit] >= 0 && (objectData[6][carriedObject[unit]] == 0 || objectData[6][carriedObject[unit]] == 4)) {
                            objectData[7][carriedObject[unit]] = 1;
                            dirty = true;
                            objectData[4][carriedObject[unit]] = action;
                        }
                        break;
                    }
                    // Action 5 with arg 0 also marks the unit finished. Any other arg besides 1
                    // just completes the level.
                    if (action == 5) {
                        if (arg == 0) {
                            actionRequested[unit] = true;
                        }
                        redrawFrames = 1;
                        break;
                    }
                    scriptWalking[unit] = true;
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
                        // currentLevel, so a script can log a change under another tag.
                        recordChange((byte) 2, value, flags, col, row);
                    }
                    if ((flags & 0x40) == 0) {
                        tileMap[row][col] = value;
                    } else {
                        cellStates[row][col] = value;
                    }
                    queueEvent(col, row);
                    break;
                }
            case 7:
                {
                    if (scriptBytes[script][pos] == 0) {
                        endState = 0;
                        gameCompleted = true;
                        addTextPage(72, null, -1);
                    }
                    // Clearing the stack drops every running script, callers included. The
                    // returned 0 is never stored.
                    stackCount = 0;
                    return 0;
                }
            case 8:
                {
                    sceneIndex = scriptBytes[script][pos++];
                    introVisible = false;
                    nextScreen = currentLevel;
                    introStep = 0;
                    introSprite = -1;
                    enterScreen(32, (byte) 3);
                    break;
                }
            case 9:
                {
                    byte first = scriptBytes[script][pos++];
                    byte second = scriptBytes[script][pos++];
                    byte third = scriptBytes[script][pos++];
                    byte fourth = scriptBytes[script][pos++];
                    spawnUnit(first, second, third, fourth);
                    break;
                }
            case 11:
                {
                    byte object = scriptBytes[script][pos++];
                    // Only bit 7 of the flag byte is kept and currentLevel fills the low bits, so the
                    // log tag is always the current currentLevel.
                    byte logTag = (byte) ((byte) (scriptBytes[script][pos++] & 0x80) | currentLevel);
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
                    // Header bytes 0 and 1 hold the column and row passed to queueEvent.
                    queueEvent(scriptBytes[script][0], scriptBytes[script][1]);
                    if (state > 0) {
                        triggered[script] = true;
                    } else {
                        triggered[script] = false;
                    }
                    // Skips the state byte and the byte after it.
                    pos += 2;
                    break;
                }
            case 13:
                {
                    int target = scriptBytes[script][pos++] & 0xff;
                    byte logTag = (byte) ((byte) (scriptBytes[script][pos++] & 0x80) | currentLevel);
                    if ((logTag & 0x80) != 0) {
                        recordChange((byte) 0, target, (byte) (logTag & 0x7f), (byte) 0, (byte) 0);
                    }
                    scriptBytes[target][4] |= 2;
                    break;
                }
            case 14:
                {
                    int target = scriptBytes[script][pos++] & 0xff;
                    byte logTag = (byte) ((byte) (scriptBytes[script][pos++] & 0x80) | currentLevel);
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
                    pushStack(child, (byte) owner);
                    // Position 7 is the child's first command. runScripts stores it into the
                    // child's entry, which is now on top.
                    return 7;
                }
            case 17:
                // With scriptedLevel 1 and a saved level, scriptedLevel drops to 0 and that level is
                // reopened. Otherwise finishLevel(33) runs.
                if (scriptedLevel == 1 && returnIndex >= 0) {
                    scriptedLevel = 0;
                    enterScreen(returnIndex, (byte) 1);
                    break;
                }
                finishLevel(33);
                break;
            case 18:
                {
                    byte type = scriptBytes[script][pos++];
                    byte slot = scriptBytes[script][pos++];
                    // Type 0 switches the slot off, type 1 reads three bytes and any other type
                    // reads one. The command's length therefore depends on its type.
                    slotUsed[slot] = true;
                    if (type == 0) {
                        slotUsed[slot] = false;
                        break;
                    }
                    if (type == 1) {
                        hintX[slot] = scriptBytes[script][pos++];
                        hintDir[slot] = scriptBytes[script][pos++];
                        hintY[slot] = scriptBytes[script][pos++];
                        hintOnHud[slot] = false;
                        break;
                    }
                    hintX[slot] = scriptBytes[script][pos++];
                    hintOnHud[slot] = true;
                    break;
                }
            case 20:
                {
                    switch (scriptBytes[script][pos++]) {
                        case 0:
                            sceneIndex = 8;
                            introVisible = false;
                            introStep = 0;
                            introSprite = -1;
                            enterScreen(32, (byte) 3);
                            break;
                        case 1:
                            startChase(scriptBytes[script][0], scriptBytes[script][1]);
                            break;
                        case 3:
                            startTurn(false);
                            break;
                        case 6:
                            wakeEnemy(scriptBytes[script][0], scriptBytes[script][1]);
                            break;
                        case 7:
                            startStage(scriptBytes[script][0], scriptBytes[script][1]);
                            break;
                        case 10:
                            startTurn(true);
                            break;
                        case 11:
                            placeAt(scriptBytes[script][0], scriptBytes[script][1]);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 21:
                {
                    if (scriptBytes[script][pos++] == 0) {
                        autoAdvance = false;
                        break;
                    }
                    autoAdvance = true;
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
                    cameraMode = scriptBytes[script][pos++];
                    break;
                }
            case 24:
                {
                    cameraTarget = scriptBytes[script][pos++];
                    freeCamX = scriptBytes[script][pos++];
                    freeCamY = scriptBytes[script][pos++];
                    break;
                }
            case 25:
                {
                    if (scriptBytes[script][pos++] == 0) {
                        letterboxOn = false;
                        break;
                    }
                    letterboxOn = true;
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
                    String label = StringResources.text(textId);
                    if (id >= 0) {
                        items[0] = new ListItem(label, Menu.screenWidth - 16, 2, id);
                    } else {
                        items[0] = new ListItem(label, Menu.screenWidth - 16, 2);
                    }
                    String second = StringResources.text(scriptBytes[script][pos++] & 0xff);
                    items[1] = new ListItem(second, Menu.screenWidth - 16, 2);
                    String third = StringResources.text(scriptBytes[script][pos++] & 0xff);
                    items[2] = new ListItem(third, Menu.screenWidth - 16, 2);
                    textPages[pageCount] = items;
                    // Each entry uses two bytes, at 2*index and 2*index+1.
                    statusBytes[pageCount << 1] = scriptBytes[script][pos++];
                    statusBytes[(pageCount << 1) + 1] = scriptBytes[script][pos++];
                    optionBytes[pageCount] = stackOwner[stackCount - 1];
                    // When the list is full the count stays put, so further entries overwrite the
                    // last one.
                    if (pageCount < textPages.length - 1) {
                        pageCount++;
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
                            bonusesFound++;
                            textId = 101;
                            break;
                        case 1:
                            secretsFound++;
                            textId = 81;
                            // This clears bit 0x20 of the current currentLevel's levelFlags entry.
                            // Kinds 2 to 4 clear 0x40 below.
                            levelFlags[currentLevel] &= ~0x20;
                            break;
                        case 2:
                            cheatTwoActive = 1;
                            textId = 75;
                            break;
                        case 3:
                            cheatOneActive = 1;
                            textId = 75;
                            break;
                        case 4:
                            cheatThreeActive = 1;
                            textId = 75;
                            break;
                        default:
                            break;
                    }
                    // Kinds 2 to 4 share text 75 and count as key items.
                    if (textId == 75) {
                        keyPiecesFound++;
                        levelFlags[currentLevel] &= ~0x40;
                    }
                    if (textId >= 0) {
                        // delayTable is only read for kinds 0 to 4, since any other kind leaves
                        // textId at -1.
                        addTextPage(textId, null, delayTable[kind]);
                    }
                    // Overwriting the kind with -1 makes later runs fall to the default case, with
                    // no counter change and no message, while markTiles and queueEvent still
                    // run.
                    scriptBytes[script][pos++] = -1;
                    markTiles();
                    queueEvent(scriptBytes[script][0], scriptBytes[script][1]);
                    break;
                }
            case 30:
                {
                    int textId = scriptBytes[script][pos++] & 0xff;
                    int high = scriptBytes[script][pos++] & 0xff;
                    // Unlike in commands 1 and 27, 0xFFFF is kept here as 65535.
                    bannerTime = high << 8 | scriptBytes[script][pos++] & 0xff;
                    banner = new ListItem(StringResources.text(textId), Menu.screenWidth - 16, 2);
                    break;
                }
            case 32:
                {
                    byte which;
                    if ((which = scriptBytes[script][pos++]) == 0) {
                        heroEnabled[0] = false;
                        break;
                    }
                    if (which == 1) {
                        heroEnabled[1] = false;
                        break;
                    }
                    if (which == 2) {
                        heroEnabled[0] = true;
                        break;
                    }
                    if (which == 3) {
                        heroEnabled[1] = true;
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
        triggered = new boolean[count];
        for (int index = 0; index < count; index++) {
            int size = 7;
            // Each command takes its opcode byte plus readCodeLength argument bytes.
            byte commands = data[offset + 6];
            for (int command = 0; command < commands; command++) {
                size += readCodeLength(data, offset + size) + 1;
            }
            scriptBytes[index] = new byte[size];
            for (int copy = 0; copy < size; copy++) {
                scriptBytes[index][copy] = data[offset + copy];
            }
            triggered[index] = false;
            // Byte 7 is the first opcode and byte 8 its object, so a script that begins with
            // command 12 starts done when that object's state is positive. objectData must be
            // loaded before this runs.
            if (scriptBytes[index][7] == 12) {
                if (objectData[2][scriptBytes[index][8]] > 0) {
                    triggered[index] = true;
                } else {
                    triggered[index] = false;
                }
            }
            offset += size;
        }
        // Returns the offset just past the last script.
        return offset;
    }


    /**
     * This works in two passes: count rows per kind, then fill arrays of row numbers. Rows are
     * stored as bytes and read back with & 0xFF, so only rows 0 to 255 fit. Kind 16 goes to
     * timerRows, kinds 10 and 26 to triggerRows, kind 19 to switchRows, and kinds 12, 29, 10 and 19 to
     * kindRows, so one row can sit in two lists. An empty list stays null, and its count of 0
     * keeps every loop off it.
     */
    private static void buildTypeIndexes() {
        int triggerTotal = 0;
        int timerTotal = 0;
        int switchTotal = 0;
        int kindTotal = 0;
        for (int row = 0; row < recordCount; ++row) {
            final byte kind;
            if ((kind = scriptBytes[row][7]) == 16) {
                ++timerTotal;
            }
            if (kind == 10 || kind == 26) {
                ++triggerTotal;
            }
            if (kind == 19) {
                ++switchTotal;
            }
            if (kind == 12 || kind == 29 || kind == 10 || kind == 19) {
                ++kindTotal;
            }
        }
        timerCount = timerTotal;
        triggerCount = triggerTotal;
        switchCount = switchTotal;
        kindCount = kindTotal;
        timerRows = null;
        triggerRows = null;
        switchRows = null;
        kindRows = null;
        if (timerTotal > 0) {
            timerRows = new byte[timerTotal];
        }
        if (triggerTotal > 0) {
            triggerRows = new byte[triggerTotal];
        }
        if (switchTotal > 0) {
            switchRows = new byte[switchTotal];
        }
        if (kindTotal > 0) {
            kindRows = new byte[kindTotal];
        }
        int triggerPos = 0;
        int timerPos = 0;
        int switchPos = 0;
        int kindPos = 0;
        for (int row = 0; row < recordCount; ++row) {
            final byte kind;
            if ((kind = scriptBytes[row][7]) == 16) {
                timerRows[timerPos++] = (byte)row;
            }
            if (kind == 10 || kind == 26) {
                triggerRows[triggerPos++] = (byte)row;
            }
            if (kind == 19) {
                switchRows[switchPos++] = (byte)row;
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
            if (((flags = GameState.scriptBytes[row][4]) & 0x2) != 0x0) {
                final byte[] rec = GameState.scriptBytes[row];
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
                            GameState.scriptBytes[row][4] &= 0xFFFFFFFD;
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
            if ((GameState.scriptBytes[row][4] & 0x2) != 0x0) {
                final int state = getTileAttr(GameState.scriptBytes[row][0], GameState.scriptBytes[row][1]);
                // This fires only on a change: from triggered to state <= 0, or from untriggered
                // to state != 0. An unchanged cell does nothing.
                if ((!GameState.triggered[row] || state <= 0) && (GameState.triggered[row] || state != 0)) {
                    if (state == 0) {
                        GameState.triggered[row] = false;
                    }
                    else {
                        GameState.triggered[row] = true;
                    }
                    final byte x = GameState.scriptBytes[row][8];
                    final byte y = GameState.scriptBytes[row][9];
                    int tile;
                    // Byte 10 picks the tile pair: 0 gives 75 when empty and 76 when occupied,
                    // anything else gives 78 and 77.
                    if (GameState.scriptBytes[row][10] == 0) {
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
                    queueEvent(GameState.scriptBytes[row][0], GameState.scriptBytes[row][1]);
                    queueEvent(x, y);
                    pushStack(row, (byte)(-1));
                }
            }
        }
    }


    private static void updateTriggers() {
        for (int i = 0; i < triggerCount; ++i) {
            final int row = (GameState.triggerRows[i] & 0xFF);
            byte flags;
            if (((flags = GameState.scriptBytes[row][4]) & 0x2) != 0x0) {
                final byte[] rec;
                final byte x0 = (rec = GameState.scriptBytes[row])[0];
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
                    for (int j = 0; j < GameState.itemCount; ++j) {
                        if (GameState.itemState[j] == 0) {
                            // Bullet positions are 8.8 fixed-point pixels. Dividing by 12 and
                            // shifting by 8 gives the 12-pixel cell, e.g. 9216 / 12 = 768, and 768
                            // >> 8 = 3.
                            final int bx = GameState.itemPosX[j] / 12 >> 8;
                            final int by = GameState.itemPosY[j] / 12 >> 8;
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
                    // cell holds a gem, or an object other than the two in carriedObject.
                    if ((active = findObject(tx, ty, -1)) >= 0 && GameState.carriedObject[0] != active && GameState.carriedObject[1] != active) {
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
                        if (GameState.endType == 0) {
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
                        // A player standing on the restored cell gets deathKind set to tileDeath
                        // and lives zeroed.
                        for (int j = 0; j < 2; ++j) {
                            if (GameState.cellX[j] == tx && GameState.cellY[j] == ty) {
                                GameState.deathKind[j] = GameState.tileDeath;
                                GameState.lives[j] = 0;
                                GameState.redrawFrames = 1;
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
     * The level finishes only when every active triggerRows row other than kind 10 is triggered. With
     * no such rows it finishes at once.
     */
    private static void checkLevelComplete() {
        for (int i = 0; i < triggerCount; ++i) {
            final int row = (GameState.triggerRows[i] & 0xFF);
            byte flags;
            byte kind;
            if (((flags = GameState.scriptBytes[row][4]) & 0x2) != 0x0 && (kind = GameState.scriptBytes[row][7]) != 10 && !GameState.triggered[row]) {
                return;
            }
        }
        finishLevel(33);
    }


    private static boolean applyAreaAt(final int x, final int y, final int dir, final int mode, final int kind) {
        boolean changed = false;
        for (int i = 0; i < recordCount; ++i) {
            byte flags;
            byte recordKind;
            // This matches active scriptBytes other than kinds 10, 19 and 16, and kind < 0 matches any
            // kind. Mode 1 needs flag bit 0x40; any other mode needs bit 0 of byte 5.
            if (((flags = GameState.scriptBytes[i][4]) & 0x2) != 0x0 && (recordKind = GameState.scriptBytes[i][7]) != 10 && recordKind != 19 && recordKind != 16 && (kind < 0 || kind == recordKind) && (mode == 1 ? (flags & 0x40) != 0x0 : (GameState.scriptBytes[i][5] & 0x1) != 0x0)) {
                final byte areaX = GameState.scriptBytes[i][0];
                final byte areaY = GameState.scriptBytes[i][1];
                final byte w = GameState.scriptBytes[i][2];
                final byte h = GameState.scriptBytes[i][3];
                // The area is inclusive, so x runs from areaX to areaX + w - 1. dir <= 0 ignores
                // direction; otherwise dirMasks[dir - 1] is tested against the flags. Every
                // matching record is pushed, not only the first.
                if (x >= areaX && y >= areaY && x <= areaX + w - 1 && y <= areaY + h - 1 && (dir <= 0 || (flags & GameState.dirMasks[dir - 1]) != 0x0)) {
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
        lines[n++] = GameState.labelNames[rank];
        lines[n++] = StringResources.text(GameState.rankTextIds[rank]);
        lines[n++] = timeText;
        lines[n++] = new StringBuffer().append("").append(lostCount).toString();
        lines[n++] = new StringBuffer().append("").append(unitsDestroyed).toString();
        // The summary page and page 97 are always added. Lower ranks add more pages, so rank 0
        // gets all five extras and rank 5 gets none.
        addTextPage(84, lines, -1);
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
        final int value = GameState.levelRecords[GameState.levelOrder[i]];
        int par;
        // parMoves and levelOrder are parallel arrays of 18 entries. A threshold below 10 is
        // unrated and scores 5. Every rated threshold is at least 10, so par / 10 is never zero.
        if ((par = GameState.parMoves[i]) < 10) {
            return 5;
        }
        if (value < par) {
            return 0;
        }
        int stars;
        // A value at the threshold earns one star, plus one per tenth of the threshold above it,
        // capped at 5. Example: threshold 100 and value 130 give 30 / 10 + 1 = 4.
        if ((stars = (value - par) / (par / 10) + 1) > 5) {
            stars = 5;
        }
        return stars;
    }


    private static int averageStars() {
        int total = 0;
        int count = 0;
        for (int i = 0; i < GameState.levelOrder.length; ++i) {
            if (GameState.parMoves[i] >= 0) {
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
        for (int i = 0; i < GameState.slotUsed.length; ++i) {
            if (GameState.slotUsed[i]) {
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
                    // HUD anchor, with 3 or more meaning objectSlotX. redrawFrames is forced on every
                    // such pass.
                    GameState.redrawFrames = 1;
                    final byte kind = GameState.hintX[i];
                    y = GameState.viewHeight;
                    if (kind == 0) {
                        x = GameState.otherMarkerX;
                    }
                    else if (kind == 1) {
                        x = GameState.livesX + StringResources.frameSize(302, 2) * 2;
                    }
                    else if (kind == 2) {
                        x = GameState.itemSlotX;
                    }
                    else {
                        x = GameState.objectSlotX;
                    }
                    dir = 2;
                    mode = 1;
                    graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
                }
                int step;
                // The bounce offset rises from 0 to 10 and falls back every 1000 units of
                // frameClock, e.g. 750 gives 15, folded to 5.
                if ((step = GameState.frameClock * 1 / 50 % 20) > 10) {
                    step = 10 - (step - 10);
                }
                int dx = 0;
                int dy = 0;
                // Directions are 1 left, 2 up, 3 right and 4 down. countdownSprites is indexed by dir -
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
                    StringResources.drawFrame(px, py, GameState.countdownSprites[dir - 1], graphics);
                }
                else {
                    drawSprite(px, py, GameState.countdownSprites[dir - 1], graphics);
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
        final int padTop = StringResources.frameSize(344, 3) + 2;
        final int padBottom = StringResources.frameSize(345, 3) + 2;
        // When the items are taller than the view, the arrow sprites' heights plus 2 px each are
        // reserved above and below. The scroll range is then the overflow.
        if (totalHeight > GameState.listViewHeight) {
            GameState.listTop += padTop;
            GameState.listViewHeight -= padTop + padBottom;
            GameState.maxScroll = totalHeight - GameState.listViewHeight;
        }
        else {
            GameState.maxScroll = 0;
        }
        GameState.scrollOffset = 0;
        GameFlow.updateHud();
        GameState.hudShown = false;
        GameState.redrawFrames = 1;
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
                StringResources.drawFrame(x + (GameState.maxItemWidth >> 1) + StringResources.frameSize(344, 4) - (StringResources.frameSize(344, 2) >> 1), y + StringResources.frameSize(344, 5), 344, graphics);
            }
            if (GameState.scrollOffset < GameState.maxScroll) {
                StringResources.drawFrame(x + (GameState.maxItemWidth >> 1) + StringResources.frameSize(345, 4) - (StringResources.frameSize(345, 2) >> 1), y + GameState.listHeight - StringResources.frameSize(345, 5) - StringResources.frameSize(345, 3), 345, graphics);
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
            // highlighted when i - 1 equals selectedChoice.
            if (!plain && i > 0) {
                if (i - 1 == GameState.selectedChoice) {
                    StringResources.drawFrame(itemX, rowY - GameState.scrollOffset + 1 + (item.height >> 1), 351, graphics);
                    graphics.setColor(16777215);
                }
                else {
                    graphics.setColor(8421504);
                }
            }
            int iconW = 0;
            short iconSpriteH = 0;
            int iconDrawX = 0;
            int iconDrawY = 0;
            int savedColor = 0;
            // A black box is filled behind the icon before the item paints. Then a frame is drawn
            // around it from sprites 347 on top, 349 left, 348 bottom and 350 right.
            if (!plain && item.iconIds != null) {
                savedColor = graphics.getColor();
                final short[] ss;
                final short ox = (ss = StringResources.frames[item.iconIds[0]])[4];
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
            item.draw(graphics, itemX, rowY - GameState.scrollOffset);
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
                    final short hStep = StringResources.frames[347][2];
                    final short vStep = StringResources.frames[350][3];
                    for (int k = 0; k < iconW; k += hStep) {
                        StringResources.drawFrame(iconDrawX + k, iconDrawY, 347, graphics);
                    }
                    for (int k = 0; k < iconSpriteH; k += vStep) {
                        StringResources.drawFrame(iconDrawX, iconDrawY + k, 349, graphics);
                    }
                    for (int k = 0; k < iconW; k += hStep) {
                        StringResources.drawFrame(iconDrawX + k, iconDrawY + iconSpriteH + 2, 348, graphics);
                    }
                    for (int k = 0; k < iconSpriteH; k += vStep) {
                        StringResources.drawFrame(iconDrawX + iconW, iconDrawY + k, 350, graphics);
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
        if (GameState.pageCount > 0) {
            int i = 0;
            // A single-item menu pushes nothing. With more items, selectedChoice selects one of the
            // front entry's two argument bytes, which is pushed with its mode.
            if (GameState.menuItems.length > 1) {
                pushStack(GameState.statusBytes[GameState.selectedChoice], GameState.optionBytes[0]);
            }
            // Entries shift down by one. textPages and optionBytes use one slot per entry, while
            // statusBytes uses two.
            while (i < GameState.pageCount - 1) {
                GameState.textPages[i] = GameState.textPages[i + 1];
                GameState.statusBytes[i * 2] = GameState.statusBytes[(i + 1) * 2];
                GameState.statusBytes[i * 2 + 1] = GameState.statusBytes[(i + 1) * 2 + 1];
                GameState.optionBytes[i] = GameState.optionBytes[i + 1];
                ++i;
            }
            while (i < GameState.textPages.length) {
                GameState.textPages[i] = null;
                ++i;
            }
            --GameState.pageCount;
            // If entries remain, the next one starts scrolled to the top. Otherwise busy,
            // suspended and hudShown are restored, and the endState action runs once before being
            // reset to -1.
            if (GameState.pageCount > 0) {
                resetScroll();
                return;
            }
            GameState.busy = false;
            suspended = false;
            GameState.redrawFrames = 1;
            GameFlow.updateHud();
            GameState.hudShown = true;
            if (GameState.endState == 0) {
                setScreenMode((byte)5);
            }
            if (GameState.endState == 1) {
                resetSlots();
            }
            GameState.endState = -1;
        }
    }


    private static void resetScroll() {
        if (pageCount > 0) {
            int total = 0;
            for (int i = 0; i < textPages[0].length; i++) {
                total += textPages[0][i].height + 2;
            }
            // The trailing gap is removed and the 2 px padding added back, so the net change is
            // zero.
            total -= 2;
            total += 2;
            if (mode == 1) {
                if (total > viewHeight - 4 - 4) {
                    total = viewHeight - 4 - 4;
                }
            } else if (mode == 3 && introSprite >= 0) {
                if (total > Menu.screenHeight - 80 - 12) {
                    total = Menu.screenHeight - 80 - 12;
                }
            } else if (total > Menu.screenHeight) {
                total = Menu.screenHeight;
            }
            scrollOffset = 0;
            openMenu(textPages[0], total);
            busy = true;
            suspended = true;
            heldKeys = 0;
        }
    }


    private static void addTextPage(int id, String[] texts, int arg) {
        String text;
        if (texts == null) {
            text = StringResources.text(id);
        } else {
            text = StringResources.format(id, texts);
        }
        ListItem[] items = new ListItem[1];
        if (arg >= 0) {
            items[0] = new ListItem(text, Menu.screenWidth - 16, 0, arg);
        } else {
            items[0] = new ListItem(text, Menu.screenWidth - 16, 2);
        }
        textPages[pageCount] = items;
        // Once the array is full, pageCount stops growing and later pages overwrite the last slot.
        if (pageCount < textPages.length - 1) {
            pageCount++;
        }
    }


    // find slot & write setup data
    private static void spawnUnit(byte col, byte row, byte kind, byte range) {
        int idx;
        // Only 16 slots exist; when all are taken the spawn is silently dropped.
        for (idx = 0; idx < 16 && unitState[idx] != 0; idx++) {
        }
        if (idx == 16) {
            return;
        }
        unitDir[idx] = kind;
        // Positions are 8.8 fixed point with 12 px cells; column 3 is 36 px, stored as 9216.
        unitX[idx] = col * 12 << 8;
        unitY[idx] = row * 12 << 8;
        animTime[idx] = 0;
        exposureTimer[idx] = 1000;
        // With no range the unit starts in state 4 and chooses its own first move on the next
        // update.
        if (range <= 0) {
            unitState[idx] = 4;
            return;
        }
        unitState[idx] = 2;
        startCol[idx] = col;
        startRow[idx] = row;
        int dx = 0;
        int dy = 0;
        // Direction codes, shared with planUnitMove and the moving state: 1 right, 2 down, 3 left,
        // 4 up. They also index the frame tables as kind - 1.
        if (kind == 3) {
            dx = -1;
        } else if (kind == 1) {
            dx = 1;
        } else if (kind == 4) {
            dy = -1;
        } else if (kind == 2) {
            dy = 1;
        }
        targetCol[idx] = (byte) (col + dx * range);
        targetRow[idx] = (byte) (row + dy * range);
    }


    private static void clearUnits() {
        for (int i = 0; i < 16; i++) {
            unitState[i] = 0;
        }
    }


    private static void drawUnit(Graphics graphics, int slot) {
        int attr = getTileAttr((unitX[slot] >> 8) / 12, (unitY[slot] >> 8) / 12);
        short frame = -1;
        if (unitState[slot] == 3) {
            if (attr > 0) {
                int idx;
                // Each death frame lasts 200 ms and the last one is held. Nothing is drawn for a
                // dying unit on a tile with attribute 0.
                if ((idx = stateTimer[slot] / 200) > deathFrames.length - 1) {
                    idx = deathFrames.length - 1;
                }
                frame = deathFrames[idx];
            }
        } else if (attr == 0) {
            short[] frames = idleFrames[unitDir[slot] - 1];
            frame = frames[(animTime[slot] / 300) % frames.length];
        } else {
            short[] frames = activeFrames[unitDir[slot] - 1];
            frame = frames[(animTime[slot] / 200) % frames.length];
        }
        // The world position is turned into screen space by subtracting the cameraPos centre and
        // adding half the view.
        if (frame >= 0) {
            StringResources.drawFrame(
                    ((unitX[slot] >> 8) - cameraPos[0]) + (Menu.screenWidth >> 1),
                    ((unitY[slot] >> 8) - cameraPos[1]) + (viewHeight >> 1),
                    frame, graphics);
        }
    }


    private static void updateUnits(int elapsed) {
        // loop unit slots
        for (int i = 0; i < 16; i++) {
            byte st;
            if ((st = unitState[i]) != 0) {
                int attrAt = getTileAttr((unitX[i] >> 8) / 12, (unitY[i] >> 8) / 12);
                if (st != 3) {
                    if (attrAt > 0) {
                        // A unit survives 1000 ms in a row on such a tile; stepping onto attribute
                        // 0 refills the timer.
                        exposureTimer[i] -= elapsed;
                        if (exposureTimer[i] <= 0) {
                            unitState[i] = 3;
                            stateTimer[i] = 0;
                            unitsDestroyed++;
                            st = 3;
                            spawnDirectedBurst(0, 80, unitX[i] >> 8, unitY[i] >> 8, 15, 12, 0, 360, 600, 200);
                        }
                    } else {
                        exposureTimer[i] = 1000;
                    }
                }
                // Idle or deciding units standing on a tile with attribute above 0 try to step
                // away at once.
                if ((st == 1 || st == 4) && attrAt > 0) {
                    planUnitMove(i);
                }
                if (unitState[i] == 4) {
                    // Each branch draws a fresh random number, so the odds are 10% to free the
                    // slot, 63% (0.9 × 0.7) to wait and 27% to plan a move.
                    if ((nextRandom() >>> 1) % 100 < 10) {
                        unitState[i] = 0;
                    } else if ((nextRandom() >>> 1) % 100 < 70) {
                        unitState[i] = 1;
                        stateTimer[i] = ((nextRandom() >>> 1) % 1500) + 1500;
                    } else {
                        // If no neighbour qualifies, planUnitMove leaves the state at 4 and the
                        // roll is repeated next update.
                        planUnitMove(i);
                    }
                }
                animTime[i] = animTime[i] + elapsed;
                switch (unitState[i]) {
                    case 3:
                        stateTimer[i] += elapsed;
                        if (stateTimer[i] >= 1000) {
                            unitState[i] = 0;
                        }
                        break;
                    case 2: {
                        int moveX = 0;
                        int moveY = 0;
                        if (targetCol[i] > startCol[i]) {
                            unitDir[i] = 1;
                            moveX = 1;
                        } else if (targetCol[i] < startCol[i]) {
                            unitDir[i] = 3;
                            moveX = -1;
                        } else if (targetRow[i] > startRow[i]) {
                            unitDir[i] = 2;
                            moveY = 1;
                        } else if (targetRow[i] < startRow[i]) {
                            unitDir[i] = 4;
                            moveY = -1;
                        }
                        // Moves one 12 px cell per 200 ms in 8.8 fixed point; with elapsed 50 the
                        // step is 3072 * 50 / 200 = 768, which is 3 px.
                        int stepX = ((moveX * 12) << 8) * elapsed / 200;
                        int stepY = ((moveY * 12) << 8) * elapsed / 200;
                        int newX = unitX[i] + stepX;
                        int newY = unitY[i] + stepY;
                        int goalX = (targetCol[i] * 12) << 8;
                        int goalY = (targetRow[i] * 12) << 8;
                        // Snaps to the goal once the new position reaches or passes it on both
                        // axes. The axis that is not moving passes only if it already sits exactly
                        // on the goal.
                        if (((unitX[i] <= goalX && newX >= goalX) || (unitX[i] >= goalX && newX <= goalX))// x inbetween
                                && ((unitY[i] <= goalY && newY >= goalY) || (unitY[i] >= goalY && newY <= goalY))) {
                            unitX[i] = goalX;
                            unitY[i] = goalY;
                            unitState[i] = 4;
                        } else {
                            unitX[i] = newX;
                            unitY[i] = newY;
                        }
                        break;
                    }
                    case 1:
                        stateTimer[i] -= elapsed;
                        if (stateTimer[i] <= 0) {
                            unitState[i] = 4;
                        }
                        break;
                }
            }
        }
        // once per second, maybe spawn a new unit on a free cell
        if ((frameClock / 1000) != ((frameClock - elapsed) / 1000) && currentLevel != 13) {
            if (((nextRandom() >>> 1) % 40) < 40) {
                byte col = (byte) ((nextRandom() >>> 1) % mapWidth);
                byte row = (byte) ((nextRandom() >>> 1) % mapHeight);
                int dist;
                // Spawns only on cells with attribute 0, tile index below 8 and no gem; range 0
                // starts it in state 4.
                if (getTileAttr(col, row) == 0
                        && (dist = getTileIndex(col, row)) < 8
                        && findGem(col, row) < 0) {
                    spawnUnit(col, row, (byte) (1 + (nextRandom() >>> 1) % 4), (byte) 0);
                }
            }
        }
    }


    // pick the free neighbouring cell with the lowest tile attribute
    private static void planUnitMove(int slot) {
        byte col = (byte) ((unitX[slot] >> 8) / 12);
        byte row = (byte) ((unitY[slot] >> 8) / 12);
        int r = nextRandom() >>> 1;
        // 10 is an exclusive cap: only neighbours with attribute below 10 are taken, and if none
        // is found the state is left unchanged.
        int bestDist = 10;
        int bestDx = 0;
        int bestDy = 0;
        for (int k = 0; k < 4; k++) {
            // The random start rotates the order of directions. The strict < keeps the first of
            // equal candidates, so ties are broken at random.
            int dir = 1 + ((r + k) % 4);
            int dx = 0;
            int dy = 0;
            if (dir == 3) {
                dx = -1;
            } else if (dir == 1) {
                dx = 1;
            } else if (dir == 4) {
                dy = -1;
            } else if (dir == 2) {
                dy = 1;
            }
            byte nc = (byte) (col + dx);
            byte nr = (byte) (row + dy);
            int attr;
            if (!isBlocked(nc, nr)
                    && findUnitAt(nc, nr) < 0
                    && (attr = getTileAttr(nc, nr)) < bestDist) {
                bestDx = dx;
                bestDy = dy;
                bestDist = attr;
            }
        }
        if (bestDist < 10) {
            unitState[slot] = 2;
            targetCol[slot] = (byte) (col + bestDx);
            targetRow[slot] = (byte) (row + bestDy);
            startCol[slot] = col;
            startRow[slot] = row;
        }
    }


    /**
     * Counts both the start and target cell of every live slot as taken, so cells on a path are
     * reserved. Off-map cells report free, so bounds must come from isBlocked.
     */
    private static int findUnitAt(int x, int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return -1;
        }
        for (int s = 0; s < 16; s++) {
            if (unitState[s] != 0) {
                if (targetCol[s] == x && targetRow[s] == y) {
                    return s;
                }
                if (startCol[s] == x && startRow[s] == y) {
                    return s;
                }
            }
        }
        return -1;
    }


    private static void runLevelScript(int dt) {
        // Script steps wait until every queued text page is dismissed.
        if (pageCount > 0) {
            return;
        }
        int textId = -1;
        int skip = 0;
        if (sceneIndex == 8) {
            if (introStep == 0) {
                textId = 189;
            } else if (introStep == 1) {
                // These grade thresholds must match the ones in drawIntro, which picks the overlay
                // frame.
                if (secretsFound < 2) {
                    textId = 195;
                } else if (secretsFound < 3) {
                    textId = 194;
                } else if (secretsFound < 4) {
                    textId = 197;
                } else {
                    textId = 193;
                }
                introSprite = 369;
            } else {
                skip = 1;
            }
        }
        if (sceneIndex == 9) {
            if (introStep == 0) {
                // These count thresholds must match the ones in drawIntro.
                if (bonusesFound < 8) {
                    textId = 203;
                } else if (bonusesFound < 15) {
                    textId = 191;
                } else if (bonusesFound < 20) {
                    textId = 192;
                } else {
                    textId = 190;
                }
                introSprite = 374;
            } else {
                skip = 1;
            }
        }
        if (sceneIndex == 10) {
            if (introStep == 0) {
                textId = 198;
                introSprite = 391;
            } else {
                skip = 1;
            }
        }
        // Levels 8 to 10 advance to the next level once their steps run out, restarting at step 0.
        if (sceneIndex >= 8 && skip == 1) {
            introVisible = false;
            introSprite = -1;
            sceneIndex++;
            introStep = 0;
            enterScreen(32, (byte) 3);
            return;
        }
        if (sceneIndex == 11) {
            if (introStep == 0) {
                textId = 199;
                introSprite = 396;
            } else if (introStep == 1) {
                textId = 200;
                introSprite = 396;
            } else if (introStep == 2) {
                textId = 201;
                introSprite = 396;
            } else if (introStep == 3) {
                introSprite = -1;
                addTextPage(202, null, -1);
                addTextPage(196, null, -1);
            } else if (introStep == 4) {
                showStats();
                if (autoAdvance) {
                    addTextPage(96, null, -1);
                }
            } else {
                GameFlow.gamePrepared = false;
                currentLevel = 33;
                mode = 0;
                state = 4;
                loadedLevel = -1;
                WorkerThread.enqueueCommand(26, null);
                WorkerThread.enqueueCommand(13, null);
            }
        }
        if (sceneIndex >= 8) {
            if (textId >= 0) {
                addTextPage(textId, null, -1);
            }
            introStep++;
        }
        if (sceneIndex < 8) {
            // scripts hold pairs of (sprite, text id)
            int[] script = levelScripts[sceneIndex];
            if (pageCount > 0) {
                return;
            }
            // When the script is used up, the stored next screen is entered and then cleared to
            // -1.
            if (introStep << 1 == script.length) {
                enterScreen(nextScreen, (byte) 1);
                nextScreen = -1;
                return;
            }
            // Entries with no sprite and a text of at most one character are skipped, so no empty
            // page is shown.
            while ((introStep << 1) < script.length) {
                introSprite = script[introStep << 1];
                textId = script[(introStep << 1) + 1];
                introStep++;
                if (introSprite < 0 && StringResources.text(textId).length() <= 1) {
                    textId = -1;
                } else {
                    break;
                }
            }
            if (textId >= 0) {
                addTextPage(textId, null, -1);
            }
        }
    }


    private static void drawIntro(Graphics graphics) {
        graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Menu.screenWidth, Menu.screenHeight);
        if (introVisible && introSprite >= 0) {
            StringResources.drawFrame(Menu.screenWidth / 2, 0, introSprite, graphics);
            int offset = 0;
            if (introSprite == 369) {
                int frame;
                if (secretsFound < 2) {
                    frame = 370;
                } else if (secretsFound < 3) {
                    frame = 371;
                } else if (secretsFound < 4) {
                    frame = 372;
                } else {
                    frame = 373;
                }
                StringResources.drawFrame(Menu.screenWidth / 2, 0, frame, graphics);
            } else if (introSprite == 374) {
                if (bonusesFound < 8) {
                    drawFrames(fewBonusFrames, graphics);
                } else if (bonusesFound < 15) {
                    drawFrames(someBonusFrames, graphics);
                } else if (bonusesFound < 20) {
                    drawFrames(manyBonusFrames, graphics);
                } else {
                    drawFrames(allBonusFrames, graphics);
                }
            }
        }
    }


    private static void drawFrames(short[] frameIds, Graphics graphics) {
        for (int i = 0; i < frameIds.length; i++) {
            StringResources.drawFrame(Menu.screenWidth / 2, 0, frameIds[i], graphics);
        }
    }


    private static void queueEvent(int kind, int arg) {
        // A full queue drops the event silently; kind and arg are cut to bytes.
        if (eventCount == eventCols.length) {
            return;
        }
        eventCols[eventCount] = (byte) kind;
        eventRows[eventCount++] = (byte) arg;
        dirty = true;
    }


    private static boolean updateCamera(int dt) {
        if (cameraLocked) {
            return false;
        }
        // The clamp stops a long frame gap from making the glide jump.
        if (dt > 200) {
            dt = 200;
        }
        cameraPos[2] = cameraPos[0];
        cameraPos[3] = cameraPos[1];
        int halfW = Menu.screenWidth - 0 >> 1;
        int halfH = viewHeight - 0 >> 1;
        int tx;
        int ty;
        if (cameraFree) {
            tx = cameraPos[0];
            ty = cameraPos[1];
            // In free mode heldKeys is read as direction bits: 4 left, 8 right, 1 up, 2 down,
            // each moving one 12 px cell.
            if ((heldKeys & 4) != 0) {
                tx -= 12;
            } else if ((heldKeys & 8) != 0) {
                tx += 12;
            }
            if ((heldKeys & 1) != 0) {
                ty -= 12;
            } else if ((heldKeys & 2) != 0) {
                ty += 12;
            }
        } else {
            if (cameraTarget == 0) {
                tx = heroPixelX[0];
                // The - 6 aims at the middle of the 12 px cell above the height.
                ty = heroPixelY[0] - 6;
            } else if (cameraTarget == 1) {
                tx = heroPixelX[1];
                ty = heroPixelY[1] - 6;
            } else if (cameraTarget == 3) {
                tx = heroPixelX[activeHero];
                ty = heroPixelY[activeHero] - 6;
            } else {
                tx = freeCamX;
                ty = freeCamY;
            }
            if (letterboxHeight != 0 && letterboxStyle == 0) {
                ty -= hudHeight >> 1;
            }
            if (animating) {
                ty -= 12;
            }
        }
        // Keeps the view inside the map; the 6 px slack lets the left and top edge cells show in
        // full.
        if (tx < halfW - 6) {
            tx = halfW - 6;
        } else if (tx > mapWidth * 12 - halfW) {
            tx = (mapWidth * 12) - halfW;
        }
        if (ty < halfH - 6) {
            ty = halfH - 6;
        } else if (ty > mapHeight * 12 - halfH) {
            ty = (mapHeight * 12) - halfH;
        }
        int moveNeeded = 0;
        if (cameraFree) {
            moveNeeded = 1;
        } else {
            // Mode 0 always glides; mode 1 skips the glide and snaps straight to the target.
            if (cameraMode == 0) {
                moveNeeded = 1;
            }
            if (cameraMode == 2) {
                if (!glideHeld) {
                    moveNeeded = 1;
                } else {
                    // Once arrived, the cameraPos holds still. It resumes gliding after 5000 ms, or
                    // when the target is more than 40 px (1600 = 40 squared) from the held point.
                    if (tx == (glideX >> 8) && ty == (glideY >> 8)) {
                        glideHoldTimer = 5000;
                        return false;
                    }
                    glideHoldTimer -= dt;
                    if (glideHoldTimer <= 0) {
                        glideHeld = false;
                        moveNeeded = 1;
                    } else {
                        int dxc = (glideX >> 8) - heroPixelX[activeHero];
                        int dyc = (glideY >> 8) - heroPixelY[activeHero];
                        if (((dxc * dxc) + (dyc * dyc)) > 1600) {
                            glideHeld = false;
                            moveNeeded = 1;
                        }
                    }
                }
                if (moveNeeded == 0) {
                    return false;
                }
            }
        }
        if (moveNeeded == 1) {
            // glide towards the target in 8.8 fixed point without overshooting it
            int curX = glideX;
            int curY = glideY;
            int dx = (tx - (curX >> 8)) << 4;
            int dy = (ty - (curY >> 8)) << 4;
            int dist;
            // The dist floor of 1 avoids a division by zero when already at the target.
            if ((dist = isqrt((dx * dx) + (dy * dy))) < 1) {
                dist = 1;
            }
            // Moves 20 * dt / 256 px along the unit direction; dt 64 gives 1280, which is 5 px.
            // The dt clamp and this division keep the products well inside int range.
            int nx = ((dx * dt * 20) / dist) + curX;
            int ny = ((dy * dt * 20) / dist) + curY;
            if (dx < 0) {
                if ((nx >> 8) < tx) {
                    nx = tx << 8;
                }
            } else if (dx > 0) {
                if ((nx >> 8) > tx) {
                    nx = tx << 8;
                }
            }
            if (dy < 0) {
                if ((ny >> 8) < ty) {
                    ny = ty << 8;
                }
            } else if (dy > 0) {
                if ((ny >> 8) > ty) {
                    ny = ty << 8;
                }
            }
            // This compares the position from before this step, so the hold starts one frame after
            // arrival.
            if (tx == (glideX >> 8) && ty == (glideY >> 8)) {
                glideHeld = true;
                glideHoldTimer = 5000;
            }
            glideX = nx;
            glideY = ny;
            tx = nx >> 8;
            ty = ny >> 8;
        }
        // A map narrower or shorter than the view is centred instead of followed.
        if ((mapWidth * 12) < (halfW << 1)) {
            cameraPos[0] = (mapWidth * 12) >> 1;
        } else {
            cameraPos[0] = tx;
        }
        if ((mapHeight * 12) < (halfH << 1)) {
            cameraPos[1] = (mapHeight * 12) >> 1;
        } else {
            cameraPos[1] = ty;
        }
        // Returns true only when the centre moved, comparing against the values saved at the top.
        if (cameraPos[0] == cameraPos[2] && cameraPos[1] == cameraPos[3]) {
            return false;
        }
        return true;
    }


    private static boolean isOnScreen(int x, int y) {
        // The 20 px margin lets sprites that partly overlap the edge still count as visible.
        if (x < -20 || y < -20
                || x > (Menu.screenWidth - 0) + 20
                || y > viewHeight + 20) {
            return false;
        } else {
            return true;
        }
    }


    private static void setMarker(int index, boolean value) {
        // A negative index sets every flag.
        if (index < 0) {
            for (int i = 0; i < blinking.length; i++) {
                blinking[i] = value;
            }
        } else {
            blinking[index] = value;
        }
    }


    private static void fillShape(int x, int y, byte[][] shapes, Graphics g) {
        byte minX = 0;
        byte maxX = 0;
        byte minY = 0;
        byte maxY = 0;
        for (int s = 0; s < shapes.length; s++) {
            if (shapes[s][0] == 0) {
                byte[] pts = shapes[s];
                for (int p = 1; p < pts.length; p += 2) {
                    // Only polyline shapes count. The box starts at 0, so it always includes the
                    // shape origin.
                    if (minX > pts[p]) {
                        minX = pts[p];
                    }
                    if (maxX < pts[p]) {
                        maxX = pts[p];
                    }
                    if (minY > pts[p + 1]) {
                        minY = pts[p + 1];
                    }
                    if (maxY < pts[p + 1]) {
                        maxY = pts[p + 1];
                    }
                }
            }
        }
        // Points are scaled by 190/256; a coordinate of 100 becomes 74.
        int left = (minX * 190) >> 8;
        int right = (maxX * 190) >> 8;
        int top = (minY * 190) >> 8;
        int bottom = (maxY * 190) >> 8;
        g.setColor(0);
        g.fillRect(x + left, y + top, right - left, bottom - top);
    }


    // shape kind 0 is a polyline, kind 1 a circle (centre, radius)
    private static void drawOutline(int x, int y, byte[][] shapes, Graphics g) {
        g.setColor(0xFFFFFF);
        for (int s = 0; s < shapes.length; s++) {
            byte[] pts = shapes[s];
            byte kind;
            if ((kind = shapes[s][0]) == 0) {
                // Draws one segment between each pair of consecutive x,y points that follow the
                // kind byte.
                for (int p = 1; p < pts.length - 2; p += 2) {
                    g.drawLine(x + ((pts[p + 0] * 190) >> 8), y + ((pts[p + 1] * 190) >> 8),
                            x + ((pts[p + 2] * 190) >> 8), y + ((pts[p + 3] * 190) >> 8));
                }
            } else if (kind == (byte) 1) {
                int cx = (pts[1] * 190) >> 8;
                int cy = (pts[2] * 190) >> 8;
                int r = (pts[3] * 190) >> 8;
                g.drawArc(x + cx - r, y + cy - r, r << 1, r << 1, 0, 360);
            }
        }
    }


	private static void drawButtons(int x, int y, byte[][] shapes, byte[][] buttons, Graphics graphics)
	{
		graphics.getFont().getHeight();
		for (int i = 0; i < buttons.length; i++)
		{
			byte[] button = buttons[i];
			byte shape = button[0];
			// Button layout is scaled by 190/256, e.g. 100 becomes 74.
			int bx = x + (button[1] * 190 >> 8);
			int by = y + (button[2] * 190 >> 8);
			int bw = shapes[shape][0] * 190 >> 8;
			int bh = shapes[shape][1] * 190 >> 8;
			if (!blinking[i])
			{
				if (shapes[shape][2] == 0)
					continue;
				graphics.setColor(2236962);
			} else
			{
				// Highlighted buttons blink
				if (frameClock % 1100 < 400)
				{
					if (shapes[shape][2] == 0)
						continue;
					graphics.setColor(2236962);
				} else
				{
					graphics.setColor(16770048);
				}
			}
			graphics.fillRect(bx, by, bw, bh);
			if (shapes[shape][2] != 0)
			{
				graphics.setColor(16777215);
				graphics.drawRect(bx, by, bw, bh);
			}
			if (itemIcons[i] >= 0)
			{
				drawSprite(bx + (bw >> 1), by + (bh >> 1), itemIcons[i], graphics);
			}
		}
	}


	private static void updatePong(int dt)
	{
		if (resetPending)
		{
			resetPending = false;
			// Both paddles and the first ball start at the court's vertical middle.
			playerPaddleY = (courtBottom - courtTop >> 1) + courtTop << 8;
			cpuPaddleY = (courtBottom - courtTop >> 1) + courtTop << 8;
			paddleSize = 25;
			for (int i = 0; i < 10; i++)
			{
				ballActive[i] = false;
			}
			ballActive[0] = true;
			ballY[0] = playerPaddleY;
			ballX[0] = Menu.screenWidth >> 1 << 8;
			ballBounces[0] = 0;
			randomizeBallVelocity(0);
			score = 0;
			elapsed = 0;
			particleCount = 0;
			for (int i = 0; i < 128; i++)
			{
				// Life -1 marks a free particle slot.
				particleLife[i] = -1;
			}
		}
		if (!running)
			return;
		if (pongPaused)
			return;
		elapsed += dt;
		// The game speeds up over time
		int step = dt + (elapsed >> 15);
		int capped = elapsed;
		if (capped > 140000)
		{
			capped = 140000;
		}
		// Paddle shrinks linearly from 25 to 12 px over 140 s, e.g. 70 s gives 25 - 6 = 19.
		paddleSize = 25 - 13 * capped / 140000;
		movePlayerPaddle(step);
		moveCpuPaddle(step);
		moveBalls(step);
		spawnBalls(step);
		updateParticles(step);
		checkBalls();
		if (score > bestScore)
		{
			bestScore = score;
		}
	}


	private static void spawnBall(int index)
	{
		// Needs a screen wider than 80 px and courtBottom above courtTop, or the modulus is zero;
		// x lands in 40..screenWidth-41.
		int x = (nextRandom() >>> 1) % (Menu.screenWidth - 80) + 40;
		int y = (nextRandom() >>> 1) % (courtBottom - courtTop) + courtTop;
		ballActive[index] = true;
		ballX[index] = x << 8;
		ballY[index] = y << 8;
		// Spawned balls rest with zero velocity until no moving ball is left.
		ballVelX[index] = 0;
		ballVelY[index] = 0;
		ballBounces[index] = 0;
	}


	private static void spawnBalls(int dt)
	{
		// Counts the 1200 ms boundaries frameClock crossed during this step, e.g. 2300 to 2500 gives
		// one tick.
		int ticks = frameClock / 1200 - (frameClock - dt) / 1200;
		if (revolutionMode)
		{
			ticks = 1;
		}
		for (int t = 0; t < ticks; t++)
		{
			// Each tick spawns with chance 21 in 101; revolution mode tries every update.
			if (revolutionMode || (nextRandom() >>> 1) % 101 <= 20)
			{
				int free = -1;
				for (int i = 0; i < 10; i++)
				{
					if (!ballActive[i])
					{
						free = i;
						break;
					}
				}
				if (free == -1)
					return;
				spawnBall(free);
			}
		}
	}


	private static void randomizeBallVelocity(int index)
	{
		int vx = 0;
		int vy = 0;
		// Retries until the horizontal speed magnitude is at least 8, so every launched ball
		// crosses the court; the vertical speed may be zero.
		while (Math.abs(vx) < 8)
		{
			vx = nextRandom() % 14;
			vy = nextRandom() % 14;
		}
		ballVelX[index] = vx << 8;
		ballVelY[index] = vy << 8;
	}


	private static void checkBalls()
	{
		// Balls past the computer's paddle score
		for (int i = 0; i < 10; i++)
		{
			if (ballActive[i] && (ballVelX[i] != 0 || ballVelY[i] != 0) && ballX[i] > Menu.screenWidth << 8)
			{
				ballActive[i] = false;
				// Only a ball with exactly 384 bounces is worth 30 points.
				if (ballBounces[i] == 384)
				{
					score += 30;
				} else
				{
					score += 10;
				}
			}
		}
		boolean lostBall = false;
		for (int i = 0; i < 10; i++)
		{
			// A ball counts as lost 8 px past the left edge while still moving left; only
			// revolution mode deducts points.
			if (ballActive[i] && ballX[i] < -2048 && ballVelX[i] < 0)
			{
				ballActive[i] = false;
				lostBall = true;
				if (revolutionMode)
				{
					if (ballBounces[i] == 384)
					{
						score -= 30;
					} else
					{
						score -= 10;
					}
				}
			}
		}
		int moving = 0;
		int resting = 0;
		for (int i = 0; i < 10; i++)
		{
			// Resting counts every slot with zero velocity, active or not.
			if (ballVelX[i] == 0 && ballVelY[i] == 0)
			{
				resting++;
			} else if (ballActive[i])
			{
				moving++;
			}
		}
		// The game ends only when a ball was lost and no moving ball remains.
		if (lostBall && moving == 0)
		{
			running = false;
			gameOver = true;
			return;
		}
		if (moving == 0)
		{
			if (resting == 0)
			{
				int count = 7;
				if (revolutionMode)
				{
					count = 10;
				}
				for (int i = 0; i < count; i++)
				{
					spawnBall(i);
				}
			}
			// With nothing moving, all slots are launched together, including resting spawned
			// balls.
			for (int i = 0; i < 10; i++)
			{
				randomizeBallVelocity(i);
			}
		}
	}


	private static void movePlayerPaddle(int dt)
	{
		int direction = 0;
		// Up wins when both direction bits are held.
		if ((heldKeys & 1) != 0)
		{
			direction = -1;
		} else if ((heldKeys & 2) != 0)
		{
			direction = 1;
		}
		if (revolutionMode)
		{
			dt += dt >> 1;
		}
		playerPaddleY += direction * dt * 15;
		// Paddles may overhang the court by 2 px at either end.
		if (playerPaddleY < courtTop + (paddleSize >> 1) - 2 << 8)
		{
			playerPaddleY = courtTop + (paddleSize >> 1) - 2 << 8;
			return;
		}
		if (playerPaddleY > courtBottom - (paddleSize >> 1) + 2 << 8)
		{
			playerPaddleY = courtBottom - (paddleSize >> 1) + 2 << 8;
		}
	}


	private static void moveCpuPaddle(int dt)
	{
		int aimY = cpuPaddleY + (cpuAimOffset << 8);
		// Nearest ball coming towards the paddle, and nearest one going away
		int incoming = -1;
		int outgoing = -1;
		for (int i = 0; i < 10; i++)
		{
			if (ballActive[i] && (ballVelX[i] != 0 || ballVelY[i] != 0))
			{
				int incomingDist = 1000000;
				int outgoingDist = 1000000;
				// Distances of the current best candidates are recomputed each pass because the
				// choice may change during the loop.
				if (incoming >= 0)
				{
					int dx = Menu.screenWidth - 4 - (ballX[incoming] >> 8);
					int dy = aimY - ballY[incoming] >> 8;
					incomingDist = dx * dx + dy * dy;
				}
				if (outgoing >= 0)
				{
					int dx = Menu.screenWidth - 4 - (ballX[outgoing] >> 8);
					int dy = aimY - ballY[outgoing] >> 8;
					outgoingDist = dx * dx + dy * dy;
				}
				int dx = Menu.screenWidth - 4 - (ballX[i] >> 8);
				int dy = aimY - ballY[i] >> 8;
				int dist = dx * dx + dy * dy;
				if (ballVelX[i] < 0)
				{
					if (outgoingDist > dist)
					{
						outgoing = i;
					}
				} else if (incomingDist > dist)
				{
					incoming = i;
				}
			}
		}
		// With no ball approaching, the paddle follows the nearest receding ball.
		if (incoming < 0 && outgoing >= 0)
		{
			incoming = outgoing;
		}
		if (incoming < 0)
			return;
		int direction = 0;
		if (aimY < ballY[incoming])
		{
			direction = 1;
		}
		if (aimY > ballY[incoming])
		{
			direction = -1;
		}
		cpuPaddleY += direction * dt * 17;
		int newAimY = cpuPaddleY + (cpuAimOffset << 8);
		// Stops at the ball's height instead of overshooting it.
		if (direction == 1 && ballY[incoming] < newAimY || direction == -1 && ballY[incoming] > newAimY)
		{
			newAimY = ballY[incoming];
		}
		cpuPaddleY = newAimY - (cpuAimOffset << 8);
		if (cpuPaddleY < courtTop + (paddleSize >> 1) - 2 << 8)
		{
			cpuPaddleY = courtTop + (paddleSize >> 1) - 2 << 8;
			return;
		}
		if (cpuPaddleY > courtBottom - (paddleSize >> 1) + 2 << 8)
		{
			cpuPaddleY = courtBottom - (paddleSize >> 1) + 2 << 8;
		}
	}


	private static void moveBalls(int dt)
	{
		for (int i = 0; i < 10; i++)
		{
			if (ballActive[i])
			{
				int x = ballX[i];
				int y = ballY[i];
				int vx = ballVelX[i];
				int vy = ballVelY[i];
				int nx = x + (vx * dt >> 8);
				int ny = y + (vy * dt >> 8);
				boolean bounced = true;
				int bounces = 0;
				// At most 8 collisions are resolved per ball per step, so a ball caught between
				// contacts cannot loop forever.
				while (bounced && bounces < 8)
				{
					bounced = false;
					// Top wall
					if (vy < 0 && ny <= courtTop << 8)
					{
						if (segmentsIntersect(0, courtTop << 8, Menu.screenWidth << 8, courtTop << 8, x, y, nx, ny))
						{
							x = intersectX;
							y = intersectY + 1;
							ny = y - (ny - y);
						}
						vy *= -1;
						bounced = true;
					}
					// Bottom wall
					if (!bounced && vy > 0 && ny >= courtBottom << 8)
					{
						if (segmentsIntersect(0, courtBottom << 8, Menu.screenWidth << 8, courtBottom << 8, x, y, nx, ny))
						{
							x = intersectX;
							y = intersectY - 1;
							ny = y - (ny - y);
						}
						vy *= -1;
						bounced = true;
					}
					// Player paddle
					if (!bounced && vx < 0 && nx <= 1024
							&& segmentsIntersect(1024, playerPaddleY - (paddleSize >> 1 << 8) - 512, 1024,
									playerPaddleY + (paddleSize >> 1 << 8) + 768, x, y, nx, ny))
					{
						x = intersectX + 1;
						y = intersectY;
						nx = x - (nx - x);
						int reversed = vx * -1;
						bounced = true;
						// Hitting away from the paddle centre adds that offset to vy, e.g. 5 px
						// below centre adds 1280; each return also speeds the ball by 384.
						vy += y - playerPaddleY;
						vx = reversed + 384;
						score++;
					}
					// Computer paddle
					if (!bounced && vx > 0 && nx >= Menu.screenWidth - 4 << 8
							&& segmentsIntersect(Menu.screenWidth - 4 << 8, cpuPaddleY - (paddleSize >> 1 << 8) - 512,
									Menu.screenWidth - 4 << 8, cpuPaddleY + (paddleSize >> 1 << 8) + 768, x, y, nx, ny))
					{
						x = intersectX - 1;
						y = intersectY;
						nx = x - (nx - x);
						int reversed = vx * -1;
						bounced = true;
						vy += y - cpuPaddleY;
						vx = reversed - 384;
						// paddleSize stays within 12..25, so the divisor is 4..10 and never zero.
						cpuAimOffset = nextRandom() % ((paddleSize >> 1) - 2);
					}
					// Other balls
					if (!bounced)
					{
						for (int j = 0; j < 10; j++)
						{
							if (ballActive[j] && j != i)
							{
								int otherX = ballX[j] >> 8;
								int otherY = ballY[j] >> 8;
								int ownX = x >> 8;
								int ownY = y >> 8;
								int dx = otherX - ownX;
								int dy = otherY - ownY;
								// Balls closer than 4 px (squared distance under 16) both get new
								// random velocities, and this ball's path is recomputed from its
								// current point.
								if (dx * dx + dy * dy < 16)
								{
									randomizeBallVelocity(j);
									randomizeBallVelocity(i);
									vx = ballVelX[i];
									vy = ballVelY[i];
									nx = x + (vx * dt >> 8);
									ny = y + (vy * dt >> 8);
									bounced = true;
								}
							}
						}
					}
					if (bounced)
					{
						ballBounces[i]++;
						bounces++;
					}
				}
				if (bounces > 0)
				{
					spawnParticle(ballX[i], ballY[i], (short) (ballVelX[i] >> 1),
							(short) (ballVelY[i] >> 1), (short) (1000 - (nextRandom() >>> 1) % 200), (byte) 0);
				}
				// A ball that bounced too often explodes
				if (ballBounces[i] > 512 && 128 - particleCount >= 32)
				{
					ballActive[i] = false;
					for (int p = 0; p < 32; p++)
					{
						spawnParticle(ballX[i], ballY[i], (short) (nextRandom() % 16 << 8),
								(short) (nextRandom() % 16 << 8), (short) (1000 - (nextRandom() >>> 1) % 200),
								(byte) 1);
					}
				}
				ballX[i] = nx;
				ballY[i] = ny;
				ballVelX[i] = vx;
				ballVelY[i] = vy;
			}
		}
	}


	private static void drawPong(Graphics graphics)
	{
		graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
		if (offscreenImg != null)
		{
			graphics.drawImage(offscreenImg, 0, 0, 0);
		}
		drawParticles(graphics);
		graphics.setColor(16777215);
		int playerY = playerPaddleY >> 8;
		graphics.fillRect(0, playerY - (paddleSize >> 1), 4, paddleSize);
		int cpuY = cpuPaddleY >> 8;
		int cpuTop = cpuY - (paddleSize >> 1);
		graphics.fillRect(Menu.screenWidth - 4, cpuTop, 4, paddleSize);
		for (int i = 0; i < 10; i++)
		{
			if (ballActive[i])
			{
				if (ballBounces[i] >= 384)
				{
					graphics.setColor(16753920);
				} else
				{
					graphics.setColor(16777215);
				}
				graphics.fillRect((ballX[i] >> 8) - 1, (ballY[i] >> 8) - 1, 3, 3);
			}
		}
		graphics.setColor(16753920);
		String scoreText = "SC=" + score + " HI=" + bestScore;
		Font font = graphics.getFont();
		int scoreWidth = font.stringWidth(scoreText);
		graphics.drawString(scoreText, (Menu.screenWidth >> 1) - (scoreWidth >> 1), courtBottom + 8 + 1, 0);
		int titleWidth = font.stringWidth("EMPEROR BONG");
		graphics.drawString("EMPEROR BONG", (Menu.screenWidth >> 1) - (titleWidth >> 1), 1, 0);
		if (revolutionMode)
		{
			int modeWidth = font.stringWidth("REVOLUTION");
			graphics.drawString("REVOLUTION", (Menu.screenWidth >> 1) - (modeWidth >> 1),
					courtBottom + 8 + 2 + font.getHeight(), 0);
		}
		if (gameOver)
		{
			drawCenteredString(16753920, Menu.screenWidth >> 1, courtHeight >> 1, "GAME OVER", graphics);
		}
		if (pongPaused)
		{
			drawCenteredString(16753920, Menu.screenWidth >> 1, courtHeight >> 1, "PAUSED", graphics);
		}
	}


	private static void renderPongBackground()
	{
		Graphics buffer = screenGraphics;
		buffer.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
		buffer.setColor(0);
		buffer.fillRect(0, 0, Menu.screenWidth, Menu.screenHeight);
		buffer.setColor(16777215);
		buffer.fillRect(0, courtTop - 8, Menu.screenWidth, 8);
		buffer.fillRect(0, courtBottom, Menu.screenWidth, 8);
		int leftOffsetX = StringResources.frameSize(110, 4);
		int leftOffsetY = StringResources.frameSize(110, 5);
		StringResources.drawFrame(1 + leftOffsetX, courtBottom + 8 + leftOffsetY + 1, 110, buffer);
		int rightOffsetX = StringResources.frameSize(174, 4);
		int rightOffsetY = StringResources.frameSize(174, 5);
		int rightWidth = StringResources.frameSize(174, 2);
		// Right sprite is aligned to the screen's right edge using its frame width.
		StringResources.drawFrame(Menu.screenWidth - rightWidth - 1 + rightOffsetX, courtBottom + 8 + rightOffsetY + 1,
				174, buffer);
		buffer.setColor(985600);
		// Logo vertices are relative to this offset near the court centre.
		setRasterOffset((Menu.screenWidth >> 1) - 20, courtTop + (courtBottom - courtTop >> 1) + 20);
		// Logo drawn from triangles of vertex indices
		for (int i = 0; i < logoTriangles.length; i += 3)
		{
			// Indices are doubled because logoVertices holds x, y pairs.
			int v1 = logoTriangles[i] << 1;
			int v2 = logoTriangles[i + 1] << 1;
			int v3 = logoTriangles[i + 2] << 1;
			fillTriangle(buffer, logoVertices[v1], logoVertices[v1 + 1], logoVertices[v2], logoVertices[v2 + 1],
					logoVertices[v3], logoVertices[v3 + 1]);
		}
	}


	private static void pongKeyPressed(int key)
	{
		// Key 6 leaves the game from any state.
		if (key == 6)
		{
			setScreenMode((byte) 1);
			return;
		}
		// After game over, a key only requests a reset and does not start play.
		if (gameOver)
		{
			gameOver = false;
			resetPending = true;
			return;
		}
		// Any other key press starts play after a reset.
		running = true;
		switch (key)
		{
			case 1:
			case 12:
				heldKeys |= 1;
				return;
			case 2:
			case 18:
				heldKeys |= 2;
				return;
			case 3:
			case 14:
				heldKeys |= 4;
				return;
			case 4:
			case 16:
				heldKeys |= 8;
				return;
			case 7:
			case 15:
				if (pongPaused)
				{
					pongPaused = false;
					return;
				}
				pongPaused = true;
				return;
			case 21:
				if (revolutionMode)
				{
					revolutionMode = false;
				} else
				{
					revolutionMode = true;
				}
				// Toggling the mode clears both scores, then restarts like key 20.
				score = 0;
				bestScore = 0;
				// falls through to restart
			case 20:
				resetPending = true;
				// Play stays stopped until the next key press sets running again.
				running = false;
				break;
			default:
				break;
		}
	}


	private static void updateParticles(int dt)
	{
		for (int i = 0; i < 128; i++)
		{
			if (particleLife[i] >= 0)
			{
				particleLife[i] -= dt;
				if (particleLife[i] < 0)
				{
					particleCount--;
				} else
				{
					particleX[i] += particleVelX[i] * dt >> 8;
					particleY[i] += particleVelY[i] * dt >> 8;
					// Particles leaving the court vertically free their slot at once.
					if (particleY[i] >> 8 >= courtBottom || particleY[i] >> 8 <= courtTop)
					{
						particleLife[i] = -1;
						particleCount--;
					}
				}
			}
		}
	}


	private static void drawParticles(Graphics graphics)
	{
		for (int i = 0; i < 128; i++)
		{
			short life = particleLife[i];
			if (life >= 0)
			{
				int green = 255;
				int blue = 255;
				if (particleType[i] == 1)
				{
					green = 165;
					blue = 0;
				}
				// Fade out with remaining life
				graphics.setColor(255 * life / 1000, green * life / 1000, blue * life / 1000);
				graphics.fillRect(particleX[i] >> 8, particleY[i] >> 8, 1, 1);
			}
		}
	}


	private static void spawnParticle(int x, int y, short velX, short velY, short life, byte type)
	{
		int i = 0;
		// When all 128 slots are in use the particle is dropped.
		while (i < 128)
		{
			if (particleLife[i] >= 0)
			{
				i++;
				continue;
			}
			particleX[i] = x;
			particleY[i] = y;
			particleVelX[i] = velX;
			particleVelY[i] = velY;
			particleLife[i] = life;
			particleType[i] = type;
			particleCount++;
			// A bonus point when exactly 64 particles are alive at once.
			if (particleCount == 64)
			{
				score++;
			}
			return;
		}
	}


	private static void initPongLayout()
	{
		courtHeight = Menu.screenHeight;
		// Court height is capped at 176 px; the bottom 40 px hold the score and mode text.
		if (Menu.screenHeight > 176)
		{
			courtHeight = 176;
		}
		courtBottom = courtHeight - 40;
		initRaster(Menu.screenWidth, Menu.screenHeight);
	}


	private static void drawCenteredString(int color, int x, int y, String text, Graphics graphics)
	{
		Font font = graphics.getFont();
		int height = font.getHeight();
		drawOutlinedString(color, x - (font.stringWidth(text) >> 1), y - (height >> 1), text, graphics);
	}


	private static void drawOutlinedString(int color, int x, int y, String text, Graphics graphics)
	{
		graphics.setColor(0);
		// Draws the text at the 8 neighbouring offsets in black first, giving a 1 px outline under
		// the coloured text.
		for (int dy = -1; dy < 2; dy++)
		{
			for (int dx = -1; dx < 2; dx++)
			{
				if (dx != 0 || dy != 0)
				{
					graphics.drawString(text, x + dx, y + dy, 0);
				}
			}
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, 0);
	}


	private static void initRaster(int width, int height)
	{
		rasterWidth = width;
		rasterHeight = height;
		// Left edges first, right edges after them
		spanBuffer = new int[height << 1];
	}


	private static void setRasterOffset(int offsetX, int offsetY)
	{
		rasterOffsetX = offsetX;
		rasterOffsetY = offsetY;
	}


	private static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int width = rasterWidth;
		int height = rasterHeight;
		int ax = x1 + rasterOffsetX;
		int ay = y1 + rasterOffsetY;
		int bx = x2 + rasterOffsetX;
		int by = y2 + rasterOffsetY;
		int cx = x3 + rasterOffsetX;
		int cy = y3 + rasterOffsetY;
		int minY = ay;
		if (by < minY)
		{
			minY = by;
		}
		if (cy < minY)
		{
			minY = cy;
		}
		int maxY = ay;
		if (by > maxY)
		{
			maxY = by;
		}
		if (cy > maxY)
		{
			maxY = cy;
		}
		if (minY >= height)
			return;
		if (maxY < 0)
			return;
		if (minY < 0)
		{
			minY = 0;
		}
		if (maxY > height - 1)
		{
			maxY = height - 1;
		}
		// Rows start with left = width and right = 0 so that any edge column narrows them.
		for (int row = minY; row <= maxY; row++)
		{
			spanBuffer[row] = width;
			spanBuffer[row + height] = 0;
		}
		scanEdge(ax, ay, bx, by);
		scanEdge(ax, ay, cx, cy);
		scanEdge(bx, by, cx, cy);
		for (; minY < maxY + 1; minY++)
		{
			int left = spanBuffer[minY];
			graphics.fillRect(left, minY, spanBuffer[minY + height] - left + 1, 1);
		}
	}


	private static void scanEdge(int x1, int y1, int x2, int y2)
	{
		int height = rasterHeight;
		// Horizontal edges are skipped; the other two edges already cover their end rows, and
		// skipping avoids dividing by zero.
		if (y1 == y2)
			return;
		if (y2 < y1)
		{
			int swapY = y1;
			int swapX = x1;
			y1 = y2;
			x1 = x2;
			y2 = swapY;
			x2 = swapX;
		}
		int x = x1 << 8;
		int endX = x2 << 8;
		// Edge x is kept in 8.8 fixed point and stepped once per row, e.g. x from 0 to 10 over 4
		// rows gives step 640 and columns 0, 2, 5, 7, 10.
		int step = (endX - x) / (y2 - y1);
		for (; y1 <= y2; y1++)
		{
			int column = x >> 8;
			// Left edges go in the first half of spanBuffer and right edges in the second, so each
			// row keeps its smallest and largest column.
			if (spanBuffer[y1] > column)
			{
				spanBuffer[y1] = column;
			}
			if (spanBuffer[y1 + height] < column)
			{
				spanBuffer[y1 + height] = column;
			}
			x += step;
		}
	}


    /**
     * Advances the three-object stage by deltaTime milliseconds. Stages run 0 (wait) → 1 (all
     * shown) → 2 (shuffle) → 3 (charge, check hits) → 4 (pause, reset) → 0. Once dying is set,
     * only the 1000 ms death timer runs until the stage is switched off.
     */
    private static void updateStage(final int deltaTime)
    {
        if (GameState.dying)
        {
            GameState.deathTimer += deltaTime;

            if (GameState.deathTimer >= 1000)
            {
                GameState.stageRunning = false;
                GameState.stageHudShown = false;
                fireEventScripts(8);
            }

            return;
        }

        // bobFrame steps every 150 ms through 0..7, so one full bob cycle takes 1200 ms.
        // renderShots reads its parity and its half.
        GameState.bobClock += deltaTime;

        if (GameState.bobClock >= 150)
        {
            GameState.bobClock -= 150;
            GameState.bobFrame++;

            if (GameState.bobFrame >= 8)
            {
                GameState.bobFrame = 0;
            }
        }

        GameState.stageTimer += deltaTime;

        switch (GameState.stage)
        {
        case 0:

            if (GameState.stageTimer >= stageDurations[0])
            {
                GameState.stageTimer -= stageDurations[0];
                GameState.stage = 1;
                GameState.stageTimer = 0;

                // Leaving stage 0 makes all three objects visible.
                for (int i = 0; i < 3; i++)
                {
                    activeFlags[i] = true;
                }
            }

            break;

        case 1:

            if (GameState.stageTimer >= stageDurations[1])
            {
                GameState.stageTimer -= stageDurations[1];
                GameState.stage = 2;
                GameState.stageTimer = 0;
                swapping = false;
                break;
            }

            break;

        case 2:

            // The charge stage may only begin between swaps, so the objects always sit exactly on
            // tiles when it starts.
            if (GameState.stageTimer >= stageDurations[2] && !swapping)
            {
                GameState.stageTimer = 0;
                GameState.countdown = stageDurations[3];
                GameState.chargeActive = true;
                GameState.stage = 3;
                GameState.alive[0] = true;
                break;
            }

            if (swapping)
            {
                GameState.swapTime += deltaTime;

                // Snap to the swapped tile coordinates instead of trusting the interpolation.
                // Integer division can leave the last frame a few units short of the target.
                if (GameState.swapTime >= GameState.moveDuration)
                {
                    for (int i = 0; i < 2; i++)
                    {
                        objTileX[swapSlots[i]] = swapTileX[1 - i];
                        objTileY[swapSlots[i]] = swapTileY[1 - i];
                        objPosX[swapSlots[i]] = objTileX[swapSlots[i]] * 12 * 256;
                        objPosY[swapSlots[i]] = objTileY[swapSlots[i]] * 12 * 256;
                    }

                    swapping = false;
                    break;
                }

                for (int i = 0; i < 2; i++)
                {
                    // delta is own start minus partner start. At swapTime == moveDuration each
                    // object therefore reaches its partner's start. Example: start 9216, partner
                    // 18432, delta -9216; halfway gives 9216 + 4608 = 13824.
                    objPosX[swapSlots[i]] = swapStartX[i] - (deltaX[i] * GameState.swapTime / GameState.moveDuration);
                    objPosY[swapSlots[i]] = swapStartY[i] - (deltaY[i] * GameState.swapTime / GameState.moveDuration);
                }

                break;
            }

            // A new swap starts only while swapTime is still below the stage 2 duration.
            // swapTime is reset to 0 as each swap begins.
            if (GameState.swapTime < stageDurations[2])
            {
                // Pick two different objects and start swapping their positions
                swapping = true;
                GameState.swapTime = 0;
                GameState.moveDuration = ((GameState.difficulty < 1) ? 230 : 280) + (nextRandom() % 70);
                // ">>> 1" clears the sign bit, so the remainder is a slot index 0..2 even when
                // nextRandom returns a negative value.
                swapSlots[0] = (nextRandom() >>> 1) % 3;

                // Redraws until the second slot differs from the first. With three slots each try
                // succeeds with chance 2/3.
                do
                {
                    swapSlots[1] = (nextRandom() >>> 1) % 3;
                }
                while (swapSlots[0] == swapSlots[1]);

                // Tile and start positions are copied before any object moves. The completion step
                // needs the pre-swap tiles of both partners.
                for (int i = 0; i < 2; i++)
                {
                    swapTileX[i] = objTileX[swapSlots[i]];
                    swapTileY[i] = objTileY[swapSlots[i]];
                    swapStartX[i] = objPosX[swapSlots[i]];
                    swapStartY[i] = objPosY[swapSlots[i]];
                }

                for (int i = 0; i < 2; i++)
                {
                    deltaX[i] = objPosX[swapSlots[i]] - objPosX[swapSlots[1 - i]];
                    deltaY[i] = objPosY[swapSlots[i]] - objPosY[swapSlots[1 - i]];
                }
            }

            break;

        case 3:

            GameState.stageTimer += deltaTime;
            // countdown holds the time left in the charge stage.
            GameState.countdown = stageDurations[3] - GameState.stageTimer;

            // Time ran out: the active player loses a life and its hit effect starts. Objects 1 and 2 are
            // hidden, and object 0 stays visible for stage 4.
            if (GameState.stageTimer >= stageDurations[3])
            {
                lives[GameState.activeHero]--;
                GameState.hitHero = GameState.activeHero;
                GameState.hitBlinkClock = 0;
                GameState.hitBlinks = 7;
                hitEffectTime[GameState.activeHero] = 0;
                GameState.hitState = 1;
                GameState.stage = 4;
                GameState.stageTimer = 0;
                GameState.chargeActive = false;
                GameState.alive[0] = false;

                for (int i = 1; i < 3; i++)
                {
                    activeFlags[i] = false;
                }

                activeFlags[0] = true;
                break;
            }

            for (int i = 0; i < 3; i++)
            {
                // Any object on a tile whose attribute is at least 4 ends the charge. Only object
                // 0 applies a penalty, and what it does depends on patternType.
                final int collision = getTileAttr(objTileX[i], objTileY[i]);

                if (collision >= 4)
                {
                    if (i == 0)
                    {
                        if (GameState.patternType == 0)
                        {
                            GameState.shotsLeft--;
                            GameState.enemiesLeft--;
                            // Burst at object 0's pixel position (the >> 8 drops the 8 fractional
                            // bits): 40 type-3 particles over a 180° spread.
                            spawnDirectedBurst(3, 40, objPosX[0] >> 8, objPosY[0] >> 8, 15, 12, 0, 360, 800, 200);

                            if (GameState.shotsLeft <= 0)
                            {
                                // The return skips the periodic spawn below. From the next call
                                // on, only the death timer runs.
                                GameState.dying = true;
                                GameState.deathTimer = 0;
                                return;
                            }
                        }
                        else if (GameState.patternType == 1)
                        {
                            lives[0]--;
                            GameState.hitHero = 0;
                            GameState.hitBlinkClock = 0;
                            GameState.hitBlinks = 7;
                            hitEffectTime[0] = 0;
                            GameState.hitState = 1;
                        }
                        else
                        {
                            // Unlike the other branches, this one does not start the hit effect.
                            lives[1]--;
                            GameState.hitHero = 1;
                            GameState.hitBlinkClock = 0;
                            GameState.hitBlinks = 7;
                            GameState.hitState = 1;
                        }
                    }

                    // The loop does not break here, so later objects are still checked in the same
                    // tick.
                    GameState.stage = 4;
                    GameState.stageTimer = 0;
                    GameState.chargeActive = false;
                    GameState.alive[0] = false;

                    for (int j = 1; j < 3; j++)
                    {
                        activeFlags[j] = false;
                    }
                }
            }

            break;

        case 4:

            GameState.stageTimer += deltaTime;

            if (GameState.stageTimer >= stageDurations[4])
            {
                // Moves the active player back to the cell recorded at startStage, then rebuilds
                // the same triangle layout startStage uses.
                GameState.heroStartX[GameState.activeHero] = (byte)GameState.startCellX;
                GameState.heroStartY[GameState.activeHero] = (byte)GameState.startCellY;
                GameState.heldKeys = 0;
                GameState.heroMoving[GameState.activeHero] = false;
                moveHero(GameState.heroStartX[GameState.activeHero], GameState.heroStartY[GameState.activeHero], GameState.activeHero);
                objTileX[0] = GameState.stageTileX;
                objTileY[0] = GameState.stageTileY;
                objTileX[1] = GameState.stageTileX - 3;
                objTileY[1] = GameState.stageTileY + 5;
                objTileX[2] = GameState.stageTileX + 3;
                objTileY[2] = GameState.stageTileY + 5;

                for (int i = 0; i < 3; i++)
                {
                    objPosX[i] = objTileX[i] * 12 * 256;
                    objPosY[i] = objTileY[i] * 12 * 256;
                }

                // The new pattern is 0..2 and drives both the penalty in stage 3 and the sprites
                // drawn in renderShots.
                GameState.patternType = (nextRandom() >>> 1) % 3;
                GameState.stageTimer = 0;
                GameState.stage = 0;
            }

            break;
        }

        GameState.tickAccum += deltaTime;

        if (GameState.tickAccum >= 100)
        {
            GameState.tickAccum -= 100;
            // Every 100 ms, 2 type-7 particles are spawned around the start cell. The origin sits
            // 24 px up and left, and the spread is 24, so the centre is startCellX * 12. Example:
            // cell 5 gives origin 36, centre 60, targets 36..84.
            spawnRandomBurst(7, 2, GameState.startCellX * 12 - 24, GameState.startCellY * 12 - 24, 24, 20, 5, 5000, 1000);
        }
    }


    private static void renderShots(final Graphics g)
    {
        // activeCount is the index of the last live particle, not a count, hence "<=".
        for (int i = 0; i <= GameState.activeCount; i++)
        {
            // World pixel minus camera plus half the view puts the camera at the screen centre.
            final int sx = (GameState.entityX[i] >> 14) - GameState.cameraPos[0] + (Menu.screenWidth >> 1);
            final int sy = (GameState.entityY[i] >> 14) - GameState.cameraPos[1] + (GameState.viewHeight >> 1);

            if (GameState.entityType[i] == 3)
            {
                g.setColor(16711680);
                g.drawLine(sx, sy, sx, sy);
            }

            if (GameState.entityType[i] == 7)
            {
                final int px = (GameState.entityPrevX[i] >> 14) - GameState.cameraPos[0] + (Menu.screenWidth >> 1);
                final int py = (GameState.entityPrevY[i] >> 14) - GameState.cameraPos[1] + (GameState.viewHeight >> 1);
                // Colour fades as the particle's remaining life runs out
                g.setColor((177 - (101 * (6000 - GameState.entityLife[i]) / 6000) << 16) + ((130 - (108 * (6000 - GameState.entityLife[i]) / 6000) << 8) +
                                                                                            (228 - (121 * (6000 - GameState.entityLife[i]) / 6000))));
                // Drawn from the current position to the position before the last update, so fast
                // particles appear as streaks.
                g.drawLine(sx, sy, px, py);
            }
        }

        for (int j = 0; j < 3; j++)
        {
            if (activeFlags[j])
            {
                final int sx = (objPosX[j] >> 8) - GameState.cameraPos[0] + (Menu.screenWidth >> 1);
                final int sy = (objPosY[j] >> 8) - GameState.cameraPos[1] + (GameState.viewHeight >> 1);
                // xOff jitters 1 px on odd frames, yOff bobs for frames 0..3. Pattern 0 ignores
                // xOff.
                final int xOff = (GameState.bobFrame % 2 == 1) ? 1 : 0;
                final int yOff = (GameState.bobFrame < 4) ? 1 : 0;

                switch (GameState.patternType)
                {
                case 0:
                    StringResources.drawFrame(sx, sy + yOff, GameState.frameIds[GameState.patternType], g);
                    break;

                case 1:
                    StringResources.drawFrame(sx, sy + yOff, 202, g);
                    StringResources.drawFrame(sx + xOff, sy + yOff, 204, g);
                    break;

                case 2:
                    StringResources.drawFrame(sx, sy + yOff, 203, g);
                    StringResources.drawFrame(sx + xOff, sy + yOff, 205, g);
                    break;
                }
            }
        }
    }


    /**
     * Sets up a stage around tile (sx, sy). It records the active player's cell as the return
     * point for stage 4 and allocates fresh object and swap arrays, discarding the previous ones.
     * Only object 0 is visible at first.
     */
    private static void startStage(final int sx, final int sy)
    {
        GameState.enemiesLeft = 3;
        GameState.barSegments = 3;
        GameState.countdown = 0;
        GameState.chargeDuration = GameState.stageDurations[3];
        GameState.stageHudShown = true;
        GameState.chargeActive = false;
        layoutEffects();
        GameState.stageRunning = true;
        GameState.swapping = false;
        GameState.stage = 0;
        GameState.shotsLeft = 3;
        GameState.dying = false;
        GameState.startCellX = GameState.cellX[GameState.activeHero];
        GameState.startCellY = GameState.cellY[GameState.activeHero];
        GameState.stageTileX = sx;
        GameState.stageTileY = sy;
        GameState.alive[0] = false;
        GameState.alive[1] = false;
        selectObjectAt(GameState.cellX[GameState.activeHero], GameState.cellY[GameState.activeHero], (byte)-1);
        GameState.patternType = 0;
        GameState.stageTimer = 0;
        GameState.objTileX = new int[3];
        GameState.objTileY = new int[3];
        GameState.activeFlags = new boolean[3];
        GameState.objPosX = new int[3];
        GameState.objPosY = new int[3];
        GameState.activeFlags[0] = true;
        GameState.objTileX[0] = sx;
        GameState.objTileY[0] = sy;
        // Triangle layout: object 1 sits 3 tiles left and 5 down, object 2 sits 3 right and 5
        // down. One tile is 12 px, stored with 8 fractional bits.
        GameState.objTileX[1] = sx - 3;
        GameState.objTileY[1] = sy + 5;
        GameState.objTileX[2] = sx + 3;
        GameState.objTileY[2] = sy + 5;

        for (int i = 0; i < 3; i++)
        {
            GameState.objPosX[i] = GameState.objTileX[i] * 12 * 256;
            GameState.objPosY[i] = GameState.objTileY[i] * 12 * 256;
        }

        GameState.swapSlots = new int[2];
        GameState.swapTileX = new int[2];
        GameState.swapTileY = new int[2];
        GameState.swapStartX = new int[2];
        GameState.swapStartY = new int[2];
        GameState.deltaX = new int[2];
        GameState.deltaY = new int[2];
        GameState.tickAccum = 0;
    }


    /**
     * Runs its body only on the first call. Allocates the 400-slot particle pool and fills the
     * per-degree table.
     */
    public static final void initTables()
    {
        if (!GameState.tablesReady)
        {
            GameState.tablesReady = true;
            GameState.entityType = new int[400];
            GameState.entityLife = new int[400];
            GameState.entityX = new int[400];
            GameState.entityY = new int[400];
            GameState.entityPrevX = new int[400];
            GameState.entityPrevY = new int[400];
            GameState.entityVelX = new int[400];
            GameState.entityVelY = new int[400];
            GameState.entityOwner = new int[400];
            int cosine = 20520;
            int sine = 0;

            // Builds a per-degree sine table by incremental rotation
            for (int counter = 0; counter < 360; counter++)
            {
                // Each step rotates the (cosine, sine) pair by about 1/57 radian, roughly one
                // degree, so entry k tracks sin(k°) scaled.
                final int value = sine / 57;
                cosine -= value;
                sine += cosine / 57;
                GameState.sineTable[counter] = (short)value;
            }
        }
    }


    /**
     * Spawns up to count particles from pixel (sx, sy), each at a random angle and speed. angleDeg
     * + angleRange/2 must stay within -360..719, because the wrap below corrects only one turn.
     */
    public static final void spawnDirectedBurst(final int type, int count, int sx, int sy, final int baseSpeed, final int speedRange, final int angleDeg,
            final int angleRange, final int baseLife, final int lifeRange)
    {
        // Clamps so the highest index written is maxEntities - 1. Example: maxEntities 400,
        // activeCount 390, count 40 gives count 9 (indices 391..399). A negative result spawns
        // nothing.
        if (1 + count + GameState.activeCount > GameState.maxEntities)
        {
            count = GameState.maxEntities - GameState.activeCount - 1;
        }

        sx *= 16384;
        sy *= 16384;

        for (int i = 0; i < count; i++)
        {
            final int angle = angleDeg + nextRandom() % (angleRange / 2 + 1);
            final int wrapped = angle - ((angle >= 360) ? 360 : 0);
            final int left = wrapped + ((wrapped < 0) ? 360 : 0);
            // right is left + 90 modulo 360, so velY uses the cosine of the angle. Example: left
            // 350 gives right 80.
            final int right = (left + 90 >= 360) ? (left - 270) : (left + 90);
            final int speed = (speedRange != 0) ? (baseSpeed + nextRandom() % speedRange) : baseSpeed;
            // Pre-increment: each new particle goes one past the last live index.
            GameState.activeCount++;
            GameState.entityType[GameState.activeCount] = type;
            GameState.entityLife[GameState.activeCount] = ((lifeRange != 0) ? (baseLife + nextRandom() % lifeRange) : baseLife);
            GameState.entityX[GameState.activeCount] = sx;
            GameState.entityY[GameState.activeCount] = sy;
            GameState.entityVelX[GameState.activeCount] = speed * GameState.sineTable[left];
            GameState.entityVelY[GameState.activeCount] = speed * GameState.sineTable[right];
            GameState.entityOwner[GameState.activeCount] = GameState.currentOwner;
        }
    }


    /**
     * Spawns particles from (sx, sy) heading toward (tx, ty) at speed times the table value at
     * 90°, spread along the unit direction. deltaX² + deltaY² overflows int past a distance of
     * about 46340 px.
     */
    public static final void spawnAimedBurst(final int type, int count, final int sx, final int sy, final int tx, final int ty, final int baseSpeed,
            final int speedRange, final int baseLife, final int lifeRange)
    {
        if (1 + count + GameState.activeCount > GameState.maxEntities)
        {
            count = GameState.maxEntities - GameState.activeCount - 1;
        }

        for (int i = 0; i < count; i++)
        {
            final int speed = (speedRange != 0) ? (baseSpeed + nextRandom() % speedRange) : baseSpeed;
            final int scaledSpeed = speed * GameState.sineTable[90];
            final int deltaX = tx - sx;
            final int deltaY = ty - sy;
            final int dist = isqrt(deltaX * deltaX + deltaY * deltaY);
            // Guards the division when the target equals the origin. Both deltas are then 0, so
            // the velocity is 0.
            final int divisor = (dist == 0) ? 1 : dist;
            GameState.activeCount++;
            GameState.entityType[GameState.activeCount] = type;
            GameState.entityLife[GameState.activeCount] = ((lifeRange != 0) ? (baseLife + nextRandom() % lifeRange) : baseLife);
            GameState.entityX[GameState.activeCount] = sx * 16384;
            GameState.entityY[GameState.activeCount] = sy * 16384;
            // Previous position equals the current one, so a trail drawn before the first update
            // is a single point.
            GameState.entityPrevX[GameState.activeCount] = GameState.entityX[GameState.activeCount];
            GameState.entityPrevY[GameState.activeCount] = GameState.entityY[GameState.activeCount];
            GameState.entityVelX[GameState.activeCount] = scaledSpeed * deltaX / divisor;
            GameState.entityVelY[GameState.activeCount] = scaledSpeed * deltaY / divisor;
            GameState.entityOwner[GameState.activeCount] = GameState.currentOwner;
        }
    }


    /**
     * Picks a random point in a (2·spread+1)² square and fires one particle from it, aimed at a
     * point three times as far from the centre. The motion is therefore radially outward. A point
     * exactly at the centre gets zero velocity.
     */
    public static final void spawnRandomBurst(final int type, final int count, final int originX, final int originY, final int spread,
            final int baseSpeed, final int speedRange, final int baseLife, final int lifeRange)
    {
        for (int i = 0; i < count; i++)
        {
            final int tx = originX + (nextRandom() >>> 1) % (spread * 2 + 1);
            final int ty = originY + (nextRandom() >>> 1) % (spread * 2 + 1);
            final int cx = originX + spread;
            final int cy = originY + spread;
            spawnAimedBurst(type, 1, tx, ty, cx + (tx - cx) * 3, cy + (ty - cy) * 3, baseSpeed, speedRange, baseLife, lifeRange);
        }
    }


    private static void updateEntities(final int deltaTime)
    {
        // driftX[4] random-walks by nextRandom() % 2 and is reset to 0 once it leaves -2..2.
        GameState.driftX[4] += nextRandom() % 2;

        if ((GameState.driftX[4] < -2) || (GameState.driftX[4] > 2))
        {
            GameState.driftX[4] = 0;
        }

        // The bound is re-read every pass because removals shrink activeCount.
        for (int i = 0; i < GameState.activeCount + 1; i++)
        {
            final int remaining = GameState.entityLife[i] - deltaTime;

            if (remaining < 1)
            {
                // Expired: remove by moving the last entity into this slot
                if (i == GameState.activeCount)
                {
                    GameState.entityOwner[i] = -1;
                    GameState.activeCount--;
                }
                else
                {
                    GameState.entityType[i] = GameState.entityType[GameState.activeCount];
                    GameState.entityLife[i] = GameState.entityLife[GameState.activeCount];
                    GameState.entityPrevX[i] = GameState.entityPrevX[GameState.activeCount];
                    GameState.entityPrevY[i] = GameState.entityPrevY[GameState.activeCount];
                    GameState.entityX[i] = GameState.entityX[GameState.activeCount];
                    GameState.entityY[i] = GameState.entityY[GameState.activeCount];
                    GameState.entityVelX[i] = GameState.entityVelX[GameState.activeCount];
                    GameState.entityVelY[i] = GameState.entityVelY[GameState.activeCount];
                    GameState.entityOwner[i] = GameState.entityOwner[GameState.activeCount];
                    GameState.activeCount--;
                    i--;
                }
            }
            else
            {
                GameState.entityLife[i] = remaining;
                final int type = GameState.entityType[i];

                if (GameState.dampingFactor[type] != 0)
                {
                    // Removes velocity · damping · dt / 16384. Example: damping 328, dt 25 gives
                    // 8200/16384, about half the velocity.
                    GameState.entityVelX[i] -= GameState.entityVelX[i] * GameState.dampingFactor[type] * deltaTime >> 14;
                    GameState.entityVelY[i] -= GameState.entityVelY[i] * GameState.dampingFactor[type] * deltaTime >> 14;
                }

                GameState.entityVelX[i] += GameState.driftX[type] * deltaTime;
                GameState.entityVelY[i] += GameState.driftY[type] * deltaTime;
                // The old position is kept for the streak drawn by renderShots.
                GameState.entityPrevX[i] = GameState.entityX[i];
                GameState.entityPrevY[i] = GameState.entityY[i];
                // Velocity plus the per-type constant, times dt, is shifted by 4 into the
                // 14-fractional-bit position.
                GameState.entityX[i] += (GameState.entityVelX[i] + GameState.accelX[type]) * deltaTime >> 4;
                GameState.entityY[i] += (GameState.entityVelY[i] + GameState.accelY[type]) * deltaTime >> 4;
            }
        }
    }


    private static void renderParticles(final Graphics g)
    {
        for (int i = 0; i <= GameState.activeCount; i++)
        {
            if (GameState.entityType[i] == 0)
            {
                g.setColor(0);
                final int sx = (GameState.entityX[i] >> 14) - GameState.cameraPos[0] + (Menu.screenWidth >> 1);
                final int sy = (GameState.entityY[i] >> 14) - GameState.cameraPos[1] + (GameState.viewHeight >> 1);
                g.drawLine(sx, sy, sx, sy);
            }
            else if (GameState.entityType[i] == 4)
            {
                // Type-4 particles darken in three steps as life drops: above 1250, above 625,
                // then the rest.
                if (GameState.entityLife[i] > 1250)
                {
                    g.setColor(16763180);
                }
                else if (GameState.entityLife[i] > 625)
                {
                    g.setColor(12612869);
                }
                else
                {
                    g.setColor(6231040);
                }

                final int sx = (GameState.entityX[i] >> 14) - GameState.cameraPos[0] + (Menu.screenWidth >> 1);
                final int sy = (GameState.entityY[i] >> 14) - GameState.cameraPos[1] + (GameState.viewHeight >> 1);
                g.drawLine(sx, sy, sx, sy);
            }
            else if (GameState.entityType[i] == 5)
            {
                final int sx = (GameState.entityX[i] >> 14) - GameState.cameraPos[0] + (Menu.screenWidth >> 1);
                final int sy = (GameState.entityY[i] >> 14) - GameState.cameraPos[1] + (GameState.viewHeight >> 1);
                g.setColor(4210752);
                g.drawLine(sx, sy, sx, sy);
            }
            else if (GameState.entityType[i] == 8)
            {
                final int sx = (GameState.entityX[i] >> 14) - GameState.cameraPos[0] + (Menu.screenWidth >> 1);
                final int sy = (GameState.entityY[i] >> 14) - GameState.cameraPos[1] + (GameState.viewHeight >> 1);
                g.setColor(16711680);
                g.drawLine(sx, sy, sx, sy);
            }
        }
    }


    /**
     * Every 200 ms, each object of kind 2 or 3 (row 6) with row 5 equal to 1 and no gem at its
     * cell emits 4 type-4 particles: angles 180..240, speed 3..4, life 2000..2499.
     */
    private static void updateHazards(final int deltaTime)
    {
        GameState.hazardTimer += deltaTime;

        if (GameState.hazardTimer >= 200)
        {
            GameState.hazardTimer -= 200;

            for (int i = 0; i < GameState.dataCount; i++)
            {
                if ((GameState.objectData[6][i] == 2) || (GameState.objectData[6][i] == 3))
                {
                    if ((GameState.objectData[5][i] == 1) && (findGem(GameState.objectData[1][i], GameState.objectData[0][i]) == -1))
                    {
                        int spawnX = 0;
                        int spawnY = 0;

                        // When a player occupies the emitter, particles start from the player's
                        // pixel position plus a per-direction offset. They are owned by that
                        // player, so moveOwnedEntities carries them along. heroFacing must be at
                        // least 1, because pairs are indexed from direction·2 - 2.
                        if (i == GameState.carriedObject[0])
                        {
                            final int px = GameState.posX[0] >> 8;
                            final int py = GameState.posY[0] >> 8;
                            GameState.currentOwner = 0;
                            spawnX = px + GameState.offsetTable[GameState.objectData[6][i]][GameState.heroFacing[0] * 2 - 2];
                            spawnY = py + GameState.offsetTable[GameState.objectData[6][i]][GameState.heroFacing[0] * 2 - 1];
                        }
                        else if (i == GameState.carriedObject[1])
                        {
                            final int px2 = GameState.posX[1] >> 8;
                            final int py2 = GameState.posY[1] >> 8;
                            GameState.currentOwner = 1;
                            spawnX = px2 + GameState.offsetTable[GameState.objectData[6][i]][GameState.heroFacing[1] * 2 - 2];
                            spawnY = py2 + GameState.offsetTable[GameState.objectData[6][i]][GameState.heroFacing[1] * 2 - 1];
                        }
                        else
                        {
                            // Row 1 is the tile column and row 0 the row, matching the findGem
                            // call above.
                            spawnX = GameState.objectData[1][i] * 12;
                            spawnY = GameState.objectData[0][i] * 12;
                        }

                        if (GameState.objectData[6][i] == 2)
                        {
                            spawnX += 0;
                            spawnY -= 4;
                        }
                        else
                        {
                            spawnX -= 3;
                            spawnY -= 6;
                        }

                        spawnDirectedBurst(4, 4, spawnX, spawnY, 3, 2, 180, 120, 2000, 500);
                        // Reset so later spawns in this and other paths create unowned particles.
                        GameState.currentOwner = -1;
                    }
                }
            }
        }
    }


    /**
     * Shifts every particle owned by owner. dx and dy use 8 fractional bits, and << 6 lifts them
     * to the 14 used by particles: 256 (one pixel) becomes 16384.
     */
    private static void moveOwnedEntities(final int owner, final int dx, final int dy)
    {
        for (int i = 0; i < GameState.activeCount + 1; i++)
        {
            if (GameState.entityOwner[i] == owner)
            {
                GameState.entityX[i] += dx << 6;
                GameState.entityY[i] += dy << 6;
            }
        }
    }


    /**
     * Detaches all live particles from any owner. Slots above activeCount keep their values.
     */
    private static void clearOwners()
    {
        for (int i = 0; i < GameState.activeCount + 1; i++)
        {
            GameState.entityOwner[i] = -1;
        }
    }


    /**
     * Only mode 2 advances effects. Both outline tracks step every 100 ms. Track 1 starts when
     * track 0 reaches the middle of effectFrames. Either track passing the end stops both.
     */
    private static void updateEffects(final int deltaTime)
    {
        if (GameState.themeIndex != 2)
        {
            return;
        }

        for (int i = 0; i < 2; i++)
        {
            if (GameState.effectIndex[i] >= 0)
            {
                GameState.effectTimer[i] += deltaTime;

                if (GameState.effectTimer[i] >= 100)
                {
                    GameState.effectTimer[i] -= 100;
                    ++GameState.effectIndex[i];

                    if ((i == 0) && (GameState.effectIndex[1] < 0) && (GameState.effectIndex[0] == GameState.effectFrames.length / 2))
                    {
                        GameState.effectIndex[1] = 0;
                        GameState.effectTimer[1] = 0;
                    }

                    if (GameState.effectIndex[i] >= GameState.effectFrames.length)
                    {
                        GameState.effectIndex[0] = -1;
                        GameState.effectIndex[1] = -1;
                    }
                }
            }
        }

        // Decreases without a floor and may go negative.
        GameState.popupCooldown -= deltaTime;

        for (int j = 0; j < 8; j++)
        {
            if (GameState.chainIndex[j] >= 0)
            {
                GameState.chainTimer[j] += deltaTime;
                // Chain type 0 steps every 120 ms and plays every frame. Type 1 steps every 150 ms
                // and stops one frame before the end.
                final int duration = (GameState.chainType[j] == 0) ? 120 : 150;

                if (GameState.chainTimer[j] >= duration)
                {
                    GameState.chainTimer[j] -= duration;
                    ++GameState.chainIndex[j];

                    if ((GameState.chainIndex[j] >= GameState.bonusFrames.length) ||
                            ((GameState.chainIndex[j] >= GameState.bonusFrames.length - 1) && (GameState.chainType[j] == 1)))
                    {
                        GameState.chainIndex[j] = -1;
                    }
                }
            }
        }
    }


    private static void renderEffectFrames(final Graphics g)
    {
        for (int i = 0; i < 2; i++)
        {
            if (GameState.effectIndex[i] >= 0)
            {
                // Both tracks draw at the splash position. The positions use 8 fractional
                // bits.
                drawSpriteClipped(GameState.splashX >> 8, GameState.splashY >> 8, GameState.effectFrames[GameState.effectIndex[i]], g);
            }
        }

        for (int i = 0; i < 8; i++)
        {
            if (GameState.chainIndex[i] >= 0)
            {
                drawSpriteClipped(GameState.chainX[i] >> 8, GameState.chainY[i] >> 8, GameState.bonusFrames[GameState.chainIndex[i]], g);
            }
        }
    }


	private static void drawSpriteClipped(int robotX, int robotY, int numberOfFrame, Graphics g) {
		int tx = robotX / 12;
		int ty = robotY / 12;

		// World pixels minus the camera centre plus half the view give screen coordinates.
		int ix = robotX  -(cameraPos[0]-(screenWidth>>1));
		int iy = robotY  -(cameraPos[1]-(viewHeight>>1));

		StringResources.drawFrame(ix, iy, numberOfFrame, g);

		final short cx_offset = StringResources.frames[numberOfFrame][4];
		final short cy_offset = StringResources.frames[numberOfFrame][5];

		final short sprite_w = StringResources.frames[numberOfFrame][2];
		final short sprite_h = StringResources.frames[numberOfFrame][3];

		int ax = ix - cx_offset;
		int ay = iy - cy_offset;

		if (ay<viewHeight) {
			int real_h = sprite_h + 4;
			if (ay + real_h >= viewHeight)
				real_h = viewHeight - ay;

			int ccx = g.getClipX();
			int ccy = g.getClipY();
			int ccw = g.getClipWidth();
			int cch = g.getClipHeight();
			int scc = sprite_w;
			// The clip spans one sprite width either side and is cut at the view bottom, so only
			// tiles overlapping the sprite are redrawn.
			g.setClip(ax - scc, ay, 3 * sprite_w, real_h);

			// redraw the two rows of tiles below the sprite inside its clip
			drawTile(tx - 1, ty + 1, g);
			drawTile(tx, ty + 1, g);
			drawTile(tx + 1, ty + 1, g);
			drawTile(tx - 1, ty + 2, g);
			drawTile(tx, ty + 2, g);
			drawTile(tx + 1, ty + 2, g);
			// Restore the caller's clip, which the tile redraws above would otherwise keep.
			g.setClip(ccx, ccy, ccw, cch);
		}
	}


	private static void moveActor(int dt) {
		frightenTimer -= dt;

		// death by wall
		if (isBlocked(actorTileX, actorTileY))
			deactivate();

		// if enemy reached its target tile choose a new direction
		if (actorTileX == actorTargetX && actorTileY == actorTargetY) {
			actorStartX = actorTileX;
			actorStartY = actorTileY;

			int dx = cellX[0] - actorTileX;
			int dy = cellY[0] - actorTileY;
			boolean nearHero0;
			// Slot 0 on the same tile or one orthogonal tile away counts as touching; diagonal
			// neighbours do not.
			if (Math.abs(dx) <= 1 && dy == 0 || Math.abs(dy) <= 1 && dx == 0) {
				nearHero0 = true;
				actorWalkTime += dt;
			} else {
				nearHero0 = false;
			}

			int dx1 = cellX[1] - actorTileX;
			int dy1 = cellY[1] - actorTileY;
			boolean nearHero1;
			if (Math.abs(dx1) <= 1 && dy1 == 0 || Math.abs(dy1) <= 1 && dx1 == 0) {
				nearHero1 = true;
			} else {
				nearHero1 = false;
			}

			boolean stepped = false;
			int m = (nextRandom() >>> 1) % 2;

			// step towards the first slot, trying both axes in random order
			for (int i = 0; i < 2; i++) {
				if (m == 0) {
					if (dx > 0 && !stepped) {
						if (!isBlocked(actorTileX + 1, actorTileY)) {
							actorTargetX++;
							stepped = true;
						}
					} else if (dx < 0 && !stepped) {
						if (!isBlocked(actorTileX - 1, actorTileY)) {
							actorTargetX--;
							stepped = true;
						}
					}
				} else {
					if (dy > 0 && !stepped) {
						if (!isBlocked(actorTileX, actorTileY + 1)) {
							actorTargetY++;
							stepped = true;
						}
					} else if (dy < 0 && !stepped) {
						if (!isBlocked(actorTileX, actorTileY - 1)) {
							actorTargetY--;
							stepped = true;
						}
					}
				}
				m = (m + 1) % 2;
			}

			if (stepped == false) {

				boolean retry = true;
				int step_x = 0;
				int step_y = 0;
				// Up to four random single-axis steps are tried; if all four hit walls, the actor
				// is removed.
				for (int i = 0; retry; i++) {
					m = (nextRandom() >>> 1) % 2;

					if (m == 0) {
						step_y = (nextRandom() >>> 1) % 2 == 0 ? -1 : 1;
					} else {
						step_x = (nextRandom() >>> 1) % 2 == 0 ? -1 : 1;
					}
					retry = false;

					// check if enemy try to do crash in wall
					if (isBlocked(actorTileX + step_x, actorTileY + step_y)) {
						if (i < 3) {
							step_x = 0;
							step_y = 0;
							retry = true;
						} else {
							deactivate();
							break;
						}
					}

					if (!retry) {
						actorTargetX += step_x;
						actorTargetY += step_y;
					}
				}
			}

			// Direction codes index the frame tables as direction - 1: 1 right, 2 down, 3 left, 4
			// up.
			if (actorTargetX > actorTileX) {
				actorDirection = 1;
			}
			if (actorTargetX < actorTileX) {
				actorDirection = 3;
			}
			if (actorTargetY > actorTileY) {
				actorDirection = 2;
			}
			if (actorTargetY < actorTileY) {
				actorDirection = 4;
			}

			// Touching slot 0 freezes the actor in place and shows frightened frames; a life is
			// lost only after the 1500 ms grace set by the last hit has run out.
			if (nearHero0) {
				actorTargetX = actorTileX;
				actorTargetY = actorTileY;
				frightened = true;
				if (frightenTimer <= 0) {
					lives[0]--;

					hitHero = 0;
					hitBlinkClock = 0;
					hitBlinks = 7;
					hitEffectTime[0] = 0;
					redrawFrames = 1;

					frightenTimer = 1500;
				}
			} else {
				frightened = false;
			}

			// Slot 1 shares the same grace timer, so hitting either slot also protects the other
			// for 1500 ms.
			if (nearHero1 && frightenTimer <= 0) {
				lives[1]--;

				hitHero = 1;
				hitBlinkClock = 0;
				hitBlinks = 7;
				hitEffectTime[1] = 0;
				redrawFrames = 1;

				frightenTimer = 1500;

			}

		} else {

			// Positions are pixels scaled by 256, with 12-pixel tiles; tile 3 is 3*12<<8 = 9216.
			int nx = actorTargetX * 12 << 8;
			int ny = actorTargetY * 12 << 8;

			int ox = (actorStartX * 12) << 8;
			int oy = (actorStartY * 12) << 8;

			int dx = nx - ox;
			int dy = ny - oy;

			// Each call covers dt/1000 of the tile-to-tile distance, so one tile takes 1000 ms;
			// with dt 20, one 12-pixel step of 3072 units advances 61.
			int finx = actorX + dx * dt / 1000;
			int finy = actorY + dy * dt / 1000;

			// sprite finished moving
			if ((actorX <= nx && finx >= nx || actorX >= nx && finx <= nx)
					&& (actorY <= ny && finy >= ny || actorY >= ny && finy <= ny)) {
				actorX = nx;
				actorY = ny;
				// The byte cast keeps tile indices correct only below 128.
				actorTileX = (byte) ((actorX>>8) / 12);
				actorTileY = (byte) ((actorY>>8) / 12);
				// With the += dt below, this leaves actorWalkTime at zero when a tile is reached.
				actorWalkTime = -dt;
			}

			else {
				actorX = finx;
				actorY = finy;
			}
			actorWalkTime += dt;
		}
	}


	private static void drawActor(Graphics g) {

		//x
		int rx = (actorX >> 8) - cameraPos[0] + (screenWidth >> 1);
		//y
		int ry = (actorY >> 8) - cameraPos[1] + (viewHeight >> 1);

		StringResources.drawFrame(rx, ry, 121, g);

		int sp = 0;

		int num_of_frames = walkFrames[0].length;

		int mspf = 150;

		// The animation frame advances every 150 ms of actorWalkTime and wraps at the table length.
		sp = actorWalkTime / mspf % num_of_frames;

		// select sprite
		if (frightened) {

			sp = frightenedFrames[actorDirection - 1][sp];
		} else {

			sp = walkFrames[actorDirection - 1][sp];
		}

		if (sp >= 0)
			StringResources.drawFrame(rx,ry,sp, g);

		short cx_offset = StringResources.frames[sp][4];
		short cy_offset = StringResources.frames[sp][5];

		short sprite_w = StringResources.frames[sp][2];
		short sprite_h = StringResources.frames[sp][3];

		int real_cx = rx - cx_offset;
		int real_cy = ry - cy_offset;

		if (real_cy < viewHeight) {

			int real_h = sprite_h+4;
			int finY = real_cy + real_h;
			if (finY >= viewHeight)
				real_h = viewHeight - real_cy;

			g.setClip(real_cx - 2,
					real_cy, sprite_w + 7, real_h);

			int tx = actorTileX;
			int ty = actorTileY;
			// The mask reads the map byte as unsigned, 0 to 255, before the offset of 8 is
			// removed.
			int baseTileId = (tileMap[ty][tx] & 0xff);
			baseTileId -= 8;
			// these tiles are redrawn over the actor
			if (baseTileId == 82 ||
					baseTileId == 83 ||
					baseTileId == 66 ||
					baseTileId == 84
			) {
				drawTile(tx, ty, g);
			}

			drawTileFringe(tx, ty, g);
		}
	}


	private static void deactivate() {
		actorActive = false;
		spawnDirectedBurst(0, 80, actorX>>8, actorY>>8, 15, 12, 0, 360, 600, 200);
	}


	private static void placeAt(int ih, int iv) {
		actorActive = true;
		frightened = false;
		frightenTimer = 0;
		actorTileY = iv;
		actorTileX = ih;
		actorTargetX = ih;
		actorTargetY = iv;
		actorStartX = ih;
		actorStartY = iv;
		// Start fixed-point position exactly on the tile so the first arrival check sees it as
		// reached.
		actorX = (actorTileX * 12) << 8;
		actorY = (actorTileY * 12) << 8;
		actorDirection = 2;
	}


	private static void pressKey(int key) {
		if (animating) {
			return;
		}
		if (alive[activeHero] && heroEnabled[activeHero]) {
			// Each sequence advances on a matching key. Any other key resets it to 0 without
			// testing that key against the first element again. All sequences are checked before
			// the scriptedLevel 1 return below, so they still work there.
			if (stateCode[stateCodeProgress] == key) {
				stateCodeProgress++;
				if (stateCodeProgress == stateCode.length) {
					setScreenMode((byte) 5);
					stateCodeProgress = 0;
				}
			} else {
				stateCodeProgress = 0;
			}
			if (bonusCode[bonusCodeProgress] == key) {
				bonusCodeProgress++;
				if (bonusCodeProgress == bonusCode.length) {
					grantBonus();
					bonusCodeProgress = 0;
				}
			} else {
				bonusCodeProgress = 0;
			}
			if (unlockCode[unlockCodeProgress] == key) {
				unlockCodeProgress++;
				if (unlockCodeProgress == unlockCode.length) {
					cheatOneActive = 1;
					cheatTwoActive = 1;
					cheatThreeActive = 1;
					unlockCodeProgress = 0;
				}
			} else {
				unlockCodeProgress = 0;
			}
			if (finishCode[finishCodeProgress] == key) {
				finishCodeProgress++;
				if (finishCodeProgress == finishCode.length) {
					finishLevel(33);
					finishCodeProgress = 0;
				}
			} else {
				finishCodeProgress = 0;
			}
			if (scatterCode[scatterCodeProgress] == key) {
				scatterCodeProgress++;
				if (scatterCodeProgress == scatterCode.length) {
					// Try to drop objects on free cells around the active unit
					for (int attempt = 0; attempt < 64; attempt++) {
						byte x = (byte) (nextRandom() % 6 + cellX[activeHero]);
						byte y = (byte) (nextRandom() % 6 + cellY[activeHero]);
						if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && getTileAttr(x, y) == 0
								&& getTileIndex(x, y) < 8 && findGem(x, y) < 0) {
							spawnUnit(x, y, (byte) ((nextRandom() >>> 1) % 4 + 1), (byte) 0);
						}
					}
					scatterCodeProgress = 0;
				}
			} else {
				scatterCodeProgress = 0;
			}
			if (invincibleCode[invincibleCodeProgress] == key) {
				invincibleCodeProgress++;
				if (invincibleCodeProgress == invincibleCode.length) {
					// This toggles invincible. While it is on, tick refills both lives to maxLives
					// every tick.
					if (!invincible) {
						invincible = true;
					} else {
						invincible = false;
					}
					redrawFrames = 1;
					invincibleCodeProgress = 0;
				}
			} else {
				invincibleCodeProgress = 0;
			}
			if (cloneCode[cloneCodeProgress] == key) {
				cloneCodeProgress++;
				if (cloneCodeProgress == cloneCode.length) {
					// Grow the tables by two entries placed on the units' cells
					int count = itemCount + 2;
					byte[] newStates = new byte[count];
					byte[] newDirections = new byte[count];
					byte[] newCellX = new byte[count];
					byte[] newCellY = new byte[count];
					int[] newPosX = new int[count];
					int[] newPosY = new int[count];
					int[] newAux1 = new int[count];
					int[] newAux2 = new int[count];
					int[] newTimes = new int[count];
					for (int index = 0; index < itemCount; index++) {
						newStates[index] = itemState[index];
						newDirections[index] = itemDirection[index];
						newCellX[index] = itemCellX[index];
						newCellY[index] = itemCellY[index];
						newPosX[index] = itemPosX[index];
						newPosY[index] = itemPosY[index];
						newAux1[index] = itemAux1[index];
						newAux2[index] = itemAux2[index];
						newTimes[index] = itemTime[index];
					}
					newCellX[itemCount] = cellX[1];
					newCellX[itemCount + 1] = cellX[0];
					newCellY[itemCount] = cellY[1];
					newCellY[itemCount + 1] = cellY[0];
					newPosX[itemCount] = newCellX[itemCount] * 12 << 8;
					newPosX[itemCount + 1] = newCellX[itemCount + 1] * 12 << 8;
					newPosY[itemCount] = newCellY[itemCount] * 12 << 8;
					newPosY[itemCount + 1] = newCellY[itemCount + 1] * 12 << 8;
					newStates[itemCount] = 0;
					newStates[itemCount + 1] = 0;
					itemState = newStates;
					itemDirection = newDirections;
					itemCellX = newCellX;
					itemCellY = newCellY;
					itemPosX = newPosX;
					itemPosY = newPosY;
					itemAux1 = newAux1;
					itemAux2 = newAux2;
					itemTime = newTimes;
					itemCount = count;
					redrawFrames = 1;
					cloneCodeProgress = 0;
				}
			} else {
				cloneCodeProgress = 0;
			}
			if (scriptedLevel == 1) {
				return;
			}
			// Bits 1, 2, 4 and 8 are up, down, left and right as read by steer. releaseKey clears
			// each bit on release.
			switch (key) {
			case 1:
			case 12:
				heldKeys |= 1;
				return;
			case 2:
			case 18:
				heldKeys |= 2;
				return;
			case 3:
			case 14:
				heldKeys |= 4;
				return;
			case 4:
			case 16:
				heldKeys |= 8;
				return;
			case 6:
			case 10:
				// Keys 6 and 10 only ask for a unit switch, which updateGame performs. They are
				// ignored while the camera is free or either unit walks by script.
				if (!cameraFree && !scriptWalking[0]) {
					if (scriptWalking[1]) {
						return;
					}
					if (scriptedLevel == 1) {
						return;
					}
					switchRequested = true;
				}
				break;
			case 7:
			case 15:
				if (!cameraFree) {
					actionRequested[activeHero] = true;
					return;
				}
				break;
			case 20:
				// Free camera toggles only on scriptedLevel 0, and only while letterboxHeight rests at 0
				// or at hudHeight << 8.
				if (letterboxHeight != 0 && letterboxHeight != hudHeight << 8 || scriptedLevel != 0) {
					break;
				}
				if (!cameraFree) {
					cameraFree = true;
					letterboxStyle = 1;
					letterboxOn = true;
					return;
				}
				cameraFree = false;
				letterboxOn = false;
				return;
			default:
				break;
			}
		}
	}


	public final void releaseKey(int key) {
		switch (key) {
		case 1:
		case 12:
			heldKeys &= ~1;
			return;

		case 2:
		case 18:
			heldKeys &= ~2;
			return;

		case 3:
		case 14:
			heldKeys &= ~4;
			return;

		case 4:
		case 16:
			heldKeys &= ~8;
			return;

		case 7:
		case 15:
			heldKeys &= ~0x10;
			break;

		default:
			break;
		}
	}


	private static void steer(final int player) {
		if (GameState.cameraFree) return; // Can't move while panning the level
		if (GameState.animating) return;
		// A unit not walking by script takes one step per press. After a turn-only press or a bump sets
		// unitMoved, it stays put until every direction key is released. Units walking by script skip this
		// wait.
		if (!GameState.scriptWalking[player] && GameState.unitMoved[player] && GameState.heldKeys != 0) return;
		GameState.unitMoved[player] = false;
		// When several keys are held, only one direction is taken, in the order left, right, up,
		// down.
		if ((GameState.heldKeys & 4) != 0) {
			moveUnit(-1, 0, (byte) 3, (byte) 1, player);
		} else if ((GameState.heldKeys & 8) != 0) {
			moveUnit(1, 0, (byte) 1, (byte) 3, player);
		} else if ((GameState.heldKeys & 1) != 0) {
			moveUnit(0, -1, (byte) 4, (byte) 2, player);
		} else if ((GameState.heldKeys & 2) != 0) {
			moveUnit(0, 1, (byte) 2, (byte) 4, player);
		}
	}


	private static void moveUnit(final int stepX, final int stepY, final byte direction, final byte backDirection, final int player) {
		// When the facing changes, the press may only turn the unit. This happens if it carries an
		// object of kind 0 or 4, which turns with it, or if carriedItem holds an index. In every
		// other case it turns and steps in the same press.
		if (GameState.heroFacing[player] != direction) {
			boolean turned = false;
			if ((GameState.carriedObject[player] >= 0)
				&&
				((GameState.objectData[6][GameState.carriedObject[player]] == 0) || (GameState.objectData[6][GameState.carriedObject[player]] == 4))) {

				GameState.objectData[7][GameState.carriedObject[player]] = (byte) 1;
				GameState.dirty = true;
				GameState.objectData[4][GameState.carriedObject[player]] = direction;
				turned = true;
			}
			if (GameState.carriedItem[player] >= 0) turned = true;
			if (turned) {
				GameState.heroFacing[player] = direction;
				GameState.unitMoved[player] = true;
				return;
			}
		}
		GameState.heroFacing[player] = direction;
		int dx = GameState.cellX[player] + stepX;
		int dy = GameState.cellY[player] + stepY;
		if ((dx < 0) || (dy < 0) || (dx >= mapWidth) || (dy >= mapHeight)) return;
		final byte target = findObject(dx, dy, -1);
		byte carried = GameState.carriedObject[player];
		if ((target >= 0) && (carried >= 0)) {
			final byte targetKind = GameState.objectData[6][target];
			if ((targetKind == 2) || (targetKind == 3)) {
				// A carried kind-3 object and a kind-2 or kind-3 target pass state row 5 between
				// them. Whichever one is above 0 sets the other to 1 and marks it changed in row
				// 7.
				if ((GameState.objectData[5][target] > 0) &&
						(GameState.objectData[6][carried] == 3) &&
						(GameState.objectData[5][carried] <= 0)) {

					GameState.objectData[5][carried] = (byte) 1;
					GameState.objectData[7][carried] = (byte) 1;
					GameState.dirty = true;
				}
				if ((GameState.objectData[5][target] <= 0) &&
					(GameState.objectData[6][carried] == 3) &&
					(GameState.objectData[5][carried] > 0)) {

					GameState.objectData[5][target] = (byte) 1;
					GameState.objectData[7][target] = (byte) 1;
					GameState.dirty = true;
				}
			}
		}
		int blocked = 0;
		int tile = getTileIndex(dx, dy) - 8;
		final int currentTile = getTileIndex(GameState.cellX[player], GameState.cellY[player]) - 8;
		int currentLayer = 0;
		int tileLayer = 0;
		if (currentTile >= 0)
			currentLayer = GameState.tileFlags[currentTile] & 16;
		if (tile >= 0)
			tileLayer = GameState.tileFlags[tile] & 16;
		// Bit 16 marks a layer. A step between cells on different layers is refused unless either
		// cell is tile 62 or 77. Instead, the target is offered to applyAreaAt as an interaction.
		// Map values below 8 have no flags and count as layer 0.
		if ((currentLayer != tileLayer) && (currentTile != 62)
			&& (tile != 62) && (currentTile != 77) && (tile != 77)) {

			if (applyAreaAt(dx, dy, GameState.heroFacing[player], player, -1))
				if (GameState.alive[player])
					if (!GameState.scriptWalking[player])
						GameState.unitMoved[player] = true;
			return;
		}
		else {
			final int gem = findGem(dx, dy);
			if ((gem >= 0)
				&& ((GameState.tileFlags[GameState.gemTypes[gem]] & 32) != 0)
				&& ((player != 1) || (cheatTwoActive != 1)) && (scriptedLevel != 1)) {

				addTextPage(99, null, GameState.gemTypes[gem]);
				return;
			}
			if (gem >= 0) {
				int pushX = dx + stepX;
				int pushY = dy + stepY;
				boolean pushBlocked = isBlocked(pushX, pushY);
				if (((GameState.cellX[1] == pushX) && (GameState.cellY[1] == pushY))
					|| ((GameState.cellX[0] == pushX) && (GameState.cellY[0] == pushY)))
					pushBlocked = true;
				// If the cell beyond the gem is blocked or holds either unit, the unit steps
				// backwards instead. The gem is pulled onto the cell the unit leaves, and the move
				// continues towards that rear cell.
				if (pushBlocked) {
					// Step back and pull the gem onto the unit's cell
					dx = GameState.cellX[player] - stepX;
					dy = GameState.cellY[player] - stepY;
					if (isBlocked(dx, dy)) return;
					tile = getTileIndex(dx, dy) - 8;
					queueEvent(GameState.cellX[player], GameState.cellY[player]);
					queueEvent(GameState.gemCols[gem],
						GameState.gemRows[gem]);
					GameState.gemCols[gem] = GameState.cellX[player];
					GameState.gemRows[gem] = GameState.cellY[player];
				} else {
					queueEvent(pushX, pushY);
					queueEvent(GameState.gemCols[gem],
						GameState.gemRows[gem]);
					GameState.gemCols[gem] = (byte) pushX;
					GameState.gemRows[gem] = (byte) pushY;
					final int unit = findUnitAt(pushX, pushY);
					if (unit >= 0)
						GameState.unitState[unit] = 0;
				}
			}
			if ((tile >= 0) && ((GameState.tileFlags[tile] & 0x1) != 0))
				blocked = 1;
			// Tiles 58 and 59 always stop the step. Player 1 with cheatThreeActive, or scriptedLevel
			// 1, turns them into 90 or 91 with a burst. Anyone else gets text page 99.
			if ((tile == 58) || (tile == 59)) {
				if (((player != 1) || (cheatThreeActive != 1))
					&& (scriptedLevel != 1)) {

					addTextPage(99, null, tile);
				} else {
					if (tile == 58) {
						tileMap[dy][dx] = 90;
					} else {
						tileMap[dy][dx] = 91;
					}
					queueEvent(dx, dy);
					spawnDirectedBurst(5, 80, dx * 12,
						dy * 12, 15, 12,
						0, 360,
						600, 200);
				}
				blocked = 1;
				GameState.unitMoved[player] = true;
			}
			// Tiles 66 and 84 are passable only for player 1 with cheatOneActive, or on scriptedLevel
			// 1. Passing drops a carried kind-4 object.
			if ((tile == 66) || (tile == 84)) {
				if (((player != 1) || (cheatOneActive != 1))
					&& (scriptedLevel != 1)) {

					addTextPage(99, null, tile);
					blocked = 1;
				} else {
					if ((carried >= 0)
						&& (GameState.objectData[6][carried] == 4)) {

						GameState.carriedObject[player] = -1;
						carried = -1;
						redrawFrames = 1;
					}
					blocked = 0;
				}
			}
			// Tiles 82 and 83 are always passable, overriding flag bit 1 tested above.
			if ((tile == 82) || (tile == 83))
				blocked = 0;
			if (blocked == 1) {
				if (applyAreaAt(dx, dy, GameState.heroFacing[player],
					player, -1))
					if (GameState.alive[player])
						if (!GameState.scriptWalking[player])
							GameState.unitMoved[player] = true;
				final int kind = findTileKind(tile, dx, dy);
				if (kind >= 0)
					addTextPage(74, null, kind);
				GameState.walkTime[player] = 0;
				return;
			}
			// moveFromX/moveFromY keep the origin cell and moveToX/moveToY the destination cell.
			// animateUnit interpolates between them while heroMoving is true. A carried object's rows
			// 0 (y) and 1 (x) jump to the destination at once.
			GameState.moveFromX[player] = GameState.cellX[player];
			GameState.moveFromY[player] = GameState.cellY[player];
			GameState.moveToX[player] = dx;
			GameState.moveToY[player] = dy;
			GameState.heroMoving[player] = true;
			++GameState.moveCount;
			if (carried != -1) {
				GameState.objectData[0][carried] = (byte) dy;
				GameState.objectData[1][carried] = (byte) dx;
				if (GameState.objectData[4][carried] != 0) {
					GameState.objectData[4][carried] = GameState.heroFacing[player];
				}
			}
			if (carried >= 0) {
				GameState.dirty = true;
				if (GameState.objectData[5][carried] == 1) {
					GameState.objectData[7][carried] = (byte) 1;
					return;
				}
			}
			return;
		}
	}


	/**
	 * Cells outside the map count as blocked. So do gem cells and tiles with flag bit 1 or 16.
	 */
	private static boolean isBlocked(final int x, final int y) {
		if ((x < 0) || (y < 0) || (x >= mapWidth)
			|| (y >= mapHeight))
			return true;
		if (findGem(x, y) >= 0) return true;
		int tile = getTileIndex(x, y) - 8;
		if (tile < 0) return false;
		if ((GameState.tileFlags[tile] & 1) != 0) return true;
		if ((GameState.tileFlags[tile] & 0x10) != 0) return true;
		return false;
	}


	private static boolean hasTileFlag(final int x, final int y, int mask) {
		if ((x < 0) || (y < 0) || (x >= mapWidth)
			|| (y >= mapHeight))
			return true;

		// A gem's own tile stands in for the map tile. Outside the map the flag always reads as
		// set.
		int gem = findGem(x, y);
		int tile;
		if (gem >= 0)
			tile = GameState.gemTypes[gem];
		else
			if ((tile = getTileIndex(x, y) - 8) < 0)
				return false;

		if ((GameState.tileFlags[tile] & mask) != 0) return true;
		return false;
	}


	private static void animateUnit(int dt, final int player) {

		// Target position in fixed point:
		int new_posX = GameState.moveToX[player] * 12 << 8;
		int new_posY = GameState.moveToY[player] * 12 << 8;

		// Starting from the previous location, with this far to go:
		int old_posX = GameState.moveFromX[player] * 12 << 8;
		int old_posY = GameState.moveFromY[player] * 12 << 8;

		int dX = new_posX - old_posX;
		int dY = new_posY - old_posY;

		// During dt, the unit will be travelling this fraction of the
		// distance:
		int delta = 300;
		// One cell is 12 pixels in 8.8 fixed point, crossed in delta ms. For example, dX = 12 << 8
		// = 3072, and a 50 ms tick moves 3072 * 50 / 300 = 512, which is 2 pixels, so a move takes
		// 6 such ticks.
		if (currentLevel == 0) {
			delta = 500;
		}
		int newX = GameState.posX[player] + dX * dt / delta;
		int newY = GameState.posY[player] + dY * dt / delta;

		// Carry owned entities along by the same step
		moveOwnedEntities(player, dX * dt / delta, dY * dt / delta);

		// Drop a trail marker behind the unit
		if ((themeIndex == 2) && (popupCooldown <= 0)
			&& (getTileIndex(GameState.cellX[player], GameState.cellY[player]) < 8)) {
			int sideX = 0;
			int sideY = 0;
			switch (GameState.heroFacing[activeHero]) {
			case 1:
				sideY = 1;
				break;

			case 2:
				sideX = 1;
				break;

			case 3:
				sideY = -1;
				break;

			case 4:
				sideX = -1;
				break;

			default:
				break;
			}
			// The marker is offset one pixel to the side of the travel direction. Each drop flips
			// the side. Slots form a ring of 8 reused in turn, with at least 250 ms between drops.
			if (markerSideFlipped) {
				sideY = -sideY;
				sideX = -sideX;
			}
			markerSideFlipped = !markerSideFlipped;
			chainType[nextPopup] = activeHero;
			chainIndex[nextPopup] = 0;
			chainTimer[nextPopup] = 0;
			chainX[nextPopup] = newX + (sideX << 8);
			chainY[nextPopup] = newY + (sideY << 8);
			++nextPopup;
			if (nextPopup >= 8) {
				nextPopup = 0;
			}
			popupCooldown = 250;
		}
		// Arrival needs both axes to reach or pass the target. An axis with no movement already
		// equals it. Snapping to the target discards overshoot from integer steps.
		if (((GameState.posX[player] <= new_posX) && (newX >= new_posX)
			|| (GameState.posX[player] >= new_posX) && (newX <= new_posX))
			&& (((GameState.posY[player] <= new_posY) && (newY >= new_posY)) || ((GameState.posY[player] >= new_posY) && (newY <= new_posY)))) {

			// Arrived:
			GameState.posX[player] = new_posX;
			GameState.posY[player] = new_posY;
			GameState.heroMoving[player] = false;

			// Update gridcell
			updateCell(player);
			applyAreaAt(GameState.moveToX[player], GameState.moveToY[player], 0, player, -1);
			updateTriggers();
			selectionDirty = true;
			if ((endType == 1)
				&& isLineClear(GameState.cellX[0], GameState.cellY[0],
					GameState.cellX[1], GameState.cellY[1], 3)) {

				finishLevel(33);
			}
			if (heldKeys == 0) {
				// Set to -dt so that the += dt below leaves the counter at exactly 0 when no key
				// is held.
				GameState.walkTime[player] = -dt;
			}
		} else {
			GameState.posX[player] = newX;
			GameState.posY[player] = newY;
			updateCell(player);
		}
		walkTime[player] += dt;
		byte item;
		// The object indexed by carriedItem is dragged along, copying the unit's position every
		// tick.
		if ((item = GameState.carriedItem[player]) >= 0) {
			GameState.itemPosX[item] = GameState.posX[player];
			GameState.itemPosY[item] = GameState.posY[player];
		}
	}


	public final void tick(int ticks) {
		// Ticks are clamped to at least 1 so the timers below always advance.
		if (ticks <= 0) {
			ticks = 1;
		}
		// musicDelay stops decrementing once negative, so command 9 is enqueued at most once per
		// countdown.
		if (musicDelay >= 0) {
			musicDelay -= ticks;
			if ((musicDelay < 0) && (GameFlow.soundWanted)) {

				WorkerThread.enqueueCommand(9, null);
			}
		}
		if (invincible) {
			GameState.lives[0] = maxLives;
			GameState.lives[1] = maxLives;
		}
		GameState.frameClock += ticks;
		GameState.playTime += ticks;
		// While paused, the clocks keep running but no mode logic or gauge update happens.
		if (GameState.suspended) return;
		resetScroll();
		switch (GameState.mode) {
		case 1:
			if (autoAdvance) {
				if (paused) {
					updateScroll();
				}
			} else {
				updateGame(ticks);
				updateAnimations(ticks);
				if (actorActive) {
					moveActor(ticks);
				}
			}

			bannerTime -= ticks;
			break;

		case 3:
			runLevelScript(ticks);
			break;

		case 4:
			updateLevelList(ticks);
			break;

		case 5:
			updatePong(ticks);
			break;

		default:
			break;
		}
		updateLetterbox(ticks);
		skipPaint = false;
	}


	private static void updateGame(final int ticks) {
		if (switchRequested) {
			switchRequested = false;
			heldKeys = 0;
			// The switch only happens if the other unit is active. Held direction bits are cleared
			// so they do not carry over to the new unit. A cameraTarget of 2 is left unchanged.
			if (heroEnabled[(activeHero + 1) % 2]) {
				alive[activeHero] = false;
				activeHero = (activeHero + 1) % 2;
				GameState.alive[GameState.activeHero] = true;
				beginAnimation();
				if (GameState.cameraTarget != 2)
					if (activeHero == 0) {
						GameState.cameraTarget = 0;
					} else {
						GameState.cameraTarget = 1;
					}
			}
		}
		// Both loops start from the active unit so it is handled first.
		int player = GameState.activeHero;
		for (int k = 0; k < 2; k++) {
			if (GameState.lives[player] <= 0) {
				if (GameState.deathTime[player] < 0) {
					GameState.deathTime[player] = 200 *
							GameState.directionOrder[GameState.heroFacing[player] - 1];
					GameState.alive[player] = false;
				}
			}
			player = (player + 1) % 2;
		}
		updateItems(ticks);
		advanceTimers(ticks);
		if (GameState.switchCheckPending) {
			GameState.switchCheckPending = false;
			updateSwitches();
		}
		if (GameState.areaCheckPending) {
			GameState.areaCheckPending = false;
			applyAreaAt(GameState.cellX[activeHero],
							GameState.cellY[activeHero], 0, activeHero, -1);
		}
		if (skipHazardTick) {
			skipHazardTick = false;
		} else if (!animating) {
			if (GameState.heroEnabled[0]) {
				tickUnit(ticks, 0);
			}
			if (GameState.heroEnabled[1] || GameState.alwaysTickHero1) {
				tickUnit(ticks, 1);
			}
		}
		player = GameState.activeHero;
		for (int k = 0; k < 2; k++) {
			if (GameState.heroEnabled[player] && (GameState.stackCount <= 0)
				&& (GameState.lives[player] > 0)) {

				if (GameState.heroMoving[player]) {
					if (!GameState.cameraLocked) {
						animateUnit(ticks, player);
					}
				} else {
					if (GameState.scriptWalking[player]
						&& (GameState.heldKeys == 0)) {

						updateScriptWalk(player);
					}
					if ((player == GameState.activeHero)
						|| GameState.scriptWalking[player]) {
						steer(player);
					}
					if (GameState.scriptWalking[player]) {
						GameState.heldKeys = 0;
					}
				}
			}
			player = (player + 1) % 2;
		}
		GameState.rippleClock += ticks;
		// Every 150 ms the column offsets are rerolled from nextRandom() % 2. Leftover time is
		// kept.
		if (GameState.rippleClock >= 150) {
			GameState.rippleClock -= 150;
			for (int k = 0; k < GameState.columnOffsets.length;
					k++) {
				GameState.columnOffsets[k] = nextRandom() % 2;
			}
		}
		if (updateCamera(ticks))
			scrollBuffer(GameState.cameraPos[2],
				GameState.cameraPos[3], GameState.cameraPos[0],
				GameState.cameraPos[1]);
		if (GameState.actionRequested[GameState.activeHero]) {
			pickUpOrDrop();
			GameState.actionRequested[GameState.activeHero] = false;
		}
		if (!GameState.cameraLocked) {
			updateUnits(ticks);
		}
		if ((pageCount <= 0) && (!scriptsBlocked)
			&& (autoPlay)) {

			branchPending = true;
			// runScripts must clear branchPending, or this loop never ends.
			while (branchPending) {
				runScripts();
			}
		}
		if (!GameState.cameraLocked) {
			updateTurn(ticks);
		}
		// cameraLocked skips unit animation and updates for one frame only.
		GameState.cameraLocked = false;
		updateScroll();
		updateEffects(ticks);
		updateHazards(ticks);
		updateEntities(ticks);
		if (jumpPending) {
			jumpPending = false;
			resetFlags();
			returnIndex = currentLevel;
			enterScreen(jumpLevel, (byte) 1);
		}
	}
}
