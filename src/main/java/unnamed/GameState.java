package unnamed;

import app.engine.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The state of the game: the running city (goods, day, mood, experience), the campaign (regions owned,
 * their levels and variants, moves, tokens, gold) and the saves. A cell is the int type<<16 | count.
 */
public final class GameState
{
	/** goods types */
	public static final int FOOD = 0, WOOD = 1, STONE = 2, LIVESTOCK = 3, BREAD = 9, HERBS = 12, ELIXIRS = 13,
			EXPERIENCE = 14, STORAGE = 15, MOOD = 16, GOLD = 17, WORKERS = 18, REPAIR = 19, RESIDENTS = 20, TYPES = 21;
	/** goods 0..11 are stored and traded */
	static final int GOODS = 12;
	/** game modes (setMode): campaign, custom game, restart (the next level starts afresh, without its saved city) */
	public static final int CAMPAIGN = 1, CUSTOM = 2, RESTART = 3;
	/** ticks of 50 ms in a day */
	static final int DAY_TICKS = 100;
	/** regions of the campaign */
	public static final int REGIONS = 16;

	// ----- front end -----
	public static GameSession session;
	public static int mode = CAMPAIGN;
	/** a campaign is being played (its state is saved) */
	static boolean started;
	/** the campaign map shows its tutorial pages this time; they were seen */
	static boolean tutorial;
	static boolean tutorialSeen;

	// ----- the running city -----
	/** game clock in ms (advances 50 a tick while a level runs) */
	public static int clock;
	public static int day;
	/** mood 0..100 */
	public static int mood = 50;
	/** food: 0 plenty, 1 short, 2 none */
	public static int foodShortage;
	/** a good is at the storage limit */
	public static boolean storageFull;
	public static int softKeyState;
	/** building allowed */
	public static boolean enabled;
	/** map overlay: 0 none, 1 plain, 3 construction progress */
	public static int overlayMode;
	public static int hintLevel = 1;
	/** school: experience and level */
	public static int experience;
	public static int level;
	/** storage capacity: the bars' maximum */
	public static int storageCapacity;
	/** slotGrid entries equal to it are listed by MapScreen.fillPanel: the school level just reached */
	public static int emptyCode = -2;
	/** stock per type */
	public static int[] stock = new int[TYPES];
	/** per type: cell sprite, icon image, bar fill image, centring sprite */
	public static int[] cellSprites = new int[TYPES];
	public static int[] iconImages = new int[TYPES];
	public static int[] typeColors = new int[TYPES];
	public static int[] spriteIds = new int[TYPES];
	/** the level running (0..15 regions, -1 custom, -2 tutorial) and its goal in residents */
	public static int levelIndex = -3;
	static int goal;
	/** 0 running, 1 goal reached */
	public static int result;
	/** the window telling the goal was reached */
	static MapScreen resultWindow;
	/** the finished market, or null */
	static Hero market;
	static int ticks;
	static Random random = new Random();

	// ----- the campaign -----
	public static byte moves;
	public static byte tokens;
	public static byte[] levels = new byte[REGIONS];
	/** regions owned (their level was won) */
	public static boolean[] unlocked = new boolean[REGIONS];
	public static boolean[] levelFlags = unlocked;
	public static byte[] choices = new byte[REGIONS];
	/** event bonus per region, -1 while not owned */
	public static byte[] counts = new byte[REGIONS];
	public static int gold;

	static
	{
		clearProgress();
		LevelPack.load();
	}

	// ----- cells -----

	/** The cell of a type (given as type bits): type | its count. */
	public static int getEntry(int type)
	{
		// The count comes from the type bits: getEntry(MOOD << 16) with mood 60 gives 0x10003C.
		return getTypeBits(type) | count(type >>> 16);
	}

	static int count(int t)
	{
		switch (t)
		{
			case EXPERIENCE:
				return experience;
			case STORAGE:
				return 0;
			case MOOD:
				return mood;
			// WORKERS counts the idle residents; RESIDENTS counts all of them.
			case WORKERS:
				return Inventory.idle.size();
			case RESIDENTS:
				return Inventory.units.size();
			default:
				return stock[t];
		}
	}

	public static int getValue(int cell)
	{
		return cell & 0xffff;
	}

	public static int getTypeBits(int cell)
	{
		return cell & 0xffff0000;
	}

	/** Units the market sells down to the kept stock. */
	public static int getLowDelta(int cell)
	{
		int t = cell >>> 16;
		// A negative kept amount means the type is not traded. Stock 30 with 20 kept gives 10 to
		// sell.
		return Bank.amounts[t] >= 0 ? Math.max(0, stock[t] - Bank.amounts[t]) : 0;
	}

	/** Units the market buys up to the kept stock. */
	public static int getHighDelta(int cell)
	{
		int t = cell >>> 16;
		// Stock 5 with 20 kept gives 15 to buy.
		return Bank.amounts[t] >= 0 ? Math.max(0, Bank.amounts[t] - stock[t]) : 0;
	}

	/** The stock after today's trade, 0 when nothing is traded. */
	public static int getBonus(int cell)
	{
		int t = cell >>> 16;
		int n = Bank.trade(t);
		return n == 0 ? 0 : stock[t] - n;
	}

	/** 0 for a cell, 1 for the empty entry -1 that ends an icon row. */
	public static int slotStatus(int cell)
	{
		return cell == -1 ? 1 : 0;
	}

	/** Adds goods (stored goods up to the storage capacity). */
	static void add(int t, int n)
	{
		stock[t] += n;
		// Only stored goods are capped; gold, experience and the other counters are not. With a
		// capacity of 0, every stored good is cut to 0.
		if (t < GOODS && stock[t] > storageCapacity)
		{
			stock[t] = storageCapacity;
		}
	}

	/** Takes up to n goods; returns how many. */
	static int take(int t, int n)
	{
		// Never takes more than the stock, so for n >= 0 the stock stays at 0 or above.
		n = Math.min(n, stock[t]);
		stock[t] -= n;
		return n;
	}

	/** School work: experience, and the next level at its threshold (new buildings are listed). */
	static void learn(int n)
	{
		experience += n;
		// Rises one level per call and carries the surplus: threshold 100 with experience 130
		// gives the next level and 30.
		if (level < LevelPack.levelThresholds.length && experience >= LevelPack.levelThresholds[level])
		{
			experience -= LevelPack.levelThresholds[level];
			level++;
			emptyCode = level;
			MapScreen w = window(353, Hero.townHall);
			w.fillPanel();
		}
	}

	// ----- map screen actions -----

	/** A market is running: the goods action opens the trade list. */
	public static boolean isWide()
	{
		return market != null;
	}

	/** Clears the map overlay. */
	public static void clearBoard()
	{
		overlayMode = 0;
	}

	/** Opens the in-game menu. */
	public static void showMenu()
	{
		HG.handleCommand(51, 0);
	}

	/** Queues a message window anchored at a building (a notice until it is shown). */
	static MapScreen window(int text, Animator at)
	{
		Hashtable subs = new Hashtable(1);
		// Every message may use the goal as its count.
		subs.put("count", String.valueOf(goal));
		MapScreen w = new MapScreen();
		w.showMessage(Device.format(Device.text(text), subs), 1, 0, 17, Device.color(25), Device.color(25));
		w.setAnchorFrom(at);
		MapScreen.pushScreen(w);
		// The window stays in notices until it is shown; isLevelOver waits on that.
		Inventory.notices.addElement(w);
		return w;
	}

	// ----- levels -----

	/**
	 * Loads level n (0..15 campaign regions, -1 custom game from GameSession's settings) into Board.current,
	 * or the saved city of that game when there is one (not after setMode(RESTART)). Call after MapScreen.reset().
	 */
	public static void loadLevel(int n)
	{
		LevelPack.load();
		// RESTART is read before mode is overwritten, so it applies to this one load only.
		boolean fresh = mode == RESTART;
		mode = n >= 0 ? CAMPAIGN : CUSTOM;
		reset();
		levelIndex = n;
		// The record follows the mode just set: 2 for a campaign level, 3 for the custom game.
		int rec = cityRecord();
		if (!fresh && Device.saveExists(rec))
		{
			// readCity returns -3 on a failed read, which matches no level.
			if (readCity(rec) == n)
			{
				return;
			}
			// the saved city is another level's: start over from an empty state
			reset();
			// reset set levelIndex back to -3.
			levelIndex = n;
		}
		// The custom game uses one of the levels 100 to 102, picked at random.
		Object[] data = LevelPack.level(n == -1 ? 100 + random.nextInt(3) : n);
		int[] head = (int[]) data[0];
		String[] rows = (String[]) data[1];
		Board b = new Board(head[1], head[2]);
		Board.current = b;
		goal = head[3];
		// Pairs of type and amount. head holds width, height and goal, then gold, food, wood and
		// stone.
		int[] start = { GOLD, head[4], FOOD, head[5], WOOD, head[6], STONE, head[7] };
		Hero hall = new Hero(0, 0);
		for (int y = 0; y < b.height; y++)
		{
			for (int x = 0; x < b.width; x++)
			{
				// Short rows are padded with '.', which becomes grass.
				char c = x < rows[y].length() ? rows[y].charAt(x) : '.';
				// 'f' is bare forest; 'T' is forest with a tree.
				b.tiles[x][y] = new Tile(c == '~' ? Tile.WATER : c == '^' ? Tile.ROCK : c == 'f' || c == 'T' ? Tile.FOREST : Tile.GRASS);
				if (c == 'T')
				{
					b.put(new MapObject(MapObject.TREE, 40, null), x, y);
				}
				else if (c == 'b')
				{
					b.put(new MapObject(MapObject.BUSH, 10, null), x, y);
				}
				else if (c == 'g')
				{
					b.put(new MapObject(MapObject.GATE, 0, null), x, y);
				}
				else if (c == 'H')
				{
					// The hall only takes its cell here. It is built after the loop, once every
					// tile exists.
					hall.setCell(x, y);
				}
				else if (c == 'h')
				{
					Hero house = new Hero(3, 0);
					house.build(b, x, y);
				}
			}
		}
		hall.build(b, hall.col, hall.row);
		Hero.townHall = hall;
		// Custom settings apply only with a running session. A first setting of 2 adds 50 gold.
		if (n == -1 && session != null)
		{
			start[1] += 25 * GameSession.customSettingFirst;
			start[3] += 10 * GameSession.customSettingSecond;
			start[5] += 10 * GameSession.customSettingSecond;
			goal += 5 * GameSession.customSettingThird;
		}
		// updateCity must come before the start goods. add caps stored goods at storageCapacity,
		// which stays 0 until the hall and storehouses are counted.
		updateCity();
		for (int i = 0; i < start.length; i += 2)
		{
			add(start[i], start[i + 1]);
		}
		// what the campaign brings: its gold, more goods for the region's level, each owned region its variant's goods
		// and 5 gold for each of its event bonuses
		if (n >= 0)
		{
			// With region level 2 and campaign gold 30, this adds 50 gold, 20 food and 20 wood.
			add(GOLD, gold + 10 * levels[n]);
			add(FOOD, 10 * levels[n]);
			add(WOOD, 10 * levels[n]);
		}
		for (int r = 0; n >= 0 && r < REGIONS; r++)
		{
			// choices is -1 while a region is not owned. The type bits are taken modulo TYPES so
			// they always index stock.
			if (unlocked[r] && choices[r] >= 0 && choices[r] < LevelPack.slots[r].length)
			{
				int c = LevelPack.slots[r][choices[r]];
				add((c >>> 16) % TYPES, c & 0xffff);
				add(GOLD, 5 * Math.max(0, counts[r]));
			}
		}
		// the first residents move in
		for (int i = 0; i < Hero.allHeroes.size(); i++)
		{
			Hero h = (Hero) Hero.allHeroes.elementAt(i);
			if (h.kind == 3)
			{
				// Each starting house gets its first residents once.
				Inventory.grow(h);
			}
		}
		window(356, hall);
	}

	/** Empties the running city (a new game or level starts). After an event on the campaign map the campaign is saved. */
	public static void reset()
	{
		// Every building is released before the lists are emptied.
		for (int i = Hero.allHeroes.size() - 1; i >= 0; i--)
		{
			((Hero) Hero.allHeroes.elementAt(i)).release();
		}
		Hero.allHeroes.removeAllElements();
		Hero.underConstruction.removeAllElements();
		Hero.storehouses.removeAllElements();
		Hero.townHall = null;
		MapObject.allUnits.removeAllElements();
		FrameSequencer.unregisterAll();
		PathCache.reset();
		Inventory.reset();
		Bank.reset();
		Board.current = null;
		for (int i = 0; i < TYPES; i++)
		{
			stock[i] = 0;
		}
		day = 0;
		clock = 0;
		ticks = 0;
		mood = 50;
		foodShortage = 0;
		storageFull = false;
		experience = 0;
		level = 0;
		emptyCode = -2;
		result = 0;
		resultWindow = null;
		market = null;
		enabled = false;
		levelIndex = -3;
		// loadLevel sets mode before calling reset, so starting a campaign level saves the
		// campaign here too.
		if (started && mode == CAMPAIGN)
		{
			saveCampaign();
		}
		// The lists are created on the first reset, then refilled with the goods types at count 0.
		if (MapScreen.infoList == null)
		{
			MapScreen.infoList = new IntList();
			MapScreen.itemList = new IntList();
		}
		MapScreen.infoList.clear();
		MapScreen.itemList.clear();
		for (int t = 0; t < GOODS; t++)
		{
			MapScreen.infoList.add(t << 16);
			MapScreen.itemList.add(t << 16);
		}
	}

	/** Sets the game mode: 1 campaign, 2 custom game, 3 restart the level (its saved city is not read). */
	public static void setMode(int m)
	{
		mode = m;
	}

	/** Recomputes what follows from the buildings: storage, market, lists, building allowed. */
	static void updateCity()
	{
		storageCapacity = 0;
		market = null;
		for (int i = 0; i < Hero.allHeroes.size(); i++)
		{
			Hero h = (Hero) Hero.allHeroes.elementAt(i);
			// The hall and storehouses add storage once finished. They keep their built level's
			// capacity while an upgrade is under way.
			if (h.kind <= 1 && (h.isFinished() || h.builtLevel < h.level))
			{
				storageCapacity += LevelPack.getCapacity(h.kind, h.builtLevel);
			}
			if (h.kind == 11 && h.isFinished())
			{
				market = h;
			}
		}
		Bank.maxAmount = storageCapacity;
		enabled = Hero.townHall != null;
	}

	/** One tick (50 ms) of the running level: clock, animations, and a day every 100 ticks. */
	public static void tick()
	{
		if (Board.current == null)
		{
			return;
		}
		clock += 50;
		FrameSequencer.tickAll();
		PathCache.evictStale();
		// ticks restarts at 0 on reset; 100 ticks are 5000 ms of clock.
		if (++ticks % DAY_TICKS == 0)
		{
			nextDay();
		}
	}

	/** A day: construction and production, food, trade, mood, damage and repair, the goal. */
	static void nextDay()
	{
		day++;
		// This runs before work so production sees today's storage. It runs again after, because
		// work may finish a storehouse or the market.
		updateCity();
		for (int i = 0; i < Hero.allHeroes.size(); i++)
		{
			((Hero) Hero.allHeroes.elementAt(i)).work();
		}
		updateCity();
		Bank.day();
		// Half the idle residents forage: 7 idle bring at most 3 food.
		forage(Inventory.idle.size() / 2);
		int residents = Inventory.units.size();
		// Need is half the residents, rounded up: 5 residents need 3. Grain is eaten first, then
		// bread, then livestock.
		int need = (residents + 1) / 2;
		int eaten = take(FOOD, need);
		eaten += take(BREAD, need - eaten);
		eaten += take(LIVESTOCK, need - eaten);
		int food = stock[FOOD] + stock[BREAD] + stock[LIVESTOCK];
		// With need 3, 15 or more left counts as plenty, 3 to 14 as short, and below 3 as none.
		// With no residents it is always plenty.
		foodShortage = food >= need * 5 ? 0 : food >= need ? 1 : 2;
		// The hunger warning shows only on every fifth day.
		if (eaten < need && foodShortage == 2 && day % 5 == 0)
		{
			window(355, Hero.townHall);
		}
		// Fed people add 10 and hunger takes 30. More than half of the residents idle costs
		// another 10, so fed with 8 of 10 idle gives 50.
		int target = 50 + (eaten < need ? -30 : 10) - (Inventory.idle.size() * 2 > residents ? 10 : 0);
		storageFull = false;
		for (int i = 0; i < Hero.allHeroes.size(); i++)
		{
			Hero h = (Hero) Hero.allHeroes.elementAt(i);
			if (h.kind == 2 && h.isFinished())
			{
				// Each finished kind 2 building adds 10 per level, counted from 1: level 1 adds
				// 20.
				target += 10 * (h.level + 1);
			}
			// state goes to 0 before spend, so a kit that empties on this repair is dropped.
			if (h.state != 0 && h.repairKit != null && h.repairKit.getBottomRating() > 0)
			{
				h.state = 0;
				h.repairKit.spend();
				Inventory.damaged.removeElement(h);
			}
		}
		target = Math.max(0, Math.min(100, target));
		// Mood moves at most 5 a day: mood 50 with target 80 gives 55.
		mood += Math.max(-5, Math.min(5, target - mood));
		for (int t = 0; t < GOODS; t++)
		{
			// Storage is never full while there is no storage.
			storageFull |= storageCapacity > 0 && stock[t] >= storageCapacity;
		}
		// Below mood 30, a building is hit on 1 day in 10. Element 0 of allHeroes is never picked.
		if (mood < 30 && Hero.allHeroes.size() > 1 && random.nextInt(10) == 0)
		{
			damage((Hero) Hero.allHeroes.elementAt(1 + random.nextInt(Hero.allHeroes.size() - 1)));
		}
		// residents was counted before today's food. Setting result stops a second win.
		if (result == 0 && residents >= goal)
		{
			won();
		}
		// Autosaves every sixth day.
		if (day % 6 == 0)
		{
			save();
		}
	}

	/** Idle residents pick n food from the berry bushes. */
	static void forage(int n)
	{
		// Stops as soon as n food has been picked.
		for (int i = MapObject.allUnits.size() - 1; i >= 0 && n > 0; i--)
		{
			MapObject o = (MapObject) MapObject.allUnits.elementAt(i);
			if (o.kind == MapObject.BUSH)
			{
				int got = o.take(n);
				add(FOOD, got);
				n -= got;
			}
		}
	}

	/** A building is damaged, unless its kit pays a repair at once. */
	static void damage(Hero h)
	{
		// The kit is spent only after the other checks pass, so it is never used on the hall, on a
		// damaged building or on an unfinished one. A kit holding a pair spares the building.
		if (h.kind == 0 || h.state != 0 || !h.isFinished() || h.repairKit != null && h.repairKit.spend())
		{
			return;
		}
		h.state = 1;
		Inventory.damaged.addElement(h);
		window(352, h);
	}

	/** The goal of the level is reached: the region is owned, a new campaign turn starts. */
	static void won()
	{
		result = 1;
		resultWindow = window(357, Hero.townHall);
		int n = levelIndex;
		if (mode == CAMPAIGN && n >= 0)
		{
			// Only the first win of a region sets its variant and bonus to 0. Every win adds a
			// token, 2 moves and 10 gold.
			if (!unlocked[n])
			{
				unlocked[n] = true;
				choices[n] = 0;
				counts[n] = 0;
			}
			tokens++;
			moves += 2;
			gold += 10;
			MapScreen.eventDone = false;
			saveCampaign();
		}
		// A won city is not resumed, and save stops writing it once result is set.
		Device.deleteRecord(cityRecord());
	}

	/** The goal was reached and its message window has been closed. */
	public static boolean isLevelOver()
	{
		return result != 0 && !Inventory.notices.contains(resultWindow);
	}

	/** Draws the visible part of the map (under MapScreen.paint). */
	public static void paintMap(Graphics g)
	{
		if (Board.current != null)
		{
			// One extra cell on each side draws the cells cut by the screen edge.
			Board.current.paint(g, MapScreen.firstVisibleCol - 1, MapScreen.firstVisibleRow - 1, MapScreen.lastVisibleCol + 1, MapScreen.lastVisibleRow + 1);
		}
	}

	// ----- campaign -----

	/** A new campaign in memory: nothing owned, one move. */
	public static void clearProgress()
	{
		for (int i = 0; i < REGIONS; i++)
		{
			levels[i] = 0;
			unlocked[i] = false;
			// -1 marks a region not owned; loadLevel skips it.
			choices[i] = -1;
			counts[i] = -1;
		}
		moves = 1;
		tokens = 0;
		gold = 0;
		started = false;
		tutorialSeen = false;
	}

	/** The campaign map opens: its tutorial the first time, its story step, whether this turn's event is done. */
	public static void enterCampaign()
	{
		mode = CAMPAIGN;
		started = true;
		// The tutorial shows only on the first entry; tutorialSeen is saved with the campaign.
		tutorial = !tutorialSeen;
		tutorialSeen = true;
		int owned = 0;
		for (int i = 0; i < REGIONS; i++)
		{
			owned += unlocked[i] ? 1 : 0;
		}
		// The story step is the number of regions owned.
		MapScreen.storyStep = owned;
		saveCampaign();
	}

	/** Continue the saved campaign: reads record 1 (its city in progress, record 2, is read when its level starts). */
	public static void resume()
	{
		loadCampaign();
	}

	/** Writes the campaign to record 1. */
	public static void saveCampaign()
	{
		try
		{
			// Record 1 layout, read back in the same order by loadCampaign: moves, tokens, gold,
			// eventDone, tutorialSeen, then four fields per region.
			DataOutputStream out = Device.openSaveOutput(1);
			out.writeByte(moves);
			out.writeByte(tokens);
			out.writeInt(gold);
			out.writeBoolean(MapScreen.eventDone);
			out.writeBoolean(tutorialSeen);
			for (int i = 0; i < REGIONS; i++)
			{
				out.writeByte(levels[i]);
				out.writeBoolean(unlocked[i]);
				out.writeByte(choices[i]);
				out.writeByte(counts[i]);
			}
			Device.closeSaveOutput();
		}
		catch (Exception e)
		{
		}
	}

	/** Reads the campaign of record 1; false when there is none. */
	public static boolean loadCampaign()
	{
		// Cleared first, so a campaign with no record starts new.
		clearProgress();
		if (!Device.saveExists(1))
		{
			return false;
		}
		try
		{
			DataInputStream in = Device.openSaveInput(1);
			moves = in.readByte();
			tokens = in.readByte();
			gold = in.readInt();
			MapScreen.eventDone = in.readBoolean();
			tutorialSeen = in.readBoolean();
			for (int i = 0; i < REGIONS; i++)
			{
				levels[i] = in.readByte();
				unlocked[i] = in.readBoolean();
				choices[i] = in.readByte();
				counts[i] = in.readByte();
			}
			in.close();
			// started is set only after a complete read.
			started = true;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Saves the game: the campaign (record 1) and the running city (record 2 campaign, 3 custom). */
	public static void save()
	{
		if (started && mode == CAMPAIGN)
		{
			saveCampaign();
		}
		// No city is written once the goal is reached.
		if (Board.current != null && result == 0)
		{
			writeCity(cityRecord());
		}
	}

	/** The record of the running city: 2 campaign, 3 custom game. */
	static int cityRecord()
	{
		return mode == CAMPAIGN ? 2 : 3;
	}

	/** Writes the city: header, terrain, ownerless objects, buildings with their parts. */
	static void writeCity(int rec)
	{
		try
		{
			DataOutputStream out = Device.openSaveOutput(rec);
			Board b = Board.current;
			// The field order must match readCity exactly.
			out.writeInt(levelIndex);
			out.writeInt(goal);
			out.writeInt(day);
			out.writeInt(mood);
			out.writeInt(experience);
			out.writeInt(level);
			for (int t = 0; t < TYPES; t++)
			{
				out.writeInt(stock[t]);
				out.writeInt(Bank.amounts[t]);
			}
			// RETURNED entries are saved only as counts; readCity gives them back again.
			out.writeInt(returned(Inventory.herbs));
			out.writeInt(returned(Inventory.elixirs));
			// Sizes are written as bytes and read signed, so each is at most 127.
			out.writeByte(b.width);
			out.writeByte(b.height);
			for (int x = 0; x < b.width; x++)
			{
				for (int y = 0; y < b.height; y++)
				{
					out.writeByte(b.tiles[x][y].type);
				}
			}
			for (int i = 0; i < MapObject.allUnits.size(); i++)
			{
				MapObject o = (MapObject) MapObject.allUnits.elementAt(i);
				// Only ownerless objects are written here; buildings write their own base and
				// parts. A -1 byte ends the list.
				if (o.owner == null)
				{
					out.writeByte(o.kind);
					out.writeByte(o.col);
					out.writeByte(o.row);
					out.writeShort(o.count);
				}
			}
			out.writeByte(-1);
			out.writeShort(Hero.allHeroes.size());
			for (int i = 0; i < Hero.allHeroes.size(); i++)
			{
				Hero h = (Hero) Hero.allHeroes.elementAt(i);
				// Writes 13 shorts, as readCity reads them. A herbs value of -1 means no kit.
				int[] v = { h.kind, h.level, h.builtLevel, h.state, h.col, h.row, h.capacity, h.used, h.first, h.second, h.extra,
						h.repairKit != null ? h.repairKit.herbs : -1, h.repairKit != null ? h.repairKit.elixirs : 0 };
				for (int j = 0; j < v.length; j++)
				{
					out.writeShort(v[j]);
				}
				out.writeByte(h.requirements.length);
				for (int j = 0; j < h.requirements.length; j++)
				{
					out.writeInt(h.requirements[j]);
				}
				out.writeByte(h.parts.size());
				for (int j = 0; j < h.parts.size(); j++)
				{
					MapObject p = (MapObject) h.parts.elementAt(j);
					out.writeByte(p.kind);
					out.writeByte(p.col);
					out.writeByte(p.row);
				}
			}
			Device.closeSaveOutput();
		}
		catch (Exception e)
		{
		}
	}

	/** Items in a list that came back from repair kits. */
	static int returned(java.util.Vector list)
	{
		int n = 0;
		for (int i = 0; i < list.size(); i++)
		{
			n += list.elementAt(i) == Inventory.RETURNED ? 1 : 0;
		}
		return n;
	}

	/** Reads a saved city into Board.current; returns its level, or -3 when it cannot be read. */
	static int readCity(int rec)
	{
		try
		{
			DataInputStream in = Device.openSaveInput(rec);
			levelIndex = in.readInt();
			goal = in.readInt();
			day = in.readInt();
			mood = in.readInt();
			experience = in.readInt();
			level = in.readInt();
			for (int t = 0; t < TYPES; t++)
			{
				stock[t] = in.readInt();
				Bank.amounts[t] = in.readInt();
			}
			int herbs = in.readInt();
			int elixirs = in.readInt();
			Board b = new Board(in.readByte(), in.readByte());
			Board.current = b;
			for (int x = 0; x < b.width; x++)
			{
				for (int y = 0; y < b.height; y++)
				{
					b.tiles[x][y] = new Tile(in.readByte());
				}
			}
			int kind;
			// A signed -1 kind ends the ownerless objects.
			while ((kind = in.readByte()) != -1)
			{
				int x = in.readByte();
				int y = in.readByte();
				b.put(new MapObject(kind, in.readShort(), null), x, y);
			}
			for (int i = in.readShort(); i > 0; i--)
			{
				int[] v = new int[13];
				for (int j = 0; j < v.length; j++)
				{
					v[j] = in.readShort();
				}
				// The constructor sets builtLevel to level; the saved value replaces it.
				Hero h = new Hero(v[0], v[1]);
				h.builtLevel = v[2];
				h.state = v[3];
				h.setCell(v[4], v[5]);
				h.base = new MapObject(h.kind, 0, h);
				b.put(h.base, h.col, h.row);
				Hero.allHeroes.addElement(h);
				h.capacity = v[6];
				h.used = v[7];
				h.extra = v[10];
				// A kit exists only when herbs was saved as 0 or more.
				if (v[11] >= 0)
				{
					h.repairKit = new Equipment(h);
					h.repairKit.herbs = v[11];
					h.repairKit.elixirs = v[12];
				}
				h.requirements = new int[in.readByte()];
				for (int j = 0; j < h.requirements.length; j++)
				{
					h.requirements[j] = in.readInt();
				}
				for (int j = in.readByte(); j > 0; j--)
				{
					// The part kind is read unsigned; its cell is read signed.
					MapObject p = new MapObject(in.readUnsignedByte(), 0, h);
					p.setCell(in.readByte(), in.readByte());
					h.addPart(p);
				}
				if (h.kind == 0)
				{
					Hero.townHall = h;
				}
				// finish rebuilds the storehouse list and house places. Unfinished buildings go
				// back under construction.
				if (h.isFinished())
				{
					h.finish();
				}
				else if (!Hero.underConstruction.contains(h))
				{
					Hero.underConstruction.addElement(h);
				}
				if (h.kind == 3)
				{
					// Each resident returns both as a unit and as idle; workers are hired from
					// them below.
					for (int j = 0; j < v[8]; j++)
					{
						h.first++;
						Inventory.units.addElement(h);
						Inventory.idle.addElement(h);
					}
				}
				else
				{
					// Worker counts wait in targets until every house's residents are back, and
					// are hired below.
					h.targets[0].col = v[8];
					h.targets[0].row = v[9];
				}
				if (h.state != 0)
				{
					Inventory.damaged.addElement(h);
				}
				// Adds one list entry per stored herb or elixir.
				for (int j = 0; j < (h.kind == 13 || h.kind == 14 ? h.extra : 0); j++)
				{
					(h.kind == 13 ? Inventory.herbs : Inventory.elixirs).addElement(h);
				}
			}
			in.close();
			// the workers go back to their places (kept in targets while reading)
			for (int i = 0; i < Hero.allHeroes.size(); i++)
			{
				Hero h = (Hero) Hero.allHeroes.elementAt(i);
				if (h.kind != 3)
				{
					// Hiring stops when no idle resident is left, and product 1 is refilled to its
					// saved count first. Saved counts of 2 and 1 give 2 and 1 again.
					for (int j = h.targets[0].col + h.targets[0].row; j > 0 && Inventory.hire(h); j--)
					{
						if (h.first < h.targets[0].col)
						{
							h.first++;
						}
						else
						{
							h.second++;
						}
					}
					h.targets[0].col = -1;
					h.targets[0].row = -1;
				}
			}
			// Reset before the saved returned items are given back.
			Inventory.RETURNED.extra = 0;
			while (herbs-- > 0)
			{
				Inventory.giveBack(Inventory.herbs);
			}
			while (elixirs-- > 0)
			{
				Inventory.giveBack(Inventory.elixirs);
			}
			// Storage, market and building allowed follow from the restored buildings.
			updateCity();
			return levelIndex;
		}
		catch (Exception e)
		{
			// -3 matches no level, so loadLevel starts the level afresh.
			return -3;
		}
	}
}
