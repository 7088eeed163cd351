package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** With a save the first row offers Continue (back to the saved place) and New (asks, clears the story). */
public class ContinueTest extends MidletHarness
{
	@Test
	public void continueRestoresThePlaceAndNewClearsTheStory() throws Exception
	{
		startToMenu("game.jad");
		newStoryAtHub();
		int start = Player.x;
		canvas.keyPressed(LEFT);
		sleep(700);
		canvas.keyReleased(LEFT);
		settle();
		int x = Player.x, y = Player.y;
		assertTrue(x != start);
		Game.achievedFlags[1] = true;
		exitFromPauseList();
		// the story statics are cleared, so Continue must take them from the store
		Game.mission = -1;
		Player.x = Player.y = 0;
		Game.achievedFlags[1] = false;
		press(FIRE);
		waitFor("Continue or New", () -> Assets.menuScreen.screenId == 0x01);
		settle();
		press(FIRE);
		waitForFreeWalk();
		assertEquals(4, Game.mission);
		assertEquals(x, Player.x);
		assertEquals(y, Player.y);
		assertTrue(Game.achievedFlags[1]);

		AppFlags.grades[0][1] = 0;
		Assets.appFlags.collect(2);
		exitFromPauseList();
		press(FIRE);
		waitFor("Continue or New", () -> Assets.menuScreen.screenId == 0x01);
		settle();
		press(DOWN);
		press(FIRE);
		waitFor("the question", () -> Assets.menuScreen.screenId == 0x35);
		settle();
		press(LEFT_SOFT);
		waitFor("name entry", () -> Assets.menuScreen.screenId == 0x02);
		assertFalse(Game.hasSave);
		assertEquals(-1, Game.mission);
		assertFalse(Game.achievedFlags[1]);
		assertEquals(3, AppFlags.grades[0][1]);
		assertFalse(Assets.appFlags.isCollected(2));
		assertFalse(Game.unlocked[1]);
	}
}
