package unnamed;

import java.util.Vector;

/**
 * The object on one cell of the map: a building's own cell (kind 0-14, owner the building), a part of
 * a building (96 field, 112 pen, 160 yard; owner the building), or an ownerless object:
 * 16 berry bush (count food), 32 tree (count wood), 48 gate (passage along x only).
 */
public class MapObject extends Animator
{
	public static final int FIELD = 96;
	public static final int PEN = 112;
	public static final int YARD = 160;
	public static final int BUSH = 16;
	public static final int TREE = 32;
	public static final int GATE = 48;

	/** every object on the current map */
	public static Vector allUnits = new Vector();

	public int kind;
	/** amount shown: goods left in a bush or tree, animals in a pen */
	public int count;
	/** owning building, or null */
	public Hero owner;
	/** goods left to gather (resources), 0 for the rest */
	public int weight;
	boolean destroyed;

	public MapObject(int kind, int count, Hero owner)
	{
		this.kind = kind;
		this.count = count;
		this.owner = owner;
		sprite = spriteOf(kind);
		if (kind == BUSH || kind == TREE)
		{
			// Only bushes and trees carry a weight; it follows count through take.
			weight = count;
		}
	}

	/** Image id of an object kind. */
	static int spriteOf(int kind)
	{
		if (kind < 15)
		{
			// Kinds 0-14 map to images 174-188; a gate or any unknown kind falls to 194.
			return 174 + kind;
		}
		switch (kind)
		{
			case FIELD:
				return 189;
			case PEN:
				return 190;
			case YARD:
				return 191;
			case BUSH:
				return 192;
			case TREE:
				return 193;
			default:
				return 194;
		}
	}

	public boolean isDestroyed()
	{
		return destroyed;
	}

	/** It fills its cell: nothing walks through it. */
	public boolean blocksMovement()
	{
		// Gates and fields can be entered; a gate still blocks crossing along y.
		return kind != GATE && kind != FIELD;
	}

	/** A wall on the cell's +x edge. */
	public boolean blocksHorizontal()
	{
		return false;
	}

	/** A wall on the cell's -y edge (a gate lets through only along x). */
	public boolean blocksVertical()
	{
		return kind == GATE;
	}

	/** Takes up to n goods from a resource; returns how many were taken. */
	int take(int n)
	{
		// Never more than count is taken, so count does not go below zero for n >= 0.
		n = Math.min(n, count);
		count -= n;
		weight = count;
		if (count <= 0 && (kind == BUSH || kind == TREE))
		{
			// An emptied bush or tree leaves the board; an empty pen or building part stays.
			Board.current.remove(this);
		}
		return n;
	}

	/** A part ghost may stand on a free cell next to its building (at most 2 cells away). */
	public boolean isAt(int x, int y)
	{
		// Manhattan distance from the building's cell: with the owner at (5,5), (6,6) is 2 and
		// allowed, while (7,6) is 3 and refused.
		return super.isAt(x, y) && owner != null && Math.abs(x - owner.col) + Math.abs(y - owner.row) <= 2;
	}

	/** Places a part of its building; true while the building needs more parts. */
	public boolean confirm()
	{
		owner.addPart(this);
		// An empty slot list after adding means the building has all its parts.
		return owner.getSlots().length > 0;
	}

	int[] frames()
	{
		if (kind == TREE || kind == BUSH)
		{
			return FrameSequencer.leanFrames;
		}
		// Building parts pulse while the owner has points; otherwise they are not animated.
		return owner != null && owner.getPoints() > 0 ? FrameSequencer.pulseFrames : null;
	}
}
