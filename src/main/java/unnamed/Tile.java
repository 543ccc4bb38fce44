package unnamed;

/**
 * One terrain cell of the city map.
 * Terrain types: 0 grass, 1 forest floor (slow), 2 water, 3 rock (stone deposit).
 */
public class Tile
{
	public static final int GRASS = 0;
	public static final int FOREST = 1;
	public static final int WATER = 2;
	public static final int ROCK = 3;

	/** terrain type */
	public int type;

	public Tile(int type)
	{
		this.type = type;
	}

	/** Cannot be walked on or built on. */
	public boolean isBlocked()
	{
		// Rock is blocked as well as being the only ready terrain, so a quarry's deposit is never
		// walked on or built on.
		return type == WATER || type == ROCK;
	}

	/** Slow terrain: extra path cost, not free for walking. */
	public boolean isCostly()
	{
		// Forest can still be walked and built on; it only costs more.
		return type == FOREST;
	}

	/** A stone deposit a quarry can work (shown with the stone icon). */
	public boolean isReady()
	{
		return type == ROCK;
	}
}
