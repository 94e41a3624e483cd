package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Gauge extends Component 
{
	/**
	 * Computed once at class load from screenWidth, so later changes to screenWidth do not resize
	 * the bar.
	 */
	public static final int barWidth = Component.screenWidth / 3;

	/**
	 * Static, so every gauge shares it, and createAnimated resets all bars. It holds hundredths of
	 * a pixel.
	 */
	public static int progress;
	public int actionId = -1;
	public int timeoutMs = -1;
	private int elapsed;
	public int iconIndex = -1;
	private boolean animated;
	public int color;
	private boolean dirty = true;
	
	public static final Gauge createAnimatedBar(int iconIndex, int color) 
	{
		Gauge gauge = createAnimated(iconIndex);
		gauge.animated = true;
		gauge.color = color;
		return gauge;
	}

	public static final Gauge createBar(int iconIndex, int color) 
	{
		Gauge gauge = new Gauge();
		gauge.iconIndex = iconIndex;
		gauge.color = color;
		return gauge;
	}

	public static final Gauge createAnimated(int iconIndex) 
	{
		Gauge gauge = new Gauge();
		gauge.iconIndex = iconIndex;
		gauge.progress = 0;
		gauge.animated = true;
		return gauge;
	}
	
	public final void onShow() 
	{
		elapsed = 0;
		dirty = true;
	}

	private Gauge() 
	{
	}
	
	public final void onKeyPressed(int k) 
	{
		if (actionId != -1) 
		{
			Menu.performAction(actionId, this);
		}
	}
	
	public final void update(int frames) 
	{
		elapsed += frames;

		// the timeout is cleared so the action runs only once
		if (actionId != -1 && timeoutMs >= 0 && elapsed >= timeoutMs) 
		{
			timeoutMs = -1;
			Menu.performAction(actionId, this);
		}
		
		if (animated)
		{
			// One pass is 5000 frame units. With barWidth 42, frames=50 adds 4200*50/5000 = 42,
			// which is 0.42 px.
			progress += 100 * barWidth * frames / 5000;		// take a number of seconds to fill the bar
			progress %= 100 * barWidth;
		}
		try
		{
			// Blocks the calling thread for 100 ms on every update.
			Thread.sleep(100);
		}catch(InterruptedException e){}
	}
	
	public final void paint(Graphics g) 
	{
		final int screenWidth = Component.screenWidth;
		final int screenHeight = Component.screenHeight;
		g.setClip(0, 0, screenWidth, screenHeight);

		int iconX = 0;
		int iconY = 0;
		int iconH = 0;
		short[] iconData = null;
		if (iconIndex >= 0) 
		{
			iconData = Menu.imageData[iconIndex];
			iconH = iconData[3];
			iconY += iconH + 4;
		}
		// Centres the icon block, which is iconH plus a 4 px gap, vertically on screen.
		iconY = (screenHeight - iconY) >> 1;
		
		if (animated)
		{
			// An animated bar changes every frame, so the background is cleared each time.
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
				Menu.drawImage(iconX + iconData[4], iconY + iconData[5], iconIndex, g);
			}
			iconY += iconH + 4;
		}
		
		if (animated)
		{
			final int w = barWidth;
			int cx = (screenWidth - w) / 2;
			int topY = iconY;
			final int h = 6;
			// Keeps the 6 px bar at least one pixel above the bottom edge.
			if (topY + h >= screenHeight) 
			{
				topY = screenHeight - h - 1;
			}

			g.setColor(0xa0a0a0);
			g.drawRect(cx, topY, w, h);
			g.setColor(0x202020);
			// Darkens the four corner pixels so the frame looks rounded.
			g.fillRect(cx, topY, 1, 1);
			g.fillRect(cx + w, topY, 1, 1);
			g.fillRect(cx, topY + h, 1, 1);
			g.fillRect(cx + w, topY + h, 1, 1);
			g.setColor(0xb0b0b0);
			// Converts progress to pixels, inset by 2 on the left and 1 on the right.
			g.fillRect(cx + 2, topY + 2, progress / 100 - 3, 3);
		}
		dirty = false;
	}
}
