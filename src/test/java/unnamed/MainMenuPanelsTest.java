/*
 * Opens About, Help and Exit from main menu rows 4 to 6 and backs out of each with R, then
 * confirms Exit with L and waits for the loop to stop.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** About, Help and Exit from the main menu. */
public class MainMenuPanelsTest extends MidletHarness
{
	/**
	 * R on any of the three panels returns to main menu 0x00.
	 */
	private static void back()
	{
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> Assets.menuScreen.screenId == 0x00);
		settle();
	}

	@Test
	public void aboutHelpAndExitWork() throws Exception
	{
		startToMenu("game.jad");
		openRow(4, 0x32);
		assertEquals("1.0.0", NovusMidlet.version);
		back();
		openRow(5, 0x33);
		back();
		openRow(6, 0x34);
		back();
		assertTrue(Assets.running);
		openRow(6, 0x34);
		press(LEFT_SOFT);
		waitFor("the loop to stop", () -> !Assets.running);
		assertFalse(Assets.running);
	}
}
