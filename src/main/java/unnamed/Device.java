package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.engine.HG;

/**
 * Platform layer the whole game calls: screen size, images and frames, colours, fonts,
 * texts, saves, sounds, random numbers and the trial.
 *
 * Resources (all plain UTF-8 text except the PNG and WAV files):
 *
 * /gt  image table. One image per line, the frames of that image on the lines after it:
 *        <id> <w> <h> <offx> <offy>
 *        f <global> <w> <h> <offx> <offy>
 *      w/h is the image's box, offx/offy the top-left of the box (or frame) relative to the
 *      point it is drawn at (-w/2 centres it, -h puts it above the point). The image's pixels
 *      are /i<id>.png: the box at x 0, then its frames left to right, all at y 0.
 *      <global> is the frame's global id (16384 + n) or "-" for a frame reached only as
 *      frame k of its image (the k-th f line). An image without f lines has one frame, its box.
 *        <id> = <other>
 *      makes image id a copy of an image listed before it: the same sizes and frames, its own
 *      pixels /i<id>.png; drawing a frame of other with id uses those pixels (colour variants).
 * /c   palette: <index> <rgb>            (rgb as 0xRRGGBB or decimal)
 * /f   fonts:   <index> <face> <style> <size>   (MIDP Font constants)
 * /l   language names, one a line; language i has its texts in /t<i>
 * /t<i> texts:  <id>=<text>             (\n = line break, \\ = backslash)
 * /sn  sounds:  <id> <flags> <format> <volume option> <preload> <file>
 * Lines starting with # and empty lines are skipped in every table.
 */
public class Device
{
	/** canvas size, written by HG */
	public static int screenWidth, screenHeight;

	/** 11 ints a sound: [0] state, [1] flags, [2] format, [7] volume option, [9] preload */
	public static int[] soundTable;
	public static int soundCount;

	/** the trial stays in force: this code has no purchase */
	public static boolean trialMode = true;
	/** campaign (first) and custom game (second) starts left */
	public static int trialRemainingFirst, trialRemainingSecond;

	/** allowance of a new installation */
	private static final int TRIAL_FIRST = 3, TRIAL_SECOND = 3;
	/** the trial has the levels of the first TRIAL_LEVELS regions taken */
	private static final int TRIAL_LEVELS = 3;
	/** record holding the trial allowance */
	private static final int TRIAL_RECORD = 4;

	/**
	 * Frame numbers from 0x4000 up are global frame ids (0x4000 + n); smaller ones are frame
	 * numbers within one image.
	 */
	private static final int GLOBAL_FRAME = 0x4000;
	/** first text id of strings registered at run time (table 0x7fff) */
	private static final int RUNTIME_TEXT = 0x7fff0000;

	// image table, indexed by image id
	private static int[] imgW, imgH, imgOX, imgOY, imgFirst, imgCount, imgBase;
	private static Image[] images;
	// frame table, indexed by frame index
	private static int[] frOwner, frX, frW, frH, frOX, frOY;
	// global frame n -> frame index
	private static int[] globalFrames;

	private static int[] palette = new int[0];
	private static Font[] fonts = new Font[0];
	private static Hashtable rawResources = new Hashtable();

	private static Vector languages;
	private static int language;
	private static Hashtable texts = new Hashtable();
	private static Vector runtimeTexts = new Vector();

	private static String[] soundFiles;
	private static SoundManager soundManager;
	private static int activeMusic = -1;
	private static boolean locked;
	private static final Object soundLock = new Object();

	private static int saveRecord = -1;
	private static ByteArrayOutputStream saveBuffer;

	private static int savedClipX, savedClipY, savedClipW, savedClipH;
	private static boolean clipSaved;

	private static int fadeSplash = -1;
	private static long fadeStart;
	private static final int FADE_MS = 400;
	private static int[] fadeRow;

	private static final int MARQUEE_DELAY = 20, MARQUEE_GAP = 30;

	private static final Random rnd = new Random();

	// ---------------------------------------------------------------- screen

	public static boolean isLandscape()
	{
		return screenWidth > screenHeight;
	}

	// ---------------------------------------------------------------- images and frames

	public static boolean hasImage(int id)
	{
		// Ids not listed in /gt keep a frame count of 0, which marks them missing.
		return imgW != null && id >= 0 && id < imgW.length && imgCount[id] > 0;
	}

	public static int imageWidth(int id)
	{
		return hasImage(id) ? imgW[id] : 0;
	}

	public static int imageHeight(int id)
	{
		return hasImage(id) ? imgH[id] : 0;
	}

	/** A field of the image table: 2 frame count, 5 x offset, 6 y offset. */
	public static int imageInfo(int id, int field)
	{
		if (!hasImage(id))
			return 0;
		switch (field)
		{
			case 2: return imgCount[id];
			case 5: return imgOX[id];
			case 6: return imgOY[id];
		}
		return 0;
	}

	/** A field of the frame table for a global frame id: 4 x offset, 5 y offset. */
	public static int frameInfo(int frame, int field)
	{
		int f = findFrame(-1, frame);
		if (f < 0)
			return 0;
		switch (field)
		{
			case 4: return frOX[f];
			case 5: return frOY[f];
		}
		return 0;
	}

	public static int frameWidth(int id, int frame)
	{
		int f = findFrame(id, frame);
		return f < 0 ? 0 : frW[f];
	}

	public static int frameHeight(int id, int frame)
	{
		int f = findFrame(id, frame);
		return f < 0 ? 0 : frH[f];
	}

	/** Frame index of a global frame id, or of frame number frame of image id; -1 if none. */
	private static int findFrame(int id, int frame)
	{
		if (frW == null)
			return -1;
		if (frame >= GLOBAL_FRAME)
		{
			frame -= GLOBAL_FRAME;
			// Unlisted global ids hold -1, and ids past the table also give -1.
			return frame < globalFrames.length ? globalFrames[frame] : -1;
		}
		if (!hasImage(id) || frame < 0)
			return -1;
		// Frame numbers count from the image's first frame; a number past its count gives -1.
		return frame < imgCount[id] ? imgFirst[id] + frame : -1;
	}

	/** The pixels of image id, loaded on first use. */
	private static Image image(int id)
	{
		if (!hasImage(id))
			return null;
		if (images[id] == null)
		{
			try
			{
				images[id] = Image.createImage(openResource("/i" + id + ".png"));
			}
			catch (Throwable t)
			{
				return null;
			}
		}
		return images[id];
	}

	/** Draws frame f, reached through image id, at x, y with an anchor (LEFT and TOP when it gives no side). */
	private static void drawFrameAt(Graphics g, int id, int f, int x, int y, int anchor)
	{
		// The anchor is given both a horizontal and a vertical part, so callers may pass only one.
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0)
			anchor |= Graphics.LEFT;
		if ((anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) == 0)
			anchor |= Graphics.TOP;
		// A copy made with '=' shares its base's frames; drawing them through the copy reads the
		// copy's own PNG, and any other frame reads its owner's PNG.
		Image img = image(hasImage(id) && imgBase[id] == frOwner[f] ? id : frOwner[f]);
		if (img != null)
			g.drawRegion(img, frX[f], 0, frW[f], frH[f], 0, x, y, anchor);
	}

	/** Draws the whole image at its own offset. */
	public static void drawImage(Graphics g, int x, int y, int id)
	{
		Image img = image(id);
		if (img != null)
			g.drawRegion(img, 0, 0, imgW[id], imgH[id], 0, x + imgOX[id], y + imgOY[id], Graphics.TOP | Graphics.LEFT);
	}

	/** Draws one frame (a frame number of image id, or a global frame id) at its own offset. */
	public static void drawSprite(Graphics g, int x, int y, int id, int frame)
	{
		int f = findFrame(id, frame);
		if (f >= 0)
			drawFrameAt(g, id, f, x + frOX[f], y + frOY[f], Graphics.TOP | Graphics.LEFT);
	}

	/** Draws one frame placed by an lcdui anchor instead of its offset. */
	public static void drawFrameAnchored(Graphics g, int x, int y, int id, int frame, int anchor)
	{
		int f = findFrame(id, frame);
		if (f >= 0)
			drawFrameAt(g, id, f, x, y, anchor);
	}

	/** Draws a number with a sprite font: frames 0-9 are the digits, frame 10 the minus sign. */
	public static void drawNumber(Graphics g, int x, int y, int value, int anchor, int fontSprite)
	{
		String s = String.valueOf(value);
		int w = 0;
		int h = frameHeight(fontSprite, 0);
		for (int i = 0; i < s.length(); i++)
			w += frameWidth(fontSprite, digitFrame(s.charAt(i)));
		if ((anchor & Graphics.HCENTER) != 0)
			x -= w / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= h / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= h;
		for (int i = 0; i < s.length(); i++)
		{
			int f = findFrame(fontSprite, digitFrame(s.charAt(i)));
			if (f >= 0)
			{
				drawFrameAt(g, fontSprite, f, x, y, Graphics.TOP | Graphics.LEFT);
				x += frW[f];
			}
		}
	}

	private static int digitFrame(char c)
	{
		return c == '-' ? 10 : c - '0';
	}

	/**
	 * Draws a box from the 9 frames of image img (corners 0 2 6 8, edges 1 3 5 7 and
	 * the middle 4, the edges and the middle repeated). The image's size is the border size.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int img)
	{
		int bw = imageWidth(img);
		int bh = imageHeight(img);
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// Middle first, then edges, then corners, so the corners lie on top where the pieces meet.
		tile(g, img, 4, x + bw, y + bh, w - 2 * bw, h - 2 * bh);
		tile(g, img, 1, x + bw, y, w - 2 * bw, bh);
		tile(g, img, 7, x + bw, y + h - bh, w - 2 * bw, bh);
		tile(g, img, 3, x, y + bh, bw, h - 2 * bh);
		tile(g, img, 5, x + w - bw, y + bh, bw, h - 2 * bh);
		tile(g, img, 0, x, y, bw, bh);
		tile(g, img, 2, x + w - bw, y, bw, bh);
		tile(g, img, 6, x, y + h - bh, bw, bh);
		tile(g, img, 8, x + w - bw, y + h - bh, bw, bh);
		g.setClip(cx, cy, cw, ch);
	}

	/** Fills a rectangle with copies of one frame; leaves the clip set to that rectangle. */
	private static void tile(Graphics g, int id, int frame, int x, int y, int w, int h)
	{
		int f = findFrame(id, frame);
		// A frame of width or height 0 would never advance the loops below.
		if (f < 0 || w <= 0 || h <= 0 || frW[f] <= 0 || frH[f] <= 0)
			return;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		// clipRect intersects with the current clip, so the last copies are cut at the edge; e.g.
		// w = 50 with a 16-pixel frame draws 4 copies, the last showing 2 pixels.
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += frH[f])
			for (int tx = x; tx < x + w; tx += frW[f])
				drawFrameAt(g, id, f, tx, ty, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/** Draws a bar frame w pixels wide from image frameImg: frame 0 left end, 1 middle (repeated), 2 right end. */
	public static void drawBox(Graphics g, int x, int y, int w, int frameImg)
	{
		int lw = frameWidth(frameImg, 0);
		int rw = frameWidth(frameImg, 2);
		tile(g, frameImg, 1, x + lw, y, w - lw - rw, frameHeight(frameImg, 1));
		drawFrameAnchored(g, x, y, frameImg, 0, Graphics.TOP | Graphics.LEFT);
		// The right end is anchored at its right edge, so the bar ends at x + w.
		drawFrameAnchored(g, x + w, y, frameImg, 2, Graphics.TOP | Graphics.RIGHT);
	}

	public static void drawBackground(Graphics g, int rgb)
	{
		g.setColor(rgb);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static void fillArea(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	/** Background colour behind splash image n: palette entry 40 + n. */
	public static int getBackgroundColor(int splash)
	{
		return color(40 + splash);
	}

	/** Fades splash n in from black during its first FADE_MS milliseconds. */
	public static void drawFade(Graphics g, int splash)
	{
		long now = System.currentTimeMillis();
		if (splash != fadeSplash)
		{
			fadeSplash = splash;
			fadeStart = now;
		}
		// Alpha falls from 255 to 0 over FADE_MS; e.g. 200 ms after the splash changed, 255 -
		// 200*255/400 = 128.
		int alpha = 255 - (int) ((now - fadeStart) * 255 / FADE_MS);
		if (alpha <= 0 || screenWidth <= 0)
			return;
		if (fadeRow == null || fadeRow.length != screenWidth)
			fadeRow = new int[screenWidth];
		for (int i = 0; i < screenWidth; i++)
			fadeRow[i] = alpha << 24;
		for (int y = 0; y < screenHeight; y++)
			g.drawRGB(fadeRow, 0, screenWidth, 0, y, screenWidth, 1, true);
	}

	/** Saves the current clip for resetClip. */
	public static void setClipRegion(Graphics g)
	{
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipW = g.getClipWidth();
		savedClipH = g.getClipHeight();
		clipSaved = true;
	}

	/** Restores the clip saved by setClipRegion, or sets the full screen when none is saved. */
	public static void resetClip(Graphics g)
	{
		if (clipSaved)
			g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
		else
			g.setClip(0, 0, screenWidth, screenHeight);
		// A saved clip is restored once; a second resetClip gives the full screen.
		clipSaved = false;
	}

	/**
	 * Whether frame frame of image id, drawn at dx, dy relative to a point, covers that point
	 * with a non-transparent pixel.
	 */
	public static boolean hitTest(int id, int frame, int dx, int dy)
	{
		int f = findFrame(id, frame);
		if (f < 0)
			return false;
		// This is the tested point inside the frame; e.g. a frame with offset (-16, -32) drawn at
		// dx = dy = 0 tests pixel (16, 32).
		int px = -dx - frOX[f];
		int py = -dy - frOY[f];
		if (px < 0 || py < 0 || px >= frW[f] || py >= frH[f])
			return false;
		// Reads the owner's PNG. If the pixels cannot be loaded, any point inside the frame box
		// counts as a hit.
		Image img = image(frOwner[f]);
		if (img == null)
			return true;
		int[] argb = new int[1];
		img.getRGB(argb, 0, 1, frX[f] + px, py, 1, 1);
		return (argb[0] >>> 24) != 0;
	}

	/**
	 * Lays out a text line that scrolls sideways when it is wider than its box.
	 * State: [0] x, [1] y, [2] w, [3] h, [4] anchor, [5] colour, [6] edge colour, [7] scroll offset, [8] delay.
	 */
	public static int[] layoutMarquee(int[] prev, String s, int x, int y, int w, int h, int anchor, int color, int edge)
	{
		// A previous state of the right size is reused, and a new layout always restarts the
		// scroll and its pause.
		int[] st = prev != null && prev.length == 9 ? prev : new int[9];
		st[0] = x;
		st[1] = y;
		st[2] = w;
		st[3] = h;
		st[4] = anchor;
		st[5] = color;
		st[6] = edge;
		st[7] = 0;
		st[8] = MARQUEE_DELAY;
		return st;
	}

	/** Draws the marquee laid out by layoutMarquee and moves it on by one pixel. */
	public static void drawMarquee(Graphics g, int[] st, String s, int font)
	{
		if (st == null || s == null)
			return;
		int tw = stringWidth(s, getFont(font));
		// Text that fits does not scroll; with HCENTER it is centred on the middle of the box.
		if (tw < st[2])
		{
			drawText(g, st[0] + ((st[4] & Graphics.HCENTER) != 0 ? st[2] / 2 : 0), st[1], s, font, st[4], 1, st[5], st[6]);
			return;
		}
		// The line holds still for MARQUEE_DELAY frames, then moves a pixel a frame. When the
		// offset reaches the text width plus MARQUEE_GAP, it starts over with a new pause.
		if (st[8] > 0)
			st[8]--;
		else if (++st[7] >= tw + MARQUEE_GAP)
		{
			st[7] = 0;
			st[8] = MARQUEE_DELAY;
		}
		// The offset is measured from the box's left edge, so the horizontal anchor is forced to
		// LEFT.
		int anchor = st[4] & ~(Graphics.HCENTER | Graphics.RIGHT) | Graphics.LEFT;
		drawText(g, st[0] - st[7], st[1], s, font, anchor, 1, st[5], st[6]);
		// A second copy follows MARQUEE_GAP pixels behind, so the line wraps round.
		if (st[7] > 0)
			drawText(g, st[0] - st[7] + tw + MARQUEE_GAP, st[1], s, font, anchor, 1, st[5], st[6]);
	}

	/** Layout 4: plain background with the header image. */
	public static void paintIntroBackground(Graphics g)
	{
		drawBackground(g, color(9));
		drawImage(g, screenWidth >> 1, 0, 12);
	}

	/** Layout 4: a panel of image 113 around the item area. */
	public static void paintIntroItems(Graphics g, MenuScreen s)
	{
		int bw = imageWidth(113);
		int bh = imageHeight(113);
		drawPanel(g, s.leftBound - bw, s.topBound - bh, screenWidth - s.leftBound - s.itemWidth + 2 * bw,
				screenHeight - s.topBound - s.bottomBound + 2 * bh, 113);
	}

	/** Layout 4: the soft key labels. */
	public static void paintIntroOverlay(Graphics g, MenuScreen s)
	{
		if (s.leftCommand != -1)
			drawSprite(g, 0, s.origHeight, 150, s.leftCommandLabel);
		if (s.rightCommand != -1)
			drawSprite(g, s.origWidth, s.bottomLimitHeight, 150, s.rightCommandLabel);
	}

	/** Front-end state; 0 = main menu, which brings back the menu music (sound 0). */
	public static void setMenuState(int state)
	{
		if (state == 0)
			setActive(0);
	}

	/** Fills screen 49 (trial info) or 50 (level not in the trial) with its text. */
	public static void buildScreen(MenuScreen s, int screenId)
	{
		Hashtable subs = new Hashtable();
		subs.put("first", String.valueOf(trialRemainingFirst));
		subs.put("second", String.valueOf(trialRemainingSecond));
		subs.put("levels", String.valueOf(TRIAL_LEVELS));
		// Screen 49 uses text 45 and any other screen uses text 46; {first}, {second} and {levels}
		// are filled in.
		String txt = format(text(screenId == 49 ? 45 : 46), subs);
		s.addItem(new int[] {101, 0, 0, encodeText(txt), 17});
	}

	/** Map phase: 0 campaign map, 1 its tutorial; both are on the map and play the map music (sound 1). */
	public static void setPhase(int p)
	{
		// The phase is not used: every phase plays sound 1.
		setActive(1);
	}

	// ---------------------------------------------------------------- colours, fonts, texts

	public static int color(int idx)
	{
		return idx >= 0 && idx < palette.length ? palette[idx] : 0;
	}

	/** Font 1 body, 2 menu items; any other index gives the default font. */
	public static Font getFont(int font)
	{
		if (font >= 0 && font < fonts.length && fonts[font] != null)
			return fonts[font];
		return Font.getDefaultFont();
	}

	public static int fontHeight(int font)
	{
		return getFont(font).getHeight();
	}

	public static int stringWidth(String s, Font f)
	{
		return f.stringWidth(s);
	}

	/**
	 * Draws text; style 1 draws it over an outline in the edge colour. A VCENTER anchor
	 * centres the line vertically on y.
	 */
	public static void drawText(Graphics g, int x, int y, String s, int font, int anchor, int style, int color, int edge)
	{
		if (s == null)
			return;
		Font f = getFont(font);
		g.setFont(f);
		// VCENTER is not a valid text anchor in MIDP, so y moves up half the font height instead
		// (16 px font: y - 8).
		if ((anchor & Graphics.VCENTER) != 0)
		{
			anchor &= ~Graphics.VCENTER;
			y -= f.getHeight() / 2;
		}
		// drawString needs a vertical and a horizontal part; missing ones default to TOP and LEFT.
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
			anchor |= Graphics.TOP;
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0)
			anchor |= Graphics.LEFT;
		// The outline is the string in the edge colour shifted one pixel each way, later overdrawn
		// in the text colour.
		if (style == 1)
		{
			g.setColor(edge);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** Splits text into lines at '\n' (a final '\n' ends the last line). */
	public static String[] splitLines(String s)
	{
		Vector v = new Vector();
		if (s != null)
		{
			int start = 0;
			int end;
			while ((end = s.indexOf('\n', start)) >= 0)
			{
				v.addElement(s.substring(start, end));
				start = end + 1;
			}
			// A trailing '\n' adds no empty line, but "a\n\nb" still gives an empty middle line.
			if (start < s.length())
				v.addElement(s.substring(start));
		}
		return toArray(v);
	}

	/** Breaks text into lines no wider than width: at '\n', between words, and inside words too long for a line. */
	public static String[] wrapText(String s, Font f, int width)
	{
		String[] paragraphs = splitLines(s);
		Vector v = new Vector();
		for (int p = 0; p < paragraphs.length; p++)
		{
			String line = "";
			String rest = paragraphs[p];
			while (rest.length() > 0)
			{
				int sp = rest.indexOf(' ');
				String word = sp < 0 ? rest : rest.substring(0, sp);
				rest = sp < 0 ? "" : rest.substring(sp + 1);
				String joined = line.length() == 0 ? word : line + " " + word;
				if (f.stringWidth(joined) <= width)
				{
					line = joined;
					continue;
				}
				if (line.length() > 0)
					v.addElement(line);
				line = word;
				// A word wider than the line is cut into pieces of at least one character. A
				// single character wider than width stays as it is.
				while (line.length() > 1 && f.stringWidth(line) > width)
				{
					int n = line.length() - 1;
					while (n > 1 && f.stringWidth(line.substring(0, n)) > width)
						n--;
					v.addElement(line.substring(0, n));
					line = line.substring(n);
				}
			}
			// The last line is always added, so an empty paragraph gives an empty line.
			v.addElement(line);
		}
		return toArray(v);
	}

	private static String[] toArray(Vector v)
	{
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/** Text of id in the current language, or a string registered by encodeText; "" if unknown. */
	public static String text(int id)
	{
		// Ids with 0x7fff in the top 16 bits are registered strings, with their index in the low
		// 16 bits.
		if ((id & 0xffff0000) == RUNTIME_TEXT)
		{
			int i = id & 0xffff;
			return i < runtimeTexts.size() ? (String) runtimeTexts.elementAt(i) : "";
		}
		String s = (String) texts.get(new Integer(id));
		return s == null ? "" : s;
	}

	/** Registers a string made at run time and returns a text id that text() resolves. */
	public static int encodeText(String s)
	{
		// Equal strings share one id, and the list only grows, so an id stays valid for the whole
		// run.
		int i = runtimeTexts.indexOf(s);
		if (i < 0)
		{
			i = runtimeTexts.size();
			runtimeTexts.addElement(s);
		}
		// The index must stay below 0x10000 for the id to keep its 0x7fff prefix.
		return RUNTIME_TEXT | i;
	}

	/** Replaces each {key} in s whose key is in subs; other braces stay as they are. */
	public static String format(String s, Hashtable subs)
	{
		if (s == null || subs == null)
			return s;
		StringBuffer b = new StringBuffer();
		int start = 0;
		int open;
		while ((open = s.indexOf('{', start)) >= 0)
		{
			// A '{' with no later '}' ends the scan, and the rest is copied unchanged.
			int close = s.indexOf('}', open);
			if (close < 0)
				break;
			Object v = subs.get(s.substring(open + 1, close));
			b.append(s.substring(start, open));
			if (v != null)
				b.append(v.toString());
			else
				b.append(s.substring(open, close + 1));
			start = close + 1;
		}
		return b.append(s.substring(start)).toString();
	}

	/**
	 * Substitutions for tutorial texts: each key group of HG ({FORWARD}, {ACTION}, {MOVE})
	 * gives the names of its keys (text 0x40000 + game key code - 91).
	 */
	public static Hashtable createKeyNames()
	{
		Hashtable h = new Hashtable();
		for (int i = 0; i < HG.keyGroupNames.length; i++)
		{
			StringBuffer b = new StringBuffer();
			for (int k = 0; k < HG.keyGroupCodes[i].length; k++)
			{
				if (k > 0)
					b.append(", ");
				b.append(text(0x40000 + HG.keyGroupCodes[i][k] - 91));
			}
			h.put(HG.keyGroupNames[i], b.toString());
		}
		return h;
	}

	/** Names of the languages (/l). */
	public static Vector getLanguages()
	{
		return languages;
	}

	/** Chooses the language whose texts the next resetAssets loads. */
	public static void setLanguage(int index)
	{
		if (languages != null && index >= 0 && index < languages.size())
			language = index;
	}

	// ---------------------------------------------------------------- loading

	/** First load: the language list, the sound table and the sound manager. */
	public static void loadAssets()
	{
		languages = new Vector();
		String[] lines = readLines("/l");
		for (int i = 0; i < lines.length; i++)
			languages.addElement(lines[i]);

		lines = readLines("/sn");
		int count = 0;
		for (int i = 0; i < lines.length; i++)
			count = Math.max(count, parseInt(tokens(lines[i])[0]) + 1);
		int[] table = new int[count * 11];
		soundFiles = new String[count];
		for (int i = 0; i < count; i++)
		{
			// State 1 is not playing and 0 is playing. Flags -1 makes playSound ignore the id, and
			// volume option -1 skips the volume check.
			table[i * 11] = 1;
			table[i * 11 + 1] = -1;
			table[i * 11 + 7] = -1;
		}
		for (int i = 0; i < lines.length; i++)
		{
			String[] t = tokens(lines[i]);
			int base = parseInt(t[0]) * 11;
			table[base + 1] = parseInt(t[1]);
			table[base + 2] = parseInt(t[2]);
			table[base + 7] = parseInt(t[3]);
			table[base + 9] = parseInt(t[4]);
			soundFiles[parseInt(t[0])] = "/" + t[5];
		}
		soundTable = table;
		soundCount = count;
		soundManager = new SoundManager();
	}

	/** Loads the texts of the current language. */
	public static void resetAssets()
	{
		Hashtable t = new Hashtable();
		String[] lines = readLines("/t" + language);
		for (int i = 0; i < lines.length; i++)
		{
			int eq = lines[i].indexOf('=');
			if (eq > 0)
				t.put(new Integer(parseInt(lines[i].substring(0, eq).trim())), unescape(lines[i].substring(eq + 1)));
		}
		texts = t;
	}

	private static String unescape(String s)
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A backslash keeps the next character, turning n into a line break; a lone backslash
			// at the end stays.
			if (c == '\\' && i + 1 < s.length())
			{
				c = s.charAt(++i);
				if (c == 'n')
					c = '\n';
			}
			b.append(c);
		}
		return b.toString();
	}

	/** Reads the trial allowance (record 4; nothing left if it cannot be read), starting a new one on first use. */
	public static void initSaves()
	{
		if (saveExists(TRIAL_RECORD))
		{
			// The counts are zeroed first, so a record that fails to read leaves no starts.
			trialRemainingFirst = trialRemainingSecond = 0;
			try
			{
				DataInputStream in = openSaveInput(TRIAL_RECORD);
				trialRemainingFirst = in.readByte();
				trialRemainingSecond = in.readByte();
			}
			catch (Throwable t) {}
			return;
		}
		trialRemainingFirst = TRIAL_FIRST;
		trialRemainingSecond = TRIAL_SECOND;
		writeTrial();
	}

	/** Reads a table resource (/gt, /c, /f) for initTables / initFonts. */
	public static void loadResource(String name)
	{
		rawResources.put(name, readLines(name));
	}

	/** Builds the image and frame tables from /gt and the palette from /c. */
	public static void initTables()
	{
		String[] lines = (String[]) rawResources.remove("/gt");
		if (lines != null)
			buildImageTable(lines);
		lines = (String[]) rawResources.remove("/c");
		if (lines != null)
		{
			int n = 0;
			for (int i = 0; i < lines.length; i++)
				n = Math.max(n, parseInt(tokens(lines[i])[0]) + 1);
			int[] p = new int[n];
			for (int i = 0; i < lines.length; i++)
			{
				String[] t = tokens(lines[i]);
				// Indexes missing from /c stay 0.
				p[parseInt(t[0])] = parseInt(t[1]);
			}
			palette = p;
		}
	}

	private static void buildImageTable(String[] lines)
	{
		int maxId = 0, maxGlobal = -1, frames = 0;
		// Every line counts towards frames, so the frame table is at least as long as needed,
		// although '=' lines use no frame.
		for (int i = 0; i < lines.length; i++)
		{
			String[] t = tokens(lines[i]);
			if (!t[0].equals("f"))
				maxId = Math.max(maxId, parseInt(t[0]));
			else if (!t[1].equals("-"))
				maxGlobal = Math.max(maxGlobal, parseInt(t[1]) - GLOBAL_FRAME);
			frames++;
		}
		imgW = new int[maxId + 1];
		imgH = new int[maxId + 1];
		imgOX = new int[maxId + 1];
		imgOY = new int[maxId + 1];
		imgFirst = new int[maxId + 1];
		imgCount = new int[maxId + 1];
		imgBase = new int[maxId + 1];
		images = new Image[maxId + 1];
		frOwner = new int[frames];
		frX = new int[frames];
		frW = new int[frames];
		frH = new int[frames];
		frOX = new int[frames];
		frOY = new int[frames];
		globalFrames = new int[maxGlobal + 1];
		for (int i = 0; i <= maxGlobal; i++)
			globalFrames[i] = -1;

		int f = 0, id = -1, x = 0;
		boolean boxFrame = false;
		for (int i = 0; i < lines.length; i++)
		{
			String[] t = tokens(lines[i]);
			if (t[0].equals("f"))
			{
				// f lines under an '=' line, or before any image line, have no image to belong to.
				if (id < 0)
					continue;
				// The box slot is reused and the count restarts, but x stays at the box width
				// because the box still fills the start of the PNG.
				if (boxFrame)
				{
					// the first f line replaces the box frame of this image
					f--;
					imgCount[id] = 0;
					boxFrame = false;
				}
				setFrame(f, id, x, t, 2);
				if (!t[1].equals("-"))
					globalFrames[parseInt(t[1]) - GLOBAL_FRAME] = f;
				x += frW[f];
				imgCount[id]++;
				f++;
				continue;
			}
			id = parseInt(t[0]);
			imgBase[id] = id;
			if (t[1].equals("="))
			{
				int b = parseInt(t[2]);
				imgBase[id] = b;
				// The base must be listed earlier: its sizes and frames are copied as they stand
				// when this line is read.
				imgW[id] = imgW[b];
				imgH[id] = imgH[b];
				imgOX[id] = imgOX[b];
				imgOY[id] = imgOY[b];
				imgFirst[id] = imgFirst[b];
				imgCount[id] = imgCount[b];
				// A copy never has frames of its own, so the f lines under it are skipped.
				id = -1;
				continue;
			}
			imgW[id] = parseInt(t[1]);
			imgH[id] = parseInt(t[2]);
			imgOX[id] = parseInt(t[3]);
			imgOY[id] = parseInt(t[4]);
			imgFirst[id] = f;
			imgCount[id] = 1;
			boxFrame = true;
			setFrame(f++, id, 0, t, 1);
			x = imgW[id];
		}
	}

	/** Sets frame f of image id at x in its PNG from w h offx offy at t[at]. */
	private static void setFrame(int f, int id, int x, String[] t, int at)
	{
		frOwner[f] = id;
		frX[f] = x;
		frW[f] = parseInt(t[at]);
		frH[f] = parseInt(t[at + 1]);
		frOX[f] = parseInt(t[at + 2]);
		frOY[f] = parseInt(t[at + 3]);
	}

	/** Builds the fonts of /f from the MIDP system fonts. */
	public static void initFonts()
	{
		String[] lines = (String[]) rawResources.remove("/f");
		if (lines == null)
			return;
		int n = 0;
		for (int i = 0; i < lines.length; i++)
			n = Math.max(n, parseInt(tokens(lines[i])[0]) + 1);
		Font[] fs = new Font[n];
		for (int i = 0; i < lines.length; i++)
		{
			String[] t = tokens(lines[i]);
			fs[parseInt(t[0])] = Font.getFont(parseInt(t[1]), parseInt(t[2]), parseInt(t[3]));
		}
		fonts = fs;
	}

	/** While locked (loading), no sound starts. */
	public static void setLocked(boolean l)
	{
		locked = l;
	}

	/** Frees the loaded image pixels before a load; they are read again when next drawn. */
	public static void flushState()
	{
		if (images != null)
			for (int i = 0; i < images.length; i++)
				images[i] = null;
	}

	/** Ends a load: sounds may play again and the preloaded players are prepared. */
	public static void commitState()
	{
		locked = false;
		if (soundManager != null)
			soundManager.refreshPlayers();
	}

	public static InputStream openResource(String name)
	{
		return Device.class.getResourceAsStream(name);
	}

	/** The lines of a text resource, without empty lines and # comments. */
	static String[] readLines(String name)
	{
		Vector v = new Vector();
		try
		{
			InputStream in = openResource(name);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			// A missing resource gives a null stream; the exception is caught and the result is no
			// lines.
			while ((n = in.read(buf)) > 0)
				b.write(buf, 0, n);
			in.close();
			String[] lines = splitLines(new String(b.toByteArray(), "UTF-8"));
			for (int i = 0; i < lines.length; i++)
			{
				String s = lines[i];
				// A byte-order mark at the start of the text is dropped.
				if (s.length() > 0 && s.charAt(0) == '\uFEFF')
					s = s.substring(1);
				if (s.endsWith("\r"))
					s = s.substring(0, s.length() - 1);
				// Whitespace-only lines are skipped; a comment needs # as its very first
				// character.
				if (s.trim().length() > 0 && !s.startsWith("#"))
					v.addElement(s);
			}
		}
		catch (Throwable t) {}
		return toArray(v);
	}

	static String[] tokens(String s)
	{
		Vector v = new Vector();
		int i = 0;
		while (i < s.length())
		{
			// Every character up to and including space separates tokens, tabs and control
			// characters too.
			while (i < s.length() && s.charAt(i) <= ' ')
				i++;
			int start = i;
			while (i < s.length() && s.charAt(i) > ' ')
				i++;
			if (i > start)
				v.addElement(s.substring(start, i));
		}
		return toArray(v);
	}

	static int parseInt(String s)
	{
		// Only a lower-case 0x prefix selects hex; anything else is decimal and may be negative.
		if (s.startsWith("0x"))
			return Integer.parseInt(s.substring(2), 16);
		return Integer.parseInt(s);
	}

	// ---------------------------------------------------------------- saves

	private static String storeName(int rec)
	{
		return "save" + rec;
	}

	public static boolean saveExists(int rec)
	{
		try
		{
			// Opening without create throws for a missing store, which counts as no save.
			RecordStore rs = RecordStore.openRecordStore(storeName(rec), false);
			int n = rs.getNumRecords();
			rs.closeRecordStore();
			return n > 0;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/** A stream over the bytes of record rec, or null if it does not exist. */
	public static DataInputStream openSaveInput(int rec)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(storeName(rec), false);
			byte[] b = rs.getRecord(1);
			rs.closeRecordStore();
			// An empty record gives an empty stream rather than null.
			return new DataInputStream(new ByteArrayInputStream(b == null ? new byte[0] : b));
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/** A buffer for the new bytes of record rec; closeSaveOutput stores them. */
	public static DataOutputStream openSaveOutput(int rec)
	{
		// Only one output is pending at a time; opening another drops the unwritten bytes of the
		// first.
		saveRecord = rec;
		saveBuffer = new ByteArrayOutputStream();
		return new DataOutputStream(saveBuffer);
	}

	public static void closeSaveOutput()
	{
		if (saveBuffer == null)
			return;
		byte[] b = saveBuffer.toByteArray();
		// The buffer is cleared before writing, so a second close does nothing; bytes of a failed
		// write are lost.
		saveBuffer = null;
		try
		{
			RecordStore rs = RecordStore.openRecordStore(storeName(saveRecord), true);
			// RMS record ids start at 1: the first write adds record 1, and later writes replace
			// it.
			if (rs.getNumRecords() == 0)
				rs.addRecord(b, 0, b.length);
			else
				rs.setRecord(1, b, 0, b.length);
			rs.closeRecordStore();
		}
		catch (Throwable t) {}
	}

	public static void deleteRecord(int rec)
	{
		try
		{
			RecordStore.deleteRecordStore(storeName(rec));
		}
		catch (Throwable t) {}
	}

	/**
	 * Applies the option bytes at once: sounds whose volume option is now 0 stop,
	 * and the music takes the music volume (option 4), starting again when it is above 0.
	 */
	public static void applyOptions()
	{
		if (soundManager == null)
			return;
		for (int i = 0; i < soundCount; i++)
		{
			int base = i * 11;
			// Only playing sounds that have a volume option are stopped here.
			if (soundTable[base] == 0 && soundTable[base + 7] != -1 && HG.fetchSavedOptions(soundTable[base + 7]) <= 0)
				soundManager.stopPlayer(i);
		}
		SoundManager.updateVolume();
	}

	/** Prepares the players again after the options changed (preloaded sounds are created, others released). */
	public static void reloadOptions()
	{
		if (soundManager != null)
			soundManager.refreshPlayers();
	}

	// ---------------------------------------------------------------- sound

	/** A new stream over the file of sound i. */
	public static InputStream soundStream(int i)
	{
		return openResource(soundFiles[i]);
	}

	/**
	 * Plays sound id at the volume of its option; nothing while loading or when that volume is 0.
	 * A music sound (flag 0x8 or 0x10) becomes the active music and stops the one before.
	 */
	public static void playSound(int id)
	{
		synchronized (soundLock)
		{
			if (soundManager == null || id < 0 || id >= soundCount || soundTable[id * 11 + 1] == -1)
				return;
			int base = id * 11;
			if ((soundTable[base + 1] & 0x18) != 0)
			{
				if (activeMusic != -1 && activeMusic != id)
					soundManager.stopPlayer(activeMusic);
				// The active music is recorded before the lock and volume checks, so a choice made
				// while loading or muted is still remembered.
				activeMusic = id;
			}
			// This reads as locked || (option set && its volume <= 0).
			if (locked || soundTable[base + 7] != -1 && HG.fetchSavedOptions(soundTable[base + 7]) <= 0)
				return;
			soundManager.createPlayer(id);
			SoundManager.startPlayer(id);
		}
	}

	/** Stops sound id at once (pauseAll marks it for resuming afterwards). */
	public static void stopSound(int id)
	{
		if (soundManager != null)
			soundManager.stopPlayer(id);
	}

	/** Stops every sound; the active music is kept for setActive. */
	public static void stopSound()
	{
		if (soundManager == null)
			return;
		synchronized (soundLock)
		{
			for (int i = 0; i < soundCount; i++)
				soundManager.stopPlayer(i);
		}
	}

	/** End of a sound (MMAPI thread): the active music starts again, anything else is stopped. */
	public static void onMediaEnd(int id)
	{
		synchronized (soundLock)
		{
			// Music that ends while its state is still 0 is started again, which makes it loop.
			if (id == activeMusic && soundTable[id * 11] == 0)
				SoundManager.startPlayer(id);
			else
				soundTable[id * 11] = 1;
		}
	}

	/** Makes sound id the active music and starts it if it is not playing. */
	public static void setActive(int id)
	{
		if (soundManager == null || id < 0 || id >= soundCount)
			return;
		// State 0 means the sound is already playing, so only the active music is recorded and
		// nothing restarts.
		if (soundTable[id * 11] != 0)
			playSound(id);
		else
			activeMusic = id;
	}

	public static int activeSound()
	{
		return activeMusic;
	}

	public static void onPause()
	{
		if (soundManager != null)
			SoundManager.pauseAll();
	}

	public static void onResume()
	{
		if (soundManager != null)
			SoundManager.resumeAll();
	}

	// ---------------------------------------------------------------- numbers

	/** Random number in [0, n); 0 when n <= 0. */
	public static int random(int n)
	{
		// >>> 1 clears the sign bit, so the remainder is never negative, even for
		// Integer.MIN_VALUE.
		return n <= 0 ? 0 : (rnd.nextInt() >>> 1) % n;
	}

	/** Random number in [lo, hi). */
	public static int random(int lo, int hi)
	{
		return lo + random(hi - lo);
	}

	/**
	 * Value between from and to at time t of duration: mode 0 linear, 1 slowing down
	 * towards the end, 2 speeding up from the start.
	 */
	public static int interpolate(int mode, int from, int to, int t, int duration)
	{
		// With no time passed or no duration, the result is to when t >= duration (e.g. both 0),
		// and from otherwise.
		if (t <= 0 || duration <= 0)
			return t >= duration ? to : from;
		if (t >= duration)
			return to;
		long d = duration;
		long p;
		if (mode == 1)
			p = (2 * t * d - (long) t * t) * 1024 / (d * d);
		else if (mode == 2)
			p = (long) t * t * 1024 / (d * d);
		else
			p = t * 1024L / d;
		// The long product keeps (to - from) * p from overflowing int.
		return from + (int) ((to - from) * p / 1024);
	}

	public static int sign(int v)
	{
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}

	/** v limited to 0..max; 0 when max < 0. */
	public static int clamp(int v, int max)
	{
		// E.g. clamp(5, 3) = 3, clamp(-2, 3) = 0, clamp(5, -1) = 0.
		return v > max ? Math.max(max, 0) : v < 0 ? 0 : v;
	}

	// ---------------------------------------------------------------- trial

	/** Whether a campaign level may start, given the regions owned less one: in the trial only the first TRIAL_LEVELS. */
	public static boolean hasSlots(int level)
	{
		// With TRIAL_LEVELS = 3, only levels 0 and 1 pass while the trial is on.
		return !trialMode || level + 1 < TRIAL_LEVELS;
	}

	/** A trial game starts: which 0 = campaign, 1 = custom game; its allowance counts down and is saved. */
	public static void useTrial(int which)
	{
		if (!trialMode)
			return;
		// Counts never go below 0, but the record is written on every call.
		if (which == 0 && trialRemainingFirst > 0)
			trialRemainingFirst--;
		else if (which == 1 && trialRemainingSecond > 0)
			trialRemainingSecond--;
		writeTrial();
	}

	private static void writeTrial()
	{
		try
		{
			DataOutputStream out = openSaveOutput(TRIAL_RECORD);
			// Each count is one byte, read back signed, so values above 127 do not survive.
			out.writeByte(trialRemainingFirst);
			out.writeByte(trialRemainingSecond);
			closeSaveOutput();
		}
		catch (Throwable t) {}
	}
}
