package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** Name entry, difficulty, the story's first scene. The job runs first, then the rules by hand. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends MidletHarness
{
	/** The code of five cells of text 201 (26 is the empty-slot placeholder). */
	private static int code(int a, int b, int c, int d, int e)
	{
		return -(0x40000000 + (a << 24) + (b << 18) + (c << 12) + (d << 6) + e);
	}

	@Test
	public void jobEnteredNameStartsTheStory() throws Exception
	{
		startToMenu("game.jad");
		openRow(0, 0x02);
		// nothing entered yet: L does not confirm
		press(LEFT_SOFT);
		settle();
		assertEquals(0x02, Assets.menuScreen.screenId);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(CLEAR);
		press(LEFT_SOFT);
		waitFor("the difficulty list", () -> Assets.menuScreen.screenId == 0x03);
		settle();
		press(FIRE);
		waitFor("the story's first scene", () -> Assets.gameState == 2 && Game.mission == 1);
		assertEquals(code(0, 1, 26, 26, 26), Assets.nameCode);
	}

	private static int cursor(MenuScreen menu) throws Exception
	{
		Field field = MenuScreen.class.getDeclaredField("charCursor");
		field.setAccessible(true);
		return field.getByte(menu);
	}

	/** Sets one arrow latch (1 up, 2 down, 3 left, 4 right, as the key codes), steps and returns the cursor. */
	private static int move(MenuScreen menu, int arrow) throws Exception
	{
		Assets.keyUp = arrow == 1;
		Assets.keyDown = arrow == 2;
		Assets.keyLeft = arrow == 3;
		Assets.keyRight = arrow == 4;
		menu.updateEntry();
		return cursor(menu);
	}

	@Test
	public void ruleCursorWrapsAndSkipsCellsWithoutACharacter() throws Exception
	{
		stopLoop();
		MenuScreen menu = new MenuScreen();
		menu.resetEntry();
		assertEquals(0x31, move(menu, 3));
		assertEquals(0, move(menu, 4));
		// up from the top row: the bottom row holds only the delete cell
		assertEquals(0x31, move(menu, 1));
		assertEquals(9, move(menu, 2));
		assertEquals(19, move(menu, 2));
		// 29 holds no character: back to the last one
		assertEquals(26, move(menu, 2));
		assertEquals(0x31, move(menu, 4));
		assertEquals(26, move(menu, 3));
	}

	@Test
	public void ruleNameCodePacksSixBitsACellAndDrawsThroughText201() throws Exception
	{
		stopLoop();
		MenuScreen menu = new MenuScreen();
		menu.resetEntry();
		Assets.clearKeys();
		for (int cell : new int[] {2, 0, 0x31})
		{
			while (cursor(menu) != cell)
			{
				move(menu, 4);
			}
			Assets.keyFire = true;
			menu.updateEntry();
		}
		// C, A, then the delete cell takes the A back
		assertEquals(code(2, 26, 26, 26, 26), Assets.nameCode);
		Assets.itemPanel.drawNameCode(Image.createImage(176, 220).getGraphics(), code(2, 0, 25, 26, 1), 27, 0, 36, 0);
		Field caption = ItemPanel.class.getDeclaredField("captionText");
		caption.setAccessible(true);
		assertEquals("CAZ B", caption.get(Assets.itemPanel).toString());
	}
}
