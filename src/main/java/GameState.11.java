import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Menu {
    public static byte mode = 0;
    public static byte state = 0;
    public static int animFrame = 0;
    private static int viewHeight = Menu.screenHeight + 4;
    private static boolean dirty = false;
    // current camera centre (0, 1) and the one of the previous frame (2, 3)
    private static int[] camera = new int[4];
    private static int elapsedTime;
    public static int activeIndex = 0;
    private static byte[] slotKind = new byte[2];
    private static byte[] lastCellY = new byte[2];
    private static int[] targetX = new int[2];
    private static int[] heights = new int[2];
    private static int[] angleB = new int[2];
    private static int[] slotY = new int[2];
    private static boolean[] active = new boolean[2];
    private static boolean[] unitMoved = new boolean[2];
    private static boolean waiting;
    private static boolean[] engaged = new boolean[2];
    private static final short[][] frameTable =
            {
                    new short[]{116, 117, 116, 118},
                    new short[]{113, 114, 113, 115},
                    new short[]{107, 108, 107, 109},
                    new short[]{110, 111, 110, 112},
            };
    private static int[] lineDest = new int[2];
    private static final int[] baseDelays = {1600, 800, 800};
    private static final int[] delaysB = {4000, 2000, 2000};
    private static boolean suspended;
    private static int animOffset;
    public static boolean enabled = true;
    private static int altOffset;
    private static byte gaugeMode;
    public static byte[] cellMarks = new byte[2];
    public static ListItem[] actors = new ListItem[GameState.tileIds.length];
    private static byte mapWidth;
    private static byte mapHeight;
    private static byte resultGrade;
    private static byte resultCount;
    public static int cellSize = 33;
    public static int selectedIndex = -1;
    public static Image backBuffer;
    private static boolean cameraLocked;
    private static int altBase;
    private static boolean cameraRaised;
    private static int scrollOffset;
    public static ListItem[][] textPages;
    public static int pageCount;
    public static boolean busy;
    public static int deathCount;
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
    public static int levelIndex;
    private static int introSprite;
    private static int introStep;
    public static int nextScreen;
    public static boolean introVisible;
    private static int[][] levelScripts;
    private static final short[] introFrames1;
    private static final short[] introFrames2;
    private static final short[] introFrames3;
    private static final short[] introFrames4;
    private static int eventCount;
    private static byte[] eventKinds;
    private static byte[] eventArgs;
    private static byte cameraMode;
    private static byte cameraTarget;
    private static boolean cameraFree;
    private static int freeCamX;
    private static int freeCamY;
    private static int chaseX;
    private static int chaseY;
    private static int chaseTimer;
    private static boolean chasing;
    private static boolean[] blinking;
    private static boolean showBonusText;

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
            animFrame = 0;
        }
    }

    private static void addTextPage(int id, String[] texts, int arg) {
        String text;
        if (texts == null) {
            text = StringResources.getString(id);
        } else {
            text = StringResources.formatString(id, texts);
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
        // The world position is turned into screen space by subtracting the camera centre and
        // adding half the view.
        if (frame >= 0) {
            StringResources.drawFrame(
                    ((unitX[slot] >> 8) - camera[0]) + (Menu.screenWidth >> 1),
                    ((unitY[slot] >> 8) - camera[1]) + (viewHeight >> 1),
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
                            deathCount++;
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
        if ((animOffset / 1000) != ((animOffset - elapsed) / 1000) && cellSize != 13) {
            if (((nextRandom() >>> 1) % 40) < 40) {
                byte col = (byte) ((nextRandom() >>> 1) % mapWidth);
                byte row = (byte) ((nextRandom() >>> 1) % mapHeight);
                int dist;
                // Spawns only on cells with attribute 0, tile index below 8 and no gem; range 0
                // starts it in state 4.
                if (getTileAttr(col, row) == 0
                        && (dist = getTileIndex((int) col, (int) row)) < 8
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
            if (!isBlocked((int) nc, (int) nr)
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
        if (levelIndex == 8) {
            if (introStep == 0) {
                textId = 189;
            } else if (introStep == 1) {
                // These grade thresholds must match the ones in drawIntro, which picks the overlay
                // frame.
                if (resultGrade < 2) {
                    textId = 195;
                } else if (resultGrade < 3) {
                    textId = 194;
                } else if (resultGrade < 4) {
                    textId = 197;
                } else {
                    textId = 193;
                }
                introSprite = 369;
            } else {
                skip = 1;
            }
        }
        if (levelIndex == 9) {
            if (introStep == 0) {
                // These count thresholds must match the ones in drawIntro.
                if (resultCount < 8) {
                    textId = 203;
                } else if (resultCount < 15) {
                    textId = 191;
                } else if (resultCount < 20) {
                    textId = 192;
                } else {
                    textId = 190;
                }
                introSprite = 374;
            } else {
                skip = 1;
            }
        }
        if (levelIndex == 10) {
            if (introStep == 0) {
                textId = 198;
                introSprite = 391;
            } else {
                skip = 1;
            }
        }
        // Levels 8 to 10 advance to the next level once their steps run out, restarting at step 0.
        if (levelIndex >= 8 && skip == 1) {
            introVisible = false;
            introSprite = -1;
            levelIndex++;
            introStep = 0;
            enterScreen(32, (byte) 3);
            return;
        }
        if (levelIndex == 11) {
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
                if (showBonusText) {
                    addTextPage(96, null, -1);
                }
            } else {
                Hud.menuShown = false;
                cellSize = 33;
                mode = 0;
                state = 4;
                selectedIndex = -1;
                Commands.enqueueCommand(26, null);
                Commands.enqueueCommand(13, null);
            }
        }
        if (levelIndex >= 8) {
            if (textId >= 0) {
                addTextPage(textId, null, -1);
            }
            introStep++;
        }
        if (levelIndex < 8) {
            // scripts hold pairs of (sprite, text id)
            int[] script = levelScripts[levelIndex];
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
                if (introSprite < 0 && StringResources.getString(textId).length() <= 1) {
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
                if (resultGrade < 2) {
                    frame = 370;
                } else if (resultGrade < 3) {
                    frame = 371;
                } else if (resultGrade < 4) {
                    frame = 372;
                } else {
                    frame = 373;
                }
                StringResources.drawFrame(Menu.screenWidth / 2, 0, frame, graphics);
            } else if (introSprite == 374) {
                if (resultCount < 8) {
                    drawFrames(introFrames1, graphics);
                } else if (resultCount < 15) {
                    drawFrames(introFrames2, graphics);
                } else if (resultCount < 20) {
                    drawFrames(introFrames3, graphics);
                } else {
                    drawFrames(introFrames4, graphics);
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
        if (eventCount == eventKinds.length) {
            return;
        }
        eventKinds[eventCount] = (byte) kind;
        eventArgs[eventCount++] = (byte) arg;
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
        camera[2] = camera[0];
        camera[3] = camera[1];
        int halfW = Menu.screenWidth - 0 >> 1;
        int halfH = viewHeight - 0 >> 1;
        int tx;
        int ty;
        if (cameraFree) {
            tx = camera[0];
            ty = camera[1];
            // In free mode animFrame is read as direction bits: 4 left, 8 right, 1 up, 2 down,
            // each moving one 12 px cell.
            if ((animFrame & 4) != 0) {
                tx -= 12;
            } else if ((animFrame & 8) != 0) {
                tx += 12;
            }
            if ((animFrame & 1) != 0) {
                ty -= 12;
            } else if ((animFrame & 2) != 0) {
                ty += 12;
            }
        } else {
            if (cameraTarget == 0) {
                tx = targetX[0];
                // The - 6 aims at the middle of the 12 px cell above the height.
                ty = heights[0] - 6;
            } else if (cameraTarget == 1) {
                tx = targetX[1];
                ty = heights[1] - 6;
            } else if (cameraTarget == 3) {
                tx = targetX[activeIndex];
                ty = heights[activeIndex] - 6;
            } else {
                tx = freeCamX;
                ty = freeCamY;
            }
            if (altOffset != 0 && gaugeMode == 0) {
                ty -= altBase >> 1;
            }
            if (cameraRaised) {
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
                if (!chasing) {
                    moveNeeded = 1;
                } else {
                    // Once arrived, the camera holds still. It resumes gliding after 5000 ms, or
                    // when the target is more than 40 px (1600 = 40 squared) from the held point.
                    if (tx == (chaseX >> 8) && ty == (chaseY >> 8)) {
                        chaseTimer = 5000;
                        return false;
                    }
                    chaseTimer -= dt;
                    if (chaseTimer <= 0) {
                        chasing = false;
                        moveNeeded = 1;
                    } else {
                        int dxc = (chaseX >> 8) - targetX[activeIndex];
                        int dyc = (chaseY >> 8) - heights[activeIndex];
                        if (((dxc * dxc) + (dyc * dyc)) > 1600) {
                            chasing = false;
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
            int curX = chaseX;
            int curY = chaseY;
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
            if (tx == (chaseX >> 8) && ty == (chaseY >> 8)) {
                chasing = true;
                chaseTimer = 5000;
            }
            chaseX = nx;
            chaseY = ny;
            tx = nx >> 8;
            ty = ny >> 8;
        }
        // A map narrower or shorter than the view is centred instead of followed.
        if ((mapWidth * 12) < (halfW << 1)) {
            camera[0] = (mapWidth * 12) >> 1;
        } else {
            camera[0] = tx;
        }
        if ((mapHeight * 12) < (halfH << 1)) {
            camera[1] = (mapHeight * 12) >> 1;
        } else {
            camera[1] = ty;
        }
        // Returns true only when the centre moved, comparing against the values saved at the top.
        if (camera[0] == camera[2] && camera[1] == camera[3]) {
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

    private static void setFlag(int index, boolean value) {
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

}
