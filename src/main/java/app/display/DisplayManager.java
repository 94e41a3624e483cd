/*
 * Holds display state in statics: show either makes a screen current or stacks it in history
 * depending on navDepth, goBack pops that stack onto the display, and reset clears both. It also
 * holds platform checks, URL launching, error alerts, stream helpers and Base64 lookup tables, and
 * passes start, suspend, resume and shutdown on to Engine.
 */
package app.display;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.RMIDlet;

public class DisplayManager 
{
	public DisplayManager() {}

	private static boolean isSonyEricsson;
	static {
	    String platform;
	    
	    // Checked once at class load; openUrl uses the flag.
	    platform = System.getProperty("microedition.platform");
	    if (platform != null && platform.startsWith("SonyEricsson")) {
	     isSonyEricsson = true;
	    }
	  }
	
	static public Screen rootScreen;
	static private Stack history = new Stack();
	
	static public DisplayManager instance = new DisplayManager();
	static private Displayable currentDisplayable;
	static private int navDepth;
	static private boolean displayed;
	
	public static MIDlet midlet;
	static public int version = 10988;
	
	public static boolean started = false;
	public static boolean shutdownDone = false;
	 
	  
	public static synchronized void shutdown() {
		
		// Runs Engine.shutdown at most once, and only after start has run.
		if (started && !shutdownDone) {
			shutdownDone = true;
			
			Engine.shutdown();
		}
	}
	
	public void start() {
		if (!started) {
			started = true;
			// The suspend-then-resume pair runs only on the first start call.
			suspendGame();
			resumeGame();
		}
	}

	public void launchMidlet() {
		((RMIDlet) midlet).launch();
	}

	
	public static void show(Display display, Displayable screen) {
		displayed = true;
		// At depth zero the screen becomes current at once; deeper, it is only stacked for goBack
		// to show later.
		if(navDepth == 0) {
			currentDisplayable = screen;
			Display.getDisplay(midlet).setCurrent(currentDisplayable);
		} else {
			history.push(screen);
		}
	}
	
	public static void reset() {
		navDepth = 0;
		currentDisplayable = null;
		history.removeAllElements();
	}
	
	public static void goBack() {
		Display display = Display.getDisplay(midlet);
		
		currentDisplayable = null;
		if (!history.empty()) {
			currentDisplayable = (Displayable) history.pop();
			
			// An Alert must sit above another displayable in history; that one is popped too and
			// shown when the alert is dismissed.
			if (currentDisplayable instanceof Alert) {
				Alert alert = (Alert) currentDisplayable;
				
				currentDisplayable = (Displayable) history.pop();
				display.setCurrent(alert, currentDisplayable);
			} else {
				display.setCurrent(currentDisplayable);
			}
		}
		
		if (navDepth > 0) --navDepth;
	}
	
	public static boolean enableFullScreen(Canvas canvas) {
		final String platform = System.getProperty("microedition.platform");
		
		try {
			// The Nokia6600 check and any failure of setFullScreenMode both return false, so
			// callers know full screen is off.
			if (platform != null && platform.indexOf("Nokia6600") != -1) return(false);
			canvas.setFullScreenMode(true);
		} catch (Throwable t) {
			return false;
		}
		
		return true;
	}
	
	public static boolean openUrl(String url) {
		try {
			// The midlet exits when platformRequest says it must before the request is served, and
			// always on Sony Ericsson; true is returned whether or not it exits.
			if (midlet.platformRequest(url) || isSonyEricsson) {
				midlet.notifyDestroyed();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static void showError(String message, Throwable ex) {
		Alert alert;
		alert = new Alert("error", message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert);
	}
	
	  private static byte[] skipBuffer = new byte[32];
	  public static DataInputStream createInputStream(
			    final byte[] data, final int offset, final int length) {
			    return new DataInputStream(
			      new ByteArrayInputStream(data, offset, length));
			  }

		  public static final void skipFully(final DataInput dataInput, int length)
			      throws IOException {
			      // Reads through the shared 32-byte buffer in chunks, e.g. 70 bytes go as 32, 32
			      // and 6; a stream that ends early makes readFully throw.
			      while (length > 0) {
			        int chunk = Math.min(length, skipBuffer.length);
			        dataInput.readFully(skipBuffer, 0, chunk);
			        length -= chunk;
			      }
			    }

		  public static final char[] BASE64_CHARS = new char[64];

		  public static final byte[] BASE64_INDEX = new byte[128];

		  static {
		        int i = 0;
		        for (char c = 'A'; c <= 'Z'; ++c) {
		            BASE64_CHARS[i++] = c;
		        }
		        for (char c = 'a'; c <= 'z'; ++c) {
		            BASE64_CHARS[i++] = c;
		        }
		        for (char c = '0'; c <= '9'; ++c) {
		            BASE64_CHARS[i++] = c;
		        }
		        BASE64_CHARS[i++] = '+';
		        BASE64_CHARS[i++] = '/';

		        // Characters outside the alphabet map to -1; alphabet characters map to their
		        // position, e.g. 'a' to 26 and '/' to 63.
		        for (int j = 0; j < BASE64_INDEX.length; ++j) {
		        	BASE64_INDEX[j] = (byte) -1;
		        }
		        for (int j = 0; j < BASE64_CHARS.length; ++j) {
		        	BASE64_INDEX[BASE64_CHARS[j]] = (byte) j;
		        }	
	  }
	  public static void  suspendGame( )
	  	{
		  	Engine.suspend();
	  	}
	  public static void resumeGame( )
	  	{
		  Engine.resume();
	  	}

}
