/*
 * Shows a centred icon on a solid colour, optionally with a looping progress bar below it, and
 * fires one queued command after a key press or a timeout. tick adds elapsed time, moves the
 * shared bar, then sleeps 100 ms, so it also paces its caller. paint redraws the background and
 * icon only when dirty, and animated splashes set dirty on every frame.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Menu 
{
	/**
	 * A third of the screen width, fixed when the class loads.
	 */
	public static final int barWidth = Menu.screenWidth / 3;

	/**
	 * Static, so every splash shares it, and create(int) resets all bars. It holds hundredths of
	 * a pixel.
	 */
	public static int progress;
	public int transition = -1;
	/**
	 * Timeout in tick units; negative means none, and tick sets it to -1 once it fires.
	 */
	public int duration = -1;
	private int elapsed;
	public int iconIndex = -1;
	private boolean animated;
	public int color;
	/**
	 * Set at creation and by update; a still splash paints its background and icon once, then
	 * leaves them.
	 */
	private boolean dirty = true;
	
	public static final SplashScreen create(int iconIndex, int color) 
	{
		SplashScreen splash = create(iconIndex);
		splash.animated = true;
		splash.color = color;
		return splash;
	}

	public static final SplashScreen createStill(int iconIndex, int color) 
	{
		SplashScreen splash = new SplashScreen();
		splash.iconIndex = iconIndex;
		splash.color = color;
		return splash;
	}

	public static final SplashScreen create(int iconIndex) 
	{
		SplashScreen splash = new SplashScreen();
		splash.iconIndex = iconIndex;
		splash.progress = 0;
		splash.animated = true;
		return splash;
	}
	
	public final void update() 
	{
		elapsed = 0;
		dirty = true;
	}

	private SplashScreen() 
	{
	}
	
	/**
	 * Any key fires the transition; it is then disarmed, so the command is enqueued only once.
	 */
	public final synchronized void handleKey(int k) 
	{
		if (transition != -1) 
		{
			WorkerThread.enqueueCommand(transition, this);
			transition = -1;
		}
	}
	
	public final void tick(int frames) 
	{
		elapsed += frames;

		// the timeout is cleared so the action runs only once
		if (transition != -1 && duration >= 0 && elapsed >= duration) 
		{
			duration = -1;
			handleKey(0);
		}
		
		if (animated)
		{
			// Fills the bar in 5000 ticks, then wraps to empty: with barWidth 40, progress runs
			// 0..3999 and 100 ticks add 80, which is 0.8 px.
			progress += 100 * barWidth * frames / 5000;		// take a number of seconds to fill the bar
			progress %= 100 * barWidth;
		}
		try
		{
			Thread.sleep(100);
		}catch(InterruptedException e){}
	}
	
	public final void paint(Graphics g) 
	{
		final int screenWidth = Menu.screenWidth;
		final int screenHeight = Menu.screenHeight;
		g.setClip(0, 0, screenWidth, screenHeight);

		int iconX = 0;
		int iconY = 0;
		int iconH = 0;
		short[] iconData = null;
		if (iconIndex >= 0) 
		{
			iconData = StringResources.frames[iconIndex];
			iconH = iconData[3];
			iconY += iconH + 4;
		}
		// The icon plus a 4 px gap is centred vertically; the bar goes right below that gap, moved
		// up if it would leave the screen.
		iconY = (screenHeight - iconY) >> 1;
		
		if (animated)
		{
			dirty = true;
		}
		if (dirty)
		{
			g.setColor(color);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (iconIndex >= 0) 
		{
			if (dirty)
			{	
				iconX = (screenWidth - iconData[2]) >> 1;
				StringResources.drawFrame(iconX + iconData[4], iconY + iconData[5], iconIndex, g);
			}
			iconY += iconH + 4;
		}
		
		if (animated)
		{
			final int w = barWidth;
			int cx = (screenWidth - w) / 2;
			int topY = iconY;
			final int h = 6;
			if (topY + h >= screenHeight) 
			{
				topY = screenHeight - h - 1;
			}

			g.setColor(0xa0a0a0);
			g.drawRect(cx, topY, w, h);
			g.setColor(0x202020);
			// The frame's four corner pixels are darkened.
			g.fillRect(cx, topY, 1, 1);
			g.fillRect(cx + w, topY, 1, 1);
			g.fillRect(cx, topY + h, 1, 1);
			g.fillRect(cx + w, topY + h, 1, 1);
			g.setColor(0xb0b0b0);
			// The fill sits 2 px inside the frame and is 3 px shorter than progress in whole
			// pixels.
			g.fillRect(cx + 2, topY + 2, progress / 100 - 3, 3);
		}
		dirty = false;
	}
}
