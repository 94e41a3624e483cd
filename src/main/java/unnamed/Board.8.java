/*
 * Advances the game one frame at a time through the static fields it shares, which hold two player
 * sides, thrown units, items, critters, a script stack, the camera and two level-select lists.
 * update(delta) first moves the global clocks, then, unless frozen, dispatches on activeState.
 * State 1 plays a level, state 3 steps through dialog and the computed endings, and state 4 drives
 * the select lists. In play, side swaps and defeats come first, then units, scripts, player steps,
 * the easing camera, actions, critters, bytecode instructions, the curtain and level changes.
 * Positions are in 1/256 pixel on 12-pixel tiles, so tile t sits at t * 12 << 8.
 */
package unnamed;

public final class Board extends Component {
    private static final int[] valueTable;
    private static final int[] offsetTable;
    /**
     * Indexed by the kind byte of opcode 29; the chosen entry is passed as the value of that
     * find's message.
     */
    private static final short[] pickupMessageValues;
    private static final int[] limitTable;
    /**
     * Indexed by the final rank, 0 to 5; each entry is a text id shown in summary message 84 next
     * to the rank's name.
     */
    private static final int[] rankTextIds;
    /**
     * Indexed by opcode; for opcodes 0, 10, 16, 19 and 26 it gives how many argument bytes the
     * interpreter skips without acting on them.
     */
    private static final byte[] opcodeArgLengths;
    private static final byte[][][] nestedTables;
    private static final short[][] shortTables;
    /**
     * Indexed by the final rank, 0 to 5, and passed as the first argument of summary message 84.
     */
    private static final String[] rankNames;
    private static final short[][] shortGrids;
    private static final byte[][] byteTables;
    private static final byte[][] byteGrids;
    /**
     * When a unit in state 3 returns home, pendingTarget takes a random entry of this array,
     * unless pendingTarget is already 32.
     */
    private static final short[] frameIndexes;
    /**
     * Read with a facing of 1 to 4 minus one, so it must hold at least four entries.
     */
    private static final byte[] damageTable;
    private static final short[] shortValues;
    private static final short[] shortList;
    /**
     * Level numbers of the main select list in display order; its length also bounds the loop that
     * averages ranks over levelResults.
     */
    private static final byte[] levelOrder;
    /**
     * Level numbers of the second select list, used while menuIndex is 1.
     */
    private static final byte[] bonusLevelOrder;
    /**
     * Read for each position of levelOrder; only entries of 0 or more count as rated levels in the
     * final rank.
     */
    private static final int[] levelResults;
    /**
     * The forward curtain run ends once curtainX[7] reaches transitionSpan * 2 * 1000.
     */
    private static final int transitionSpan;
    /**
     * A percent factor: each curtain piece moves delta * 1000 * transitionSpeedX / 100 per update,
     * so a speed of 5 with delta 20 adds 1000.
     */
    private static final int transitionSpeedX;
    private static final int transitionSpeedY;
    public static final int[][] sharedTables;
    /**
     * When set, the curtain pieces move backwards and the run ends once curtainX[0] drops below 0.
     */
    private static boolean transitionReverse;
    /**
     * Caps hint message 71 at three showings in total.
     */
    private static byte hintShownCount;
    /**
     * Maps an object index returned by objectAt to a tileFlags index for the sight check.
     */
    private static byte[] objectTypes;
    /**
     * Per select list, the position in that list's level order being unlocked while the list is in
     * menu state 1.
     */
    private static int[] unlockIndex;
    /**
     * Rate per time unit shared by the info-text scroll and the list scroll, applied as delta *
     * scrollSpeed.
     */
    private static int scrollSpeed;
    /**
     * The script interpreter only runs while this is set, scriptsBlocked is clear and no message
     * is queued.
     */
    private static boolean scriptsEnabled;
    /**
     * Per unit: 0 resting and free to pick up, 1 held by a side, 2 sliding in its bufferBytes
     * direction, 3 waiting out 1000 time units in ammoInts before it reappears on its home tile.
     */
    private static byte[] unitStates;
    /**
     * Row height of the select lists; scroll targets are row * menuItemHeight << 8, and a negative
     * value keeps state 4 from doing anything.
     */
    private static int menuItemHeight;
    /**
     * Per unit, the facing it was thrown with: 1 slides right, 3 left, 4 up and any other value
     * down.
     */
    private static byte[] bufferBytes;
    /**
     * Set by opcode 23. Mode 0 keeps the camera easing toward its focus, mode 2 lets it rest until
     * the active player drifts away or an idle time runs out, and any other mode puts the view
     * straight on the clamped focus without touching cameraX/Y.
     */
    private static byte cameraMode;
    /**
     * One-shot: the next play update calls moveUnit on the active player's tile with the same
     * arguments as a finished step.
     */
    private static boolean retriggerCell;
    /**
     * Per unit home tile: set from the thrower's tile on a throw and used to return from state 3.
     * A sliding unit stops once it is 4 or more tiles from it on either axis.
     */
    private static byte[] entityX;
    /**
     * Per unit position in 1/256 pixel; dividing by 12 and shifting right by 8 gives its tile.
     */
    private static int[] buildingX;
    private static byte cameraFocus;
    /**
     * Level to come back to: set to the level being left when opcode 3 changes level, set to -1
     * when a level is chosen in a list, and used by opcode 17 to leave a side level.
     */
    private static int returnLevel;
    /**
     * Set by an instruction that wants the following instruction to run within the same update.
     */
    private static boolean rerunScript;
    private static byte[] entityY;
    private static int[] buildingY;
    /**
     * Set by opcode 3; the level change waits until the rest of the play step has run, then goes
     * through leaveLevel and switchScreen to nextLevel.
     */
    private static boolean levelChangePending;
    private static int[] unitFrame;
    /**
     * When set, inputBits pans the view by 12 pixels per held direction per update, and no side
     * may start a step.
     */
    private static boolean freeCamera;
    /**
     * Per critter: in state 1 a wait counting down to 0, in state 3 a time counting up to 1000.
     */
    private static int[] critterTimers;
    /**
     * Per script call level, the side that owns that script; opcodes 2 and 27 read the entry of
     * the top level.
     */
    private static byte[] scriptPlayers;
    private static int switchSourceX;
    private static byte[] indicatorDir;
    /**
     * Asks the next play update to recheck the switch scripts once; it is cleared as soon as the
     * check starts.
     */
    private static boolean switchesDirty;
    /**
     * With style 0, bars that are showing move the camera focus up by half of barsMaxHeight.
     */
    private static byte barsStyle;
    private static int[] unitPhase;
    /**
     * Set once the camera has reached its focus; in camera mode 2 a settled camera may rest.
     */
    private static boolean cameraSettled;
    /**
     * Width used to find the columns that come into view when the view scrolls sideways;
     * viewHeight does the same for rows.
     */
    private static int viewWidth;
    /**
     * Per unit elapsed time, added to while sliding or waiting in state 3 and reset to 0 by a
     * throw.
     */
    private static int[] ammoInts;
    /**
     * Set by opcode 21; while set, the play step does nothing but run updateAnimations when
     * animateWhilePaused is set, plus the timed-message countdown.
     */
    private static boolean ammoFlag;
    private static int viewHeight;
    private static int unitCount;
    /**
     * Sliding speed in 1/256 pixel per time unit; each step is also capped at 1536 / speedCount,
     * so a unit moves at most 6 pixels per update.
     */
    private static int speedCount;
    /**
     * Indices into scripts of the scripts that keep a countdown; the first timedScriptCount
     * entries are valid.
     */
    private static byte[] timedScripts;
    /**
     * Drawn at random from frameIndexes whenever a unit returns home, and left alone once it is
     * 32.
     */
    private static int pendingTarget;
    /**
     * Per curtain piece, eight pieces, in thousandths of the transitionSpan unit.
     */
    private static int[] curtainX;
    /**
     * Indices into scripts of the switch scripts whose tiles are checked for occupants; the first
     * switchScriptCount entries are valid.
     */
    private static byte[] switchScripts;
    private static int[] curtainY;
    /**
     * Per critter position in 1/256 pixel, like buildingX; the tile is (critterX >> 8) / 12.
     */
    private static int[] critterX;
    private static int itemCount;
    private static int[] critterY;
    /**
     * Per critter, time left before an occupied tile puts it in state 3; reset to 1000 whenever
     * its tile is empty.
     */
    private static int[] critterScareTimers;
    /**
     * Script index at each call level; scriptDepth levels are in use and the interpreter only runs
     * the top one.
     */
    private static byte[] scriptStack;
    private static int[] critterAnimTime;
    /**
     * Instructions done at each call level; a level is popped once this reaches the script's
     * instruction count in byte 6.
     */
    private static byte[] scriptSteps;
    private static int switchTargetX;
    private static byte[] indicatorX;
    private static byte[] indicatorY;
    /**
     * Per critter, the tile it walks toward in state 2.
     */
    private static byte[] critterTargetX;
    private static byte[] critterTargetY;
    private static long savedTime;
    private static boolean[] playerMoving;
    /**
     * For dialog indices below 8, a flat list of speaker and text id pairs, read two entries at a
     * time.
     */
    private static int[][] dialogSequences;
    private static byte[][] overlayTiles;
    /**
     * Per side: while set, that side starts no step until inputBits is 0, which clears it.
     */
    private static boolean[] moveLocked;
    private static Menu timedMessage;
    /**
     * Per side: a side is only updated and moved while this is set; opcode 32 sets and clears it.
     */
    private static boolean[] buttonDown;
    /**
     * Entries 0 and 1 hold the view centre in pixels after this update, entries 2 and 3 the centre
     * before it; the difference picks the strips to invalidate.
     */
    private static int[] viewPosition;
    /**
     * Per side, a step driven by opcode 5 instead of by input; forcedDirection and forcedSteps
     * give its direction and length.
     */
    private static boolean[] forcedMove;
    /**
     * Per side position in 1/256 pixel, moved from the moveFrom tile toward the moveTo tile.
     */
    private static int[] playerPixelX;
    private static boolean animateWhilePaused;
    private static boolean[] actionRequested;
    private static byte[] playerTileX;
    private static int[] playerPixelY;
    /**
     * Item fields by row, each row indexed by item: 0 tile y, 1 tile x, 2 value, 4 facing, 5 a
     * mark set on the first pickup, 6 kind, 7 a changed mark that goes with itemsChanged.
     */
    private static byte[][] itemData;
    private static boolean itemsChanged;
    /**
     * Per script a byte record: bytes 0 and 1 its tile, byte 4 flags (2 active, 1 kept active
     * after a run unless 0x80 is also set, 0x80 recorded persistently), 5 start option, 6
     * instruction count, 8 and 9 timer reload, 10 and 11 timer countdown. Switch scripts keep a
     * target tile in bytes 8 and 9 and a style in byte 10.
     */
    private static byte[][] scripts;
    private static byte[] playerTileY;
    private static int[] playerCenterX;
    /**
     * Per script, whether its switch tile was occupied at the last check; opcode 12 also sets it
     * from the item's new value.
     */
    private static boolean[] switchPressed;
    /**
     * Per side facing: 1 right, 2 down, 3 left, 4 up, the same codes tryMovePlayer receives.
     */
    private static byte[] unitFacing;
    private static int[] playerCenterY;
    private static byte bonusItem3Found;
    private static boolean[] indicatorVisible;
    /**
     * Per side tiles of the step in progress; playerPixelX/Y runs from the moveFrom tile to the
     * moveTo tile.
     */
    private static int[] moveFromX;
    private static byte bonusItem2Found;
    private static boolean keyEventPending;
    private static boolean[] indicatorFollows;
    /**
     * Per side direction of a forced step in the facing codes, turned into inputBits each time the
     * side is ready to step.
     */
    private static byte[] forcedDirection;
    private static int[] moveFromY;
    private static byte bonusItem4Found;
    private static boolean transitionDone;
    /**
     * Per side steps left; a count of n gives n steps, since the forced move ends when the count
     * drops below 0.
     */
    private static byte[] forcedSteps;
    private static int[] moveToX;
    /**
     * Per side index of the carried item, or -1 for none.
     */
    private static byte[] heldItem;
    private static int[] moveToY;
    private static boolean keyFlag;
    /**
     * Per side index of the carried unit, or -1; a carried unit is moved along with its carrier on
     * every update.
     */
    private static byte[] heldUnit;
    /**
     * Per side time spent in the current run of steps; restarted to 0 when a step ends with no
     * input held.
     */
    private static int[] moveTime;
    /**
     * One-shot: drops the updatePlayer calls of a single play update.
     */
    private static boolean skipMovement;
    /**
     * Per side. Reaching 0 stops that side's movement and starts its defeat timer.
     */
    private static int[] unitLives;
    private static boolean energyLocked;
    /**
     * While set, update only moves currentScreen, frameTick and dataSize.
     */
    private static boolean frozen;
    private static boolean cinemaBars;
    private static boolean viewMoved;
    /**
     * Per side; a value below 0 means no defeat is under way, which lets a side at 0 lives start
     * one.
     */
    private static int[] defeatTimers;
    /**
     * One-shot: for one update skips player steps, the camera, critters and the curtain, then
     * clears itself.
     */
    private static boolean skipFrame;
    /**
     * Playfield height in pixels, 20 less than the screen, used to centre and clamp the view
     * vertically.
     */
    private static int viewAreaHeight = Component.screenHeight - 20;
    /**
     * Map width in tiles; with mapHeight it bounds the view to mapWidth * 12 by mapHeight * 12
     * pixels.
     */
    private static byte mapWidth;
    private static short[] scriptOffsets;
    private static byte mapHeight;
    private static int deathCount;
    private static boolean moveFinished;
    /**
     * A value of 1 turns on the line-of-sight check between the two players after each finished
     * step.
     */
    private static byte sightCheckMode;
    private static byte secretCount;
    /**
     * Per level flags: 0x80 lets the level be chosen in the select lists and is set by menu state
     * 1; opcode 29 clears 0x20 and 0x40.
     */
    private static byte[] levelFlags;
    /**
     * Running time; the critter spawn roll fires each time it crosses a multiple of 1000.
     */
    private static int frameTick;
    private static boolean hasNotice;
    /**
     * Per tile or object kind; bit 1 blocks the line of sight.
     */
    private static byte[] tileFlags;
    /**
     * Counts finds of kind 1; picks the second text of computed dialog 8.
     */
    private static byte specialFindCount;
    /**
     * Per select list, time spent on the level being unlocked; it unlocks at 3000.
     */
    private static int[] unlockTimers;
    private static int timedMessageTime;
    private static boolean transitionActive;
    /**
     * Counts finds of kind 0; picks the text of computed dialog 9.
     */
    private static byte findCount;
    /**
     * Bar height in 1/256 pixel, between 0 and barsMaxHeight << 8.
     */
    private static int barsHeight;
    private static boolean scriptsBlocked;
    private static int barsSpeed;
    /**
     * Speaker of the current dialog text; -1 for every computed dialog text.
     */
    private static int dialogSpeaker;
    private static int dialogStep;
    /**
     * Scripted focus in pixels, set by opcode 24 from signed bytes.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * Camera point in 1/256 pixel that eases toward the clamped focus.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Time left in camera mode 2 before a resting camera follows again; reset to 5000 whenever it
     * is at its focus.
     */
    private static int cameraIdleTimer;
    private static int switchTargetY;
    private static byte[] critterTileX;
    private static int switchSourceY;
    private static byte[] critterTileY;
    private static byte[] critterStates;
    private static int barsMaxHeight;
    private static byte[] critterFacing;
    /**
     * Time since a side swap began; the swap offsets shrink to 0 over 500 of it.
     */
    private static int switchTimer;
    private static int switchOffsetX;
    private static int switchOffsetY;
    private static int partnerOffsetX;
    private static int partnerOffsetY;
    /**
     * Each 500 of blinkTime removes one from blinkCount until it reaches 0.
     */
    private static int blinkTime;
    private static int blinkCount;
    /**
     * Level loaded when a curtain run ends with both sides alive; below 0 nothing is loaded.
     */
    private static int queuedLevel;
    private static int timedScriptCount;
    private static int switchScriptCount;
    /**
     * Number of call levels in use; 0 means no script is running, which is also required for any
     * side to move.
     */
    private static int scriptDepth;
    private static int nextLevel;
    /**
     * Counts down by delta while it is 0 or more, then stays negative.
     */
    public static int currentScreen;
    /**
     * Per side; the swap, a defeat, opcode 4 and the end of a curtain run set and clear it.
     */
    public static boolean[] cellUsed;
    public static Menu[] menuList;
    /**
     * Three-line messages built by opcode 27, stored at messageCount; messageParams holds two
     * bytes and messageOwners one byte per entry.
     */
    public static Menu[][] messageQueue;
    public static Menu infoText;
    public static byte activeState;
    public static boolean bonusMode;
    /**
     * Direction and button bits: 1 up, 2 down, 4 left, 8 right, and 0x10 select in the lists.
     * Zeroed on swaps, by several opcodes and after each forced step.
     */
    public static int inputBits;
    /**
     * Per list the selected row; menuStates is 0 idle, 1 unlocking, 2 scrolling, and menuScrollPos
     * eases to menuScrollTarget, both in 1/256 pixel.
     */
    public static int[] menuSelection;
    /**
     * Ground tile per cell, indexed [y][x].
     */
    public static byte[][] groundTiles;
    public static byte[] menuStates;
    public static byte pendingScreen;
    public static boolean levelChosen;
    /**
     * Side 0 or 1 under control; every per-side loop in update starts from it.
     */
    public static int activeSide;
    public static byte[] messageParams;
    public static int[] menuScrollPos;
    public static int maxEnergy;
    public static byte[] messageOwners;
    /**
     * 0 selects the main list, 1 the second list.
     */
    public static byte menuIndex;
    public static int[] menuScrollTarget;
    /**
     * Total time played, added to on every update, frozen ones included; the summary shows it in
     * hours, minutes and seconds after dividing by 1000.
     */
    public static int dataSize;
    /**
     * 1 while in a side level; opcode 17 then returns to returnLevel, and the second list refuses
     * selection.
     */
    public static byte inSideLevel;

    /**
     * Takes the elapsed time since the last call; since the summary divides its running total by
     * 1000 to get seconds, one unit is a millisecond. The play step runs in a fixed order: swaps
     * and defeats, units, timed and switch scripts, player steps, camera, actions, critters,
     * instructions, curtain, level change, so each stage sees the positions the earlier ones
     * produced in the same update.
     */
    public final void update(int delta) {
        // A zero or negative delta still counts as 1, so countdowns and eased moves advance on
        // every call.
        if (delta <= 0) {
            delta = 1;
        }
        // currentScreen only counts down while it is 0 or more.
        if (currentScreen >= 0) {
            currentScreen -= delta;
            if (currentScreen < 0) {
                if (false) {
                    Menu.sendEvent(9, (Object) null);
                }
            }
        }
        // Pins both sides' unitLives at maxEnergy on every update.
        if (energyLocked) {
            unitLives[0] = maxEnergy;
            unitLives[1] = maxEnergy;
        }
        // frameTick drives the once-per-1000 critter spawn roll; dataSize is the play time shown
        // in the summary.
        frameTick += delta;
        dataSize += delta;
        // Everything below, including the bars and the key flag reset, waits while frozen.
        if (!frozen) {
            // layoutItems runs ahead of the state dispatch on every unfrozen update.
            layoutItems();
            // State 1 is play, 3 dialog and endings, 4 the level-select lists; any other state
            // only animates the bars.
            switch (activeState) {
                case 1:
                    if (!ammoFlag) {
                        // A pending swap, raised by opcode 5 with direction 5 and count 1, changes
                        // the active side only if the other side's buttonDown is set. inputBits is
                        // dropped either way. cameraFocus follows the new side unless it is 2,
                        // which keeps the scripted camera point.
                        if (keyFlag) {
                            keyFlag = false;
                            inputBits = 0;
                            if (buttonDown[(activeSide + 1) % 2]) {
                                cellUsed[activeSide] = false;
                                activeSide = (activeSide + 1) % 2;
                                cellUsed[activeSide] = true;
                                hasNotice = true;
                                if (cameraFocus != 2) {
                                    if (activeSide != 0) {
                                        cameraFocus = 1;
                                    } else {
                                        cameraFocus = 0;
                                    }
                                }
                            }
                        }
                        // Both sides are checked, starting with the active one. A side whose
                        // unitLives has reached 0 and whose defeat timer is below 0 gets a defeat timer
                        // of 200 times the damageTable entry for its facing, and its cellUsed is
                        // cleared. An entry of 5 gives 1000. unitFacing must be 1 to 4 here.
                        int checkSide = activeSide;
                        for (int k = 0; k < 2; k++) {
                            if (unitLives[checkSide] <= 0 && defeatTimers[checkSide] < 0) {
                                defeatTimers[checkSide] = 200 * damageTable[unitFacing[checkSide] - 1];
                                cellUsed[checkSide] = false;
                            }
                            checkSide = (checkSide + 1) % 2;
                        }
                        // step starts as delta and is shared by all units, so once one sliding
                        // unit caps it, the later units in this loop use the capped value.
                        int step = delta;
                        // Units in states 0 and 1 are left alone here; a held unit follows its
                        // carrier in the movement loop below.
                        for (int u = 0; u < unitCount; u++) {
                            if (unitStates[u] != 3) {
                                if (unitStates[u] == 2) {
                                    int dy = 0;
                                    int dx = 0;
                                    // Facing 3 slides left, 1 right, 4 up, and 2 or any other
                                    // value down, so bufferBytes must hold a facing code.
                                    byte dir = bufferBytes[u];
                                    if (dir != 3) {
                                        if (dir != 1) {
                                            if (dir != 4) {
                                                dy = 1;
                                            } else {
                                                dy = -1;
                                            }
                                        } else {
                                            dx = 1;
                                        }
                                    } else {
                                        dx = -1;
                                    }
                                    // Capping step keeps distance at most 1536, 6 pixels or half a
                                    // tile, so a unit never moves more than half a tile per
                                    // update. With speedCount 64 and delta 40, step becomes 24 and
                                    // distance 1536.
                                    if (step > 1536 / speedCount) {
                                        step = 1536 / speedCount;
                                    }
                                    int distance = speedCount * step;
                                    ammoInts[u] += step;
                                    int newX = buildingX[u] + dx * distance;
                                    int newY = buildingY[u] + dy * distance;
                                    // Moving right or down tests the point 1280, 5 pixels, ahead
                                    // of the new position; moving left or up tests the new
                                    // position itself. Either way the cell being entered on the
                                    // leading side is the one checked.
                                    int edgeX;
                                    if (dx == 1) {
                                        edgeX = newX + 1280;
                                    } else {
                                        edgeX = newX;
                                    }
                                    int edgeY;
                                    if (dy == 1) {
                                        edgeY = newY + 1280;
                                    } else {
                                        edgeY = newY;
                                    }
                                    int stopped = 0;
                                    // edge / 12 >> 8 turns 1/256 pixel into a tile: 7000 / 12 is
                                    // 583, and 583 >> 8 is 2.
                                    int tileX = edgeX / 12 >> 8;
                                    int tileY = edgeY / 12 >> 8;
                                    // A slide goes no farther than 3 tiles from the home tile on
                                    // either axis.
                                    if (Math.abs(tileX - entityX[u]) >= 4 || Math.abs(tileY - entityY[u]) >= 4) {
                                        stopped = 1;
                                    }
                                    // Flag 64 on the cell ahead stops the unit and lets moveUnit
                                    // act on that cell with the slide direction and no side.
                                    if (hasTileFlag(tileX, tileY, 64)) {
                                        stopped = 1;
                                        unitStates[u] = 0;
                                        moveUnit(tileX, tileY, dir, -1, 12);
                                    }
                                    // A stopped unit snaps to the tile its old position was in, so
                                    // it never comes to rest inside the cell that stopped it.
                                    if (stopped == 1) {
                                        unitStates[u] = 0;
                                        int startX = buildingX[u] / 12 >> 8;
                                        int startY = buildingY[u] / 12 >> 8;
                                        buildingX[u] = startX * 12 << 8;
                                        buildingY[u] = startY * 12 << 8;
                                        // -128 is the 0x80 flag as a byte; on such a tile the unit
                                        // enters state 3 with its timer restarted.
                                        if (hasTileFlag(startX, startY, -128)) {
                                            unitStates[u] = 3;
                                            ammoInts[u] = 0;
                                        }
                                        updateUnits();
                                        flashTimer = 1;
                                    } else {
                                        buildingX[u] = newX;
                                        buildingY[u] = newY;
                                    }
                                }
                            } else {
                                // State 3: after 1000 time units the unit reappears at rest on its
                                // home tile.
                                ammoInts[u] += step;
                                if (ammoInts[u] >= 1000) {
                                    unitStates[u] = 0;
                                    buildingX[u] = entityX[u] * 12 << 8;
                                    buildingY[u] = entityY[u] * 12 << 8;
                                    if (pendingTarget != 32) {
                                        // The >>> 1 clears the sign bit, so the remainder is an
                                        // index from 0 to the length minus 1; every random roll in
                                        // update uses this idiom.
                                        pendingTarget = frameIndexes[(nextRandom() >>> 1) % frameIndexes.length];
                                    }
                                    flashTimer = 1;
                                }
                            }
                        }
                        // Timed scripts keep their countdown in bytes 10-11 and its reload value in bytes 8-9
                        for (int t = 0; t < timedScriptCount; t++) {
                            int scriptIndex = timedScripts[t] & 0xff;
                            byte flags = scripts[scriptIndex][4];
                            // Only scripts with flag 2 count down, and a countdown already at 0
                            // stays idle until something reloads it.
                            if ((flags & 2) != 0) {
                                byte[] script = scripts[scriptIndex];
                                int remaining = (script[10] & 0xff) << 8 | script[11] & 0xff;
                                if (remaining > 0) {
                                    // The countdown is stored back big-endian; with reload bytes
                                    // 0x01 and 0xF4 the script fires every 500 time units.
                                    int left = remaining - delta;
                                    script[10] = (byte) (left >> 8 & 0xff);
                                    script[11] = (byte) (left & 0xff);
                                    if (left <= 0) {
                                        // flags is a byte, so ~0x7f tests only the 0x80 bit: the
                                        // script stays active only when bit 1 is set and 0x80 is
                                        // clear.
                                        if ((flags & 1) == 0 || (flags & ~0x7f) != 0) {
                                            scripts[scriptIndex][4] &= ~2;
                                        }
                                        // The run comes before bytes 10 and 11 are reloaded from
                                        // bytes 8 and 9.
                                        runScript(scriptIndex, (byte) -1);
                                        script[10] = script[8];
                                        script[11] = script[9];
                                    }
                                }
                            }
                        }
                        // A switch acts only on a change: marked pressed with nobody on its tile,
                        // or not pressed with someone on it. Each change stores the new state,
                        // sets the target tile from the style, refreshes both tiles and runs the
                        // script.
                        if (switchesDirty) {
                            int s = 0;
                            switchesDirty = false;
                            for (; s < switchScriptCount; s++) {
                                int scriptIndex = switchScripts[s] & 0xff;
                                if ((scripts[scriptIndex][4] & 2) != 0) {
                                    int occupants = occupantAt((int) scripts[scriptIndex][0], (int) scripts[scriptIndex][1]);
                                    if ((!switchPressed[scriptIndex] || occupants <= 0)
                                            && (switchPressed[scriptIndex] || occupants != 0)) {
                                        if (occupants == 0) {
                                            switchPressed[scriptIndex] = false;
                                        } else {
                                            switchPressed[scriptIndex] = true;
                                        }
                                        byte targetX = scripts[scriptIndex][8];
                                        byte targetY = scripts[scriptIndex][9];
                                        int tile;
                                        // Style 0 uses tile 26 when empty and 27 when occupied;
                                        // any other style uses 29 when empty and 28 when occupied.
                                        if (scripts[scriptIndex][10] == 0) {
                                            if (occupants == 0) {
                                                tile = 26;
                                            } else {
                                                tile = 27;
                                            }
                                        } else if (occupants == 0) {
                                            tile = 29;
                                        } else {
                                            tile = 28;
                                        }
                                        groundTiles[targetY][targetX] = (byte) tile;
                                        refreshTile(scripts[scriptIndex][0], scripts[scriptIndex][1]);
                                        refreshTile(targetX, targetY);
                                        runScript(scriptIndex, (byte) -1);
                                    }
                                }
                            }
                        }
                        if (retriggerCell) {
                            retriggerCell = false;
                            moveUnit(playerTileX[activeSide], playerTileY[activeSide], 0, activeSide, -1);
                        }
                        // During a curtain run no side is updated; skipMovement drops one update's
                        // calls and clears itself.
                        if (!skipMovement) {
                            if (!transitionActive) {
                                if (buttonDown[0]) {
                                    updatePlayer(delta, 0);
                                }
                                if (buttonDown[1]) {
                                    updatePlayer(delta, 1);
                                }
                            }
                        } else {
                            skipMovement = false;
                        }
                        // Both sides are processed, starting with the active one. A side moves
                        // only while buttonDown is set for it, its unitLives is above 0, and no
                        // script is running.
                        int side = activeSide;
                        int playerCount = 0;
                        while (playerCount < 2) {
                            if (buttonDown[side] && scriptDepth <= 0 && unitLives[side] > 0) {
                                // playerMoving means a step between two tiles is in progress;
                                // otherwise the side may start a new one.
                                if (playerMoving[side]) {
                                    if (!skipFrame) {
                                        // Targets are tile * 12 << 8; a step covers dx and dy in
                                        // duration time units.
                                        int targetX = moveToX[side] * 12 << 8;
                                        int targetY = moveToY[side] * 12 << 8;
                                        int dx = targetX - (moveFromX[side] * 12 << 8);
                                        int dy = targetY - (moveFromY[side] * 12 << 8);
                                        int duration = 300;
                                        if (currentLevel == 0) {
                                            duration = 500;
                                        }
                                        // For a one-tile step dx is 3072; with delta 50 and
                                        // duration 300 the player moves 512 per update and arrives
                                        // in 6 updates, while level 0's 500 makes it 10.
                                        int nextX = playerPixelX[side] + dx * delta / duration;
                                        int nextY = playerPixelY[side] + dy * delta / duration;
                                        // Arrival means each axis reached or passed its target; an
                                        // overshoot is snapped back onto the target tile.
                                        if ((playerPixelX[side] <= targetX && nextX >= targetX
                                                || playerPixelX[side] >= targetX && nextX <= targetX)
                                                && (playerPixelY[side] <= targetY && nextY >= targetY
                                                || playerPixelY[side] >= targetY && nextY <= targetY)) {
                                            playerPixelX[side] = targetX;
                                            playerPixelY[side] = targetY;
                                            playerMoving[side] = false;
                                            updatePlayerView(side);
                                            // Arrival replays the tile's effects through moveUnit,
                                            // then updateUnits, and moveFinished reports the
                                            // finished step.
                                            moveUnit(moveToX[side], moveToY[side], 0, side, -1);
                                            updateUnits();
                                            moveFinished = true;
                                            // Both players must be within 3 tiles on each axis.
                                            // The walk starts on player 1's tile and steps toward
                                            // player 0 for the larger distance, so player 1's tile
                                            // is checked but player 0's is not; a clear line fires
                                            // event 33.
                                            if (sightCheckMode == 1) {
                                                byte x0 = playerTileX[0];
                                                byte y0 = playerTileY[0];
                                                byte x1 = playerTileX[1];
                                                byte y1 = playerTileY[1];
                                                int distX = Math.abs(x0 - x1);
                                                int distY = Math.abs(y0 - y1);
                                                int visible;
                                                // Walks the line between both players' tiles looking for blocking tiles or objects
                                                sight: {
                                                    if (distX <= 3 && distY <= 3) {
                                                        int stepY = 0;
                                                        int stepX = 0;
                                                        if (x0 <= x1) {
                                                            if (x0 < x1) {
                                                                stepX = -1;
                                                            }
                                                        } else {
                                                            stepX = 1;
                                                        }
                                                        if (y0 <= y1) {
                                                            if (y0 < y1) {
                                                                stepY = -1;
                                                            }
                                                        } else {
                                                            stepY = 1;
                                                        }
                                                        int steps;
                                                        if (distX > distY) {
                                                            steps = distX;
                                                        } else {
                                                            steps = distY;
                                                        }
                                                        int pos = 0;
                                                        while (pos < steps) {
                                                            int cellY;
                                                            int cellX;
                                                            if (distX <= distY) {
                                                                if (distX < distY) {
                                                                    cellY = y1 + pos * stepY;
                                                                    // The minor axis uses a 6-bit fixed ratio: distX 1
                                                                    // and distY 3 give (1 << 6) / 3 = 21, so pos 0, 1
                                                                    // and 2 shift x by 0, 0 and 0.
                                                                    cellX = x1 + (pos * ((distX << 6) / distY) >> 6) * stepX;
                                                                } else {
                                                                    cellY = y1 + pos * stepY;
                                                                    cellX = x1 + pos * stepX;
                                                                }
                                                            } else {
                                                                cellX = x1 + pos * stepX;
                                                                cellY = y1 + (pos * ((distY << 6) / distX) >> 6) * stepY;
                                                            }
                                                            int layer = 0;
                                                            while (true) {
                                                                if (layer >= 2) {
                                                                    pos++;
                                                                    break;
                                                                }
                                                                int kind;
                                                                if (layer != 0) {
                                                                    kind = objectAt(cellX, cellY);
                                                                    if (kind >= 0) {
                                                                        kind = objectTypes[kind] & 0xff;
                                                                    }
                                                                } else {
                                                                    // tileAt values under 8 give a negative kind and
                                                                    // never block; a negative objectAt result is skipped
                                                                    // the same way.
                                                                    kind = tileAt(cellX, cellY) - 8;
                                                                }
                                                                if (kind >= 0 && (tileFlags[kind] & 1) != 0) {
                                                                    visible = 0;
                                                                    break sight;
                                                                }
                                                                layer++;
                                                            }
                                                        }
                                                        visible = 1;
                                                    } else {
                                                        visible = 0;
                                                    }
                                                }
                                                if (visible == 1) {
                                                    triggerEvent(33);
                                                }
                                            }
                                            // With no input held, moveTime is set to -delta, so
                                            // adding delta below leaves it at 0.
                                            if (inputBits == 0) {
                                                moveTime[side] = -delta;
                                            }
                                        } else {
                                            playerPixelX[side] = nextX;
                                            playerPixelY[side] = nextY;
                                            updatePlayerView(side);
                                        }
                                        moveTime[side] += delta;
                                        // A carried unit takes its carrier's pixel position on
                                        // every step update.
                                        byte unit = heldUnit[side];
                                        if (unit >= 0) {
                                            buildingX[unit] = playerPixelX[side];
                                            buildingY[unit] = playerPixelY[side];
                                        }
                                    }
                                } else {
                                    // A forced step fills inputBits from forcedDirection: 3 gives
                                    // 4, 1 gives 8, 4 gives 1, and any other value 2. With
                                    // forcedSteps 2 the side steps at counts 1 and 0 and stops
                                    // when the count reaches -1.
                                    if (forcedMove[side] && inputBits == 0) {
                                        if (forcedDirection[side] != 3) {
                                            if (forcedDirection[side] != 1) {
                                                if (forcedDirection[side] != 4) {
                                                    inputBits = 2;
                                                } else {
                                                    inputBits = 1;
                                                }
                                            } else {
                                                inputBits = 8;
                                            }
                                        } else {
                                            inputBits = 4;
                                        }
                                        forcedSteps[side]--;
                                        if (forcedSteps[side] < 0) {
                                            forcedMove[side] = false;
                                            inputBits = 0;
                                        }
                                    }
                                    // Only the active side reads input unless it is forced; free
                                    // camera and curtain runs block all steps. A locked side waits
                                    // for inputBits to be 0, which unlocks it.
                                    if ((side == activeSide || forcedMove[side]) && !freeCamera && !transitionActive
                                            && (forcedMove[side] || !moveLocked[side] || inputBits == 0)) {
                                        moveLocked[side] = false;
                                        // Left wins over right, right over up and up over down;
                                        // tryMovePlayer gets the tile offset, the new facing and
                                        // its opposite.
                                        if ((inputBits & 4) == 0) {
                                            if ((inputBits & 8) == 0) {
                                                if ((inputBits & 1) == 0) {
                                                    if ((inputBits & 2) != 0) {
                                                        tryMovePlayer(0, 1, (byte) 2, (byte) 4, side);
                                                    }
                                                } else {
                                                    tryMovePlayer(0, -1, (byte) 4, (byte) 2, side);
                                                }
                                            } else {
                                                tryMovePlayer(1, 0, (byte) 1, (byte) 3, side);
                                            }
                                        } else {
                                            tryMovePlayer(-1, 0, (byte) 3, (byte) 1, side);
                                        }
                                    }
                                    // A forced step's made-up input is dropped so it reaches
                                    // neither the other side nor the camera.
                                    if (forcedMove[side]) {
                                        inputBits = 0;
                                    }
                                }
                            }
                            playerCount++;
                            side = (side + 1) % 2;
                        }
                        int viewChanged;
                        // The block ends with viewChanged 1 only if the view centre moved; the
                        // labelled breaks leave early with 0.
                        camera: {
                            if (!skipFrame) {
                                int camStep;
                                // Camera motion uses delta capped at 200, so one long update moves
                                // it by at most 200 units' worth.
                                if (delta <= 200) {
                                    camStep = delta;
                                } else {
                                    camStep = 200;
                                }
                                viewPosition[2] = viewPosition[0];
                                viewPosition[3] = viewPosition[1];
                                // Half the screen width and half the playfield height bound the
                                // view centre so the view stays inside the map.
                                int halfW = Component.screenWidth - 0 >> 1;
                                int halfH = viewAreaHeight - 0 >> 1;
                                int focusY;
                                int focusX;
                                if (!freeCamera) {
                                    int baseX;
                                    int baseY;
                                    // cameraFocus selects the focus: 0 and 1 follow that player, 3
                                    // follows the active player, and any other value uses the
                                    // scripted cameraTargetX/Y. A player focus ends up 6 pixels
                                    // right of and 6 below that player's centre. The scripted
                                    // point is shifted 6 right and 12 down.
                                    if (cameraFocus != 0) {
                                        if (cameraFocus != 1) {
                                            if (cameraFocus == 3) {
                                                baseX = playerCenterX[activeSide];
                                                baseY = playerCenterY[activeSide] - 6;
                                            } else {
                                                baseX = cameraTargetX;
                                                baseY = cameraTargetY;
                                            }
                                        } else {
                                            baseX = playerCenterX[1];
                                            baseY = playerCenterY[1] - 6;
                                        }
                                    } else {
                                        baseX = playerCenterX[0];
                                        baseY = playerCenterY[0] - 6;
                                    }
                                    focusY = baseY + 12;
                                    focusX = baseX + 6;
                                    // Showing bars of style 0 raise the focus by half the full bar
                                    // height.
                                    if (barsHeight != 0 && barsStyle == 0) {
                                        focusY -= barsMaxHeight >> 1;
                                    }
                                } else {
                                    // Free camera pans from the current view centre by 12 pixels
                                    // per held direction per update.
                                    focusX = viewPosition[0];
                                    focusY = viewPosition[1];
                                    if ((inputBits & 4) == 0) {
                                        if ((inputBits & 8) != 0) {
                                            focusX += 12;
                                        }
                                    } else {
                                        focusX -= 12;
                                    }
                                    if ((inputBits & 1) == 0) {
                                        if ((inputBits & 2) != 0) {
                                            focusY += 12;
                                        }
                                    } else {
                                        focusY -= 12;
                                    }
                                }
                                // The focus is clamped between half the view and the map size
                                // minus half the view: mapWidth 20 with halfW 88 keeps clampedX
                                // between 88 and 152.
                                int clampedX;
                                if (focusX >= halfW) {
                                    if (focusX <= mapWidth * 12 - halfW) {
                                        clampedX = focusX;
                                    } else {
                                        clampedX = mapWidth * 12 - halfW;
                                    }
                                } else {
                                    clampedX = halfW;
                                }
                                if (focusY >= halfH) {
                                    if (focusY > mapHeight * 12 - halfH) {
                                        focusY = mapHeight * 12 - halfH;
                                    }
                                } else {
                                    focusY = halfH;
                                }
                                // follow 1 eases cameraX/Y toward the clamped focus; with follow 0
                                // and a mode other than 2 the view takes the clamped focus
                                // directly.
                                int follow = 0;
                                if (!freeCamera) {
                                    if (cameraMode == 0) {
                                        follow = 1;
                                    }
                                    if (cameraMode == 2) {
                                        // A settled camera in mode 2 stays put while at its focus.
                                        // Otherwise it counts down the idle time and follows only
                                        // when the active player's centre is more than 40 pixels
                                        // away (1600 is 40 squared) or the time runs out.
                                        if (cameraSettled) {
                                            if (clampedX == cameraX >> 8 && focusY == cameraY >> 8) {
                                                viewChanged = 0;
                                                cameraIdleTimer = 5000;
                                                break camera;
                                            }
                                            cameraIdleTimer -= camStep;
                                            if (cameraIdleTimer > 0) {
                                                int offX = (cameraX >> 8) - playerCenterX[activeSide];
                                                int offY = (cameraY >> 8) - playerCenterY[activeSide];
                                                if (offX * offX + offY * offY > 1600) {
                                                    follow = 1;
                                                    cameraSettled = false;
                                                }
                                            } else {
                                                cameraSettled = false;
                                                follow = 1;
                                            }
                                        } else {
                                            follow = 1;
                                        }
                                        if (follow == 0) {
                                            viewChanged = 0;
                                            break camera;
                                        }
                                    }
                                } else {
                                    follow = 1;
                                }
                                if (follow == 1) {
                                    int dist = 0;
                                    int startCamX = cameraX;
                                    // The offsets to the focus are kept in 1/16 pixel.
                                    int vx = clampedX - (startCamX >> 8) << 4;
                                    int startCamY = cameraY;
                                    int vy = focusY - (startCamY >> 8) << 4;
                                    int rem = vx * vx + vy * vy;
                                    int shift = 15;
                                    int bit = 32768;
                                    // Integer square root of the squared distance
                                    do {
                                        // Each pass tests the next result bit from 32768 down, so
                                        // 16 passes give floor(sqrt) up to 65535: vx 48 and vy 64
                                        // give rem 6400 and dist 80.
                                        int curShift = shift;
                                        shift = curShift - 1;
                                        int trial = (dist << 1) + bit << curShift;
                                        if (rem >= trial) {
                                            dist += bit;
                                            rem -= trial;
                                        }
                                        bit >>= 1;
                                    } while (bit != 0);
                                    // dist stays at least 1 so the division below never divides by
                                    // zero when the camera is on its focus.
                                    if (dist < 1) {
                                        dist = 1;
                                    }
                                    // vx / dist is the unit direction, so the camera moves 20 *
                                    // camStep in 1/256 pixel: delta 50 gives 1000, about 4 pixels.
                                    int newCamX = vx * camStep * 20 / dist + startCamX;
                                    int newCamY = vy * camStep * 20 / dist + startCamY;
                                    // A step past the focus on either axis stops on the focus
                                    // instead.
                                    if (vx < 0 && newCamX >> 8 < clampedX) {
                                        newCamX = clampedX << 8;
                                    } else if (vx > 0 && newCamX >> 8 > clampedX) {
                                        newCamX = clampedX << 8;
                                    }
                                    if (vy < 0 && newCamY >> 8 < focusY) {
                                        newCamY = focusY << 8;
                                    } else if (vy > 0 && newCamY >> 8 > focusY) {
                                        newCamY = focusY << 8;
                                    }
                                    // Arrival is judged on the camera position before this step,
                                    // so cameraSettled is set on the update after the camera
                                    // reaches its focus.
                                    if (clampedX == cameraX >> 8 && focusY == cameraY >> 8) {
                                        cameraSettled = true;
                                        cameraIdleTimer = 5000;
                                    }
                                    // From here on the view uses the eased camera point rather
                                    // than the focus.
                                    focusY = newCamY >> 8;
                                    cameraX = newCamX;
                                    cameraY = newCamY;
                                    clampedX = newCamX >> 8;
                                }
                                // A map narrower or shorter than the view is centred on that axis
                                // instead.
                                if (mapWidth * 12 < halfW << 1) {
                                    viewPosition[0] = mapWidth * 12 >> 1;
                                } else {
                                    viewPosition[0] = clampedX;
                                }
                                if (mapHeight * 12 >= halfH << 1) {
                                    viewPosition[1] = focusY;
                                } else {
                                    viewPosition[1] = mapHeight * 12 >> 1;
                                }
                                if (viewPosition[0] == viewPosition[2] && viewPosition[1] == viewPosition[3]) {
                                    viewChanged = 0;
                                } else {
                                    viewChanged = 1;
                                }
                            } else {
                                viewChanged = 0;
                            }
                        }
                        // Only the strips brought into view are invalidated: moving right by 4
                        // pixels covers the 4 columns from fromX + viewWidth / 2 to toX +
                        // viewWidth / 2 - 1 over the new vertical span, and vertical moves do the
                        // same with rows.
                        if (viewChanged == 1) {
                            int fromX = viewPosition[2];
                            int fromY = viewPosition[3];
                            int toX = viewPosition[0];
                            int toY = viewPosition[1];
                            viewMoved = true;
                            if (toX >= fromX) {
                                if (toX > fromX) {
                                    int left = fromX + (viewWidth >> 1);
                                    int right = toX + (viewWidth >> 1) - 1;
                                    invalidateRegion(left, toY - (viewHeight >> 1), right, toY + (viewHeight >> 1) - 1);
                                }
                            } else {
                                int left = toX - (viewWidth >> 1);
                                int right = fromX - (viewWidth >> 1) - 1;
                                invalidateRegion(left, toY - (viewHeight >> 1), right, toY + (viewHeight >> 1) - 1);
                            }
                            if (toY >= fromY) {
                                if (toY > fromY) {
                                    int left = toX - (viewWidth >> 1);
                                    int right = toX + (viewWidth >> 1) - 1;
                                    invalidateRegion(left, fromY + (viewHeight >> 1), right, toY + (viewHeight >> 1) - 1);
                                }
                            } else {
                                int left = toX - (viewWidth >> 1);
                                int right = toX + (viewWidth >> 1) - 1;
                                invalidateRegion(left, toY - (viewHeight >> 1), right, fromY - (viewHeight >> 1) - 1);
                            }
                        }
                        // Acts only while the active side stands still: pick up a resting unit on
                        // its tile, else take an item if none is held, else show hint 71 if
                        // another item lies here, else drop the held item. A side already holding
                        // a unit throws it instead.
                        if (actionRequested[activeSide]) {
                            action: {
                                if (!playerMoving[activeSide]) {
                                    byte unit = heldUnit[activeSide];
                                    if (unit < 0) {
                                        byte px = playerTileX[activeSide];
                                        byte py = playerTileY[activeSide];
                                        for (int u = 0; u < unitCount; u++) {
                                            // A unit held by either side is skipped, so the two
                                            // sides never share a unit.
                                            if (unitStates[u] == 0 && u != heldUnit[0] && u != heldUnit[1]) {
                                                int ux = buildingX[u] / 12 >> 8;
                                                int uy = buildingY[u] / 12 >> 8;
                                                if (ux == px && uy == py) {
                                                    unitStates[u] = 1;
                                                    heldUnit[activeSide] = (byte) u;
                                                    flashTimer = 1;
                                                    break action;
                                                }
                                            }
                                        }
                                        if (heldItem[activeSide] < 0) {
                                            byte hereX = playerTileX[activeSide];
                                            byte hereY = playerTileY[activeSide];
                                            byte current = heldItem[activeSide];
                                            for (int item = 0; item < itemCount; item++) {
                                                // Items held by either side are skipped; only kinds
                                                // 0, 3 and 4 can be taken.
                                                if (heldItem[1] != item && heldItem[0] != item) {
                                                    byte kind = itemData[6][item];
                                                    if (itemData[0][item] == hereY && itemData[1][item] == hereX && item != current
                                                            && (kind == 3 || kind == 4 || kind == 0)) {
                                                        heldItem[activeSide] = (byte) item;
                                                        flashTimer = 1;
                                                        // The first pickup sets field 5, except for kind 3,
                                                        // and kinds 0 and 4 turn to the carrier's facing;
                                                        // either change sets the changed mark and
                                                        // itemsChanged.
                                                        if (itemData[5][item] == 0 && kind != 3) {
                                                            itemData[5][item] = 1;
                                                            itemData[7][item] = 1;
                                                            itemsChanged = true;
                                                        }
                                                        if (itemData[4][item] != unitFacing[activeSide] && (kind == 0 || kind == 4)) {
                                                            itemData[4][item] = unitFacing[activeSide];
                                                            itemData[7][item] = 1;
                                                            itemsChanged = true;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        } else if (findItemAt(-1, px, py) >= 0) {
                                            if (hintShownCount < 3) {
                                                showMessage(71, null, -1);
                                                hintShownCount++;
                                            }
                                        } else {
                                            heldItem[activeSide] = -1;
                                            flashTimer = 1;
                                        }
                                    } else {
                                        // A throw starts the unit sliding from the carrier's tile
                                        // in the carrier's facing with frame, phase and time
                                        // restarted; that tile becomes its home tile.
                                        unitStates[unit] = 2;
                                        bufferBytes[unit] = unitFacing[activeSide];
                                        entityX[unit] = playerTileX[activeSide];
                                        entityY[unit] = playerTileY[activeSide];
                                        buildingX[unit] = entityX[unit] * 12 << 8;
                                        buildingY[unit] = entityY[unit] * 12 << 8;
                                        unitFrame[unit] = 0;
                                        unitPhase[unit] = 0;
                                        ammoInts[unit] = 0;
                                        heldUnit[activeSide] = -1;
                                        flashTimer = 1;
                                    }
                                }
                            }
                            // The request is used up even when nothing could be done, as while
                            // stepping.
                            actionRequested[activeSide] = false;
                        }
                        if (!skipFrame) {
                            // Eight critter slots; state 0 marks an empty slot.
                            for (int c = 0; c < 8; c++) {
                                byte state = critterStates[c];
                                if (state != 0) {
                                    int occupants = occupantAt((critterX[c] >> 8) / 12, (critterY[c] >> 8) / 12);
                                    // A critter not yet in state 3 with someone on its tile loses
                                    // scare time; after 1000 of it, it enters state 3 and
                                    // scaredCount grows.
                                    if (state != 3) {
                                        if (occupants > 0) {
                                            critterScareTimers[c] -= delta;
                                            if (critterScareTimers[c] <= 0) {
                                                critterStates[c] = 3;
                                                state = 3;
                                                critterTimers[c] = 0;
                                                scaredCount++;
                                            }
                                        } else {
                                            critterScareTimers[c] = 1000;
                                        }
                                    }
                                    // In states 1 and 4 an occupied tile makes the critter choose
                                    // a new target.
                                    if ((state == 1 || state == 4) && occupants > 0) {
                                        pickCritterTarget(c);
                                    }
                                    // State 4 rolls what comes next: 10 in 100 empties the slot;
                                    // of the rest, 70 in 100 wait 1500 to 2999 in state 1 and the
                                    // others choose a new target.
                                    if (critterStates[c] == 4) {
                                        if ((nextRandom() >>> 1) % 100 >= 10) {
                                            if ((nextRandom() >>> 1) % 100 < 70) {
                                                critterStates[c] = 1;
                                                critterTimers[c] = (nextRandom() >>> 1) % 1500 + 1500;
                                            } else {
                                                pickCritterTarget(c);
                                            }
                                        } else {
                                            critterStates[c] = 0;
                                        }
                                    }
                                    critterAnimTime[c] += delta;
                                    switch (critterStates[c]) {
                                        case 1:
                                            critterTimers[c] -= delta;
                                            if (critterTimers[c] <= 0) {
                                                critterStates[c] = 4;
                                            }
                                            break;
                                        case 2:
                                            {
                                                // State 2 walks one axis at a time, x first, facing
                                                // its direction, at one tile per 200: delta 50 moves
                                                // 768, so 4 updates per tile.
                                                int dy = 0;
                                                int dx = 0;
                                                if (critterTargetX[c] <= critterTileX[c]) {
                                                    if (critterTargetX[c] >= critterTileX[c]) {
                                                        if (critterTargetY[c] <= critterTileY[c]) {
                                                            if (critterTargetY[c] < critterTileY[c]) {
                                                                dy = -1;
                                                                critterFacing[c] = 4;
                                                            }
                                                        } else {
                                                            critterFacing[c] = 2;
                                                            dy = 1;
                                                        }
                                                    } else {
                                                        dx = -1;
                                                        critterFacing[c] = 3;
                                                    }
                                                } else {
                                                    critterFacing[c] = 1;
                                                    dx = 1;
                                                }
                                                int moveX = (dx * 12 << 8) * delta / 200;
                                                int moveY = (dy * 12 << 8) * delta / 200;
                                                int nextX = critterX[c] + moveX;
                                                int nextY = critterY[c] + moveY;
                                                int goalX = critterTargetX[c] * 12 << 8;
                                                int goalY = critterTargetY[c] * 12 << 8;
                                                // Reaching or passing the target tile on both axes
                                                // snaps onto it and returns to state 4.
                                                if ((critterX[c] <= goalX && nextX >= goalX || critterX[c] >= goalX && nextX <= goalX)
                                                        && (critterY[c] <= goalY && nextY >= goalY || critterY[c] >= goalY && nextY <= goalY)) {
                                                    critterX[c] = goalX;
                                                    critterY[c] = goalY;
                                                    critterStates[c] = 4;
                                                    break;
                                                }
                                                critterX[c] = nextX;
                                                critterY[c] = nextY;
                                                break;
                                            }
                                        // State 3 empties the slot once its time reaches 1000.
                                        case 3:
                                            critterTimers[c] += delta;
                                            if (critterTimers[c] >= 1000) {
                                                critterStates[c] = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // Each time frameTick crosses a multiple of 1000, except on level 13,
                            // one random cell is tried. A creature with a random facing of 1 to 4
                            // appears there only if nobody stands on it, its tile value is under 8
                            // and it holds no object.
                            if (frameTick / 1000 != (frameTick - delta) / 1000 && currentLevel != 13
                                    && (nextRandom() >>> 1) % 40 < 40) {
                                byte spawnX = (byte) ((nextRandom() >>> 1) % mapWidth);
                                byte spawnY = (byte) ((nextRandom() >>> 1) % mapHeight);
                                if (occupantAt((int) spawnX, (int) spawnY) == 0 && tileAt(spawnX, spawnY) < 8
                                        && objectAt(spawnX, spawnY) < 0) {
                                    spawnCreature(spawnX, spawnY, (byte) ((nextRandom() >>> 1) % 4 + 1), (byte) 0);
                                }
                            }
                        }
                        // Each pass of the loop runs one instruction of the top script;
                        // rerunScript asks for another pass in the same update.
                        if (messageCount <= 0 && !scriptsBlocked && scriptsEnabled) {
                            rerunScript = true;
                            scriptLoop: while (rerunScript) {
                                rerunScript = false;
                                if (scriptDepth != 0) {
                                    short offset = scriptOffsets[scriptDepth - 1];
                                    int scriptIndex = scriptStack[scriptDepth - 1] & 0xff;
                                    byte stepCount = scriptSteps[scriptDepth - 1];
                                    // Pops every level whose step count has reached its
                                    // instruction count. An exact end applies the rule for staying
                                    // active and records 0x80 scripts as a persistent change; a
                                    // count above it, as opcode 28 makes, pops without either.
                                    for (; stepCount >= scripts[scriptIndex][6]; scriptIndex = scriptStack[scriptDepth - 1] & 0xff,
                                            stepCount = scriptSteps[scriptDepth - 1]) {
                                        if (stepCount == scripts[scriptIndex][6]) {
                                            byte scriptFlags = scripts[scriptIndex][4];
                                            if ((scriptFlags & 1) == 0 || (scriptFlags & ~0x7f) != 0) {
                                                scripts[scriptIndex][4] &= ~2;
                                            }
                                            if ((scriptFlags & ~0x7f) != 0) {
                                                recordPersistentChange((byte) 1, scriptIndex, (byte) currentLevel, (byte) 0, (byte) 0);
                                            }
                                        }
                                        scriptDepth--;
                                        // An emptied stack ends the pass; rerunScript is false at
                                        // this point, so the loop exits.
                                        if (scriptDepth == 0) {
                                            continue scriptLoop;
                                        }
                                        offset = scriptOffsets[scriptDepth - 1];
                                    }
                                    // offset points at the opcode and pos at its first argument;
                                    // next becomes the offset of the following instruction.
                                    byte opcode = scripts[scriptIndex][offset];
                                    short pos = (short) (offset + 1);
                                    short next;
                                    execute: {
                                        switch (opcode) {
                                            case 0:
                                            case 10:
                                            case 16:
                                            case 19:
                                            case 26:
                                                // These opcodes only skip their argument bytes.
                                                next = (short) (pos + opcodeArgLengths[opcode]);
                                                break;
                                            case 1:
                                                {
                                                    // Opcode 1: a text id and a big-endian 16-bit value,
                                                    // with 0xFFFF meaning none. If the next instruction
                                                    // is also opcode 1 it runs in this update too, so a
                                                    // chain of texts is queued at once.
                                                    int textId = scripts[scriptIndex][pos] & 0xff;
                                                    short pos1 = (short) (pos + 1);
                                                    int high = (scripts[scriptIndex][pos1] & 0xff) << 8;
                                                    byte[] data = scripts[scriptIndex];
                                                    short pos2 = (short) (pos1 + 1);
                                                    next = (short) (pos2 + 1);
                                                    int value = high | data[pos2] & 0xff;
                                                    if (value == 65535) {
                                                        value = -1;
                                                    }
                                                    showMessage(textId, null, value);
                                                    if (next < scripts[scriptIndex].length && scripts[scriptIndex][next] == 1) {
                                                        rerunScript = true;
                                                    }
                                                    break;
                                                }
                                            case 2:
                                                {
                                                    // Sets the owning side's unitLives back to maxEnergy.
                                                    byte owner = scriptPlayers[scriptDepth - 1];
                                                    unitLives[owner] = maxEnergy;
                                                    flashTimer = 1;
                                                    next = pos;
                                                    break;
                                                }
                                            case 3:
                                                {
                                                    // Opcode 3: one byte, and the level is that byte
                                                    // plus 3; the script stops being active and the
                                                    // change waits until the end of the play step.
                                                    next = (short) (pos + 1);
                                                    byte level = (byte) (scripts[scriptIndex][pos] + 3);
                                                    scripts[scriptIndex][4] &= ~2;
                                                    levelChangePending = true;
                                                    nextLevel = level;
                                                    break;
                                                }
                                            case 4:
                                                {
                                                    // Opcode 4: a shown flag and a side; sets or clears
                                                    // that side's cellUsed and drops all input.
                                                    byte visible = scripts[scriptIndex][pos];
                                                    byte[] data = scripts[scriptIndex];
                                                    short pos1 = (short) (pos + 1);
                                                    next = (short) (pos1 + 1);
                                                    byte player = data[pos1];
                                                    if (visible != 0) {
                                                        cellUsed[player] = true;
                                                    } else {
                                                        cellUsed[player] = false;
                                                    }
                                                    inputBits = 0;
                                                    break;
                                                }
                                            case 5:
                                                {
                                                    // Opcode 5: direction, count, side. Apart from the
                                                    // swap request, direction and count are stored
                                                    // first. A direction below 5 with count 0 or less
                                                    // only turns the side, turning a carried item of
                                                    // kind 0 or 4 with it. Direction 5 with count 0
                                                    // requests an action, and any other direction starts
                                                    // a forced move.
                                                    byte direction = scripts[scriptIndex][pos];
                                                    byte[] data = scripts[scriptIndex];
                                                    short pos1 = (short) (pos + 1);
                                                    byte count = data[pos1];
                                                    short pos2 = (short) (pos1 + 1);
                                                    byte player = scripts[scriptIndex][pos2];
                                                    next = (short) (pos2 + 1);
                                                    inputBits = 0;
                                                    if (direction == 5 && count == 1) {
                                                        keyFlag = true;
                                                        break;
                                                    }
                                                    forcedDirection[player] = direction;
                                                    forcedSteps[player] = count;
                                                    if (direction < 5 && count <= 0) {
                                                        unitFacing[player] = direction;
                                                        if (heldItem[player] >= 0
                                                                && (itemData[6][heldItem[player]] == 0 || itemData[6][heldItem[player]] == 4)) {
                                                            itemData[7][heldItem[player]] = 1;
                                                            itemsChanged = true;
                                                            itemData[4][heldItem[player]] = direction;
                                                        }
                                                        break;
                                                    }
                                                    if (direction == 5) {
                                                        if (count == 0) {
                                                            actionRequested[player] = true;
                                                        }
                                                        flashTimer = 1;
                                                        break;
                                                    }
                                                    forcedMove[player] = true;
                                                    break;
                                                }
                                            case 6:
                                                {
                                                    // Opcode 6: x, y, mode and tile. Mode bit 0x80
                                                    // records a persistent change with the low six bits
                                                    // of mode, and the 0x40 bit of mode as it then
                                                    // stands picks overlayTiles over groundTiles.
                                                    byte x = scripts[scriptIndex][pos];
                                                    short pos1 = (short) (pos + 1);
                                                    byte y = scripts[scriptIndex][pos1];
                                                    short pos2 = (short) (pos1 + 1);
                                                    byte mode = scripts[scriptIndex][pos2];
                                                    byte[] data = scripts[scriptIndex];
                                                    short pos3 = (short) (pos2 + 1);
                                                    next = (short) (pos3 + 1);
                                                    byte tile = data[pos3];
                                                    if ((mode & 0x80) != 0) {
                                                        mode &= 0x3f;
                                                        recordPersistentChange((byte) 2, tile, mode, x, y);
                                                    }
                                                    if ((mode & 0x40) == 0) {
                                                        groundTiles[y][x] = (byte) tile;
                                                    } else {
                                                        overlayTiles[y][x] = (byte) tile;
                                                    }
                                                    refreshTile(x, y);
                                                    break;
                                                }
                                            case 7:
                                                // Opcode 7 empties the whole stack; the labelled
                                                // break skips the step count and no offset is
                                                // stored.
                                                scriptDepth = 0;
                                                next = 0;
                                                break execute;
                                            case 8:
                                                // Opcode 8: one byte of dialog index; the current
                                                // level is kept to come back to and screen 32 opens
                                                // in state 3.
                                                next = (short) (pos + 1);
                                                dialogIndex = scripts[scriptIndex][pos];
                                                dialogReturnLevel = currentLevel;
                                                dialogStep = 0;
                                                dialogSpeaker = -1;
                                                switchScreen(32, (byte) 3);
                                                break;
                                            case 9:
                                                {
                                                    // Opcode 9: x, y, facing and one more byte, all
                                                    // passed to spawnCreature.
                                                    short pos1 = (short) (pos + 1);
                                                    short pos2 = (short) (pos1 + 1);
                                                    byte x = scripts[scriptIndex][pos];
                                                    byte y = scripts[scriptIndex][pos1];
                                                    byte facing = scripts[scriptIndex][pos2];
                                                    byte[] data = scripts[scriptIndex];
                                                    short pos3 = (short) (pos2 + 1);
                                                    next = (short) (pos3 + 1);
                                                    spawnCreature(x, y, facing, data[pos3]);
                                                    break;
                                                }
                                            case 11:
                                                {
                                                    // Opcode 11: item, a persistence byte and a value.
                                                    // Only bit 0x80 of the middle byte is kept and
                                                    // merged with currentLevel, so a recorded change is
                                                    // tied to the current level.
                                                    short pos1 = (short) (pos + 1);
                                                    byte item = scripts[scriptIndex][pos];
                                                    byte change = (byte) ((byte) (scripts[scriptIndex][pos1] & 0x80) | currentLevel);
                                                    byte[] data = scripts[scriptIndex];
                                                    short pos2 = (short) (pos1 + 1);
                                                    next = (short) (pos2 + 1);
                                                    byte value = data[pos2];
                                                    if ((change & 0x80) != 0) {
                                                        recordPersistentChange((byte) 3, item, (byte) (change & 0x7f), value, (byte) 0);
                                                    }
                                                    setItemValue(item, value);
                                                    break;
                                                }
                                            case 12:
                                                {
                                                    // Opcode 12 swaps: the item takes the script's value
                                                    // and the script keeps the item's old value, so the
                                                    // next run switches it back. The switch state
                                                    // follows the new value, and one more argument byte
                                                    // is skipped.
                                                    byte item = scripts[scriptIndex][pos];
                                                    short pos1 = (short) (pos + 1);
                                                    byte value = scripts[scriptIndex][pos1];
                                                    scripts[scriptIndex][pos1] = itemData[2][item];
                                                    setItemValue(item, value);
                                                    refreshTile(scripts[scriptIndex][0], scripts[scriptIndex][1]);
                                                    if (value <= 0) {
                                                        switchPressed[scriptIndex] = false;
                                                    } else {
                                                        switchPressed[scriptIndex] = true;
                                                    }
                                                    next = (short) (pos1 + 2);
                                                    break;
                                                }
                                            case 13:
                                                {
                                                    // Opcode 13 sets flag 2 of another script, which the
                                                    // timed and switch checks require, with an optional
                                                    // record of kind 0.
                                                    int target = scripts[scriptIndex][pos] & 0xff;
                                                    byte[] data = scripts[scriptIndex];
                                                    short pos1 = (short) (pos + 1);
                                                    next = (short) (pos1 + 1);
                                                    byte change = (byte) ((byte) (data[pos1] & 0x80) | currentLevel);
                                                    if ((change & 0x80) != 0) {
                                                        recordPersistentChange((byte) 0, target, (byte) (change & 0x7f), (byte) 0, (byte) 0);
                                                    }
                                                    scripts[target][4] |= 2;
                                                    break;
                                                }
                                            case 14:
                                                {
                                                    // Opcode 14 clears flag 2 instead, recorded as kind
                                                    // 1 like the normal end of a 0x80 script.
                                                    int target = scripts[scriptIndex][pos] & 0xff;
                                                    byte[] data = scripts[scriptIndex];
                                                    short pos1 = (short) (pos + 1);
                                                    next = (short) (pos1 + 1);
                                                    byte change = (byte) ((byte) (data[pos1] & 0x80) | currentLevel);
                                                    if ((change & 0x80) != 0) {
                                                        recordPersistentChange((byte) 1, target, (byte) (change & 0x7f), (byte) 0, (byte) 0);
                                                    }
                                                    scripts[target][4] &= ~2;
                                                    break;
                                                }
                                            case 15:
                                                {
                                                    // Opcode 15 calls another script. The caller's
                                                    // return offset and step are saved first, because
                                                    // the labelled break skips the shared step
                                                    // increment. Byte 5 bit 1 of the target picks start
                                                    // mode 0, otherwise 1, and next of 7 is stored at
                                                    // whichever level is on top after runScript.
                                                    byte target = scripts[scriptIndex][pos];
                                                    scriptOffsets[scriptDepth - 1] = (short) (pos + 1);
                                                    scriptSteps[scriptDepth - 1]++;
                                                    int startMode;
                                                    if ((scripts[target][5] & 1) != 0) {
                                                        startMode = 0;
                                                    } else {
                                                        startMode = 1;
                                                    }
                                                    next = 7;
                                                    runScript(target, (byte) startMode);
                                                    break execute;
                                                }
                                            case 17:
                                                // Opcode 17, no arguments: in a side level with a
                                                // return level it leaves back to that level;
                                                // otherwise it fires event 33.
                                                if (inSideLevel == 1 && returnLevel >= 0) {
                                                    next = pos;
                                                    inSideLevel = 0;
                                                    switchScreen(returnLevel, (byte) 1);
                                                    break;
                                                }
                                                triggerEvent(33);
                                                next = pos;
                                                break;
                                            case 18:
                                                {
                                                    // Opcode 18: mode and side. Mode 0 hides the
                                                    // indicator, mode 1 reads x, y and direction and
                                                    // fixes it there, and any other mode reads one byte
                                                    // into indicatorX and lets it follow.
                                                    byte mode = scripts[scriptIndex][pos];
                                                    byte[] data = scripts[scriptIndex];
                                                    short pos1 = (short) (pos + 1);
                                                    short pos2 = (short) (pos1 + 1);
                                                    byte player = data[pos1];
                                                    indicatorVisible[player] = true;
                                                    if (mode != 0) {
                                                        if (mode == 1) {
                                                            short pos3 = (short) (pos2 + 1);
                                                            short pos4 = (short) (pos3 + 1);
                                                            indicatorX[player] = scripts[scriptIndex][pos2];
                                                            indicatorY[player] = scripts[scriptIndex][pos3];
                                                            indicatorDir[player] = scripts[scriptIndex][pos4];
                                                            indicatorFollows[player] = false;
                                                            next = (short) (pos4 + 1);
                                                            break;
                                                        }
                                                        next = (short) (pos2 + 1);
                                                        indicatorX[player] = scripts[scriptIndex][pos2];
                                                        indicatorFollows[player] = true;
                                                        break;
                                                    }
                                                    next = pos2;
                                                    indicatorVisible[player] = false;
                                                    break;
                                                }
                                            case 20:
                                                next = (short) (pos + 1);
                                                // Opcode 20: 0 starts the computed endings at dialog
                                                // 8, while 3 and 10 call finishGame with false and
                                                // true.
                                                switch (scripts[scriptIndex][pos]) {
                                                    case 0:
                                                        dialogIndex = 8;
                                                        dialogStep = 0;
                                                        dialogSpeaker = -1;
                                                        switchScreen(32, (byte) 3);
                                                        break;
                                                    case 3:
                                                        finishGame(false);
                                                        break;
                                                    case 10:
                                                        finishGame(true);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 21:
                                                next = (short) (pos + 1);
                                                if (scripts[scriptIndex][pos] != 0) {
                                                    ammoFlag = true;
                                                    break;
                                                }
                                                ammoFlag = false;
                                                break;
                                            case 22:
                                                {
                                                    // Opcode 22: a target of 0 or more turns following
                                                    // on for it; a negative one turns following off.
                                                    byte target = scripts[scriptIndex][pos];
                                                    next = (short) (pos + 1);
                                                    if (target >= 0) {
                                                        setFollowTarget(target, true);
                                                        break;
                                                    }
                                                    setFollowTarget(-1, false);
                                                    break;
                                                }
                                            case 23:
                                                next = (short) (pos + 1);
                                                cameraMode = scripts[scriptIndex][pos];
                                                break;
                                            case 24:
                                                {
                                                    // Opcode 24: a focus mode and a scripted point read
                                                    // as signed bytes.
                                                    cameraFocus = scripts[scriptIndex][pos];
                                                    short pos1 = (short) (pos + 1);
                                                    cameraTargetX = scripts[scriptIndex][pos1];
                                                    byte[] data = scripts[scriptIndex];
                                                    short pos2 = (short) (pos1 + 1);
                                                    next = (short) (pos2 + 1);
                                                    cameraTargetY = data[pos2];
                                                    break;
                                                }
                                            case 25:
                                                next = (short) (pos + 1);
                                                if (scripts[scriptIndex][pos] != 0) {
                                                    cinemaBars = true;
                                                    break;
                                                }
                                                cinemaBars = false;
                                                break;
                                            case 27:
                                                {
                                                    // Opcode 27 has seven argument bytes: a text id with
                                                    // a 16-bit value, two more text ids and two
                                                    // parameters. The entry goes in at messageCount,
                                                    // which grows only while a slot remains, so with the
                                                    // queue full each new entry replaces the last slot.
                                                    short pos1 = (short) (pos + 1);
                                                    int textId = scripts[scriptIndex][pos] & 0xff;
                                                    int high = (scripts[scriptIndex][pos1] & 0xff) << 8;
                                                    byte[] data = scripts[scriptIndex];
                                                    short pos2 = (short) (pos1 + 1);
                                                    short pos3 = (short) (pos2 + 1);
                                                    int value = high | data[pos2] & 0xff;
                                                    if (value == 65535) {
                                                        value = -1;
                                                    }
                                                    Menu[] lines = new Menu[3];
                                                    String text = Menu.getText(textId);
                                                    if (value < 0) {
                                                        lines[0] = new Menu(text, Component.screenWidth - 16, 2);
                                                    } else {
                                                        lines[0] = new Menu(text, Component.screenWidth - 16, 2, value);
                                                    }
                                                    short pos4 = (short) (pos3 + 1);
                                                    String secondText = Menu.getText(scripts[scriptIndex][pos3] & 0xff);
                                                    lines[1] = new Menu(secondText, Component.screenWidth - 16, 2);
                                                    String thirdText = Menu.getText(scripts[scriptIndex][pos4] & 0xff);
                                                    lines[2] = new Menu(thirdText, Component.screenWidth - 16, 2);
                                                    messageQueue[messageCount] = lines;
                                                    short pos5 = (short) (pos4 + 1);
                                                    messageParams[messageCount << 1] = scripts[scriptIndex][pos5];
                                                    byte[] params = messageParams;
                                                    int paramIndex = (messageCount << 1) + 1;
                                                    byte[] source = scripts[scriptIndex];
                                                    short pos6 = (short) (pos5 + 1);
                                                    next = (short) (pos6 + 1);
                                                    params[paramIndex] = source[pos6];
                                                    messageOwners[messageCount] = scriptPlayers[scriptDepth - 1];
                                                    if (messageCount < messageQueue.length - 1) {
                                                        messageCount++;
                                                    }
                                                    break;
                                                }
                                            case 28:
                                                next = (short) (pos + 1);
                                                // Opcode 28: a percent chance to go on. The roll
                                                // runs 0 to 100 and the script ends when the byte is
                                                // below it, so 50 goes on for rolls 0 to 50. A step
                                                // count of 100 ends scripts with fewer instructions
                                                // through the pop loop without normal-end handling.
                                                if (scripts[scriptIndex][pos] < (nextRandom() >>> 1) % 101) {
                                                    scriptSteps[scriptDepth - 1] = 100;
                                                    break execute;
                                                }
                                                break;
                                            case 29:
                                                {
                                                    // Opcode 29: a find of kind 0 to 4, each with its
                                                    // own counter and message; kinds 2 to 4 also count
                                                    // as secrets. The byte is then set to -1 so a later
                                                    // run finds nothing, items are recounted and the
                                                    // script's tile is refreshed.
                                                    int messageId = -1;
                                                    byte kind = scripts[scriptIndex][pos];
                                                    switch (kind) {
                                                        case 0:
                                                            messageId = 101;
                                                            findCount++;
                                                            break;
                                                        case 1:
                                                            specialFindCount++;
                                                            levelFlags[currentLevel] &= ~0x20;
                                                            messageId = 81;
                                                            break;
                                                        case 2:
                                                            messageId = 75;
                                                            bonusItem2Found = 1;
                                                            break;
                                                        case 3:
                                                            bonusItem3Found = 1;
                                                            messageId = 75;
                                                            break;
                                                        case 4:
                                                            messageId = 75;
                                                            bonusItem4Found = 1;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    if (messageId == 75) {
                                                        secretCount++;
                                                        levelFlags[currentLevel] &= ~0x40;
                                                    }
                                                    if (messageId >= 0) {
                                                        showMessage(messageId, null, pickupMessageValues[kind]);
                                                    }
                                                    scripts[scriptIndex][pos] = -1;
                                                    recountItems();
                                                    next = (short) (pos + 1);
                                                    refreshTile(scripts[scriptIndex][0], scripts[scriptIndex][1]);
                                                    break;
                                                }
                                            case 30:
                                                {
                                                    // Opcode 30: a text id and a big-endian 16-bit
                                                    // display time for the timed message, which counts
                                                    // down on each play update.
                                                    int textId = scripts[scriptIndex][pos] & 0xff;
                                                    short pos1 = (short) (pos + 1);
                                                    int high = (scripts[scriptIndex][pos1] & 0xff) << 8;
                                                    byte[] data = scripts[scriptIndex];
                                                    short pos2 = (short) (pos1 + 1);
                                                    next = (short) (pos2 + 1);
                                                    timedMessageTime = high | data[pos2] & 0xff;
                                                    timedMessage = new Menu(Menu.getText(textId), Component.screenWidth - 16, 2);
                                                    break;
                                                }
                                            case 32:
                                                {
                                                    next = (short) (pos + 1);
                                                    // Opcode 32: 0 and 1 clear buttonDown for side 0 and
                                                    // side 1; 2 and 3 set it.
                                                    byte command = scripts[scriptIndex][pos];
                                                    if (command != 0) {
                                                        if (command != 1) {
                                                            if (command != 2) {
                                                                if (command == 3) {
                                                                    buttonDown[1] = true;
                                                                }
                                                                break;
                                                            }
                                                            buttonDown[0] = true;
                                                            break;
                                                        }
                                                        buttonDown[1] = false;
                                                        break;
                                                    }
                                                    buttonDown[0] = false;
                                                    break;
                                                }
                                            default:
                                                // An unknown opcode takes no arguments and still
                                                // counts as a step.
                                                next = pos;
                                                break;
                                        }
                                        // Every completed instruction counts one step toward its
                                        // script's instruction count.
                                        scriptSteps[scriptDepth - 1]++;
                                    }
                                    // Skipped when the instruction emptied the stack.
                                    if (scriptDepth > 0) {
                                        scriptOffsets[scriptDepth - 1] = next;
                                    }
                                }
                            }
                        }
                        if (!skipFrame) {
                            if (messageCount <= 0 && 0 == 1) {
                                Menu.running = false;
                                Menu.sendEvent(13, (Object) null);
                            }
                            if (transitionActive) {
                                if (transitionReverse) {
                                    flashTimer = 1;
                                }
                                // The eight pieces share one speed; a forward run ends when the
                                // last piece reaches twice the span, a reverse run when the first
                                // piece goes below 0.
                                for (int piece = 0; piece < 8; piece++) {
                                    if (!transitionReverse) {
                                        curtainX[piece] += delta * 1000 * transitionSpeedX / 100;
                                        curtainY[piece] += delta * 1000 * transitionSpeedY / 100;
                                    } else {
                                        curtainX[piece] -= delta * 1000 * transitionSpeedX / 100;
                                        curtainY[piece] -= delta * 1000 * transitionSpeedY / 100;
                                    }
                                }
                                if (curtainX[7] >= transitionSpan * 2 * 1000 && !transitionReverse
                                        || curtainX[0] < 0 && transitionReverse) {
                                    scriptsBlocked = false;
                                    // On level 30 cellUsed is left as it was.
                                    if (currentLevel != 30) {
                                        cellUsed[activeSide] = true;
                                    }
                                    if (!transitionReverse) {
                                        transitionDone = true;
                                    }
                                    transitionActive = false;
                                    // If both sides still have unitLives above 0, the queued level
                                    // loads. Otherwise the run counts as a death, progress is
                                    // saved and event 12 ends play.
                                    if (unitLives[0] > 0 && unitLives[1] > 0) {
                                        if (queuedLevel >= 0) {
                                            levelLoadState = -1;
                                            inSideLevel = 0;
                                            switchScreen(queuedLevel, (byte) 4);
                                        }
                                    } else {
                                        deathCount++;
                                        saveProgress();
                                        Menu.running = false;
                                        Menu.sendEvent(12, (Object) null);
                                    }
                                }
                            }
                        }
                        // skipFrame lasts exactly one play update.
                        skipFrame = false;
                        updateAnimations();
                        // returnLevel is taken after leaveLevel and before switchScreen, so it
                        // holds the level being left.
                        if (levelChangePending) {
                            levelChangePending = false;
                            leaveLevel();
                            returnLevel = currentLevel;
                            switchScreen(nextLevel, (byte) 1);
                        }
                        // Each 500 of time removes one blink and keeps the remainder for the next.
                        if (blinkCount != 0) {
                            blinkTime += delta;
                            if (blinkTime >= 500) {
                                blinkTime -= 500;
                                blinkCount--;
                                if (blinkCount <= 0) {
                                    blinkCount = 0;
                                }
                            }
                            flashTimer = 1;
                        }
                        // During a swap the active side's offset starts at minus the
                        // source-to-target distance and its partner's at plus it, both shrinking
                        // linearly to 0 over 500: at 250 they are half of dx and dy.
                        if (hasNotice) {
                            flashTimer = 1;
                            switchTimer += delta;
                            if (switchTimer < 500) {
                                int dx = switchTargetX - switchSourceX;
                                int dy = switchTargetY - switchSourceY;
                                switchOffsetX = -dx * (500 - switchTimer) / 500;
                                switchOffsetY = -dy * (500 - switchTimer) / 500;
                                partnerOffsetX = dx * (500 - switchTimer) / 500;
                                partnerOffsetY = dy * (500 - switchTimer) / 500;
                            } else {
                                switchOffsetX = 0;
                                switchOffsetY = 0;
                                partnerOffsetX = 0;
                                partnerOffsetY = 0;
                                hasNotice = false;
                                switchTimer = 0;
                            }
                        }
                    } else if (animateWhilePaused) {
                        updateAnimations();
                    }
                    // Counts down even while ammoFlag pauses play.
                    timedMessageTime -= delta;
                    break;
                case 3:
                    // Dialog moves on only when the message queue is empty, one step per call.
                    if (messageCount <= 0) {
                        int textId = -1;
                        int advance = 0;
                        // Indices 8 to 11 are computed. Dialog 8 shows 189, then a text by
                        // specialFindCount (below 2 195, 2 194, 3 197, 4 or more 193), then moves
                        // on.
                        if (dialogIndex == 8) {
                            if (dialogStep != 0) {
                                if (dialogStep == 1) {
                                    if (specialFindCount >= 2) {
                                        if (specialFindCount >= 3) {
                                            if (specialFindCount >= 4) {
                                                textId = 193;
                                            } else {
                                                textId = 197;
                                            }
                                        } else {
                                            textId = 194;
                                        }
                                    } else {
                                        textId = 195;
                                    }
                                    dialogSpeaker = -1;
                                } else {
                                    advance = 1;
                                }
                            } else {
                                textId = 189;
                            }
                        }
                        // Dialog 9 picks by findCount: below 8 text 203, 8 to 14 191, 15 to 19
                        // 192, 20 or more 190; its next step moves on.
                        if (dialogIndex == 9) {
                            if (dialogStep == 0) {
                                if (findCount >= 8) {
                                    if (findCount >= 15) {
                                        if (findCount < 20) {
                                            textId = 192;
                                        } else {
                                            textId = 190;
                                        }
                                    } else {
                                        textId = 191;
                                    }
                                } else {
                                    textId = 203;
                                }
                                dialogSpeaker = -1;
                            } else {
                                advance = 1;
                            }
                        }
                        if (dialogIndex == 10) {
                            if (dialogStep != 0) {
                                advance = 1;
                            } else {
                                dialogSpeaker = -1;
                                textId = 198;
                            }
                        }
                        // Moving on reopens screen 32 with the next dialog index and step 0.
                        if (dialogIndex >= 8 && advance == 1) {
                            dialogSpeaker = -1;
                            dialogIndex++;
                            dialogStep = 0;
                            switchScreen(32, (byte) 3);
                            break;
                        }
                        // Dialog 11: steps 0 to 2 show 199, 200 and 201, step 3 shows 202 and 196,
                        // step 4 shows the summary, and any later step leaves through events 26
                        // and 13.
                        if (dialogIndex == 11) {
                            if (dialogStep != 0) {
                                if (dialogStep != 1) {
                                    if (dialogStep != 2) {
                                        if (dialogStep != 3) {
                                            if (dialogStep == 4) {
                                                int ratedLevels = 0;
                                                int rankSum = 0;
                                                for (int level = 0; level < levelOrder.length; level++) {
                                                    if (levelResults[level] >= 0) {
                                                        ratedLevels++;
                                                        rankSum += levelRank(level);
                                                    }
                                                }
                                                // The rank is the rounded mean of levelRank over
                                                // rated levels: ranks 1, 2 and 2 give (5 + 1) / 3 =
                                                // 2. It is capped at 5.
                                                int rank = (rankSum + (ratedLevels >> 1)) / ratedLevels;
                                                if (rank > 5) {
                                                    rank = 5;
                                                }
                                                // dataSize 3725000 gives 3725 seconds: 1h, 125 left,
                                                // so 2m and 5s.
                                                int seconds = dataSize / 1000;
                                                int hours = seconds / 3600;
                                                int rest = seconds - hours * 60 * 60;
                                                int minutes = rest / 60;
                                                String time = new StringBuffer().append(hours).append("h ").append(minutes)
                                                        .append("m ").append(rest - minutes * 60).append("s").toString();
                                                showMessage(84, new String[]{rankNames[rank], Menu.getText(rankTextIds[rank]), time,
                                                        new StringBuffer().append("").append(deathCount).toString(),
                                                        new StringBuffer().append("").append(scaredCount).toString()}, -1);
                                                showMessage(97, null, -1);
                                                // Each rank below 5 adds one more message, so rank 0
                                                // shows all five.
                                                if (rank < 5) {
                                                    showMessage(93, null, -1);
                                                }
                                                if (rank < 4) {
                                                    showMessage(94, null, -1);
                                                }
                                                if (rank < 3) {
                                                    showMessage(91, null, -1);
                                                }
                                                if (rank < 2) {
                                                    showMessage(92, null, -1);
                                                }
                                                if (rank < 1) {
                                                    showMessage(95, null, -1);
                                                }
                                            } else {
                                                Menu.running = false;
                                                currentLevel = 33;
                                                activeState = 0;
                                                pendingScreen = 4;
                                                levelLoadState = -1;
                                                Menu.sendEvent(26, (Object) null);
                                                Menu.sendEvent(13, (Object) null);
                                            }
                                        } else {
                                            dialogSpeaker = -1;
                                            showMessage(202, null, -1);
                                            showMessage(196, null, -1);
                                        }
                                    } else {
                                        textId = 201;
                                        dialogSpeaker = -1;
                                    }
                                } else {
                                    textId = 200;
                                    dialogSpeaker = -1;
                                }
                            } else {
                                dialogSpeaker = -1;
                                textId = 199;
                            }
                        }
                        // Each computed step shows its text, if any, and advances the step.
                        if (dialogIndex >= 8) {
                            if (textId >= 0) {
                                showMessage(textId, null, -1);
                            }
                            dialogStep++;
                        }
                        if (dialogIndex < 8) {
                            // Dialogs below 8 play their pairs; once all are used the level kept
                            // in dialogReturnLevel comes back. A pair with a negative speaker and
                            // a text of at most one character is skipped.
                            int[] sequence = dialogSequences[dialogIndex];
                            if (messageCount <= 0) {
                                if (dialogStep << 1 == sequence.length) {
                                    switchScreen(dialogReturnLevel, (byte) 1);
                                    dialogReturnLevel = -1;
                                    break;
                                }
                                while (dialogStep << 1 < sequence.length) {
                                    dialogSpeaker = sequence[dialogStep << 1];
                                    textId = sequence[(dialogStep << 1) + 1];
                                    dialogStep++;
                                    if (dialogSpeaker >= 0 || Menu.getText(textId).length() > 1) {
                                        break;
                                    }
                                    textId = -1;
                                }
                                if (textId >= 0) {
                                    showMessage(textId, null, -1);
                                }
                            }
                        }
                    }
                    break;
                case 4:
                    // State 0 reads input, state 1 unlocks a level, state 2 scrolls to the
                    // selection.
                    if (menuItemHeight >= 0) {
                        levelChosen = false;
                        byte[] levels = levelOrder;
                        if (menuIndex == 1) {
                            levels = bonusLevelOrder;
                        }
                        switch (menuStates[menuIndex]) {
                            case 0:
                                {
                                    int moved = 0;
                                    // Up first scrolls the info text back while on row 0; down
                                    // first scrolls it to its end, textHeight + 2 in 1/256 units,
                                    // before the selection moves. Select is read only when neither
                                    // is held.
                                    if ((inputBits & 1) == 0) {
                                        if ((inputBits & 2) == 0) {
                                            if ((inputBits & 0x10) != 0) {
                                                // The second list is refused with message 28 in a
                                                // side level or while a dialog return is pending;
                                                // otherwise a level opens only with flag 0x80, and
                                                // the second list also needs inSideLevel 0.
                                                if (menuIndex == 1 && inSideLevel == 1 || menuIndex == 1 && dialogReturnLevel >= 0) {
                                                    showMessage(28, null, -1);
                                                } else if ((levelFlags[levels[menuSelection[menuIndex]]] & ~0x7f) != 0
                                                        && (menuIndex == 0 || inSideLevel == 0)) {
                                                    returnLevel = -1;
                                                    levelChosen = true;
                                                    if (menuIndex != 1) {
                                                        bonusMode = false;
                                                    } else {
                                                        bonusMode = true;
                                                    }
                                                    switchScreen(levels[menuSelection[menuIndex]], (byte) 1);
                                                }
                                                inputBits = 0;
                                            }
                                        } else if (infoText != null && textScroll < infoText.textHeight + 2 << 8) {
                                            textScroll += delta * scrollSpeed;
                                            if (textScroll > infoText.textHeight + 2 << 8) {
                                                textScroll = infoText.textHeight + 2 << 8;
                                            }
                                        } else {
                                            menuSelection[menuIndex]++;
                                            if (menuSelection[menuIndex] >= levels.length) {
                                                menuSelection[menuIndex] = levels.length - 1;
                                            } else {
                                                moved = 1;
                                            }
                                        }
                                    } else if (infoText != null && menuSelection[menuIndex] == 0 && textScroll > 0) {
                                        textScroll -= delta * scrollSpeed;
                                        if (textScroll < 0) {
                                            textScroll = 0;
                                        }
                                    } else {
                                        menuSelection[menuIndex]--;
                                        if (menuSelection[menuIndex] < 0) {
                                            menuSelection[menuIndex] = 0;
                                        } else {
                                            moved = 1;
                                        }
                                    }
                                    if (moved == 1) {
                                        // A moved selection scrolls to row * menuItemHeight in
                                        // 1/256 units.
                                        menuScrollTarget[menuIndex] = menuSelection[menuIndex] * menuItemHeight << 8;
                                        menuStates[menuIndex] = 2;
                                    }
                                    break;
                                }
                            case 1:
                                // Unlocking shows the locked level, waits 3000, then sets its 0x80
                                // flag, selects it and saves; with nothing left to unlock the list
                                // goes idle.
                                if (unlockIndex[menuIndex] < levels.length && (levelFlags[levels[unlockIndex[menuIndex]]] & ~0x7f) == 0) {
                                    menuScrollTarget[menuIndex] = unlockIndex[menuIndex] * menuItemHeight << 8;
                                    unlockTimers[menuIndex] += delta;
                                    if (unlockTimers[menuIndex] >= 3000) {
                                        // Or-ing 0xffffff80 into a byte leaves bit 0x80 set once
                                        // narrowed back.
                                        levelFlags[levels[unlockIndex[menuIndex]]] |= 0xffffff80;
                                        menuStates[menuIndex] = 2;
                                        menuSelection[menuIndex] = unlockIndex[menuIndex];
                                        saveProgress();
                                    }
                                    break;
                                }
                                menuStates[menuIndex] = 0;
                                break;
                            case 2:
                                {
                                    int dir = 1;
                                    // Scrolls toward the target at scrollSpeed per time unit and
                                    // snaps onto it once it passes.
                                    if (menuScrollTarget[menuIndex] < menuScrollPos[menuIndex]) {
                                        dir = -1;
                                    }
                                    menuScrollPos[menuIndex] += dir * delta * scrollSpeed;
                                    if (dir > 0 && menuScrollPos[menuIndex] >= menuScrollTarget[menuIndex]
                                            || dir < 0 && menuScrollPos[menuIndex] <= menuScrollTarget[menuIndex]) {
                                        menuStates[menuIndex] = 0;
                                        menuScrollPos[menuIndex] = menuScrollTarget[menuIndex];
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Bars grow toward barsMaxHeight << 8 while cinemaBars is set and shrink to 0
            // otherwise; bars fully gone reset barsStyle to 0.
            int barsStep = delta * barsSpeed;
            if (!cinemaBars) {
                if (barsHeight > 0) {
                    flashTimer = 1;
                }
                barsHeight -= barsStep;
                if (barsHeight < 0) {
                    barsHeight = 0;
                    barsStyle = 0;
                }
            } else {
                barsHeight += barsStep;
                if (barsHeight > barsMaxHeight << 8) {
                    barsHeight = barsMaxHeight << 8;
                }
            }
            // Cleared once per unfrozen update, after every state has run.
            keyEventPending = false;
        }
    }
}
