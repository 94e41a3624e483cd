import javax.microedition.lcdui.Graphics;

public final class GameState extends Menu {
	public static byte mode = 0;
	private static int viewHeight = Menu.screenHeight + 4;
	private static boolean paused;

	private static boolean dirty = false;

	private static int[] cameraPos = new int[4];
	private static int[] columnOffsets = new int[15];

	public static int unitId = 0;

	private static boolean alive3 = false;

	private static byte[] slotKind = new byte[2];
	private static byte[] lastCellY = new byte[2];
	private static byte[] direction3 = new byte[2];
	private static boolean[] unitMoved = new boolean[2];

	private static final short[][] frameTable = {
			{116, 117, 116, 118},
			{113, 114, 113, 115},
			{107, 108, 107, 109},
			{110, 111, 110, 112}
	};

	private static byte[] cellIndex = new byte[2];
	public static boolean enabled = true;

	public static ListItem activeItem = null;

	public static byte[][] tileMap = (byte[][]) null;
	private static byte[][] gridMarks;
	private static byte mapWidth;
	private static byte mapHeight;
	private static byte[] tileFlags;

	private static byte[] gemCols;
	private static byte[] gemRows;
	private static byte[] gemTiles;
	private static int gemCount;
	private static final int[] diagOffsetsA = new int[]{
			0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 1
	};
	private static final int[] diagOffsetsB = new int[]{
			0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 1, 1, 0
	};

	private static short[][] grid = new short[17][17];

	private static boolean lightingDone = false;
	private static byte[][] objectData;
	private static byte[][][] bytesCube;

	private static int cursorCol;
	private static int cursorRow;
	private static int dirtyMaxRow;
	private static int dirtyMaxCol;

	private static int dataCount;
	private static final short[] frontSprites;
	private static final short[] overlaySprites;
	private static final short[] arrowFrames;
	private static final short[] highlightSpritesB;
	private static boolean cameraLocked;
	private static final short[] darkTiles;
	private static final short[] litTiles;
	private static final short[] toggleTiles;
	public static int selectionState;

	private static int eventCount;
	private static byte[] eventCols;
	private static byte[] eventRows;

	/**
	 * Skips kind 1, the objects held in cellIndex and objects on a gem cell. Cells are 12 pixels
	 * and the camera position sits at the view centre.
	 */
	private static void drawObjects(Graphics graphics) {
		for (int i = dataCount - 1; i >= 0; i--) {
			byte kind;
			if ((kind = objectData[6][i]) != 1 && cellIndex[0] != i && cellIndex[1] != i) {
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
			StringResources.drawSprite(x, y, sprite, graphics);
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
		bytesCube = new byte[dataCount][][];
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
			bytesCube[i] = null;
			if (objectData[2][i] > 0) {
				bytesCube[i] = new byte[objectData[2][i] * 2 - 1][objectData[2][i] * 2 - 1];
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
	 * cellIndex slot and stores it in slot unitId. Unless kind 3 it is switched on, and kinds 0
	 * and 4 turn to direction3[unitId]; any change sets objectData[7] and dirty.
	 */
	private static void selectObjectAt(int col, int row, byte exclude) {
		int i = 0;
		while (i < dataCount) {
			if (cellIndex[1] != i && cellIndex[0] != i) {
				byte kind = objectData[6][i];
				if (objectData[0][i] == row && objectData[1][i] == col && i != exclude && (kind == 3 || kind == 4 || kind == 0)) {
					cellIndex[unitId] = (byte) i;
					selectionState = 1;
					if (objectData[5][i] == 0 && kind != 3) {
						objectData[5][i] = 1;
						objectData[7][i] = 1;
						dirty = true;
					}
					if (objectData[4][i] != direction3[unitId] && (kind == 0 || kind == 4)) {
						objectData[4][i] = direction3[unitId];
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
						&& bytesCube[index][otherRow - minRow][otherCol - minCol] > 0) {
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
		lightingDone = true;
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
		alive3 = true;
	}

	/**
	 * Recomputes light levels over the area touched by changed lights. cursorCol and dirtyMaxRow
	 * bound the changed rows, cursorRow and dirtyMaxCol the changed columns. Right and bottom
	 * edges of each light are exclusive.
	 */
	private static void updateTiles() {
		cursorCol = 99;
		cursorRow = 99;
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
					// The unclamped corner is kept so clamped loops still index bytesCube from its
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
							byte cells[][] = bytesCube[j];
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
				if (maxCol < mapWidth - 1) maxCol++;
				if (maxRow < mapHeight - 1) maxRow++;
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
					// Tile cells always count as changed. Because of the else, a cell that lowers
					// a minimum does not also raise the maximum.
					if (i < cursorCol) cursorCol = i;
					else if (i > dirtyMaxRow) dirtyMaxRow = i;
					if (j < cursorRow) cursorRow = j;
					else if (j > dirtyMaxCol) dirtyMaxCol = j;
				} else {
					if (light != tile) {
						tileMap[i][j] = light;
						if (i < cursorCol) cursorCol = i;
						else if (i > dirtyMaxRow) dirtyMaxRow = i;
						if (j < cursorRow) cursorRow = j;
						else if (j > dirtyMaxCol) dirtyMaxCol = j;
					}
				}
			}
		}
		// Event cells are always included in the changed range.
		for (int i = 0; i < eventCount; i++) {
			byte row = eventRows[i];
			byte col = eventCols[i];
			if (row < cursorCol) {
				cursorCol = row;
			}
			if (row > dirtyMaxRow) {
				dirtyMaxRow = row;
			}
			if (col < cursorRow) {
				cursorRow = col;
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
						tile = gemTiles[tile] & 0xff;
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
	 * Rebuilds the light pattern in bytesCube[index] and marks the object changed. The pattern is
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
		byte cells[][] = bytesCube[index];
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
					cells[y][x] = (byte) (grid[y][x] / hits);
					grid[y][x] = 0;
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
						tile = gemTiles[gem] & 0xff;
					}
					if (tile >= 0) {
						if ((tileFlags[tile] & 2) != 0) {
							// blocking tile: count the rest of the ray as hits and stop
							int center = (reach >> 1) - 1;
							int shiftCol = -(fromCol >> 1) + center;
							int shiftRow = -(fromRow >> 1) + center;
							cells[tileRow + shiftRow][tileCol + shiftCol]++;
							while (pos < length) {
								// Shifting by 9 turns the 8.8 half-cell position into a map cell.
								cells[(rowAcc >> 9) + shiftRow][(colAcc >> 9) + shiftCol]++;
								pos++;
								colAcc += colInc;
								rowAcc += rowInc;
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
				grid[cellRow][cellCol] += strength;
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
			clipHeight = StringResources.getSpriteProperty(getTileIndex(col, row + 1) - 8, 5);
			if ((clipHeight = (((row + 1) * 12) - cameraPos[1]) + (viewHeight >> 1) - clipHeight) > viewHeight) graphics.setClip(0, 0, Menu.screenWidth, viewHeight);
			else graphics.setClip(0, 0, Menu.screenWidth, clipHeight);
		} else graphics.setClip(0, 0, Menu.screenWidth, viewHeight);
	}

}
