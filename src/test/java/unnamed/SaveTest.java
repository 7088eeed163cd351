package unnamed;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The story, the records and the settings come back from the record stores after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends MidletHarness
{
	@Test
	public void a_storyAndRecordsSurviveARestart() throws Exception
	{
		start("game.jad", "file");
		waitFor("the boot", () -> Assets.menuScreen != null && ItemPanel.itemCount > 0);
		// no stores yet: the score tables are filled, and the language is asked
		assertEquals(5000, AppFlags.scoreTable[2][0][1]);
		press(FIRE);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x00);
		settle();
		newStoryAtHub();
		int code = Assets.nameCode, x = Player.x, y = Player.y;
		Game.collectedB[2] = true;
		AppFlags.grades[0][4] = 1;
		AppFlags.scoreTable[2][0][0] = code;
		Assets.tutorialFlags[3] = 2;
		exitFromPauseList();

		stopLoop();
		// the statics outlive the MIDlet in this JVM: clear what the stores must bring back
		Assets.nameCode = 0;
		AppFlags.scoreTable[2][0][0] = 0;
		Game.mission = -1;
		Player.x = Player.y = 0;
		Game.collectedB[2] = false;
		AppFlags.grades[0][4] = 3;
		Assets.tutorialFlags[3] = 0;
		restart("game.jad", "file");

		assertEquals(code, Assets.nameCode);
		assertEquals(code, AppFlags.scoreTable[2][0][0]);
		assertTrue(Game.hasSave && Game.storyInProgress);
		assertEquals(4, Game.mission);
		assertEquals(x, Player.x);
		assertEquals(y, Player.y);
		assertTrue(Game.collectedB[2]);
		assertEquals(1, AppFlags.grades[0][4]);
		assertEquals(2, Assets.tutorialFlags[3]);
		// the stored language skips the picker: only the music question is left
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> Assets.gameState == 1 && Assets.menuScreen.screenId == 0x00);
	}

	@Test
	public void b_aShortStoreIsNoSaveAndLeavesNoStory() throws Exception
	{
		if (canvas == null) start("game.jad", "file");
		waitFor("the boot", () -> Assets.menuScreen != null && ItemPanel.itemCount > 0);
		RecordStore store = RecordStore.openRecordStore("progress", true);
		byte[] data = {1, 0, 0, 0};
		if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
		else store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
		Game.mission = 8;
		Game.unlocked[2] = true;
		Assets.prepareGameStart();
		assertFalse(Game.hasSave || Game.storyInProgress);
		assertEquals(-1, Game.mission);
		assertFalse(Game.unlocked[2]);
	}
}
