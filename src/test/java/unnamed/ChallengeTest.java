package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** A challenge from a trigger area of the story, its results and the way back with the grade. */
public class ChallengeTest extends MidletHarness
{
	/** From the main menu: a new story, scene 5, the ball challenge's area at (250, 372) confirmed. */
	static RhythmLevel startStoryChallenge() throws Exception
	{
		startToMenu("game.jad");
		newStoryAtHub();
		RhythmLevel level = startAreaChallenge(5, 250, 372);
		assertEquals(8, Game.currentType);
		assertSame(Assets.levelTwo, level);
		return level;
	}

	@Test
	public void challengeFromTheStoryRecordsItsGrade() throws Exception
	{
		RhythmLevel level = startStoryChallenge();
		press(UP);
		// a top score and the time up
		level.score = 2100;
		level.elapsed = 99;
		leaveResults();
		assertEquals(2, AppFlags.grades[0][1]);
		assertTrue(Game.achievedFlags[1]);
		assertTrue("the medal board", AppFlags.waitTimer > 0);
		boolean listed = false;
		for (int row = 0; row < 10; row++) listed |= AppFlags.scoreTable[2][row][0] == Assets.nameCode;
		assertTrue(listed);
		assertEquals(250, Player.x);
	}
}
