import javax.microedition.lcdui.Graphics;

public final class GameState extends Menu {

	public static byte mode = 0;

	private static int viewHeight = screenHeight - -4;

	// main camera (x,y)
	private static int [] cameraPos = new int [4];

	private static byte [] slotKind = new byte[2];

	private static byte [] cellX = new byte[2];
	private static byte [] cellY = new byte[2];

	private static int [] lives = new int[2];

	private static int [] ammo = new int[2];

	private static final int[] altTileIds = {50, 51, 52, 53, 54, 56, 57, 58, 59, 60, 61, 62, 63, 64};

	public static ListItem[] actors = new ListItem[mazeTileIds.length];

	public static byte[][] tileMap = null;

	private static int [] slotValues = new int[2];

	public static int numberOfRemainingEnemies;
	private static int activeIndex;
	private static int activeStep;
	private static int hitFrame;
	private static boolean active;
	private static int cursorX;
	private static int cursorY;
	private static int tileX;
	private static int tileY;
	private static int startTileX;
	private static int startTileY;
	private static int direction;

	private static int targetTileX2;
	private static int targetTileY;

	private static int moveTimer;
	private static boolean frightened;
	private static int frightenTimer;
	private static int [][] walkFrames;

	private static int [][] frightenedFrames;

	private static void drawSpriteClipped(int robotX, int robotY, int numberOfFrame, Graphics g) {
		int tx = robotX / 12;
		int ty = robotY / 12;

		// World pixels minus the camera centre plus half the view give screen coordinates.
		int ix = robotX  -(cameraPos[0]-(screenWidth>>1));
		int iy = robotY  -(cameraPos[1]-(viewHeight>>1));

		StringResources.drawFrame(ix, iy, numberOfFrame, g);

		final short cx_offset = StringResources.frames[numberOfFrame][4];
		final short cy_offset = StringResources.frames[numberOfFrame][5];

		final short sprite_w = StringResources.frames[numberOfFrame][2];
		final short sprite_h = StringResources.frames[numberOfFrame][3];

		int ax = ix - cx_offset;
		int ay = iy - cy_offset;

		if (ay<viewHeight) {
			int real_h = sprite_h + 4;
			if (ay + real_h >= viewHeight)
				real_h = viewHeight - ay;

			int ccx = g.getClipX();
			int ccy = g.getClipY();
			int ccw = g.getClipWidth();
			int cch = g.getClipHeight();
			int scc = sprite_w;
			// The clip spans one sprite width either side and is cut at the view bottom, so only
			// tiles overlapping the sprite are redrawn.
			g.setClip(ax - scc, ay, 3 * sprite_w, real_h);

			// redraw the two rows of tiles below the sprite inside its clip
			drawTile(tx - 1, ty + 1, g);
			drawTile(tx, ty + 1, g);
			drawTile(tx + 1, ty + 1, g);
			drawTile(tx - 1, ty + 2, g);
			drawTile(tx, ty + 2, g);
			drawTile(tx + 1, ty + 2, g);
			// Restore the caller's clip, which the tile redraws above would otherwise keep.
			g.setClip(ccx, ccy, ccw, cch);
		}
	}

	private static void moveActor(int dt) {
		frightenTimer -= dt;

		// death by wall
		if (isBlocked(tileX, tileY))
			deactivate();

		// if enemy reached its target tile choose a new direction
		if (tileX == targetTileX2 && tileY == targetTileY) {
			startTileX = tileX;
			startTileY = tileY;

			int dx = cellX[0] - tileX;
			int dy = cellY[0] - tileY;
			boolean failed_two;
			// Slot 0 on the same tile or one orthogonal tile away counts as touching; diagonal
			// neighbours do not.
			if (Math.abs(dx) <= 1 && dy == 0 || Math.abs(dy) <= 1 && dx == 0) {
				failed_two = true;
				moveTimer += dt;
			} else {
				failed_two = false;
			}

			int dx1 = cellX[1] - tileX;
			int dy1 = cellY[1] - tileY;
			boolean failed_one;
			if (Math.abs(dx1) <= 1 && dy1 == 0 || Math.abs(dy1) <= 1 && dx1 == 0) {
				failed_one = true;
			} else {
				failed_one = false;
			}

			boolean al = false;
			int m = (rand() >>> 1) % 2;

			// step towards the first slot, trying both axes in random order
			for (int i = 0; i < 2; i++) {
				if (m == 0) {
					if (dx > 0 && !al) {
						if (!isBlocked(tileX + 1, tileY)) {
							targetTileX2++;
							al = true;
						}
					} else if (dx < 0 && !al) {
						if (!isBlocked(tileX - 1, tileY)) {
							targetTileX2--;
							al = true;
						}
					}
				} else {
					if (dy > 0 && !al) {
						if (!isBlocked(tileX, tileY + 1)) {
							targetTileY++;
							al = true;
						}
					} else if (dy < 0 && !al) {
						if (!isBlocked(tileX, tileY - 1)) {
							targetTileY--;
							al = true;
						}
					}
				}
				m = (m + 1) % 2;
			}

			if (al == false) {

				boolean sc = true;
				int step_x = 0;
				int step_y = 0;
				// Up to four random single-axis steps are tried; if all four hit walls, the actor
				// is removed.
				for (int i = 0; sc; i++) {
					m = (rand() >>> 1) % 2;

					if (m == 0) {
						step_y = (rand() >>> 1) % 2 == 0 ? -1 : 1;
					} else {
						step_x = (rand() >>> 1) % 2 == 0 ? -1 : 1;
					}
					sc = false;

					// check if enemy try to do crash in wall
					if (isBlocked(tileX + step_x, tileY + step_y)) {
						if (i < 3) {
							step_x = 0;
							step_y = 0;
							sc = true;
						} else {
							deactivate();
							break;
						}
					}

					if (!sc) {
						targetTileX2 += step_x;
						targetTileY += step_y;
					}
				}
			}

			// Direction codes index the frame tables as direction - 1: 1 right, 2 down, 3 left, 4
			// up.
			if (targetTileX2 > tileX) {
				direction = 1;
			}
			if (targetTileX2 < tileX) {
				direction = 3;
			}
			if (targetTileY > tileY) {
				direction = 2;
			}
			if (targetTileY < tileY) {
				direction = 4;
			}

			// Touching slot 0 freezes the actor in place and shows frightened frames; a life is
			// lost only after the 1500 ms grace set by the last hit has run out.
			if (failed_two) {
				targetTileX2 = tileX;
				targetTileY = tileY;
				frightened = true;
				if (frightenTimer <= 0) {
					lives[0]--;

					activeIndex = 0;
					activeStep = 0;
					hitFrame = 7;
					ammo[0] = 0;
					numberOfRemainingEnemies = 1;

					frightenTimer = 1500;
				}
			} else {
				frightened = false;
			}

			// Slot 1 shares the same grace timer, so hitting either slot also protects the other
			// for 1500 ms.
			if (failed_one && frightenTimer <= 0) {
				lives[1]--;

				activeIndex = 1;
				activeStep = 0;
				hitFrame = 7;
				ammo[1] = 0;
				numberOfRemainingEnemies = 1;

				frightenTimer = 1500;

			}

		} else {

			// Positions are pixels scaled by 256, with 12-pixel tiles; tile 3 is 3*12<<8 = 9216.
			int nx = targetTileX2 * 12 << 8;
			int ny = targetTileY * 12 << 8;

			int ox = (startTileX * 12) << 8;
			int oy = (startTileY * 12) << 8;

			int dx = nx - ox;
			int dy = ny - oy;

			// Each call covers dt/1000 of the tile-to-tile distance, so one tile takes 1000 ms;
			// with dt 20, one 12-pixel step of 3072 units advances 61.
			int finx = cursorX + dx * dt / 1000;
			int finy = cursorY + dy * dt / 1000;

			// sprite finished moving
			if ((cursorX <= nx && finx >= nx || cursorX >= nx && finx <= nx)
					&& (cursorY <= ny && finy >= ny || cursorY >= ny && finy <= ny)) {
				cursorX = nx;
				cursorY = ny;
				// The byte cast keeps tile indices correct only below 128.
				tileX = (byte) ((cursorX>>8) / 12);
				tileY = (byte) ((cursorY>>8) / 12);
				// With the += dt below, this leaves moveTimer at zero when a tile is reached.
				moveTimer = -dt;
			}

			else {
				cursorX = finx;
				cursorY = finy;
			}
			moveTimer += dt;
		}
	}

	private static void drawActor(Graphics g) {

		//x
		int rx = (cursorX >> 8) - cameraPos[0] + (screenWidth >> 1);
		//y
		int ry = (cursorY >> 8) - cameraPos[1] + (viewHeight >> 1);

		StringResources.drawFrame(rx, ry, 121, g);

		int sp = 0;

		int num_of_frames = walkFrames[0].length;

		int mspf = 150;

		// The animation frame advances every 150 ms of moveTimer and wraps at the table length.
		sp = moveTimer / mspf % num_of_frames;

		// select sprite
		if (frightened) {

			sp = frightenedFrames[direction - 1][sp];
		} else {

			sp = walkFrames[direction - 1][sp];
		}

		if (sp >= 0)
			StringResources.drawFrame(rx,ry,sp, g);

		short cx_offset = StringResources.frames[sp][4];
		short cy_offset = StringResources.frames[sp][5];

		short sprite_w = StringResources.frames[sp][2];
		short sprite_h = StringResources.frames[sp][3];

		int real_cx = rx - cx_offset;
		int real_cy = ry - cy_offset;

		if (real_cy < viewHeight) {

			int real_h = sprite_h+4;
			int finY = real_cy + real_h;
			if (finY >= viewHeight)
				real_h = viewHeight - real_cy;

			g.setClip(real_cx - 2,
					real_cy, sprite_w + 7, real_h);

			int tx = tileX;
			int ty = tileY;
			// The mask reads the map byte as unsigned, 0 to 255, before the offset of 8 is
			// removed.
			int baseTileId = (tileMap[ty][tx] & 0xff);
			baseTileId -= 8;
			// these tiles are redrawn over the actor
			if (baseTileId == 82 ||
					baseTileId == 83 ||
					baseTileId == 66 ||
					baseTileId == 84
			) {
				drawTile(tx, ty, g);
			}

			drawTileFringe(tx, ty, g);
		}
	}

	private static void deactivate() {
		active = false;
		spawnDirectedBurst(0, 80, cursorX>>8, cursorY>>8, 15, 12, 0, 360, 600, 200);
	}

	private static void placeAt(int ih, int iv) {
		active = true;
		frightened = false;
		frightenTimer = 0;
		tileY = iv;
		tileX = ih;
		targetTileX2 = ih;
		targetTileY = iv;
		startTileX = ih;
		startTileY = iv;
		// Start fixed-point position exactly on the tile so the first arrival check sees it as
		// reached.
		cursorX = (tileX * 12) << 8;
		cursorY = (tileY * 12) << 8;
		direction = 2;
	}
}
