package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import unnamed.MenuScreen;
import unnamed.Midp;

/** Starts the MIDlet the way MicroEmulator does and waits for its first screen. */
public class HGTest
{
	@Test
	public void startsAndReachesTheLanguageScreen() throws Exception
	{
		Midp.init("app.engine.HG");
		MenuScreen top = null;
		// Polls up to 200 times at 50 ms, about ten seconds, until both a top menu screen and the
		// MIDlet instance exist.
		for (int i = 0; i < 200 && (top == null || HG.midlet == null); i++)
		{
			Thread.sleep(50);
			top = HG.getTopMenuScreen();
		}
		assertNotNull("no screen after start-up", top);
		// two languages ship, so the first screen is the language choice
		assertEquals(48, top.screenId);
	}
}
