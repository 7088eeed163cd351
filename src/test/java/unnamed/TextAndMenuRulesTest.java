package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules the start and the main menu rest on: the text table, ItemPanel paging and the menu slide. */
public class TextAndMenuRulesTest extends MidletHarness
{
	@BeforeClass
	public static void boot() throws Exception
	{
		startToMenu("game.jad");
		// the rules are driven by hand from here, so the game loop must not read the keys too
		Assets.running = false;
		sleep(500);
	}

	@Test
	public void textTableHoldsPlaceholdersAndTheNameAlphabet()
	{
		assertEquals("#173", Renderer.loadText(173, null).toString());
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ ", Renderer.loadText(201, null).toString());
		assertEquals(27, Renderer.loadText(201, null).charCount);
		// an id past the table still shows which text stands there
		assertEquals("#600", Renderer.loadText(600, null).toString());
	}

	private static int frameIndex(ItemPanel panel) throws Exception
	{
		Field field = ItemPanel.class.getDeclaredField("firstRow");
		field.setAccessible(true);
		return field.getInt(panel);
	}

	@Test
	public void panelPagesByWholePagesAndStopsAtTheEnds() throws Exception
	{
		ItemPanel panel = new ItemPanel();
		panel.loadFonts();
		// a panel one line high shows one row a page
		panel.setupPanel(-1, 203, 0x00, 0x00, 172, Renderer.getSpacing(), 88, 110);
		panel.itemText = new Text("one|two|three");
		panel.rowStarts = Renderer.layoutRows(panel.itemText, new short[16], 156, (short) '|');
		assertEquals(3, panel.rowStarts[0]);
		panel.update();
		Assets.keyLeft = true;
		panel.update();
		assertEquals(0, frameIndex(panel));
		Assets.keyRight = true;
		panel.update();
		Assets.keyRight = true;
		panel.update();
		assertEquals(2, frameIndex(panel));
		// no page starts past the last row
		Assets.keyRight = true;
		panel.update();
		assertEquals(2, frameIndex(panel));
	}

	@Test
	public void slideSwapsTheScreenHalfwayAndBlocksInputUntilItEnds()
	{
		MenuScreen menu = new MenuScreen();
		Graphics g = Image.createImage(176, 220).getGraphics();
		menu.navigate(0x05, 0x18, 0x00, true);
		for (int frame = 0; frame < 8; frame++)
		{
			menu.paintItems(g, Assets.scene);
		}
		assertEquals(0x0a, menu.screenId);
		menu.paintItems(g, Assets.scene);
		assertEquals(0x05, menu.screenId);
		Assets.keyDown = true;
		menu.update();
		assertEquals(0, menu.selectedIndex);
		for (int frame = 0; frame < 11; frame++)
		{
			menu.paintItems(g, Assets.scene);
		}
		menu.update();
		assertEquals(1, menu.selectedIndex);
	}
}
