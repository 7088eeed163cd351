package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The story's rules: trigger areas, the notes list, the ball physics and the flying items, on a Game of their own. */
public class StoryRulesTest extends MidletHarness
{
	private static Game game;

	@BeforeClass
	public static void startGame() throws Exception
	{
		// the running MIDlet stays in the main menu, so no frame touches the story while these run
		startToMenu("game.jad");
		game = new Game();
	}

	private static Object call(String name, Object... args) throws Exception
	{
		for (Method m : Game.class.getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				m.setAccessible(true);
				return m.invoke(game, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Object field(String name) throws Exception
	{
		Field f = Game.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	private static boolean check() throws Exception
	{
		return (Boolean) call("checkTriggers");
	}

	@Test
	public void triggerAreaFiresAfterItsDwellThenRests() throws Exception
	{
		call("clearTriggers");
		call("addSlot", 100, 100, 80, 5, 1, 2, 3, 186, 3, 0, 0);
		Game.mission = 5;
		Game.dialogMode = 0;
		Player.mode = 0;
		game.resetPlayer(100, 100);
		for (int i = 0; i < 8; i++)
		{
			assertFalse(check());
		}
		assertTrue(check());
		assertEquals(1, Game.dialogMode);
		assertEquals(5, Game.currentType);
		assertEquals(1, Assets.challengeMode);
		// the return point lies 2 below the circle of radius 64
		assertEquals(100, game.returnX);
		assertEquals(166, game.returnY);
		// no trigger while the dialog is open, then 25 ticks of rest and a new dwell of 9
		assertFalse(check());
		Game.dialogMode = 0;
		for (int i = 0; i < 25 + 8; i++)
		{
			assertFalse(check());
		}
		// leaving the range resets the dwell
		game.resetPlayer(300, 300);
		assertFalse(check());
		game.resetPlayer(100, 100);
		for (int i = 0; i < 8; i++)
		{
			assertFalse(check());
		}
		assertTrue(check());
	}

	@Test
	public void nearestSlotIsTheClosestVisibleOne() throws Exception
	{
		call("clearTriggers");
		assertEquals(-1, game.findNearestSlot(0, 0));
		call("addSlot", 10, 20, 64, 3, 0, 0, 0, 0, 0, 0, 0);
		call("addSlot", 20, 10, 64, 4, 0, 0, 0, 0, 0, 0, 0);
		call("addSlot", 0, 0, 64, -1, 0, 0, 0, 0, 0, 0, 0);
		// (13, 16): 3 + 4 = 7 against 7 + 6 = 13; a tie keeps the lower index; channel -1 is hidden
		assertEquals(0, game.findNearestSlot(13, 16));
		assertEquals(0, game.findNearestSlot(15, 15));
		assertEquals(1, game.findNearestSlot(21, 9));
	}

	@Test
	public void notesIgnoreDuplicatesAndOverflow() throws Exception
	{
		Game.countA = 0;
		game.addEntryAFull(1, 2, 7, false);
		game.addEntryAFull(1, 2, 9, true);
		assertEquals(1, Game.countA);
		assertEquals(7, Game.entriesA[0][3]);
		assertTrue(game.hasPendingA());
		for (int i = 0; i < 45; i++)
		{
			game.addEntryAFull(100 + i, 0, -1, true);
		}
		assertEquals(40, Game.countA);
		assertEquals(138, Game.entriesA[39][0]);
	}

	@Test
	public void ballBouncesStopsAndComesBackHome() throws Exception
	{
		int[][] e = (int[][]) field("entities");
		for (int i = 0; i < e.length; i++)
		{
			e[i][1] = -1;
		}
		Game.mission = 4;
		Game.stage = 1;
		game.resetPlayer(1000, 1000);
		// {type, row/stage, x, y, height, vx, vy, vz, flags, home tile, pickup}
		e[0] = new int[] {0, (4 << 8) + 1, 500, 500, 10, 20, 0, -224, 0, 0x0305, -1};
		call("updateEntities");
		// friction snaps a slow speed to 0; a fast landing bounces with 7/8: -256 becomes 224
		assertEquals(0, e[0][5]);
		assertEquals(0, e[0][4]);
		assertEquals(224, e[0][7]);
		e[0] = new int[] {0, (4 << 8) + 1, 500, 500, 10, 0, 0, -40, 0, 0x0305, -1};
		call("updateEntities");
		// a slow landing stops
		assertEquals(0, e[0][7]);
		// off the map: after the countdown it is put back at its home tile, high up
		e[0] = new int[] {0, (4 << 8) + 1, -10, 500, 0, 0, 0, 0, 0, 0x0305, -1};
		for (int i = 0; i < 130 && e[0][2] < 0; i++)
		{
			call("updateEntities");
		}
		assertEquals(96, e[0][2]);
		assertEquals(160, e[0][3]);
		assertTrue(e[0][4] > 200);
	}

	@Test
	public void flyingItemsStartStaggeredAndCountWhenTheyArrive() throws Exception
	{
		call("resetFlyingItems");
		short[][] items = (short[][]) field("flyingItems");
		int collected = game.collected;
		game.launchFlyingItems(0, 0, 64, 0, 3, 16);
		assertEquals(-5, items[0][0]);
		assertEquals(-3, items[1][0]);
		assertEquals(-1, items[2][0]);
		assertEquals(128, items[0][3]);
		for (int i = 0; i < 17; i++)
		{
			call("updateFlyingItems");
		}
		// the last one (start -1) is there after 17 steps, the first after 21
		assertEquals(collected + 1, game.collected);
		for (int i = 0; i < 4; i++)
		{
			call("updateFlyingItems");
		}
		assertEquals(collected + 3, game.collected);
		// with every slot taken, an item is counted at once
		game.launchFlyingItems(0, 0, 64, 0, 11, 16);
		assertEquals(collected + 4, game.collected);
	}
}
