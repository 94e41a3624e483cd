/*
 * Relays MIDlet lifecycle callbacks to WorkerThread as phase changes, registering this instance on
 * first start and starting shutdown on destroy.
 */
import javax.microedition.midlet.MIDlet;

public class RMIDlet extends MIDlet
{
	public void launch()
	{
		if (WorkerThread.midlet != null)
			{
			// already launched
			WorkerThread.advancePhase(3);
			return;
			}
		WorkerThread.midlet = this;
		WorkerThread.advancePhase(1);
	}

	public void startApp() 
	{
		launch();
	}

	public final void pauseApp() 
	{
		WorkerThread.advancePhase(2);
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) 
	{
		WorkerThread.startShutdown();
	}
	
	
}
