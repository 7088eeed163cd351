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
		waitFor("the language picker", () -> Assets.menuScreen != null && ItemPanel.itemCount > 0);
		press(FIRE);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x00);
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

	/** From the main menu: a new story (name of one letter, first difficulty), then the chapter-0 hub in free walk. */
	static void newStoryAtHub()
	{
		press(FIRE);
		waitFor("name entry", () -> Assets.menuScreen.screenId == 0x02);
		settle();
		press(FIRE);
		press(LEFT_SOFT);
		waitFor("the difficulty list", () -> Assets.menuScreen.screenId == 0x03);
		settle();
		press(FIRE);
		waitFor("the story", () -> Assets.gameState == 2 && Assets.startDelay <= 0);
		Assets.gameLogic.enterState(Assets.scene, 4);
		waitForFreeWalk();
	}

	/** Stands in the trigger area at (x, y) of the scene, confirms its dialog and returns the challenge once its notes play. */
	static RhythmLevel startAreaChallenge(int scene, int x, int y)
	{
		if (Game.mission != scene) Assets.gameLogic.enterState(Assets.scene, scene);
		Assets.gameLogic.resetPlayer(x, y);
		waitFor("the area's dialog", () -> Game.dialogMode == 1);
		press(FIRE);
		waitFor("the challenge", () -> Assets.gameState == 5);
		// the tutorial, then the intro's prompt
		press(FIRE);
		RhythmLevel level = (RhythmLevel) Assets.currentLevel;
		for (int i = 0; i < 20 && level.elapsed == 0 && level.startDelay == 35; i++) press(FIRE);
		return level;
	}

	/** Presses through the results until the story runs again. */
	static void leaveResults()
	{
		waitFor("the results", () -> Assets.gameState == 50);
		for (int i = 0; i < 40 && Assets.gameState == 50; i++) press(FIRE);
		waitFor("the story", () -> Assets.gameState == 2);
	}

	static void waitForFreeWalk()
	{
		waitFor("free walk", () -> Assets.gameState == 2 && Assets.startDelay <= 0 && Game.dialogMode == 0 && Game.pauseAllowed);
		settle();
	}

	/** Pause (R), the exit row (it saves), L: back on the main menu. */
	static void exitFromPauseList()
	{
		press(RIGHT_SOFT);
		waitFor("the pause list", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x0b);
		settle();
		while (Assets.menuScreen.selectedIndex != 3)
		{
			press(DOWN);
		}
		press(FIRE);
		waitFor("the exit question", () -> Assets.menuScreen.screenId == 0x34);
		settle();
		press(LEFT_SOFT);
		waitFor("the main menu", () -> Assets.menuScreen.screenId == 0x00);
		settle();
	}

	private static boolean tempHome;

	/**
	 * Starts the MIDlet with record stores of the given kind ("memory" or "file"). The first "file"
	 * start points user.home at a new temp directory, so the stores are this JVM's own.
	 */
	static void start(String jad, String rms) throws Exception
	{
		if (rms.equals("file") && !tempHome)
		{
			tempHome = true;
			System.setProperty("user.home", java.nio.file.Files.createTempDirectory("rms").toString());
		}
		Headless.main(new String[] {"--resizableDevice", "176", "220", "--rms", rms, "--appclassloader", "system",
				"--propertiesjad", jad, "unnamed.NovusMidlet"});
		waitFor("the game canvas", () -> NovusMidlet.midlet != null
				&& Display.getDisplay(NovusMidlet.midlet).getCurrent() instanceof Assets);
		canvas = (Assets) Display.getDisplay(NovusMidlet.midlet).getCurrent();
	}

	/** Ends the loop and the MIDlet; the objects stay, for tests that drive them by hand. */
	static void stopLoop()
	{
		Assets.running = false;
		waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getMIDletContext(NovusMidlet.midlet) == null);
	}

	/**
	 * Ends the MIDlet and starts it again in this JVM as the app's next start: the holder makes its
	 * objects anew and reads the record stores back (they outlive the MIDlet only with "file").
	 */
	static void restart(String jad, String rms) throws Exception
	{
		stopLoop();
		NovusMidlet.midlet = null;
		Assets.menuScreen = null;
		ItemPanel.itemCount = 0;
		Assets.gameState = 0;
		Assets.running = true;
		start(jad, rms);
		// the fonts are loaded in the boot's first stage, before any key is read
		waitFor("the boot", () -> Assets.menuScreen != null && ItemPanel.itemCount > 0);
	}

	/** On the main menu: moves the cursor to row, confirms it and waits for screen. */
	static void openRow(int row, int screen)
	{
		while (Assets.menuScreen.selectedIndex != row)
		{
			press(DOWN);
		}
		press(FIRE);
		waitFor("screen " + screen, () -> Assets.menuScreen.screenId == screen);
		settle();
	}

	/** In a running challenge: pause (list 0x0c), the quit row, and L on the question. */
	static void quitRunningChallenge()
	{
		press(RIGHT_SOFT);
		waitFor("list 0x0c", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x0c);
		settle();
		while (Assets.menuScreen.selectedIndex != 3) press(DOWN);
		press(FIRE);
		waitFor("the quit question", () -> Assets.menuScreen.screenId == 0x36);
		settle();
		press(LEFT_SOFT);
	}
}
