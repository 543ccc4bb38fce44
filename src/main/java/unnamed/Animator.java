package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something standing on one cell of the city map: the base of buildings (Hero), map objects
 * and the placement ghosts of the build modes.
 */
public class Animator
{
	/** cell: col is the first map index, row the second */
	public int col;
	public int row;
	/** image id and frame drawn for it */
	public int sprite = -1;
	public int frame;
	/** animation, created when first drawn */
	FrameSequencer seq;

	public void setCell(int cx, int cy)
	{
		col = cx;
		row = cy;
	}

	public int getX()
	{
		return col;
	}

	public int getY()
	{
		return row;
	}

	/** Whether it may be placed at the cell (x,y). */
	public boolean isAt(int x, int y)
	{
		Board b = Board.current;
		return b != null && b.isFree(x, y);
	}

	/** Places it; true when parts remain to be placed. */
	public boolean confirm()
	{
		return false;
	}

	/** Animation frames, or null for a still image. */
	int[] frames()
	{
		return null;
	}

	/** Draws it at its cell in the isometric layout of the map screen. */
	public void paint(Graphics g)
	{
		if (sprite < 0)
		{
			return;
		}
		int[] f = frames();
		if (f != null && seq == null)
		{
			seq = new FrameSequencer();
		}
		if (seq != null)
		{
			seq.setFrames(f);
		}
		// The animation frame lifts the image 0 to 3 px, as a bob.
		int bob = seq != null ? seq.frame & 3 : 0;
		// Each column step moves 44 px right and 22 px up, and each row step 44 px right and 22 px
		// down. Example: col 1, row 0 lands at (44, -22) before scrolling.
		Device.drawImage(g, col * 44 + row * 44 - MapScreen.scrollX, row * 22 - col * 22 - MapScreen.scrollY - bob, sprite);
	}

	/** Stops its animation (when it leaves the map). */
	void release()
	{
		if (seq != null)
		{
			seq.unregister();
			seq = null;
		}
	}
}
