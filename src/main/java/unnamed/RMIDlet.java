package unnamed;

import app.display.DisplayManager;

import javax.microedition.midlet.MIDlet;

public class RMIDlet extends MIDlet
{
	public RMIDlet() 
	{
		// Registers this instance so DisplayManager can reach the Display.
		DisplayManager.midlet = this;
	}
	
	public void launch()
	{
		// The first call stores the MIDlet and sends event 1. Later calls send event 3 instead.
		if (Menu.midlet != null)
			{
			// already launched
			Menu.handleEvent(3);
			return;
			}
		Menu.midlet = this;
		Menu.handleEvent(1);
	}

	public void startApp() 
	{
		DisplayManager.instance.start();
	}

	public final void pauseApp() 
	{
		Menu.handleEvent(2);
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) 
	{
		Menu.destroy();
		DisplayManager.shutdown();
	}
	
	
}
