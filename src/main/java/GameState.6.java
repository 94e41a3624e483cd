import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Menu
{
	public static byte screenMode = 0;
	public static byte stageType = 0;
	private static byte lastScreenMode = 0;
	public static int levelTicks = 0;
	/**
	 * Minus minus 4, i.e. screen height plus 4.
	 */
	private static int viewHeight = Menu.screenHeight - -4;
	private static boolean suspended;
	private static boolean tableDirty = false;
	private static int[] camera = new int[4];
	private static int frameTime;
	private static byte[] playerStates = new byte[2];
	private static boolean[] playerReady = new boolean[2];
	private static boolean[] playerAlive = new boolean[2];
	private static boolean blinkState;
	/**
	 * Each row cycles a, b, a, c, so the first frame repeats between the other two.
	 */
	private static final short[][] walkFrames = {{116, 117, 116, 118}, {113, 114, 113, 115}, {107, 108, 107, 109},
			{110, 111, 110, 112}};
	private static int[] playerTimers = new int[2];
	private static int[] playerTargets = {-1, -1};
	private static byte phase;
	private static int animOffset;
	public static boolean showHud = true;
	private static final int[] resourceIds = {35, 36, 37, 38, 39, 40, 66, 41, 42, 43, 44, 67, 45, 46, 47, 48, 49, 65};
	public static int[] playerScores = new int[2];
	public static byte[] playerWins = new byte[2];
	/**
	 * Static field read through a null-typed expression. Java resolves static members by type, so
	 * this never throws, and the array gets one slot per resource id (18).
	 */
	public static Resource[] resources = new Resource[((GameState) null).resourceIds.length];
	public static byte[][] objectLayer = (byte[][]) null;
	private static byte[][] overlayLayer;
	private static byte[][] groundLayer;
	private static byte mapWidth;
	private static byte mapHeight;
	public static int levelId = 33;
	private static byte gameRule;
	private static short[] groundFrames;
	private static byte[] overrideX;
	private static byte[] overrideY;
	private static byte[] overrideFrame;
	private static int overrideCount;
	private static int hitX;
	private static int hitY;
	private static int pixBufWidth;
	private static int pixBufHeight;
	private static int pixBufHalfW;
	private static int pixBufHalfH;
	private static int clipOffsetX;
	private static int clipOffsetY;
	public static Image offscreenImg;
	public static Graphics offscreenG;
	private static boolean redrawing = false;
	private static int itemCount;
	private static int itemSpeed = 10;
	private static byte[] itemState;
	private static byte[] itemDir;
	// item positions in 8-bit fixed point pixels
	private static int[] itemPosX;
	private static int[] itemPosY;
	private static int[] itemTargetX;
	private static int[] itemTargetY;
	private static byte[] itemHomeX;
	private static byte[] itemHomeY;
	private static int[] itemTimer;
	/**
	 * Indexed by direction minus 1.
	 */
	private static byte[] dirOffsetX = {-3, -7, 0, -5};
	private static byte[] dirOffsetY = {-9, -3, -9, 0};
	private static int itemFrame;
	private static final short[] itemFrameChoices = {295};
	private static byte[][] playerStats;
	private static byte[][][] playerGrids;
	private static final short[][] waveOffsets;
	public static int repaintFlag;
	private static boolean stageStarted;
	private static boolean stageFinished;
	private static int[] effectTimer;
	private static int[] effectState;
	private static int effectX;
	private static int effectY;

	private static void setScreenMode(byte newMode)
	{
		// The summary is prepared before the mode changes.
		if (newMode == 5)
		{
			prepareSummary();
		}
		screenMode = newMode;
		// Drops the offscreen buffer, so the next mode has to create its own; the collection below
		// lets that memory be reclaimed first.
		offscreenImg = null;
		offscreenG = null;
		repaintFlag = 1;
		if (lastScreenMode != newMode)
		{
			lastScreenMode = newMode;
		}
		System.gc();
		ScreenManager.refresh();
	}

	private static void startLevel(int level, byte variant)
	{
		clearLevel();
		levelTicks = 0;
		// The flag is cleared only when neither the new nor the previous level is 32.
		if (level != 32 && levelId != 32)
		{
			ScreenManager.levelFlag = false;
		}
		levelId = level;
		// Sets the mode directly, so unlike setScreenMode the offscreen buffer is kept and no
		// refresh is requested.
		screenMode = 0;
		stageType = variant;
		stageStarted = false;
		stageFinished = false;
		Assets.set(26, null);
		Assets.set(24, null);
	}

	// integer square root
	public static final int isqrt(int n)
	{
		// Bit-by-bit square root. For each bit b = 2^s from 2^15 down, adding b to root costs (2 *
		// root + b) << s of the remaining n. Returns floor(sqrt(n)), e.g. 10 gives 3 and 16 gives
		// 4. Negative n gives 0.
		int root = 0;
		int bit = 32768;
		int shift = 15;
		do
		{
			int currentShift = shift;
			shift = currentShift - 1;
			int trial;
			if (n >= (trial = (root << 1) + bit << currentShift))
			{
				root += bit;
				n -= trial;
			}
		} while ((bit >>= 1) != 0);
		return root;
	}

	// intersection of segments p-a and b-c in 5-bit fixed point; stores the hit point
	private static boolean hitTestQuad(int px, int py, int ax, int ay, int bx, int by, int cx, int cy)
	{
		// i (along p to a) and l (along the other segment) are in 1/32 steps, so both lying in
		// 0..32 means the segments cross. A zero denominator means parallel or degenerate
		// segments; it returns false and leaves hitX and hitY unchanged. Otherwise hitX and hitY
		// are set even when the crossing lies outside the segments.
		int denom;
		if ((denom = px * (cy - by) + ax * (by - cy) + cx * (ay - py) + bx * (py - ay)) == 0) return false;
		int i = (px * (cy - by) + bx * (py - cy) + cx * (by - py) << 5) / denom;
		int l = -(px * (by - ay) + ax * (py - by) + bx * (ay - py) << 5) / denom;
		hitX = px + (i * (ax - px) >> 5);
		hitY = py + (i * (ay - py) >> 5);
		if (0 <= i && i <= 32 && 0 <= l && l <= 32)
		{
			return true;
		}
		return false;
	}

	private static void createBuffer(int w, int h, int clipAx, int clipAy, int clipBx, int clipBy)
	{
		pixBufWidth = w;
		pixBufHeight = h;
		// The halves centre the view in drawTiled and scrollBuffer; the clip offsets are the tile
		// margins used by renderTiles.
		pixBufHalfW = w >> 1;
		pixBufHalfH = h >> 1;
		clipOffsetX = clipBx;
		clipOffsetY = clipBy;
		offscreenImg = Image.createImage(w, h);
		// Retries once after a collection; a null image leaves the buffer unset, and the drawing
		// methods check for it.
		if (offscreenImg == null)
		{
			System.gc();
			offscreenImg = Image.createImage(w, h);
		}
		if (offscreenImg == null) return;
		offscreenG = offscreenImg.getGraphics();
		offscreenG.setColor(0);
		offscreenG.fillRect(0, 0, w, h);
	}

	// draws the wrap-around buffer centred on srcX/srcY in four pieces
	private static void drawTiled(Graphics g, int srcX, int srcY, int destX, int destY)
	{
		if (offscreenImg == null) return;
		int sx1 = g.getClipX(), sy1 = g.getClipY(), sw = g.getClipWidth(), sh = g.getClipHeight();
		srcX = srcX % pixBufWidth;
		srcY = srcY % pixBufHeight;
		int u1 = srcX - pixBufHalfW, v1 = srcY - pixBufHalfH;
		int u2 = srcX + pixBufHalfW, v2 = srcY + pixBufHalfH;
		// The window is one buffer wide and high, so it always meets the left or right seam and
		// the top or bottom seam. These four cases, each drawing four clipped copies, therefore
		// cover every centre.
		if (u1 <= 0 && v1 <= 0)
		{
			g.setClip(-u1 + destX, -v1 + destY, pixBufWidth + u1, pixBufHeight + v1);
			g.drawImage(offscreenImg, -u1 + destX, -v1 + destY, 0);
			g.setClip(0 + destX, -v1 + destY, -u1, pixBufHeight + v1);
			g.drawImage(offscreenImg, -pixBufWidth - u1 + destX, -v1 + destY, 0);
			g.setClip(0 + destX, 0 + destY, -u1, -v1);
			g.drawImage(offscreenImg, -pixBufWidth - u1 + destX, -pixBufHeight - v1 + destY, 0);
			g.setClip(-u1 + destX, 0 + destY, pixBufWidth + u1, -v1);
			g.drawImage(offscreenImg, -u1 + destX, -pixBufHeight - v1 + destY, 0);
		} else if (u1 <= 0 && v2 >= pixBufHeight)
		{
			int offY = v2 - pixBufHeight;
			g.setClip(-u1 + destX, 0 + destY, pixBufWidth + u1, pixBufHeight - offY);
			g.drawImage(offscreenImg, -u1 + destX, -offY + destY, 0);
			g.setClip(0 + destX, 0 + destY, -u1, pixBufHeight - offY);
			g.drawImage(offscreenImg, -pixBufWidth - u1 + destX, -offY + destY, 0);
			g.setClip(0 + destX, pixBufHeight - offY + destY, -u1, offY);
			g.drawImage(offscreenImg, -pixBufWidth - u1 + destX, pixBufHeight - offY + destY, 0);
			g.setClip(-u1 + destX, pixBufHeight - offY + destY, pixBufWidth + u1, offY);
			g.drawImage(offscreenImg, -u1 + destX, pixBufHeight - offY + destY, 0);
		} else if (u2 >= pixBufWidth && v1 <= 0)
		{
			int offX = u2 - pixBufWidth;
			g.setClip(0 + destX, -v1 + destY, pixBufWidth - offX, pixBufHeight + v1);
			g.drawImage(offscreenImg, -offX + destX, -v1 + destY, 0);
			g.setClip(pixBufWidth - offX + destX, -v1 + destY, offX, pixBufHeight + v1);
			g.drawImage(offscreenImg, -0 + pixBufWidth - offX + destX, -v1 + destY, 0);
			g.setClip(pixBufWidth - offX + destX, 0 + destY, offX, -v1);
			g.drawImage(offscreenImg, -0 + pixBufWidth - offX + destX, -pixBufHeight - v1 + destY, 0);
			g.setClip(0 + destX, 0 + destY, pixBufWidth - offX, -v1);
			g.drawImage(offscreenImg, -offX + destX, -pixBufHeight - v1 + destY, 0);
		} else
		{
			int offX = u2 - pixBufWidth, offY = v2 - pixBufHeight;
			g.setClip(0 + destX, 0 + destY, pixBufWidth - offX, pixBufHeight - offY);
			g.drawImage(offscreenImg, -offX + destX, -offY + destY, 0);
			g.setClip(pixBufWidth - offX + destX, 0 + destY, offX, pixBufHeight - offY);
			g.drawImage(offscreenImg, -0 + pixBufWidth - offX + destX, -offY + destY, 0);
			g.setClip(pixBufWidth - offX + destX, pixBufHeight - offY + destY, offX, offY);
			g.drawImage(offscreenImg, -0 + pixBufWidth - offX + destX, -0 + pixBufHeight - offY + destY, 0);
			g.setClip(0 + destX, pixBufHeight - offY + destY, pixBufWidth - offX, offY);
			g.drawImage(offscreenImg, -offX + destX, -0 + pixBufHeight - offY + destY, 0);
		}
		// Restores the caller's clip, which each piece above overwrote.
		g.setClip(sx1, sy1, sw, sh);
	}

	public static final void redrawView()
	{
		if (offscreenImg == null) return;
		switch (screenMode)
		{
			case 1:
				// Screen-wide, viewHeight-tall area centred on the camera, with inclusive bounds.
				renderTiles(camera[0] - (Menu.screenWidth >> 1) + 0, camera[1] - (viewHeight >> 1) + 0,
						camera[0] + (Menu.screenWidth >> 1) - 0 - 1, camera[1] + (viewHeight >> 1) - 0 - 1);
				return;
			case 4:
				renderMapView();
				return;
			case 5:
				renderSummary();
				break;
			default:
				break;
		}
	}

	// redraws the strips uncovered when the view moves from old to new centre
	private static void scrollBuffer(int oldX, int oldY, int newX, int newY)
	{
		// Horizontal strips span the new full height and vertical strips the new full width, so a
		// corner where both axes moved is drawn twice.
		if (newX < oldX)
		{
			// The strip width equals the distance moved, e.g. a centre moving from 100 to 90 with
			// a 200-wide buffer redraws pixels -10 to -1.
			int left = newX - (pixBufWidth >> 1);
			int right = oldX - (pixBufWidth >> 1) - 1;
			renderTiles(left, newY - (pixBufHeight >> 1), right, newY + (pixBufHeight >> 1) - 1);
		} else if (newX > oldX)
		{
			int left = oldX + (pixBufWidth >> 1);
			int right = newX + (pixBufWidth >> 1) - 1;
			renderTiles(left, newY - (pixBufHeight >> 1), right, newY + (pixBufHeight >> 1) - 1);
		}
		if (newY < oldY)
		{
			int left = newX - (pixBufWidth >> 1);
			int right = newX + (pixBufWidth >> 1) - 1;
			renderTiles(left, newY - (pixBufHeight >> 1), right, oldY - (pixBufHeight >> 1) - 1);
			return;
		}
		if (newY > oldY)
		{
			int left = newX - (pixBufWidth >> 1);
			int right = newX + (pixBufWidth >> 1) - 1;
			renderTiles(left, oldY + (pixBufHeight >> 1), right, newY + (pixBufHeight >> 1) - 1);
		}
	}

	private static void setBufferClip(Graphics g, int x, int y, int w, int h)
	{
		// Clamps the clip into the buffer; a rectangle starting past an edge ends with zero width
		// or height.
		if (x < 0)
		{
			x = 0;
		}
		if (y < 0)
		{
			y = 0;
		}
		if (w < 0)
		{
			w = 0;
		}
		if (h < 0)
		{
			h = 0;
		}
		if (x > pixBufWidth)
		{
			x = pixBufWidth;
		}
		if (y > pixBufHeight)
		{
			y = pixBufHeight;
		}
		if (x + w > pixBufWidth)
		{
			w = pixBufWidth - x;
		}
		if (y + h > pixBufHeight)
		{
			h = pixBufHeight - y;
		}
		g.setClip(x, y, w, h);
	}

	// draws the map area between the given pixel bounds into the wrap-around buffer
	private static void renderTiles(int left, int top, int right, int bottom)
	{
		if (levelId == 13) return;
		if (offscreenImg == null) return;
		redrawing = true;
		int frame = -1;
		syncTiles();
		Graphics g = offscreenG;
		// Integer division truncates toward zero, so a negative edge lands one tile too far right
		// or down; startX and startY begin one tile earlier in that case. The clip offsets widen
		// the scan by that many tiles on each side, so sprites anchored outside the area but
		// overhanging it are still drawn.
		int tileLeft = left / 12;
		int tileTop = top / 12;
		int tileRight = right / 12;
		int tileBottom = bottom / 12;
		int spanX = tileRight - tileLeft + (clipOffsetX << 1);
		int spanY = tileBottom - tileTop + (clipOffsetY << 1);
		int startX;
		if (left < 0)
		{
			startX = -1 - clipOffsetX;
		} else
		{
			startX = -clipOffsetX;
		}
		int startY;
		if (top < 0)
		{
			startY = -1 - clipOffsetY;
		} else
		{
			startY = -clipOffsetY;
		}
		// pass 0 draws the ground back to front, pass 1 objects and overlays
		for (byte pass = 0; pass < 2; pass++)
		{
			for (int row = startY; row <= spanY; row++)
			{
				for (int col = startX; col <= spanX; col++)
				{
					int tx;
					int ty;
					if (pass > 0)
					{
						tx = tileLeft + col;
						ty = tileTop + row;
					} else
					{
						tx = tileLeft + spanX - col;
						ty = tileTop + spanY - row;
					}
					int overlay = -1;
					int object;
					byte ground;
					if (tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight)
					{
						// Object bytes below 8 give negative values and are skipped. Overlay bytes
						// are stored plus one, so 0 means none. Tiles outside the map read as
						// ground 0 with neither.
						object = (objectLayer[ty][tx] & 0xff) - 8;
						ground = groundLayer[ty][tx];
						overlay = (overlayLayer[ty][tx] & 0xff) - 1;
					} else
					{
						object = -8;
						ground = 0;
					}
					for (int layer = 0; layer < 2; layer++)
					{
						if (pass == 0)
						{
							if (layer != 0)
							{
								continue;
							}
							frame = groundFrames[ground];
						} else if (pass == 1)
						{
							if (layer == 0)
							{
								if (object < 0)
								{
									continue;
								}
								frame = object;
							} else
							{
								// Linear search of the override list; the first entry for this
								// tile replaces its overlay frame.
								for (frame = 0; frame < overrideCount && (overrideX[frame] != tx || overrideY[frame] != ty); frame++) {}
								if (frame < overrideCount)
								{
									frame = overrideFrame[frame];
								} else
								{
									if (overlay < 0)
									{
										continue;
									}
									frame = overlay;
								}
							}
						}
						short[] info;
						short anchorX = (info = Sprites.frames[frame])[4];
						short anchorY = info[5];
						short width = info[2];
						short height = info[3];
						int drawX = tx * 12 - anchorX;
						int drawY = ty * 12 - anchorY;
						int clipLeft;
						if ((clipLeft = left - drawX) < 0)
						{
							clipLeft = 0;
						}
						int clipRight;
						if ((clipRight = right - drawX + 1) > width)
						{
							clipRight = width;
						}
						int clipW = clipRight - clipLeft;
						if (drawX + clipLeft + clipW >= left && drawX + clipLeft <= right)
						{
							int clipTop;
							if ((clipTop = top - drawY) < 0)
							{
								clipTop = 0;
							}
							int clipBottom;
							if ((clipBottom = bottom - drawY + 1) > height)
							{
								clipBottom = height;
							}
							int clipH = clipBottom - clipTop;
							if (drawY + clipTop + clipH >= top && drawY + clipTop <= bottom)
							{
								// Adding one buffer size before % keeps the position non-negative
								// for drawX and drawY down to minus the buffer size.
								int bufX = (drawX + pixBufWidth) % pixBufWidth;
								int bufY = (drawY + pixBufHeight) % pixBufHeight;
								setBufferClip(g, bufX + clipLeft, bufY + clipTop, clipW, clipH);
								Sprites.draw(bufX + anchorX, bufY + anchorY, frame, g);
								// repeat the sprite where it wraps past the buffer edges
								byte wraps = 0;
								if (bufX + clipLeft + clipW >= pixBufWidth)
								{
									if (bufX + clipLeft < pixBufWidth)
									{
										setBufferClip(g, 0, bufY + clipTop, bufX + clipLeft + clipW - pixBufWidth, clipH);
									} else
									{
										setBufferClip(g, bufX + clipLeft - pixBufWidth, bufY + clipTop, clipW, clipH);
									}
									Sprites.draw(bufX - pixBufWidth + anchorX, bufY + anchorY, frame, g);
									wraps = 1;
								}
								if (bufY + clipTop + clipH >= pixBufHeight)
								{
									if (bufY + clipTop < pixBufHeight)
									{
										setBufferClip(g, bufX + clipLeft, 0, clipW, bufY + clipTop + clipH - pixBufHeight);
									} else
									{
										setBufferClip(g, bufX + clipLeft, bufY + clipTop - pixBufHeight, clipW, clipH);
									}
									Sprites.draw(bufX + anchorX, bufY - pixBufHeight + anchorY, frame, g);
									wraps++;
								}
								if (wraps == 2)
								{
									int cornerX;
									int cornerW;
									if (bufX + clipLeft < pixBufWidth)
									{
										cornerX = 0;
										cornerW = bufX + clipLeft + clipW - pixBufWidth;
									} else
									{
										cornerX = bufX + clipLeft - pixBufWidth;
										cornerW = clipW;
									}
									int cornerY;
									int cornerH;
									if (bufY + clipTop < pixBufHeight)
									{
										cornerY = 0;
										cornerH = bufY + clipTop + clipH - pixBufHeight;
									} else
									{
										cornerY = bufY + clipTop - pixBufHeight;
										cornerH = clipH;
									}
									setBufferClip(g, cornerX, cornerY, cornerW, cornerH);
									Sprites.draw(bufX - pixBufWidth + anchorX, bufY - pixBufHeight + anchorY, frame, g);
								}
							}
						}
					}
				}
			}
		}
		redrawing = false;
	}

	private static int groundAt(int x, int y)
	{
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight)
		{
			return groundLayer[y][x];
		}
		return 0;
	}

	private static final int objectAt(int x, int y)
	{
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight)
		{
			return objectLayer[y][x] & 0xff;
		}
		return 0;
	}

	private static final int overlayAt(int x, int y)
	{
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight)
		{
			return (overlayLayer[y][x] & 0xff) - 1;
		}
		return -1;
	}

	private static int loadItems(byte[] data, int pos)
	{
		// Format: one signed count byte, then one tile x and y byte pair per item. Returns the
		// index after the last pair. A negative count makes the array allocation throw.
		itemCount = data[pos++];
		itemState = new byte[itemCount];
		itemDir = new byte[itemCount];
		itemHomeX = new byte[itemCount];
		itemHomeY = new byte[itemCount];
		itemPosX = new int[itemCount];
		itemPosY = new int[itemCount];
		itemTargetX = new int[itemCount];
		itemTargetY = new int[itemCount];
		itemTimer = new int[itemCount];
		for (int i = 0; i < itemCount; i++)
		{
			byte tileX = data[pos++];
			byte tileY = data[pos++];
			itemHomeX[i] = tileX;
			itemHomeY[i] = tileY;
			// Tile times 12 pixels in 8-bit fixed point, e.g. tile 3 gives 36 << 8 = 9216.
			itemPosX[i] = tileX * 12 << 8;
			itemPosY[i] = tileY * 12 << 8;
			itemState[i] = 0;
		}
		return pos;
	}

	private static void drawIdleItems(Graphics g)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (itemState[i] == 0 || itemState[i] == 3)
			{
				drawItem(g, i, false);
			}
		}
	}

	private static void drawItem(Graphics g, int index, boolean moving)
	{
		int px = itemPosX[index] >> 8;
		int py = itemPosY[index] >> 8;
		int tileX = px / 12;
		int tileY = py / 12;
		int screenX = px + (-camera[0] + (Menu.screenWidth >> 1));
		int screenY = py + (-camera[1] + (viewHeight >> 1));
		if (!moving)
		{
			// Resting items are drawn 2 pixels higher, and not at all when off screen or when an
			// entity stands on their tile.
			screenY -= 2;
			if (!isOnScreen(screenX, screenY))
			{
				return;
			}
			if (entityAt(tileX, tileY) >= 0)
			{
				return;
			}
		} else
		{
			byte dir = itemDir[index];
			// dir must be 1 to 4; it indexes the offset tables as dir - 1.
			int baseX = screenX + dirOffsetX[dir - 1];
			int baseY = screenY + dirOffsetY[dir - 1];
			int stepX = 0;
			int stepY = 0;
			if (dir == 3)
			{
				stepY = 1;
			} else if (dir == 1)
			{
				stepY = 1;
			} else if (dir == 4)
			{
				stepX = 1;
			} else
			{
				stepX = 1;
			}
			int time;
			int timeSquared = (time = itemTimer[index]) * time;
			// The offset grows with the square of the timer, scaled down by 2^16 and then halved,
			// e.g. timer 512 gives 512 * 512 >> 16 = 4, then 2 pixels.
			int offX = stepX * timeSquared >> 16;
			int offY = stepY * timeSquared >> 16;
			int halfX = offX >> 1;
			int halfY = offY >> 1;
			screenX = baseX + halfX;
			screenY = baseY + halfY;
		}
		int blink;
		// respawning items blink
		if (itemState[index] == 3 && ((blink = itemTimer[index] / 200) & 1) == 1)
		{
			return;
		}
		drawFrame(screenX, screenY, itemFrame, g);
	}

	private static void updateItems(int elapsed)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (itemState[i] == 3)
			{
				itemTimer[i] += elapsed;
				// A waiting item returns home after 1000 units. With one entry in itemFrameChoices
				// the pick is always 295; >>> 1 clears the sign bit so the index is never
				// negative.
				if (itemTimer[i] >= 1000)
				{
					itemState[i] = 0;
					itemPosX[i] = itemHomeX[i] * 12 << 8;
					itemPosY[i] = itemHomeY[i] * 12 << 8;
					if (itemFrame != 80)
					{
						itemFrame = itemFrameChoices[(nextRandom() >>> 1) % itemFrameChoices.length];
					}
					repaintFlag = 1;
				}
			} else if (itemState[i] == 2)
			{
				byte dir = itemDir[i];
				int stepX = 0;
				int stepY = 0;
				if (dir == 3)
				{
					stepX = -1;
				} else if (dir == 1)
				{
					stepX = 1;
				} else if (dir == 4)
				{
					stepY = -1;
				} else
				{
					stepY = 1;
				}
				// Caps one step at 1536 fixed-point units, 6 pixels or half a tile, so a long
				// frame cannot jump over a tile. At speed 10, elapsed is capped to 153, giving
				// 1530.
				if (elapsed > 1536 / itemSpeed)
				{
					elapsed = 1536 / itemSpeed;
				}
				int distance = itemSpeed * elapsed;
				itemTimer[i] += elapsed;
				int nextX = itemPosX[i] + stepX * distance;
				int nextY = itemPosY[i] + stepY * distance;
				int edgeX = nextX;
				int edgeY = nextY;
				// When moving right or down, the test point is pushed 1280 units (5 pixels) ahead
				// to reach the item's leading edge; left and up use the position itself.
				if (stepX == 1)
				{
					edgeX += 1280;
				}
				if (stepY == 1)
				{
					edgeY += 1280;
				}
				int tileX = edgeX / 12 >> 8;
				int tileY = edgeY / 12 >> 8;
				int stopped = 0;
				// Stops once the leading edge is 4 or more tiles from home on either axis.
				if (Math.abs(tileX - itemHomeX[i]) >= 4 || Math.abs(tileY - itemHomeY[i]) >= 4)
				{
					stopped = 1;
				}
				if (tileHasFlag(tileX, tileY, 64))
				{
					itemState[i] = 0;
					triggerBlast(tileX, tileY, dir, -1, 12);
					stopped = 1;
				}
				if (stopped == 1)
				{
					itemState[i] = 0;
					// Snaps to the tile holding the last accepted position, not the rejected next
					// one, e.g. 9300 / 12 >> 8 gives tile 3, back to 9216.
					int restX = itemPosX[i] / 12 >> 8;
					int restY = itemPosY[i] / 12 >> 8;
					itemPosX[i] = restX * 12 << 8;
					itemPosY[i] = restY * 12 << 8;
					// Byte flag -128 sends the item into the respawn countdown.
					if (tileHasFlag(restX, restY, -128))
					{
						itemState[i] = 3;
						itemTimer[i] = 0;
					} else if (gameRule == 2 && objectAt(restX, restY) < 8 && effectState[0] < 0)
					{
						effectState[0] = 0;
						effectTimer[0] = 0;
						effectX = itemPosX[i];
						effectY = itemPosY[i];
					}
					onItemStopped();
					repaintFlag = 1;
				} else
				{
					itemPosX[i] = nextX;
					itemPosY[i] = nextY;
				}
			}
		}
	}

	private static void setPlayerRange(int player, byte range)
	{
		// Row 3 keeps the previous range and row 2 the new one.
		playerStats[3][player] = playerStats[2][player];
		playerStats[2][player] = range;
		if (range == 0)
		{
			playerStats[5][player] = 0;
		} else
		{
			playerStats[5][player] = 1;
			// Side 2 * range - 1, e.g. range 3 gives 5 by 5. A fresh grid drops the old contents,
			// while range 0 keeps the old grid.
			playerGrids[player] = new byte[(range << 1) - 1][(range << 1) - 1];
		}
		playerStats[7][player] = 1;
		tableDirty = true;
	}

	private static void drawFrameRow(int x, int y, short[] frames, int period, int time, Graphics g, boolean animate)
	{
		int elapsed = time + animOffset;
		// animate false pins step 0. Otherwise period must be non-zero, and each waveOffsets row
		// needs at least frames.length entries.
		int step = animate ? elapsed / period % waveOffsets.length : 0;
		if (frames[0] == 136)
		{
			if (step % 2 == 1)
			{
				Sprites.draw(x, y, 134, g);
			} else
			{
				Sprites.draw(x, y, 135, g);
			}
		} else if (step % 2 == 1)
		{
			Sprites.draw(x, y, 139, g);
		} else
		{
			Sprites.draw(x, y, 140, g);
		}
		for (int i = 0; i < frames.length; i++)
		{
			Sprites.draw(x + waveOffsets[step][i], y, frames[i], g);
		}
	}
}
