/*
 * Plays sound effects through one media Player per sound slot, described by rows of 11 ints in
 * Device.soundTable. Row slot 0 holds the play state: startPlayer sets 0 (playing), stopPlayer and
 * refreshPlayers set 1 (stopped), and pauseAll sets 3 (paused). createPlayer builds, realizes and
 * prefetches a player and registers this object as its listener, and playerUpdate passes
 * end-of-media on to Device.onMediaEnd. The tables are static and shared, so the constructor must
 * run before any static method uses them.
 */
package unnamed;

import app.engine.HG;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Handles sound effect playback for the game.
 *
 * It manages a pool of Player objects and supports
 * create/start/stop operations, volume control, and lifecycle events
 */
public final class SoundManager implements PlayerListener
{
	// sound data table
	//   Layout per sound (stride 11):
	//   [0] play state, [1] flags, [2] audio type,
	//   [7] volume setting index (-1 = none),
	//   [9] preload mode (0 = release, 1 = keep loaded)
	private static int[] soundData = null;
	private static Player[] players = null;

	public SoundManager()
	{
		soundData = Device.soundTable;
		// One Player slot for each 11-int row; a 110-entry table gives 10 slots.
		players = new Player[soundData.length / 11];
	}

	public final void createPlayer(int soundIndex)
	{
		try
		{
			int base = soundIndex * 11;
			int flags = soundData[base + 1];
			
			Player p = players[soundIndex];
			// An existing player is reused, and a flags value of -1 gets no player.
			if (p == null && flags != -1)
			{
				int audioType = soundData[base + 2];
				String mime = null;
				// An audio type not listed here leaves mime as null, and null is what
				// Manager.createPlayer receives.
				switch (audioType)
				{
				case 2:
					mime = "audio/amr";
					break;
				case 1:
					mime = "audio/midi";
					break;
				case 4:
					mime = "audio/mmf";
					break;
				case 7:
					mime = "audio/mpeg";
					break;
				case 6:
					mime = "audio/x-wav";
					break;
				}

				players[soundIndex] = (p = Manager.createPlayer(Device.soundStream(soundIndex), mime));
				if (p != null)
				{
					// realize and prefetch failures are ignored one by one, so the listener is
					// still attached and startPlayer can try prefetch again.
					try
					{
						p.realize();
					}
					catch (Throwable th)
					{
					}
					try
					{
						p.prefetch();
					}
					catch (Throwable th)
					{
					}
					p.addPlayerListener(this);
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public static void startPlayer(int soundIndex) {
		try {
			Player p = players[soundIndex];
			if (p == null) {
				return;
			}

			int st = p.getState();
			// A player in any state other than prefetched or closed is prefetched before start.
			if (st != Player.PREFETCHED && st != Player.CLOSED) {
				p.prefetch();
			}

			int base = soundIndex * 11;
			if (soundData[base + 7] != -1) {
				setVolume(p, HG.fetchSavedOptions(soundData[base + 7]));
			}

			p.start();
			// State 0 marks the sound as playing; pauseAll, handleEvent and updateVolume look for
			// it.
			soundData[base] = 0;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public final void stopPlayer(int soundIndex) {
		try {
			int base = soundIndex * 11;
			Player p = players[soundIndex];
			// The stopped state is written before any player check, so it is set even when no
			// player exists.
			soundData[base] = 1;
			if (p != null && p.getState() != Player.CLOSED) {
				if (p.getState() == Player.STARTED) {
					p.stop();
				}

				// players with flag 0x2 stay allocated after stopping
				if ((soundData[base + 1] & 2) == 0) {
					try {
						p.removePlayerListener(this);
						// deallocate takes a prefetched player back to realized, so the next check
						// then closes it.
						if (p.getState() == Player.PREFETCHED) {
							p.deallocate();
						}

						if (p.getState() == Player.REALIZED || p.getState() == Player.UNREALIZED) {
							p.close();
						}

						players[soundIndex] = null;
					} catch (Throwable e) {
					}
				}
			}
		} catch (Throwable e) {
		}

	}


	
	public static void pauseAll() {
		for (int soundI = 0; soundI < Device.soundCount; ++soundI)
			if (soundData[soundI * 11] == 0)
			{
				Device.stopSound(soundI);
				// State 3 is written after Device.stopSound returns, so it replaces any state that
				// call sets, and resumeAll restarts only these sounds.
				soundData[soundI * 11] = 3;
			}
	}

	public static void resumeAll() {
		for (int soundI = 0; soundI < Device.soundCount; ++soundI)
			if (soundData[soundI * 11] == 3)
				Device.playSound(soundI);
	}

	public final void playerUpdate(Player source, String event, Object data)
	{
		try {
			int soundId = -1;

			// A linear search maps the source player back to its index; events from players not in
			// the table are ignored.
			for(int i = 0; i < Device.soundCount; ++i) {
				if (players[i] == source) {
					soundId = i;
					break;
				}
			}

			if (soundId != -1) {
				if (event.equals(END_OF_MEDIA)) {
					Device.onMediaEnd(soundId);
				}
			}
		} catch (Throwable e) {
		}

	}
	
	public static void handleEvent(int event, int value) {
		int activeIndex = -1;
		// For event 4, the first playing sound flagged 0x8 or 0x10 only has its saved volume
		// applied again; if there is none, sound value is played.
		if (event == 4) {
			for (int playerI = 0; playerI < players.length; ++playerI) {
				if (soundData[playerI * 11] == 0 && ((soundData[playerI * 11 + 1] & 0x10) != 0 || (soundData[playerI * 11 + 1] & 8) != 0)) {
					activeIndex = playerI;
					break;
				}
			}

			if (activeIndex != -1) {
				int base = activeIndex * 11;
				if (soundData[base + 7] != -1) {
					setVolume(players[activeIndex], HG.fetchSavedOptions(soundData[base + 7]));
				}
			} else {
				Device.playSound(value);
			}
		} else {
			Device.playSound(value);
		}
	}

	public final void refreshPlayers()
	{
		for (int playerI = 0; playerI < players.length; ++playerI)
		{
			int base = playerI * 11;
			// Preload mode 0 closes and drops the player and marks it stopped; mode 1 creates a
			// player only if none exists.
			if (soundData[base + 9] == 0)
			{
				if (players[playerI] != null)
					players[playerI].close();
				players[playerI] = null;
				soundData[base] = 1;
			}
			else if (soundData[base + 9] == 1 && players[playerI] == null)
				createPlayer(playerI);
		}
	}

	/** Sets the volume of a player; players without a VolumeControl (some devices, MicroEmulator) keep theirs. */
	private static void setVolume(Player p, int level) {
		VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
		if (vc != null)
			vc.setLevel(level);
	}

	public static void updateVolume() {
		// Runs only while saved option 4 is positive, using the same search for a playing 0x8 or
		// 0x10 sound as handleEvent.
		if (HG.fetchSavedOptions(4) > 0) {
			int activeIndex = -1;

			for(int playerI = 0; playerI < players.length; ++playerI) {
				if (soundData[playerI * 11] == 0 && ((soundData[playerI * 11 + 1] & 0x10) != 0 || (soundData[playerI * 11 + 1] & 8) != 0)) {
					activeIndex = playerI;
					break;
				}
			}

			if (activeIndex != -1) {
				int base = activeIndex * 11;
				if (soundData[base + 7] != -1) {
					setVolume(players[activeIndex], HG.fetchSavedOptions(soundData[base + 7]));
				}
			}

			Device.setActive(Device.activeSound());
		}

	}

}
