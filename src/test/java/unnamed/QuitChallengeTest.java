package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J12: pause in a running challenge, quit, confirm: back at the story's return point, no result. */
public class QuitChallengeTest extends MidletHarness
{
	@Test
	public void quittingReturnsToTheStoryWithoutAResult() throws Exception
	{
		ChallengeTest.startStoryChallenge();
		press(RIGHT_SOFT);
		waitFor("list 0x0c", () -> Assets.gameState == 1 && Assets.transition.screenId == 0x0c);
		settle();
		while (Assets.transition.selectedIndex != 3) press(DOWN);
		press(FIRE);
		waitFor("the quit question", () -> Assets.transition.screenId == 0x36);
		settle();
		press(LEFT_SOFT);
		waitFor("the story", () -> Assets.gameState == 2);
		assertEquals(3, AppFlags.gridCounts[0][1]);
		assertFalse(Game.achievedFlags[1]);
		assertFalse(MenuScreen.exitRequested);
		assertEquals(250, Player.x);
	}
}
