import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Menu
{
	public static byte mode = 0;
	public static int moveDirs543 = 0;
	/**
	 * Four pixels below the bottom of the screen, since it subtracts -4.
	 */
	private static int offscreenY = Menu.screenHeight - -4;
	private static boolean stepRequested;
	private static boolean dirty = false;
	private static int[] cameraPos = new int[4];
	private static boolean waiting;
	private static boolean firstFrame = true;
	private static int elapsed2;
	private static int[] columnOffsets = new int[15];
	public static int activeIndex2 = 0;
	private static boolean busy3 = false;
	private static byte cheatOneActive = 0;
	private static byte cheatTwoActive = 0;
	private static byte cheatThreeActive = 0;
	private static boolean alive3 = false;
	private static byte[] slotKind = new byte[2];
	private static byte[] slotState = new byte[2];
	private static int[] posX = new int[2];
	private static int[] posY = new int[2];
	private static byte[] cellX = new byte[2];
	private static byte[] cellY = new byte[2];
	private static int[] angleA = new int[2];
	private static int[] angleB = new int[2];
	private static int[] slotY = new int[2];
	private static int[] markerPhase = new int[2];
	private static byte[] direction3 = new byte[2];
	private static boolean[] active2 = new boolean[2];
	private static boolean[] unitMoved = new boolean[2];
	private static int[] markerCounter = new int[2];
	private static int cursorX2;
	private static boolean busy4;
	public static boolean[] alive = new boolean[2];
	private static boolean[] active3 = new boolean[2];
	private static boolean[] engaged = new boolean[2];
	private static final short[][] frameTable = new short[][] { { 116, 117,
			116, 118 }, { 113, 114, 113, 115 }, { 107, 108, 107, 109 },
			{ 110, 111, 110, 112 } };
	private static byte[] cellIndex = new byte[2];
	private static byte[] colBuffer = new byte[2];
	private static boolean[] doneFlags = new boolean[2];
	public static int baseSpeed;
	private static int[] lives = new int[2];
	private static int[] ammo = new int[2];
	private static final int[] baseDelays = { 1600, 800, 800 };
	private static int[] cooldown2 = new int[] { -1, -1 };
	private static final byte[] directionOrder = new byte[] { 2, 3, 0, 1 };
	// Progress through each key sequence below
	private static byte stateCodeProgress;
	private static byte bonusCodeProgress;
	private static byte spareCodeProgress;
	private static byte unlockCodeProgress;
	private static byte finishCodeProgress;
	private static byte scatterCodeProgress;
	private static byte invincibleCodeProgress;
	private static byte cloneCodeProgress;
	// Key sequences that trigger special effects when typed during play
	private static final byte[] stateCode = { 13, 16, 17, 13, 17, 16, 17 };
	private static final byte[] bonusCode = { 17, 18, 12, 18, 18, 17 };
	private static final byte[] unlockCode = { 13, 12, 17, 18, 13, 18, 16, 15, 18, 14, 16, 14 };
	private static final byte[] finishCode = { 18, 13, 17, 19, 13, 12, 17, 19 };
	private static final byte[] scatterCode = { 19, 16, 16, 12, 14, 13, 17 };
	private static final byte[] invincibleCode = { 14, 16, 16, 16, 17, 18, 12, 15, 14, 18, 19 };
	private static final byte[] cloneCode = { 17, 18, 13, 16, 18, 15 };
	private static boolean pause;
	private static int elapsed;
	public static int counter = 0;
	private static int lastIndex = -1;
	private static boolean panRequested = false;
	private static int panPosition;
	private static byte panStep;
	public static int[] playerCounters = new int[2];
	private static int[] bufferL = new int[2];
	private static final int[] heightsM = new int[] {
			Menu.screenHeight - 28 - 12, Menu.screenHeight - (Font.getFont(32, 0, 0).getHeight() + 2) };
	public static ListItem activeItem = null;
	public static ListItem[] actors = new ListItem[GameScreen.itemTemplates.length];
	public static byte[][] tileMap = (byte[][]) null;
	private static byte mapWidth;
	private static byte mapHeight;
	private static byte byteY;
	public static byte difficulty;
	private static int countG;
	private static int[] arrayN = new int[34];
	private static int[] arrayO = new int[2];
	public static int cellSize = 33;
	private static byte byteC3;
	private static byte[] tileFlags;
	private static byte[] bufferA4;
	private static byte[] bufferB4;
	private static byte[] bufferC4;
	public static Image backBuffer;
	private static int tileCount;
	private static byte[] bytesD3;
	private static byte[] bytesE3;
	private static int[] cellXs;
	private static int[] cellYs;
	private static int[] cellAux1;
	private static int[] cellAux2;
	private static byte[] bytesF3;
	private static byte[] bytesG3;
	private static int[] cellAux3;
	private static boolean flagS = false;
	private static byte[][] objectData;
	private static boolean cameraLocked;
	public static int countL6;
	private static boolean flagV;
	private static int altOffset;
	private static boolean flagA5;
	private static boolean flagB5;
	private static boolean autoPlay;
	private static int shakeX;
	private static boolean flagE4;
	private static boolean branchPending;
	private static boolean flagG4;
	private static int inputValue;
	public static int countM5;
	private static byte[] bytesAe2;
	public static int countS6;
	private static byte gaugeMode;
	private static boolean cameraFree;
	private static boolean autoAdvance;
	private static boolean flagY4;
	private static int nextPopup;
	private static int popupCooldown;
	private static boolean flagAd4;
	private static int[] chainTimer;
	private static int[] chainIndex;
	private static int[] chainType;
	private static int[] chainX;
	private static int[] chainY;
	private static boolean active;

	private static void pressKey(int key) {
		if (flagA5) {
			return;
		}
		if (alive[activeIndex2] && active3[activeIndex2]) {
			// Each sequence advances on a matching key. Any other key resets it to 0 without
			// testing that key against the first element again. All sequences are checked before
			// the difficulty 1 return below, so they still work there.
			if (stateCode[stateCodeProgress] == key) {
				stateCodeProgress++;
				if (stateCodeProgress == stateCode.length) {
					changeState((byte) 5);
					stateCodeProgress = 0;
				}
			} else {
				stateCodeProgress = 0;
			}
			if (bonusCode[bonusCodeProgress] == key) {
				bonusCodeProgress++;
				if (bonusCodeProgress == bonusCode.length) {
					grantBonus();
					bonusCodeProgress = 0;
				}
			} else {
				bonusCodeProgress = 0;
			}
			if (unlockCode[unlockCodeProgress] == key) {
				unlockCodeProgress++;
				if (unlockCodeProgress == unlockCode.length) {
					cheatOneActive = 1;
					cheatTwoActive = 1;
					cheatThreeActive = 1;
					unlockCodeProgress = 0;
				}
			} else {
				unlockCodeProgress = 0;
			}
			if (finishCode[finishCodeProgress] == key) {
				finishCodeProgress++;
				if (finishCodeProgress == finishCode.length) {
					finishLevel(33);
					finishCodeProgress = 0;
				}
			} else {
				finishCodeProgress = 0;
			}
			if (scatterCode[scatterCodeProgress] == key) {
				scatterCodeProgress++;
				if (scatterCodeProgress == scatterCode.length) {
					// Try to drop objects on free cells around the active unit
					for (int attempt = 0; attempt < 64; attempt++) {
						byte x = (byte) (nextRandom() % 6 + cellX[activeIndex2]);
						byte y = (byte) (nextRandom() % 6 + cellY[activeIndex2]);
						if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && occupantAt(x, y) == 0
								&& getTileIndex((int) x, (int) y) < 8 && findGem(x, y) < 0) {
							spawnObject(x, y, (byte) ((nextRandom() >>> 1) % 4 + 1), (byte) 0);
						}
					}
					scatterCodeProgress = 0;
				}
			} else {
				scatterCodeProgress = 0;
			}
			if (invincibleCode[invincibleCodeProgress] == key) {
				invincibleCodeProgress++;
				if (invincibleCodeProgress == invincibleCode.length) {
					// This toggles busy4. While it is on, setLevel refills both lives to baseSpeed
					// every tick.
					if (!busy4) {
						busy4 = true;
					} else {
						busy4 = false;
					}
					countL6 = 1;
					invincibleCodeProgress = 0;
				}
			} else {
				invincibleCodeProgress = 0;
			}
			if (cloneCode[cloneCodeProgress] == key) {
				cloneCodeProgress++;
				if (cloneCodeProgress == cloneCode.length) {
					// Grow the tables by two entries placed on the units' cells
					int count = tileCount + 2;
					byte[] newBytesD3 = new byte[count];
					byte[] newBytesE3 = new byte[count];
					byte[] newBytesF3 = new byte[count];
					byte[] newBytesG3 = new byte[count];
					int[] newCellXs = new int[count];
					int[] newCellYs = new int[count];
					int[] newAux1 = new int[count];
					int[] newAux2 = new int[count];
					int[] newAux3 = new int[count];
					for (int index = 0; index < tileCount; index++) {
						newBytesD3[index] = bytesD3[index];
						newBytesE3[index] = bytesE3[index];
						newBytesF3[index] = bytesF3[index];
						newBytesG3[index] = bytesG3[index];
						newCellXs[index] = cellXs[index];
						newCellYs[index] = cellYs[index];
						newAux1[index] = cellAux1[index];
						newAux2[index] = cellAux2[index];
						newAux3[index] = cellAux3[index];
					}
					newBytesF3[tileCount] = cellX[1];
					newBytesF3[tileCount + 1] = cellX[0];
					newBytesG3[tileCount] = cellY[1];
					newBytesG3[tileCount + 1] = cellY[0];
					newCellXs[tileCount] = newBytesF3[tileCount] * 12 << 8;
					newCellXs[tileCount + 1] = newBytesF3[tileCount + 1] * 12 << 8;
					newCellYs[tileCount] = newBytesG3[tileCount] * 12 << 8;
					newCellYs[tileCount + 1] = newBytesG3[tileCount + 1] * 12 << 8;
					newBytesD3[tileCount] = 0;
					newBytesD3[tileCount + 1] = 0;
					bytesD3 = newBytesD3;
					bytesE3 = newBytesE3;
					bytesF3 = newBytesF3;
					bytesG3 = newBytesG3;
					cellXs = newCellXs;
					cellYs = newCellYs;
					cellAux1 = newAux1;
					cellAux2 = newAux2;
					cellAux3 = newAux3;
					tileCount = count;
					countL6 = 1;
					cloneCodeProgress = 0;
				}
			} else {
				cloneCodeProgress = 0;
			}
			if (difficulty == 1) {
				return;
			}
			// Bits 1, 2, 4 and 8 are up, down, left and right as read by steer. setMode clears
			// each bit on release.
			switch (key) {
			case 1:
			case 12:
				moveDirs543 |= 1;
				return;
			case 2:
			case 18:
				moveDirs543 |= 2;
				return;
			case 3:
			case 14:
				moveDirs543 |= 4;
				return;
			case 4:
			case 16:
				moveDirs543 |= 8;
				return;
			case 6:
			case 10:
				// Keys 6 and 10 only ask for a unit switch, which updateGame performs. They are
				// ignored while the camera is free or either unit is engaged.
				if (!cameraFree && !engaged[0]) {
					if (engaged[1]) {
						return;
					}
					if (difficulty == 1) {
						return;
					}
					busy3 = true;
				}
				break;
			case 7:
			case 15:
				if (!cameraFree) {
					doneFlags[activeIndex2] = true;
					return;
				}
				break;
			case 20:
				// Free camera toggles only on difficulty 0, and only while panPosition rests at 0
				// or at altOffset << 8.
				if (panPosition != 0 && panPosition != altOffset << 8 || difficulty != 0) {
					break;
				}
				if (!cameraFree) {
					cameraFree = true;
					panStep = 1;
					panRequested = true;
					return;
				}
				cameraFree = false;
				panRequested = false;
				return;
			default:
				break;
			}
		}
	}

	public final void setMode(int key) {
		switch (key) {
		case 1:
		case 12:
			moveDirs543 &= ~1;
			return;

		case 2:
		case 18:
			moveDirs543 &= ~2;
			return;

		case 3:
		case 14:
			moveDirs543 &= ~4;
			return;

		case 4:
		case 16:
			moveDirs543 &= ~8;
			return;

		case 7:
		case 15:
			moveDirs543 &= ~0x10;
			break;

		default:
			break;
		}
	}

	private static void steer(final int char1) {
		if (GameScreen.cameraFree) return; // Can't move while panning the level
		if (GameScreen.flagA5) return;
		// A non-engaged unit takes one step per press. After a turn-only press or a bump sets
		// unitMoved, it stays put until every direction key is released. Engaged units skip this
		// wait.
		if (!GameScreen.engaged[char1] && GameScreen.unitMoved[char1] && GameScreen.moveDirs543 != 0) return;
		GameScreen.unitMoved[char1] = false;
		// When several keys are held, only one direction is taken, in the order left, right, up,
		// down.
		if ((GameScreen.moveDirs543 & 4) != 0) {
			moveUnit(-1, 0, (byte) 3, (byte) 1, char1);
		} else if ((GameScreen.moveDirs543 & 8) != 0) {
			moveUnit(1, 0, (byte) 1, (byte) 3, char1);
		} else if ((GameScreen.moveDirs543 & 1) != 0) {
			moveUnit(0, -1, (byte) 4, (byte) 2, char1);
		} else if ((GameScreen.moveDirs543 & 2) != 0) {
			moveUnit(0, 1, (byte) 2, (byte) 4, char1);
		}
	}

	private static void moveUnit(final int stepX, final int stepY, final byte direction, final byte backDirection, final int player) {
		// When the facing changes, the press may only turn the unit. This happens if it carries an
		// object of kind 0 or 4, which turns with it, or if colBuffer holds an index. In every
		// other case it turns and steps in the same press.
		if (GameScreen.direction3[player] != direction) {
			boolean turned = false;
			if ((GameScreen.cellIndex[player] >= 0)
				&&
				((GameScreen.objectData[6][GameScreen.cellIndex[player]] == 0) || (GameScreen.objectData[6][GameScreen.cellIndex[player]] == 4))) {

				GameScreen.objectData[7][GameScreen.cellIndex[player]] = (byte) 1;
				GameScreen.dirty = true;
				GameScreen.objectData[4][GameScreen.cellIndex[player]] = direction;
				turned = true;
			}
			if (GameScreen.colBuffer[player] >= 0) turned = true;
			if (turned) {
				GameScreen.direction3[player] = direction;
				GameScreen.unitMoved[player] = true;
				return;
			}
		}
		GameScreen.direction3[player] = direction;
		int dx = GameScreen.cellX[player] + stepX;
		int dy = GameScreen.cellY[player] + stepY;
		if ((dx < 0) || (dy < 0) || (dx >= mapWidth) || (dy >= mapHeight)) return;
		final byte target = findObject(dx, dy, -1);
		byte carried = GameScreen.cellIndex[player];
		if ((target >= 0) && (carried >= 0)) {
			final byte targetKind = GameScreen.objectData[6][target];
			if ((targetKind == 2) || (targetKind == 3)) {
				// A carried kind-3 object and a kind-2 or kind-3 target pass state row 5 between
				// them. Whichever one is above 0 sets the other to 1 and marks it changed in row
				// 7.
				if ((GameScreen.objectData[5][target] > 0) &&
						(GameScreen.objectData[6][carried] == 3) &&
						(GameScreen.objectData[5][carried] <= 0)) {

					GameScreen.objectData[5][carried] = (byte) 1;
					GameScreen.objectData[7][carried] = (byte) 1;
					GameScreen.dirty = true;
				}
				if ((GameScreen.objectData[5][target] <= 0) &&
					(GameScreen.objectData[6][carried] == 3) &&
					(GameScreen.objectData[5][carried] > 0)) {

					GameScreen.objectData[5][target] = (byte) 1;
					GameScreen.objectData[7][target] = (byte) 1;
					GameScreen.dirty = true;
				}
			}
		}
		int blocked = 0;
		int tile = getTileIndex(dx, dy) - 8;
		final int currentTile = getTileIndex((int) GameScreen.cellX[player], (int) GameScreen.cellY[player]) - 8;
		int currentLayer = 0;
		int tileLayer = 0;
		if (currentTile >= 0)
			currentLayer = GameScreen.tileFlags[currentTile] & 16;
		if (tile >= 0)
			tileLayer = GameScreen.tileFlags[tile] & 16;
		// Bit 16 marks a layer. A step between cells on different layers is refused unless either
		// cell is tile 62 or 77. Instead, the target is offered to applyAreaAt as an interaction.
		// Map values below 8 have no flags and count as layer 0.
		if ((currentLayer != tileLayer) && (currentTile != 62)
			&& (tile != 62) && (currentTile != 77) && (tile != 77)) {

			if (applyAreaAt(dx, dy, GameScreen.direction3[player], player, -1))
				if (GameScreen.alive[player])
					if (!GameScreen.engaged[player])
						GameScreen.unitMoved[player] = true;
			return;
		}
		else {
			final int gem = findGem(dx, dy);
			if ((gem >= 0)
				&& ((GameScreen.tileFlags[GameScreen.bufferC4[gem]] & 32) != 0)
				&& ((player != 1) || (cheatTwoActive != 1)) && (difficulty != 1)) {

				addTextPage(99, null, GameScreen.bufferC4[gem]);
				return;
			}
			if (gem >= 0) {
				int pushX = dx + stepX;
				int pushY = dy + stepY;
				boolean pushBlocked = isBlocked(pushX, pushY);
				if (((GameScreen.cellX[1] == pushX) && (GameScreen.cellY[1] == pushY))
					|| ((GameScreen.cellX[0] == pushX) && (GameScreen.cellY[0] == pushY)))
					pushBlocked = true;
				// If the cell beyond the gem is blocked or holds either unit, the unit steps
				// backwards instead. The gem is pulled onto the cell the unit leaves, and the move
				// continues towards that rear cell.
				if (pushBlocked) {
					// Step back and pull the gem onto the unit's cell
					dx = GameScreen.cellX[player] - stepX;
					dy = GameScreen.cellY[player] - stepY;
					if (isBlocked(dx, dy)) return;
					tile = getTileIndex(dx, dy) - 8;
					queueEvent(GameScreen.cellX[player], GameScreen.cellY[player]);
					queueEvent(GameScreen.bufferA4[gem],
						GameScreen.bufferB4[gem]);
					GameScreen.bufferA4[gem] = GameScreen.cellX[player];
					GameScreen.bufferB4[gem] = GameScreen.cellY[player];
				} else {
					queueEvent(pushX, pushY);
					queueEvent(GameScreen.bufferA4[gem],
						GameScreen.bufferB4[gem]);
					GameScreen.bufferA4[gem] = (byte) pushX;
					GameScreen.bufferB4[gem] = (byte) pushY;
					final int unit = findUnitAt(pushX, pushY);
					if (unit >= 0)
						GameScreen.bytesAe2[unit] = 0;
				}
			}
			if ((tile >= 0) && ((GameScreen.tileFlags[tile] & 0x1) != 0))
				blocked = 1;
			// Tiles 58 and 59 always stop the step. Player 1 with cheatThreeActive, or difficulty
			// 1, turns them into 90 or 91 with a burst. Anyone else gets text page 99.
			if ((tile == 58) || (tile == 59)) {
				if (((player != 1) || (cheatThreeActive != 1))
					&& (difficulty != 1)) {

					addTextPage(99, null, tile);
				} else {
					if (tile == 58) {
						tileMap[dy][dx] = 90;
					} else {
						tileMap[dy][dx] = 91;
					}
					queueEvent(dx, dy);
					spawnDirectedBurst(5, 80, dx * 12,
						dy * 12, 15, 12,
						0, 360,
						600, 200);
				}
				blocked = 1;
				GameScreen.unitMoved[player] = true;
			}
			// Tiles 66 and 84 are passable only for player 1 with cheatOneActive, or on difficulty
			// 1. Passing drops a carried kind-4 object.
			if ((tile == 66) || (tile == 84)) {
				if (((player != 1) || (cheatOneActive != 1))
					&& (difficulty != 1)) {

					addTextPage(99, null, tile);
					blocked = 1;
				} else {
					if ((carried >= 0)
						&& (GameScreen.objectData[6][carried] == 4)) {

						GameScreen.cellIndex[player] = -1;
						carried = -1;
						countL6 = 1;
					}
					blocked = 0;
				}
			}
			// Tiles 82 and 83 are always passable, overriding flag bit 1 tested above.
			if ((tile == 82) || (tile == 83))
				blocked = 0;
			if (blocked == 1) {
				if (applyAreaAt(dx, dy, GameScreen.direction3[player],
					player, -1))
					if (GameScreen.alive[player])
						if (!GameScreen.engaged[player])
							GameScreen.unitMoved[player] = true;
				final int kind = findTileKind(tile, dx, dy);
				if (kind >= 0)
					addTextPage(74, null, kind);
				GameScreen.markerCounter[player] = 0;
				return;
			}
			// angleA/angleB keep the origin cell and slotY/markerPhase the destination cell.
			// animateUnit interpolates between them while active2 is true. A carried object's rows
			// 0 (y) and 1 (x) jump to the destination at once.
			GameScreen.angleA[player] = GameScreen.cellX[player];
			GameScreen.angleB[player] = GameScreen.cellY[player];
			GameScreen.slotY[player] = dx;
			GameScreen.markerPhase[player] = dy;
			GameScreen.active2[player] = true;
			++GameScreen.cursorX2;
			if (carried != -1) {
				GameScreen.objectData[0][carried] = (byte) dy;
				GameScreen.objectData[1][carried] = (byte) dx;
				if (GameScreen.objectData[4][carried] != 0) {
					GameScreen.objectData[4][carried] = GameScreen.direction3[player];
				}
			}
			if (carried >= 0) {
				GameScreen.dirty = true;
				if (GameScreen.objectData[5][carried] == 1) {
					GameScreen.objectData[7][carried] = (byte) 1;
					return;
				}
			}
			return;
		}
	}

	/**
	 * Cells outside the map count as blocked. So do gem cells and tiles with flag bit 1 or 16.
	 */
	private static boolean isBlocked(final int x, final int y) {
		if ((x < 0) || (y < 0) || (x >= mapWidth)
			|| (y >= mapHeight))
			return true;
		if (findGem(x, y) >= 0) return true;
		int n3 = getTileIndex(x, y) - 8;
		if (n3 < 0) return false;
		if ((GameScreen.tileFlags[n3] & 1) != 0) return true;
		if ((GameScreen.tileFlags[n3] & 0x10) != 0) return true;
		return false;
	}

	private static boolean hasTileFlag(final int x, final int y, int mask) {
		if ((x < 0) || (y < 0) || (x >= mapWidth)
			|| (y >= mapHeight))
			return true;

		// A gem's own tile stands in for the map tile. Outside the map the flag always reads as
		// set.
		int gem = findGem(x, y);
		int byteP;
		if (gem >= 0)
			byteP = GameScreen.bufferC4[gem];
		else
			if ((byteP = getTileIndex(x, y) - 8) < 0)
				return false;

		if ((GameScreen.tileFlags[byteP] & mask) != 0) return true;
		return false;
	}

	private static void animateUnit(int dt, final int player) {

		// Target position in fixed point:
		int new_posX = GameScreen.slotY[player] * 12 << 8;
		int new_posY = GameScreen.markerPhase[player] * 12 << 8;

		// Starting from the previous location, with this far to go:
		int old_posX = GameScreen.angleA[player] * 12 << 8;
		int old_posY = GameScreen.angleB[player] * 12 << 8;

		int dX = new_posX - old_posX;
		int dY = new_posY - old_posY;

		// During dt, the unit will be travelling this fraction of the
		// distance:
		int delta = 300;
		// One cell is 12 pixels in 8.8 fixed point, crossed in delta ms. For example, dX = 12 << 8
		// = 3072, and a 50 ms tick moves 3072 * 50 / 300 = 512, which is 2 pixels, so a move takes
		// 6 such ticks.
		if (cellSize == 0) {
			delta = 500;
		}
		int new_x = GameScreen.posX[player] + dX * dt / delta;
		int new_y = GameScreen.posY[player] + dY * dt / delta;

		// Carry owned entities along by the same step
		moveOwnedEntities(player, dX * dt / delta, dY * dt / delta);

		// Drop a trail marker behind the unit
		if ((byteC3 == 2) && (popupCooldown <= 0)
			&& (getTileIndex((int) GameScreen.cellX[player], (int) GameScreen.cellY[player]) < 8)) {
			int byteP = 0;
			int byteQ = 0;
			switch (GameScreen.direction3[activeIndex2]) {
			case 1:
				byteQ = 1;
				break;

			case 2:
				byteP = 1;
				break;

			case 3:
				byteQ = -1;
				break;

			case 4:
				byteP = -1;
				break;

			default:
				break;
			}
			// The marker is offset one pixel to the side of the travel direction. Each drop flips
			// the side. Slots form a ring of 8 reused in turn, with at least 250 ms between drops.
			if (flagAd4) {
				byteQ = -byteQ;
				byteP = -byteP;
			}
			flagAd4 = !flagAd4;
			chainType[nextPopup] = activeIndex2;
			chainIndex[nextPopup] = 0;
			chainTimer[nextPopup] = 0;
			chainX[nextPopup] = new_x + (byteP << 8);
			chainY[nextPopup] = new_y + (byteQ << 8);
			++nextPopup;
			if (nextPopup >= 8) {
				nextPopup = 0;
			}
			popupCooldown = 250;
		}
		// Arrival needs both axes to reach or pass the target. An axis with no movement already
		// equals it. Snapping to the target discards overshoot from integer steps.
		if (((GameScreen.posX[player] <= new_posX) && (new_x >= new_posX)
			|| (GameScreen.posX[player] >= new_posX) && (new_x <= new_posX))
			&& (((GameScreen.posY[player] <= new_posY) && (new_y >= new_posY)) || ((GameScreen.posY[player] >= new_posY) && (new_y <= new_posY)))) {

			// Arrived:
			GameScreen.posX[player] = new_posX;
			GameScreen.posY[player] = new_posY;
			GameScreen.active2[player] = false;

			// Update gridcell
			updateCell(player);
			applyAreaAt(GameScreen.slotY[player], GameScreen.markerPhase[player], 0, player, -1);
			updateTriggers();
			flagV = true;
			if ((byteY == 1)
				&& isLineClear((int) GameScreen.cellX[0], (int) GameScreen.cellY[0],
					(int) GameScreen.cellX[1], (int) GameScreen.cellY[1], 3)) {

				finishLevel(33);
			}
			if (moveDirs543 == 0) {
				// Set to -dt so that the += dt below leaves the counter at exactly 0 when no key
				// is held.
				GameScreen.markerCounter[player] = -dt;
			}
		} else {
			GameScreen.posX[player] = new_x;
			GameScreen.posY[player] = new_y;
			updateCell(player);
		}
		markerCounter[player] += dt;
		byte i2;
		// The object indexed by colBuffer is dragged along, copying the unit's position every
		// tick.
		if ((i2 = GameScreen.colBuffer[player]) >= 0) {
			GameScreen.cellXs[i2] = GameScreen.posX[player];
			GameScreen.cellYs[i2] = GameScreen.posY[player];
		}
	}

	public final void setLevel(int ticks) {
		// Ticks are clamped to at least 1 so the timers below always advance.
		if (ticks <= 0) {
			ticks = 1;
		}
		// countS6 stops decrementing once negative, so command 9 is enqueued at most once per
		// countdown.
		if (countS6 >= 0) {
			countS6 -= ticks;
			if ((countS6 < 0) && (GameFlow.lastResult)) {

				WorkerThread.enqueueCommand(9, null);
			}
		}
		if (busy4) {
			GameScreen.lives[0] = baseSpeed;
			GameScreen.lives[1] = baseSpeed;
		}
		GameScreen.elapsed += ticks;
		GameScreen.counter += ticks;
		// While paused, the clocks keep running but no mode logic or gauge update happens.
		if (GameScreen.pause) return;
		beginFrame();
		switch (GameScreen.mode) {
		case 1:
			if (autoAdvance) {
				if (stepRequested) {
					updateScroll();
				}
			} else {
				updateGame(ticks);
				updateAnimations(ticks);
				if (active) {
					moveActor(ticks);
				}
			}

			lastIndex -= ticks;
			break;

		case 3:
			runLevelScript(ticks);
			break;

		case 4:
			updateCounters(ticks);
			break;

		case 5:
			update2(ticks);
			break;

		default:
			break;
		}
		updateGauge(ticks);
		firstFrame = false;
	}

	private static void updateGame(final int ticks) {
		if (busy3) {
			busy3 = false;
			moveDirs543 = 0;
			// The switch only happens if the other unit is active. Held direction bits are cleared
			// so they do not carry over to the new unit. A gaugeMode of 2 is left unchanged.
			if (active3[(activeIndex2 + 1) % 2]) {
				alive[activeIndex2] = false;
				activeIndex2 = (activeIndex2 + 1) % 2;
				GameScreen.alive[GameScreen.activeIndex2] = true;
				updateTurnMarkers();
				if (GameScreen.gaugeMode != 2)
					if (activeIndex2 == 0) {
						GameScreen.gaugeMode = 0;
					} else {
						GameScreen.gaugeMode = 1;
					}
			}
		}
		// Both loops start from the active unit so it is handled first.
		int player = GameScreen.activeIndex2;
		for (int bl3 = 0; bl3 < 2; bl3++) {
			if (GameScreen.lives[player] <= 0) {
				if (GameScreen.cooldown2[player] < 0) {
					GameScreen.cooldown2[player] = 200 *
							GameScreen.directionOrder[GameScreen.direction3[player] - 1];
					GameScreen.alive[player] = false;
				}
			}
			player = (player + 1) % 2;
		}
		updateSprites(ticks);
		advanceTimers(ticks);
		if (GameScreen.flagS) {
			GameScreen.flagS = false;
			updateSwitches();
		}
		if (GameScreen.flagE4) {
			GameScreen.flagE4 = false;
			applyAreaAt(GameScreen.cellX[activeIndex2],
							GameScreen.cellY[activeIndex2], 0, activeIndex2, -1);
		}
		if (alive3) {
			alive3 = false;
		} else if (!flagA5) {
			if (GameScreen.active3[0]) {
				advanceUnit(ticks, 0);
			}
			if (GameScreen.active3[1] || GameScreen.flagY4) {
				advanceUnit(ticks, 1);
			}
		}
		player = GameScreen.activeIndex2;
		for (int i2 = 0; i2 < 2; i2++) {
			if (GameScreen.active3[player] && (GameScreen.shakeX <= 0)
				&& (GameScreen.lives[player] > 0)) {

				if (GameScreen.active2[player]) {
					if (!GameScreen.cameraLocked) {
						animateUnit(ticks, player);
					}
				} else {
					if (GameScreen.engaged[player]
						&& (GameScreen.moveDirs543 == 0)) {

						updateStance(player);
					}
					if ((player == GameScreen.activeIndex2)
						|| GameScreen.engaged[player]) {
						steer(player);
					}
					if (GameScreen.engaged[player]) {
						GameScreen.moveDirs543 = 0;
					}
				}
			}
			player = (player + 1) % 2;
		}
		GameScreen.elapsed2 += ticks;
		// Every 150 ms the column offsets are rerolled from nextRandom() % 2. Leftover time is
		// kept.
		if (GameScreen.elapsed2 >= 150) {
			GameScreen.elapsed2 -= 150;
			for (int bl3 = 0; bl3 < GameScreen.columnOffsets.length;
					bl3++) {
				GameScreen.columnOffsets[bl3] = nextRandom() % 2;
			}
		}
		if (updateCamera(ticks))
			drawScrollBounds(GameScreen.cameraPos[2],
				GameScreen.cameraPos[3], GameScreen.cameraPos[0],
				GameScreen.cameraPos[1]);
		if (GameScreen.doneFlags[GameScreen.activeIndex2]) {
			placeUnit();
			GameScreen.doneFlags[GameScreen.activeIndex2] = false;
		}
		if (!GameScreen.cameraLocked) {
			updateUnits(ticks);
		}
		if ((countM5 <= 0) && (!flagB5)
			&& (autoPlay)) {

			branchPending = true;
			// popFrames must clear branchPending, or this loop never ends.
			while (branchPending) {
				popFrames();
			}
		}
		if (!GameScreen.cameraLocked) {
			updateTurn(ticks);
		}
		// cameraLocked skips unit animation and updates for one frame only.
		GameScreen.cameraLocked = false;
		updateScroll();
		updateEffects(ticks);
		updateHazards(ticks);
		updateEntities(ticks);
		if (flagG4) {
			flagG4 = false;
			resetBoard();
			countG = cellSize;
			enterScreen(inputValue, (byte) 1);
		}
	}
}
