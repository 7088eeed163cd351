package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The challenges menu, a challenge from chapter 1's list, results, back to the menu. */
public class ChallengesMenuTest extends MidletHarness
{
	/** From the challenges menu: chapter 1's list, its first row, the challenge running. */
	private static RhythmLevel startFirstChallenge()
	{
		press(FIRE);
		waitFor("chapter 1's list", () -> Assets.menuScreen.screenId == 0x0e);
		settle();
		press(FIRE);
		waitFor("the challenge", () -> Assets.gameState == 5 && Assets.currentLevel == Assets.levelOne);
		RhythmLevel level = (RhythmLevel) Assets.currentLevel;
		// the tutorial and the intro's prompt; startDelay runs down once the notes play
		for (int i = 0; i < 20 && level.startDelay == 35; i++) press(FIRE);
		return level;
	}

	@Test
	public void trainingRunsAChallengeAndReturnsToTheMenu() throws Exception
	{
		startToMenu("game.jad");
		// row 2 asks for a name first
		press(DOWN);
		press(FIRE);
		waitFor("the name entry", () -> Assets.menuScreen.screenId == 0x02);
		settle();
		press(FIRE);
		press(LEFT_SOFT);
		waitFor("the challenges menu", () -> Assets.menuScreen.screenId == 0x0d);
		settle();
		// chapter 2's list is locked
		press(DOWN);
		press(FIRE);
		settle();
		assertEquals(0x0d, Assets.menuScreen.screenId);
		press(UP);
		startFirstChallenge().elapsed = 99;
		waitFor("the results", () -> Assets.gameState == 50);
		waitFor("the challenges menu", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x0d);
		assertFalse(Game.trainingMode);
		settle();
		// quitting a training game also comes back here
		startFirstChallenge();
		quitRunningChallenge();
		waitFor("the challenges menu", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x0d);
		assertEquals(3, AppFlags.grades[0][0]);
	}
}
