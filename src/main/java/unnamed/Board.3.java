/*
 * Keeps a tile map, its actors and its units in static state, and draws the map into a back buffer
 * that wraps in both directions. render either paints a panel screen (state 4) or redraws the
 * whole view around viewOffset (state 1). updateView chooses between that full render and a
 * partial redraw of the dirty cell rectangle. renderRegion first refreshes the third-layer tiles
 * from actor state through updateTileStates, then draws three layers per cell. The rest handles
 * hit tests against actor rectangles, ray-built shadow squares for background blocks, and the
 * placing and stepping of up to eight units held in parallel per-slot arrays.
 */
package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board is drawn in 12-pixel cells into a back buffer, bufferWidth by bufferHeight pixels, that
 * wraps in both directions.
 */
public final class Board extends Component
{
  private static final int[] valueTable;
  private static final int[] sizeTable;
  private static final short[] frameDelays;
  private static final int[] offsetsNormal;
  private static final int[] colorTable;
  private static final int[] rangeTable;
  private static final byte[] maskBits;
  private static final byte[][][] shapeTable;
  private static final short[][] frameTable;
  private static final String[] textTable;
  private static final short[][] sequenceTable;
  private static final byte[][] rowTable;
  private static final short[] codeTable;
  private static final byte[] flagTable;
  private static final int[] barHeights;
  private static byte[] objectTypes;
  private static int objectCount;
  private static int bufferWidth;
  private static int bufferHeight;
  /**
   * Top row of the dirty cell rectangle that updateView redraws; minCol, maxRow and maxCol give
   * the other edges.
   */
  private static int minRow;
  private static int minCol;
  private static int maxRow;
  private static byte[] activeIndices;
  private static int maxCol;
  /**
   * Unit x positions in pixels scaled by 256 (8 fraction bits), indexed by the same slot as the
   * other unit arrays.
   */
  private static int[] enemyX;
  private static int blockCount;
  private static int[] enemyY;
  private static int[] enemyCooldown;
  private static int[] enemyAge;
  private static byte[] cursorX;
  private static byte[] cursorY;
  private static byte[][][] objectShapes;
  /**
   * Third-layer tile per cell, stored plus one so that 0 draws nothing; updateTileStates writes it
   * from actor state.
   */
  private static byte[][] cellMeta;
  private static byte[][] cellTypes;
  /**
   * Pixel centre of the visible view, x at index 0 and y at index 1; render and updateView derive
   * the drawn region from it.
   */
  private static int[] viewOffset;
  private static short[][] heatMap;
  /**
   * A zero entry lets a partial redraw skip the cell.
   */
  private static byte[][] cellFlags;
  private static boolean loadFailed;
  private static byte[][] bgBlocks;
  private static boolean bgFlag;
  private static byte[][] actorData;
  private static boolean scrollRedraw;
  private static boolean[] actorAlive;
  private static boolean fullRedraw;
  /**
   * Base-layer tile for each cell type; entry 0 is also drawn for cells outside the map.
   */
  private static short[] activeTiles;
  private static boolean redrawing;
  /**
   * True makes renderRegion draw every cell; render sets it, and updateView clears it for partial
   * redraws.
   */
  private static boolean drawAllCells;
  /**
   * Height of the map view; the region drawn is centred on viewOffset[1] with this height.
   */
  private static int viewHeight = Component.screenHeight - 20;
  private static byte mapCols;
  private static byte mapHeight;
  private static byte secretCount;
  private static byte specialFindCount;
  private static byte[] objectCols;
  private static byte findCount;
  private static byte[] objectRows;
  private static int redrawTicks;
  private static byte[] buildXs;
  private static byte[] buildYs;
  /**
   * Per-slot unit state: spawnUnit takes the first slot holding 0, and writes 2 or 4; chooseMove
   * writes 2.
   */
  private static byte[] buildActive;
  private static byte[] enemyDirections;
  private static int actorCount;
  private static int activeCount;
  public static byte activeState;
  public static Graphics backBuffer;
  public static Image bufferImage;
  public static byte[][] cellValues;
  public static Menu headerSprite;
  public static byte currentSide;

  public static final void render() {
    if (bufferImage != null) {
      // Forces renderRegion to ignore cellFlags, so the whole view is repainted.
      drawAllCells = true;
      switch (activeState)
      {
      case 4:
        Graphics gfx = backBuffer;
        gfx.setClip(0, 0, Component.screenWidth, Component.screenHeight);
        gfx.setColor(0);
        gfx.fillRect(0, 0, Component.screenWidth, Component.screenHeight);
        if (headerSprite == null)
          if (currentSide != 0) {
            // The header is built once and reused, so currentSide only matters while headerSprite
            // is null.
            headerSprite = new Menu(Menu.loadString(14), Component.screenWidth - 16, 2);
          } else {
            headerSprite = new Menu(Menu.loadString(0), Component.screenWidth - 16, 2);
          }
        int initialY = headerSprite.height + 6;
        // Panel height, running from just under the header down to the per-side limit in
        // barHeights.
        int sb = barHeights[currentSide] - initialY;
        gfx.setColor(0x120000);
        gfx.fillRect((Component.screenWidth - 110) >> 1, initialY, 110, sb);
        if (currentSide == 0)
        {
          // The counters sit 20 pixels above the bottom, at one, three and five sixths of the
          // screen width.
          int statusY = Component.screenHeight - 8;
          drawCounter(Component.screenWidth * 1 / 6, statusY - 12, 178, specialFindCount, 4, gfx);
          drawCounter(Component.screenWidth * 3 / 6, statusY - 12, 179, findCount, 20, gfx);
          drawCounter(Component.screenWidth * 5 / 6, statusY - 12, 180, secretCount, 3, gfx);
        }
        break;
      case 1:
        // The region is screenWidth by viewHeight pixels centred on viewOffset. With screenWidth
        // 176, viewHeight 188 and viewOffset (300, 200), x runs from 212 to 387 and y from 106 to
        // 293.
        renderRegion(viewOffset[0] - (Component.screenWidth >> 1) + 0,
                     viewOffset[1] - (viewHeight >> 1) + 0,
                     viewOffset[0] + (Component.screenWidth >> 1) - 0 - 1,
                     viewOffset[1] + (viewHeight >> 1) - 0 - 1);
        break;
      default:
        break;
      }
    }
  }
  // Redraws the given pixel region into the wrap-around back buffer, three layers per cell.
  private static void renderRegion(int xmin, int ymin, int xmax, int ymax) {
    if (bufferImage != null) {
      // redrawing is true only while this method draws.
      redrawing = true;
      // cellMeta must be current before the third layer reads it below.
      updateTileStates();
      // Pixel to cell index by integer division; xmin 212 gives column 17, whose pixels start at
      // 204.
      int firstCol = xmin / 12;
      int firstRow = ymin / 12;
      int lastCol = xmax / 12;
      Graphics gfx = backBuffer;
      int lastRow = ymax / 12;
      for (int row = firstRow; row <= lastRow; row++) {
        // Range of pixel rows inside this cell that fall in the region, as a start and an
        // exclusive end clamped to 0..12. With ymin 106, row 8 starts at offset 10.
        int relStartY = ymin - row * 12;
        if (relStartY < 0) {
          relStartY = 0;
        }
        int relEndY = ymax - row * 12 + 1;
        if (relEndY > 12) {
          relEndY = 12;
        }
        // Rows map onto a buffer bufferHeight pixels high. Adding bufferHeight once keeps the modulus
        // non-negative as long as row * 12 is at least -bufferHeight. With bufferHeight 192, row -1
        // gives wrapY 180.
        int wrapY = (row * 12 + bufferHeight) % bufferHeight;
        // Buffer row of the first pixel to draw for this cell.
        int clipY = relStartY + wrapY;
        int clipHeight = relEndY - relStartY;
        for (int col = firstCol; col <= lastCol; col++) {
          int baseTile;
          // Cells off the map get a negative base tile, so layer 1 draws nothing for them.
          if (col < 0 || row < 0 || col >= mapCols || row >= mapHeight) {
            baseTile = -8;
          } else if (!drawAllCells && cellFlags[row][col] == 0) {
            continue;
          } else {
            // Cell values are read unsigned and shifted down by 8; values below 8 give a negative
            // tile and no second layer.
            baseTile = (cellValues[row][col] & 0xff) - 8;
          }
          for (int layer = 0; layer < 3; layer++) {
            int tile;
            switch (layer) {
              case 0:
                if (col < 0 || row < 0 || col >= mapCols || row >= mapHeight) {
                  // Setting layer to 3 ends the layer loop after this pass, so off-map cells never
                  // reach the default case, which indexes cellMeta.
                  layer = 3;
                  tile = activeTiles[0];
                } else {
                  tile = activeTiles[cellTypes[row][col]];
                }
                break;
              case 1:
                tile = baseTile;
                break;
              default:
                int u = 0;
                // Linear search for an object placed on this cell; the first match wins, and
                // otherwise the overlay tile comes from cellMeta minus one.
                for (; u < objectCount && ((objectCols[u] != col) || (objectRows[u] != row)); ) {
                  u++;
                }
                if (u >= objectCount) {
                  tile = (cellMeta[row][col] & 0xff) - 1;
                } else {
                  tile = objectTypes[u];
                }
                break;
            }
            // Any negative tile means nothing is drawn for this layer.
            if (tile >= 0) {
              int relStartX = xmin - col * 12;
              if (relStartX < 0) {
                relStartX = 0;
              }
              int relEndX = xmax - col * 12 + 1;
              if (relEndX > 12) {
                relEndX = 12;
              }
              int width = relEndX - relStartX;
              // Same wrapping as wrapY, applied to columns.
              int wrapX = (col * 12 + bufferWidth) % bufferWidth;
              int clipX = relStartX + wrapX;
              // Clips to the part of the cell inside the region and draws at the wrapped position.
              gfx.setClip(clipX, clipY, width, clipHeight);
              int pass = 0;
              Menu.drawTile(wrapX, wrapY, tile, gfx);
              // Repeat the draw where the cell crosses the right or bottom buffer edge.
              if (clipX + width >= bufferWidth) {
                // A strip that starts inside the buffer has only its overflow drawn again at x 0;
                // one that starts past the edge is shifted left whole. With bufferWidth 200 and
                // column 16, wrapX is 192, so the clip is 4 wide and the tile is drawn at -8,
                // putting its pixels 8 to 11 at x 0 to 3.
                if (clipX < bufferWidth) {
                  gfx.setClip(0, clipY, clipX + width - bufferWidth, clipHeight);
                } else {
                  gfx.setClip(clipX - bufferWidth, clipY, width, clipHeight);
                }
                pass++;
                Menu.drawTile(wrapX - bufferWidth, wrapY, tile, gfx);
              }
              if (clipY + clipHeight >= bufferHeight) {
                if (clipY < bufferHeight) {
                  gfx.setClip(clipX, 0, width, clipY + clipHeight - bufferHeight);
                } else {
                  gfx.setClip(clipX, clipY - bufferHeight, width, clipHeight);
                }
  
                Menu.drawTile(wrapX, wrapY - bufferHeight, tile, gfx);
                pass++;
              }
              // pass is 2 only when the cell crosses both edges, so a fourth copy goes into the
              // top-left corner, clipped to both overflows.
              if (pass == 2) {
                int xx = 0;
                int yy = 0;
                int cw = width;
                int ch = clipHeight;
                if (clipX < bufferWidth) {
                  cw = clipX + width - bufferWidth;
                } else {
                  xx = clipX - bufferWidth;
                }
                if (clipY < bufferHeight) {
                  ch = clipY + clipHeight - bufferHeight;
                } else {
                  yy = clipY - bufferHeight;
                }
                gfx.setClip(xx, yy, cw, ch);
                Menu.drawTile(wrapX - bufferWidth, wrapY - bufferHeight, tile, gfx);
              }
            }
          }
        }
      }
      redrawing = false;
    }
  }
  // Stroke kind 0 is a polyline, kind 1 a circle; coordinates are scaled by 180/256.
  private static void drawStrokes(int cx, int cy, byte[][] strokes, Graphics gfx) {
    // Every stroke is drawn in white.
    gfx.setColor(0xffffff);
    for (int sn = 0; sn < strokes.length; sn++) {
      byte[] s = strokes[sn];
      byte kind = strokes[sn][0];
      switch (kind) {
        case 0:
          // Points are x,y pairs from index 1, each joined to the next. A byte of 100 scales to 70
          // pixels, and the byte range -128 to 127 maps to -90 to 89.
          for (int i = 1; i < s.length - 2; i += 2) {
            gfx.drawLine(cx + ((s[i + 0] * 180) >> 8),
                         cy + ((s[i + 1] * 180) >> 8),
                         cx + ((s[i + 2] * 180) >> 8),
                         cy + ((s[i + 3] * 180) >> 8));
          }
          break;
        case 1:
          // Circle centre is at s[1], s[2] and its radius is s[3], all scaled; drawArc takes the
          // bounding square of side twice the radius.
          int x = cx + ((s[1] * 180) >> 8);
          int y = cy + ((s[2] * 180) >> 8);
          int tr = (s[3] * 180) >> 8;
          gfx.drawArc(x - tr, y - tr,
                      tr << 1, tr << 1,
                      0, 360);
          break;
      }
    }
  }
  /**
   * Tests the point against every actor with mode bit 2 set and a type other than 10, 16 or 19. A
   * negative eventMask accepts any type; otherwise the type must equal it. areaType 1 requires
   * mode bit 0x40, and any other area type requires bit 1 of byte 5. A positive buttonState also
   * requires the mode bit given by maskBits[buttonState - 1]. Each actor that passes gets
   * spawnEffect, and the scan does not stop at the first hit, so the result tells whether any
   * actor matched.
   */
  private static boolean hitTestObjects(int x, int y, int buttonState, int areaType, int eventMask) {
    boolean inputHandled = false;
    for (int i = 0; i < actorCount; i++) {
      byte mode = actorData[i][4];
      if ((mode & 2) == 0) {
        continue;
      }
      int objType = actorData[i][7];
      if ((objType == 10) || (objType == 19) || (objType == 16)
          || (eventMask >= 0) && (eventMask != objType)) {
        continue;
      }
      if (areaType == 1 ? (mode & 0x40) == 0 : (actorData[i][5] & 1) == 0)
      {
        continue;
      }
      int ox = actorData[i][0];
      int oy = actorData[i][1];
      int ow = actorData[i][2];
      int oh = actorData[i][3];
      // The rectangle is inclusive: ox 10 with ow 4 accepts x from 10 to 13.
      if ((x < ox) || (y < oy) || (x > ox + ow - 1) || (y > oy + oh - 1)) {
        continue;
      }
      if ((buttonState > 0) && ((mode & maskBits[buttonState - 1]) == 0)) {
        continue;
      }
      inputHandled = true;
      spawnEffect(i, (byte) areaType);
    }
    return inputHandled;
  }
  /**
   * Marks the blocks of kind 4 that lie in this block's square (side 2 * radius - 1) where
   * objectShapes[oid], indexed as [ix - xmin][iy - ymin], is positive. Such a block gets a shadow
   * built if bytes 8 and 5 are both zero, and byte 5 is then set to 1, so it is built at most
   * once. Called with r false, each hit recurses once with r true, so the search goes at most two
   * levels deep.
   */
  private static void markNeighbors(int oid, boolean r) {
    byte radius = bgBlocks[2][oid];
    byte y     = bgBlocks[1][oid];
    int ymax  = y + radius - 1;
    int ymin  = y - radius + 1;
    byte x     = bgBlocks[0][oid];
    int xmax  = x + radius - 1;
    int xmin  = x - radius + 1;
    for (int i = 0; i < blockCount; i++) {
      if ((bgBlocks[6][i] != 0x04) || (i == oid)) {
        continue;
      }
      byte iy = bgBlocks[1][i];
      byte ix = bgBlocks[0][i];
      if ((ix >= xmin) && (ix <= xmax) && (iy >= ymin) && (iy <= ymax) &&
          (objectShapes[oid][ix - xmin][iy - ymin] > 0)) {
        if ((bgBlocks[8][i] == 0) && (bgBlocks[5][i] == 0)) {
          buildShadow(i);
        }
        bgBlocks[5][i] = 1;
        if (!r) {
          markNeighbors(i, true);
        }
      }
    }
  }
  /**
   * Fills objectShapes[oid] for a square of side 2 * radius - 1 centred on the object. A
   * non-positive radius leaves everything untouched.
   */
  private static void buildShadow(int oid) {
    int i;
    int y = bgBlocks[1][oid];
    byte x = bgBlocks[0][oid];
    byte radius = bgBlocks[2][oid];
    byte t = bgBlocks[4][oid];
    byte animState = bgBlocks[6][oid];
    if (radius <= 0) {
      return;
    }
    int ymax = y + radius - 1;
    int ymin = y - radius + 1;
    int xmax = x + radius - 1;
    int xmin = x - radius + 1;
    // Marks the block as having a built shadow.
    bgBlocks[7][oid] = 0x01;
    // Each table supplies four rays as start x, start y, end x and end y offsets added to doubled
    // coordinates, giving half-cell precision; a non-zero t switches tables.
    int[] delta = offsetsNormal;
    if (t != 0) {
      delta = colorTable;
    }
    int width  = radius << 1;
    int dx     = (x << 1) + 0;
    byte[][] shadowBuffer = objectShapes[oid];
    int dy     = (y << 1) + 0;
    // The buffer is cleared first so that only this build's rays affect it.
    for (int _y = 0; _y < shadowBuffer.length; _y++) {
      for (int _x = 0; _x < shadowBuffer[0].length; _x++) {
        shadowBuffer[_y][_x] = (byte) 0;
      }
    }
    // Cast rays from every border cell of the square toward its centre.
    for (int _y = ymin; _y <= ymax; _y++) {
      // Four rays from each cell of the left column, then four from each cell of the right column.
      for (i = 0; i < 16; i += 4) {
        castRay((xmin << 1) + delta[i + 0], (_y << 1) + delta[(i + 1)],
                dx + delta[(i + 2)], dy + delta[(i + 3)], t, width,
                animState, shadowBuffer);
      }
      for (i = 0; i < 16; i += 4) {
        castRay((xmax << 1) + delta[(i + 0)], (_y << 1) + delta[(i + 1)],
                dx + delta[(i + 2)], dy + delta[(i + 3)], t, width,
                animState, shadowBuffer);
      }
    }
    // Top and bottom rows skip the corners, which the column loop already covered.
    for (int _x = xmin + 1; _x < xmax; _x++) {
      for (i = 0; i < 16; i += 4) {
        castRay((_x << 1) + delta[(i + 0)], (ymin << 1) + delta[(i + 1)],
                dx + delta[(i + 2)], dy + delta[(i + 3)], t, width,
                animState, shadowBuffer);
      }
      for (i = 0; i < 16; i += 4) {
        castRay((_x << 1) + delta[(i + 0)], (ymax << 1) + delta[(i + 1)],
                dx + delta[(i + 2)], dy + delta[(i + 3)], t, width,
                animState, shadowBuffer);
      }
    }
    // Each non-zero entry v becomes the matching heatMap value divided by v, with v raised to at
    // least 3, and the heatMap entry is cleared for the next build. A heat of 90 with v 6 gives
    // 15, and with v 1 gives 30.
    for (int _y = 0; _y < shadowBuffer.length; _y++) {
      for (int _x = 0; _x < shadowBuffer[0].length; _x++) {
        if (shadowBuffer[_y][_x] == 0) {
          continue;
        }
        int v = shadowBuffer[_y][_x] & 0xff;
        if (v < 0x03) {
          v = 0x03;
        }
        shadowBuffer[_y][_x] = (byte) (heatMap[_y][_x] / v);
        heatMap[_y][_x] = (short) 0;
      }
    }
    // hw is radius - 1, the centre index; with radius 3 the width is 6 and the centre is [2][2].
    int hw = (width >> 1) - 0x01;
    switch (t)
    {
    case 0:
      // For t 0 the centre holds the width. Types 1, 3 and 4 clear two cells diagonal to the
      // centre, and every other t falls through to clear the pair below.
      shadowBuffer[hw][hw] = (byte) (0xff & width);
      return;
    case 1:
      shadowBuffer[(hw - 0x01)][(hw + 0x01)] = (byte) 0;
      shadowBuffer[(hw + 0x01)][(hw + 0x01)] = (byte) 0;
      return;
    case 3:
      shadowBuffer[(hw - 0x01)][(hw - 0x01)] = (byte) 0;
      shadowBuffer[(hw + 0x01)][(hw - 0x01)] = (byte) 0;
      return;
    case 4:
      shadowBuffer[(hw - 0x01)][(hw - 0x01)] = (byte) 0;
      shadowBuffer[(hw - 0x01)][(hw + 0x01)] = (byte) 0;
      return;
    }
    shadowBuffer[(hw + 0x01)][(hw - 0x01)] = (byte) 0;
    shadowBuffer[(hw + 0x01)][(hw + 0x01)] = (byte) 0;
  }
  // Picks the free neighbouring cell with the lowest height, starting from a random direction.
  private static void chooseMove(int oid) {
    // Positions are pixels times 256, so 9216 is pixel 36, which is cell 3.
    byte x = (byte) ((enemyX[oid] >> 8) / 12);
    byte y = (byte) ((enemyY[oid] >> 8) / 12);
    // Only heights below 10 can be chosen.
    int best = 0x0a;
    int bx = 0; int by = 0;
    // Shifting right without sign keeps the value non-negative, so the start direction is 1 to 4:
    // 1 is +x, 2 is +y, 3 is -x and 4 is -y.
    int j0 = nextRandom() >>> 1;
    for (int ii = 0; ii < 4; ii++) {
      int dy = 0; int dx = 0;
      int indx = (j0 + ii) % 4 + 1;

      switch (indx) {
        case 1:
          dx = +1;
          break;
        case 2:
          dy = +1;
          break;
        case 3:
          dx = -1;
          break;
        case 4:
          dy = -1;
          break;
      }
      byte nx = (byte) (x + dx);
      byte ny = (byte) (y + dy);
      // Neighbours for which isWalkable returns true, or where findUnitAt returns a slot, are
      // skipped.
      if ((isWalkable(nx, ny)) || (findUnitAt(nx, ny) >= 0))
        continue;
      int dist = heightAt(nx, ny);
      // Strict comparison keeps the earlier direction in the rotated order on ties.
      if (dist >= best)
        continue;
      best = dist;
      bx = dx; by = dy;
    }
    // When no neighbour qualifies, the slot is left unchanged.
    if (best < 0x0a) {
      buildActive[oid] = 0x02;
      cursorX[oid] = (byte) (x + bx);
      cursorY[oid] = (byte) (y + by);
      buildXs[oid] = x;
      buildYs[oid] = y;
    }
  }
  /**
   * Claims the first of eight free slots, and does nothing when all are taken. The unit starts at
   * the pixel corner of cell (x, y) in fixed point, with age 0 and cooldown 1000. A positive size
   * sets state 2 with a target size cells away in direction mode (1 +x, 2 +y, 3 -x, 4 -y, others
   * no offset); x 5, mode 3 and size 2 give cursorX 3. A size of zero or less sets state 4.
   */
  private static void spawnUnit(byte x, byte y, byte mode, byte size) {
    int oid = 0;
    while ((oid < 8) && (buildActive[oid] != 0))
    {
      oid++;
    }
    if (oid == 8) {
      return;
    }
    enemyDirections[oid] = mode;
    enemyX[oid] = x * 12 << 8;
    enemyY[oid] = y * 12 << 8;
    enemyAge[oid] = 0;
    enemyCooldown[oid] = 1000;
    if (size > 0) {
      buildActive[oid] = 2;
      buildXs[oid] = x;
      buildYs[oid] = y;
      int dx = 0; int dy = 0;
      switch (mode) {
        case 1:
          dx = 1;
          break;
        case 2:
          dy = 1;
          break;
        case 3:
          dx = -1;
          break;
        case 4:
          dy = -1;
          break;
      }

      cursorX[oid] = (byte) (x + dx * size);
      cursorY[oid] = (byte) (y + dy * size);
    } else {
      buildActive[oid] = 4;
    }
  }
  /**
   * Writes an overlay tile for every active actor with mode bit 2 set. Type 29 looks up
   * frameDelays by byte 8 when that byte is non-negative. Type 10 gives 7, type 12 gives 10 or 9,
   * and type 19 gives 23 or 24, the first when actorAlive is true. Any other type gives -1. The
   * char literals '\n', '\f' and '\023' are 10, 12 and 19.
   */
  private static void updateTileStates() {
    for (int i = 0; i < activeCount; i++) {
      int act = activeIndices[i] & 0xff;
      if ((actorData[act][4] & 2) == 0) {
        continue;
      }
      short val = -1;
      switch (actorData[act][7])
      {
      case 29:
        val = (short) actorData[act][8];
        if (val >= 0) {
          val = (short) frameDelays[val];
        }
        break;
      case '\n':
        val = (short) 7;
        break;
      case '\f':
        if (actorAlive[act]) {
          val = (short) 10;
        } else {
          val = (short) 9;
        }
        break;
      case '\023':
        if (actorAlive[act]) {
          val = (short) 23;
        } else {
          val = (short) 24;
        }
        break;
      }
      // Stored plus one as a byte and read back unsigned, so -1 becomes 0 (no tile) and tiles up
      // to 254 survive the round trip.
      cellMeta[actorData[act][1]][actorData[act][0]] = (byte) (val + 1);
    }
  }
  /**
   * A failed load forces updateBoard and a full render; otherwise bgFlag triggers updateBoard and
   * a partial redraw. Both flags are cleared either way.
   */
  private static void updateView() {
    if (!loadFailed) {
      if (bgFlag) {
        updateBoard();
        scrollRedraw = true;
      }
    } else {
      updateBoard();
      fullRedraw = true;
    }
    loadFailed = false;
    bgFlag = false;
    if (fullRedraw) {
      render();
      fullRedraw = false;
    }
    if (scrollRedraw) {
      scrollRedraw = false;
      // A minRow of 99 or more skips the partial redraw. The bounds are cells minCol to
      // maxCol and minRow to maxRow, converted to pixels.
      if (minRow < 99) {
        // The pixel bounds run from the first dirty cell to one pixel past the last, which
        // renderRegion reads as inclusive; minCol 2 and maxCol 4 give x 24 to 60.
        int xmin = minCol * 12;
        int ymin = minRow * 12;
        int xmax = (maxCol + 1) * 12;
        int ymax = (maxRow + 1) * 12;
        // Limit the dirty region to the visible view.
        ymin = ymin < viewOffset[1] - (viewHeight >> 1) + 0 ? viewOffset[1] - (viewHeight >> 1) + 0 : ymin;
        ymax = ymax > viewOffset[1] + (viewHeight >> 1) - 0 - 1 ? viewOffset[1] + (viewHeight >> 1) - 0 - 1 : ymax;
        xmin = xmin < viewOffset[0] - (Component.screenWidth >> 1) + 0 ? viewOffset[0] - (Component.screenWidth >> 1) + 0 : xmin;
        xmax = xmax > viewOffset[0] + (Component.screenWidth >> 1) - 0 - 1 ? viewOffset[0] + (Component.screenWidth >> 1) - 0 - 1 : xmax;
        // Partial redraw: only cells flagged in cellFlags are repainted.
        drawAllCells = false;
        renderRegion(xmin, ymin, xmax, ymax);
        redrawTicks = 0;
      }
    }
  }
}
