package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.engine.HG;

/**
 * The front end as HG, LoaderThread and MenuScreen join it: start-up, language, menus, options,
 * help and about, pause with its digit codes, messages, the game menu and Navigation.
 * Each test starts the front end itself (HG's state is static).
 */
public class FrontEndTest
{
	/**
	 * A 240x320 portrait screen, set before HG is built; the pixel and layout numbers below assume
	 * it.
	 */
	@BeforeClass
	public static void emulator() throws Exception
	{
		Midp.init();
		Device.screenWidth = 240;
		Device.screenHeight = 320;
		new HG();
	}

	/** One HG tick, as the MIDlet's serial loop runs it. */
	private static void tick()
	{
		HG.midlet.run();
	}

	/** Ticks until the loader thread has ended and HG has run its follow-up command. */
	private static void finishLoading() throws InterruptedException
	{
		boolean loading = true;
		// At most 300 rounds of 10 ms. One more tick runs after the loader is seen gone, so HG
		// acts on its result.
		for (int i = 0; i < 300 && loading; i++)
		{
			Thread.sleep(10);
			loading = isLoading();
			tick();
		}
	}

	private static boolean isLoading()
	{
		// 8 spare slots, since threads may start between activeCount and enumerate, and enumerate
		// drops any that do not fit.
		Thread[] threads = new Thread[Thread.activeCount() + 8];
		int n = Thread.enumerate(threads);
		for (int i = 0; i < n; i++)
			if (threads[i] instanceof LoaderThread && threads[i].isAlive())
				return true;
		return false;
	}

	private static LoaderThread loader;

	/** Start-up as the MIDlet's first loader task runs it (once: it builds HG's key masks), then the language menu. */
	private static LoaderThread startUp()
	{
		// Later calls replay only the stored result and argument, so every test gets the language
		// menu again.
		if (loader == null)
		{
			// run() on the test's own thread, not start(), so loading has finished when it
			// returns.
			loader = new LoaderThread(2, 0, 6146);
			loader.run();
		}
		HG.handleCommand(loader.result, loader.argument);
		return loader;
	}

	/** Start-up, English chosen, then back to the front end as a level's end goes: the main menu. */
	private static void mainMenu() throws InterruptedException
	{
		startUp();
		// Command 15 with argument 0 loads the English texts; the language menu's item 1 carries
		// argument 1, the German ones (see a2).
		HG.handleCommand(15, 0);
		finishLoading();
		// 0x3000 + n starts chapter n; chapter 0 opens the main menu, which the two ticks let
		// appear.
		HG.startLoading(0, 0, 0x3000);
		finishLoading();
		tick();
		tick();
	}

	private static MenuScreen top()
	{
		return HG.getTopMenuScreen();
	}

	private static void press(int deviceKey)
	{
		// Down and up, each followed by a tick so HG takes the queued key.
		HG.queueKey(deviceKey, true);
		tick();
		HG.queueKey(deviceKey, false);
		tick();
	}

	private static int indexOfType(MenuScreen m, int type)
	{
		for (int i = 0; i < m.itemCount; i++)
			if (m.getItem(i)[0] == type)
				return i;
		return -1;
	}

	@Test
	public void a1_startUpLoadsAndOffersTheLanguages() throws Exception
	{
		LoaderThread loader = startUp();
		assertEquals(6146, loader.result);
		assertEquals(100, loader.progress);

		Image screen = Image.createImage(240, 320);
		Views.paintLoading(screen.getGraphics(), 2, 50);
		int[] px = new int[1];
		// Points 10 px inside the span 40..200: with 50 passed in, the left one is white and the
		// right one still black.
		screen.getRGB(px, 0, 1, 240 / 6 + 10, 160, 1, 1);
		assertEquals(0xffffff, px[0] & 0xffffff);
		screen.getRGB(px, 0, 1, 240 * 5 / 6 - 10, 160, 1, 1);
		assertEquals(0, px[0] & 0xffffff);

		MenuScreen languages = top();
		assertEquals(48, languages.screenId);
		assertEquals(Device.getLanguages().size(), languages.itemCount);
		assertEquals(15, languages.getItem(1)[4]);
		assertEquals(1, languages.getItem(1)[5]);
	}

	@Test
	public void a2_languageChoiceLoadsItsTextsAndOpensTheStartScreen() throws Exception
	{
		startUp();
		// Key 5 moves down to item 1 and key 6 chooses it, which loads German.
		top().handleKey(5, false, false);
		top().handleKey(6, false, false);
		finishLoading();
		assertTrue(HG.ready);
		assertEquals(53, top().screenId);
		assertEquals("Spielen", Device.text(500));
		HG.handleCommand(15, 0);
		finishLoading();
		assertEquals("Play", Device.text(500));
		assertEquals(53, top().screenId);
	}

	@Test
	public void a3_chapterZeroOpensTheMainMenu() throws Exception
	{
		mainMenu();
		assertEquals(39, top().screenId);
		// trial: item 1 is the trial info that opens screen 49
		assertEquals(50, top().getItem(1)[3]);
		// 0x4000 + id opens menu screen id, here 49; the same form appears in the other tests.
		assertEquals(0x4000 + 49, top().getItem(1)[4]);
	}

	@Test
	public void a4_mainMenuOpensPlayAndGoesBack() throws Exception
	{
		// Records 1 and 3 removed, so Play offers only a new campaign and the custom game setup.
		Device.deleteRecord(1);
		Device.deleteRecord(3);
		mainMenu();
		MenuScreen menu = top();
		assertEquals(0, menu.currentItem);
		// Device key -5 is fire and -7 goes back, as the screen ids below show.
		press(-5);
		assertEquals(40, menu.screenId);
		// item 2 (a spacer) was removed; no saves: a new campaign (7) and the custom game setup (47)
		assertEquals(3, menu.itemCount);
		assertEquals(7, menu.getItem(0)[4]);
		assertEquals(0x4000 + 47, menu.getItem(1)[4]);
		assertEquals(4101, menu.rightCommand);
		press(-7);
		assertEquals(39, menu.screenId);
		assertEquals(0, menu.currentItem);
		// Two steps down from Play reach the options, screen 54.
		press(-2);
		press(-2);
		press(-5);
		assertEquals(54, menu.screenId);
		press(-7);
		assertEquals(39, menu.screenId);
	}

	@Test
	public void b1_optionsAreSavedAndSurviveCancel() throws Exception
	{
		mainMenu();
		HG.setSave(4, 0);
		HG.setSave(5, 0);
		HG.handleCommand(0x4000 + 54, -1);
		MenuScreen options = top();
		assertEquals(54, options.screenId);
		assertEquals(4098, options.leftCommand);
		assertEquals(206, options.getItem(options.currentItem)[0]);
		assertEquals(4, options.getItem(options.currentItem)[6]);
		// Each right press adds 10 to the music volume: 0, 10, 20.
		press(-4);
		press(-4);
		assertEquals(20, HG.fetchSavedOptions(4));
		// The left soft key keeps the values and returns to the main menu.
		press(-6);
		assertEquals(39, top().screenId);

		DataInputStream in = Device.openSaveInput(0);
		// Save 0 starts with its length byte 8, then the eight option bytes; byte 4 is the music
		// volume.
		assertEquals(8, in.readByte());
		byte[] saved = new byte[8];
		in.readFully(saved);
		assertEquals(20, saved[4]);

		// cancel restores what was saved
		HG.handleCommand(0x4000 + 54, -1);
		press(-4);
		assertEquals(30, HG.fetchSavedOptions(4));
		press(-7);
		// Cancel restores the saved 20, not the 30 shown on the slider.
		assertEquals(20, HG.fetchSavedOptions(4));
		assertEquals(39, top().screenId);
	}

	@Test
	public void b2_volumeSlidersStepWithinBoundsAndExcludeEachOther() throws Exception
	{
		mainMenu();
		HG.setSave(4, 0);
		HG.setSave(5, 0);
		HG.handleCommand(0x4000 + 54, -1);
		MenuScreen options = top();
		int music = indexOfType(options, 206);
		// The effects slider sits two items below the music slider.
		int effects = music + 2;
		assertEquals(5, options.getItem(effects)[6]);
		// each slider: 0..100 in steps of 10, 10 slots computed
		assertEquals(10, options.getItem(music)[9]);
		while (options.currentItem != effects)
			options.handleKey(5, false, false);
		options.handleKey(4, false, false);
		assertEquals(10, HG.fetchSavedOptions(5));
		assertEquals(0, HG.fetchSavedOptions(4));
		// Twelve steps of 10 from 10 would pass 100; the slider stops at 100, and twelve steps
		// down stop at 0.
		for (int i = 0; i < 12; i++)
			options.handleKey(4, false, false);
		assertEquals(100, HG.fetchSavedOptions(5));
		for (int i = 0; i < 12; i++)
			options.handleKey(3, false, false);
		assertEquals(0, HG.fetchSavedOptions(5));
	}

	@Test
	public void b3_sliderTapAndDragSnapToSteps() throws Exception
	{
		mainMenu();
		MenuScreen m = new MenuScreen();
		// Fields as the test reads them: 4 the maximum 100, 5 the value, 6 save slot 4, 8 the step
		// 20; activation computes field 9 as 100 / 20 = 5 slots.
		m.addItem(new int[] {206, 0, 0, 0, 100, 0, 4, 0, 20, 0});
		m.activate(false);
		int[] slider = m.getItem(0);
		assertEquals(5, slider[9]);
		int y = m.topBound + 10;
		int left = m.leftBound + 3;
		// The track starts 3 px in and is the screen width less both item margins and 6.
		int width = Device.screenWidth - 2 * m.itemWidth - 6;
		// drag to 60 %: 60, on a step of 20
		m.handleDrag(left + width * 61 / 100, y, left + width * 61 / 100, y);
		assertEquals(60, slider[5]);
		assertEquals(60, HG.fetchSavedOptions(4));
		// a tap past the right end shows and saves the maximum
		m.handlePointer(left + width - 1, y, true);
		assertEquals(100, slider[5]);
		assertEquals(100, HG.fetchSavedOptions(4));
	}

	@Test
	public void b4_diagonalPointerMoveDragsTheSlider() throws Exception
	{
		mainMenu();
		HG.handleCommand(0x4000 + 54, -1);
		MenuScreen options = top();
		assertEquals(206, options.getItem(options.currentItem)[0]);
		int left = options.leftBound + 3;
		int x = left + (Device.screenWidth - 2 * options.itemWidth - 6) * 61 / 100;
		int y = options.topBound + 10;
		// down, then up and to the right: a drag although dx + dy is 0
		HG.onPointer(x - 4, y + 4, 2);
		tick();
		HG.onPointer(x, y, 3);
		tick();
		assertEquals(60, HG.fetchSavedOptions(4));
	}

	@Test
	public void b5_upReachesTheFirstButton() throws Exception
	{
		mainMenu();
		MenuScreen m = new MenuScreen();
		// Type 101 is passed over by the cursor: down from item 0 lands on 2, and up returns to 0.
		m.addItem(new int[] {201, 0, 0, 500, -1, -1});
		m.addItem(new int[] {101, 0, 0, 508, 17});
		m.addItem(new int[] {201, 0, 0, 502, -1, -1});
		m.activate(false);
		m.handleKey(5, false, false);
		assertEquals(2, m.currentItem);
		m.handleKey(2, false, false);
		assertEquals(0, m.currentItem);
	}

	@Test
	public void c1_aboutAndHelpScreens() throws Exception
	{
		mainMenu();
		MenuScreen about = new MenuScreen(55);
		assertEquals(7, about.itemCount);
		assertEquals("(c) 2009", Device.text(about.getItem(0)[3]));
		assertTrue(Device.text(about.getItem(3)[3]).startsWith(Device.text(263) + " "));
		assertEquals(109, about.getItem(4)[0]);
		// no link in the MIDlet's properties: the link button is disabled
		assertEquals(1, about.getItem(6)[2] & 1);

		MenuScreen help = new MenuScreen(56);
		assertEquals(103, help.getItem(1)[0]);
		// The help text item is at least two lines of font 1 tall.
		assertTrue(help.getItem(1)[1] >= 2 * Device.fontHeight(1));
	}

	/** Pause, the digits 1 2 3 4 (and one more), resume. */
	private static void goldCode()
	{
		HG.setPaused(true);
		// Digit keys are passed as their characters' codes.
		press('1');
		press('2');
		press('3');
		press('4');
		press('1');
		press('0');
		assertFalse(HG.isPaused());
	}

	@Test
	public void c2_pauseCodeAddsToTheGoldOnShow() throws Exception
	{
		mainMenu();
		// the campaign map shows the campaign's gold
		GameState.session = new GameSession(0);
		HG.handleCommand(0x3002, 0);
		int purse = GameState.gold;
		goldCode();
		// The code adds 1000 to whichever gold is on show.
		assertEquals(purse + 1000, GameState.gold);
		// a custom game's level shows its own gold
		GameState.session = new GameSession(-1);
		HG.handleCommand(0x3001, 0);
		int gold = GameState.stock[GameState.GOLD];
		goldCode();
		assertEquals(gold + 1000, GameState.stock[GameState.GOLD]);
		// The custom game's code leaves the campaign purse alone.
		assertEquals(purse + 1000, GameState.gold);
	}

	@Test
	public void c3_landscapeMessageComesAndGoesWithTheScreen() throws Exception
	{
		mainMenu();
		HG.setScreenSize(320, 240);
		// Landscape shows message 264 and pauses; turning back clears the message but keeps the
		// pause, which is undone by hand.
		assertEquals(264, HG.getStringID());
		assertTrue(HG.isPaused());
		HG.setScreenSize(240, 320);
		assertEquals(-1, HG.getStringID());
		HG.setPaused(false);
	}

	@Test
	public void d1_gameMenuOverTheCustomGameQuitsToTheFrontEnd() throws Exception
	{
		mainMenu();
		Device.deleteRecord(3);
		GameState.session = new GameSession(-1);
		HG.handleCommand(0x3001, 0);
		assertTrue(Views.inLevel);
		GameState.showMenu();
		MenuScreen menu = top();
		assertEquals(51, menu.screenId);
		// custom game: no restart; trial: help is the trial notice
		assertEquals(3, menu.itemCount);
		assertEquals(0x5000 + 50, menu.getItem(1)[4]);
		assertEquals(17, menu.getItem(2)[4]);
		// Item 2 carries command 17; running it unloads the level and writes record 3.
		HG.handleCommand(menu.getItem(2)[4], -1);
		finishLoading();
		assertFalse(Views.inLevel);
		assertNull(GameState.session);
		assertTrue(Device.saveExists(3));
		tick();
		tick();
		assertEquals(39, top().screenId);
	}

	@Test
	public void d2_campaignLevelRestartsAndEndsOnTheCampaignMap() throws Exception
	{
		mainMenu();
		GameState.session = new GameSession(0);
		// 0x3002 starts chapter 2, the campaign map; it is still the chapter after the level ends.
		HG.handleCommand(0x3002, 0);
		Views.onCommand(2, 3);
		assertEquals(4, GameState.session.stage);
		HG.selectMenuItem(51);
		assertEquals(12, top().getItem(1)[4]);
		HG.handleCommand(12, -1);
		assertTrue(Views.inLevel);
		assertEquals(3, Views.level);
		assertFalse(HG.hasMenuScreens());

		// the goal met at the end of a day; the level's first notice and then, once the map has
		// moved to it, the goal's window are closed: back on the campaign map
		GameState.goal = Inventory.units.size();
		// The goal equals the current unit count, so a full day of ticks meets it.
		for (int i = 0; i < GameState.DAY_TICKS; i++)
			tick();
		assertEquals(1, GameState.result);
		press(-5);
		for (int i = 0; i < 30; i++)
			tick();
		press(-5);
		assertFalse(Views.inLevel);
		assertEquals(0, GameState.session.stage);
		assertEquals(2, HG.getCurrentChapter());
	}

	@Test
	public void e1_navigationEnablesLinksOnlyWhenThereIsOne() throws Exception
	{
		mainMenu();
		Navigation.reset();
		assertNull(Navigation.links[1]);
		Navigation.navigate(1);
		assertFalse(Navigation.hasPending());
		// Any non-null link clears bit 0 of the about screen's link button, enabling it.
		Navigation.links[1] = "http://example.com/";
		MenuScreen about = new MenuScreen(55);
		assertEquals(0, about.getItem(6)[2] & 1);
		Navigation.reset();
		about = new MenuScreen(55);
		assertEquals(1, about.getItem(6)[2] & 1);
	}
}
