package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new story from the main menu, the intro to scene 2, then walking, a trigger, a pickup, an exit. */
public class StoryTest extends MidletHarness
{
	/** Presses Fire until the condition holds. */
	private static void confirmUntil(String what, Condition condition)
	{
		for (int i = 0; i < 30 && !condition.holds(); i++)
		{
			press(FIRE);
		}
		waitFor(what, condition);
	}

	/** Holds a direction key until the condition holds. */
	private static void walkUntil(String what, int key, Condition condition)
	{
		canvas.keyPressed(key);
		waitFor(what, condition);
		canvas.keyReleased(key);
		sleep(200);
	}

	@Test
	public void introWalkTriggerPickupAndExit() throws Exception
	{
		startToMenu("game.jad");
		// new game: a letter, L, the difficulty list
		press(FIRE);
		waitFor("the name entry", () -> Assets.menuScreen.screenId == 0x02);
		settle();
		press(FIRE);
		press(LEFT_SOFT);
		settle();
		confirmUntil("scene 1", () -> Assets.gameState == 2 && Game.mission == 1);
		confirmUntil("the note of scene 1", () -> Game.stage == 4);
		// the note is read in the phone menu: first list, first entry, close
		press(LEFT_SOFT);
		press(FIRE);
		press(FIRE);
		press(LEFT_SOFT);
		confirmUntil("scene 2", () -> Game.mission == 2);

		// scene 5: free walk, the trigger area of (250, 372), the exit to scene 4
		Assets.gameLogic.enterState(Assets.scene, 5);
		sleep(300);
		int cameraX = Player.cameraX;
		walkUntil("the dialog of the trigger area", LEFT, () -> Game.dialogMode == 1 && Game.currentType == 8);
		assertTrue(Player.x < 320 && Player.cameraX < cameraX);
		assertEquals(250, Assets.gameLogic.returnX);
		press(RIGHT_SOFT);
		waitFor("free walk", () -> Game.dialogMode == 0);
		walkUntil("scene 4", RIGHT, () -> Game.mission == 4);
		assertEquals(100, Player.x);
		// the return point lies in the area of (96, 384): its dialog opens, R closes it
		waitFor("the dialog of the area", () -> Game.dialogMode == 1);
		press(RIGHT_SOFT);

		// scene 4: pickup 2 at (780, 844)
		int collected = Assets.gameLogic.collected;
		Assets.gameLogic.resetPlayer(780, 780);
		walkUntil("pickup 2", DOWN, () -> Assets.appFlags.isCollected(2));
		waitFor("the item at the counter", () -> Assets.gameLogic.collected == collected + 1);
	}
}
