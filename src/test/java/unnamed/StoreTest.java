/*
 * Tests the store reached from the main menu. The first test drives the running MIDlet to a
 * product and checks that confirming the buy bar twice sends its link to the host. The rules then
 * run with the loop stopped on a StoreScreen, reading private state by reflection. The last test
 * restarts from a copied JAD with the store turned off. Names sort so the job boots the game
 * before the rules use its menu's store.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The store (more games) from the JAD's products. The job runs first, then the rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest extends MidletHarness
{
	/**
	 * Collects each host message's text, one per line; static so the listener added in the first
	 * test keeps writing into it.
	 */
	private static final StringBuffer requests = new StringBuffer();

	@Test
	public void jobConfirmedProductLinkGoesToTheHost() throws Exception
	{
		// MicroEmulator's Headless host answers platformRequest with an info message naming the URL
		Message.addListener((level, title, text, error) -> requests.append(text).append('\n'));
		startToMenu("game.jad");
		openRow(3, 0x06);
		press(DOWN);
		// Fire on the buy bar asks first; Fire again makes the request
		press(FIRE);
		assertEquals(0, requests.length());
		press(FIRE);
		waitFor("the request", () -> requests.indexOf("http://localhost/buy/pro") != -1);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> Assets.menuScreen.screenId == 0x00);
	}

	/**
	 * Reads a private field declared on the owner's own class only, not an inherited one.
	 */
	private static Object field(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void ruleProductsKeepKnownCodesWrapAndAMissingLinkGivesTheMessage() throws Exception
	{
		stopLoop();
		StoreScreen store = new StoreScreen(NovusMidlet.midlet);
		Method parse = StoreScreen.class.getDeclaredMethod("parseProducts", String.class);
		parse.setAccessible(true);
		// The unknown code XYZ is dropped and the order of the rest kept; an empty list gives
		// null.
		assertArrayEquals(new String[] {"TET", "F08"}, (String[]) parse.invoke(store, "TET,XYZ,F08"));
		assertEquals(110, store.labelIds[0]);
		assertNull(parse.invoke(store, ""));

		store = Assets.menuScreen.store;
		store.reset();
		Assets.clearKeys();
		Assets.keyUp = true;
		store.update();
		// Up from the first product wraps to the last, index 2, and Down from there wraps back to
		// 0.
		assertEquals(2, field(store, "currentProduct"));
		Assets.keyDown = true;
		store.update();
		assertEquals(0, field(store, "currentProduct"));
		// the last product (TET) has no catalogue link
		Assets.keyUp = true;
		store.update();
		Assets.keyRight = true;
		Assets.keyFire = true;
		store.update();
		assertEquals(true, field(store, "showingMessage"));
		assertEquals(false, field(store, "launching"));
	}

	@Test
	public void ruleRowIsGoneWhenTheJadTurnsTheStoreOff() throws Exception
	{
		File jad = File.createTempFile("store-off", ".jad");
		jad.deleteOnExit();
		String text = new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8");
		// Only the MG_Impl value changes, so the rest of the copy matches game.jad.
		Files.write(jad.toPath(), text.replace("MG_Impl: wapstatic", "MG_Impl: off").getBytes("UTF-8"));
		restart(jad.getPath(), "memory");
		press(FIRE);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x00);
		settle();
		assertTrue(StoreScreen.disabled);
		// the fourth row is About now
		openRow(3, 0x32);
	}
}
