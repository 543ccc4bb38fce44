package unnamed;

import app.engine.HG;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling text box. Entries are laid out either stacked as lines
 * (vertical mode, used while the horizontal scroll speed is 0) or side by
 * side in a single row (horizontal mode).
 */
public final class TextScroller
{
	// ——— Scroll position and content dimensions ———

	/** current horizontal scroll offset */
	private int scrollX;
	/** current vertical scroll offset */
	int scrollY;
	/** layout flags: 0x1 = one entry per string (no word wrap), 0x5 = entries side by side, 0x2 = scroll offsets wrap around */
	private int flags;
	/** visible viewport width in pixels */
	int width;
	/** visible viewport height in pixels (clamped to contentHeight when set via setVisibleHeight) */
	public int height;
	/** total rendered width of all text content */
	private int contentWidth;
	/** total rendered height of all text content (for vertical scroll range) */
	public int contentHeight;
	/** initial delay frames before horizontal scroll begins moving */
	private int delayX;
	/** initial delay frames before vertical scroll begins moving */
	private int delayY;
	/** current horizontal scroll velocity in pixels per frame */
	private int scrollSpeedX;
	/** current vertical scroll velocity in pixels per frame */
	private int scrollSpeedY;
	/** list of text strings (or other objects) to render */
	private Vector texts;
	/** per-entry metadata: [0]=alignment, [1]=width, [2]=height, [3]=font, [4..6]=drawing parameters passed to Device.drawText */
	private Vector entries;

	/**
	 * Constructs a TextScroller with the given display region and layout flags.
	 * @param width  visible viewport width in pixels
	 * @param height visible viewport height in pixels
	 * @param flags  layout flags (see the flags field)
	 */
	public TextScroller(int width, int height, int flags)
	{
		this.flags = flags;
		this.width = width;
		this.height = height;
		this.texts = new Vector(10, 10);
		this.entries = new Vector(10, 10);
	}

	private TextScroller()
	{
	}

	/**
	 * Adds a text entry to the scroller.
	 * With flags bit 0 set: adds one entry per string with its measured width.
	 * Otherwise: wraps the text into multiple lines and adds each separately.
	 * @param text     the text string to add
	 * @param fmtProps formatting properties: [0]=alignment, [1]/[2]=width/height (written here), [3]=font index, ...
	 */
	public final void addText(String text, int[] fmtProps)
	{
		// fmtProps[3]: font index
		int lineHeight = Device.fontHeight(fmtProps[3]);

		// The caller's fmtProps array is stored, not copied, and its width and height are written
		// into it. Reusing one array across calls changes earlier entries too.
		if ((flags & 0x1) == 1)
		{
			this.texts.addElement(text);
			this.entries.addElement(fmtProps);

			// measure text width using the named font
			int textWidth = Device.getFont(fmtProps[3]).stringWidth(text);
			fmtProps[1] = textWidth;
			fmtProps[2] = lineHeight;

			// Side by side needs both bits 0x1 and 0x4. Since the outer branch already requires
			// 0x1, flag 0x4 on its own falls to the stacked branch.
			if ((flags & 0x5) == 5) // side-by-side mode: accumulate total width
			{
				contentWidth += textWidth;
				contentHeight = Math.max(contentHeight, lineHeight);
			}
			else
			{
				contentWidth = Math.max(contentWidth, textWidth); // track widest line
				contentHeight += lineHeight;
			}
		}
		else
		{
			// word-wrap text to fit the scroller viewport width
			String[] lines = Device.wrapText(text, Device.getFont(fmtProps[3]), width);
			// Every wrapped line shares this one fmtProps array and the full viewport width.
			fmtProps[1] = width;
			fmtProps[2] = lineHeight;

			for (int i = 0; i < lines.length; ++i)
			{
				this.texts.addElement(lines[i]);
				this.entries.addElement(fmtProps);
				contentHeight += lineHeight;
			}

			contentWidth = Math.max(contentWidth, width);
		}
	}

	/**
	 * Renders the scrolling text into the given Graphics context at the given position.
	 * Handles clipping, alignment offsets, scroll animation (with delay), and wrap-around.
	 * @param g     target Graphics context
	 * @param x     anchor X position
	 * @param y     anchor Y position
	 * @param align alignment mask: bit 0x1=horizontal centre, 0x8=right, 0x2=vertical centre, 0x20=bottom
	 */
	public final void paint(Graphics g, int x, int y, int align)
	{
		// no-op if no content
		if (contentWidth == 0 || contentHeight == 0)
		{
			return;
		}
		else
		{
			// ——— Determine render anchor point ———
			int renderX;
			int renderY;

			if (align == 0)
			{
				renderX = x;
				renderY = y;
			}
			else
			{
				// horizontal anchor
				if ((align & 0x1) == 1)
					renderX = x - width / 2;
				else if ((align & 0x8) == 8)
					renderX = x - width;
				else
					renderX = x;

				// vertical anchor
				if ((align & 0x2) == 2)
					renderY = y - height / 2;
				else if ((align & 0x20) == 32)
					renderY = y - height;
				else
					renderY = y;
			}

			// ——— Advance scroll position (skipped when paused) ———
			if (!HG.isPaused())
			{
				// update horizontal scroll offset (after initial delay)
				if (contentWidth > width)
				{
					if (delayX > 0)
					{
						--delayX;
					}
					else
					{
						scrollX += scrollSpeedX;
					}
				}

				// update vertical scroll offset (after initial delay)
				if (delayY > 0)
				{
					--delayY;
				}
				else
				{
					scrollY += scrollSpeedY;
				}
				// wrap or clamp scroll offset depending on mode
				if ((flags & 0x2) == 2) // wrapping mode
				{
					// contentWidth and contentHeight are non-zero here because of the early
					// return. Java's % keeps the sign, so with width 100, -30 stays -30 and the
					// next line turns it into 70.
					scrollX %= contentWidth;
					scrollY %= contentHeight;
					// move back into the positive range
					if (scrollX < 0)
						scrollX = scrollX + contentWidth;
					if (scrollY < 0)
						scrollY = scrollY + contentHeight;
				}
				else if ((flags & 0x1) == 1)
				{
					// restart horizontal scroll when fully scrolled past
					if (scrollX > contentWidth)
						scrollX = -contentWidth;
				}
				else
				{
					// clamp to valid range
					scrollX = Device.clamp(scrollX, contentWidth - width);
					scrollY = Device.clamp(scrollY, contentHeight - height);
				}
			}

			// ——— Set clip to the scroller region for rendering ———
			int saveClipX = g.getClipX();
			int saveClipY = g.getClipY();
			int saveClipHeight = g.getClipHeight();
			int saveClipWidth = g.getClipWidth();
			int scrollerX = Math.max(saveClipX, renderX);
			int scrollerY = Math.max(saveClipY, renderY);
			int scrollerW = Math.min(saveClipX + saveClipWidth, renderX + width) - scrollerX;
			int scrollerH = Math.min(saveClipY + saveClipHeight, renderY + height) - scrollerY;
			// An empty intersection returns before setClip, so the caller's clip is untouched.
			if (scrollerW <= 0 || scrollerH <= 0)
				return;
			g.setClip(scrollerX, scrollerY, scrollerW, scrollerH);
			// entries are placed in the box, not the clip
			scrollerX = renderX;
			scrollerY = renderY;
			scrollerW = width;
			scrollerH = height;

			// ——— Render text entries ———
			int i;
			int cumulativeOffset;
			int endOffset;
			int drawX;
			int drawY;
			int drawAnchor;
			int[] entry;

			// The layout is picked by the horizontal speed, not by the flags. A scroller with
			// speed 0 always stacks its entries.
			if (scrollSpeedX == 0)
			{
				// ——— Vertical mode: lines stacked from the top of the clip ———
				endOffset = height;
				cumulativeOffset = 0 - scrollY; // offset of the current line

				for (i = 0; i < this.texts.size(); i++)
				{
					Object text = this.texts.elementAt(i);
					entry = (int[]) this.entries.elementAt(i);
					// skip entries above the visible scroller area
					if (cumulativeOffset + entry[2] < 0)
					{
						cumulativeOffset += entry[2];
						continue;
					}

					drawY = cumulativeOffset + scrollerY;
					if (text instanceof String)
					{
						// alignment-dependent horizontal position and anchor
						switch (entry[0] & 0xd)
						{
						case 0x1: // horizontal centre
							drawAnchor = 17; // HCENTER|TOP
							// Centred text is shifted 1 pixel right once scrolled down or when
							// content runs past the bottom.
							if (scrollY <= 0 && height >= contentHeight - scrollY)
								drawX = scrollerX + scrollerW / 2;
							else
								drawX = scrollerX + scrollerW / 2 + 1;
							break;
						case 0x8: // right
							drawAnchor = 24; // RIGHT|TOP
							if (scrollY <= 0 && height >= contentHeight - scrollY)
								drawX = scrollerX + scrollerW;
							else
								drawX = scrollerX + scrollerW;
							break;
						default: // left
							drawAnchor = 20; // LEFT|TOP
							drawX = scrollerX;
							break;
						}

						Device.drawText(g, drawX, drawY, (String) text, entry[3], drawAnchor, entry[4], entry[5], entry[6]);
					}

					// advance past this entry and stop once past the end
					if ((cumulativeOffset += entry[2]) > endOffset)
						break;
				}
			}
			else
			{
				// ——— Horizontal mode: entries placed from the left of the clip ———
				endOffset = width;
				cumulativeOffset = 0 - scrollX; // offset of the current entry

				for (i = 0; i < this.texts.size(); i++)
				{
					Object text = this.texts.elementAt(i);
					entry = (int[]) this.entries.elementAt(i);
					
					// skip entries left of the visible scroller area
					if (cumulativeOffset + entry[1] < 0)
					{
						cumulativeOffset += entry[1];
						continue;
					}

					drawY = scrollerY;
					if (text instanceof String)
					{
						// alignment-dependent horizontal position and anchor
						switch (entry[0] & 0xd)
						{
						case 0x1: // horizontal centre
							drawAnchor = 17; // HCENTER|TOP
							drawX = scrollerX + scrollerW / 2;
							break;
						case 0x8: // right
							drawAnchor = 24; // RIGHT|TOP
							drawX = scrollerX + scrollerW;
							break;
						default: // left
							drawAnchor = 20; // LEFT|TOP
							drawX = scrollerX;
							break;
						}
						// when the scroller is narrower than the content, render entries sequentially
						if (width < contentWidth)
						{
							drawX = cumulativeOffset + scrollerX;
							drawAnchor = 20; // LEFT|TOP: sequential rendering
						}

						Device.drawText(g, drawX, drawY, (String) text, entry[3], drawAnchor, entry[4], entry[5], entry[6]);
					}

					// advance past this entry and stop once past the end
					if ((cumulativeOffset += entry[1]) > endOffset)
						break;
				}
			}

			// Only reached after setClip, so each change of clip is undone exactly once.
			g.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
		}
	}

	/**
	 * Restarts the scroll delays: delayX=30, delayY=0.
	 */
	public final void resetDelay()
	{
		// delayX counts unpaused paint calls, and only while the content is wider than the
		// viewport: 30 calls pass before the horizontal scroll moves.
		delayX = 30;
		delayY = 0;
	}

	/**
	 * Sets the per-frame scroll velocity for both axes.
	 * @param velX horizontal pixels per frame
	 * @param velY vertical pixels per frame
	 */
	public final void setSpeed(int velX, int velY)
	{
		this.scrollSpeedX = velX;
		this.scrollSpeedY = velY;
	}

	/**
	 * Sets the visible viewport height, clamped to [0, contentHeight].
	 * @param visibleHeight the desired visible height in pixels
	 */
	public final void setVisibleHeight(int visibleHeight)
	{
		// Call this after all addText calls, since contentHeight only grows as text is added. A
		// negative request gives 0.
		this.height = Math.min(this.contentHeight, visibleHeight);
		this.height = Math.max(this.height, 0);
	}
}
