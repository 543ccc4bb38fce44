package unnamed;

import app.engine.HG;

/**
 * Leaving the game for a link: the game's web page, named by the MIDlet property
 * MIDlet-Info-URL. Command 0x6000|1 (menu action 18) hands it to the platform; when the
 * platform can only open it once the MIDlet has ended, the game waits (HG's scroll state)
 * until the player confirms the exit or goes back to the main menu.
 */
public final class Navigation
{
	/** links by navigation number; 1 = the game's web page */
	static String[] links = new String[2];

	private static boolean pending;

	/** Reads the links from the MIDlet's properties (at start-up). */
	public static void reset()
	{
		// This is null when the property is absent, and then the link buttons stay disabled.
		links[1] = HG.midlet.getAppProperty("MIDlet-Info-URL");
		pending = false;
	}

	/** Before a screen is set up: link buttons (action 18) are disabled while there is no link. */
	public static void prepare(MenuScreen screen)
	{
		for (int i = 0; i < screen.itemCount; i++)
		{
			int[] item = screen.getItem(i);
			// Bit 0 of item[2] is set while links[1] is null and cleared once it exists.
			if (item[0] > 200 && item[4] == 18)
				item[2] = links[1] == null ? item[2] | 1 : item[2] & ~1;
		}
	}

	/** Opens link n; if the MIDlet must end first, closes the menus and waits for the player. */
	public static void navigate(int n)
	{
		if (n < 0 || n >= links.length || links[n] == null)
			return;
		try
		{
			// true means the request is served only after the MIDlet ends, so the menus close and
			// the game waits.
			if (HG.midlet.platformRequest(links[n]))
			{
				pending = true;
				while (HG.hasMenuScreens())
					HG.popMenuScreen();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * While this is true, keys go to handleKey instead of the game.
	 */
	public static boolean hasPending()
	{
		return pending;
	}

	/** While waiting: fire or left soft key ends the MIDlet so the link opens, right soft key goes back. */
	public static boolean handleKey(int key)
	{
		switch (key)
		{
			case 6:
			case 7:
				pending = false;
				HG.handleCommand(4100, 0);
				return true;
			case 8:
				pending = false;
				HG.pushMenuScreen(new MenuScreen(39));
				return true;
		}
		return false;
	}
}
