/*
 * Boots the MIDlet from game.jad, waits for the language picker, confirms it with Fire and answers
 * the music question with L, then checks the main menu: music on, cursor on row 0, and Down moves
 * it to row 1.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Boot, language picker, music question, main menu. */
public class StartTest extends MidletHarness
{
	@Test
	public void bootsThroughTheQuestionsToTheMainMenu() throws Exception
	{
		start("game.jad");
		waitFor("the language picker", () -> Assets.menuScreen != null && ItemPanel.itemCount > 0);
		assertEquals(0, Assets.gameState);
		press(FIRE);
		// L answers the music question with "on"
		press(LEFT_SOFT);
		waitFor("the main menu", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x00);
		settle();
		assertTrue(MenuScreen.musicEnabled);
		assertEquals(0, Assets.menuScreen.selectedIndex);
		press(DOWN);
		waitFor("the cursor on the second row", () -> Assets.menuScreen.selectedIndex == 1);
	}
}
