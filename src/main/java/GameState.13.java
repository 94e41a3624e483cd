import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared. Positions use two fixed-point scales: objects and players keep 8
 * fractional bits (pixel = value >> 8), particles keep 14 (pixel = value >> 14).
 */
public final class GameState extends Menu
{
    public static byte mode;
    public static int animFrame;
    private static int viewHeight;
    private static int[] cameraPos;
    public static int activeIndex2;
    private static boolean busy3;
    private static byte[] slotKind;
    private static byte[] lastCellY;
    private static int[] posX;
    private static int[] posY;
    private static int[] targetX;
    private static byte[] cellX;
    private static byte[] cellY;
    private static byte[] direction3;
    private static boolean[] active2;
    public static boolean[] alive;
    private static final short[][] frameTable;
    private static byte[] cellIndex;
    private static int[] lives;
    private static int[] ammo;
    private static short[] animFrames;
    private static final int[] tileDelays;
    private static final int[] altTileIds;
    public static byte[] cellMarks;
    private static int[] playerValues;
    private static final int[] footerLineY;
    public static ListItem[] actors;
    private static int[] auxValues;
    private static byte effectMode;
    public static byte difficulty2;
    private static final byte[][] offsetTable;
    private static byte[][] objectData;
    private static int dataCount;
    public static int hitState;
    private static int activeIndex;
    private static int activeStep;
    private static int hitFrame;
    private static int enemiesLeft;
    private static int barSegments;
    private static int countdown;
    private static int distance;
    private static boolean stageActive;
    private static boolean chargeActive;
    private static boolean stageRunning;
    private static int stage;
    private static int stageTimer;
    private static final int[] stageDurations;
    private static int shotsLeft;
    private static int startCellX;
    private static int startCellY;
    private static int startTileX2;
    private static int startTileY2;
    private static int[] objTileX;
    private static int[] objTileY;
    private static int[] objPosX;
    private static int[] objPosY;
    private static boolean dying;
    private static int deathTimer;
    private static boolean[] activeFlags;
    private static int patternType;
    private static final int[] frameIds;
    private static int animTick;
    private static int animFrame3;
    private static boolean swapping;
    private static int moveTimer2;
    private static int moveDuration;
    private static int[] swapSlots;
    private static int[] swapTileX;
    private static int[] swapTileY;
    private static int[] swapStartX;
    private static int[] swapStartY;
    private static int[] deltaX;
    private static int[] deltaY;
    private static int tickAccum;
    private static short[] sineTable;
    private static boolean tablesReady;
    public static int[] entityType;
    public static int[] entityLife;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityPrevX;
    public static int[] entityPrevY;
    public static int[] entityVelX;
    public static int[] entityVelY;
    private static int currentOwner;
    private static int[] entityOwner;
    public static int[] driftX;
    public static int[] driftY;
    public static int[] accelX;
    public static int[] accelY;
    public static int[] dampingFactor;
    public static int activeCount;
    public static int maxEntities;
    private static int hazardTimer;
    private static final int[] bonusFrames;
    private static int popupCooldown;
    private static int[] chainTimer;
    private static int[] chainIndex;
    private static int[] chainType;
    private static int[] chainX;
    private static int[] chainY;
    private static final int[] effectFrames;
    private static int[] effectTimer;
    private static int[] effectIndex;
    private static int playerPixelX;
    private static int playerPixelY;

    static
    {
        GameState.mode = 0;
        GameState.animFrame = 0;
        // The view is 4 pixels taller than the screen; every world-to-screen conversion centres on
        // half of this height.
        viewHeight = Menu.screenHeight + 4;
        cameraPos = new int[4];
        GameState.activeIndex2 = 0;
        GameState.busy3 = false;
        GameState.slotKind = new byte[2];
        GameState.lastCellY = new byte[2];
        GameState.posX = new int[2];
        GameState.posY = new int[2];
        GameState.targetX = new int[2];
        GameState.cellX = new byte[2];
        GameState.cellY = new byte[2];
        GameState.direction3 = new byte[2];
        GameState.active2 = new boolean[2];
        GameState.alive = new boolean[2];
        frameTable = new short[][] {
                { 116, 117, 116, 118 },
                { 113, 114, 113, 115 },
                { 107, 108, 107, 109 },
                { 110, 111, 110, 112 } };
        GameState.cellIndex = new byte[2];
        GameState.lives = new int[2];
        GameState.ammo = new int[2];
        GameState.animFrames = new short[] {
                124, 122, 123, -1 };
        tileDelays = new int[] {
                -1, 86, 95, 123, 100, -1, -1, 270, 102, 144,
                -1, -1, 232, 120, 285, -1, -1, 850 };
        altTileIds = new int[] {
                50, 51, 52, 53, 54, 56, 57, 58, 59, 60,
                61, 62, 63, 64 };
        GameState.cellMarks = new byte[2];
        GameState.playerValues = new int[2];
        footerLineY = new int[] {
                Menu.screenHeight - 28 - 12, Menu.screenHeight - (Font.getFont(32, 0, 0).getHeight() + 2) };
        // Static field read through a null-typed reference: Java resolves it by type and never
        // dereferences the null.
        GameState.actors = new ListItem[((GameState)null).tileIds.length];
        GameState.auxValues = new int[34];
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
                GameState.stageActive = false;
                clearMarkers(8);
            }

            return;
        }

        // animFrame3 steps every 150 ms through 0..7, so one full bob cycle takes 1200 ms.
        // renderShots reads its parity and its half.
        GameState.animTick += deltaTime;

        if (GameState.animTick >= 150)
        {
            GameState.animTick -= 150;
            GameState.animFrame3++;

            if (GameState.animFrame3 >= 8)
            {
                GameState.animFrame3 = 0;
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
                GameState.moveTimer2 += deltaTime;

                // Snap to the swapped tile coordinates instead of trusting the interpolation.
                // Integer division can leave the last frame a few units short of the target.
                if (GameState.moveTimer2 >= GameState.moveDuration)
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
                    // delta is own start minus partner start. At moveTimer2 == moveDuration each
                    // object therefore reaches its partner's start. Example: start 9216, partner
                    // 18432, delta -9216; halfway gives 9216 + 4608 = 13824.
                    objPosX[swapSlots[i]] = swapStartX[i] - (deltaX[i] * GameState.moveTimer2 / GameState.moveDuration);
                    objPosY[swapSlots[i]] = swapStartY[i] - (deltaY[i] * GameState.moveTimer2 / GameState.moveDuration);
                }

                break;
            }

            // A new swap starts only while moveTimer2 is still below the stage 2 duration.
            // moveTimer2 is reset to 0 as each swap begins.
            if (GameState.moveTimer2 < stageDurations[2])
            {
                // Pick two different objects and start swapping their positions
                swapping = true;
                GameState.moveTimer2 = 0;
                GameState.moveDuration = ((GameState.difficulty2 < 1) ? 230 : 280) + (nextRandom() % 70);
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

            // Time ran out: the active player loses a life and its ammo. Objects 1 and 2 are
            // hidden, and object 0 stays visible for stage 4.
            if (GameState.stageTimer >= stageDurations[3])
            {
                lives[GameState.activeIndex2]--;
                GameState.activeIndex = GameState.activeIndex2;
                GameState.activeStep = 0;
                GameState.hitFrame = 7;
                ammo[GameState.activeIndex2] = 0;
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
                            GameState.activeIndex = 0;
                            GameState.activeStep = 0;
                            GameState.hitFrame = 7;
                            ammo[0] = 0;
                            GameState.hitState = 1;
                        }
                        else
                        {
                            // Unlike the other branches, this one leaves ammo untouched.
                            lives[1]--;
                            GameState.activeIndex = 1;
                            GameState.activeStep = 0;
                            GameState.hitFrame = 7;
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
                GameState.slotKind[GameState.activeIndex2] = (byte)GameState.startCellX;
                GameState.lastCellY[GameState.activeIndex2] = (byte)GameState.startCellY;
                GameState.animFrame = 0;
                GameState.active2[GameState.activeIndex2] = false;
                moveSlot(GameState.slotKind[GameState.activeIndex2], GameState.lastCellY[GameState.activeIndex2], GameState.activeIndex2);
                objTileX[0] = GameState.startTileX2;
                objTileY[0] = GameState.startTileY2;
                objTileX[1] = GameState.startTileX2 - 3;
                objTileY[1] = GameState.startTileY2 + 5;
                objTileX[2] = GameState.startTileX2 + 3;
                objTileY[2] = GameState.startTileY2 + 5;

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
                final int xOff = (GameState.animFrame3 % 2 == 1) ? 1 : 0;
                final int yOff = (GameState.animFrame3 < 4) ? 1 : 0;

                switch (GameState.patternType)
                {
                case 0:
                    StringResources.drawSprite(sx, sy + yOff, GameState.frameIds[GameState.patternType], g);
                    break;

                case 1:
                    StringResources.drawSprite(sx, sy + yOff, 202, g);
                    StringResources.drawSprite(sx + xOff, sy + yOff, 204, g);
                    break;

                case 2:
                    StringResources.drawSprite(sx, sy + yOff, 203, g);
                    StringResources.drawSprite(sx + xOff, sy + yOff, 205, g);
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
        GameState.distance = GameState.stageDurations[3];
        GameState.stageActive = true;
        GameState.chargeActive = false;
        layoutEffects();
        GameState.stageRunning = true;
        GameState.swapping = false;
        GameState.stage = 0;
        GameState.shotsLeft = 3;
        GameState.dying = false;
        GameState.startCellX = GameState.cellX[GameState.activeIndex2];
        GameState.startCellY = GameState.cellY[GameState.activeIndex2];
        GameState.startTileX2 = sx;
        GameState.startTileY2 = sy;
        GameState.alive[0] = false;
        GameState.alive[1] = false;
        selectObjectAt(GameState.cellX[GameState.activeIndex2], GameState.cellY[GameState.activeIndex2], (byte)-1);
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
            final int prod1 = speed * GameState.sineTable[90];
            final int deltaX = tx - sx;
            final int deltaY = ty - sy;
            final int dist = isqrt(deltaX * deltaX + deltaY * deltaY);
            // Guards the division when the target equals the origin. Both deltas are then 0, so
            // the velocity is 0.
            final int dist2 = (dist == 0) ? 1 : dist;
            GameState.activeCount++;
            GameState.entityType[GameState.activeCount] = type;
            GameState.entityLife[GameState.activeCount] = ((lifeRange != 0) ? (baseLife + nextRandom() % lifeRange) : baseLife);
            GameState.entityX[GameState.activeCount] = sx * 16384;
            GameState.entityY[GameState.activeCount] = sy * 16384;
            // Previous position equals the current one, so a trail drawn before the first update
            // is a single point.
            GameState.entityPrevX[GameState.activeCount] = GameState.entityX[GameState.activeCount];
            GameState.entityPrevY[GameState.activeCount] = GameState.entityY[GameState.activeCount];
            GameState.entityVelX[GameState.activeCount] = prod1 * deltaX / dist2;
            GameState.entityVelY[GameState.activeCount] = prod1 * deltaY / dist2;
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
        final int[] driftX = GameState.driftX;
        final int n = 4;
        // driftX[4] random-walks by nextRandom() % 2 and is reset to 0 once it leaves -2..2.
        driftX[n] += nextRandom() % 2;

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
                    final int[] entityVelX = GameState.entityVelX;
                    final int n2 = i;
                    // Removes velocity · damping · dt / 16384. Example: damping 328, dt 25 gives
                    // 8200/16384, about half the velocity.
                    entityVelX[n2] -= GameState.entityVelX[i] * GameState.dampingFactor[type] * deltaTime >> 14;
                    final int[] entityVelY = GameState.entityVelY;
                    final int n3 = i;
                    entityVelY[n3] -= GameState.entityVelY[i] * GameState.dampingFactor[type] * deltaTime >> 14;
                }

                final int[] entityVelX2 = GameState.entityVelX;
                final int n4 = i;
                entityVelX2[n4] += GameState.driftX[type] * deltaTime;
                final int[] entityVelY2 = GameState.entityVelY;
                final int n5 = i;
                entityVelY2[n5] += GameState.driftY[type] * deltaTime;
                // The old position is kept for the streak drawn by renderShots.
                GameState.entityPrevX[i] = GameState.entityX[i];
                GameState.entityPrevY[i] = GameState.entityY[i];
                final int[] entityX = GameState.entityX;
                final int n6 = i;
                // Velocity plus the per-type constant, times dt, is shifted by 4 into the
                // 14-fractional-bit position.
                entityX[n6] += (GameState.entityVelX[i] + GameState.accelX[type]) * deltaTime >> 4;
                final int[] entityY = GameState.entityY;
                final int n7 = i;
                entityY[n7] += (GameState.entityVelY[i] + GameState.accelY[type]) * deltaTime >> 4;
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
                        // player, so moveOwnedEntities carries them along. direction3 must be at
                        // least 1, because pairs are indexed from direction·2 - 2.
                        if (i == GameState.cellIndex[0])
                        {
                            final int px = GameState.posX[0] >> 8;
                            final int py = GameState.posY[0] >> 8;
                            GameState.currentOwner = 0;
                            spawnX = px + GameState.offsetTable[GameState.objectData[6][i]][GameState.direction3[0] * 2 - 2];
                            spawnY = py + GameState.offsetTable[GameState.objectData[6][i]][GameState.direction3[0] * 2 - 1];
                        }
                        else if (i == GameState.cellIndex[1])
                        {
                            final int px2 = GameState.posX[1] >> 8;
                            final int py2 = GameState.posY[1] >> 8;
                            GameState.currentOwner = 1;
                            spawnX = px2 + GameState.offsetTable[GameState.objectData[6][i]][GameState.direction3[1] * 2 - 2];
                            spawnY = py2 + GameState.offsetTable[GameState.objectData[6][i]][GameState.direction3[1] * 2 - 1];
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
                final int[] entityX = GameState.entityX;
                final int n = i;
                entityX[n] += dx << 6;
                final int[] entityY = GameState.entityY;
                final int n2 = i;
                entityY[n2] += dy << 6;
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
        if (GameState.effectMode != 2)
        {
            return;
        }

        for (int i = 0; i < 2; i++)
        {
            if (GameState.effectIndex[i] >= 0)
            {
                final int[] effectTimer = GameState.effectTimer;
                final int n = i;
                effectTimer[n] += deltaTime;

                if (GameState.effectTimer[i] >= 100)
                {
                    final int[] effectTimer2 = GameState.effectTimer;
                    final int n2 = i;
                    effectTimer2[n2] -= 100;
                    final int[] effectIndex = GameState.effectIndex;
                    final int n3 = i;
                    ++effectIndex[n3];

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
                final int[] chainTimer = GameState.chainTimer;
                final int n4 = j;
                chainTimer[n4] += deltaTime;
                // Chain type 0 steps every 120 ms and plays every frame. Type 1 steps every 150 ms
                // and stops one frame before the end.
                final int duration = (GameState.chainType[j] == 0) ? 120 : 150;

                if (GameState.chainTimer[j] >= duration)
                {
                    final int[] chainTimer2 = GameState.chainTimer;
                    final int n5 = j;
                    chainTimer2[n5] -= duration;
                    final int[] chainIndex = GameState.chainIndex;
                    final int n6 = j;
                    ++chainIndex[n6];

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
                // Both tracks draw at the player's pixel position. The positions use 8 fractional
                // bits.
                drawOutline(GameState.playerPixelX >> 8, GameState.playerPixelY >> 8, GameState.effectFrames[GameState.effectIndex[i]], g);
            }
        }

        for (int i = 0; i < 8; i++)
        {
            if (GameState.chainIndex[i] >= 0)
            {
                drawOutline(GameState.chainX[i] >> 8, GameState.chainY[i] >> 8, GameState.bonusFrames[GameState.chainIndex[i]], g);
            }
        }
    }
}
