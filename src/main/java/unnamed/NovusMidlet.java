package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The application. It creates the one Assets canvas and runs its loop in a thread.
 */
public final class NovusMidlet extends MIDlet
{
	public static NovusMidlet midlet;
	public static String version;
	private Assets canvas;

	protected void startApp()
	{
		if (canvas == null)
		{
			midlet = this;
			version = getAppProperty("MIDlet-Version");
			canvas = new Assets();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
		else
		{
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp()
	{
		// the loop opens the options over a running game, as on hideNotify
		Assets.pauseRequested = true;
	}

	protected void destroyApp(boolean unconditional)
	{
		Assets.running = false;
	}
}
