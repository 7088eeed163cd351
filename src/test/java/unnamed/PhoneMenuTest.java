package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The phone menu in free walk. The job runs first, then the rules by hand. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneMenuTest extends MidletHarness
{
	/** A private int (or boolean as 0/1) of owner, a class for statics. */
	static int get(Object owner, String name)
	{
		return set(owner, name, null);
	}

	/** Sets it when value is not null; returns the value it had. */
	static int set(Object owner, String name, Integer value)
	{
		try
		{
			Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			int old = f.getType() == boolean.class ? (f.getBoolean(owner) ? 1 : 0) : f.getInt(owner);
			if (value != null) f.setInt(owner, value);
			return old;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	static int menuState()
	{
		return get(Assets.gameLogic, "menuState");
	}

	@Test
	public void jobNotesHelpLinkMapRankAndHelpPages() throws Exception
	{
		startToMenu("game.jad");
		newStoryAtHub();
		Game game = Assets.gameLogic;
		game.addTaggedEntryA(5, 6, 2);
		game.addEntryA(7, 8);
		press(LEFT_SOFT);
		waitFor("the phone menu", () -> get(Assets.class, "phoneOpen") == 1);
		press(FIRE);
		assertEquals(1, menuState());
		// the newest note is on top; down reaches the first, fire reads it
		press(DOWN);
		press(FIRE);
		assertEquals(6, menuState());
		assertEquals(1, Game.entriesA[0][2]);
		assertTrue(game.hasPendingA());
		// its help link opens help page 2; right turns the page
		press(RIGHT_SOFT);
		assertEquals(5, menuState());
		press(RIGHT);
		assertEquals(3, get(game, "page"));
		press(RIGHT_SOFT);
		press(UP);
		press(UP);
		press(FIRE);
		assertEquals(3, menuState());
		waitFor("the map zoom", () -> get(game, "minimapScale") == get(game, "minimapTargetScale"));
		press(RIGHT_SOFT);
		press(DOWN);
		press(FIRE);
		assertEquals(4, menuState());
		press(RIGHT_SOFT);
		assertEquals(1, get(game, "showStars"));
		press(FIRE);
		press(RIGHT_SOFT);
		assertEquals(0, get(Assets.class, "phoneOpen"));
		assertEquals(2, Assets.gameState);
	}

	@Test
	public void ruleIconBlinksWhileANoteIsUnread() throws Exception
	{
		stopLoop();
		Game game = Assets.gameLogic;
		Graphics g = Image.createImage(176, 220).getGraphics();
		Game.pauseAllowed = true;
		Assets.iconHidden = false;
		Game.entriesA[1][2] = 0;
		set(game, "blinkTimer", 0);
		// 9 calls on frame 1, 12 on frame 0, then again
		StringBuffer frames = new StringBuffer();
		for (int i = 0; i < 22; i++)
		{
			game.drawPhoneIcon(g);
			frames.append(Game.phoneSprite.getFrame());
		}
		assertEquals("1111111110000000000001", frames.toString());
		// read: no blink, and entries of list B start read
		Game.entriesA[1][2] = 1;
		game.addEntryB(900, 901);
		assertFalse(game.hasPendingA() || game.hasPendingB());
		game.drawPhoneIcon(g);
		assertEquals(0, Game.phoneSprite.getFrame());
	}

	@Test
	public void ruleListsClampAtBothEnds() throws Exception
	{
		Game game = Assets.gameLogic;
		Graphics g = Image.createImage(176, 220).getGraphics();
		for (int i = 0; i < 12; i++)
		{
			game.addEntryA(100 + i, 200 + i);
		}
		int count = Game.countA;
		set(game, "cursor", 0);
		Assets.keyFire = true;
		game.updatePauseMenu();
		assertEquals(1, menuState());
		assertEquals(count - 1, get(game, "cursor"));
		Assets.keyUp = true;
		game.updatePauseMenu();
		assertEquals(count - 1, get(game, "cursor"));
		game.paintMenu(g);
		for (int i = 0; i < count + 2; i++)
		{
			Assets.keyDown = true;
			game.updatePauseMenu();
		}
		assertEquals(0, get(game, "cursor"));
		game.paintMenu(g);
		Assets.rightSoftKey = true;
		game.updatePauseMenu();
		assertEquals(0, menuState());
	}

	@Test
	public void ruleMapZoomsInStepsOfFourOntoItsTarget() throws Exception
	{
		Game game = Assets.gameLogic;
		Method init = Game.class.getDeclaredMethod("initMinimapZoom");
		Method update = Game.class.getDeclaredMethod("updateMinimapZoom");
		init.setAccessible(true);
		update.setAccessible(true);
		// a 16 x 53 map: target 104; starting below it the zoom floors at 8
		Game.mapOriginX = Game.mapOriginY = 0;
		Game.mapEndX = 16;
		Game.mapEndY = 53;
		do
		{
			init.invoke(game);
		}
		while (get(game, "minimapScale") > 104);
		assertEquals(104, get(game, "minimapTargetScale"));
		assertEquals(8, get(game, "minimapScale"));
		for (int i = 0; i < 23; i++)
		{
			update.invoke(game);
		}
		assertEquals(100, get(game, "minimapScale"));
		update.invoke(game);
		update.invoke(game);
		assertEquals(104, get(game, "minimapScale"));
		// a 40 x 32 map: target 120, from above in 24 steps
		Game.mapEndX = 40;
		Game.mapEndY = 32;
		do
		{
			init.invoke(game);
		}
		while (get(game, "minimapScale") < 120);
		assertEquals(216, get(game, "minimapScale"));
		for (int i = 0; i < 24; i++)
		{
			update.invoke(game);
		}
		assertEquals(120, get(game, "minimapScale"));
	}
}
