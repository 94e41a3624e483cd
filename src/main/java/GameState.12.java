import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Menu
{
	public static byte mode = 0;
	// Bit flags of the direction keys currently held
	public static int cameraY = 0;
	private static boolean stateReady;
	private static boolean stateChanged = false;
	private static int[] quadValues = new int[4];
	private static byte[] slotYState = new byte[2];
	private static int[] slot_YPlus = new int[2];
	private static boolean[] slotFlags = new boolean[2];
	private static int[] slotStart = new int[2];
	private static int[] slotEnd = new int[2];
	private static int[] slotTimer = new int[2];
	private static int[] slotOffset = new int[2];
	private static final int[] delayNormal = { 1600, 800, 800 };
	private static final int[] delayLong = { 4000, 2000, 2000 };
	private static final int[] delayLonger = { 6000, 3000, 3000 };
	private static int[] nextPageDelay = { -1, -1 };
	private static byte phase;
	// Running time counter, also drives blinking and ball spawning
	private static int staticDt;
	private static final int[] ACTOR_PAGES = { 35, 36, 37, 38, 39, 40, 66,
			41, 42, 43, 44, 67, 45, 46, 47, 48, 49, 65 };
	public static int[] pageIdx = new int[2];
	public static ListItem[] ams = new ListItem[ACTOR_PAGES.length];
	// Intersection point of the last segment test
	private static int intersectX;
	private static int intersectY;
	public static Image backBuffer;
	public static Graphics bg;
	private static boolean[] highlighted;
	private static final short[] itemIcons;
	private static int courtTop;
	private static int courtBottom;
	private static int courtHeight;
	private static int score;
	private static int highScore;
	// Paddle centres in 24.8 fixed point
	private static int playerPaddleY;
	private static int cpuPaddleY;
	// Balls: position and velocity in 24.8 fixed point
	private static int[] ballX;
	private static int[] ballY;
	private static int[] ballVelX;
	private static int[] ballVelY;
	private static short[] ballBounces;
	private static boolean[] ballActive;
	private static boolean resetPending;
	private static boolean running;
	private static boolean gameOver;
	private static boolean paused;
	private static int cpuAimOffset;
	// Particles: position and velocity in 24.8 fixed point, life counts down
	private static short[] particleX;
	private static short[] particleY;
	private static short[] particleVelX;
	private static short[] particleVelY;
	private static short[] particleLife;
	private static byte[] particleType;
	private static int particleCount;
	private static boolean revolutionMode;
	private static int elapsed;
	private static int paddleSize;
	private static final byte[] logoVertices;
	private static final byte[] logoTriangles;
	// Scanline span buffer for triangle filling
	private static int rasterWidth;
	private static int rasterHeight;
	private static int[] spanBuffer;
	private static int rasterOffsetX;
	private static int rasterOffsetY;

	private static void drawButtons(int x, int y, byte[][] shapes, byte[][] buttons, Graphics graphics)
	{
		graphics.getFont().getHeight();
		for (int i = 0; i < buttons.length; i++)
		{
			byte[] button = buttons[i];
			byte shape = button[0];
			// Button layout is scaled by 190/256, e.g. 100 becomes 74.
			int bx = x + (button[1] * 190 >> 8);
			int by = y + (button[2] * 190 >> 8);
			int bw = shapes[shape][0] * 190 >> 8;
			int bh = shapes[shape][1] * 190 >> 8;
			if (!highlighted[i])
			{
				if (shapes[shape][2] == 0)
					continue;
				graphics.setColor(2236962);
			} else
			{
				// Highlighted buttons blink
				if (staticDt % 1100 < 400)
				{
					if (shapes[shape][2] == 0)
						continue;
					graphics.setColor(2236962);
				} else
				{
					graphics.setColor(16770048);
				}
			}
			graphics.fillRect(bx, by, bw, bh);
			if (shapes[shape][2] != 0)
			{
				graphics.setColor(16777215);
				graphics.drawRect(bx, by, bw, bh);
			}
			if (itemIcons[i] >= 0)
			{
				drawIcon(bx + (bw >> 1), by + (bh >> 1), itemIcons[i], graphics);
			}
		}
	}

	private static void updatePong(int dt)
	{
		if (resetPending)
		{
			resetPending = false;
			// Both paddles and the first ball start at the court's vertical middle.
			playerPaddleY = (courtBottom - courtTop >> 1) + courtTop << 8;
			cpuPaddleY = (courtBottom - courtTop >> 1) + courtTop << 8;
			paddleSize = 25;
			for (int i = 0; i < 10; i++)
			{
				ballActive[i] = false;
			}
			ballActive[0] = true;
			ballY[0] = playerPaddleY;
			ballX[0] = Menu.screenWidth >> 1 << 8;
			ballBounces[0] = 0;
			randomizeBallVelocity(0);
			score = 0;
			elapsed = 0;
			particleCount = 0;
			for (int i = 0; i < 128; i++)
			{
				// Life -1 marks a free particle slot.
				particleLife[i] = -1;
			}
		}
		if (!running)
			return;
		if (paused)
			return;
		elapsed += dt;
		// The game speeds up over time
		int step = dt + (elapsed >> 15);
		int capped = elapsed;
		if (capped > 140000)
		{
			capped = 140000;
		}
		// Paddle shrinks linearly from 25 to 12 px over 140 s, e.g. 70 s gives 25 - 6 = 19.
		paddleSize = 25 - 13 * capped / 140000;
		movePlayerPaddle(step);
		moveCpuPaddle(step);
		moveBalls(step);
		spawnBalls(step);
		updateParticles(step);
		checkBalls();
		if (score > highScore)
		{
			highScore = score;
		}
	}

	private static void spawnBall(int index)
	{
		// Needs a screen wider than 80 px and courtBottom above courtTop, or the modulus is zero;
		// x lands in 40..screenWidth-41.
		int x = (nextRandom() >>> 1) % (Menu.screenWidth - 80) + 40;
		int y = (nextRandom() >>> 1) % (courtBottom - courtTop) + courtTop;
		ballActive[index] = true;
		ballX[index] = x << 8;
		ballY[index] = y << 8;
		// Spawned balls rest with zero velocity until no moving ball is left.
		ballVelX[index] = 0;
		ballVelY[index] = 0;
		ballBounces[index] = 0;
	}

	private static void spawnBalls(int dt)
	{
		// Counts the 1200 ms boundaries staticDt crossed during this step, e.g. 2300 to 2500 gives
		// one tick.
		int ticks = staticDt / 1200 - (staticDt - dt) / 1200;
		if (revolutionMode)
		{
			ticks = 1;
		}
		for (int t = 0; t < ticks; t++)
		{
			// Each tick spawns with chance 21 in 101; revolution mode tries every update.
			if (revolutionMode || (nextRandom() >>> 1) % 101 <= 20)
			{
				int free = -1;
				for (int i = 0; i < 10; i++)
				{
					if (!ballActive[i])
					{
						free = i;
						break;
					}
				}
				if (free == -1)
					return;
				spawnBall(free);
			}
		}
	}

	private static void randomizeBallVelocity(int index)
	{
		int vx = 0;
		int vy = 0;
		// Retries until the horizontal speed magnitude is at least 8, so every launched ball
		// crosses the court; the vertical speed may be zero.
		while (Math.abs(vx) < 8)
		{
			vx = nextRandom() % 14;
			vy = nextRandom() % 14;
		}
		ballVelX[index] = vx << 8;
		ballVelY[index] = vy << 8;
	}

	private static void checkBalls()
	{
		// Balls past the computer's paddle score
		for (int i = 0; i < 10; i++)
		{
			if (ballActive[i] && (ballVelX[i] != 0 || ballVelY[i] != 0) && ballX[i] > Menu.screenWidth << 8)
			{
				ballActive[i] = false;
				// Only a ball with exactly 384 bounces is worth 30 points.
				if (ballBounces[i] == 384)
				{
					score += 30;
				} else
				{
					score += 10;
				}
			}
		}
		boolean lostBall = false;
		for (int i = 0; i < 10; i++)
		{
			// A ball counts as lost 8 px past the left edge while still moving left; only
			// revolution mode deducts points.
			if (ballActive[i] && ballX[i] < -2048 && ballVelX[i] < 0)
			{
				ballActive[i] = false;
				lostBall = true;
				if (revolutionMode)
				{
					if (ballBounces[i] == 384)
					{
						score -= 30;
					} else
					{
						score -= 10;
					}
				}
			}
		}
		int moving = 0;
		int resting = 0;
		for (int i = 0; i < 10; i++)
		{
			// Resting counts every slot with zero velocity, active or not.
			if (ballVelX[i] == 0 && ballVelY[i] == 0)
			{
				resting++;
			} else if (ballActive[i])
			{
				moving++;
			}
		}
		// The game ends only when a ball was lost and no moving ball remains.
		if (lostBall && moving == 0)
		{
			running = false;
			gameOver = true;
			return;
		}
		if (moving == 0)
		{
			if (resting == 0)
			{
				int count = 7;
				if (revolutionMode)
				{
					count = 14;
				}
				for (int i = 0; i < count; i++)
				{
					spawnBall(i);
				}
			}
			// With nothing moving, all slots are launched together, including resting spawned
			// balls.
			for (int i = 0; i < 10; i++)
			{
				randomizeBallVelocity(i);
			}
		}
	}

	private static void movePlayerPaddle(int dt)
	{
		int direction = 0;
		// Up wins when both direction bits are held.
		if ((cameraY & 1) != 0)
		{
			direction = -1;
		} else if ((cameraY & 2) != 0)
		{
			direction = 1;
		}
		if (revolutionMode)
		{
			dt += dt >> 1;
		}
		playerPaddleY += direction * dt * 15;
		// Paddles may overhang the court by 2 px at either end.
		if (playerPaddleY < courtTop + (paddleSize >> 1) - 2 << 8)
		{
			playerPaddleY = courtTop + (paddleSize >> 1) - 2 << 8;
			return;
		}
		if (playerPaddleY > courtBottom - (paddleSize >> 1) + 2 << 8)
		{
			playerPaddleY = courtBottom - (paddleSize >> 1) + 2 << 8;
		}
	}

	private static void moveCpuPaddle(int dt)
	{
		int aimY = cpuPaddleY + (cpuAimOffset << 8);
		// Nearest ball coming towards the paddle, and nearest one going away
		int incoming = -1;
		int outgoing = -1;
		for (int i = 0; i < 10; i++)
		{
			if (ballActive[i] && (ballVelX[i] != 0 || ballVelY[i] != 0))
			{
				int incomingDist = 1000000;
				int outgoingDist = 1000000;
				// Distances of the current best candidates are recomputed each pass because the
				// choice may change during the loop.
				if (incoming >= 0)
				{
					int dx = Menu.screenWidth - 4 - (ballX[incoming] >> 8);
					int dy = aimY - ballY[incoming] >> 8;
					incomingDist = dx * dx + dy * dy;
				}
				if (outgoing >= 0)
				{
					int dx = Menu.screenWidth - 4 - (ballX[outgoing] >> 8);
					int dy = aimY - ballY[outgoing] >> 8;
					outgoingDist = dx * dx + dy * dy;
				}
				int dx = Menu.screenWidth - 4 - (ballX[i] >> 8);
				int dy = aimY - ballY[i] >> 8;
				int dist = dx * dx + dy * dy;
				if (ballVelX[i] < 0)
				{
					if (outgoingDist > dist)
					{
						outgoing = i;
					}
				} else if (incomingDist > dist)
				{
					incoming = i;
				}
			}
		}
		// With no ball approaching, the paddle follows the nearest receding ball.
		if (incoming < 0 && outgoing >= 0)
		{
			incoming = outgoing;
		}
		if (incoming < 0)
			return;
		int direction = 0;
		if (aimY < ballY[incoming])
		{
			direction = 1;
		}
		if (aimY > ballY[incoming])
		{
			direction = -1;
		}
		cpuPaddleY += direction * dt * 17;
		int newAimY = cpuPaddleY + (cpuAimOffset << 8);
		// Stops at the ball's height instead of overshooting it.
		if (direction == 1 && ballY[incoming] < newAimY || direction == -1 && ballY[incoming] > newAimY)
		{
			newAimY = ballY[incoming];
		}
		cpuPaddleY = newAimY - (cpuAimOffset << 8);
		if (cpuPaddleY < courtTop + (paddleSize >> 1) - 2 << 8)
		{
			cpuPaddleY = courtTop + (paddleSize >> 1) - 2 << 8;
			return;
		}
		if (cpuPaddleY > courtBottom - (paddleSize >> 1) + 2 << 8)
		{
			cpuPaddleY = courtBottom - (paddleSize >> 1) + 2 << 8;
		}
	}

	private static void moveBalls(int dt)
	{
		for (int i = 0; i < 10; i++)
		{
			if (ballActive[i])
			{
				int x = ballX[i];
				int y = ballY[i];
				int vx = ballVelX[i];
				int vy = ballVelY[i];
				int nx = x + (vx * dt >> 8);
				int ny = y + (vy * dt >> 8);
				boolean bounced = true;
				int bounces = 0;
				// At most 8 collisions are resolved per ball per step, so a ball caught between
				// contacts cannot loop forever.
				while (bounced && bounces < 8)
				{
					bounced = false;
					// Top wall
					if (vy < 0 && ny <= courtTop << 8)
					{
						if (segmentsIntersect(0, courtTop << 8, Menu.screenWidth << 8, courtTop << 8, x, y, nx, ny))
						{
							x = intersectX;
							y = intersectY + 1;
							ny = y - (ny - y);
						}
						vy *= -1;
						bounced = true;
					}
					// Bottom wall
					if (!bounced && vy > 0 && ny >= courtBottom << 8)
					{
						if (segmentsIntersect(0, courtBottom << 8, Menu.screenWidth << 8, courtBottom << 8, x, y, nx, ny))
						{
							x = intersectX;
							y = intersectY - 1;
							ny = y - (ny - y);
						}
						vy *= -1;
						bounced = true;
					}
					// Player paddle
					if (!bounced && vx < 0 && nx <= 1024
							&& segmentsIntersect(1024, playerPaddleY - (paddleSize >> 1 << 8) - 512, 1024,
									playerPaddleY + (paddleSize >> 1 << 8) + 768, x, y, nx, ny))
					{
						x = intersectX + 1;
						y = intersectY;
						nx = x - (nx - x);
						int reversed = vx * -1;
						bounced = true;
						// Hitting away from the paddle centre adds that offset to vy, e.g. 5 px
						// below centre adds 1280; each return also speeds the ball by 384.
						vy += y - playerPaddleY;
						vx = reversed + 384;
						score++;
					}
					// Computer paddle
					if (!bounced && vx > 0 && nx >= Menu.screenWidth - 4 << 8
							&& segmentsIntersect(Menu.screenWidth - 4 << 8, cpuPaddleY - (paddleSize >> 1 << 8) - 512,
									Menu.screenWidth - 4 << 8, cpuPaddleY + (paddleSize >> 1 << 8) + 768, x, y, nx, ny))
					{
						x = intersectX - 1;
						y = intersectY;
						nx = x - (nx - x);
						int reversed = vx * -1;
						bounced = true;
						vy += y - cpuPaddleY;
						vx = reversed - 384;
						// paddleSize stays within 12..25, so the divisor is 4..10 and never zero.
						cpuAimOffset = nextRandom() % ((paddleSize >> 1) - 2);
					}
					// Other balls
					if (!bounced)
					{
						for (int j = 0; j < 10; j++)
						{
							if (ballActive[j] && j != i)
							{
								int otherX = ballX[j] >> 8;
								int otherY = ballY[j] >> 8;
								int ownX = x >> 8;
								int ownY = y >> 8;
								int dx = otherX - ownX;
								int dy = otherY - ownY;
								// Balls closer than 4 px (squared distance under 16) both get new
								// random velocities, and this ball's path is recomputed from its
								// current point.
								if (dx * dx + dy * dy < 16)
								{
									randomizeBallVelocity(j);
									randomizeBallVelocity(i);
									vx = ballVelX[i];
									vy = ballVelY[i];
									nx = x + (vx * dt >> 8);
									ny = y + (vy * dt >> 8);
									bounced = true;
								}
							}
						}
					}
					if (bounced)
					{
						ballBounces[i]++;
						bounces++;
					}
				}
				if (bounces > 0)
				{
					spawnParticle((short) ballX[i], (short) ballY[i], (short) (ballVelX[i] >> 1),
							(short) (ballVelY[i] >> 1), (short) (1000 - (nextRandom() >>> 1) % 200), (byte) 0);
				}
				// A ball that bounced too often explodes
				if (ballBounces[i] > 512 && 128 - particleCount >= 32)
				{
					ballActive[i] = false;
					for (int p = 0; p < 32; p++)
					{
						spawnParticle((short) ballX[i], (short) ballY[i], (short) (nextRandom() % 16 << 8),
								(short) (nextRandom() % 16 << 8), (short) (1000 - (nextRandom() >>> 1) % 200),
								(byte) 1);
					}
				}
				ballX[i] = nx;
				ballY[i] = ny;
				ballVelX[i] = vx;
				ballVelY[i] = vy;
			}
		}
	}

	private static void drawPong(Graphics graphics)
	{
		graphics.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
		if (backBuffer != null)
		{
			graphics.drawImage(backBuffer, 0, 0, 0);
		}
		drawParticles(graphics);
		graphics.setColor(16777215);
		int playerY = playerPaddleY >> 8;
		graphics.fillRect(0, playerY - (paddleSize >> 1), 4, paddleSize);
		int cpuY = cpuPaddleY >> 8;
		int cpuTop = cpuY - (paddleSize >> 1);
		graphics.fillRect(Menu.screenWidth - 4, cpuTop, 4, paddleSize);
		for (int i = 0; i < 10; i++)
		{
			if (ballActive[i])
			{
				if (ballBounces[i] >= 384)
				{
					graphics.setColor(16753920);
				} else
				{
					graphics.setColor(16777215);
				}
				graphics.fillRect((ballX[i] >> 8) - 1, (ballY[i] >> 8) - 1, 3, 3);
			}
		}
		graphics.setColor(16753920);
		String scoreText = "SC=" + score + " HI=" + highScore;
		Font font = graphics.getFont();
		int scoreWidth = font.stringWidth(scoreText);
		graphics.drawString(scoreText, (Menu.screenWidth >> 1) - (scoreWidth >> 1), courtBottom + 8 + 1, 0);
		int titleWidth = font.stringWidth("EMPEROR BONG");
		graphics.drawString("EMPEROR BONG", (Menu.screenWidth >> 1) - (titleWidth >> 1), 1, 0);
		if (revolutionMode)
		{
			int modeWidth = font.stringWidth("REVOLUTION");
			graphics.drawString("REVOLUTION", (Menu.screenWidth >> 1) - (modeWidth >> 1),
					courtBottom + 8 + 2 + font.getHeight(), 0);
		}
		if (gameOver)
		{
			drawCenteredString(16753920, Menu.screenWidth >> 1, courtHeight >> 1, "GAME OVER", graphics);
		}
		if (paused)
		{
			drawCenteredString(16753920, Menu.screenWidth >> 1, courtHeight >> 1, "PAUSED", graphics);
		}
	}

	private static void renderPongBackground()
	{
		Graphics buffer = bg;
		buffer.setClip(0, 0, Menu.screenWidth, Menu.screenHeight);
		buffer.setColor(0);
		buffer.fillRect(0, 0, Menu.screenWidth, Menu.screenHeight);
		buffer.setColor(16777215);
		buffer.fillRect(0, courtTop - 8, Menu.screenWidth, 8);
		buffer.fillRect(0, courtBottom, Menu.screenWidth, 8);
		int leftOffsetX = SpriteSheet.frameValue(110, 4);
		int leftOffsetY = SpriteSheet.frameValue(110, 5);
		SpriteSheet.drawFrame(1 + leftOffsetX, courtBottom + 8 + leftOffsetY + 1, 110, buffer);
		int rightOffsetX = SpriteSheet.frameValue(174, 4);
		int rightOffsetY = SpriteSheet.frameValue(174, 5);
		int rightWidth = SpriteSheet.frameValue(174, 2);
		// Right sprite is aligned to the screen's right edge using its frame width.
		SpriteSheet.drawFrame(Menu.screenWidth - rightWidth - 1 + rightOffsetX, courtBottom + 8 + rightOffsetY + 1,
				174, buffer);
		buffer.setColor(985600);
		// Logo vertices are relative to this offset near the court centre.
		setRasterOffset((Menu.screenWidth >> 1) - 20, courtTop + (courtBottom - courtTop >> 1) + 20);
		// Logo drawn from triangles of vertex indices
		for (int i = 0; i < logoTriangles.length; i += 3)
		{
			// Indices are doubled because logoVertices holds x, y pairs.
			int v1 = logoTriangles[i] << 1;
			int v2 = logoTriangles[i + 1] << 1;
			int v3 = logoTriangles[i + 2] << 1;
			fillTriangle(buffer, logoVertices[v1], logoVertices[v1 + 1], logoVertices[v2], logoVertices[v2 + 1],
					logoVertices[v3], logoVertices[v3 + 1]);
		}
	}

	private static void pongKeyPressed(int key)
	{
		// Key 6 leaves the game from any state.
		if (key == 6)
		{
			exitGame((byte) 1);
			return;
		}
		// After game over, a key only requests a reset and does not start play.
		if (gameOver)
		{
			gameOver = false;
			resetPending = true;
			return;
		}
		// Any other key press starts play after a reset.
		running = true;
		switch (key)
		{
			case 1:
			case 12:
				cameraY |= 1;
				return;
			case 2:
			case 18:
				cameraY |= 2;
				return;
			case 3:
			case 14:
				cameraY |= 4;
				return;
			case 4:
			case 16:
				cameraY |= 8;
				return;
			case 7:
			case 15:
				if (paused)
				{
					paused = false;
					return;
				}
				paused = true;
				return;
			case 21:
				if (revolutionMode)
				{
					revolutionMode = false;
				} else
				{
					revolutionMode = true;
				}
				// Toggling the mode clears both scores, then restarts like key 20.
				score = 0;
				highScore = 0;
				// falls through to restart
			case 20:
				resetPending = true;
				// Play stays stopped until the next key press sets running again.
				running = false;
				break;
			default:
				break;
		}
	}

	private static void updateParticles(int dt)
	{
		for (int i = 0; i < 128; i++)
		{
			if (particleLife[i] >= 0)
			{
				particleLife[i] -= dt;
				if (particleLife[i] < 0)
				{
					particleCount--;
				} else
				{
					particleX[i] += particleVelX[i] * dt >> 8;
					particleY[i] += particleVelY[i] * dt >> 8;
					// Particles leaving the court vertically free their slot at once.
					if (particleY[i] >> 8 >= courtBottom || particleY[i] >> 8 <= courtTop)
					{
						particleLife[i] = -1;
						particleCount--;
					}
				}
			}
		}
	}

	private static void drawParticles(Graphics graphics)
	{
		for (int i = 0; i < 128; i++)
		{
			short life = particleLife[i];
			if (life >= 0)
			{
				int green = 255;
				int blue = 255;
				if (particleType[i] == 1)
				{
					green = 165;
					blue = 0;
				}
				// Fade out with remaining life
				graphics.setColor(255 * life / 1000, green * life / 1000, blue * life / 1000);
				graphics.fillRect(particleX[i] >> 8, particleY[i] >> 8, 1, 1);
			}
		}
	}

	private static void spawnParticle(short x, short y, short velX, short velY, short life, byte type)
	{
		int i = 0;
		// When all 128 slots are in use the particle is dropped.
		while (i < 128)
		{
			if (particleLife[i] >= 0)
			{
				i++;
				continue;
			}
			particleX[i] = x;
			particleY[i] = y;
			particleVelX[i] = velX;
			particleVelY[i] = velY;
			particleLife[i] = life;
			particleType[i] = type;
			particleCount++;
			// A bonus point when exactly 64 particles are alive at once.
			if (particleCount == 64)
			{
				score++;
			}
			return;
		}
	}

	private static void initPongLayout()
	{
		courtHeight = Menu.screenHeight;
		// Court height is capped at 176 px; the bottom 40 px hold the score and mode text.
		if (Menu.screenHeight > 176)
		{
			courtHeight = 176;
		}
		courtBottom = courtHeight - 40;
		initRaster(Menu.screenWidth, Menu.screenHeight);
	}

	private static void drawCenteredString(int color, int x, int y, String text, Graphics graphics)
	{
		Font font = graphics.getFont();
		int height = font.getHeight();
		drawOutlinedString(color, x - (font.stringWidth(text) >> 1), y - (height >> 1), text, graphics);
	}

	private static void drawOutlinedString(int color, int x, int y, String text, Graphics graphics)
	{
		graphics.setColor(0);
		// Draws the text at the 8 neighbouring offsets in black first, giving a 1 px outline under
		// the coloured text.
		for (int dy = -1; dy < 2; dy++)
		{
			for (int dx = -1; dx < 2; dx++)
			{
				if (dx != 0 || dy != 0)
				{
					graphics.drawString(text, x + dx, y + dy, 0);
				}
			}
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, 0);
	}

	private static void initRaster(int width, int height)
	{
		rasterWidth = width;
		rasterHeight = height;
		// Left edges first, right edges after them
		spanBuffer = new int[height << 1];
	}

	private static void setRasterOffset(int offsetX, int offsetY)
	{
		rasterOffsetX = offsetX;
		rasterOffsetY = offsetY;
	}

	private static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int width = rasterWidth;
		int height = rasterHeight;
		int ax = x1 + rasterOffsetX;
		int ay = y1 + rasterOffsetY;
		int bx = x2 + rasterOffsetX;
		int by = y2 + rasterOffsetY;
		int cx = x3 + rasterOffsetX;
		int cy = y3 + rasterOffsetY;
		int minY = ay;
		if (by < minY)
		{
			minY = by;
		}
		if (cy < minY)
		{
			minY = cy;
		}
		int maxY = ay;
		if (by > maxY)
		{
			maxY = by;
		}
		if (cy > maxY)
		{
			maxY = cy;
		}
		if (minY >= height)
			return;
		if (maxY < 0)
			return;
		if (minY < 0)
		{
			minY = 0;
		}
		if (maxY > height - 1)
		{
			maxY = height - 1;
		}
		// Rows start with left = width and right = 0 so that any edge column narrows them.
		for (int row = minY; row <= maxY; row++)
		{
			spanBuffer[row] = width;
			spanBuffer[row + height] = 0;
		}
		scanEdge(ax, ay, bx, by);
		scanEdge(ax, ay, cx, cy);
		scanEdge(bx, by, cx, cy);
		for (; minY < maxY + 1; minY++)
		{
			int left = spanBuffer[minY];
			graphics.fillRect(left, minY, spanBuffer[minY + height] - left + 1, 1);
		}
	}

	private static void scanEdge(int x1, int y1, int x2, int y2)
	{
		int height = rasterHeight;
		// Horizontal edges are skipped; the other two edges already cover their end rows, and
		// skipping avoids dividing by zero.
		if (y1 == y2)
			return;
		if (y2 < y1)
		{
			int swapY = y1;
			int swapX = x1;
			y1 = y2;
			x1 = x2;
			y2 = swapY;
			x2 = swapX;
		}
		int x = x1 << 8;
		int endX = x2 << 8;
		// Edge x is kept in 8.8 fixed point and stepped once per row, e.g. x from 0 to 10 over 4
		// rows gives step 640 and columns 0, 2, 5, 7, 10.
		int step = (endX - x) / (y2 - y1);
		for (; y1 <= y2; y1++)
		{
			int column = x >> 8;
			// Left edges go in the first half of spanBuffer and right edges in the second, so each
			// row keeps its smallest and largest column.
			if (spanBuffer[y1] > column)
			{
				spanBuffer[y1] = column;
			}
			if (spanBuffer[y1 + height] < column)
			{
				spanBuffer[y1 + height] = column;
			}
			x += step;
		}
	}
}
