/*
 * Holds the static board state for a grid game and runs three updates on it. updateBoard redraws
 * the light levels around blocks: it sums the shapes of the active blocks into cellOverlay over a
 * rectangle, marks the changed cells in cellFlags, rewrites cellValues and widens the
 * minRow..maxCol bounds. updateUnits checks the rectangle of each enabled actor and toggles
 * actorAlive, rewriting the tile or cellMeta at the actor's target. moveUnit carries out one step
 * of a unit: turning, pushing or pulling an object, special tiles, and recording the move. The
 * three methods share their state only through the static fields, chiefly bgBlocks, cellValues,
 * the event arrays and bgFlag.
 */
package unnamed;

public final class Board extends Component {

  private static final int[] baseTable;
  private static final int[] stepTable;
  private static final short[] shortTable;
  private static final int[] startTable;
  private static final int[] endTable;
  private static final short[][] shortGrid;
  private static final String[] texts;
  private static final short[][] shortRows;
  /**
   * The value written on a toggle tile whose overlay level is 0. litTiles gives the value for a
   * nonzero level, and both are indexed by the pair index that updateBoard finds in toggleTiles.
   */
  private static final short[] darkTiles;
  private static final short[] litTiles;
  private static final short[] toggleTiles;
  private static final byte[] byteTable;
  private static final byte[] flagTable;
  public static final int[][] grid;
  private static byte[] objectTypes;
  private static byte[] unitStates;
  private static int[] buildingX;
  private static int[] buildingY;
  private static boolean boardDirty;
  private static int unitCount;
  /**
   * The bounds of the changed cells. updateBoard resets them to 99 and 0 so that the first changed
   * cell sets each edge.
   */
  private static int minRow;
  private static int minCol;
  private static byte[] switchScripts;
  private static int maxRow;
  private static int maxCol;
  private static int blockCount;
  private static byte[][][] objectShapes;
  private static long randomSeed;
  private static boolean[] seenFlags;
  private static byte[][] cellMeta;
  private static boolean[] enabledFlags;
  /**
   * The summed shape level of each cell, which updateBoard clamps to 7 inside the area it redraws.
   */
  private static byte[][] cellOverlay;
  /**
   * In updateBoard this first holds the old level halved, and afterwards 1 for a changed cell and
   * 0 for an unchanged one.
   */
  private static byte[][] cellFlags;
  private static boolean[] activeFlags;
  private static boolean loadFailed;
  private static byte[] anchorBaseX;
  /**
   * Indexed [field][slot] for slots below blockCount. Row 0 is y, 1 is x, 2 and 3 are extents, 4
   * is facing, 5 is the active level, 6 is a type code, 7 is a redraw mark and 8 is a saved copy
   * of row 5.
   */
  private static byte[][] bgBlocks;
  private static boolean bgFlag;
  private static byte[][] actorData;
  private static byte[] anchorBaseY;
  private static boolean[] actorAlive;
  private static byte[] unitFacing;
  private static byte cheatFlagA;
  private static byte[] entityTypeB;
  private static int[] moveFromX;
  private static byte cheatFlagB;
  private static int[] moveFromY;
  private static byte bridgeAllowed;
  private static int[] moveToX;
  private static byte[] carriedBlock;
  private static int[] moveToY;
  private static byte holdTime;
  private static byte[] heldUnit;
  private static int[] entityCooldowns;
  private static boolean keyPressedFlag;
  private static int[] unitLives;
  private static boolean boundsReady;
  private static byte mapCols;
  private static int moveCount;
  private static byte mapHeight;
  private static byte finishFlag;
  private static byte[] cellFlagsTable;
  private static byte[] objectCols;
  private static byte[] objectRows;
  private static int eventCount;
  private static byte[] buildActive;
  private static byte[] eventCols;
  private static byte[] eventRows;
  private static int switchScriptCount;
  public static boolean[] cellUsed;
  public static Menu[] menus;
  public static Menu[][] menuGroups;
  public static byte[][] cellValues;
  public static byte gameMode;
  public static int flashTimer;

  private static void updateBoard() {
    boardDirty = true;

    // When loadFailed is set, buildShadow runs for every slot with a positive extent, whatever its
    // mark. Otherwise it runs only for marked slots and for unmarked ones near a queued cell.
    if (loadFailed) {
      for (int slot = 0; slot < blockCount; slot++) {
        if (bgBlocks[2][slot] > 0) {
          buildShadow(slot);
        }
      }
    } else {
      for (int slot = 0; slot < blockCount; slot++) {
        boolean inZone = false;
        if (bgBlocks[7][slot] == 0) {
          byte lx = bgBlocks[1][slot];
          byte ly = bgBlocks[0][slot];
          byte lr = bgBlocks[2][slot];
          for (int a = 0; a < eventCount; a++) {
            byte dx = eventCols[a];
            byte dy = eventRows[a];
            // A queued cell counts as inside when it lies within lr-1 cells of the block on both axes.
            // For example, lr=3 and lx=10 accept dx from 8 to 12.
            if (dx <= lx + lr - 1 && dx >= lx - lr + 1 && dy <= ly + lr - 1 && dy >= ly - lr + 1) {
              inZone = true;
            }
          }
        }
        if (inZone == true || bgBlocks[7][slot] == 1) {
          buildShadow(slot);
        }
      }
    }

    // Type-4 blocks save row 5 into row 8 and start inactive before markNeighbors runs on the
    // active blocks.
    for (int i = 0; i < blockCount; i++) {
      if (bgBlocks[6][i] == 4) {
        bgBlocks[8][i] = bgBlocks[5][i];
        bgBlocks[5][i] = 0;
      }
    }

    for (int i = 0; i < blockCount; i++) {
      if (bgBlocks[5][i] == 1) {
        markNeighbors(i, false);
      }
    }

    // A type-4 block that was active before the clear but still has row 5 at 0 afterwards gets a
    // redraw mark, so that pass 0 covers its area.
    for (int i = 0; i < blockCount; i++) {
      if (bgBlocks[6][i] == 4 && bgBlocks[8][i] == 1 && bgBlocks[5][i] == 0) {
        bgBlocks[7][i] = 1;
      }
    }

    minRow = 99;
    minCol = 99;
    maxRow = 0;
    maxCol = 0;
    // The area starts inverted (left at mapCols, right at 0), so the first marked block sets every
    // edge.
    int areaLeft = mapCols;
    int areaTop = mapHeight;
    int areaBottom = 0;
    int areaRight = 0;

    // pass 0 gathers the area to redraw, pass 1 adds the active shapes inside it
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < blockCount; i++) {
        if (pass == 0 && bgBlocks[7][i] == 0) continue;
        if (pass == 1 && bgBlocks[5][i] == 0) continue;

        int height = bgBlocks[2][i];
        if (pass == 0) {
          // Pass 0 uses the larger of rows 2 and 3 as the extent.
          height = (bgBlocks[3][i] > height ? bgBlocks[3][i] : height);
        }
        // For a centre of 5 and a height of 3, this gives x0=3 and x1=8 (exclusive), which
        // is 2*height-1 cells. The shape array is indexed from x0 and y0.
        int x0 = bgBlocks[1][i] - height + 1;
        int y0 = bgBlocks[0][i] - height + 1;
        int x1 = bgBlocks[1][i] + height;
        int y1 = bgBlocks[0][i] + height;

        if (pass == 0) {
          x0 = x0 < 0 ? 0 : x0;
          y0 = y0 < 0 ? 0 : y0;
          x1 = x1 > mapCols ? mapCols : x1;
          y1 = y1 > mapHeight ? mapHeight : y1;
          areaLeft = x0 < areaLeft ? x0 : areaLeft;
          areaTop = y0 < areaTop ? y0 : areaTop;
          areaRight = x1 > areaRight ? x1 : areaRight;
          areaBottom = y1 > areaBottom ? y1 : areaBottom;
          // Clearing the mark here means each redraw mark is consumed by one call only.
          bgBlocks[7][i] = 0;
          continue;
        }

        // The area was clipped to the map in pass 0, so clipping to it here also keeps x and y
        // inside cellOverlay. The start values are never below x0 and y0, so the shape indices
        // stay at or above 0.
        if (x0 > areaRight || x1 < areaLeft || y0 > areaBottom || y1 < areaTop) {
          continue;
        }
        int startX = x0 >= areaLeft ? x0 : areaLeft;
        int startY = y0 >= areaTop ? y0 : areaTop;
        int endX = x1 > areaRight ? areaRight : x1;
        int endY = y1 > areaBottom ? areaBottom : y1;
        byte[][] shape = objectShapes[i];
        for (int y = startY; y < endY; y++) {
          for (int x = startX; x < endX; x++) {
            cellOverlay[y][x] = (byte) (cellOverlay[y][x] + shape[y - y0][x - x0]);
          }
        }
      }

      if (pass == 0) {
        // Widening by one cell on each side, within the map, also recomputes the neighbours of the
        // marked blocks.
        if (areaLeft > 0) {
          areaLeft--;
        }
        if (areaTop > 0) {
          areaTop--;
        }
        if (areaRight < mapCols) {
          areaRight++;
        }
        if (areaBottom < mapHeight) {
          areaBottom++;
        }

        // remember the old levels and clear the area for pass 1
        for (int row = areaTop; row < areaBottom; row++) {
          for (int col = areaLeft; col < areaRight; col++) {
            cellFlags[row][col] = (byte) ((cellOverlay[row][col] + 1) >> 1);
            cellOverlay[row][col] = 0;
          }
        }
      }
    }

    for (int row = areaTop; row < areaBottom; row++) {
      for (int col = areaLeft; col < areaRight; col++) {
        byte val = cellOverlay[row][col];
        // Both levels are halved, rounding up. An old level of 3 and a new sum of 4 both give 2,
        // so the cell gets 0; old 2 against new 3 gives 1 against 2, so the cell gets 1. The
        // comparison uses the sum before it is clamped.
        if (((val + 1) >> 1) == cellFlags[row][col]) {
          cellFlags[row][col] = 0;
        } else {
          cellFlags[row][col] = 1;
        }

        if (val > 7) {
          cellOverlay[row][col] = 7;
          val = 7;
        }
        // Values above 7 are tile indices; cellFlagsTable is indexed from cur-8, and bit 0x10
        // selects a toggle tile. Values 0 to 7 are levels written directly.
        int cur = cellValues[row][col] & 255;
        if (cur > 7) {
          if ((cellFlagsTable[cur - 8] & 0x10) != 0) {
            int pairIndex = -1;
            for (int j = 0; j < toggleTiles.length; j++) {
              if (toggleTiles[j] == cur) {
                // toggleTiles holds two entries per frame index, so j>>1 maps both entries to one
                // index. The last match wins.
                pairIndex = j >> 1;
              }
            }
            if (pairIndex >= 0) {
              if (cellOverlay[row][col] == 0) {
                cellValues[row][col] = (byte) darkTiles[pairIndex];
              } else {
                cellValues[row][col] = (byte) litTiles[pairIndex];
              }
            }
          }
          // A tile cell in the area always widens the bounds, even when its value did not change.
          if (row < minRow) {
            minRow = row;
          }
          if (row > maxRow) {
            maxRow = row;
          }
          if (col < minCol) {
            minCol = col;
          }
          if (col > maxCol) {
            maxCol = col;
          }
        } else if (val != cur) {
          cellValues[row][col] = val;
          if (row < minRow) {
            minRow = row;
          }
          if (row > maxRow) {
            maxRow = row;
          }
          if (col < minCol) {
            minCol = col;
          }
          if (col > maxCol) {
            maxCol = col;
          }
        }
      }
    }

    int eventRow;
    int eventCol;
    // Queued cells are always added to the bounds and marked as changed, whether or not their level
    // moved.
    for (int a = 0; a < eventCount; a++) {
      eventRow = eventRows[a];
      eventCol = eventCols[a];
      if (eventRow < minRow) {
        minRow = eventRow;
      }
      if (eventRow > maxRow) {
        maxRow = eventRow;
      }
      if (eventCol < minCol) {
        minCol = eventCol;
      }
      if (eventCol > maxCol) {
        maxCol = eventCol;
      }
      cellFlags[eventRow][eventCol] = 1;
    }

    // Both flags are set on every call, even when nothing changed.
    boundsReady = true;
    keyPressedFlag = true;
  }

  /**
   * For each slot listed in switchScripts whose actorData byte 4 has bit 2 set, decides whether
   * the actor's rectangle (bytes 0 to 3) is blocked. It acts only when that differs from
   * actorAlive, using target bytes 8 and 9 and saved byte 10.
   */
  private static void updateUnits() {
    for (int i = 0; i < switchScriptCount; i++) {
      int slot = switchScripts[i] & 255;
      if ((actorData[slot][4] & 2) == 0) continue;

      byte[] d = actorData[slot];
      byte cellX = d[0];
      byte cellY = d[1];
      byte cellW = d[2];
      byte cellH = d[3];
      boolean blocked = false;
      byte actorType = d[7];

      // A type-10 rectangle is blocked by any tile of 8 or more, any cell where findUnitSlot finds
      // a slot, any block not of type 1 whose centre lies inside it, and any unit with state 0.
      if (actorType == 10) {
        int ty = cellY;
        while (ty < cellY + cellH) {
          int tx = cellX;
          while (tx < cellX + cellW) {
            if (tx >= 0 && ty >= 0 && tx < mapCols && ty < mapHeight) {
              if (tileAt(tx, ty) >= 8) {
                blocked = true;
              }
              if (findUnitSlot(tx, ty) >= 0) {
                blocked = true;
              }
            }
            tx++;
          }
          ty++;
        }

        for (int u = 0; u < blockCount; u++) {
          if (bgBlocks[6][u] == 1) continue;
          int ux = bgBlocks[1][u];
          int uy = bgBlocks[0][u];
          if (ux >= cellX && uy >= cellY && ux <= cellX + cellW - 1 && uy <= cellY + cellH - 1) {
            blocked = true;
          }
        }

        for (int unit = 0; unit < unitCount; unit++) {
          if (unitStates[unit] == 0) {
            // The / binds tighter than >>, so one cell is 3072 units. For example, 7680/12 is 640,
            // and 640>>8 gives cell 2.
            int ux = buildingX[unit] / 12 >> 8;
            int uy = buildingY[unit] / 12 >> 8;
            if (ux >= cellX && uy >= cellY && ux <= cellX + cellW - 1 && uy <= cellY + cellH - 1) {
              blocked = true;
            }
          }
        }
      }

      byte ax = -1;
      // Either anchor inside the rectangle blocks any actor type. When both are inside, ax keeps
      // index 1.
      for (byte a = 0; a < 2; a++) {
        if (anchorBaseX[a] >= cellX && anchorBaseY[a] >= cellY
            && anchorBaseX[a] <= cellX + cellW - 1 && anchorBaseY[a] <= cellY + cellH - 1) {
          ax = a;
          blocked = true;
        }
      }

      byte targetX = d[8];
      byte targetY = d[9];
      // An unblocked type-10 actor is still blocked when its target holds a cell index that
      // neither unit carries, or a unit slot.
      if (actorType == 10 && blocked == false) {
        int cellIdx = findCellIndex(targetX, targetY, -1);
        if (cellIdx >= 0 && carriedBlock[0] != cellIdx && carriedBlock[1] != cellIdx) {
          blocked = true;
        }
        if (findUnitSlot(targetX, targetY) >= 0) {
          blocked = true;
        }
      }

      // Only changes of state act. A blocked actor that is already alive, or a free one that is
      // already not alive, is skipped, including the queueEvent call at the end.
      if (blocked == true) {
        if (actorAlive[slot]) {
          continue;
        }
        actorAlive[slot] = true;
        spawnEffect(slot, ax);

        if (actorType != 10) {
          // Other actor types write 30 to cellMeta when byte 10 is 0, and 31 otherwise.
          if (d[10] == 0) {
            cellMeta[targetY][targetX] = 30;
          } else {
            cellMeta[targetY][targetX] = 31;
          }

          // The current slot is alive by now, so startLevel(33) runs once no other enabled actor
          // of another type is still not alive.
          if (finishFlag == 0) {
            boolean hasActor = false;
            for (int b = 0; b < switchScriptCount; b++) {
              int bx = switchScripts[b] & 255;
              if ((actorData[bx][4] & 2) == 0) continue;
              if (actorData[bx][7] == 10) continue;
              if (actorAlive[bx]) continue;
              hasActor = true;
            }
            if (hasActor == false) {
              startLevel(33);
            }
          }
        } else {
          // The old tile is saved in byte 10 for the release branch. 26 becomes 27, 29 becomes 28,
          // and any other tile becomes 0.
          int tileValue = cellValues[targetY][targetX] & 255;
          d[10] = (byte) tileValue;
          int newTileValue = 0;
          switch (tileValue) {
            case 26:
              newTileValue = 27;
              break;
            case 29:
              newTileValue = 28;
              break;
            default:
          }
          cellValues[targetY][targetX] = (byte) newTileValue;
        }
      } else {
        if (!actorAlive[slot]) {
          continue;
        }
        actorAlive[slot] = false;
        if (actorType == 10) {
          cellValues[targetY][targetX] = d[10];
          // An anchor standing on the target when it is released gets entityTypeB set to holdTime,
          // its lives set to 0, and flashTimer set to 1.
          for (int b = 0; b < 2; b++) {
            if (anchorBaseX[b] == targetX && anchorBaseY[b] == targetY) {
              entityTypeB[b] = holdTime;
              unitLives[b] = 0;
              flashTimer = 1;
            }
          }
        } else {
          cellMeta[targetY][targetX] = 0;
        }
      }
      queueEvent(targetX, targetY);
    }
  }

  /**
   * Steps unit unitIdx by dx and dy from its anchor. Array lookups on anchorBaseX assume an index
   * of 0 or 1. A blocked step leaves the unit in place but can still change tiles, menus and
   * flags.
   */
  private static void moveUnit(int dx, int dy, byte newFacing, byte isMovingByte, int unitIdx) {
    boolean turnOnly;
    // A change of facing while carrying a block of type 0 or 4, or while heldUnit is set, only
    // turns the unit and uses up the move.
    if (unitFacing[unitIdx] != newFacing) {
      turnOnly = false;
      if (carriedBlock[unitIdx] >= 0) {
        if (bgBlocks[6][carriedBlock[unitIdx]] == 0 || bgBlocks[6][carriedBlock[unitIdx]] == 4) {
          bgBlocks[7][carriedBlock[unitIdx]] = 1;
          bgFlag = true;
          bgBlocks[4][carriedBlock[unitIdx]] = newFacing;
          turnOnly = true;
        }
      }
      if (heldUnit[unitIdx] >= 0) {
        turnOnly = true;
      }

      if (turnOnly == true) {
        unitFacing[unitIdx] = newFacing;
        enabledFlags[unitIdx] = true;
        return;
      }
    }

    // The facing is stored before the move is checked, so it stays changed even when the step is
    // blocked.
    unitFacing[unitIdx] = newFacing;

    int targetX = anchorBaseX[unitIdx] + dx;
    int targetY = anchorBaseY[unitIdx] + dy;
    int targetBlockType;
    int currentTile;
    // An off-map target ends the call with only the facing changed.
    if (targetX >= 0 && targetY >= 0 && targetX < mapCols && targetY < mapHeight) {
      int cellIdx = findCellIndex(targetX, targetY, -1);
      byte carried = carriedBlock[unitIdx];
      // Against a target block of type 2 or 3, a type-3 carried block swaps its active level with
      // it. An active target switches on an inactive carried block; an active carried block
      // switches on an inactive target. At most one of the two cases fires.
      if (cellIdx >= 0 && carried >= 0) {
        targetBlockType = bgBlocks[6][cellIdx];
        if (targetBlockType == 2 || targetBlockType == 3) {
          if (bgBlocks[5][cellIdx] > 0 && bgBlocks[6][carried] == 3 && bgBlocks[5][carried] <= 0) {
            bgBlocks[5][carried] = 1;
            bgBlocks[7][carried] = 1;
            bgFlag = true;
          }
          if (bgBlocks[5][cellIdx] <= 0 && bgBlocks[6][carried] == 3 && bgBlocks[5][carried] > 0) {
            bgBlocks[5][cellIdx] = 1;
            bgBlocks[7][cellIdx] = 1;
            bgFlag = true;
          }
        }
      }

      // tileAt values under 8 give negative indices, which skip the flag lookups.
      int targetTile = tileAt(targetX, targetY) - 8;
      currentTile = tileAt(anchorBaseX[unitIdx], anchorBaseY[unitIdx]) - 8;
      int currentFlag = 0;
      if (currentTile >= 0) {
        currentFlag = cellFlagsTable[currentTile] & 0x10;
      }
      int targetFlag = 0;
      if (targetTile >= 0) {
        targetFlag = cellFlagsTable[targetTile] & 0x10;
      }

      // a step between tiles that differ in flag 0x10 is only taken for tiles 14 and 28
      if (currentFlag == targetFlag || currentTile == 14 || targetTile == 14 || currentTile == 28 || targetTile == 28) {
        int objectIdx = findUnitSlot(targetX, targetY);
        // An object whose type has flag 0x20 stops the step with menu item 99. Unit 1 with
        // cheatFlagB set passes, and so does any unit in gameMode 1.
        if (objectIdx >= 0 && (cellFlagsTable[objectTypes[objectIdx]] & 0x20) != 0) {
          if (unitIdx != 1 || cheatFlagB != 1) {
            if (gameMode != 1) {
              addMenuItem(99, null, objectTypes[objectIdx]);
              return;
            }
          }
        }

        if (objectIdx >= 0) {
          int nextX = targetX + dx;
          int nextY = targetY + dy;
          // A true result from isWalkable, or either anchor on the cell beyond, prevents the push.
          boolean isOccupied = isWalkable(nextX, nextY);
          if (anchorBaseX[1] == nextX && anchorBaseY[1] == nextY) {
            isOccupied = true;
          }
          if (anchorBaseX[0] == nextX && anchorBaseY[0] == nextY) {
            isOccupied = true;
          }
          if (isOccupied) {
            // the object cannot be pushed: pull it back onto the unit's old cell
            targetX = anchorBaseX[unitIdx] - dx;
            targetY = anchorBaseY[unitIdx] - dy;
            // A true isWalkable result for the cell behind ends the move entirely.
            if (isWalkable(targetX, targetY)) {
              return;
            }
            // The unit then heads for the cell behind it. For example, a unit at (5,5) moving with
            // dx=1 against an object at (6,5) now targets (4,5), and the object takes (5,5).
            targetTile = tileAt(targetX, targetY) - 8;
            queueEvent(anchorBaseX[unitIdx], anchorBaseY[unitIdx]);
            queueEvent(objectCols[objectIdx], objectRows[objectIdx]);
            objectCols[objectIdx] = anchorBaseX[unitIdx];
            objectRows[objectIdx] = anchorBaseY[unitIdx];
          } else {
            queueEvent(nextX, nextY);
            queueEvent(objectCols[objectIdx], objectRows[objectIdx]);
            objectCols[objectIdx] = (byte) nextX;
            objectRows[objectIdx] = (byte) nextY;
            // buildActive is cleared for any unit that findUnitAt finds on the object's new cell.
            int cIdx = findUnitAt(nextX, nextY);
            if (cIdx >= 0) {
              buildActive[cIdx] = 0;
            }
          }
        }

        boolean movementBlocked = false;
        // Tile flag bit 1 blocks the step. Later checks can lift or add the block.
        if (targetTile >= 0 && (cellFlagsTable[targetTile] & 1) != 0) {
          movementBlocked = true;
        }

        // Tiles 11 and 12 always block the step. When allowed, they become 39 or 7; otherwise they
        // add menu item 99.
        if (targetTile == 11 || targetTile == 12) {
          if (unitIdx == 1 && bridgeAllowed == 1 || gameMode == 1) {
            if (targetTile == 11) {
              cellValues[targetY][targetX] = 39;
            } else {
              cellValues[targetY][targetX] = 7;
            }
            queueEvent(targetX, targetY);
          } else {
            addMenuItem(99, null, targetTile);
          }
          enabledFlags[unitIdx] = true;
          movementBlocked = true;
        }

        // Tiles 17 and 33 are passable only for unit 1 with cheatFlagA set, or in gameMode 1.
        // Passing them drops a carried type-4 block.
        if (targetTile == 17 || targetTile == 33) {
          if (unitIdx == 1 && cheatFlagA == 1 || gameMode == 1) {
            if (carried >= 0) {
              if (bgBlocks[6][carried] == 4) {
                carriedBlock[unitIdx] = -1;
                carried = carriedBlock[unitIdx];
                flashTimer = 1;
              }
            }
            movementBlocked = false;
          } else {
            addMenuItem(99, null, targetTile);
            movementBlocked = true;
          }
        }

        // Tile 31, and the tile value that maps to -1, override every earlier block.
        if (targetTile == 31 || targetTile == -1) {
          movementBlocked = false;
        }
        if (movementBlocked == false) {
          moveFromX[unitIdx] = anchorBaseX[unitIdx];
          moveFromY[unitIdx] = anchorBaseY[unitIdx];
          moveToX[unitIdx] = targetX;
          moveToY[unitIdx] = targetY;
          seenFlags[unitIdx] = true;
          // moveCount is increased once per step taken.
          moveCount++;
          // The carried block follows the unit to the target, taking the unit's facing only when
          // its row 4 is nonzero.
          if (carried != -1) {
            bgBlocks[0][carried] = (byte) targetY;
            bgBlocks[1][carried] = (byte) targetX;
            if (bgBlocks[4][carried] != 0) {
              bgBlocks[4][carried] = unitFacing[unitIdx];
            }
          }
          if (carried >= 0) {
            bgFlag = true;
            if (bgBlocks[5][carried] == 1) {
              bgBlocks[7][carried] = 1;
            }
          }
        } else {
          // A blocked step can still set enabledFlags, and it adds menu item 74 when
          // findMatchingIndex finds a match. It also resets the unit's cooldown.
          if (canMove(targetX, targetY, unitFacing[unitIdx], unitIdx, -1) && cellUsed[unitIdx] == true) {
            if (activeFlags[unitIdx] == false) {
              enabledFlags[unitIdx] = true;
            }
          }
          int menuIdx = findMatchingIndex(targetTile, targetX, targetY);
          if (menuIdx >= 0) {
            addMenuItem(74, null, menuIdx);
          }
          entityCooldowns[unitIdx] = 0;
        }
      } else {
        // When the flags differ and neither tile is 14 or 28, the unit does not move; only
        // enabledFlags can change.
        if (canMove(targetX, targetY, unitFacing[unitIdx], unitIdx, -1) == true) {
          if (cellUsed[unitIdx] && !activeFlags[unitIdx]) {
            enabledFlags[unitIdx] = true;
          }
        }
      }
    }
  }
}
