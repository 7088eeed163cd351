/*
 * The job pauses the story with R and resumes it with R in the same place. It then pauses again
 * through hideNotify and resumes with the first row, opens help from the pause list and goes back,
 * and finally exits to the main menu. The rule test drives updateFrame by hand with the loop
 * stopped.
 */
package unnamed;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** Pause over the story (R in free walk or hideNotify). The job runs first, then the rule by hand. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends MidletHarness
{
	private static void pauseList()
	{
		waitFor("the pause list", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x0b);
		settle();
	}

	@Test
	public void jobPauseResumesInPlaceAndExitsToTheMenu() throws Exception
	{
		startToMenu("game.jad");
		newStoryAtHub();
		int x = Player.x, y = Player.y;
		// R in free walk opens pause list 0x0b, and R again resumes with the same mission and
		// position.
		press(RIGHT_SOFT);
		pauseList();
		press(RIGHT_SOFT);
		waitFor("the story", () -> Assets.gameState == 2);
		assertEquals(4, Game.mission);
		assertEquals(x, Player.x);
		assertEquals(y, Player.y);
		// hiding the app pauses too; the first row resumes
		canvas.hideNotify();
		pauseList();
		press(FIRE);
		waitFor("the story", () -> Assets.gameState == 2);
		// help panel and back
		press(RIGHT_SOFT);
		pauseList();
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("the help panel", () -> Assets.menuScreen.screenId == 0x33);
		settle();
		press(RIGHT_SOFT);
		waitFor("the pause list", () -> Assets.menuScreen.screenId == 0x0b);
		settle();
		press(RIGHT_SOFT);
		waitFor("the story", () -> Assets.gameState == 2);
		exitFromPauseList();
		assertEquals(1, Assets.gameState);
	}

	@Test
	public void rulePauseOnlyWhereTheSceneAllowsIt()
	{
		// With pauseAllowed false, the R latch leaves the state at 2; with it true, the state
		// becomes 25 and menuMode becomes 2.
		stopLoop();
		Assets.gameState = 2;
		Game.pauseAllowed = false;
		Assets.rightSoftKey = true;
		Assets.gameLogic.updateFrame();
		assertEquals(2, Assets.gameState);
		Game.pauseAllowed = true;
		Assets.rightSoftKey = true;
		Assets.gameLogic.updateFrame();
		assertEquals(25, Assets.gameState);
		assertEquals(2, Assets.menuMode);
	}
}
