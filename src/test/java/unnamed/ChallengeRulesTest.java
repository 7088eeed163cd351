/*
 * Checks the challenge rules directly on the game's objects, with no keys pressed on the canvas.
 * The class boots to the main menu once so the holder's objects exist, then stops the loop so only
 * the tests change them. Reflection reaches RhythmLevel's private state and notes, and the key
 * latches in Assets are set by hand before each update or startResults call. All tests share these
 * statics, so several of them reset the chapter, mode or flags when they finish.
 */
package unnamed;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the challenges rest on: note judging, result thresholds, the score tables, medals. */
public class ChallengeRulesTest extends MidletHarness
{
	/**
	 * Runs once for the whole class, so every test starts from the same booted holder with the
	 * loop stopped.
	 */
	@BeforeClass
	public static void holder() throws Exception
	{
		startToMenu("game.jad");
		stopLoop();
	}

	/**
	 * Looks up a RhythmLevel field by name and writes value first when it is not null, so passing
	 * null only reads; returns the value after any write.
	 */
	private static Object field(Object o, String name, Object value) throws Exception
	{
		Field f = RhythmLevel.class.getDeclaredField(name);
		f.setAccessible(true);
		if (value != null) f.set(o, value);
		return f.get(o);
	}

	/** A level in play (state 3) on the easy difficulty with one note of direction 0 that will be d from the target after the move. */
	private static RhythmLevel noteAt(int d) throws Exception
	{
		Assets.difficulty = 0;
		Assets.tutorialFlags[5] = 2;
		RhythmLevel level = new RhythmLevel();
		level.startLevel(0, 0, 0);
		// Forces state 3, play, so the next update judges notes at once instead of running the
		// intro.
		field(level, "state", 3);
		// The notes array is read, not replaced: its rows are swapped in place, so the level sees
		// the new notes.
		int[][] notes = (int[][]) field(level, "notes", null);
		// Following the doc comment, 55 + 5 puts the note on the target after the move, leaving d
		// as the distance; d = 3 gives 63.
		notes[0] = new int[] {2, 0, 132, 55 + 5 + d, 0, 5};
		// Every other note gets position 2000, far from the target, so only note 0 can be judged.
		for (int i = 1; i < notes.length; i++) notes[i] = new int[] {1, 0, 132, 2000, 0, 0};
		return level;
	}

	/**
	 * Holds up, or down when up is false, for one update and returns note 0's first value, where
	 * the judgement lands.
	 */
	private static int judge(RhythmLevel level, boolean up) throws Exception
	{
		Assets.keyUp = up;
		Assets.keyDown = !up;
		level.update();
		return ((int[][]) field(level, "notes", null))[0][0];
	}

	@Test
	public void notesAreJudgedByDistanceAndDirection() throws Exception
	{
		// Distances 3, -12 and 20 judge as 3, 4 and 5 and score 32, 21 and 10. A distance of 28
		// judges as 6 and adds 8 to missMeter. Distance 0 with the wrong key also judges as 6 and
		// scores nothing.
		RhythmLevel level = noteAt(3);
		assertEquals(3, judge(level, true));
		assertEquals(32, level.score);
		assertEquals(17, level.power);
		level = noteAt(-12);
		assertEquals(4, judge(level, true));
		assertEquals(21, level.score);
		level = noteAt(20);
		assertEquals(5, judge(level, true));
		assertEquals(10, level.score);
		level = noteAt(28);
		assertEquals(6, judge(level, true));
		assertEquals(8, level.missMeter);
		level = noteAt(0);
		assertEquals(6, judge(level, false));
		assertEquals(0, level.score);
		// an unhit note past the target's window is a miss
		level = noteAt(-25);
		// No key is held, so the note at -25 passes the window without a press.
		Assets.keyUp = Assets.keyDown = false;
		level.update();
		assertEquals(8, level.missMeter);
	}

	@Test
	public void fullPowerLevelsUpAndTheTimeRunsOut() throws Exception
	{
		// The note is 500 away and cannot be judged, so this update only reacts to power 100 by
		// setting powerFull.
		RhythmLevel level = noteAt(500);
		level.power = 100;
		level.update();
		assertTrue(level.powerFull);
		((int[][]) field(level, "notes", null))[0][0] = 0;
		// At most 40 updates are run, so a level-up that never comes fails the assertion instead
		// of hanging.
		for (int i = 0; i < 40 && level.level == 1; i++) level.update();
		assertEquals(2, level.level);
		assertEquals(0, level.power);
		assertEquals(30 + 10 + 32, level.timeLimit);
		// The first update past the limit starts the end, and endTime 0 lets the second update
		// finish it.
		level.elapsed = level.timeLimit + 1;
		level.update();
		field(level, "endTime", 0L);
		level.update();
		assertTrue(level.isDone());
	}

	/** Runs startResults for mode and returns hasTarget/hasBonusTarget/hasTopTarget as 0..3. */
	private static int grade(int chapter, int difficulty, int score)
	{
		// Chapter and difficulty pick the thresholds, and the return value counts how many of them
		// the score reaches.
		Game.chapter = chapter;
		Assets.appFlags.setDifficulty(difficulty);
		Assets.currentLevel = Assets.levelOne;
		Assets.appFlags.startResults(score);
		return (AppFlags.hasTarget ? 1 : 0) + (AppFlags.hasBonusTarget ? 1 : 0) + (AppFlags.hasTopTarget ? 1 : 0);
	}

	@Test
	public void roundThresholdsFollowChapterAndDifficulty()
	{
		// Chapter 0 on difficulty 0 has thresholds 500, 1000 and 2000. Difficulty 1 raises them,
		// so 2000 reaches only two, and chapter 2 needs more than 2999 for the top.
		assertEquals(0, grade(0, 0, 499));
		assertEquals(1, grade(0, 0, 500));
		assertEquals(2, grade(0, 0, 1000));
		assertEquals(3, grade(0, 0, 2000));
		assertEquals(2, grade(0, 1, 2000));
		assertEquals(2, grade(2, 0, 2999));
		assertEquals(3, grade(2, 1, 3500));
		assertEquals(50, Assets.nextState);
		Game.chapter = 0;
	}

	@Test
	public void modesMapToTheirScoreTables()
	{
		// The array is in table order: levelFive maps to table 0 and levelFour to table 5.
		Updatable[] modes = {Assets.levelFive, Assets.levelOne, Assets.levelTwo, Assets.levelSix, Assets.levelThree, Assets.levelFour};
		for (int table = 0; table < 6; table++)
		{
			Assets.currentLevel = modes[table];
			Assets.appFlags.startResults(0);
			assertEquals(table, AppFlags.tableIndex);
		}
		// Mode 1 with challenge 8 runs levelTwo, and startResults then sends nextState to 2
		// instead of 50.
		Assets.challengeMode = 1;
		Assets.startChallenge(8);
		assertEquals(Assets.levelTwo, Assets.currentLevel);
		// the ball challenge of variant 1 is the scripted event: no results
		Assets.appFlags.startResults(5000);
		assertEquals(2, Assets.nextState);
		Assets.challengeMode = 0;
	}

	@Test
	public void insertScoreShiftsTheTableAndTellsOfARecord()
	{
		// After the reset, row 6 of table 0 holds 2750. A score of 3000 takes row 6 and pushes
		// 2750 down to row 7, and the leader is not beaten, so pendingDelay stays 0.
		AppFlags.resetScores();
		int leader = AppFlags.scoreTable[0][0][0];
		AppFlags.insertScore(0, 3000, -7);
		assertEquals(6, AppFlags.insertedRow);
		assertEquals(3000, AppFlags.scoreTable[0][6][1]);
		assertEquals(5000 - 6 * 375, AppFlags.scoreTable[0][7][1]);
		assertEquals(0, AppFlags.pendingDelay);
		AppFlags.insertScore(0, 9000, -7);
		assertTrue(AppFlags.hasInsert);
		assertEquals(-7, AppFlags.scoreTable[0][0][0]);
		assertEquals(leader, AppFlags.scoreTable[0][1][0]);
		// the beaten leader answers later
		assertEquals(2, AppFlags.pendingDelay);
		assertEquals(leader, AppFlags.pendingNameId);
		AppFlags.insertScore(0, 100, -7);
		assertFalse(AppFlags.hasInsert);
	}

	@Test
	public void medalsCountAndTheLastOneFinishesTheChapter()
	{
		// Medals 2 to 5 are already won; medal 0 is still missing, so winning medal 1 here leaves
		// allMedalsWon false.
		Game.trainingMode = false;
		Game.chapter = 0;
		AppFlags.allMedalsWon = false;
		for (int i = 0; i < 6; i++) Game.achievedFlags[i] = i > 1;
		Assets.currentLevel = Assets.levelTwo;
		Assets.gameLogic.processTurn(true, true, true);
		assertEquals(2, AppFlags.grades[0][1]);
		assertEquals(1, AppFlags.selectedRow);
		assertFalse(AppFlags.allMedalsWon);
		// the sixth medal: all won, the chapter waits for a top round
		Assets.currentLevel = Assets.levelOne;
		AppFlags.hasTarget = AppFlags.hasTopTarget = true;
		Assets.gameLogic.processTurn(true, true, true);
		assertTrue(AppFlags.allMedalsWon);
		assertFalse(Game.unlocked[1]);
		// A top round after all six medals unlocks chapter 1, sets dialogMode 4 and clears
		// allMedalsWon.
		AppFlags.hasTarget = AppFlags.hasTopTarget = true;
		Assets.gameLogic.processTurn(true, false, false);
		assertTrue(Game.unlocked[1]);
		assertEquals(4, Game.dialogMode);
		assertFalse(AppFlags.allMedalsWon);
	}

	@Test
	public void aPassingRoundAfterTheMedalsWhereNoQuestionFollowsIsAPlainMessage()
	{
		Game.trainingMode = false;
		Game.chapter = 0;
		Game.mission = 5;
		AppFlags.allMedalsWon = true;
		AppFlags.hasTarget = true;
		AppFlags.hasTopTarget = false;
		Assets.currentLevel = Assets.levelTwo;
		Assets.gameLogic.processTurn(true, true, false);
		assertEquals(5, Game.dialogMode);
		assertTrue(AppFlags.allMedalsWon);
	}
}
