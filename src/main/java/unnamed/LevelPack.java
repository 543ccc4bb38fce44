package unnamed;

import java.util.Vector;

/**
 * The game's data, read from text resources: the building kinds 0-14 (/bk), the goods (/gd),
 * the campaign regions (/rg) and the level maps (/lv). Numbers are separated by blanks, lists by
 * commas, a cell is written type:amount, '-' is an empty list, '#' starts a comment line.
 */
public final class LevelPack
{
	/** building data [kind][level][field] */
	static final int WORK = 0, WORKERS = 1, CAPACITY = 2;
	/**
	 * levelStats[kind][level] holds { work, workers, capacity }, read through WORK, WORKERS and
	 * CAPACITY.
	 */
	static int[][][] levelStats;
	/** [kind][level] cost, outputs 0 and 1, parts */
	static int[][][] levelCosts, out0, out1, partList;
	/** type of the capacity row per kind */
	static int[] capTypes;
	/** the level of the school needed for a grade: [kind][grade], -1 = never built */
	public static int[][] slotGrid;
	/** residents a house holds per level */
	public static int[] rankValues = { 2, 4, 6 };
	/** experience for the next school level */
	public static int[] levelThresholds = { 10, 30, 60 };
	/** goods prices per type */
	static int[] prices;

	/** campaign regions: name text ids, variants (cells), owned regions needed, adjacency */
	public static int[] names;
	public static int[][] slots;
	public static int[] costs;
	public static boolean[][] requires;

	/** level maps: header numbers and rows */
	static Vector levels = new Vector();

	/**
	 * The first use of the class reads every resource.
	 */
	static
	{
		load();
	}

	/** Reads every data resource once. */
	public static void load()
	{
		// loadBuildings sets levelStats first, so a second call returns here at once.
		if (levelStats != null)
		{
			return;
		}
		loadBuildings(Device.readLines("/bk"));
		loadGoods(Device.readLines("/gd"));
		loadRegions(Device.readLines("/rg"));
		loadLevels(Device.readLines("/lv"));
	}

	static void loadBuildings(String[] lines)
	{
		// The 15 kinds are fixed. A "cap kind type" line sets capTypes, and every other line is a
		// level row: kind, level, school level, work, workers, capacity, cost, output 0, output 1,
		// parts.
		levelStats = new int[15][][];
		levelCosts = new int[15][][];
		out0 = new int[15][][];
		out1 = new int[15][][];
		partList = new int[15][][];
		slotGrid = new int[15][];
		capTypes = new int[15];
		Vector rows = new Vector();
		for (int i = 0; i < lines.length; i++)
		{
			String[] f = Device.tokens(lines[i]);
			if (f[0].equals("cap"))
			{
				capTypes[Device.parseInt(f[1])] = Device.parseInt(f[2]);
			}
			else
			{
				rows.addElement(f);
			}
		}
		for (int kind = 0; kind < 15; kind++)
		{
			// A kind has one level per row naming it, so its level numbers must run 0..n-1. A
			// higher number throws, and a skipped one leaves a null row.
			int n = 0;
			for (int i = 0; i < rows.size(); i++)
			{
				n += Device.parseInt(((String[]) rows.elementAt(i))[0]) == kind ? 1 : 0;
			}
			levelStats[kind] = new int[n][];
			levelCosts[kind] = new int[n][];
			out0[kind] = new int[n][];
			out1[kind] = new int[n][];
			partList[kind] = new int[n][];
			slotGrid[kind] = new int[n];
			for (int i = 0; i < rows.size(); i++)
			{
				String[] f = (String[]) rows.elementAt(i);
				if (Device.parseInt(f[0]) != kind)
				{
					continue;
				}
				int lv = Device.parseInt(f[1]);
				levelStats[kind][lv] = new int[] { Device.parseInt(f[3]), Device.parseInt(f[4]), Device.parseInt(f[5]) };
				slotGrid[kind][lv] = Device.parseInt(f[2]);
				levelCosts[kind][lv] = list(f[6]);
				out0[kind][lv] = list(f[7]);
				out1[kind][lv] = list(f[8]);
				partList[kind][lv] = list(f[9]);
			}
		}
	}

	static void loadGoods(String[] lines)
	{
		// A line holds type, cell sprite, icon, colour, sprite id and price; the type must be
		// below GameState.TYPES.
		prices = new int[GameState.TYPES];
		for (int i = 0; i < lines.length; i++)
		{
			String[] f = Device.tokens(lines[i]);
			int t = Device.parseInt(f[0]);
			GameState.cellSprites[t] = Device.parseInt(f[1]);
			GameState.iconImages[t] = Device.parseInt(f[2]);
			GameState.typeColors[t] = Device.parseInt(f[3]);
			GameState.spriteIds[t] = Device.parseInt(f[4]);
			prices[t] = Device.parseInt(f[5]);
		}
	}

	static void loadRegions(String[] lines)
	{
		int n = lines.length;
		names = new int[n];
		slots = new int[n][];
		costs = new int[n];
		// A line holds name text id, cost, variant cells and neighbouring region indices.
		requires = new boolean[n][n];
		for (int i = 0; i < n; i++)
		{
			String[] f = Device.tokens(lines[i]);
			names[i] = Device.parseInt(f[0]);
			costs[i] = Device.parseInt(f[1]);
			slots[i] = list(f[2]);
			int[] next = list(f[3]);
			for (int j = 0; j < next.length; j++)
			{
				// Both directions are set, so requires is symmetric even when only one of the two
				// lines names the other.
				requires[next[j]][i] = true;
				requires[i][next[j]] = true;
			}
		}
	}

	/** Level maps: a line "level n width height goal gold food wood stone" and then height rows of width cells. */
	static void loadLevels(String[] lines)
	{
		for (int i = 0; i < lines.length; i++)
		{
			String[] f = Device.tokens(lines[i]);
			if (f[0].equals("level"))
			{
				// head[0] is the level number, head[1] the width and head[2] the height.
				int[] head = new int[f.length - 1];
				for (int j = 1; j < f.length; j++)
				{
					head[j - 1] = Device.parseInt(f[j]);
				}
				String[] rows = new String[head[2]];
				for (int j = 0; j < rows.length; j++)
				{
					// ++i consumes the rows so the outer loop does not read them as headers; a
					// file that ends early throws.
					rows[j] = lines[++i];
				}
				levels.addElement(new Object[] { head, rows });
			}
		}
	}

	/** The data of level n: { int[] header, String[] rows }, or null. */
	static Object[] level(int n)
	{
		for (int i = 0; i < levels.size(); i++)
		{
			Object[] l = (Object[]) levels.elementAt(i);
			// The first level with this number wins.
			if (((int[]) l[0])[0] == n)
			{
				return l;
			}
		}
		return null;
	}

	// ----- building rules -----

	public static int maxLevel(int kind)
	{
		return levelStats[kind].length - 1;
	}

	/** A kind can be built at a grade once the school has reached the grade's level. */
	public static boolean isUnlocked(int kind, int grade)
	{
		// Locked when the grade has no level row, its entry is -1, or the school level is not
		// reached yet.
		return grade < slotGrid[kind].length && slotGrid[kind][grade] >= 0 && slotGrid[kind][grade] <= GameState.level;
	}

	/** Cost of upgrading to a level (cells). */
	public static int[] upgradeCost(int kind, int level)
	{
		return levelCosts[kind][level];
	}

	/** Cost of building a kind right away at a grade: the costs of levels 0..grade together. */
	public static int[] buildCost(int kind, int grade)
	{
		// Cells are type << 16 | amount. For example, level 0 costing 2:5 and level 1 costing
		// 2:3,4:1 give grade 1 the cost { 2:8, 4:1 }.
		int[] sum = new int[GameState.TYPES];
		int n = 0;
		for (int lv = 0; lv <= grade; lv++)
		{
			int[] c = levelCosts[kind][lv];
			for (int i = 0; i < c.length; i++)
			{
				// n counts the distinct types: a type adds one the first time its sum leaves zero.
				n += sum[c[i] >>> 16] == 0 ? 1 : 0;
				sum[c[i] >>> 16] += c[i] & 0xffff;
			}
		}
		int[] r = new int[n];
		for (int t = 0, i = 0; t < sum.length; t++)
		{
			if (sum[t] > 0)
			{
				// The result is ordered by type, not by the order in the data.
				r[i++] = t << 16 | sum[t];
			}
		}
		return r;
	}

	/** Whether the stock pays for the upgrade of a kind to a level. */
	public static boolean isAffordable(int kind, int level)
	{
		int[] c = upgradeCost(kind, level);
		for (int i = 0; i < c.length; i++)
		{
			// The amount is the low 16 bits, and the type is the rest.
			if (GameState.stock[c[i] >>> 16] < (c[i] & 0xffff))
			{
				return false;
			}
		}
		return true;
	}

	/** Product 0 or 1 of a kind at a level: cells type:amount a worker a day. */
	public static int[] output(int kind, int level, int which)
	{
		return which == 0 ? out0[kind][level] : out1[kind][level];
	}

	/** Storage (kinds 0, 1), items (13, 14), animals a pen (5), trade a day (11). */
	public static int getCapacity(int kind, int level)
	{
		return levelStats[kind][level][CAPACITY];
	}

	static int work(int kind, int level)
	{
		return levelStats[kind][level][WORK];
	}

	static int workers(int kind, int level)
	{
		return levelStats[kind][level][WORKERS];
	}

	static int[] parts(int kind, int level)
	{
		return partList[kind][level];
	}

	static int capType(int kind)
	{
		return capTypes[kind];
	}

	static int price(int type)
	{
		// A price is never below 1, even when /gd gives 0 for a type or leaves it out.
		return Math.max(1, prices[type]);
	}

	/** A message window closes: it is no longer a pending notice. */
	public static void release(MapScreen window)
	{
		Inventory.notices.removeElement(window);
	}

	/** The campaign map shows its tutorial pages (the first time a campaign opens it). */
	public static boolean isTutorial()
	{
		return GameState.tutorial;
	}

	/** Not a campaign: after its pages the map goes back to the front end. */
	public static boolean gamePack()
	{
		return GameState.mode != GameState.CAMPAIGN;
	}

	// ----- reading -----

	/** A comma list of numbers or type:amount cells; '-' is empty. */
	static int[] list(String s)
	{
		if (s.equals("-"))
		{
			return new int[0];
		}
		// There is one item per comma plus one. "3:20" packs to 3 << 16 | 20 = 196628; a plain
		// number stays as it is.
		int n = 1;
		for (int i = 0; i < s.length(); i++)
		{
			n += s.charAt(i) == ',' ? 1 : 0;
		}
		int[] r = new int[n];
		for (int i = 0, k = 0; k < n; k++)
		{
			int j = s.indexOf(',', i);
			String item = s.substring(i, j < 0 ? s.length() : j);
			int colon = item.indexOf(':');
			r[k] = colon < 0 ? Device.parseInt(item) : Device.parseInt(item.substring(0, colon)) << 16 | Device.parseInt(item.substring(colon + 1));
			// After the last item j is -1, so i becomes 0, but k has already reached n.
			i = j + 1;
		}
		return r;
	}
}
