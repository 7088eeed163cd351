/*
 * The job starts with file record stores so that settings outlive a restart. It toggles music,
 * picks a language from the main menu and turns sound off, then restarts and checks that sound
 * comes back off. Name order runs the job first; the rule tests then stop the loop and drive a new
 * MenuScreen by hand.
 */
package unnamed;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Options (music, sound, language), kept in the settings store. The job runs first, then the rules by hand. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest extends MidletHarness
{
	@Test
	public void jobSettingsAreSavedAndReadBackAtTheNextStart() throws Exception
	{
		// With "file" stores, restart reads back what this run saved.
		start("game.jad", "file");
		waitFor("the language picker", () -> Assets.menuScreen != null && ItemPanel.itemCount > 0);
		press(FIRE);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x00);
		settle();
		openRow(2, 0x05);
		press(FIRE);
		assertTrue(MenuScreen.musicEnabled);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("the language picker", () -> Assets.menuScreen.screenId == 0x37);
		settle();
		press(FIRE);
		// options were opened from the main menu, so the pick goes back there
		waitFor("the main menu", () -> Assets.menuScreen.screenId == 0x00);
		settle();
		// the sound toggle saves by itself
		openRow(2, 0x05);
		press(DOWN);
		press(FIRE);
		assertFalse(MenuScreen.soundEnabled);

		// Set true in memory, so only the stored value can make the final assertion see false.
		MenuScreen.soundEnabled = true;
		restart("game.jad", "file");
		// the stored language skips the picker: the music question comes at once
		press(LEFT_SOFT);
		waitFor("the main menu", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x00);
		assertFalse(MenuScreen.soundEnabled);
	}

	/**
	 * Paints 20 frames so the slide between screens finishes before screenId is read.
	 */
	private static void slide(MenuScreen menu)
	{
		Graphics g = Image.createImage(176, 220).getGraphics();
		for (int frame = 0; frame < 20; frame++)
		{
			menu.paintItems(g, Assets.scene);
		}
	}

	private static void confirm(MenuScreen menu, int row)
	{
		menu.selectedIndex = row;
		Assets.keyFire = true;
		menu.update();
		slide(menu);
	}

	@Test
	public void ruleLanguagePickedFromThePauseOptionsGoesBackToThePauseList()
	{
		stopLoop();
		MenuScreen menu = new MenuScreen();
		// gameState 2 makes openOptions start from the pause list 0x0b.
		Assets.gameState = 2;
		menu.openOptions();
		assertEquals(0x0b, menu.screenId);
		confirm(menu, 1);
		assertEquals(0x05, menu.screenId);
		confirm(menu, 2);
		assertEquals(0x37, menu.screenId);
		confirm(menu, 0);
		assertEquals(0x0b, menu.screenId);
	}

	@Test
	public void ruleMusicRestartsAfterFortyUpdatesStuckAtTheStart()
	{
		stopLoop();
		// The proxy counts start calls and reports the media time held in time[0]; every other
		// call returns null.
		final long[] time = {0};
		final int[] starts = {0};
		Assets.musicPlayer = (javax.microedition.media.Player) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {javax.microedition.media.Player.class}, (proxy, method, args) -> {
					if (method.getName().equals("start")) starts[0]++;
					return method.getName().equals("getMediaTime") ? (Object) time[0] : null;
				});
		MenuScreen.musicEnabled = true;
		MenuScreen menu = new MenuScreen();
		menu.screenId = 0x05;
		// Forty updates with the media time stuck at 0 start nothing, and each of the next two
		// updates starts the music once.
		for (int i = 0; i < 40; i++)
		{
			menu.update();
		}
		assertEquals(0, starts[0]);
		menu.update();
		menu.update();
		assertEquals(2, starts[0]);
		// once the music moves, the count starts again
		time[0] = 5;
		// A moving media time resets the count, so one stuck update afterwards starts nothing.
		menu.update();
		time[0] = 0;
		menu.update();
		assertEquals(2, starts[0]);
	}
}
