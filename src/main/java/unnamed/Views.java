package unnamed;

import javax.microedition.lcdui.Graphics;

import app.engine.HG;

/**
 * The views HG runs: the front end (chapter 0), a running level (the custom game, chapter 1,
 * or a level started from the campaign) and the campaign map (chapter 2).
 * Input, ticks and drawing of the running game are forwarded to MapScreen.
 */
public final class Views
{
	/** typed on the pause screen: 1,2,3,4 adds 1000 gold to the gold on show */
	static final int CODE_GOLD = 0x1234;

	/** true while a level runs, false on the campaign map and in the front end */
	static boolean inLevel;

	/** the running level: 0..15 a campaign region's, -1 the custom game */
	static int level = -1;

	/**
	 * Task-specific work of a loader task, on the loader thread.
	 * @param task int, 0 front end, 1 texts, 2 start-up, 3 custom game, 4 campaign
	 */
	public static void onStart(int task)
	{
		// Only tasks 0 and 2 need work here; the others do nothing.
		switch (task)
		{
			case 0:
				// back to the front end: a level or the campaign map quit through the game menu is kept
				if (inLevel)
					GameState.save();
				else if (MapScreen.mode >= 30)
					GameState.saveCampaign();
				inLevel = false;
				// The session is cleared after saving, so pushKeyBits does nothing in the front
				// end.
				GameState.session = null;
				break;
			case 2:
				// the options of record 0 are in force from the start
				HG.fetchSavedOptions(0);
				Device.applyOptions();
				break;
		}
	}

	/**
	 * Commands that are not HG's own, after MenuScreen.runAction has seen them.
	 * @param command int, command id
	 * @param param int, its parameter
	 */
	public static void onCommand(int command, int param)
	{
		switch (command)
		{
			case 2:
				// start a level; -2 (action 12): the running one again
				startLevel(param == -2 ? level : param);
				break;
			// Case 7 falls through to case 10: both get a fresh campaign session and trial 0, and
			// only 7 starts the loading itself.
			case 7:
				// new campaign, no saved one
				HG.startLoading(4, 0, 12290);
				// fall through
			case 10:
				// new campaign over the saved one (runAction deleted it and loads)
				GameState.session = new GameSession(0);
				Device.useTrial(0);
				break;
			case 13:
				// continue the saved game of record param (1 campaign, 3 custom game)
				GameState.session = new GameSession(param == 3 ? -1 : 0);
				HG.startLoading(param == 3 ? 3 : 4, 0, param == 3 ? 12289 : 12290);
				break;
			case 14:
				// a new custom game (runAction set its session and loads)
				Device.useTrial(1);
				break;
			case 15:
				// language chosen: load its texts, then the start screen
				Device.setLanguage(param);
				HG.popMenuScreen();
				HG.startLoading(1, 0, 0x5000 + 53);
				break;
			case 50:
			case 51:
				// the trial notice and the game menu, opened over the map
				HG.selectMenuItem(command);
				break;
		}
	}

	/**
	 * Chapter change (command 0x3000|n); HG clears the menus after this call.
	 * @param n int, 0 front end, 1 custom game, 2 campaign
	 */
	public static void onGotoChapter(int n)
	{
		// A running level is saved before any chapter change.
		if (inLevel)
			GameState.save();
		inLevel = false;
		switch (n)
		{
			case 1:
				startLevel(-1);
				break;
			case 2:
				GameState.enterCampaign();
				MapScreen.initMap();
				break;
		}
	}

	/** Command 6145 (HG): no menu item of /mt sends it. */
	public static void startGame()
	{
	}

	/**
	 * Loads level n into the board (PathCache is reset by the model) and sets the map screen going.
	 * @param n int, 0..15 a campaign region's level, -1 the custom game
	 */
	static void startLevel(int n)
	{
		// The menus close first, so keys and taps reach the level.
		while (HG.hasMenuScreens())
			HG.popMenuScreen();
		level = n;
		// Stage -1 is left alone; otherwise it is n + 1, so the custom game (n = -1) gives 0 and
		// region 4 gives 5.
		if (GameState.session != null && GameState.session.stage != -1)
			GameState.session.stage = n + 1;
		MapScreen.reset();
		// The screen is reset before loading and laid out after it, so the layout sees the new
		// level.
		GameState.loadLevel(n);
		MapScreen.updateLayout();
		inLevel = true;
		// in-game music, one of the tracks 2 to 6 (as the options screen previews it)
		Device.playSound(Device.random(2, 7));
	}

	/** After a level's goal: a campaign level goes back to the campaign map (its region is won), the custom game to the front end. */
	static void endLevel()
	{
		inLevel = false;
		if (level >= 0)
		{
			// Stage 0 marks being back on the campaign map.
			GameState.session.stage = 0;
			GameState.enterCampaign();
			MapScreen.initMap();
		}
		else
			HG.startLoading(0, 0, 12288);
	}

	public static void updateView()
	{
		if (inLevel)
		{
			// The goal is checked after the tick and the view update, so a goal reached in this
			// tick ends the level at once.
			GameState.tick();
			MapScreen.applyMotion();
			MapScreen.clampToBounds();
			MapScreen.updateViewBounds();
			MapScreen.updateMode();
			if (GameState.isLevelOver())
				endLevel();
		}
		else if (HG.getCurrentChapter() == 0)
		{
			// the front end always shows a menu: the main menu once the others are closed
			MenuScreen root = new MenuScreen();
			root.openRoot();
			HG.pushMenuScreen(root);
		}
		else
			MapScreen.update();
	}

	public static void paintView(Graphics g)
	{
		if (inLevel)
		{
			GameState.paintMap(g);
			MapScreen.paint(g);
		}
		else if (HG.getCurrentChapter() == 2)
			MapScreen.paintCampaign(g);
		else
			Device.drawBackground(g, Device.color(9));
	}

	public static boolean handleKey(int key, boolean repeat, boolean held)
	{
		if (inLevel)
			return MapScreen.handleKey(key, held);
		if (HG.getCurrentChapter() == 2)
			return MapScreen.handleAction(key);
		return false;
	}

	/** A key released after it was held. */
	public static boolean canHandle(int key)
	{
		if (inLevel)
			return MapScreen.handleKeyRelease(key);
		if (HG.getCurrentChapter() == 2)
			return MapScreen.handleCampaignKeyRelease();
		return false;
	}

	/**
	 * @param down boolean, true when a tap is completed, false when the pointer is pressed
	 * @param force boolean, a second tap within 500 ms
	 */
	public static boolean handlePointer(int x, int y, boolean down, boolean force)
	{
		if (inLevel)
			return MapScreen.handleClick(x, y, down, force);
		if (HG.getCurrentChapter() == 2)
			return MapScreen.onPress(x, y, down, force);
		return false;
	}

	public static boolean handleDrag(int x, int y, int lastX, int lastY)
	{
		if (inLevel)
			return MapScreen.handleDrag(x, y, lastX, lastY);
		if (HG.getCurrentChapter() == 2)
			return MapScreen.onDrag(x, y, lastX, lastY);
		return false;
	}

	/**
	 * Digits typed on the pause screen, 4 bits a digit, the last one lowest.
	 * @param digits long, the digits typed since the pause began
	 */
	public static void pushKeyBits(long digits)
	{
		// Only the last four digits count: typing 9,1,2,3,4 still matches 0x1234.
		if ((digits & 0xffff) == CODE_GOLD && GameState.session != null)
		{
			// the gold on show: a running level's, else the campaign's
			if (inLevel)
				GameState.add(GameState.GOLD, 1000);
			else
				GameState.gold += 1000;
		}
	}

	/** The pause screen: the game or menu under it, the resume tab and the hint how to go on. */
	public static void paintPause(Graphics g)
	{
		HG.paintGame(g);
		if (!HG.hasMenuScreens())
			MapScreen.drawFrame(g);
		Device.drawText(g, Device.screenWidth / 2, Device.screenHeight / 3, Device.text(554), 1,
				Graphics.HCENTER | Graphics.TOP, 1, 0xffffff, 0);
	}

	/**
	 * The loading screen: a bar filled to the progress.
	 * @param task int, loader task
	 * @param progress int, 0 to 100
	 */
	public static void paintLoading(Graphics g, int task, int progress)
	{
		// The bar is two thirds of the screen wide and centred. On a 240-pixel screen w is 160 and
		// x is 40, so 50% fills 157 * 50 / 100 = 78 pixels.
		int w = Device.screenWidth * 2 / 3;
		int x = (Device.screenWidth - w) / 2;
		int y = Device.screenHeight / 2;
		g.setColor(0x000000);
		g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
		g.setColor(0xffffff);
		g.drawRect(x, y - 4, w, 8);
		g.fillRect(x + 2, y - 2, (w - 3) * progress / 100, 5);
	}

	/**
	 * Progress of a hold-to-confirm touch (40 ticks).
	 * @param from int, ticks at the bar's start
	 * @param time int, ticks held
	 */
	public static void paintHoldBar(Graphics g, int from, int time)
	{
		g.setColor(0xffffff);
		// Forty ticks fill the screen width: 20 ticks on 240 pixels give 120. Past 40 ticks the
		// fill is clipped at the screen edge.
		g.fillRect(0, Device.screenHeight - 4, (time - from) * Device.screenWidth / 40, 4);
	}
}
