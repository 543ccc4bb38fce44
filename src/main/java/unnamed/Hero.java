package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A building of the city (kinds 0-14): its level, construction site, workers and their split between
 * two products, parts (kind 5) and repair kit. Kind 0 is the town hall (Hero.townHall).
 */
public class Hero extends Animator
{
	/** the town hall of the running level */
	public static Hero townHall;
	/** buildings under construction */
	public static Vector underConstruction = new Vector();
	/** finished storehouses */
	public static Vector storehouses = new Vector();
	/** every building on the map */
	public static Vector allHeroes = new Vector();
	/** targets of findTargetUnit (no city building is hostile) */
	public static Vector enemies = new Vector();
	/** what findTargetUnit returns when there are no enemies */
	public static Hero noTarget = new Hero(-1, 0);

	public int kind;
	public int level;
	/** the finished level; below level while an upgrade is being built */
	public int builtLevel;
	/** 0 normal, 1 damaged (needs the repair kit) */
	public int state;
	/** repair kit, or null */
	public Equipment repairKit;
	/** construction work needed and done */
	public int capacity;
	public int used;
	/** items stored (kinds 13 and 14: herbs, elixirs; kind 5: animals) */
	public int extra;
	/** construction materials still to deliver (cells, -1 = delivered) */
	public int[] requirements;
	/** the cell its workers aim at (PathCache.chooseSlot) */
	public TargetCell[] targets = { new TargetCell() };

	/** workers on product 1 and product 2 (houses: residents in first) */
	int first;
	int second;
	/** its parts (MapObjects) */
	Vector parts = new Vector();
	/** its own cell's object, null while it is a ghost */
	MapObject base;

	public Hero(int kind, int level)
	{
		this.kind = kind;
		this.level = level;
		builtLevel = level;
		// Kind -1, as in noTarget, has no sprite.
		sprite = kind >= 0 ? MapObject.spriteOf(kind) : -1;
	}

	/** Description of a building kind (with its level) or of an object kind. */
	public static String describe(int kind, int level)
	{
		Hashtable subs = new Hashtable(1);
		// Levels show 1-based, so level 0 reads as 1.
		subs.put("level", String.valueOf(level + 1));
		return Device.format(Device.text(textOf(kind)), subs);
	}

	static int textOf(int kind)
	{
		switch (kind)
		{
			case MapObject.FIELD:
				return 315;
			case MapObject.PEN:
				return 316;
			case MapObject.YARD:
				return 317;
			case MapObject.BUSH:
				return 318;
			case MapObject.TREE:
				return 319;
			case MapObject.GATE:
				return 320;
			default:
				// Building kinds use text 300 + kind; the object kinds above have their own texts.
				return 300 + kind;
		}
	}

	/** Text of entry (kind, grade) of LevelPack.slotGrid. */
	public static String slotKey(int kind, int grade)
	{
		return describe(kind, grade);
	}

	/** A placement ghost for a new building of a kind at a grade. */
	public static Animator createAnimator(int kind, int grade, int state, boolean ghost)
	{
		Hero h = new Hero(kind, grade);
		h.state = state;
		// Without a town hall, the ghost keeps its default cell.
		if (townHall != null)
		{
			h.setCell(townHall.col, townHall.row);
		}
		return h;
	}

	/** A ghost may stand on a free cell that the town hall's people can walk to. */
	public boolean isAt(int x, int y)
	{
		if (!super.isAt(x, y))
		{
			return false;
		}
		// Only a ghost needs a path from the town hall. A placed building, the hall itself, or a
		// map without a hall skips the search.
		return base != null || townHall == null || townHall == this || PathCache.findPath(townHall.col, townHall.row, x, y) != null;
	}

	/**
	 * Places a ghost on the map and opens its construction site; for a placed building it ends
	 * the placing of parts. True when parts remain to be placed.
	 */
	public boolean confirm()
	{
		// A second confirm on a placed building only ends the placing of parts.
		if (base != null)
		{
			return false;
		}
		base = new MapObject(kind, 0, this);
		Board.current.put(base, col, row);
		allHeroes.addElement(this);
		startWork(LevelPack.buildCost(kind, level), LevelPack.work(kind, level));
		// True while the level still needs parts.
		return getSlots().length > 0;
	}

	/** Opens the construction site: materials to deliver and work to do. */
	void startWork(int[] cost, int work)
	{
		requirements = new int[cost.length];
		// requirements is marked in place as goods arrive; the copy leaves cost unchanged.
		System.arraycopy(cost, 0, requirements, 0, cost.length);
		capacity = work;
		used = 0;
		if (!underConstruction.contains(this))
		{
			underConstruction.addElement(this);
		}
		// A storehouse under construction leaves the list until finish puts it back.
		storehouses.removeElement(this);
	}

	/** Places the building at once, finished (start of a level). */
	void build(Board b, int x, int y)
	{
		setCell(x, y);
		base = new MapObject(kind, 0, this);
		b.put(base, x, y);
		allHeroes.addElement(this);
		// There is nothing to deliver, and finish sets used to capacity.
		requirements = new int[0];
		finish();
	}

	/** Construction done. */
	void finish()
	{
		builtLevel = level;
		used = capacity;
		underConstruction.removeElement(this);
		if (kind == 1 && !storehouses.contains(this))
		{
			storehouses.addElement(this);
		}
		if (kind == 3)
		{
			// A house's places follow its level's rank value.
			Inventory.setPlaces(this, LevelPack.rankValues[level]);
		}
	}

	/** Parts (kinds) that the current level still needs. */
	public int[] getSlots()
	{
		int[] need = LevelPack.parts(kind, level);
		// Each placed part matches one needed entry: needing FIELD, FIELD and PEN with one FIELD
		// placed leaves FIELD and PEN.
		boolean[] done = new boolean[need.length];
		int missing = need.length;
		for (int i = 0; i < parts.size(); i++)
		{
			int k = ((MapObject) parts.elementAt(i)).kind;
			for (int j = 0; j < need.length; j++)
			{
				if (!done[j] && need[j] == k)
				{
					done[j] = true;
					missing--;
					break;
				}
			}
		}
		int[] r = new int[missing];
		for (int j = 0, n = 0; j < need.length; j++)
		{
			if (!done[j])
			{
				r[n++] = need[j];
			}
		}
		return r;
	}

	/** A placement ghost for a part, starting on the nearest free cell around the building. */
	public Animator getAnimator(int partKind)
	{
		MapObject p = new MapObject(partKind, 0, this);
		PathCache.chooseSlot(this);
		// chooseSlot leaves col below 0 when it finds no cell. The part then starts on the
		// building's own cell.
		if (targets[0].col >= 0)
		{
			p.setCell(targets[0].col, targets[0].row);
		}
		else
		{
			p.setCell(col, row);
		}
		return p;
	}

	void addPart(MapObject p)
	{
		Board.current.put(p, p.col, p.row);
		parts.addElement(p);
	}

	/** Number of fields (kind 5) or 1 when it makes product 1, else 0. */
	public int getPrimaryCount()
	{
		if (LevelPack.output(kind, level, 0).length == 0)
		{
			return 0;
		}
		return kind == 5 ? countParts(MapObject.FIELD) : 1;
	}

	/** Number of pens (kind 5) or 1 when it makes product 2, else 0. */
	public int getSecondaryCount()
	{
		if (LevelPack.output(kind, level, 1).length == 0)
		{
			return 0;
		}
		return kind == 5 ? countParts(MapObject.PEN) : 1;
	}

	int countParts(int k)
	{
		int n = 0;
		for (int i = 0; i < parts.size(); i++)
		{
			if (((MapObject) parts.elementAt(i)).kind == k)
			{
				n++;
			}
		}
		return n;
	}

	/** Cell (type) of product 1 / product 2. */
	public int getFirstEntry()
	{
		int[] o = LevelPack.output(kind, level, 0);
		// Only the type bits of the first output entry.
		return o.length > 0 ? o[0] & 0xffff0000 : 0;
	}

	public int getSecondEntry()
	{
		int[] o = LevelPack.output(kind, level, 1);
		return o.length > 0 ? o[0] & 0xffff0000 : 0;
	}

	/** Workers on product 1 / product 2. */
	public int getFirstValue()
	{
		return first;
	}

	public int getSecondValue()
	{
		return second;
	}

	/** Assigned workers (houses: residents). */
	public int getPoints()
	{
		return first + second;
	}

	/** Most workers (houses: residents) it takes. */
	public int getMaxPoints()
	{
		if (kind == 3)
		{
			return LevelPack.rankValues[level];
		}
		return LevelPack.workers(kind, level);
	}

	/** Most workers on product 1: 2 a field on a farm, else all. */
	public int getLimit()
	{
		// A farm taking 6 workers with 2 fields puts at most 4 on product 1.
		return kind == 5 ? Math.min(getMaxPoints(), 2 * getPrimaryCount()) : getMaxPoints();
	}

	/** Most workers on product 2: 2 a pen on a farm, else all. */
	public int getCapacity()
	{
		return kind == 5 ? Math.min(getMaxPoints(), 2 * getSecondaryCount()) : getMaxPoints();
	}

	/** Sets the split of the workers; the sum stays the number of workers. */
	public void moveTo(int a, int b)
	{
		// Invalid splits are ignored; the sum must stay the current number of workers.
		if (a < 0 || b < 0 || a + b != first + second || a > getLimit() || b > getCapacity())
		{
			return;
		}
		first = a;
		second = b;
	}

	/** Takes one worker off (from product 2 first); it becomes idle. */
	public void prevOption()
	{
		if (kind == 3 || getPoints() == 0)
		{
			return;
		}
		// The larger side loses a worker, product 2 on a tie: 2 and 2 become 2 and 1.
		if (second > 0 && (second >= first || first == 0))
		{
			second--;
		}
		else
		{
			first--;
		}
		Inventory.release(this);
	}

	/** Adds one idle worker, to product 1 while it has room, else to product 2. */
	public void nextOption()
	{
		// hire is tried last, so a building that cannot take a worker takes none from the idle.
		if (kind == 3 || getPoints() >= getMaxPoints() || !isFinished() || first >= getLimit() && second >= getCapacity()
				|| !Inventory.hire(this))
		{
			return;
		}
		if (first < getLimit())
		{
			first++;
		}
		else
		{
			second++;
		}
	}

	/** Puts the split back within the limits after a change. */
	public void refresh()
	{
		// Workers are moved between products first; only what still exceeds a limit is sent away.
		while (first > getLimit() && second < getCapacity())
		{
			first--;
			second++;
		}
		while (second > getCapacity() && first < getLimit())
		{
			second--;
			first++;
		}
		while (getPoints() > getMaxPoints() || first > getLimit() || second > getCapacity())
		{
			prevOption();
		}
	}

	/** Sends all its workers away. */
	public void commit()
	{
		// Houses keep their residents.
		while (kind != 3 && getPoints() > 0)
		{
			prevOption();
		}
	}

	/** Product cells for the overlay: type | amount a day. */
	public int primaryBonus()
	{
		return getFirstEntry() | daily(0, first);
	}

	public int secondaryBonus()
	{
		return getSecondEntry() | daily(1, second);
	}

	/** Amount of a product made a day by w workers. */
	int daily(int which, int w)
	{
		int[] o = LevelPack.output(kind, level, which);
		// An output of 3 per worker with 4 workers makes 12.
		return o.length > 0 ? (o[0] & 0xffff) * w : 0;
	}

	/** Capacity row: type | stored. */
	public int getCapEntry()
	{
		return LevelPack.capType(kind) << 16 | extra;
	}

	/** The demolish / cancel slot is usable (not for the town hall). */
	public boolean isEnabled()
	{
		return kind != 0;
	}

	/** Construction (or upgrade) finished. */
	public boolean isFinished()
	{
		// False while work is left or an upgrade is pending (builtLevel below level).
		return used >= capacity && builtLevel == level;
	}

	/** Construction progress in percent. */
	int progress()
	{
		// No work needed counts as 100.
		return capacity == 0 ? 100 : used * 100 / capacity;
	}

	/** Starts the upgrade to the next level; true when parts must be placed. */
	public boolean activate()
	{
		if (level >= LevelPack.maxLevel(kind) || !isFinished() || !LevelPack.isAffordable(kind, level + 1))
		{
			return false;
		}
		// Workers leave before the upgrade, and builtLevel stays below level until finish.
		commit();
		builtLevel = level;
		level++;
		startWork(LevelPack.upgradeCost(kind, level), LevelPack.work(kind, level));
		return getSlots().length > 0;
	}

	/** Demolishes it: its workers and residents go, its cells are cleared. */
	public void dismiss()
	{
		commit();
		Inventory.setPlaces(this, 0);
		// removeElement drops one entry per call, so this loops until no stored item of this
		// building is left.
		while (Inventory.herbs.removeElement(this) || Inventory.elixirs.removeElement(this))
		{
		}
		Inventory.damaged.removeElement(this);
		for (int i = 0; i < parts.size(); i++)
		{
			Board.current.remove((MapObject) parts.elementAt(i));
		}
		parts.removeAllElements();
		if (base != null)
		{
			Board.current.remove(base);
		}
		underConstruction.removeElement(this);
		storehouses.removeElement(this);
		allHeroes.removeElement(this);
		release();
		if (MapScreen.selectedUnit == this)
		{
			MapScreen.selectedUnit = null;
		}
	}

	/**
	 * Cancels the upgrade under construction (back to the finished level, delivered materials come back),
	 * or the construction of a new building (it is removed, materials come back).
	 */
	public void cancel()
	{
		if (base == null)
		{
			return;
		}
		// An upgrade refunds its upgrade cost; a new building refunds its build cost.
		int[] cost = builtLevel != level ? LevelPack.upgradeCost(kind, level) : LevelPack.buildCost(kind, level);
		for (int i = 0; i < cost.length; i++)
		{
			// The refund is what was delivered. A cost of 10 wood with 4 still owed gives 6 back;
			// an entry of -1 (all delivered) gives back all 10.
			int left = requirements != null && i < requirements.length && requirements[i] != -1 ? requirements[i] & 0xffff : 0;
			GameState.add(cost[i] >>> 16, (cost[i] & 0xffff) - left);
		}
		if (builtLevel != level)
		{
			level = builtLevel;
			// Back at the finished level, used = capacity makes isFinished true again.
			used = capacity;
			underConstruction.removeElement(this);
			// Parts beyond the lower level's count are taken from the end.
			while (parts.size() > LevelPack.parts(kind, level).length)
			{
				MapObject p = (MapObject) parts.lastElement();
				parts.removeElement(p);
				Board.current.remove(p);
			}
			if (kind == 1)
			{
				// startWork took the storehouse off the list.
				storehouses.addElement(this);
			}
		}
		else
		{
			dismiss();
		}
	}

	/** One day of work: construction, or production into goods. */
	void work()
	{
		if (!isFinished())
		{
			build();
			return;
		}
		// Damaged buildings produce nothing until repaired; construction still goes on.
		if (state != 0)
		{
			return;
		}
		switch (kind)
		{
			case 3:
				Inventory.grow(this);
				return;
			case 4:
				gather();
				return;
			case 5:
				farm();
				return;
			case 6:
				// Kind 6 makes nothing unless rock lies within 2 cells; kind 8 works the same way
				// with water.
				produce(0, near(Tile.ROCK) ? first : 0);
				return;
			case 8:
				produce(0, near(Tile.WATER) ? first : 0);
				return;
			case 12:
				GameState.learn(daily(0, first));
				return;
			case 13:
				store(Inventory.herbs, daily(0, first));
				return;
			case 14:
				store(Inventory.elixirs, daily(0, first));
				return;
			default:
				produce(0, first);
				produce(1, second);
		}
	}

	/** Delivers materials from the stock, then the idle people build. */
	void build()
	{
		boolean ready = true;
		for (int i = 0; i < requirements.length; i++)
		{
			int c = requirements[i];
			if (c == -1)
			{
				continue;
			}
			int n = GameState.take(c >>> 16, c & 0xffff);
			// A partial delivery lowers the count bits: wood 10 owed with 4 taken leaves wood 6
			// owed.
			requirements[i] = n == (c & 0xffff) ? -1 : c - n;
			ready &= requirements[i] == -1;
		}
		if (ready)
		{
			// No work is done until every material is in. A day adds 1 plus half the idle
			// residents: 5 idle give 3.
			used = Math.min(capacity, used + 1 + Inventory.idle.size() / 2);
			if (used >= capacity)
			{
				finish();
				GameState.window(351, this);
			}
		}
	}

	void produce(int which, int w)
	{
		int[] o = LevelPack.output(kind, level, which);
		if (o.length > 0)
		{
			GameState.add(o[0] >>> 16, daily(which, w));
		}
	}

	/** Woodcutter: takes wood from the nearest tree that has more than 15 left, less when it is far. */
	void gather()
	{
		MapObject tree = PathCache.findNearestResource(this);
		if (tree == null || first == 0)
		{
			return;
		}
		int d = PathCache.pathLength(this, tree);
		int n = daily(0, first);
		// A negative length means no path. With no path or more than 8 steps, the yield is halved.
		if (d < 0 || d > 8)
		{
			n /= 2;
		}
		GameState.add(GameState.WOOD, tree.take(n));
	}

	/** Farm: grain from the fields, animals grow in the pens (up to the capacity) and give livestock. */
	void farm()
	{
		produce(0, first);
		int pens = countParts(MapObject.PEN);
		// Without pens there is no room for animals.
		int room = pens > 0 ? LevelPack.getCapacity(kind, level) : 0;
		if (second > 0 && extra < room)
		{
			extra++;
		}
		for (int i = 0; i < parts.size(); i++)
		{
			MapObject p = (MapObject) parts.elementAt(i);
			if (p.kind == MapObject.PEN)
			{
				// Animals are split evenly by integer division: 5 animals in 2 pens show 2 each.
				p.count = extra / pens;
			}
		}
		// Livestock comes only once there are at least 2 animals.
		if (extra > 1)
		{
			produce(1, second);
		}
	}

	/** Herbalist, alchemist: items into an inventory list, up to the building's capacity. */
	void store(Vector list, int n)
	{
		// Each item is one list entry holding this building; extra counts them up to the capacity.
		while (n-- > 0 && extra < LevelPack.getCapacity(kind, level))
		{
			list.addElement(this);
			extra++;
		}
	}

	/** Whether terrain of a type lies within 2 cells. */
	boolean near(int type)
	{
		Board b = Board.current;
		for (int x = col - 2; x <= col + 2; x++)
		{
			for (int y = row - 2; y <= row + 2; y++)
			{
				// inside keeps cells beyond the map edge from being read.
				if (b.inside(x, y) && b.tiles[x][y].type == type)
				{
					return true;
				}
			}
		}
		return false;
	}
}
