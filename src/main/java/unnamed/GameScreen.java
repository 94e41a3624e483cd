/*
 * Holds the static state and helper routines of a tile-map game screen on a Java ME canvas, all of
 * it shared through static fields. Unit positions are kept as fixed-point pixels and turned into
 * map pixels and 12-pixel cells. Drawing places map points relative to a view centre held in
 * viewOffset. Sprites, markers, effects and events go into bounded queues that silently drop
 * entries once full. Other routines decode tables packed into strings, look up grid cells with
 * bounds checks, tile an off-screen buffer with wrap-around, clear input bits on key release, and
 * reset the turn and round state.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas {
  private static final int[] levelOffsets;

  private static final int[] frameIndexes;

  private static final short[] frameDelays;

  private static final int[] labelIds;

  private static final short[][] heroFrames;

  private static final byte[][][] layerData;

  private static final short[][] animFrames;

  private static final String[] labelNames;

  private static final short[][] cellRows;

  private static final byte[][] animTable;

  private static final short[] digitSprites;

  private static final byte[] unitTypes;

  private static final int[] goalValues;

  private static final int mapWidthUnits;

  private static final int leftIndex;

  public static final int[][] colorPalette;

  private static boolean dirtyFlag;

  private static byte[] objectTypes;

  private static int[] cellTurns;

  private static int objectCount;

  private static byte[] auxBytes;

  private static int bufferWidth;

  private static byte[] drawKinds;

  private static boolean ammoFlag;

  private static int bufferHeight;

  private static byte[] drawIndices;

  private static byte[] drawOrder;

  private static int[] drawKeys;

  private static int[] bulletXs;

  private static int[] bonusTable;

  private static byte[] auxTableA;

  private static byte[] auxTableB;

  private static byte[] cursorX;

  private static byte[] cursorY;

  private static byte[][][] objectShapes;

  private static short[] iconSprites;

  private static long randomSeed;

  private static byte[][] cellOverlay;

  private static boolean[] unitAlive;

  private static int[] viewOffset;

  private static int[] playerPixelX;

  private static byte[] anchorBaseX;

  private static int[] playerPixelY;

  private static byte[][] bgBlocks;

  private static boolean bgFlag;

  private static byte[] anchorBaseY;

  private static int[] playerMapX;

  private static byte[] unitFacing;

  private static int[] playerMapY;

  private static boolean[] buttonDown;

  private static boolean flagSpecial;

  private static boolean[] blinkFlags;

  private static byte[] carriedBlock;

  private static boolean frozen;

  private static int[] hitTimers;

  private static boolean drawAllCells;

  /**
   * Height of the map viewport, which excludes 20 pixels of the screen; screen positions centre on
   * viewHeight >> 1.
   */
  private static int viewHeight = BaseCanvas.screenHeight - 20;

  private static byte mapCols;

  private static short[] auxShorts;

  private static byte mapHeight;

  private static byte[] cellFlagsTable;

  private static int[] attackTimer;

  private static boolean flagE;

  private static byte[] objectCols;

  private static boolean flagF;

  private static byte[] objectRows;

  private static int[] levelRecords;

  private static int eventCount;

  private static byte[] buildXs;

  private static byte[] buildYs;

  private static byte[] buildActive;

  private static byte[] eventCols;

  private static byte[] eventRows;

  private static int drawCount;

  private static int effectCount;

  public static int currentScreen;

  public static boolean[] cellUsed;

  public static byte activeState;

  public static Graphics backBuffer;

  public static Image bufferImage;

  public static boolean busyFlag;

  public static int inputBits;

  public static int[] levelScores;

  public static byte[][] cellValues;

  public static byte[] fxData;

  public static byte defaultAction;

  public static int activeSide;

  public static byte currentSide;

  public static boolean menuShown;

  public static byte gameMode;

  public static int currentLevel;

  public static int loadedLevelIndex;

  public static int menuCount;

  // 48-bit linear congruential generator with the same constants as java.util.Random
  public static final int nextRandom() {
    // Masking keeps the seed to 48 bits, and the shift returns bits 16 to 47; for example, a seed
    // of 0 becomes 11 and the method returns 0.
    randomSeed = randomSeed * 25214903917L + 11 & 0xffffffffffffL;
    return (int) (randomSeed >>> 16);
  }

  public static final void resetTurnInput() {
    // Unfreezes input and restores activeState to the defaultAction that startLevel recorded.
    frozen = false;
    inputBits = 0;
    activeState = defaultAction;
  }

  public static final void activateTurn() {
    frozen = true;
  }

  private static void clearScreen(Graphics graphics) {
    // The clip is widened to the whole screen first so that the black fill is not limited by an
    // earlier clip, and it is left that way afterwards.
    graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
  }

  private static void drawBox(int x, int y, int width, int height, Graphics graphics) {
    // Fills with grey 0x555555, then draws a 0x111111 border; width - 1 and height - 1 keep the
    // border inside the filled box.
    graphics.setColor(5592405);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(1118481);
    graphics.drawRect(x, y, width - 1, height - 1);
  }

  private static void drawSprite(int x, int y, int index, Graphics graphics) {
    short[] sprite = Engine.frames[index];
    // Centres the frame on (x, y) by subtracting half of entries 2 and 3, then adds entries 4 and
    // 5 as an offset; for example, with x 50, entry 2 at 10 and entry 4 at 1, the frame is drawn
    // at x 46.
    Engine.drawFrame(x - (sprite[2] >> 1) + sprite[4], y - (sprite[3] >> 1) + sprite[5], index, graphics);
  }

  private static int readInt(byte[] data, int offset) {
    // Reads big-endian; the & 0xff stops a negative byte from sign-extending, so bytes 0, 0, 1, 2
    // give 258.
    return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
  }

  private static int writeInt(byte[] data, int offset, int value) {
    data[offset] = (byte) (value >> 24 & 0xff);
    data[offset + 1] = (byte) (value >> 16 & 0xff);
    data[offset + 2] = (byte) (value >> 8 & 0xff);
    data[offset + 3] = (byte) (value & 0xff);
    // Returns the next free offset so that writes can be chained.
    return offset + 4;
  }

  private static void updateCellCoords(int index) {
    // Dropping 8 fraction bits gives map pixels and dividing by 12 gives the cell; for example,
    // 6400 becomes pixel 25 and cell 2.
    playerMapX[index] = playerPixelX[index] >> 8;
    playerMapY[index] = playerPixelY[index] >> 8;
    anchorBaseX[index] = (byte) (playerMapX[index] / 12);
    anchorBaseY[index] = (byte) (playerMapY[index] / 12);
  }

  public final void onKeyReleased(int key) {
    // Each key code pair clears one bit of inputBits: 1/12 clears bit 0, 2/18 bit 1, 3/14 bit 2,
    // 4/16 bit 3 and 7/15 bit 4; any other key leaves the bits as they are.
    switch (key) {
      case 1:
      case 12:
        inputBits &= ~1;
        return;
      case 2:
      case 18:
        inputBits &= ~2;
        return;
      case 3:
      case 14:
        inputBits &= ~4;
        break;
      case 4:
      case 16:
        inputBits &= ~8;
        return;
      case 7:
      case 15:
        inputBits &= ~0x10;
        return;
      default:
        break;
    }
  }

  private static int drawNumber(int x, int y, int value, Graphics graphics) {
    int digitWidth = Engine.frameMetric(153, 2);
    // A value above 9 draws its tens digit first and moves right by one digit width; for 47, a 4
    // is drawn at x and a 7 at x + w, and x + 2w is returned.
    if (value > 9) {
      drawSprite(x, y, digitSprites[value / 10], graphics);
      value %= 10;
      x += digitWidth;
    }

    drawSprite(x, y, digitSprites[value], graphics);
    return x + digitWidth;
  }

  private static int computeRating(int index) {
    int record = levelRecords[unitTypes[index]];
    int goal = goalValues[index];
    // A goal below 10 always rates 5, and a record below the goal rates 0; otherwise the rating
    // rises by one for each tenth of the goal above it, capped at 5. With a goal of 50 and a
    // record of 62 this gives 12 / 5 + 1 = 3, and a record of 80 gives 7, which is capped to 5.
    if (goal >= 10) {
      if (record < goal) {
        return 0;
      }

      int steps = (record - goal) / (goal / 10) + 1;
      if (steps <= 5) {
        return steps;
      }
    }

    return 5;
  }

  private static boolean isInBounds(int x, int y) {
    // Accepts screen points up to 20 pixels outside the viewport on every side.
    if (x >= -20 && y >= -20 && x <= BaseCanvas.screenWidth - 0 + 20 && y <= viewHeight + 20) {
      return true;
    } else {
      return false;
    }
  }

  private static void spawnEffect(int effectType, byte value) {
    int count = effectCount;
    // The effect queue holds at most auxTableA.length entries, and a new effect is dropped when it
    // is full; each effect starts with a counter of 0 and a short of 7.
    if (auxTableA.length != count) {
      auxTableA[count] = (byte) effectType;
      auxTableB[count] = 0;
      auxShorts[count] = 7;
      auxBytes[count] = value;
      effectCount++;
    }
  }

  private static void queueEvent(int col, int row) {
    // Events beyond the capacity of eventCols are dropped; a queued event sets bgFlag.
    if (eventCount != eventCols.length) {
      eventCols[eventCount] = (byte) col;
      eventRows[eventCount++] = (byte) row;
      bgFlag = true;
    }
  }

  private static void pushHistory(int index, byte value) {
    // Row 3 keeps the previous row 2 value before row 2 is overwritten, and row 5 records whether
    // the value is nonzero. A nonzero value v gets a fresh square shape of side 2v - 1, so 3 gives
    // 5 by 5. Row 7 and bgFlag mark the entry as changed.
    bgBlocks[3][index] = bgBlocks[2][index];
    bgBlocks[2][index] = value;
    if (value != 0) {
      bgBlocks[5][index] = 1;
      objectShapes[index] = new byte[(value << 1) - 1][(value << 1) - 1];
    } else {
      bgBlocks[5][index] = 0;
    }

    bgBlocks[7][index] = 1;
    bgFlag = true;
  }

  private static void drawUnit(Graphics graphics, int index) {
    byte type = carriedBlock[index];
    // Map pixels become screen pixels by subtracting the view centre and adding half the viewport.
    int x = playerMapX[index] - viewOffset[0] + (BaseCanvas.screenWidth >> 1);
    int y = playerMapY[index] - viewOffset[1] + (viewHeight >> 1);
    byte animIndex = bgBlocks[6][type];
    // Facing values start at 1, and each facing picks an x,y offset pair, so facing 1 uses entries
    // 0 and 1 and facing 3 uses entries 4 and 5.
    int frameOffset = unitFacing[index] - 1 << 1;
    byte[] offsets = animTable[animIndex];
    drawUnitFrame(x + offsets[frameOffset], y + offsets[frameOffset + 1], type, graphics, true);
  }

  private static void drawUnitIcon(Graphics graphics, int index) {
    if (unitAlive[index] && hitTimers[index] >= 0) {
      int x = playerMapX[index] - viewOffset[0] + (BaseCanvas.screenWidth >> 1);
      int y = playerMapY[index] - viewOffset[1] + (viewHeight >> 1);
      // The icon index is the timer in hundreds, so 250 selects icon 2; entries of 0 or less draw
      // nothing.
      int icon = hitTimers[index] / 100;
      if (iconSprites[icon] > 0) {
        Engine.drawFrame(x, y, iconSprites[icon], graphics);
      }
    }
  }

  private static void addMarker(byte type, int x, int y, byte value) {
    // Markers that land off screen are culled before queueing. The queue stores the map y as a
    // key, with drawOrder starting at the entry's own index, and it drops markers once it holds
    // drawKinds.length entries.
    if (isInBounds(x - viewOffset[0] + (BaseCanvas.screenWidth >> 1), y - viewOffset[1] + (viewHeight >> 1))) {
      int count = drawCount;
      if (count != drawKinds.length) {
        drawKinds[count] = type;
        drawKeys[count] = y;
        drawIndices[count] = value;
        drawOrder[count] = (byte) count;
        drawCount++;
      }
    }
  }

  private static void initTurn() {
    // Side 0 also gets levelScores[0] + 1 in cellTurns and a zeroed attack timer, while other
    // sides only clear their fx entry. Both cellUsed flags are cleared before the round restarts
    // without dirty mode.
    if (currentSide == 0) {
      cellTurns[currentSide] = levelScores[0] + 1;
      fxData[currentSide] = 1;
      attackTimer[currentSide] = 0;
    } else {
      fxData[currentSide] = 0;
    }

    cellUsed[0] = false;
    cellUsed[1] = false;
    startRound(false);
  }

  public static final boolean hasRecordStore(String name) {
    RecordStore store;
    try {
      // Passing false opens the store without creating it, so a store that does not exist throws
      // and the method returns false.
      store = RecordStore.openRecordStore(name, false);
    } catch (Throwable ex) {
      return false;
    }

    if (store == null) {
      return false;
    }

    try {
      // The store is closed again at once, so the check leaves it unopened.
      store.closeRecordStore();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  private static final int tileAt(int x, int y) {
    // Outside the grid the result is 0; & 0xff reads the byte as 0 to 255.
    if (x >= 0 && y >= 0 && x < mapCols && y < mapHeight) {
      return cellValues[y][x] & 0xff;
    } else {
      return 0;
    }
  }

  private static int heightAt(int x, int y) {
    if (x >= 0 && y >= 0 && x < mapCols && y < mapHeight) {
      return cellOverlay[y][x];
    } else {
      return 0;
    }
  }

  private static boolean isWalkable(int x, int y) {
    // Points outside the grid and cells holding an object count as walkable. Tile values below 8
    // never do; for the rest, bit 1 or bit 16 of cellFlagsTable[tile - 8] decides.
    if (x >= 0 && y >= 0 && x < mapCols && y < mapHeight) {
      if (findUnitSlot(x, y) >= 0) {
        return true;
      } else {
        int idx = tileAt(x, y) - 8;
        return idx >= 0 && ((cellFlagsTable[idx] & 1) != 0 || (cellFlagsTable[idx] & 16) != 0);
      }
    } else {
      return true;
    }
  }

  private static boolean hasTileFlag(int x, int y, int flag) {
    if (x >= 0 && y >= 0 && x < mapCols && y < mapHeight) {
      int unit = findUnitSlot(x, y);
      int idx;
      // An object's type indexes cellFlagsTable directly, whereas a tile is shifted down by 8;
      // points outside the grid report every flag as set.
      if (unit >= 0) {
        idx = objectTypes[unit];
      } else {
        idx = tileAt(x, y) - 8;
        if (idx < 0) {
          return false;
        }
      }

      return (cellFlagsTable[idx] & flag) != 0;
    } else {
      return true;
    }
  }

  private static int findUnitAt(int x, int y) {
    // Returns the first of the 8 active slots whose cursor cell or build cell matches; points
    // outside the grid give -1.
    if (x >= 0 && y >= 0 && x < mapCols && y < mapHeight) {
      for (int i = 0; i < 8; i++) {
        if (buildActive[i] != 0
                  && ((cursorX[i] == x && cursorY[i] == y) || (buildXs[i] == x && buildYs[i] == y))) {
          return i;
        }
      }
    }

    return -1;
  }

  private static int findUnitSlot(int x, int y) {
    for (int i = 0; i < objectCount; i++) {
      // The first match wins, and only the first objectCount entries are searched.
      if (objectCols[i] == x && objectRows[i] == y) {
        return i;
      }
    }

    return -1;
  }

  // Packed table: count, bit width, then values; values above the mask are stored negated
  public static int[] readIntTable(int start, String s) {
    // Each char holds one value; the char after the count gives a bit width w, and values above
    // 2^w - 1 become negative. With w of 4 the mask is 15 and a char of 20 reads as -5. The next
    // table starts at start + 2 + count.
    char count = s.charAt(start);
    int widthPos = start + 1;
    int mask = (1 << s.charAt(widthPos)) - 1;
    int pos = widthPos + 1;
    int[] result = new int[count];
    int k = 0;
    int cur = pos;
    for (; k < count; k++) {
      pos = cur + 1;
      int v = s.charAt(cur);
      if (v > mask) {
        v = mask - v;
      }

      result[k] = v;
      cur = pos;
    }

    return result;
  }

  public static byte[] readByteTable(int start, String s) {
    // Like readIntTable but with no width char and a fixed threshold of 127, so a char of 130
    // reads as -3; the next table starts at start + 1 + count.
    char count = s.charAt(start);
    int pos = start + 1;
    int k = 0;
    byte[] result = new byte[count];
    int cur = pos;
    for (; k < count; k++) {
      pos = cur + 1;
      int v = s.charAt(cur);
      if (v > 127) {
        v = 127 - v;
      }

      result[k] = (byte) v;
      cur = pos;
    }

    return result;
  }

  public static short[] readShortTable(int start, String s) {
    int k = 0;
    // Chars above 32767 read as negative, so 32770 gives -3.
    char count = s.charAt(start);
    short[] result = new short[count];
    start++;
    while (k < count) {
      int v = s.charAt(start);
      start++;
      if (v > 32767) {
        v = 32767 - v;
      }

      result[k] = (short) v;
      k++;
    }

    return result;
  }

  private static void drawTiledBackground(Graphics graphics, int x, int y, int offsetX, int offsetY) {
    // Nothing is drawn until createBuffer has made the buffer image.
    if (bufferImage != null) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // The buffer wraps as a tile, and x, y pick the point that lands at the middle of the output
      // area. Each branch draws the image in four clipped pieces so that a bufferWidth by
      // bufferHeight area at offsetX, offsetY is filled. For example, with a 100-pixel buffer and
      // x = y = 130, tileX is 30 and left is -20. The main piece is then drawn at offset + 20,
      // clipped to 80 by 80, and the strips of 20 are filled from copies shifted back by 80.
      int tileX = x % bufferWidth;
      int tileY = y % bufferHeight;
      int left = tileX - (bufferWidth >> 1);
      int top = tileY - (bufferHeight >> 1);
      int right = tileX + (bufferWidth >> 1);
      int bottom = tileY + (bufferHeight >> 1);
      int overX;
      int overY;
      if (left <= 0 && top <= 0) {
        graphics.setClip(-left + offsetX, -top + offsetY, bufferWidth + left, bufferHeight + top);
        graphics.drawImage(bufferImage, -left + offsetX, -top + offsetY, 0);
        graphics.setClip(0 + offsetX, -top + offsetY, -left, bufferHeight + top);
        graphics.drawImage(bufferImage, -bufferWidth + -left + offsetX, -top + offsetY, 0);
        graphics.setClip(0 + offsetX, 0 + offsetY, -left, -top);
        graphics.drawImage(bufferImage, -bufferWidth + -left + offsetX, -bufferHeight + -top + offsetY, 0);
        graphics.setClip(-left + offsetX, 0 + offsetY, bufferWidth + left, -top);
        graphics.drawImage(bufferImage, -left + offsetX, -bufferHeight + -top + offsetY, 0);
      } else if (left <= 0 && bottom >= bufferHeight) {
        overY = bottom - bufferHeight;
        graphics.setClip(-left + offsetX, 0 + offsetY, bufferWidth + left, bufferHeight - overY);
        graphics.drawImage(bufferImage, -left + offsetX, -overY + offsetY, 0);
        graphics.setClip(0 + offsetX, 0 + offsetY, -left, bufferHeight - overY);
        graphics.drawImage(bufferImage, -bufferWidth + -left + offsetX, -overY + offsetY, 0);
        graphics.setClip(0 + offsetX, bufferHeight - overY + offsetY, -left, overY);
        graphics.drawImage(bufferImage, -bufferWidth + -left + offsetX, bufferHeight - overY + offsetY, 0);
        graphics.setClip(-left + offsetX, bufferHeight - overY + offsetY, bufferWidth + left, overY);
        graphics.drawImage(bufferImage, -left + offsetX, bufferHeight - overY + offsetY, 0);
      } else if (right >= bufferWidth && top <= 0) {
        overX = right - bufferWidth;
        graphics.setClip(0 + offsetX, -top + offsetY, bufferWidth - overX, bufferHeight + top);
        graphics.drawImage(bufferImage, -overX + offsetX, -top + offsetY, 0);
        graphics.setClip(bufferWidth - overX + offsetX, -top + offsetY, overX, bufferHeight + top);
        graphics.drawImage(bufferImage, bufferWidth + -overX + offsetX, -top + offsetY, 0);
        graphics.setClip(bufferWidth - overX + offsetX, 0 + offsetY, overX, -top);
        graphics.drawImage(bufferImage, bufferWidth + -overX + offsetX, -bufferHeight + -top + offsetY, 0);
        graphics.setClip(0 + offsetX, 0 + offsetY, bufferWidth - overX, -top);
        graphics.drawImage(bufferImage, -overX + offsetX, -bufferHeight + -top + offsetY, 0);
      } else {
        overX = right - bufferWidth;
        overY = bottom - bufferHeight;
        graphics.setClip(0 + offsetX, 0 + offsetY, bufferWidth - overX, bufferHeight - overY);
        graphics.drawImage(bufferImage, -overX + offsetX, -overY + offsetY, 0);
        graphics.setClip(bufferWidth - overX + offsetX, 0 + offsetY, overX, bufferHeight - overY);
        graphics.drawImage(bufferImage, bufferWidth + -overX + offsetX, -overY + offsetY, 0);
        graphics.setClip(bufferWidth - overX + offsetX, bufferHeight - overY + offsetY, overX, overY);
        graphics.drawImage(bufferImage, bufferWidth + -overX + offsetX, bufferHeight + -overY + offsetY, 0);
        graphics.setClip(0 + offsetX, bufferHeight - overY + offsetY, bufferWidth - overX, overY);
        graphics.drawImage(bufferImage, -overX + offsetX, bufferHeight + -overY + offsetY, 0);
      }

      // Restores the caller's clip, which the pieces changed.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  private static void createBuffer(
          int width, int height, int spare1, int spare2, int spare3, int spare4) {
    // The spare arguments are not read.
    bufferWidth = width;
    bufferHeight = height;
    bufferImage = Image.createImage(width, height);
    if (bufferImage == null) {
      // One retry after a collection. If it still fails, backBuffer and drawAllCells keep their
      // earlier values.
      System.gc();
      bufferImage = Image.createImage(width, height);
    }

    if (bufferImage != null) {
      backBuffer = bufferImage.getGraphics();
      // The new buffer starts black, and drawAllCells asks for every cell to be redrawn into it.
      backBuffer.setColor(0);
      backBuffer.fillRect(0, 0, width, height);
      drawAllCells = true;
    }
  }

  private static void startLevel(int mode, byte defaultAct) {
    frozen = true;
    inputBits = 0;
    // Engine.carryOver survives only when the new mode or the current level is 32.
    if (mode != 32 && currentLevel != 32) {
      Engine.carryOver = false;
    }

    currentLevel = mode;
    activeState = 0;
    defaultAction = defaultAct;
    flagE = false;
    flagF = false;
    // Sends dispatch 26 and then 24 once the new level state is set.
    Engine.dispatch(26, (Object) null);
    Engine.dispatch(24, (Object) null);
  }

  private static void setSoundFlag(int index, boolean value) {
    // A negative index sets every flag.
    if (index >= 0) {
      blinkFlags[index] = value;
    } else {
      for (int i = 0; i < blinkFlags.length; i++) {
        blinkFlags[i] = value;
      }
    }
  }

  public static final void resetState() {
    busyFlag = false;
    // loadedLevelIndex of -1 means no level is loaded.
    loadedLevelIndex = -1;
    gameMode = 0;

    for (int i = 0; i < buttonDown.length; i++) {
      buttonDown[i] = false;
    }

    ammoFlag = false;
    menuCount = 0;
    menuShown = false;
  }

  private static void startRound(boolean dirty) {
    for (int i = 0; i < buttonDown.length; i++) {
      buttonDown[i] = false;
    }

    dirtyFlag = dirty;
    flagE = true;
    cellUsed[activeSide] = false;
    inputBits = 0;
    flagF = true;
    // Without dirty mode, only entries 1 to 7 are set, to the negative of the width divided by 9 -
    // i, times 1000; entry 0 keeps its value.
    if (!dirtyFlag) {
      for (int i = 1; i < 8; i++) {
        bulletXs[i] = -mapWidthUnits / (9 - i) * 1000;
        bonusTable[i] = -leftIndex / (9 - i) * 1000;
      }
    } else {
      int i = 0;

      // In dirty mode, flagSpecial is cleared and all 8 entries are set to (2m + m / (i + 1)) *
      // 1000; for example, with m at 80, entry 0 is 240000 and entry 7 is 170000.
      for (flagSpecial = false; i < 8; i++) {
        bulletXs[i] = (2 * mapWidthUnits + mapWidthUnits / (i + 1)) * 1000;
        bonusTable[i] = (2 * leftIndex + leftIndex / (i + 1)) * 1000;
      }
    }
  }
}
