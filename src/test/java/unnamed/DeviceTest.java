/*
 * Tests Device's sound, trial allowance, menu gating and text scroller against resources loaded
 * once in load(). The sound tests put fake players into SoundManager's private players array by
 * reflection, set the music and effect volumes through option bytes 4 and 5 with HG.setSave, and
 * check the fakes' started flags and levels and the soundTable entries. Device and SoundManager
 * state is static and shared by all tests, so several tests put back what they change: volumes to
 * 0, the trial record deleted and read again. The scroller tests draw on a Graphics subclass that
 * keeps its own clip and records where each string is drawn.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;

import app.engine.HG;

/** Device through its real resources, on MicroEmulator's device (fonts, images, RMS in memory). */
public class DeviceTest
{
	@BeforeClass
	public static void load() throws Exception
	{
		Midp.init();
		// the loader's task 2 order (LoaderThread)
		Device.loadAssets();
		Device.resetAssets();
		Device.initSaves();
		Device.loadResource("/gt");
		Device.loadResource("/c");
		Device.loadResource("/f");
		Device.initTables();
		Device.initFonts();
	}

	@Test
	public void optionBytesSetTheSoundVolume() throws Exception
	{
		FakePlayer music = new FakePlayer();
		FakePlayer click = new FakePlayer();
		// Players are indexed by sound number: slot 0 is the music that applyOptions starts and
		// slot 30 the effect that event 5 plays, so these two fakes receive the calls.
		Player[] players = players();
		players[0] = music;
		players[30] = click;

		HG.setSave(4, 0);
		HG.setSave(5, 0);
		Device.setMenuState(0);
		// With both option bytes at 0 nothing plays: activeSound reports 0 and the fake music was
		// never started.
		assertEquals(0, Device.activeSound());
		assertFalse(music.started);

		HG.setSave(4, 60);
		Device.applyOptions();
		assertTrue(music.started);
		assertEquals(60, music.level);
		// soundTable holds 11 values per sound, and the first is a state. These tests read 0 while
		// the sound plays, 1 once its player is released and 3 while it is paused.
		assertEquals(0, Device.soundTable[0]);

		HG.setSave(4, 30);
		Device.applyOptions();
		// A new volume on music that is already playing only changes the level, from 60 to 30.
		assertEquals(30, music.level);

		SoundManager.handleEvent(5, 30);
		// Effect volume 0 keeps the effect silent; at 80 it starts, and the option byte is passed
		// straight to setLevel.
		assertFalse(click.started);
		HG.setSave(5, 80);
		SoundManager.handleEvent(5, 30);
		assertTrue(click.started);
		assertEquals(80, click.level);

		// music volume 0 stops the music and releases its player
		HG.setSave(4, 0);
		Device.applyOptions();
		assertFalse(music.started);
		assertEquals(1, Device.soundTable[0]);
		assertNull(players[0]);
		// The released player's slot is null, so the fake is not used again.
		assertEquals(0, Device.activeSound());
	}

	@Test
	public void pauseStopsAndResumeRestartsTheSounds() throws Exception
	{
		FakePlayer click = new FakePlayer();
		players()[31] = click;
		HG.setSave(5, 50);
		Device.playSound(31);
		assertTrue(click.started);

		// onPause stops the running effect and marks its entry 3, and onResume starts it again and
		// sets the entry back to 0.
		Device.onPause();
		assertFalse(click.started);
		assertEquals(3, Device.soundTable[31 * 11]);
		Device.onResume();
		assertTrue(click.started);
		assertEquals(0, Device.soundTable[31 * 11]);
		// The effect is stopped and its volume set back to 0 so that no sound runs into the tests
		// that follow.
		Device.stopSound();
		HG.setSave(5, 0);
	}

	@Test
	public void releasedPlayerIsNoLongerPlaying() throws Exception
	{
		// music has preload 0: refreshPlayers (after loading) closes it, and it must not count as playing
		FakePlayer music = new FakePlayer();
		players()[2] = music;
		HG.setSave(4, 50);
		Device.playSound(2);
		assertEquals(0, Device.soundTable[2 * 11]);
		Device.commitState();
		// commitState is where the music, which has preload 0, gets released: its entry goes from
		// 0 (playing) to 1.
		assertEquals(1, Device.soundTable[2 * 11]);
	}

	@Test
	public void trialAllowanceRunsOutAndIsKept()
	{
		Device.deleteRecord(4);
		Device.initSaves();
		assertTrue(Device.trialMode);
		// A missing record 4 gives a fresh allowance: trial mode with 3 starts of the first kind.
		assertEquals(3, Device.trialRemainingFirst);

		for (int i = 0; i < 4; i++)
			Device.useTrial(0);
		Device.useTrial(1);
		// Four uses of a 3-start allowance end at 0, because the fourth use does not take it below
		// zero.
		assertEquals(0, Device.trialRemainingFirst);
		assertEquals(2, Device.trialRemainingSecond);

		// read back from its record, as at the next start
		Device.trialRemainingFirst = 9;
		Device.initSaves();
		// initSaves replaces the 9 written by hand with the 0 stored in the record.
		assertEquals(0, Device.trialRemainingFirst);
		assertEquals(2, Device.trialRemainingSecond);
		assertTrue(Device.trialMode);
		Device.deleteRecord(4);
		// The record is deleted and read again so that later tests start with a fresh allowance.
		Device.initSaves();
	}

	@Test
	public void usedUpAllowanceClosesPlayMenuEntries()
	{
		// The screen table must be loaded before any MenuScreen is built from a screen id.
		MenuScreen.loadScreenTable();
		Device.trialRemainingFirst = 1;
		Device.trialRemainingSecond = 1;
		int full = new MenuScreen(40).itemCount;
		Device.trialRemainingSecond = 0;
		assertEquals(full - 1, new MenuScreen(40).itemCount);
		Device.trialRemainingFirst = 0;
		// Each allowance that is used up removes one entry from screen 40: full, then full - 1,
		// then full - 2.
		assertEquals(full - 2, new MenuScreen(40).itemCount);

		// screen 49 tells what is left
		MenuScreen info = new MenuScreen(49);
		String txt = Device.text(info.getItem(info.itemCount - 1)[3]);
		assertTrue(txt, txt.indexOf("Campaign starts left: 0") >= 0);
		// Reading the saves again undoes the counts written straight into the fields.
		Device.initSaves();
	}

	@Test
	public void scrollerDrawsInItsBoxWhenTheClipStartsInside()
	{
		int h = Device.fontHeight(1);
		// The box is three lines high and holds three lines.
		TextScroller t = new TextScroller(100, 3 * h, 1);
		for (int i = 0; i < 3; i++)
			t.addText("line", new int[] {0, 0, 0, 1, 0, 0, 0});
		RecordingGraphics g = new RecordingGraphics();
		g.setClip(0, h, 100, 10 * h);
		t.paint(g, 0, 0, 0);
		assertEquals("0," + h + "," + 2 * h + ",", g.ys.toString());
		// The box spans y 0 to 3h and the clip spans h to 11h, so strings are drawn with a clip of
		// 2h (from h to 3h). The next assert shows that the clip is restored afterwards.
		assertEquals(2 * h, g.clipHeightWhenDrawn);
		assertEquals(10 * h, g.getClipHeight());
	}

	@Test
	public void scrollerShowsEntriesAfterARestart()
	{
		Font f = Device.getFont(1);
		int w = f.stringWidth("Abcd");
		TextScroller t = new TextScroller(w * 5 / 2, f.getHeight(), 5);
		for (int i = 0; i < 3; i++)
			t.addText("Abcd", new int[] {0, 0, 0, 1, 0, 0, 0});
		t.setSpeed(9 * w / 5, 0);
		RecordingGraphics g = new RecordingGraphics();
		g.setClip(0, 0, 240, 320);
		t.paint(g, 0, 0, 0);
		t.paint(g, 0, 0, 0);
		// The recorded y values are cleared so that only the third paint is checked.
		g.ys.setLength(0);
		// scrolled back to about -1.2 entries: the first two entries are inside the box
		t.paint(g, 0, 0, 0);
		// Two y values of 0 mean that two entries are drawn on the box's single line.
		assertEquals("0,0,", g.ys.toString());
	}

	private static Player[] players() throws Exception
	{
		// Field.get returns the array itself, so entries written into it reach SoundManager.
		Field f = SoundManager.class.getDeclaredField("players");
		f.setAccessible(true);
		return (Player[]) f.get(null);
	}

	/** Keeps the clip and records where strings are drawn. */
	static class RecordingGraphics extends J2SEDisplayGraphics
	{
		int cx, cy, cw, ch;
		int clipHeightWhenDrawn = -1;
		StringBuffer ys = new StringBuffer();

		RecordingGraphics()
		{
			super(new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics(), null);
		}

		public void setClip(int x, int y, int w, int h)
		{
			cx = x;
			cy = y;
			cw = w;
			ch = h;
		}

		public void clipRect(int x, int y, int w, int h)
		{
			// The clip is intersected as MIDP does it. For example, clip (0, h, 100, 10h) with
			// rect (0, 0, 100, 3h) gives y2 = min(11h, 3h) = 3h and cy = h, so ch = 2h.
			int x2 = Math.min(cx + cw, x + w), y2 = Math.min(cy + ch, y + h);
			cx = Math.max(cx, x);
			cy = Math.max(cy, y);
			cw = x2 - cx;
			ch = y2 - cy;
		}

		public int getClipX() { return cx; }
		public int getClipY() { return cy; }
		public int getClipWidth() { return cw; }
		public int getClipHeight() { return ch; }

		public void drawString(String s, int x, int y, int anchor)
		{
			ys.append(y).append(',');
			// The clip height at the time of drawing shows whether the scroller had narrowed the
			// clip to its box.
			clipHeightWhenDrawn = ch;
		}
	}

	/** A player in PREFETCHED state with its own volume. */
	static class FakePlayer implements Player, VolumeControl
	{
		int state = PREFETCHED;
		/**
		 * level stays -1 until setLevel is called, so a test can see whether a volume was ever
		 * set.
		 */
		int level = -1;
		boolean started;

		public void realize() {}
		public void prefetch() { state = PREFETCHED; }
		public void start() { started = true; state = STARTED; }
		public void stop() { started = false; state = PREFETCHED; }
		public void deallocate() { state = REALIZED; }
		public void close() { state = CLOSED; }
		public long setMediaTime(long t) { return t; }
		public long getMediaTime() { return 0; }
		public int getState() { return state; }
		public long getDuration() { return 0; }
		public String getContentType() { return "audio/x-wav"; }
		public void setLoopCount(int n) {}
		public void addPlayerListener(PlayerListener l) {}
		public void removePlayerListener(PlayerListener l) {}
		public Control[] getControls() { return new Control[] {this}; }
		/**
		 * The fake is its own VolumeControl, so volume changes made by the code under test land in
		 * level.
		 */
		public Control getControl(String type) { return "VolumeControl".equals(type) ? this : null; }
		public void setMute(boolean m) {}
		public boolean isMuted() { return false; }
		public int setLevel(int l) { level = l; return l; }
		public int getLevel() { return level; }
	}
}
