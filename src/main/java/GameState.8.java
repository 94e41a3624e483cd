import javax.microedition.lcdui.Graphics;

public final class GameState extends Menu {

   public static final void placeUnit() {
      if(active2[activeIndex2]) {
         return;
      }

      byte unit;
      // colBuffer holds the index of the unit this side carries. Carrying one means it is put down
      // here, snapped to the cell with the cursor's direction.
      if((unit = colBuffer[activeIndex2]) >= 0) {
         unitState[unit] = 2;
         unitDirection[unit] = direction3[activeIndex2];
         unitCellX[unit] = cellX[activeIndex2];
         unitCellY[unit] = cellY[activeIndex2];
         // Cells are 12 pixels wide and positions are 8.8 fixed point. Cell 3 becomes 3 * 12 << 8
         // = 9216, and 9216 / 12 >> 8 gives back 3.
         cellXs[unit] = unitCellX[unit] * 12 << 8;
         cellYs[unit] = unitCellY[unit] * 12 << 8;
         cellAux1[unit] = 0;
         cellAux2[unit] = 0;
         cellAux3[unit] = 0;
         colBuffer[activeIndex2] = -1;
         redrawFrames = 1;
         return;
      }

      byte x = cellX[activeIndex2];
      byte y = cellY[activeIndex2];

      // look for a free unit lying on the current cell
      int i;
      for(i = 0; i < unitCount; i++) {
         // Only state 0 units count, and never one that either side holds.
         if(unitState[i] == 0 && i != colBuffer[0] && i != colBuffer[1]) {
            int ux = (cellXs[i] / 12 >> 8);
            int uy = (cellYs[i] / 12 >> 8);
            if(ux == x && uy == y) {
               break;
            }
         }
      }

      if(i < unitCount) {
         unitState[i] = 1;
         colBuffer[activeIndex2] = (byte) i;
         redrawFrames = 1;
      } else {
         if(cellIndex[activeIndex2] >= 0) {
            // kind -1 skips the tileKinds check, so any ally or enemy record on the cell counts.
            i = findTileKind(-1, x, y);

            // With no record on the cell, the held tile is dropped.
            if(i < 0) {
               cellIndex[activeIndex2] = -1;
               redrawFrames = 1;
               clearOwners();
               return;
            }

            // This text page is shown at most three times.
            if(hintCount < 3) {
               addTextPage(71, null, -1);
               hintCount++;
            }
         } else {
            hasTileFlag(cellX[activeIndex2], cellY[activeIndex2], cellIndex[activeIndex2]);
         }
      }
   }

   private static void drawTopBar(Graphics graphics) {
      if(!boardDirty && redrawFrames <= 0 && !animating && hitFrame <= 0) {
         return;
      }
      if(redrawFrames > 0) {
         --redrawFrames;
      }

      int y;
      // altOffset is 8.8 fixed point, so the bar is not drawn while the slide stands at -4 pixels.
      if(panelSliding && altOffset >> 8 == -4) {
         return;
      }

      // The fill below clears the whole HUD, so the selection and turn markers must be repainted
      // over it.
      selectionDirty = true;
      bottomDirty = true;
      int side = activeIndex2;
      int other = side == 0 ? 1 : 0;

      graphics.setColor(0);
      graphics.fillRect(0, viewHeight, screenWidth, altBase);

      for(y = 0; y < screenWidth; y += StringResources.frameSize(297, 2)) {
         StringResources.drawFrame(y, viewHeight, 297, graphics);
      }

      StringResources.drawFrame(barY, viewHeight, 298, graphics);
      markerY = viewHeight + altBase / 2;
      statusY1 = viewHeight + altBase / 2 - 1 - StringResources.frameSize(300, 3);
      statusY2 = viewHeight + altBase / 2 + 1;
      statusTop = viewHeight + 2 + StringResources.frameSize(299, 3) / 2;
      statusBottom = screenHeight - 2 - StringResources.frameSize(299, 3) / 2 - 1;
      markerRight = barY - 4 - StringResources.frameSize(296, 2) / 2;
      bottomSlot = barY - 8 - StringResources.frameSize(296, 2) * 3 / 2;
      statusX = screenWidth - panelRightMargin - 5 - StringResources.frameSize(300, 2) * baseSpeed;
      leftSlot = screenWidth - panelRightMargin + 3 + StringResources.frameSize(299, 2) / 2;
      statusMidX = leftSlot + StringResources.frameSize(299, 3) * 2 / 3;

      int col1 = side == 0 ? 300 : 302;
      int bottomC = side != 0 ? 300 : 302;

      // blink the lost life of the player who was hit
      int f1 = (hitFrame & 1) == 1 && activeIndex == activeIndex2 ? 1 : 0;
      int f2 = (hitFrame & 1) == 1 && activeIndex != activeIndex2 ? 1 : 0;

      // baseSpeed is the number of life slots, and slot n is filled while lives > n. On odd
      // hitFrame one row counts a life more, so 2 lives show as 3 and 2 by turns.
      for(int n = 0; n < baseSpeed; n++) {
         StringResources.drawFrame(statusX + n * StringResources.frameSize(col1, 2), statusY1, lives[side] + f1 > n ? col1 : 301, graphics);
         StringResources.drawFrame(statusX + n * StringResources.frameSize(bottomC, 2), statusY2, lives[other] + f2 > n ? bottomC : 301, graphics);
      }

      drawFooter(graphics);
   }

   private static void drawFooter(Graphics graphics) {
      int y = screenHeight - 2 - StringResources.frameSize(346, 3);
      int x = screenWidth - StringResources.frameSize(346, 2) - 2;
      if(cellSize != 13) {
         StringResources.drawFrame(x, y, 346, graphics);
      }
   }

   private static void drawTurnMarkers(Graphics graphics) {
      if(!animating && hitFrame == 0 && !bottomDirty) {
         return;
      }
      bottomDirty = false;

      int tile;
      // This is the same condition as f1, so on odd hitFrame the marker blinks together with that
      // row's lives.
      if((hitFrame & 1) != 1 || activeIndex == activeIndex2) {
         tile = 299;
         StringResources.drawFrame(statusMidX + animDX2, statusBottom + animDY2, tile, graphics);
         tile = activeIndex2 == 1 ? 342 : 343;
         StringResources.drawFrame(statusMidX + animDX2, statusBottom + animDY2, tile, graphics);
      }

      if((hitFrame & 1) != 1 || activeIndex != activeIndex2) {
         tile = 299;
         StringResources.drawFrame(leftSlot + animDX1, statusTop + animDY1, tile, graphics);
         tile = activeIndex2 == 0 ? 342 : 343;
         StringResources.drawFrame(leftSlot + animDX1, statusTop + animDY1, tile, graphics);
      }
      
      drawFooter(graphics);
   }

   private static void drawSelection(Graphics graphics) {
      if(!selectionDirty) {
         return;
      }
      selectionDirty = false;

      StringResources.drawFrame(bottomSlot, markerY, 296, graphics);
      StringResources.drawFrame(markerRight, markerY, 296, graphics);

      // A held tile is shown in place of anything lying on the cell.
      int index = -1;
      if(cellIndex[activeIndex2] >= 0) {
         index = cellIndex[activeIndex2];
         StringResources.drawFrame(bottomSlot, markerY, 303, graphics);
         StringResources.drawFrame(bottomSlot, markerY, 304, graphics);
         StringResources.drawFrame(bottomSlot, markerY, 305, graphics);
         StringResources.drawFrame(bottomSlot, markerY, 306, graphics);
         
      } else {
         for(int i = 0; i < dataCount; i++) {
            // There is no break, so the last matching record wins. Kinds 1 and 2 are never shown.
            if(objectData[0][i] == cellY[activeIndex2] && objectData[1][i] == cellX[activeIndex2] && objectData[6][i] != 2 && objectData[6][i] != 1) {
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
            StringResources.drawFrame(bottomSlot, markerY, tile, graphics);
         }
         if(extra >= 0) {
            StringResources.drawFrame(bottomSlot, markerY, extra, graphics);
         }
      }

      if(colBuffer[activeIndex2] >= 0) {
         drawIcon(markerRight, markerY, hudBase, graphics);
         StringResources.drawFrame(markerRight, markerY, 303, graphics);
         StringResources.drawFrame(markerRight, markerY, 304, graphics);
         StringResources.drawFrame(markerRight, markerY, 305, graphics);
         StringResources.drawFrame(markerRight, markerY, 306, graphics);
      } else {
         for(int i = 0; i < unitCount; i++) {
            if(cellYs[i] / 12 >> 8 == cellY[activeIndex2] && cellXs[i] / 12 >> 8 == cellX[activeIndex2] && unitState[i] == 0) {
               drawIcon(markerRight, markerY, hudBase, graphics);
               break;
            }
         }
      }
      
   }

   private static void layoutBoard() {
      altBase = StringResources.frameSize(298, 3) * 2 - 4;

      viewHeight = screenHeight - altBase;

      // viewHeight is kept even so that viewHeight >> 1 is an exact half. A 36 pixel HUD on a 207
      // pixel screen gives 171, trimmed to 170.
      if((viewHeight & 1) != 0) {
         viewHeight--;
      }

      barY = panelLeft;

      activeIndex = 0;
      activeStep = 0;
      hitFrame = 0;
   }

   private static void updateAnimations(int ticks) {
      if(hitFrame != 0) {
         // Every 500 ticks take one step off hitFrame and the remainder carries over, but at most
         // one step is taken per call.
         activeStep += ticks;

         if(activeStep >= 500) {
            activeStep -= 500;
            --hitFrame;

            if(hitFrame <= 0) {
               hitFrame = 0;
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
         animDX1 = 0;
         animDY1 = 0;
         animDX2 = 0;
         animDY2 = 0;
         animating = false;
         turnAnimTicks = 0;
         return;
      }

      // Over 500 ticks the two markers swap slots: the offsets shrink linearly to zero from the
      // full distance. With dx 40 at 125 ticks, animDX1 = -40 * 375 / 500 = -30.
      int dx = leftSlot - statusMidX;
      int dy = statusTop - statusBottom;
      animDX1 = -dx * (500 - turnAnimTicks) / 500;
      animDY1 = -dy * (500 - turnAnimTicks) / 500;
      animDX2 = dx * (500 - turnAnimTicks) / 500;
      animDY2 = dy * (500 - turnAnimTicks) / 500;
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
            drawUnit(graphics, id);
            break;
         }
          
         case 1: {
            drawUnit2(graphics, id);
            break;
         }
          
         case 2: {
            drawSprite(graphics, id, true);
            break;
         }
          
         case 3: {
            drawWorld(graphics);
            break;
         }
          
         case 4: {
            renderShots(graphics);
            break;
         }
          
         case 5:
         case 6:
         case 7: {
            drawEntity(graphics, id);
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
         if(itemState[i] != 0) {
            queueDraw((byte) 1, itemX[i] >> 8, itemY[i] >> 8, (byte) i);
         }
      }

      for(int i = 0; i < unitCount; i++) {
         if(unitState[i] == 2) {
            queueDraw((byte) 2, cellXs[i] >> 8, cellYs[i] >> 8, (byte) i);
         }
      }

      if(active) {
         queueDraw((byte) 8, cursorX >> 8, cursorY >> 8, (byte) -1);
      }

      if(chasing) {
         queueDraw((byte) 3, highlightX >> 8, highlightY >> 8, (byte) -1);
      }

      if(stageEffect) {
         // Shots are keyed on player 0's y, so they sort with that player.
         queueDraw((byte) 4, posX[0] >> 8, posY[0] >> 8, (byte) -1);
      }

      if(enemyAwake) {
         queueDraw((byte) 7, effectX >> 8, effectY >> 8, (byte) -2);
         queueDraw((byte) 5, effectX2 >> 8, effectY2 >> 8, (byte) -1);

         for(int i = 0; i < 16; i++) {
            if(effectCounts[i] > 0) {
               queueDraw((byte) 6, effectXs[i], effectYs[i], (byte) i);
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
      if(barVisible) {
         StringResources.drawFrame(msgX, msgY, 357, graphics);
         StringResources.drawFrame(msgX + StringResources.frameSize(357, 2), msgY, 360, graphics);

         for(x = msgStartX; x < msgStartX + msgWidth; x += StringResources.frameSize(361, 2)) {
            StringResources.drawFrame(x, msgY, 358, graphics);
         }

         StringResources.drawFrame(x, msgY, 360, graphics);
         StringResources.drawFrame(x += StringResources.frameSize(360, 2), msgY, 359, graphics);
         StringResources.drawFrame(msgX2, msgY2, 363, graphics);

         x = barX;

         for(y = 0; y < barSegments; y++) {
            if(y < enemiesLeft) {
               StringResources.drawFrame(x, barY2, 361, graphics);
            } else {
               StringResources.drawFrame(x, barY2, 362, graphics);
            }
            x += StringResources.frameSize(361, 2);
         }

         if(chargeActive) {
            // distance must not be 0 while charging. Width 60, countdown 30 and distance 120 give
            // 15 pixels.
            x = progressWidth * countdown / distance;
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
      msgX2 = screenWidth / 2 - msgWidth / 2;
      msgY2 = 0 + msgY;
      barX = screenWidth / 2 - barSegments * StringResources.frameSize(361, 2) / 2;
      barY2 = 0 + msgY;
      progressWidth = msgWidth / 2 + barSegments * StringResources.frameSize(361, 2) / 2;
      progressY = barY2 + StringResources.frameSize(361, 3);
   }

   private static void updateTurn(int elapsed) {
      // The exit command is only sent once nothing is pending.
      if(pendingCount <= 0 && exitRequested) {
         exitRequested = false;
         GameFlow.menuShown = false;
         WorkerThread.enqueueCommand(13, null);
      }
      // finishMove runs first, so a turn opened by startTurn closes on the next update.
      if(turnEnding) {
         finishMove(elapsed);
      }

      if(chasing) {
         updateChase(elapsed);
      }
      if(enemyAwake) {
         updateEnemy(elapsed);
      }
      if(stageEffect) {
         updateStage(elapsed);
      }
   }

   private static void finishMove(int elapsed) {
      if(attackMode) {
         redrawFrames = 1;
      }
      turnStarting = false;

      if(cellSize != 30) {
         alive[activeIndex2] = true;
      }

      if(!attackMode) {
         blank = true;
      }

      turnEnding = false;

      // While both sides have lives, only a pending exit screen is entered. Otherwise the game
      // ends.
      if(lives[0] > 0 && lives[1] > 0) {
         if(lastExit >= 0) {
            selectedIndex = -1;
            difficulty = 0;
            enterScreen(lastExit, (byte) 4);
         }
         return;
      }

      cursorY2++;
      // The counter is raised before saving, so the saved state includes it.
      saveState();
      GameFlow.menuShown = false;
      WorkerThread.enqueueCommand(12, null);
   }

   private static void startTurn(boolean attack) {
      for(int i = 0; i < turnFlags.length; i++) {
         turnFlags[i] = false;
      }

      attackMode = attack;

      turnEnding = true;
      // finishMove sets this back unless cellSize is 30.
      alive[activeIndex2] = false;
      animFrame = 0;
      turnStarting = true;

      if(attackMode) {
         blank = false;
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

      // Allies are checked first, so a cell shared with an enemy returns 54.
      for(int i = 0; i < allyCount; i++) {
         int id = allyIdx[i] & 255;
         if(x == records[id][8] && y == records[id][9]) {
            return 54;
         }
      }

      for(int i = 0; i < enemyCount; i++) {
         int id = enemyIdx[i] & 255;
         if(x == records[id][8] && y == records[id][9]) {
            return 73;
         }
      }

      return -1;
   }

   private static void markTiles() {
      for(int i = 0; i < markedCount; i++) {
         int id = markedIdx[i] & 255;
         if((records[id][4] & 2) != 0) {
            byte kind = records[id][7];
            short tile = -1;
            switch(kind) {
            case 10: {
               tile = 54;
               break;
            }
             
            case 12: {
               if(recordFlags[id]) {
                  tile = 57;
               } else {
                  tile = 56;
               }
               break;
            }
             
            case 19: {
               if(recordFlags[id]) {
                  tile = 72;
               } else {
                  tile = 73;
               }
               break;
            }
             
            case 29: {
               if((tile = records[id][8]) >= 0) {
                  tile = delayTable[tile];
               }
               break;
            }
            }

            // The tile is stored as tile + 1, so a record with no tile leaves 0. The first index
            // is column 1 and the second is column 0.
            cellStates[records[id][1]][records[id][0]] = (byte) (tile + 1);
         }
      }
   }

   private static void clearMarkers(int target) {
      int i;
      for(i = 0; i < recordCount; i++) {
         // Every kind 20 record aimed at target is pushed, not only the first.
         if(records[i][7] == 20 && records[i][8] == target) {
            pushStack(i, (byte) -1);
         }
      }
   }

   // Each command: header byte (type in the top 3 bits, id in the low 5 bits),
   // a value byte, then the type's extra argument bytes.
   private static void addCommand(byte type, int value, byte id, byte arg1, byte arg2) {
      // Only records with the same id are compared, the first match decides, and the scan stops at
      // codeLength.
      byte[] buf = commandBuffer;
      int len = codeLength;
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
               codeLength -= 2;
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

      codeLength = len;
   }

   public static int animFrame = 0;
   /**
    * This is only a start value until layoutBoard sets viewHeight from the HUD height.
    */
   private static int viewHeight = screenHeight - -4;
   private static boolean dirty = false;
   private static int[] cameraPos = new int[4];

   private static boolean busy2;
   public static byte mode = 0;
   private static boolean visible = true;
   private static boolean blank = false;
   private static boolean exitRequested = false;
   private static int elapsed2;

   private static int[] columnOffsets = new int[15];
   public static int activeIndex2 = 0;
   
   private static boolean busy3 = false;
   private static byte[] slotKind = new byte[2];
   private static byte[] lastCellY = new byte[2];
   private static int[] posX = new int[2];
   private static int[] posY = new int[2];
   private static int[] targetX = new int[2];
   private static byte[] cellX = new byte[2];
   private static byte[] cellY = new byte[2];
   private static byte[] direction3 = new byte[2];
   private static boolean[] active2 = new boolean[2];
   private static boolean[] unitMoved = new boolean[2];

   private static int cursorY2;
   public static boolean[] alive = new boolean[2];
   private static boolean[] active3 = new boolean[2];

   /**
    * Each row repeats its first frame in third place.
    */
   private static final short[][] frameTable = {
      {238, 239, 238, 240},
      {235, 236, 235, 237},
      {229, 230, 229, 231},
      {232, 233, 232, 234}
   };

   private static byte[] cellIndex = new byte[2];
   /**
    * -1 means this side carries nothing.
    */
   private static byte[] colBuffer = new byte[2];
   public static int baseSpeed;
   private static int[] lives = new int[2];
   public static boolean enabled = true;
   private static boolean panelSliding = false;
   private static int altOffset;
   private static final int[] tileIds = {
      35, 36, 37, 38, 39, 40, 66, 41,
      42, 43, 44, 67, 45, 46, 47, 48,
      49, 65
   };
   /**
    * This table is parallel to tileIds, with 18 entries sharing the same indices.
    */
   private static final int[] tileDelays = {
      -1, 86, 95, 123, 100, -1, -1, 270,
      102, 144, -1, -1, 232, 120, 285, -1,
      -1, 850
   };
   private static final int[] altTileIds = {50, 51, 52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63, 64};

   /**
    * Static access through a null reference does not dereference it, so this is tileIds.length,
    * 18, with no exception.
    */
   public static ListItem[] actors = new ListItem[((GameState) null).tileIds.length];
   public static byte[][] tileMap = (byte[][]) null;
   private static byte[][] cellStates;
   public static byte difficulty;
   public static int cellSize = 33;
   public static int selectedIndex = -1;

   private static int unitCount;
   private static byte[] unitState;
   private static byte[] unitDirection;
   private static int[] cellXs;
   private static int[] cellYs;
   private static int[] cellAux1;
   private static int[] cellAux2;
   private static byte[] unitCellX;
   private static byte[] unitCellY;
   private static int[] cellAux3;
   private static int hudBase;
   private static byte[][] objectData;
   private static int dataCount;
   private static byte hintCount;
   private static final int panelLeft;
   private static final int panelRightMargin;

   private static int bottomSlot;
   private static int markerRight;
   private static int statusX;
   private static int leftSlot;
   private static int statusMidX;
   private static int markerY;
   private static int statusY1;
   private static int statusY2;
   private static int statusTop;
   private static int statusBottom;
   private static int barY;
   private static boolean boardDirty;
   public static int redrawFrames;
   private static boolean selectionDirty;

   private static boolean bottomDirty;
   private static int altBase;
   private static boolean animating;
   private static int turnAnimTicks;
   private static int animDX1;
   private static int animDY1;
   private static int animDX2;
   private static int animDY2;
   private static int activeIndex;
   private static int activeStep;

   private static int hitFrame;

   private static long randomSeed;

   private static byte[] drawKinds;
   private static int[] drawKeys;
   private static byte[] drawIds;
   private static byte[] drawOrder;

   private static int drawCount;
   private static int enemiesLeft;
   private static int barSegments;
   private static int countdown;
   private static int distance;

   private static boolean barVisible;
   private static boolean chargeActive;
   private static int msgY;
   private static int msgX;
   private static int msgWidth;
   private static int msgStartX;
   private static int msgX2;
   private static int msgY2;
   private static int barX;
   private static int barY2;
   private static int progressWidth;
   private static int progressY;
   private static boolean turnEnding;
   private static boolean turnStarting;
   private static int lastExit;
   private static boolean attackMode;
   private static byte[][] records;
   private static int recordCount;
   private static byte[] enemyIdx;
   private static byte[] allyIdx;
   private static byte[] markedIdx;
   private static int enemyCount;
   private static int allyCount;
   private static int markedCount;
   private static boolean[] recordFlags;
   private static final short[] delayTable;
   private static int codeLength;
   private static byte[] commandBuffer;
   private static final byte[] commandArgCounts;
   private static final short[] tileKinds;
   private static boolean[] turnFlags;
   public static int pendingCount;

   private static int[] itemX;
   private static int[] itemY;
   private static byte[] itemState;
   private static boolean chasing;
   private static int highlightX;
   private static int highlightY;
   private static boolean enemyAwake;
   private static int effectX;
   private static int effectY;
   private static int effectX2;
   private static int effectY2;
   private static int[] effectXs;
   private static int[] effectYs;
   private static int[] effectCounts;
   private static boolean stageEffect;

   public static int[] entityType;
   public static int[] entityX;
   public static int[] entityY;
   public static int activeCount;

   private static boolean active;
   private static int cursorX;
   private static int cursorY;

}
