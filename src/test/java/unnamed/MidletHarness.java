package unnamed;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator's Headless mode inside the test JVM (one JVM per test class)
 * and presses keys on its canvas, as the device would.
 */
public abstract class MidletHarness
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

	static Assets canvas;

	interface Condition
	{
		boolean holds();
	}

	static void start(String jad) throws Exception
	{
		Headless.main(new String[] {"--resizableDevice", "176", "220", "--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad, "unnamed.NovusMidlet"});
		waitFor("the game canvas", () -> NovusMidlet.midlet != null
				&& Display.getDisplay(NovusMidlet.midlet).getCurrent() instanceof Assets);
		canvas = (Assets) Display.getDisplay(NovusMidlet.midlet).getCurrent();
	}

	/** Starts the game and answers the language picker (Fire) and the music question (R, off). */
	static void startToMenu(String jad) throws Exception
	{
		start(jad);
		waitFor("the language picker", () -> Assets.transition != null && ItemPanel.itemCount > 0);
		press(FIRE);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> Assets.gameState == 1 && Assets.transition.screenId == 0x00);
		settle();
	}

	/** Waits for a menu slide to end: screens swap halfway, and input is ignored until it ends. */
	static void settle()
	{
		sleep(1000);
	}

	static void press(int key)
	{
		canvas.keyPressed(key);
		sleep(150);
		canvas.keyReleased(key);
		sleep(250);
	}

	static void waitFor(String what, Condition condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(50);
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
		}
	}
}
