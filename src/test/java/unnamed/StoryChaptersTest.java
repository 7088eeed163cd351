package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Each chapter finished by a top round once its medals are won, through scenes 6 and 11 to the ending and the main menu. */
public class StoryChaptersTest extends MidletHarness
{
	/** Confirms the area's dialog at (x, y) of the scene and ends its challenge with a top score, back in the story. */
	static void winTopRound(int scene, int x, int y)
	{
		RhythmLevel level = startAreaChallenge(scene, x, y);
		level.score = 9000;
		level.elapsed = 99;
		leaveResults();
	}

	/** Presses Fire until the condition holds (messages, the medal board, the hand-over scenes). */
	static void confirmUntil(String what, Condition condition)
	{
		for (int i = 0; i < 60 && !condition.holds(); i++) press(FIRE);
		waitFor(what, condition);
	}

	@Test
	public void chaptersLeadToTheEnding() throws Exception
	{
		startToMenu("game.jad");
		newStoryAtHub();
		for (int i = 0; i < 6; i++) Game.achievedFlags[i] = i != 1;
		winTopRound(5, 250, 372);
		assertEquals(true, AppFlags.allMedalsWon);
		confirmUntil("free walk", () -> Game.dialogMode == 0 && AppFlags.waitTimer == 0);
		winTopRound(5, 250, 372);
		assertEquals(4, Game.mission);
		assertEquals(true, Game.unlocked[1]);
		confirmUntil("chapter 1", () -> Game.mission == 8);
		for (int i = 0; i < 6; i++) Game.collectedB[i] = i != 0;
		confirmUntil("free walk", () -> Game.dialogMode == 0 && AppFlags.waitTimer == 0);
		winTopRound(8, 224, 340);
		confirmUntil("free walk", () -> Game.dialogMode == 0 && AppFlags.waitTimer == 0);
		winTopRound(8, 224, 340);
		confirmUntil("the lift", () -> Game.mission == 11);
		assertEquals("the camera on the lift", 320, Player.cameraX);
		confirmUntil("chapter 2", () -> Game.mission == 12);
		for (int i = 0; i < 5; i++) Game.collectedC[i] = i != 0;
		confirmUntil("free walk", () -> Game.dialogMode == 0 && AppFlags.waitTimer == 0);
		winTopRound(12, 368, 384);
		confirmUntil("free walk", () -> Game.dialogMode == 0 && AppFlags.waitTimer == 0);
		// the last top round in the cave leads on to scene 13 and its question
		winTopRound(12, 368, 384);
		assertEquals(13, Game.mission);
		assertEquals(4, Game.dialogMode);
		confirmUntil("the ending", () -> Game.mission == 14);
		confirmUntil("the main menu", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x00);
	}
}
