import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameState extends Menu {
    public static byte mode = 0;
    public static byte state = 0;
    public static int animFrame = 0;
    private static int viewHeight = Menu.screenHeight - -4;
    private static boolean paused;
    private static boolean dirty = false;
    private static int[] Scroll = new int[4];
    private static boolean needScroll;
    private static boolean busy2;
    private static boolean visible = true;
    private static boolean blank = false;
    public static boolean finished = false;
    private static int[] ColumnOffsets = new int[15];
    private static boolean waitingInput = false;
    private static byte CheatOneActive = 0;
    private static byte CheatTwoActive = 0;
    private static byte CheatThreeActive = 0;
    private static boolean levelLoaded = false;
    private static byte aliveState = 0;
    private static byte[] unitTargetCol = new byte[2];
    private static byte[] unitTargetRow = new byte[2];
    private static int[] posXFixed = new int[2];
    private static int[] posYFixed = new int[2];
    private static int[] posX = new int[2];
    private static int[] posY = new int[2];
    private static byte[] cellCol = new byte[2];
    private static byte[] cellRow = new byte[2];
    private static byte[] facing = new byte[2];
    private static boolean[] unitMoving = new boolean[2];
    private static boolean[] unitPushing = new boolean[2];
    private static int[] animTime = new int[2];
    private static byte[] unitState = new byte[2];
    private static int cursorY2;
    private static boolean roundStarted;
    private static boolean[] unitActive = new boolean[2];
    private static boolean[] nudgeActive = new boolean[2];
    private static byte[] nudgeDirection = new byte[2];
    private static byte[] nudgeTicks = new byte[2];
    private static final short[][] playerFrames = new short[][]{{116, 117, 116, 118}, {113, 114, 113, 115}, {107, 108, 107, 109}, {110, 111, 110, 112}};
    private static final short[][] enemyFrames = new short[][]{{162, 163, 162, 164}, {156, 157, 156, 158}, {153, 154, 153, 155}, {159, 160, 159, 161}};
    private static final short[][] enemyAltFrames = new short[][]{{238, 239, 238, 240}, {235, 236, 235, 237}, {229, 230, 229, 231}, {232, 233, 232, 234}};
    private static byte[] carriedItem = new byte[2];
    private static int[] lives = new int[2];
    private static int[] hazardTimer = new int[2];
    private static int[] hitEffectTime = new int[2];
    private static short[] hitEffectFrames = new short[]{124, 122, 123, -1};
    private static final int[] hazardResumeDelay = new int[]{1600, 800, 800};
    private static final int[] hazardMinDelay = new int[]{4000, 2000, 2000};
    private static final int[] hazardMaxDelay = new int[]{6000, 3000, 3000};
    private static int[] deathTime = new int[]{-1, -1};
    private static short[] playerDefeatFrames = new short[]{107, 110, 116, 113, 119, 120};
    private static short[] enemyDefeatFrames = new short[]{166, 166, 166, 166};
    private static short[] playerLostFrames = new short[]{152};
    private static short[] enemyLostFrames = new short[]{169};
    private static short[] enemyDefeatOverlay = new short[]{-1, 167, 168, -1};
    private static byte pendingScreen;
    private static boolean suspended;
    public static int counter = 0;
    public static boolean enabled = true;
    private static ListItem banner;
    private static int lastIndex = -1;
    private static boolean gaugeRising = false;
    private static int altOffset;
    private static int gaugeSpeed = 7;
    private static byte gaugeStyle;
    /**
     * tileIds is reached as a static field, so the null cast never dereferences anything.
     */
    public static ListItem[] labels = new ListItem[((GameState) null).tileIds.length];
    public static byte[][] tileMap = (byte[][]) null;
    private static byte mapWidth;
    private static byte mapHeight;
    public static byte difficulty;
    private static byte[] levelFlags = new byte[34];
    private static int[] levelScores = new int[34];
    private static byte unlockedWorld;
    private static byte unlockedStage;
    private static byte selectedStage;
    private static byte environment;
    private static byte[] tileFlags;
    private static byte[] gemSprites;
    public static byte difficulty2;
    public static Graphics screenGraphics;
    private static boolean drawing = false;
    private static final byte[][] carryOffsets;
    private static byte[][] itemData;
    private static int dirtyMinRow;
    private static int dirtyMinCol;
    private static int dirtyMaxRow;
    private static int dirtyMaxCol;
    private static byte progressFlags;
    public static int updateRequested;
    private static int altBase;
    private static int eventUnit;
    private static int eventTime;
    private static int eventType;
    private static int drawCount;
    private static int historyLength;
    private static byte[] history;
    public static boolean busy;
    public static int animTick2;
    private static int regionTimer;
    private static boolean overlayVisible;
    private static final byte[][][] overlayShapes;
    private static boolean gameCompleted;
    private static int bestScore;
    private static boolean burstSpawned;

    private static void updateScroll() {
        // A paused rebuild forces a full render. A merely dirty one redraws only the changed
        // region.
        if (paused) {
            rebuild();
            busy2 = true;
        } else if (dirty) {
            rebuild();
            needScroll = true;
        }
        paused = false;
        dirty = false;
        if (busy2) {
            render();
            busy2 = false;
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
                if (top < GameState.Scroll[1] - (GameState.viewHeight >> 1) + 0) {
                    top = GameState.Scroll[1] - (GameState.viewHeight >> 1) + 0;
                }
                if (bottom > GameState.Scroll[1] + (GameState.viewHeight >> 1) - 0 - 1) {
                    bottom = GameState.Scroll[1] + (GameState.viewHeight >> 1) - 0 - 1;
                }
                if (left < GameState.Scroll[0] - (Menu.screenWidth >> 1) + 0) {
                    left = GameState.Scroll[0] - (Menu.screenWidth >> 1) + 0;
                }
                if (right > GameState.Scroll[0] + (Menu.screenWidth >> 1) - 0 - 1) {
                    right = GameState.Scroll[0] + (Menu.screenWidth >> 1) - 0 - 1;
                }
                drawMapRegion(left, top, right, bottom);
                GameState.regionTimer = 0;
            }
        }
    }

    private static void tickUnit(int delta, int slot) {
        // A value of -1 means no effect. At 100 per frame the four-frame effect ends once the time
        // reaches 400, so drawHealthBar only sees indexes 0..3.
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
            boolean occupied = getTileAttr(cellCol[slot], cellRow[slot]) > 0;
            if (slot == 0 && occupied || slot == 1 && !occupied) {
                // hazardTimer uses -2 for suspended and -1 for "pick a new delay". Leaving
                // suspension restarts at the shorter resume delay rather than the remembered
                // remainder.
                if (hazardTimer[slot] >= 0) {
                    hazardTimer[slot] = -2;
                }
            } else {
                if (hazardTimer[slot] == -2) {
                    hazardTimer[slot] = hazardResumeDelay[difficulty2];
                }

                if (hazardTimer[slot] == -1) {
                    // The unsigned shift keeps the modulo non-negative, so with difficulty2 0 the
                    // delay is 4000 to 5999. difficulty2 must stay within 0..2 to index these
                    // tables.
                    hazardTimer[slot] = hazardMinDelay[difficulty2] + (nextRandom() >>> 1) % (hazardMaxDelay[difficulty2] - hazardMinDelay[difficulty2]);
                } else {
                    hazardTimer[slot] -= delta;
                    if (hazardTimer[slot] < 0) {
                        hazardTimer[slot] = -1;
                        // No life is lost when difficulty is 1 and difficulty2 is 2, but the hit
                        // event and effect still fire.
                        if (difficulty != 1 || difficulty2 != 2) {
                            --lives[slot];
                        }

                        eventUnit = slot;
                        eventTime = 0;
                        eventType = 7;
                        hitEffectTime[slot] = 0;
                        updateRequested = 1;
                    }
                }
            }
        }
    }

    /**
     * Sets the stance frame from the nudge direction. The nudge ends, with frame 0, once the tick
     * count goes below zero.
     */
    private static void updateStance(int slot) {
        if (nudgeDirection[slot] == 3) {
            animFrame = 4;
        } else if (nudgeDirection[slot] == 1) {
            animFrame = 8;
        } else if (nudgeDirection[slot] == 4) {
            animFrame = 1;
        } else {
            animFrame = 2;
        }

        --nudgeTicks[slot];
        if (nudgeTicks[slot] < 0) {
            nudgeActive[slot] = false;
            animFrame = 0;
        }
    }

    /**
     * Centres the sprite using its width and height, then applies the stored offsets from
     * spriteData entries 4 and 5.
     */
    private static void drawSprite(int x, int y, int id, Graphics graphics) {
        short[] shortA = StringResources.spriteData[id];
        StringResources.drawSprite(x - (shortA[2] >> 1) + shortA[4], y - (shortA[3] >> 1) + shortA[5], id, graphics);
    }

    public final void paint(Graphics graphics) {
        if (mode == 0) {
            return;
        }

        if (drawing) {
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

        if (visible) {
            return;
        }

        if (blank) {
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
                    drawOverview(graphics);
                    break;
                case 5:
                    drawEnding(graphics);
                    break;
                default:
                    break;
            }
        }

        if (mode == 3) {
            drawIntro(graphics);
        }

        if (mode != 3) {
            drawGauge(graphics);
        }

        if (mode == 1) {
            graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
            if (lastIndex > 0 && banner != null) {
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

        if (mode == 1 && overlayVisible) {
            graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
            fillShape(Menu.screenWidth >> 1, Menu.screenHeight >> 1, overlayShapes[0], graphics);
            drawOutline(Menu.screenWidth >> 1, Menu.screenHeight >> 1, overlayShapes[0], graphics);
            drawBlocks(Menu.screenWidth >> 1, Menu.screenHeight >> 1, overlayShapes[2], overlayShapes[3], graphics);
            drawOutline(Menu.screenWidth >> 1, Menu.screenHeight >> 1, overlayShapes[1], graphics);
        }

        if (busy) {
            drawPanel(graphics);
        }

        if (!blank && enabled) {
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
        drawTiled(graphics, GameState.Scroll[0], GameState.Scroll[1], 0, 0);
        drawGround(graphics);
        renderEffectFrames(graphics);
        drawObjects(graphics);
        renderParticles(graphics);
        buildDrawQueue();
        sortDrawOrder(0, GameState.drawCount);
        flushDraw(graphics);
        drawHealthBar(graphics, 0);
        drawHealthBar(graphics, 1);
        drawEffects(graphics);
        drawSprites(graphics, false);
        graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
        drawTopBar(graphics);
        drawSelection(graphics);
        drawTurnMarkers(graphics);
        drawSprites(graphics, true);
    }

    private static void drawHud(Graphics graphics) {
        int y = Menu.screenHeight - 2 - StringResources.frameHeight(345, 3);
        int zero = 0;
        StringResources.drawSprite(2, y, 345, graphics);
    }

    private static void updateCell(int slot) {
        // Positions are fixed point with 8 fraction bits. posXFixed 9216 gives 36 px, which is
        // cell column 3. Cells are stored as bytes, so maps must stay within 127 cells.
        posX[slot] = posXFixed[slot] >> 8;
        posY[slot] = posYFixed[slot] >> 8;
        cellCol[slot] = (byte) (posX[slot] / 12);
        cellRow[slot] = (byte) (posY[slot] / 12);
    }

    private static void drawHealthBar(Graphics graphics, int slot) {
        if (!unitActive[slot]) {
            return;
        }

        if (hitEffectTime[slot] < 0) {
            return;
        }

        int x = posX[slot] - Scroll[0] + (Menu.screenWidth >> 1);
        int y = posY[slot] - Scroll[1] + (GameState.viewHeight >> 1);
        int index = hitEffectTime[slot] / 100;
        if (hitEffectFrames[index] > 0) {
            StringResources.drawSprite(x, y, hitEffectFrames[index], graphics);
        }
    }

    private static void drawUnit(Graphics graphics, int slot) {
        if (!unitActive[slot]) {
            return;
        }

        int x = posX[slot] - Scroll[0] + (Menu.screenWidth >> 1);
        int y = posY[slot] - Scroll[1] + (GameState.viewHeight >> 1);
        int col = posX[slot] / 12;
        int row = posY[slot] / 12;
        int tile;
        // Tile bytes are offset by 8. A tile with flag 16 lifts the unit 1 px left and 2 px up.
        if ((tile = (tileMap[row][col] & 255) - 8) >= 0 && (tileFlags[tile] & 16) != 0) {
            --x;
            y -= 2;
        }

        StringResources.drawSprite(x, y, 121, graphics);
        int unused = 0;
        short overlay = -1;
        short frame;
        if (lives[slot] > 0) {
            short[][] table;
            if (slot == 0) {
                table = playerFrames;
            } else {
                // The enemy's tile is sampled at its centre, half a 12 px cell in. Tiles 66 and 84
                // switch it to the alternate frame set.
                int col2 = (posX[1] + 6) / 12;
                int row2 = (posY[1] + 6) / 12;
                int tile2;
                if ((tile2 = (tileMap[row2][col2] & 255) - 8) != 66 && tile2 != 84) {
                    table = enemyFrames;
                } else {
                    table = enemyAltFrames;
                }
            }

            // Each frame lasts 150 ms, and facing (1..4) selects the row.
            int step = animTime[slot] / 150 % table[0].length;
            frame = table[facing[slot] - 1][step];
            // When facing 3 or 4 the carried item is drawn before the unit, so it is hidden behind
            // it. Facing 1 or 2 draws it afterwards, further down.
            if (carriedItem[slot] >= 0 && facing[slot] != 2 && facing[slot] != 1) {
                drawUnitTrail(graphics, slot);
            }
        } else {
            short[] list;
            if (unitState[slot] == aliveState) {
                list = playerDefeatFrames;
                if (slot == 1) {
                    list = enemyDefeatFrames;
                }
            } else {
                list = playerLostFrames;
                if (slot == 1) {
                    list = enemyLostFrames;
                }

                // burstSpawned is shared by both slots, so only one burst appears until it is
                // reset.
                if (!burstSpawned) {
                    burstSpawned = true;
                    spawnDirectedBurst(8, 35, posX[slot], posY[slot], 18, 2, 180, 100, 900, 300);
                }
            }

            int idx;
            // Defeat frames advance every 200 ms and hold on the last frame.
            if ((idx = deathTime[slot] / 200) > list.length - 1) {
                idx = list.length - 1;
            }

            if ((frame = list[idx]) == 166) {
                overlay = enemyDefeatOverlay[idx];
            }
        }

        if (frame >= 0) {
            StringResources.drawSprite(x, y, frame, graphics);
        }

        if (overlay >= 0) {
            StringResources.drawSprite(x, y, overlay, graphics);
        }

        if (lives[slot] > 0 && carriedItem[slot] >= 0 && (facing[slot] == 2 || facing[slot] == 1)) {
            drawUnitTrail(graphics, slot);
        }

        short[] shortA = StringResources.spriteData[frame];
        short originX = shortA[4];
        short originY = shortA[5];
        short width = shortA[2];
        short height = shortA[3];
        // Mirrored reflection on water-like tiles
        if (environment == 2 && (getTileIndex((int) cellCol[slot], (int) cellRow[slot]) < 8 || getTileIndex((int) cellCol[slot], (int) cellRow[slot]) == 74 || getTileIndex((int) cellCol[slot], (int) cellRow[slot]) == 92 || getTileIndex((int) cellCol[slot], (int) cellRow[slot]) == 90 || getTileIndex((int) cellCol[slot], (int) cellRow[slot]) == 91 || getTileIndex((int) cellCol[slot], (int) cellRow[slot]) == 76 || getTileIndex((int) cellCol[slot], (int) cellRow[slot]) == 77)) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();

            // The reflection is built from 1 px slices, one for each pair of sprite rows, and each
            // slice is shifted by ColumnOffsets. Slices starting below the view are skipped, and
            // the caller's clip is restored afterwards.
            for (int k = 0; k < height / 2; ++k) {
                int dx = k + k * 4 - 5;
                int clipTop;
                if ((clipTop = y + height - originY + k * 2 - 5) + 1 < GameState.viewHeight) {
                    graphics.setClip(x - originX + ColumnOffsets[k] + 0, clipTop, width, 1);
                    StringResources.drawSprite(x + ColumnOffsets[k] + 0, y + dx - 5, frame, graphics);
                }
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        int left = x - originX;
        int top;
        if ((top = y - originY) < GameState.viewHeight) {
            int clipH;
            if (environment == 2) {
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
            byte cellX = cellCol[slot];
            byte cellY = cellRow[slot];
            int tileKind;
            if ((tileKind = (tileMap[cellY][cellX] & 255) - 8) == 82 || tileKind == 83 || tileKind == 66 || tileKind == 84) {
                drawTile(cellX, cellY, graphics);
            }

            drawTileFringe(cellX, cellY, graphics);
        }
    }

    private static void drawUnitTrail(Graphics graphics, int slot) {
        byte item = carriedItem[slot];
        int x = posX[slot] - Scroll[0] + (Menu.screenWidth >> 1);
        int y = posY[slot] - Scroll[1] + (GameState.viewHeight >> 1);
        byte kind = itemData[6][item];
        // carryOffsets holds (dx, dy) pairs for each item kind, indexed by (facing - 1) * 2.
        int offset = facing[slot] - 1 << 1;
        byte[] offsets = carryOffsets[kind];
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
                    tileId = GameState.gemSprites[tileId] & 255;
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
                StringResources.drawSprite(col * 12 - Scroll[0] + (Menu.screenWidth >> 1), row * 12 - Scroll[1] + (GameState.viewHeight >> 1), tileId, graphics);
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
        animFrame = 0;
        mode = state;
    }

    private static final int toUnsigned(byte b) {
        return b & 255;
    }

    /**
     * altOffset has 8 fraction bits. At gaugeSpeed 7, ten frames move it 70, about a quarter
     * pixel.
     */
    private static void updateGauge(int frames) {
        int increment = frames * gaugeSpeed;
        if (gaugeRising) {
            altOffset += increment;
            if (altOffset > altBase << 8) {
                altOffset = altBase << 8;
                return;
            }
        } else {
            // While closing, each step requests an update until the offset reaches zero, and at
            // zero the style resets to 0.
            if (altOffset > 0) {
                updateRequested = 1;
            }

            altOffset -= increment;
            if (altOffset < 0) {
                altOffset = 0;
                gaugeStyle = 0;
            }
        }
    }

    private static void drawGauge(Graphics graphics) {
        int height;
        if ((height = altOffset >> 8) <= 0) {
            return;
        }

        graphics.setColor(0);
        graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
        if (gaugeStyle == 0) {
            graphics.fillRect(0, 0, Menu.screenWidth, height);
        }

        // The bottom bar is always drawn, one pixel taller than the top bar, and the top bar
        // appears only in style 0.
        graphics.fillRect(0, Menu.screenHeight - height - 1, Menu.screenWidth, height + 1);
        if (gaugeStyle == 1) {
            StringResources.drawSprite(1, Menu.screenHeight - height, 207, graphics);
        }
    }

    /**
     * Record layout, which loadState reads back in the same order: counter (4), difficulty2 (1),
     * 34 scores (4 each), animTick2 (2), cursorY2 (2), three cheat bytes, 34 level flags, four
     * progress bytes, historyLength (2), history, bestScore (4), completed flag (1). The fixed
     * part is 193 bytes, so the 512-byte buffer leaves room for 319 history bytes.
     */
    public static final void saveState() {
        byte[] data = new byte[512];
        int unused = 0;
        int pos = writeInt(data, 0, counter);
        data[pos++] = difficulty2;

        for (int index = 0; index < levelScores.length; ++index) {
            pos = writeInt(data, pos, levelScores[index]);
        }

        // 16-bit fields keep only the low 16 bits and are read back as unsigned.
        data[pos++] = (byte) (animTick2 >> 8 & 255);
        data[pos++] = (byte) (animTick2 & 255);
        data[pos++] = (byte) (cursorY2 >> 8 & 255);
        data[pos++] = (byte) (cursorY2 & 255);
        data[pos++] = CheatOneActive;
        data[pos++] = CheatTwoActive;
        data[pos++] = CheatThreeActive;

        for (int index = 0; index < levelFlags.length; ++index) {
            data[pos++] = levelFlags[index];
        }

        data[pos++] = unlockedWorld;
        data[pos++] = unlockedStage;
        data[pos++] = selectedStage;
        data[pos++] = progressFlags;
        data[pos++] = (byte) (historyLength >> 8 & 255);
        data[pos++] = (byte) (historyLength & 255);

        for (int index = 0; index < historyLength; ++index) {
            data[pos++] = history[index];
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
                int unused = 0;
                store.closeRecordStore();
            } catch (Exception ex2) {
                exists = false;
            }

        }

        return exists;
    }

    /**
     * Fields are overwritten as they are read, so a record that is too short, or a history array
     * smaller than historyLength, ends in false with some fields already replaced.
     */
    public static final boolean loadState() {
        if (!recordStoreExists("S")) {
            return false;
        } else {
            try {
                byte[] data = WorkerThread.readRecord("S");
                int pos = 0;
                // counter is taken from the record only while the current value is at most 2000.
                if (counter <= 2000) {
                    counter = readInt(data, 0);
                }

                pos += 4;
                ++pos;
                difficulty2 = data[4];

                for (int index = 0; index < levelScores.length; ++index) {
                    levelScores[index] = readInt(data, pos);
                    pos += 4;
                }

                animTick2 = toUnsigned(data[pos]) << 8 | toUnsigned(data[pos + 1]);
                pos += 2;
                cursorY2 = toUnsigned(data[pos]) << 8 | toUnsigned(data[pos + 1]);
                pos += 2;
                CheatOneActive = data[pos++];
                CheatTwoActive = data[pos++];
                CheatThreeActive = data[pos++];

                for (int index = 0; index < levelFlags.length; ++index) {
                    levelFlags[index] = data[pos++];
                }

                unlockedWorld = data[pos++];
                unlockedStage = data[pos++];
                selectedStage = data[pos++];
                progressFlags = data[pos++];
                historyLength = toUnsigned(data[pos]) << 8 | toUnsigned(data[pos + 1]);
                pos += 2;

                for (int index = 0; index < historyLength; ++index) {
                    history[index] = data[pos++];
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
}
