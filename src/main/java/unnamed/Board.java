package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The city map: a grid of terrain cells, the object on each cell and the building on each cell,
 * all indexed [x][y]. Cell (x,y) is drawn at (44x+44y-scrollX, 22y-22x-scrollY).
 */
public class Board
{
	/** the map of the running level */
	public static Board current;

	public int width;
	public int height;
	public Tile[][] tiles;
	public MapObject[][] objects;
	public Hero[][] heroes;

	public Board(int width, int height)
	{
		this.width = width;
		this.height = height;
		// The three grids share the [x][y] index; heroes holds the owner of the object on the same
		// cell, so put and remove always set both.
		tiles = new Tile[width][height];
		objects = new MapObject[width][height];
		heroes = new Hero[width][height];
	}

	public boolean inside(int x, int y)
	{
		return x >= 0 && y >= 0 && x < width && y < height;
	}

	/** Whether something may be built on the cell: inside, walkable terrain, no object. */
	public boolean isFree(int x, int y)
	{
		return inside(x, y) && !tiles[x][y].isBlocked() && objects[x][y] == null;
	}

	/** Puts an object on a cell. */
	public void put(MapObject o, int x, int y)
	{
		o.setCell(x, y);
		objects[x][y] = o;
		heroes[x][y] = o.owner;
		MapObject.allUnits.addElement(o);
		// Occupancy changed, so cached paths may no longer match the map.
		PathCache.clearCache();
	}

	/** Takes an object off the map. */
	public void remove(MapObject o)
	{
		// The cell is cleared only while it still holds this object, so removing an object that
		// was already replaced leaves the newer one in place.
		if (inside(o.col, o.row) && objects[o.col][o.row] == o)
		{
			objects[o.col][o.row] = null;
			heroes[o.col][o.row] = null;
		}
		o.destroyed = true;
		o.release();
		MapObject.allUnits.removeElement(o);
		PathCache.clearCache();
	}

	/**
	 * Draws the visible cells (x in x0..x1, y in y0..y1) back to front: terrain first, then
	 * the objects and the overlay of GameState.overlayMode.
	 */
	public void paint(Graphics g, int x0, int y0, int x1, int y1)
	{
		x0 = Math.max(0, x0);
		y0 = Math.max(0, y0);
		x1 = Math.min(width - 1, x1);
		y1 = Math.min(height - 1, y1);
		for (int y = y0; y <= y1; y++)
		{
			// Within a row, a larger x is higher on screen (22y - 22x is smaller), so x runs
			// downwards to paint the farther cells first.
			for (int x = x1; x >= x0; x--)
			{
				// (44x+44y, 22y-22x) is the diamond's bottom corner; terrain images are anchored at its centre
				Device.drawImage(g, x * 44 + y * 44 - MapScreen.scrollX, y * 22 - x * 22 - 22 - MapScreen.scrollY, 170 + tiles[x][y].type);
			}
		}
		// objects back to front: rows of equal y - x lie on one screen line
		for (int d = y0 - x1; d <= y1 - x0; d++)
		{
			// The range keeps y = x + d inside y0..y1; e.g. d = -1 with y0 = 0 starts at x = 1.
			for (int x = Math.max(x0, y0 - d); x <= Math.min(x1, y1 - d); x++)
			{
				int y = x + d;
				MapObject o = objects[x][y];
				if (o != null && !o.isDestroyed())
				{
					o.paint(g);
				}
				if (GameState.overlayMode == 3 && heroes[x][y] != null && !heroes[x][y].isFinished())
				{
					Device.drawNumber(g, x * 44 + y * 44 - MapScreen.scrollX, y * 22 - x * 22 - MapScreen.scrollY, heroes[x][y].progress(), 3, 114);
				}
			}
		}
	}
}
