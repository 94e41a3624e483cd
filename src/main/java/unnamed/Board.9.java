/*
 * Draws each frame of the game onto a MIDP Graphics in paint, and what it draws depends on
 * activeState. State 1 is the play view: map, blocks, players, enemies and units, then the HUD
 * strip and a wipe transition. State 3 clears the screen, and state 4 shows a scrollable item menu
 * over the map. Every state can then get a curtain, a centred message, a key overlay, a dialog and
 * a back hint, in that order, so later layers cover earlier ones. Most state is static and set
 * between frames; paint writes back only layout values, dirty flags, lazily built labels and the
 * hudRedrawFrames countdown.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * All fields are static, so every instance of this component paints the same shared state.
 */
public final class Board extends Component {
    private static final int[] baseValues;
    private static final int[] stepValues;
    private static final int[] limitValues;
    private static final short[] frameIds;
    /**
     * Distance from the right screen edge that the health bars and the two HUD buttons are laid
     * out against.
     */
    private static final int HUD_OFFSET;
    private static final short[][] firstUnitFrames;
    private static final byte[][][] overlayShapes;
    private static final short[][] secondUnitFrames;
    private static final short[][] secondUnitAltFrames;
    private static final short[][] enemyRaisedFrames;
    private static final short[][] enemyGroundFrames;
    private static final byte[][] levelBytes;
    private static final short[] menuBadgeSprites;
    private static final short[] arrowFrames;
    private static final byte[] menuItemIds;
    private static final int[] menuTextIds;
    private static final byte[] altMenuItemIds;
    private static final int[] menuItemValues;
    private static final short[] specialEnemyFrames;
    private static final int[] altMenuTextIds;
    private static final short[] overlayKeySprites;
    private static final int[] menuHeights;
    private static final int TRANSITION_COLUMN_WIDTH;
    private static final int TRANSITION_ROW_HEIGHT;
    public static final int[][] valueGrid;
    private static int[] blinkingItem;
    private static byte[] unitStates;
    /**
     * Recomputed on every menu frame as the tallest label height, and used as the height of every
     * menu row.
     */
    private static int menuRowHeight;
    private static int[] unitPosX;
    private static int[] unitPosY;
    private static int itemSlotX;
    private static int[] enemyStateTimers;
    private static int secondButtonX;
    private static byte curtainMode;
    private static byte[] drawKinds;
    private static boolean overlayVisible;
    private static byte[] drawIndices;
    private static int unitCount;
    private static byte[] drawOrder;
    private static int actionSprite;
    /**
     * Wipe progress per band, divided by 1000 to get pixels; a negative value draws nothing for
     * that band.
     */
    private static int[] transitionRowProgress;
    private static int[] transitionColumnProgress;
    private static int[] enemyPosX;
    private static int blockCount;
    private static int[] enemyPosY;
    private static int[] enemyAnimTimers;
    private static int actionSlotX;
    private static int healthBarX;
    private static int firstButtonX;
    private static int hudCenterY;
    private static int topBarY;
    private static int bottomBarY;
    private static long lastTickTime;
    private static short[] idleFrames;
    private static short[] secondIdleFrames;
    private static Source messageText;
    private static short[] altIdleFrames;
    private static boolean[] unitAlive;
    private static Source lockedLabel;
    private static int[] viewOffset;
    private static int[] playerPosX;
    private static short[] secondAltIdleFrames;
    private static byte[] playerTileX;
    private static int[] playerPosY;
    private static byte[][] bgBlocks;
    private static short[] idleOverlayFrames;
    private static byte[] playerTileY;
    private static int[] playerMapX;
    private static byte[] unitMode;
    private static int[] playerMapY;
    private static byte[] unitStance;
    private static boolean renderSuspended;
    private static boolean blackScreen;
    private static boolean[] cellFlags;
    private static byte[] carriedBlock;
    private static byte[] heldUnit;
    private static int[] unitAnimTimers;
    private static int[] unitLives;
    private static boolean hudSliding;
    private static boolean drawingDisabled;
    private static int[] unitIdleTimers;
    /**
     * Height of the map view; the HUD strip is filled from this y downward, hudHeight pixels tall.
     */
    private static int viewportH = SCREEN_HEIGHT - 20;
    private static byte bufferColumns;
    private static byte bufferRows;
    private static boolean slotsDirty;
    private static boolean buttonsDirty;
    private static byte[] itemFlags;
    private static int animTick;
    private static boolean buttonsAnimating;
    private static byte[] tileFlags;
    private static int[] blinkTimers;
    private static int messageTimer;
    private static boolean transitionActive;
    /**
     * Fixed point with 8 fractional bits; the integer part is the curtain thickness in pixels, for
     * example 5120 gives 20.
     */
    private static int interfaceShift;
    private static int[] itemCosts;
    private static int dialogHeight;
    private static int dialogWidth;
    private static int dialogAnchor;
    private static int firstButtonY;
    private static int secondButtonY;
    private static int slotBaseX;
    private static byte[] enemyTypes;
    private static int hudHeight;
    private static byte[] enemyVariants;
    private static int firstButtonDX;
    private static int firstButtonDY;
    private static int secondButtonDX;
    private static int secondButtonDY;
    private static int flashSide;
    private static int flashTimer;
    /**
     * Number of entries queued through addMarker in the current frame; reset to 0 before queuing.
     */
    private static int drawCount;
    public static Source[] menuLabels;
    public static Source menuIntroText;
    public static byte activeState;
    public static Graphics backBuffer;
    public static byte[][] cellValues;
    public static byte[] blinkMode;
    public static Source[] altMenuLabels;
    public static Source menuTitle;
    public static boolean showBackHint;
    public static int activeSide;
    /**
     * Cursor y for each menu, fixed point with 8 fractional bits, measured from the top of the
     * list content.
     */
    public static int[] menuCursor;
    public static int maxLives;
    public static byte currentMenu;
    public static boolean dialogVisible;
    /**
     * Fixed point scroll of menu 1, with 8 fractional bits, applied to the intro text and the list
     * below it.
     */
    public static int menuScroll;
    /**
     * Number of upcoming play frames in which the HUD strip is forced to repaint; decremented once
     * per frame while positive.
     */
    public static int hudRedrawFrames;
    public static int menuDelay;

    /**
     * Draws nothing while activeState is 0 or drawingDisabled is set. renderSuspended skips all
     * layers for the frame. blackScreen replaces only the base layer of the state with black, and
     * the curtain, message, overlay and dialog layers still draw on top.
     */
    public final void paint(Graphics graphics) {
        if (activeState != 0 && !drawingDisabled) {
            // State 3 never creates a back buffer. States 4 and 5 get a full-screen buffer, and
            // all other states get one of viewport height.
            if (backBuffer == null && activeState != 3) {
                if (activeState != 5 && activeState != 4) {
                    createBuffer(SCREEN_WIDTH - 0, viewportH - 0, bufferColumns, bufferRows, 1, 1);
                } else {
                    createBuffer(SCREEN_WIDTH, SCREEN_HEIGHT, bufferColumns, bufferRows, 1, 1);
                }
                // If createBuffer left backBuffer null, the frame is abandoned, and creation is
                // tried again on the next paint.
                if (backBuffer == null) {
                    return;
                }
                // Runs only on the frame in which the buffer was just created.
                render();
            }
            if (!renderSuspended) {
                if (!blackScreen) {
                    switch (activeState) {
                        case 1:
                            {
                                // Everything in the play view is clipped to the viewport so the
                                // HUD strip below is left alone until it is painted.
                                graphics.setClip(0, 0, SCREEN_WIDTH, viewportH);
                                drawMap(graphics, viewOffset[0], viewOffset[1], 0, 0);
                                // Units in state 0 or 3 are drawn first, beneath blocks and moving
                                // sprites; units in state 2 are queued later with the sorted
                                // markers.
                                for (int unit = 0; unit < unitCount; unit++) {
                                    if (unitStates[unit] == 0 || unitStates[unit] == 3) {
                                        drawUnitIcon(graphics, unit, false);
                                    }
                                }
                                // Walks blocks from the highest index down. Kind 1 blocks are
                                // skipped, and so is any block held in carriedBlock by either
                                // player, because a carried block is drawn with its carrier.
                                for (int block = blockCount - 1; block >= 0; block--) {
                                    if (bgBlocks[6][block] != 1 && carriedBlock[0] != block && carriedBlock[1] != block) {
                                        byte blockX = bgBlocks[1][block];
                                        byte blockY = bgBlocks[0][block];
                                        // Map-to-screen conversion: a cell is 12 pixels,
                                        // viewOffset holds the view centre as x in [0] and y in
                                        // [1], and half the view size is added back. Example:
                                        // column 10 with a view centre x of 120 lands at exactly
                                        // SCREEN_WIDTH / 2.
                                        int screenX = blockX * 12 - viewOffset[0] + (SCREEN_WIDTH >> 1);
                                        int screenY = blockY * 12 - viewOffset[1] + (viewportH >> 1);
                                        // A block is drawn only when it is on screen and no unit
                                        // occupies its cell (findUnitSlot returns a negative
                                        // value).
                                        if (isOnScreen(screenX, screenY) && findUnitSlot(blockX, blockY) < 0) {
                                            byte row = blockY;
                                            byte column = blockX;
                                            // a raised tile below the block hides its lower part
                                            if (tileAt(column, row + 1) >= 8) {
                                                // The clip bottom is the screen y of the top of the
                                                // next row minus the cut height, capped at
                                                // viewportH. Example: row 4, view centre y 60,
                                                // viewportH 100, cut 5 gives 60 - 60 + 50 - 5 = 45.
                                                int cutHeight = Source.getSpriteValue(tileAt(column, row + 1) - 8, 5);
                                                int clipBottom = (row + 1) * 12 - viewOffset[1] + (viewportH >> 1) - cutHeight;
                                                if (clipBottom <= viewportH) {
                                                    graphics.setClip(0, 0, SCREEN_WIDTH, clipBottom);
                                                } else {
                                                    graphics.setClip(0, 0, SCREEN_WIDTH, viewportH);
                                                }
                                            } else {
                                                graphics.setClip(0, 0, SCREEN_WIDTH, viewportH);
                                            }
                                            drawBlock(screenX, screenY, block, graphics, true);
                                        }
                                    }
                                }
                                // Restores the full viewport clip, since the last block may have
                                // left a shortened one.
                                graphics.setClip(0, 0, SCREEN_WIDTH, viewportH);
                                // Starts a new draw queue. Both players are queued first, then
                                // every enemy whose type is non-zero, then units in state 2.
                                // Positions are passed as whole pixels by dropping the 8
                                // fractional bits, and addMarker fills drawOrder, which sets the
                                // paint order used below.
                                drawCount = 0;
                                addMarker((byte) 0, playerPosX[0] >> 8, playerPosY[0] >> 8, (byte) 0);
                                int enemy = 0;
                                addMarker((byte) 0, playerPosX[1] >> 8, playerPosY[1] >> 8, (byte) 1);
                                for (; enemy < 8; enemy++) {
                                    if (enemyTypes[enemy] != 0) {
                                        addMarker((byte) 1, enemyPosX[enemy] >> 8, enemyPosY[enemy] >> 8, (byte) enemy);
                                    }
                                }
                                for (int unit = 0; unit < unitCount; unit++) {
                                    if (unitStates[unit] == 2) {
                                        addMarker((byte) 2, unitPosX[unit] >> 8, unitPosY[unit] >> 8, (byte) unit);
                                    }
                                }
                                // Each queued slot gives a kind (0 player, 1 enemy, 2 unit) and an
                                // index into that kind's arrays; the clip is reset after every
                                // entry.
                                int entry = 0;
                                while (entry < drawCount) {
                                    byte slot = drawOrder[entry];
                                    byte index = drawIndices[slot];
                                    switch (drawKinds[slot]) {
                                        case 0:
                                            // A player whose unitAlive flag is false is not drawn
                                            // at all.
                                            if (unitAlive[index]) {
                                                int x = playerMapX[index] - viewOffset[0] + (SCREEN_WIDTH >> 1);
                                                int y = playerMapY[index] - viewOffset[1] + (viewportH >> 1);
                                                // Finds the cell under the player's pixel position.
                                                // Cell values below 8 give a negative tile and no
                                                // offset; a tile with flag 0x10 nudges the sprite 1
                                                // pixel left and 2 pixels up.
                                                int cellColumn = playerMapX[index] / 12;
                                                int cellRow = playerMapY[index] / 12;
                                                int tile = (cellValues[cellRow][cellColumn] & 0xff) - 8;
                                                if (tile >= 0 && (tileFlags[tile] & 0x10) != 0) {
                                                    x--;
                                                    y -= 2;
                                                }
                                                // Sprite 64 is painted first so the player frame
                                                // lands on top of it.
                                                Source.paintSprite(x, y, 64, graphics);
                                                short overlay = -1;
                                                short frame;
                                                // A player with lives left plays its walking frames;
                                                // one with no lives plays an idle sequence chosen by
                                                // stance, with separate tables for player 1.
                                                if (unitLives[index] > 0) {
                                                    short[][] frames;
                                                    if (index != 0) {
                                                        // Adding 6, half a cell, picks the cell under the
                                                        // second player's centre; tile 17 or 33 (after
                                                        // subtracting 8) switches it to the alternative
                                                        // frame table.
                                                        int column = (playerMapX[1] + 6) / 12;
                                                        int row = (playerMapY[1] + 6) / 12;
                                                        int underTile = (cellValues[row][column] & 0xff) - 8;
                                                        if (underTile != 17 && underTile != 33) {
                                                            frames = secondUnitFrames;
                                                        } else {
                                                            frames = secondUnitAltFrames;
                                                        }
                                                    } else {
                                                        frames = firstUnitFrames;
                                                    }
                                                    // Frames advance every 150 timer units and wrap at
                                                    // the length of the first row. For example, timer
                                                    // 1000 with 4 frames gives 1000 / 150 = 6, and 6 % 4
                                                    // = 2. The row is unitMode - 1, so unitMode starts
                                                    // at 1.
                                                    int step = unitAnimTimers[index] / 150 % frames[0].length;
                                                    frame = frames[unitMode[index] - 1][step];
                                                    // The carried block is drawn before the sprite, so
                                                    // it sits beneath it, except in modes 1 and 2, where
                                                    // it is drawn afterwards over the sprite.
                                                    if (carriedBlock[index] >= 0 && unitMode[index] != 2 && unitMode[index] != 1) {
                                                        drawCarriedBlock(graphics, index);
                                                    }
                                                } else {
                                                    short[] idle;
                                                    if (unitStance[index] == 0) {
                                                        idle = idleFrames;
                                                        if (index == 1) {
                                                            idle = secondIdleFrames;
                                                        }
                                                    } else {
                                                        idle = altIdleFrames;
                                                        if (index == 1) {
                                                            idle = secondAltIdleFrames;
                                                        }
                                                    }
                                                    // Idle frames advance every 200 units and then hold
                                                    // on the last frame. For example, timer 1300 with 5
                                                    // frames gives step 6, clamped to 4.
                                                    int step = unitIdleTimers[index] / 200;
                                                    if (step > idle.length - 1) {
                                                        step = idle.length - 1;
                                                    }
                                                    frame = idle[step];
                                                    // Frame 107 is paired with an overlay frame taken
                                                    // from idleOverlayFrames at the same step.
                                                    if (frame == 107) {
                                                        overlay = idleOverlayFrames[step];
                                                    }
                                                }
                                                // A negative frame id draws nothing.
                                                if (frame >= 0) {
                                                    Source.paintSprite(x, y, frame, graphics);
                                                }
                                                if (overlay >= 0) {
                                                    Source.paintSprite(x, y, overlay, graphics);
                                                }
                                                if (unitLives[index] > 0 && carriedBlock[index] >= 0 && (unitMode[index] == 2 || unitMode[index] == 1)) {
                                                    drawCarriedBlock(graphics, index);
                                                }
                                            }
                                            break;
                                        case 1:
                                            {
                                                short frame = -1;
                                                // Height of the cell holding the enemy, found from
                                                // its pixel position divided by 12.
                                                int height = heightAt((enemyPosX[index] >> 8) / 12, (enemyPosY[index] >> 8) / 12);
                                                // Type 3 enemies are visible only where the height
                                                // is positive, and their frames play once at 200
                                                // units per step. Other enemies loop the row for
                                                // their variant, at 200 units per frame on raised
                                                // cells and 300 on ground.
                                                if (enemyTypes[index] == 3) {
                                                    if (height > 0) {
                                                        int step = enemyStateTimers[index] / 200;
                                                        if (step > specialEnemyFrames.length - 1) {
                                                            step = specialEnemyFrames.length - 1;
                                                        }
                                                        frame = specialEnemyFrames[step];
                                                    }
                                                } else if (height != 0) {
                                                    short[] frames = enemyRaisedFrames[enemyVariants[index] - 1];
                                                    frame = frames[enemyAnimTimers[index] / 200 % frames.length];
                                                } else {
                                                    short[] frames = enemyGroundFrames[enemyVariants[index] - 1];
                                                    frame = frames[enemyAnimTimers[index] / 300 % frames.length];
                                                }
                                                if (frame >= 0) {
                                                    // Enemy pixel positions go through the same
                                                    // view-centre conversion as blocks.
                                                    Source.paintSprite((enemyPosX[index] >> 8) - viewOffset[0] + (SCREEN_WIDTH >> 1),
                                                            (enemyPosY[index] >> 8) - viewOffset[1] + (viewportH >> 1), frame, graphics);
                                                }
                                                break;
                                            }
                                        case 2:
                                            drawUnitIcon(graphics, index, true);
                                            break;
                                        default:
                                            break;
                                    }
                                    entry++;
                                    graphics.setClip(0, 0, SCREEN_WIDTH, viewportH);
                                }
                                // Per-player cell drawing and the first highlight pass still use
                                // the viewport clip; after that the clip opens to the full screen
                                // for the HUD.
                                drawCellRelative(graphics, 0);
                                drawCellRelative(graphics, 1);
                                drawHighlights(graphics, false);
                                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                // The HUD strip is repainted only while the countdown is positive,
                                // the buttons are animating or a flash is running; otherwise last
                                // frame's HUD pixels stay.
                                if (0 == 1 || hudRedrawFrames > 0 || buttonsAnimating || flashTimer > 0) {
                                    if (hudRedrawFrames > 0) {
                                        hudRedrawFrames--;
                                    }
                                    // Skipped only while hudSliding is set and the shift is
                                    // exactly 20. A repaint marks both slots and buttons dirty so
                                    // they are redrawn over the fresh black strip.
                                    if (!hudSliding || interfaceShift >> 8 != 20) {
                                        slotsDirty = true;
                                        buttonsDirty = true;
                                        int side = activeSide;
                                        int otherSide;
                                        if (activeSide == 0) {
                                            otherSide = 1;
                                        } else {
                                            otherSide = 0;
                                        }
                                        int otherColor = 65280;
                                        graphics.setColor(0);
                                        graphics.fillRect(0, viewportH, SCREEN_WIDTH, hudHeight);
                                        // The layout comes from hudHeight. Example: SCREEN_HEIGHT
                                        // 180 and hudHeight 20 give centre 170, top bar at 162 and
                                        // bottom bar at 171, each bar 7 pixels tall.
                                        hudCenterY = SCREEN_HEIGHT - hudHeight + hudHeight / 2;
                                        topBarY = SCREEN_HEIGHT - hudHeight + hudHeight / 2 - 1 - 7;
                                        bottomBarY = SCREEN_HEIGHT - hudHeight + hudHeight / 2 + 1;
                                        firstButtonY = SCREEN_HEIGHT - hudHeight + 2 + 8;
                                        secondButtonY = SCREEN_HEIGHT - 2 - 8 - 1;
                                        actionSlotX = slotBaseX - 2 - 8;
                                        itemSlotX = slotBaseX - 4 - 25;
                                        // The health bars extend leftward from HUD_OFFSET by 5
                                        // pixels plus 3 per life.
                                        healthBarX = SCREEN_WIDTH - HUD_OFFSET - 5 - 3 * maxLives;
                                        firstButtonX = SCREEN_WIDTH - HUD_OFFSET + 3 + 8;
                                        secondButtonX = firstButtonX + 11;
                                        // The active side's bar uses green (65280) for side 0 and
                                        // red (16711680) for side 1, and the other bar gets the
                                        // opposite colour.
                                        int sideColor = 16711680;
                                        if (side == 0) {
                                            sideColor = 65280;
                                            otherColor = 16711680;
                                        }
                                        int sideFlash;
                                        // On odd flashTimer values the flashing side shows one
                                        // extra lit segment, so the life just lost blinks as the
                                        // timer counts down.
                                        if ((flashTimer & 1) == 1 && flashSide == activeSide) {
                                            sideFlash = 1;
                                        } else {
                                            sideFlash = 0;
                                        }
                                        int otherFlash;
                                        if ((flashTimer & 1) == 1 && flashSide != activeSide) {
                                            otherFlash = 1;
                                        } else {
                                            otherFlash = 0;
                                        }
                                        graphics.setColor(1118481);
                                        // Each backing is 4 pixels per life plus 1, and segments
                                        // are 3 pixels wide at a 4-pixel pitch; maxLives 5 gives a
                                        // 21-pixel backing.
                                        graphics.fillRect(healthBarX - 1, topBarY - 1, maxLives * 4 + 1, 9);
                                        int life = 0;
                                        graphics.fillRect(healthBarX - 1, bottomBarY - 1, maxLives * 4 + 1, 9);
                                        for (; life < maxLives; life++) {
                                            // The active side fills the top bar and the other side
                                            // fills the bottom bar; unlit segments use grey
                                            // 5592405.
                                            if (unitLives[side] + sideFlash > life) {
                                                graphics.setColor(sideColor);
                                            } else {
                                                graphics.setColor(5592405);
                                            }
                                            graphics.fillRect(healthBarX + life * 4, topBarY, 3, 7);
                                            if (unitLives[otherSide] + otherFlash > life) {
                                                graphics.setColor(otherColor);
                                            } else {
                                                graphics.setColor(5592405);
                                            }
                                            graphics.fillRect(healthBarX + life * 4, bottomBarY, 3, 7);
                                        }
                                    }
                                }
                                // The slots are repainted only when they are dirty, and the dirty
                                // flag is cleared first.
                                if (slotsDirty) {
                                    int block = -1;
                                    slotsDirty = false;
                                    drawBox(itemSlotX - 8, hudCenterY - 8, 17, 17, graphics);
                                    drawBox(actionSlotX - 8, hudCenterY - 8, 17, 17, graphics);
                                    // A carried block is shown with an outline. Otherwise the scan
                                    // keeps the last block on the active player's tile that is not
                                    // kind 1 or 2, so the highest matching index wins.
                                    if (carriedBlock[activeSide] >= 0) {
                                        block = carriedBlock[activeSide];
                                        graphics.setColor(14129448);
                                        graphics.drawRect(itemSlotX - 8 + 1, hudCenterY - 8 + 1, 14, 14);
                                    } else {
                                        for (int candidate = 0; candidate < blockCount; candidate++) {
                                            if (bgBlocks[0][candidate] == playerTileY[activeSide] && bgBlocks[1][candidate] == playerTileX[activeSide] && bgBlocks[6][candidate] != 2
                                                    && bgBlocks[6][candidate] != 1) {
                                                block = candidate;
                                            }
                                        }
                                    }
                                    if (block >= 0) {
                                        int badge = -1;
                                        int sprite = -1;
                                        // Only kinds 0, 3 and 4 have a slot sprite. Kind 3 also
                                        // gets badge 90 when bgBlocks[5] is 1.
                                        switch (bgBlocks[6][block]) {
                                            case 0:
                                                sprite = 88;
                                                break;
                                            case 3:
                                                sprite = 87;
                                                if (bgBlocks[5][block] == 1) {
                                                    badge = 90;
                                                }
                                                break;
                                            case 4:
                                                sprite = 89;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (sprite >= 0) {
                                            Source.paintSprite(itemSlotX, hudCenterY, sprite, graphics);
                                        }
                                        if (badge >= 0) {
                                            Source.paintSprite(itemSlotX, hudCenterY, badge, graphics);
                                        }
                                    }
                                    // With no held unit, the first unit in state 0 on the player's
                                    // tile shows the action sprite. Unit tiles are fixed point
                                    // divided by 12, then shifted by 8: 36864 / 12 = 3072, and
                                    // 3072 >> 8 = 12.
                                    if (heldUnit[activeSide] < 0) {
                                        int unit = 0;
                                        while (true) {
                                            if (unit >= unitCount) {
                                                break;
                                            }
                                            if (unitPosY[unit] / 12 >> 8 == playerTileY[activeSide] && unitPosX[unit] / 12 >> 8 == playerTileX[activeSide]
                                                    && unitStates[unit] == 0) {
                                                int slotX = actionSlotX;
                                                int slotY = hudCenterY;
                                                int sprite;
                                                // Action sprite 32 is replaced by 34 in the slot,
                                                // both here and in the held branch.
                                                if (actionSprite != 32) {
                                                    sprite = actionSprite;
                                                } else {
                                                    sprite = 34;
                                                }
                                                drawSprite(slotX, slotY, sprite, graphics);
                                                break;
                                            }
                                            unit++;
                                        }
                                    } else {
                                        // While a unit is held, the action sprite is always shown,
                                        // with an outline like that of a carried block.
                                        int slotX = actionSlotX;
                                        int slotY = hudCenterY;
                                        int sprite;
                                        if (actionSprite == 32) {
                                            sprite = 34;
                                        } else {
                                            sprite = actionSprite;
                                        }
                                        drawSprite(slotX, slotY, sprite, graphics);
                                        graphics.setColor(14129448);
                                        graphics.drawRect(actionSlotX - 8 + 1, hudCenterY - 8 + 1, 14, 14);
                                    }
                                }
                                // Buttons are repainted while animating, flashing or dirty, each
                                // offset by its DX and DY values.
                                if (buttonsAnimating || flashTimer != 0 || buttonsDirty) {
                                    buttonsDirty = false;
                                    // On odd flash ticks one button is skipped: the first when
                                    // flashSide equals activeSide, the second otherwise, so that
                                    // button blinks.
                                    if ((flashTimer & 1) != 1 || flashSide == activeSide) {
                                        drawBox(secondButtonX + secondButtonDX - 8, secondButtonY + secondButtonDY - 8, 17, 17, graphics);
                                        int buttonX = secondButtonX + secondButtonDX;
                                        int buttonY = secondButtonY + secondButtonDY;
                                        int sprite;
                                        // The sprites swap with activeSide: the first button shows
                                        // 94 and the second shows 110 for side 0, and the reverse
                                        // for side 1.
                                        if (activeSide != 1) {
                                            sprite = 110;
                                        } else {
                                            sprite = 94;
                                        }
                                        Source.paintSprite(buttonX, buttonY, sprite, graphics);
                                    }
                                    if ((flashTimer & 1) != 1 || flashSide != activeSide) {
                                        drawBox(firstButtonX + firstButtonDX - 8, firstButtonY + firstButtonDY - 8, 17, 17, graphics);
                                        int buttonX = firstButtonX + firstButtonDX;
                                        int buttonY = firstButtonY + firstButtonDY;
                                        int sprite;
                                        if (activeSide == 0) {
                                            sprite = 94;
                                        } else {
                                            sprite = 110;
                                        }
                                        Source.paintSprite(buttonX, buttonY, sprite, graphics);
                                    }
                                }
                                // Second highlight pass, drawn over the HUD with the full-screen
                                // clip.
                                drawHighlights(graphics, true);
                                // The wipe uses 8 horizontal bands from the top, mirrored from the
                                // bottom, and 8 vertical bands from the left, mirrored from the
                                // right. Progress divided by 1000 gives the band length in pixels,
                                // so 45000 gives 45.
                                if (transitionActive) {
                                    int row = 0;
                                    graphics.setColor(0);
                                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                    for (; row < 8; row++) {
                                        int width;
                                        if (transitionRowProgress[row] >= 0) {
                                            width = transitionRowProgress[row] / 1000;
                                        } else {
                                            width = 0;
                                        }
                                        int left;
                                        // Even rows grow from the left edge, odd rows from the
                                        // right.
                                        if (row % 2 == 0) {
                                            left = 0;
                                        } else {
                                            left = SCREEN_WIDTH - width;
                                        }
                                        graphics.fillRect(left, row * TRANSITION_ROW_HEIGHT, width, TRANSITION_ROW_HEIGHT);
                                        graphics.fillRect(left, SCREEN_HEIGHT - (row + 1) * TRANSITION_ROW_HEIGHT, width, TRANSITION_ROW_HEIGHT);
                                    }
                                    for (int column = 0; column < 8; column++) {
                                        int height;
                                        if (transitionColumnProgress[column] >= 0) {
                                            height = transitionColumnProgress[column] / 1000;
                                        } else {
                                            height = 0;
                                        }
                                        int top;
                                        // Odd columns grow up from the bottom edge, even columns
                                        // down from the top.
                                        if (column % 2 != 0) {
                                            top = SCREEN_HEIGHT - height;
                                        } else {
                                            top = 0;
                                        }
                                        graphics.fillRect(column * TRANSITION_COLUMN_WIDTH, top, TRANSITION_COLUMN_WIDTH, height);
                                        graphics.fillRect(SCREEN_WIDTH - (column + 1) * TRANSITION_COLUMN_WIDTH, top, TRANSITION_COLUMN_WIDTH, height);
                                    }
                                }
                                break;
                            }
                        case 3:
                            clearScreen(graphics);
                            break;
                        case 4:
                            {
                                // Menu 1 uses the alternative id, item and label tables.
                                int[] textIds = menuTextIds;
                                byte[] itemIds = menuItemIds;
                                Source[] labels = menuLabels;
                                if (currentMenu == 1) {
                                    textIds = altMenuTextIds;
                                    itemIds = altMenuItemIds;
                                    labels = altMenuLabels;
                                }
                                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                // The map is drawn centred on the screen as the menu background.
                                drawMap(graphics, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, 0, 0);
                                // While menuDelay is positive, menu 1 shows only the background.
                                if (currentMenu == 1 && menuDelay > 0) {
                                    break;
                                }
                                graphics.getFont();
                                graphics.setColor(16777215);
                                menuRowHeight = 0;
                                // Each label is built once, with a width argument of 80 for menu 0
                                // and 102 for menu 1, and kept for later frames.
                                for (int item = 0; item < labels.length; item++) {
                                    if (labels[item] == null) {
                                        if (currentMenu != 1) {
                                            labels[item] = new Source(Source.getText(textIds[item]), 80, 2);
                                        } else {
                                            labels[item] = new Source(Source.getText(textIds[item]), 102, 2);
                                        }
                                    }
                                    if (menuRowHeight < labels[item].height) {
                                        menuRowHeight = labels[item].height;
                                    }
                                }
                                if (menuTitle != null) {
                                    menuTitle.draw(graphics, 8, 0);
                                }
                                int listTop = 0;
                                // The list is 110 pixels wide and centred horizontally.
                                int listX = SCREEN_WIDTH - 110 >> 1;
                                int cursorY = menuCursor[currentMenu] >> 8;
                                if (menuTitle != null) {
                                    // A title pushes the list down by its height plus 6.
                                    listTop = 0 + (menuTitle.height + 6);
                                }
                                // The visible list height comes from menuHeights for this menu,
                                // less the space taken by the title.
                                int listHeight = menuHeights[currentMenu] - listTop;
                                if (currentMenu == 1 && menuIntroText == null) {
                                    menuIntroText = new Source(Source.getText(30), SCREEN_WIDTH - 16, 2);
                                }
                                int contentHeight = textIds.length * menuRowHeight;
                                int scroll = 0;
                                int moreAbove = 0;
                                int moreBelow = 0;
                                // In menu 1 the intro text scrolls with menuScroll, and the list
                                // offset is the scroll less the intro height plus 2. Cursor
                                // centring applies only when that offset is exactly 0 and the list
                                // is taller than its space.
                                if (currentMenu != 0) {
                                    graphics.setClip(0, listTop, SCREEN_WIDTH, listHeight);
                                    menuIntroText.draw(graphics, 8, listTop - (menuScroll >> 8));
                                    scroll = (menuScroll >> 8) - (menuIntroText.height + 2);
                                    if (scroll == 0 && contentHeight > listHeight) {
                                        scroll = cursorY - (listHeight >> 1) + (menuRowHeight >> 1);
                                        if (scroll >= 0) {
                                            if (scroll >= contentHeight - listHeight) {
                                                scroll = contentHeight - listHeight;
                                            }
                                        } else {
                                            scroll = 0;
                                        }
                                    }
                                    if (menuScroll > 0) {
                                        moreAbove = 1;
                                    }
                                } else if (contentHeight > listHeight) {
                                    // Centres the cursor row and clamps to the list ends. Example:
                                    // cursorY 60, listHeight 80, row height 16 gives 60 - 40 + 8 =
                                    // 28; with contentHeight 100 it is capped at 20.
                                    scroll = cursorY - (listHeight >> 1) + (menuRowHeight >> 1);
                                    if (scroll >= 0) {
                                        if (scroll >= contentHeight - listHeight) {
                                            scroll = contentHeight - listHeight;
                                        }
                                    } else {
                                        scroll = 0;
                                    }
                                }
                                // Rows start at minus the scroll. The cursor bar is filled at
                                // cursorTop, with animated arrows on both sides of it.
                                int rowY = -scroll;
                                graphics.setColor(3149840);
                                int cursorTop = listTop + cursorY - scroll;
                                graphics.fillRect(listX, cursorTop, 110, menuRowHeight);
                                drawAnimatedSprite(listX - 4 - 6, cursorTop + (menuRowHeight >> 1) + 4 - 6, arrowFrames, 100, 1, graphics, true);
                                drawAnimatedSprite(listX + 110 + 6 - 6, cursorTop + (menuRowHeight >> 1) + 4 - 6, arrowFrames, 100, 123, graphics, true);
                                // In menu 0, a positive scroll means rows are hidden above the
                                // list.
                                if (currentMenu == 0 && rowY < 0) {
                                    moreAbove = 1;
                                }
                                int item = 0;
                                while (item < textIds.length) {
                                    // Rows that are even partly inside the list area are drawn.
                                    if (rowY >= -menuRowHeight && rowY <= listHeight) {
                                        int textY = listTop + rowY;
                                        int pass = 0;
                                        graphics.setClip(listX, listTop, 110, listHeight);
                                        // first pass draws the row dimmed, second pass redraws it bright inside the cursor
                                        for (; pass < 2; pass++) {
                                            if (pass != 0) {
                                                // The bright pass is run only for rows within one
                                                // row height of the cursor, clipped to the bar and
                                                // trimmed where the bar runs past the list bottom.
                                                if (textY < cursorTop - menuRowHeight || textY > cursorTop + menuRowHeight) {
                                                    continue;
                                                }
                                                graphics.setColor(16777215);
                                                if (cursorTop + menuRowHeight <= listTop + listHeight) {
                                                    graphics.setClip(listX, cursorTop, 110, menuRowHeight);
                                                } else {
                                                    graphics.setClip(listX, cursorTop, 110, listTop + listHeight - cursorTop);
                                                }
                                            } else {
                                                graphics.setColor(10526880);
                                                graphics.setClip(listX, listTop, 110, listHeight);
                                            }
                                            // When bit 7 of the item flag is clear, the locked
                                            // label is shown instead. The exception is the
                                            // blinking item in blink mode: its real label shows
                                            // while the timer modulo 600 is over 200, so 250 shows
                                            // it and 150 hides it.
                                            if ((itemFlags[itemIds[item]] & ~0x7f) == 0) {
                                                if (blinkMode[currentMenu] == 1 && blinkingItem[currentMenu] == item) {
                                                    if (blinkTimers[currentMenu] % 600 > 200) {
                                                        labels[item].draw(graphics, listX + 4, textY);
                                                    }
                                                } else {
                                                    lockedLabel.draw(graphics, listX + 4, textY);
                                                }
                                            } else {
                                                labels[item].draw(graphics, listX + 4, textY);
                                            }
                                        }
                                        int marker = -1;
                                        // Flag 0x20 gives marker 178 and takes priority over flag
                                        // 0x40, which gives 180.
                                        if ((itemFlags[itemIds[item]] & 0x20) == 0) {
                                            if ((itemFlags[itemIds[item]] & 0x40) != 0) {
                                                marker = 180;
                                            }
                                        } else {
                                            marker = 178;
                                        }
                                        graphics.setClip(listX, listTop, 110, listHeight);
                                        if (marker >= 0) {
                                            drawSprite(listX + 110 - 8 - 7, textY + (menuRowHeight >> 1), marker, graphics);
                                        }
                                        // Badges appear only in menu 0, for unlocked items with a
                                        // value of at least 0 and a cost below 100000.
                                        if (currentMenu == 0 && menuItemValues[item] >= 0 && itemCosts[itemIds[item]] < 100000
                                                && (itemFlags[itemIds[item]] & ~0x7f) != 0) {
                                            int badge = badgeIndex(item);
                                            drawSprite(listX + 110 - 4, textY + (menuRowHeight >> 1), menuBadgeSprites[badge], graphics);
                                        }
                                    }
                                    item++;
                                    rowY += menuRowHeight;
                                }
                                // rowY now marks the bottom of the list content; content past
                                // listHeight means rows are hidden below.
                                if (rowY > listHeight) {
                                    moreBelow = 1;
                                }
                                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                                // Sprites 141 and 142 are drawn centred just above and below the
                                // list as scroll indicators.
                                if (moreAbove == 1) {
                                    drawSprite(SCREEN_WIDTH >> 1, listTop - 3, 141, graphics);
                                }
                                if (moreBelow == 1) {
                                    drawSprite(SCREEN_WIDTH >> 1, listTop + listHeight + 2, 142, graphics);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                } else {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
                // Runs whether or not blackScreen is set, so state 3 always ends its base layer
                // cleared.
                if (activeState == 3) {
                    clearScreen(graphics);
                }
                if (activeState != 3) {
                    // A positive curtain thickness draws a black bar at the bottom, one pixel
                    // taller than the thickness; the top bar is added only in curtain mode 0.
                    int shift = interfaceShift >> 8;
                    if (shift > 0) {
                        graphics.setColor(0);
                        graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        if (curtainMode == 0) {
                            graphics.fillRect(0, 0, SCREEN_WIDTH, shift);
                        }
                        graphics.fillRect(0, SCREEN_HEIGHT - shift - 1, SCREEN_WIDTH, shift + 1);
                        if (curtainMode == 1) {
                            String text = Source.getText(102);
                            Font font = graphics.getFont();
                            int halfHeight = font.getHeight() >> 1;
                            int halfWidth = font.stringWidth(text) >> 1;
                            graphics.setColor(16777215);
                            // In curtain mode 1 the text is centred horizontally, and placed half
                            // a HUD height below the top edge of the bottom bar, less half the
                            // font height.
                            graphics.drawString(text, (SCREEN_WIDTH >> 1) - halfWidth, SCREEN_HEIGHT - shift + (hudHeight >> 1) - halfHeight, 0);
                        }
                    }
                }
                if (activeState == 1) {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    // The message is centred on the whole screen while messageTimer is positive.
                    if (messageTimer > 0 && messageText != null) {
                        int textX = SCREEN_WIDTH - messageText.width >> 1;
                        int textY = SCREEN_HEIGHT - messageText.height >> 1;
                        graphics.setColor(0);
                        // dark outline behind the message
                        for (int dy = -1; dy < 2; dy++) {
                            for (int dx = -1; dx < 2; dx++) {
                                // The test keeps only the four orthogonal offsets, dropping the
                                // diagonals and the centre.
                                if (dx != dy && -dx != dy && (dx != 0 || dy != 0)) {
                                    messageText.draw(graphics, textX + dx, textY + dy);
                                }
                            }
                        }
                        graphics.setColor(16777215);
                        messageText.draw(graphics, textX, textY);
                    }
                }
                // The key overlay is drawn only in the play state.
                if (activeState == 1 && overlayVisible) {
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    int centerX = SCREEN_WIDTH >> 1;
                    byte minX = 0;
                    byte minY = 0;
                    byte maxY = 0;
                    int centerY = SCREEN_HEIGHT >> 1;
                    byte[][] strokes = overlayShapes[0];
                    byte maxX = 0;
                    // Builds a bounding box over the strokes whose first byte is 0, reading x,y
                    // pairs from index 1. The bounds start at 0, so the box always contains the
                    // centre.
                    for (int stroke = 0; stroke < strokes.length; stroke++) {
                        if (strokes[stroke][0] == 0) {
                            byte[] points = strokes[stroke];
                            for (int point = 1; point < points.length; point += 2) {
                                if (minX > points[point]) {
                                    minX = points[point];
                                }
                                if (maxX < points[point]) {
                                    maxX = points[point];
                                }
                                if (minY > points[point + 1]) {
                                    minY = points[point + 1];
                                }
                                if (maxY < points[point + 1]) {
                                    maxY = points[point + 1];
                                }
                            }
                        }
                    }
                    // Overlay coordinates are scaled by 180/256 with a flooring shift; -40 gives
                    // -7200 >> 8 = -29.
                    int top = minY * 180 >> 8;
                    graphics.setColor(0);
                    int left = minX * 180 >> 8;
                    graphics.fillRect(centerX + left, centerY + top, (maxX * 180 >> 8) - left, (maxY * 180 >> 8) - top);
                    // Stroke set 0 is drawn under the keys, and set 1 is drawn over them at the
                    // end.
                    drawStrokes(SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, overlayShapes[0], graphics);
                    int originX = SCREEN_WIDTH >> 1;
                    int originY = SCREEN_HEIGHT >> 1;
                    byte[][] keySizes = overlayShapes[2];
                    byte[][] keys = overlayShapes[3];
                    graphics.getFont().getHeight();
                    // Key bytes are a size index, then the x and y offsets. Size rows hold width,
                    // height and a frame flag.
                    for (int key = 0; key < keys.length; key++) {
                        byte[] keyData = keys[key];
                        byte size = keyData[0];
                        int keyX = (keyData[1] * 180 >> 8) + originX;
                        int keyY = originY + (keyData[2] * 180 >> 8);
                        int keyWidth = keySizes[size][0] * 180 >> 8;
                        int keyHeight = keySizes[size][1] * 180 >> 8;
                        // Flagged keys blink, dark for 400 of every 1100 ticks and light
                        // (16770048) otherwise. A key whose size has a frame flag of 0 is skipped
                        // when dark or unflagged, but is still filled in the light phase.
                        if (cellFlags[key]) {
                            if (animTick % 1100 < 400) {
                                if (keySizes[size][2] == 0) {
                                    continue;
                                }
                                graphics.setColor(2236962);
                            } else {
                                graphics.setColor(16770048);
                            }
                        } else {
                            if (keySizes[size][2] == 0) {
                                continue;
                            }
                            graphics.setColor(2236962);
                        }
                        graphics.fillRect(keyX, keyY, keyWidth, keyHeight);
                        // The white outline is drawn only for sizes with a non-zero frame flag.
                        if (keySizes[size][2] != 0) {
                            graphics.setColor(16777215);
                            graphics.drawRect(keyX, keyY, keyWidth, keyHeight);
                        }
                        // Each key with a non-negative sprite id gets that sprite centred in it.
                        if (overlayKeySprites[key] >= 0) {
                            drawSprite(keyX + (keyWidth >> 1), keyY + (keyHeight >> 1), overlayKeySprites[key], graphics);
                        }
                    }
                    drawStrokes(SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, overlayShapes[1], graphics);
                }
                if (dialogVisible) {
                    // The dialog is centred with a 4-pixel margin: within the viewport in play, at
                    // a fixed y of 76 in state 3 when dialogAnchor is non-negative, and on the
                    // whole screen otherwise.
                    int dialogX = (SCREEN_WIDTH - dialogWidth >> 1) - 4;
                    int dialogY;
                    if (activeState != 1) {
                        if (activeState == 3 && dialogAnchor >= 0) {
                            dialogY = 76;
                        } else {
                            dialogY = (SCREEN_HEIGHT - dialogHeight >> 1) - 4;
                        }
                    } else {
                        dialogY = (viewportH - dialogHeight >> 1) - 4;
                    }
                    // Outside state 3, the list is first drawn in black at the four diagonal
                    // offsets, inside a clip 8 pixels larger than the dialog.
                    if (activeState != 3) {
                        graphics.setClip(dialogX, dialogY, dialogWidth + 8, dialogHeight + 8);
                        graphics.setColor(0);
                        for (int dy = -1; dy < 2; dy++) {
                            for (int dx = -1; dx < 2; dx++) {
                                if (dx != 0 && dy != 0) {
                                    drawItemList(graphics, dialogX + 4 + dx, dialogY + 4 + dy, true);
                                }
                            }
                        }
                    }
                    graphics.setColor(16777215);
                    // The white pass is drawn last, over the dark outline.
                    drawItemList(graphics, dialogX + 4, dialogY + 4, false);
                    graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
                // The back-hint sprite 142 sits at the bottom-left, raised by its own sprite value
                // 3; it is never shown in play or on a black screen.
                if (!blackScreen && showBackHint && activeState != 1) {
                    Source.paintSprite(2, SCREEN_HEIGHT - 2 - Source.getSpriteValue(142, 3), 142, graphics);
                }
            }
        }
    }
}
