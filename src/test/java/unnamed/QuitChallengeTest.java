package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Pause in a running challenge, quit, confirm: back at the story's return point, no result. */
public class QuitChallengeTest extends MidletHarness
{
	@Test
	public void quittingReturnsToTheStoryWithoutAResult() throws Exception
	{
		ChallengeTest.startStoryChallenge();
		quitRunningChallenge();
		waitFor("the story", () -> Assets.gameState == 2);
		assertEquals(3, AppFlags.grades[0][1]);
		assertFalse(Game.achievedFlags[1]);
		assertFalse(MenuScreen.exitRequested);
		assertEquals(250, Player.x);
	}
}
