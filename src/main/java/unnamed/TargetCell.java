package unnamed;

/**
 * A cell a building aims at (see PathCache.chooseSlot): col is the first map index (x),
 * row the second (y); -1/-1 when there is none.
 */
public class TargetCell
{
	/**
	 * -1 marks no target, so test it before using col or row as a map index.
	 */
	public int col = -1;
	public int row = -1;
}
