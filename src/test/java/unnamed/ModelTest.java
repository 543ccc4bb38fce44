/*
 * Exercises the city model against MicroEmulator's default device. A class-level setup loads
 * assets, resources, tables and fonts once, and a per-test setup restores a freshly loaded level
 * 0. Helpers build grass boards with a town hall, place finished buildings and add idle residents.
 * Tests then drive ticks, days, worker options, trade and saves through the static state of
 * GameState, Inventory, Board and Hero, and check the resulting numbers. Because that state is
 * shared and static, every test relies on the @Before reset having run first.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The city and campaign model: costs, placement, workers, trade, the day, saves, paths. */
public class ModelTest
{
	/**
	 * Midp.init comes first so the emulated device exists before any Device call loads assets or
	 * builds tables and fonts.
	 */
	@BeforeClass
	public static void emulator() throws Exception
	{
		Midp.init();
		Device.loadAssets();
		Device.loadResource("/gt");
		Device.loadResource("/c");
		Device.loadResource("/f");
		Device.initTables();
		Device.initFonts();
	}

	@Before
	public void level()
	{
		// Records left by an earlier test's saves would otherwise still be present when level 0
		// loads, so they are deleted before clearing progress and reloading.
		Device.deleteRecord(1);
		Device.deleteRecord(2);
		Device.deleteRecord(3);
		GameState.clearProgress();
		MapScreen.reset();
		GameState.loadLevel(0);
	}

	/** A flat board of grass, with a town hall at (2,2) and nothing else. */
	static Board flat(int w, int h)
	{
		GameState.reset();
		Board b = new Board(w, h);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				b.tiles[x][y] = new Tile(Tile.GRASS);
		// Board.current is set before the hall is built because the built helper and other tests
		// place pieces on Board.current.
		Board.current = b;
		Hero hall = new Hero(0, 0);
		hall.build(b, 2, 2);
		// Registering the hall as Hero.townHall gives the path and slot tests a fixed start cell
		// at (2,2).
		Hero.townHall = hall;
		GameState.updateCity();
		return b;
	}

	static void days(int n)
	{
		// One day is DAY_TICKS calls to tick. The day test expects the clock at DAY_TICKS * 50
		// after one day, which is 50 per tick.
		for (int i = 0; i < n * GameState.DAY_TICKS; i++)
			GameState.tick();
	}

	/** Places a finished building of a kind at a cell. */
	static Hero built(int kind, int level, int x, int y)
	{
		Hero h = new Hero(kind, level);
		h.build(Board.current, x, y);
		GameState.updateCity();
		return h;
	}

	/** Gives a house with n idle residents. */
	static void people(int n, int x, int y)
	{
		// Kind 3 at grade 2 serves as the house. Each resident increments house.first and adds the
		// same house object once to units and once to idle, so n residents mean n entries of one
		// house.
		Hero house = built(3, 2, x, y);
		for (int i = 0; i < n; i++)
		{
			house.first++;
			Inventory.units.addElement(house);
			Inventory.idle.addElement(house);
		}
	}

	@Test
	public void loadedLevelHasHallHouseGoodsAndLists()
	{
		assertNotNull(Board.current);
		assertEquals(0, Hero.townHall.kind);
		assertTrue(Hero.townHall.isFinished());
		assertEquals(60, GameState.storageCapacity);
		assertEquals(20, GameState.stock[GameState.FOOD]);
		assertEquals(1, Inventory.units.size());
		assertEquals(GameState.GOODS, MapScreen.infoList.size);
		// Entries pack a good index in the upper 16 bits and an amount in the lower 16, so 1 << 16
		// is wood with amount 0.
		assertEquals(1 << 16, MapScreen.itemList.get(1));
		assertEquals(1, Inventory.notices.size());
		assertTrue(GameState.enabled);
		assertFalse(GameState.isWide());
	}

	@Test
	public void costsAddUpForGradesAndAffordabilityFollowsStock()
	{
		int[] c = LevelPack.buildCost(5, 1);
		assertEquals(2, c.length);
		// Read with that packing, the two cost entries are 14 wood and 4 stone.
		assertEquals(1 << 16 | 14, c[0]);
		assertEquals(2 << 16 | 4, c[1]);
		// With stone held at 4, the affordability result turns on wood alone: false at 7, true at
		// 8.
		GameState.stock[GameState.WOOD] = 7;
		GameState.stock[GameState.STONE] = 4;
		assertFalse(LevelPack.isAffordable(5, 1));
		GameState.stock[GameState.WOOD] = 8;
		assertTrue(LevelPack.isAffordable(5, 1));
		// Grade 0 of kind 5 is open at campaign level 0, but grade 1 opens only at level 1; kind 0
		// stays locked at level 0.
		assertTrue(LevelPack.isUnlocked(5, 0));
		assertFalse(LevelPack.isUnlocked(5, 1));
		assertFalse(LevelPack.isUnlocked(0, 0));
		GameState.level = 1;
		assertTrue(LevelPack.isUnlocked(5, 1));
	}

	@Test
	public void placementNeedsFreeReachableGround()
	{
		Board b = flat(8, 8);
		b.tiles[5][5] = new Tile(Tile.WATER);
		for (int y = 0; y < 8; y++)
			b.tiles[6][y] = new Tile(Tile.ROCK);
		b.put(new MapObject(MapObject.TREE, 40, null), 3, 3);
		// The ghost should be rejected on water (5,5), on the tree (3,3) and on the hall (2,2). It
		// should also be rejected at (7,1), cut off by the rock column at x=6, and at (8,1), which
		// is off the 8-wide board.
		Animator ghost = Hero.createAnimator(4, 0, 0, true);
		assertTrue(ghost.isAt(2, 4));
		assertFalse(ghost.isAt(5, 5));
		assertFalse(ghost.isAt(3, 3));
		assertFalse(ghost.isAt(2, 2));
		assertFalse(ghost.isAt(7, 1));
		assertFalse(ghost.isAt(8, 1));
	}

	@Test
	public void farmIsPlacedWithItsPartsAndBuiltFromDeliveredMaterials()
	{
		flat(10, 10);
		people(4, 8, 8);
		GameState.stock[GameState.WOOD] = 10;
		Hero farm = (Hero) Hero.createAnimator(5, 0, 0, true);
		farm.setCell(4, 4);
		// Confirming at (4,4) succeeds and leaves two part slots to fill; the pen confirms, the
		// field does not, and the second farm confirm closes placement and starts construction.
		assertTrue(farm.confirm());
		int[] slots = farm.getSlots();
		assertEquals(2, slots.length);
		Animator part = farm.getAnimator(MapObject.PEN);
		assertTrue(part.isAt(part.getX(), part.getY()));
		assertFalse(part.isAt(7, 7));
		assertTrue(part.confirm());
		part = farm.getAnimator(MapObject.FIELD);
		assertFalse(part.confirm());
		assertFalse(farm.confirm());
		assertEquals(0, farm.getSlots().length);
		assertTrue(Hero.underConstruction.contains(farm));
		assertFalse(farm.isFinished());
		GameState.nextDay();
		// After the first day 6 of the 10 wood have gone into the site, the first requirement is
		// marked -1 and used reads 3; the second day finishes the farm.
		assertEquals(4, GameState.stock[GameState.WOOD]);
		assertEquals(-1, farm.requirements[0]);
		assertEquals(3, farm.used);
		GameState.nextDay();
		assertTrue(farm.isFinished());
		assertFalse(Hero.underConstruction.contains(farm));
		assertEquals(1, farm.getPrimaryCount());
		assertEquals(1, farm.getSecondaryCount());
	}

	@Test
	public void workersComeFromIdleResidentsWithinLimits()
	{
		flat(10, 10);
		Hero cutter = built(4, 0, 4, 4);
		cutter.nextOption();
		// With no residents yet, nextOption can assign no worker.
		assertEquals(0, cutter.getPoints());
		people(3, 8, 8);
		for (int i = 0; i < 5; i++)
		{
			cutter.nextOption();
			cutter.refresh();
		}
		// Five requests are capped at getMaxPoints, which is 2, so 2 of the 3 residents move from
		// idle to employed.
		assertEquals(2, cutter.getPoints());
		assertEquals(2, cutter.getMaxPoints());
		assertEquals(1, Inventory.idle.size());
		assertEquals(2, Inventory.employed.size());
		cutter.prevOption();
		assertEquals(1, cutter.getPoints());
		assertEquals(2, Inventory.idle.size());
		// After commit the cutter holds no workers, and all 3 residents are idle again without any
		// being lost from units.
		cutter.commit();
		assertEquals(0, cutter.getPoints());
		assertEquals(3, Inventory.idle.size());
		assertEquals(3, Inventory.units.size());
	}

	@Test
	public void splitKeepsTheSumAndEachShareWithinItsLimit()
	{
		flat(10, 10);
		people(6, 8, 8);
		Hero smithy = built(7, 1, 4, 4);
		for (int i = 0; i < 3; i++)
			smithy.nextOption();
		assertEquals(3, smithy.getFirstValue());
		// Three workers are split 1 and 2. Requests that break the sum of 3, such as (2,2), or
		// that go negative, such as (-1,4), leave the checked share unchanged.
		smithy.moveTo(1, 2);
		assertEquals(1, smithy.getFirstValue());
		assertEquals(2, smithy.getSecondValue());
		smithy.moveTo(2, 2);
		assertEquals(1, smithy.getFirstValue());
		smithy.moveTo(-1, 4);
		assertEquals(2, smithy.getSecondValue());
		Hero farm = built(5, 1, 2, 6);
		MapObject field = new MapObject(MapObject.FIELD, 0, farm);
		field.setCell(3, 6);
		farm.addPart(field);
		// With one hand-added field, four requests stop at the limit of 2. The capacity is 0, so
		// both workers land in the first share and none in the second.
		for (int i = 0; i < 4; i++)
			farm.nextOption();
		assertEquals(2, farm.getLimit());
		assertEquals(0, farm.getCapacity());
		assertEquals(2, farm.getFirstValue());
		assertEquals(0, farm.getSecondValue());
	}

	@Test
	public void upgradeAndItsCancelReturnTheMaterials()
	{
		flat(10, 10);
		Hero store = built(1, 0, 4, 4);
		GameState.level = 1;
		GameState.stock[GameState.WOOD] = 20;
		GameState.stock[GameState.STONE] = 5;
		assertTrue(LevelPack.isAffordable(1, 1));
		// activate returns false yet raises level to 1 while builtLevel stays 0. That already
		// doubles the storage capacity from 60 to 120, and one day takes wood from 20 to 5.
		assertFalse(store.activate());
		assertEquals(1, store.level);
		assertEquals(0, store.builtLevel);
		assertFalse(store.isFinished());
		GameState.updateCity();
		assertEquals(120, GameState.storageCapacity);
		GameState.nextDay();
		assertEquals(5, GameState.stock[GameState.WOOD]);
		// Cancelling drops back to grade 0, counts the store as finished again and restores the
		// stock to 20 wood and 5 stone.
		store.cancel();
		assertEquals(0, store.level);
		assertTrue(store.isFinished());
		assertEquals(20, GameState.stock[GameState.WOOD]);
		assertEquals(5, GameState.stock[GameState.STONE]);
		store.dismiss();
		assertNull(Board.current.objects[4][4]);
		assertFalse(Hero.allHeroes.contains(store));
		assertFalse(Hero.townHall.isEnabled());
		assertTrue(store.isEnabled());
	}

	@Test
	public void tradeAmountsStayWithinBoundsAndTheMarketTradesTowardThem()
	{
		flat(10, 10);
		int wood = 1 << 16;
		GameState.stock[GameState.WOOD] = 30;
		// getAmount(wood) starts at the stock of 30, and increase and decrease each return false
		// at their bounds, maxAmount and 0.
		assertEquals(30, Bank.getAmount(wood));
		assertEquals(0, Bank.trade(GameState.WOOD));
		while (Bank.increase(wood))
		{
		}
		assertEquals(Bank.maxAmount, Bank.getAmount(wood));
		while (Bank.decrease(wood))
		{
		}
		assertEquals(0, Bank.getAmount(wood));
		assertEquals(30, GameState.getLowDelta(GameState.getEntry(wood)));
		assertEquals(0, GameState.getBonus(GameState.getEntry(wood)));
		built(11, 0, 4, 4);
		assertTrue(GameState.isWide());
		// Building kind 11 turns isWide on and raises the wood bonus from 0 to 25.
		assertEquals(25, GameState.getBonus(GameState.getEntry(wood)));
		Bank.day();
		// That day leaves 25 of the 30 wood and 5 gold.
		assertEquals(25, GameState.stock[GameState.WOOD]);
		assertEquals(5, GameState.stock[GameState.GOLD]);
		Bank.amounts[GameState.WOOD] = -1;
		Bank.increase(2 << 16);
		Bank.increase(2 << 16);
		GameState.stock[GameState.GOLD] = 3;
		// With two stone increases and 3 gold, the day leaves 1 stone and no gold.
		Bank.day();
		assertEquals(1, GameState.stock[GameState.STONE]);
		assertEquals(0, GameState.stock[GameState.GOLD]);
	}

	@Test
	public void aDayMakesGoodsFeedsPeopleAndMovesTheMood()
	{
		flat(12, 12);
		people(2, 8, 8);
		Board.current.put(new MapObject(MapObject.TREE, 40, null), 4, 6);
		Hero cutter = built(4, 0, 4, 4);
		cutter.nextOption();
		cutter.nextOption();
		GameState.stock[GameState.FOOD] = 20;
		days(1);
		assertEquals(1, GameState.day);
		// The tree drops from 40 to 36, matching the 4 wood made, and food drops from 20 to 18
		// with no shortage while mood reaches 55.
		assertEquals(GameState.DAY_TICKS * 50, GameState.clock);
		assertEquals(4, GameState.stock[GameState.WOOD]);
		assertEquals(36, ((MapObject) Board.current.objects[4][6]).count);
		assertEquals(18, GameState.stock[GameState.FOOD]);
		assertEquals(55, GameState.mood);
		assertEquals(0, GameState.foodShortage);
		GameState.stock[GameState.FOOD] = 0;
		days(1);
		// A day with no food gives a shortage of 2 and brings the mood from 55 back to 50.
		assertEquals(2, GameState.foodShortage);
		assertEquals(50, GameState.mood);
	}

	@Test
	public void aDamagedBuildingIsRepairedFromItsKit()
	{
		flat(10, 10);
		Hero herbs = built(13, 0, 4, 4);
		Hero elixirs = built(14, 0, 6, 4);
		people(2, 8, 8);
		herbs.nextOption();
		elixirs.nextOption();
		GameState.nextDay();
		assertEquals(1, Inventory.herbs.size());
		assertEquals(1, Inventory.elixirs.size());
		// The cap entry packs good 12 with amount 1.
		assertEquals(12 << 16 | 1, herbs.getCapEntry());
		Hero store = built(1, 0, 2, 6);
		GameState.damage(store);
		assertEquals(1, store.state);
		assertTrue(Inventory.damaged.contains(store));
		store.repairKit = new Equipment(store);
		store.repairKit.addHerb();
		store.repairKit.returnHerb(false);
		store.repairKit.addHerb();
		store.repairKit.addElixir();
		// A herb is added, returned with false and added again, then an elixir is added. This
		// leaves a bottom rating of 1 and the herb list empty, and the next day clears the damage
		// and the kit.
		assertEquals(1, store.repairKit.getBottomRating());
		assertEquals(0, Inventory.herbs.size());
		GameState.nextDay();
		assertEquals(0, store.state);
		assertNull(store.repairKit);
		assertFalse(Inventory.damaged.contains(store));
	}

	@Test
	public void buildingNamesAndLevelWindowsHaveTextsInBothLanguages() throws Exception
	{
		// Each notice keeps its text in a private scroller field, read by reflection to check that
		// the text has height.
		java.lang.reflect.Field text = MapScreen.class.getDeclaredField("scroller");
		text.setAccessible(true);
		int[] parts = {MapObject.FIELD, MapObject.PEN, MapObject.YARD, MapObject.BUSH, MapObject.TREE, MapObject.GATE};
		for (int lang = 1; lang >= 0; lang--)
		{
			Device.setLanguage(lang);
			Device.resetAssets();
			// Kinds 0 to 14 are followed by the six part kinds, and each name must be non-empty in
			// language 1 and then in language 0.
			for (int kind = 0; kind < 15 + parts.length; kind++)
				assertTrue(Hero.describe(kind < 15 ? kind : parts[kind - 15], 0).length() > 0);
			GameState.loadLevel(0);
			GameState.learn(12);
			GameState.won();
			assertEquals(3, Inventory.notices.size());
			for (int i = 0; i < 3; i++)
				assertTrue(((TextScroller) text.get(Inventory.notices.elementAt(i))).contentHeight > 0);
		}
	}

	@Test
	public void schoolLevelsUnlockBuildingsAndListThem()
	{
		GameState.learn(9);
		assertEquals(0, GameState.level);
		// Together the two calls add 12 experience, which reaches level 1 with 2 experience left
		// over and sets emptyCode to 1.
		GameState.learn(3);
		assertEquals(1, GameState.level);
		assertEquals(2, GameState.experience);
		assertEquals(1, GameState.emptyCode);
	}

	@Test
	public void campaignAndCitySavesReadBack()
	{
		GameState.unlocked[3] = true;
		GameState.levels[3] = 2;
		GameState.choices[3] = 1;
		GameState.tokens = 4;
		GameState.gold = 70;
		GameState.saveCampaign();
		// clearProgress resets unlocked[3], so the true value seen after loadCampaign can only
		// come from the save.
		GameState.clearProgress();
		assertFalse(GameState.unlocked[3]);
		assertTrue(GameState.loadCampaign());
		assertTrue(GameState.unlocked[3]);
		assertEquals(2, GameState.levels[3]);
		assertEquals(1, GameState.choices[3]);
		assertEquals(4, GameState.tokens);
		assertEquals(70, GameState.gold);

		people(2, 1, 1);
		Hero cutter = built(4, 0, Hero.townHall.col + 2, Hero.townHall.row);
		cutter.nextOption();
		GameState.stock[GameState.STONE] = 9;
		GameState.save();
		MapScreen.reset();
		GameState.loadLevel(0);
		assertEquals(9, GameState.stock[GameState.STONE]);
		Hero back = Board.current.heroes[cutter.col][cutter.row];
		assertEquals(4, back.kind);
		assertEquals(1, back.getPoints());
		// Three units are expected: the one the level starts with plus the two added residents,
		// one of them employed by the cutter.
		assertEquals(3, Inventory.units.size());
		assertEquals(1, Inventory.employed.size());

		// another region starts from its own map, not over the saved city
		MapScreen.reset();
		GameState.loadLevel(1);
		assertEquals(1, GameState.levelIndex);
		// Every hero loaded for region 1 must sit in the board's heroes grid at its own cell.
		for (int i = 0; i < Hero.allHeroes.size(); i++)
		{
			Hero h = (Hero) Hero.allHeroes.elementAt(i);
			assertSame(h, Board.current.heroes[h.col][h.row]);
		}
	}

	/** A board from rows of terrain digits (row y, column x). */
	static Board terrain(String[] rows)
	{
		// flat runs first for the reset and the hall. The tiles are then overwritten, each digit
		// used directly as a Tile type.
		Board b = flat(rows[0].length(), rows.length);
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++)
				b.tiles[x][y] = new Tile(rows[y].charAt(x) - '0');
		return b;
	}

	@Test
	public void pathsTurnOnlyWhenTheyMustAndAvoidBlockedCells()
	{
		terrain(new String[] { "010001", "002000", "000020", "002020", "000220", "000000" });
		PathCache p = PathCache.findPath(0, 0, 5, 5);
		// From (0,0) to (5,5) the shortest length is 5 + 5 = 10. Turns are counted where the step
		// delta changes, and exactly one turn is expected.
		assertEquals(10, p.length - 1);
		int turns = 0;
		for (int i = 2; i < p.length; i++)
		{
			boolean sameX = p.xSteps.get(i) - p.xSteps.get(i - 1) == p.xSteps.get(i - 1) - p.xSteps.get(i - 2);
			boolean sameY = p.ySteps.get(i) - p.ySteps.get(i - 1) == p.ySteps.get(i - 1) - p.ySteps.get(i - 2);
			turns += sameX && sameY ? 0 : 1;
		}
		assertEquals(1, turns);
		Board b = terrain(new String[] { "00020000", "00020000", "00020000", "00000000" });
		// The wall at x=3 fills rows 0 to 2. The path from (2,0) to (4,0) goes 3 down, 2 across
		// and 3 up, 8 steps in all.
		assertEquals(8, PathCache.findPath(2, 0, 4, 0).length - 1);
		assertEquals(0, PathCache.pathLength(Hero.townHall, Hero.townHall));
		b.tiles[3][3] = new Tile(Tile.ROCK);
		// Rock at (3,3) closes the only gap, and the cache is cleared so an earlier path is not
		// reused; (6,1) then has no path and gives -1.
		PathCache.clearCache();
		Hero far = new Hero(4, 0);
		far.setCell(6, 1);
		assertEquals(-1, PathCache.pathLength(Hero.townHall, far));
	}

	@Test
	public void chooseSlotPicksTheNearestFreeWalkableCell()
	{
		Board b = flat(8, 8);
		Hero hall = Hero.townHall;
		b.tiles[2][3] = new Tile(Tile.ROCK);
		b.tiles[3][2] = new Tile(Tile.WATER);
		b.tiles[1][2] = new Tile(Tile.ROCK);
		// The hall at (2,2) has its cells below, right and left blocked, leaving (2,1) as the only
		// free neighbour to choose.
		PathCache.chooseSlot(hall);
		assertEquals(2, hall.targets[0].col);
		assertEquals(1, hall.targets[0].row);
		assertFalse(b.tiles[2][1].isBlocked());
	}
}
