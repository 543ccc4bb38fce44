import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.engine.HG;

/**
 * The game's canvas, created by name in HG.startApp. Full screen, since the game draws its own
 * soft-key labels; it hands painting, keys, pointer events and size changes to HG.
 */
public class t extends Canvas
{
	/**
	 * Must stay public with no arguments, because HG.startApp creates it with
	 * Class.forName("t").newInstance().
	 */
	public t()
	{
		setFullScreenMode(true);
	}

	protected void paint(Graphics g)
	{
		HG.paint(g);
	}

	protected void keyPressed(int keyCode)
	{
		// Keys are only queued here; HG acts on them in its next frame.
		HG.queueKey(keyCode, true);
	}

	protected void keyReleased(int keyCode)
	{
		HG.queueKey(keyCode, false);
	}

	protected void pointerPressed(int x, int y)
	{
		HG.onPointer(x, y, HG.MOUSE_DOWN);
	}

	protected void pointerReleased(int x, int y)
	{
		HG.onPointer(x, y, HG.MOUSE_UP);
	}

	protected void pointerDragged(int x, int y)
	{
		HG.onPointer(x, y, HG.MOUSE_MOVE);
	}

	protected void sizeChanged(int w, int h)
	{
		HG.setScreenSize(w, h);
	}
}
