package unnamed;

/**
 * A cell a building aims at (see PathCache.chooseSlot): targetRow holds the column (x),
 * targetCol the row (y); -1/-1 when there is none.
 */
public class TargetCell
{
	public int targetRow = -1;
	public int targetCol = -1;
}
