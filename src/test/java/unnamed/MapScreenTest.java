/*
 * Tests MapScreen through its static key, tap and drag handlers, on a level that ModelTest builds
 * again before each test. The city tests first close the level-start window with city() and then
 * follow the mode numbers that each input should lead to: browsing 0, selection 1, action menu 2,
 * build menu 3, placing 4 and 5/6, and the panels 10, 23 and 25. The campaign tests start from
 * mode 30 and pick regions by tapping real sprite pixels found with pick(). Timed windows are
 * passed by moving HG.timeMs forward by hand. All state is static, so each test depends on the
 * board and GameState values that the @Before and helper calls leave behind.
 */
package unnamed;

import static org.junit.Assert.*;

import app.engine.HG;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The map screen's jobs: the city (browse, action menu, build, panels, trade, windows) and the campaign map. */
public class MapScreenTest
{
	@BeforeClass
	public static void emulator() throws Exception
	{
		ModelTest.emulator();
		Device.screenWidth = 240;
		// The tap coordinates used in these tests assume a 240 x 320 screen.
		Device.screenHeight = 320;
	}

	@Before
	public void level()
	{
		new ModelTest().level();
		// The layout is computed after the new level so that it matches that level's board.
		MapScreen.updateLayout();
	}

	/** Closes the level-start window and goes back to browsing. */
	static void city()
	{
		// clampToBounds moves the open level-start window into mode -2. The 5000 ms then passes
		// its delay, so fire closes it.
		MapScreen.clampToBounds();
		HG.timeMs += 5000;
		MapScreen.handleKey(6, false);
	}

	/** A flat board with a town hall, laid out for the map screen. */
	static void flat()
	{
		city();
		ModelTest.flat(10, 10);
		// The layout is computed again because flat replaces the board.
		MapScreen.updateLayout();
	}

	// ----- the city -----

	@Test
	public void levelStartWindowIsShownAndClosesOnlyAfterItsDelayBackToBrowsing()
	{
		assertEquals(0, MapScreen.mode);
		assertEquals(1, Inventory.notices.size());
		MapScreen.clampToBounds();
		assertEquals(-2, MapScreen.mode);
		// A fire before the delay is taken, but the notice stays open.
		assertTrue(MapScreen.handleKey(6, false));
		assertEquals(1, Inventory.notices.size());
		HG.timeMs += 5000;
		assertTrue(MapScreen.handleKey(6, false));
		assertEquals(0, Inventory.notices.size());
		assertEquals(0, MapScreen.mode);

		// a window without text only moves the camera: taps and drags pass, and it closes after the move
		MapScreen pan = new MapScreen();
		pan.setAnchorFrom(Hero.townHall);
		MapScreen.pushScreen(pan);
		MapScreen.clampToBounds();
		assertEquals(-2, MapScreen.mode);
		assertTrue(MapScreen.handleClick(120, 160, true, false));
		MapScreen.handleDrag(120, 150, 120, 160);
		HG.timeMs += 5000;
		MapScreen.clampToBounds();
		// The pan window closes on the first clampToBounds after its delay, with no key pressed.
		assertEquals(0, MapScreen.mode);
	}

	@Test
	public void cursorOnBuildingSelectsItAndFireOpensItsPanel()
	{
		city();
		// the hall (7,7) stands in the screen centre; its roof is above its cell
		MapScreen.handleClick(120, 120, false, false);
		assertEquals(1, MapScreen.mode);
		assertSame(Hero.townHall, MapScreen.selectedUnit);
		assertTrue(MapScreen.handleKey(6, false));
		// Fire on a selected building opens mode 23 with that building as the active board; key 8
		// returns to browsing.
		assertEquals(23, MapScreen.mode);
		assertTrue(MapScreen.isActiveBoard(Hero.townHall));
		MapScreen.handleKey(8, false);
		assertEquals(0, MapScreen.mode);
	}

	@Test
	public void fireOnEmptyGroundOpensActionMenuWhoseArrowsActOnRelease()
	{
		city();
		// (32, 204) is a point with no unit under it, so nothing is selected.
		MapScreen.handleClick(32, 204, false, false);
		assertNull(MapScreen.selectedUnit);
		MapScreen.handleKey(6, false);
		assertEquals(2, MapScreen.mode);
		MapScreen.handleKey(2, false);
		assertEquals(2, MapScreen.mode);
		// An arrow key only acts when it is released: up, once released, opens the build menu
		// (mode 3).
		assertTrue(MapScreen.handleKeyRelease(2));
		assertEquals(3, MapScreen.mode);
		MapScreen.handleKey(8, false);
		assertEquals(0, MapScreen.mode);

		MapScreen.handleKey(6, false);
		assertEquals(2, MapScreen.mode);
		MapScreen.handleKey(3, false);
		MapScreen.handleKeyRelease(3);
		// The right arrow in the action menu leads to mode 23.
		assertEquals(23, MapScreen.mode);
	}

	@Test
	public void buildMenuGhostIsPlacedWhereTheCursorIs() throws Exception
	{
		city();
		// Enough wood and stone so that the build is not refused for cost.
		GameState.stock[GameState.WOOD] = 200;
		GameState.stock[GameState.STONE] = 200;
		int heroes = Hero.allHeroes.size();
		MapScreen.handleClick(32, 204, false, false);
		MapScreen.handleKey(6, false);
		MapScreen.handleKey(2, false);
		MapScreen.handleKeyRelease(2);
		assertEquals(3, MapScreen.mode);
		MapScreen.handleKey(6, false);
		assertEquals(4, MapScreen.mode);
		// a frame as the game runs it, then the ghost drawn at the cell under the cursor
		Views.inLevel = true;
		// inLevel is set for one updateView only, so that the model and map-screen updates run one
		// frame. It is cleared afterwards because the tests call MapScreen directly.
		Views.updateView();
		Views.inLevel = false;
		Graphics g = Image.createImage(240, 320).getGraphics();
		MapScreen.paint(g);
		MapScreen.handleKey(6, false);
		assertEquals(0, MapScreen.mode);
		assertEquals(heroes + 1, Hero.allHeroes.size());
		Hero built = (Hero) Hero.allHeroes.lastElement();
		// The screen point plus the scroll gives map pixels, and the isometric inverse gives the
		// cell. For example, x 176 and y 44 give x/2 = 88, so col = (88 - 44) / 44 = 1 and row =
		// (88 + 44) / 44 = 3.
		int x = 32 + MapScreen.scrollX + 44, y = 204 + MapScreen.scrollY + 22;
		assertEquals((x / 2 - y) / 44, built.col);
		assertEquals((x / 2 + y) / 44, built.row);
		assertTrue(Hero.underConstruction.contains(built));
		// The new building is under construction and owns its cell on the board.
		assertSame(built, Board.current.objects[built.col][built.row].owner);
	}

	@Test
	public void farmAsksForItsPartsAndBrowsingResumesAfterTheLast()
	{
		city();
		GameState.stock[GameState.WOOD] = 200;
		GameState.stock[GameState.STONE] = 200;
		// the build menu lists the kinds that can be built, in kind order
		int index = 0;
		for (int kind = 0; kind < 5; kind++)
			if (LevelPack.isUnlocked(kind, 0) || LevelPack.isUnlocked(kind, 1) || LevelPack.isUnlocked(kind, 2))
				index++;
		Graphics g = Image.createImage(240, 320).getGraphics();
		MapScreen.handleClick(32, 204, false, false);
		MapScreen.handleKey(6, false);
		MapScreen.handleKey(2, false);
		MapScreen.handleKeyRelease(2);
		for (int i = 0; i < index; i++)
			MapScreen.handleKey(4, false);
		MapScreen.handleKey(6, false);
		MapScreen.paint(g);
		MapScreen.handleKey(6, false);
		assertEquals(5, MapScreen.mode);
		Hero farm = (Hero) Hero.allHeroes.lastElement();
		assertEquals(5, farm.kind);
		// Tap offsets from (32, 204), one for each part cell that the farm may ask for.
		int[][] steps = { { 44, 22 }, { 88, 0 }, { 0, 44 }, { 44, 66 }, { 88, 44 } };
		int s = 0;
		// Each round fires to ask for a part (mode 6), then taps a cell, paints and fires until
		// the part is placed. Browsing (mode 0) comes back after the last part.
		while (MapScreen.mode == 5)
		{
			MapScreen.handleKey(6, false);
			assertEquals(6, MapScreen.mode);
			while (MapScreen.mode == 6 && s < steps.length)
			{
				MapScreen.handleClick(32 + steps[s][0], 204 + steps[s][1], false, false);
				MapScreen.paint(g);
				MapScreen.handleKey(6, false);
				s++;
			}
		}
		assertEquals(0, MapScreen.mode);
		assertEquals(0, farm.getSlots().length);
		assertTrue(Hero.underConstruction.contains(farm));
	}

	@Test
	public void buildingPanelAddsWorkersAndMovesThemBetweenProducts()
	{
		flat();
		ModelTest.people(6, 8, 8);
		Hero smithy = ModelTest.built(7, 1, 4, 4);
		MapScreen.setBoard(smithy);
		assertEquals(10, MapScreen.mode);
		MapScreen.handleKey(4, false);
		MapScreen.handleKey(4, false);
		MapScreen.handleKey(4, false);
		// Three presses of key 4 add three workers, and key 3 takes one away.
		assertEquals(3, smithy.getPoints());
		MapScreen.handleKey(3, false);
		assertEquals(2, smithy.getPoints());
		int first = smithy.getFirstValue();
		MapScreen.handleKey(5, false);
		MapScreen.handleKey(3, false);
		// After key 5, key 3 moves one worker off the first product. The total stays 2, and key 4
		// moves the worker back.
		assertEquals(first - 1, smithy.getFirstValue());
		assertEquals(2, smithy.getFirstValue() + smithy.getSecondValue());
		MapScreen.handleKey(4, false);
		assertEquals(first, smithy.getFirstValue());
	}

	@Test
	public void panelSlotBarClosesThePanel()
	{
		flat();
		Hero cutter = ModelTest.built(4, 0, 4, 4);
		MapScreen.setBoard(cutter);
		// A market-free building of kind 4 opens the panel in mode 10. The paint before fire lays
		// the panel out as the game would show it.
		assertEquals(10, MapScreen.mode);
		MapScreen.paint(Image.createImage(240, 320).getGraphics());
		MapScreen.handleKey(6, false);
		assertTrue(MapScreen.isActiveBoard(cutter));
		// the slot cursor starts on the last slot, "close"
		MapScreen.handleKey(6, false);
		assertEquals(0, MapScreen.mode);
		assertFalse(MapScreen.isActiveBoard(cutter));
		// a tap where "close" stood now picks that cell
		MapScreen.handleClick(168, 104, true, false);
		assertEquals(1, MapScreen.mode);
	}

	@Test
	public void tradeListChangesTheSelectedGoodsAmountThroughTheBank()
	{
		flat();
		for (int t = 0; t < GameState.stock.length; t++)
			GameState.stock[t] = 30;
		Hero market = ModelTest.built(11, 0, 4, 4);
		// A market opens the trade list, mode 25, with every good at 30.
		MapScreen.setBoard(market);
		assertEquals(25, MapScreen.mode);
		int[] before = amounts();
		MapScreen.handleKey(4, false);
		int[] after = amounts();
		int changed = -1;
		for (int i = 0; i < before.length; i++)
			if (before[i] != after[i])
			{
				assertEquals(-1, changed);
				changed = i;
				// Key 4 raises exactly one good's amount, the selected one; key 3 then restores
				// it.
				assertTrue(after[i] > before[i]);
			}
		assertTrue(changed >= 0);
		MapScreen.handleKey(3, false);
		assertEquals(before[changed], Bank.getAmount(MapScreen.itemList.get(changed)));
		// with the slots focused no row is selected, and a tap on the panel's title changes no amount
		MapScreen.handleKey(6, false);
		MapScreen.handleClick(120, 54, true, false);
		assertArrayEquals(before, amounts());
	}

	static int[] amounts()
	{
		// Snapshot of the Bank amounts of the listed items, in list order.
		int[] a = new int[MapScreen.itemList.size];
		for (int i = 0; i < a.length; i++)
			a[i] = Bank.getAmount(MapScreen.itemList.get(i));
		return a;
	}

	// ----- the campaign map -----

	static void campaign()
	{
		// eventDone is set before initMap; with it the map must open straight in mode 30, whereas
		// the event test shows that an event starts with it false.
		MapScreen.eventDone = true;
		MapScreen.initMap();
		assertEquals(30, MapScreen.mode);
	}

	/** Taps region r on the campaign map (a point of its sprite that no earlier region covers). */
	static void pick(int r)
	{
		int id = 56 + r;
		// Image info 5 and 6 place region r's sprite (image 56 + r) in map pixels, and subtracting
		// the scroll turns them into screen pixels.
		int x0 = Device.imageInfo(id, 5) - MapScreen.scrollX;
		int y0 = Device.imageInfo(id, 6) - MapScreen.scrollY;
		for (int y = y0; y < y0 + Device.imageHeight(id); y += 2)
			for (int x = x0; x < x0 + Device.imageWidth(id); x += 2)
				if (hits(id, x, y))
				{
					boolean first = true;
					for (int j = 56; j < id; j++)
						first &= !hits(j, x, y);
					if (first)
					{
						// The true argument is the second-tap flag, which picks the region and
						// must lead to mode 35.
						MapScreen.onPress(x, y, false, true);
						assertEquals(35, MapScreen.mode);
						return;
					}
				}
		fail("region " + r + " cannot be tapped");
	}

	static boolean hits(int id, int x, int y)
	{
		int sx = Device.imageInfo(id, 5) - MapScreen.scrollX;
		int sy = Device.imageInfo(id, 6) - MapScreen.scrollY;
		// A cheap bounding-box check in screen pixels, then a pixel test of the sprite at the
		// negated map point.
		return x >= sx && x <= sx + Device.imageWidth(id) && y >= sy && y <= sy + Device.imageHeight(id)
				&& Device.hitTest(id, 0, -(MapScreen.scrollX + x), -(MapScreen.scrollY + y));
	}

	@Test
	public void regionsOwnedOrReachableDecideWhetherALevelCanStart()
	{
		// region 1 needs nothing and borders region 0; region 2 needs one owned region with variants
		assertEquals(-1, MapScreen.tileStatus(-1));
		assertEquals(0, MapScreen.tileStatus(0));
		assertEquals(-4, MapScreen.tileStatus(1));
		assertEquals(-3, MapScreen.tileStatus(2));
		GameState.unlocked[0] = true;
		assertEquals(-2, MapScreen.tileStatus(0));
		// Owning region 0 turns its status into -2 and makes its neighbour, region 1, playable
		// (0). Owning region 1 as well makes region 2 playable.
		assertEquals(0, MapScreen.tileStatus(1));
		GameState.unlocked[1] = true;
		assertEquals(0, MapScreen.tileStatus(2));
	}

	@Test
	public void upgradeSpendsATokenAndAMovePerStepAndCanBeUndone()
	{
		campaign();
		GameState.tokens = 2;
		GameState.moves = 3;
		pick(3);
		MapScreen.handleAction(2);
		// Action 2 opens the upgrade, mode 32.
		assertEquals(32, MapScreen.mode);
		MapScreen.handleAction(4);
		MapScreen.handleAction(4);
		MapScreen.handleAction(4);
		assertEquals(2, GameState.levels[3]);
		assertEquals(0, GameState.tokens);
		// Of the three steps only two apply: two tokens and three moves give level 2 with 0 tokens
		// and 1 move left.
		assertEquals(1, GameState.moves);
		MapScreen.handleAction(8);
		assertEquals(30, MapScreen.mode);
		assertEquals(0, GameState.levels[3]);
		// Action 8 undoes every step and puts the tokens and moves back.
		assertEquals(2, GameState.tokens);
		assertEquals(3, GameState.moves);

		pick(3);
		MapScreen.handleAction(2);
		MapScreen.handleAction(4);
		MapScreen.handleAction(6);
		assertEquals(30, MapScreen.mode);
		assertEquals(1, GameState.levels[3]);
		// One step confirmed with action 6 stays: level 1 and one token spent.
		assertEquals(1, GameState.tokens);
	}

	@Test
	public void upgradeDragStaysBetweenTheBaseAndWhatPointsAndMovesAllow()
	{
		campaign();
		GameState.levels[3] = 2;
		GameState.tokens = 1;
		GameState.moves = 3;
		pick(3);
		MapScreen.handleAction(2);
		assertEquals(32, MapScreen.mode);
		MapScreen.onDrag(Device.screenWidth, 100, 0, 100);
		// A full-width drag to the right stops at 3, because the single token allows only one step
		// above the base 2.
		assertEquals(3, GameState.levels[3]);
		assertEquals(0, GameState.tokens);
		assertEquals(2, GameState.moves);
		MapScreen.onDrag(0, 100, Device.screenWidth, 100);
		assertEquals(2, GameState.levels[3]);
		// Dragging back stops at the base 2 and gives the token back.
		assertEquals(1, GameState.tokens);
	}

	@Test
	public void variantOfAnOwnedRegionCostsAMoveOnlyWhenChanged()
	{
		int r = 0;
		// The first region that has at least two variants.
		while (LevelPack.slots[r].length < 2)
			r++;
		GameState.unlocked[r] = true;
		GameState.choices[r] = 0;
		GameState.moves = 2;
		campaign();
		pick(r);
		MapScreen.handleAction(4);
		assertEquals(31, MapScreen.mode);
		MapScreen.handleAction(6);
		assertEquals(30, MapScreen.mode);
		// Confirming the same variant costs no move.
		assertEquals(2, GameState.moves);
		pick(r);
		MapScreen.handleAction(4);
		MapScreen.handleAction(4);
		MapScreen.handleAction(6);
		// Each press of key 4 inside mode 31 steps the variant, so changing to variant 1 costs one
		// move.
		assertEquals(1, GameState.choices[r]);
		assertEquals(1, GameState.moves);
	}

	@Test
	public void eventSpendsAMoveAndEndsInGoldOrARegionBonus()
	{
		GameState.unlocked[0] = true;
		GameState.counts[0] = 0;
		GameState.moves = 2;
		campaign();
		MapScreen.storyStep = 0;
		MapScreen.enter(true);
		// Entering the event costs a move and opens mode 33, and fire moves it on to 34.
		assertEquals(1, GameState.moves);
		assertEquals(33, MapScreen.mode);
		assertFalse(MapScreen.eventDone);
		MapScreen.handleAction(6);
		assertEquals(34, MapScreen.mode);
		// fire skips the bounce: the next frame shows the result
		MapScreen.handleAction(6);
		MapScreen.update();
		// Exactly one result is expected: gold becomes 10, or region 0's count becomes 1.
		assertTrue(GameState.gold == 10 ^ GameState.counts[0] == 1);
		MapScreen.handleAction(6);
		assertEquals(30, MapScreen.mode);
		assertTrue(MapScreen.eventDone);
	}

	@Test
	public void draggingBringsEveryRegionIntoView()
	{
		campaign();
		// A drag of 1000 px each way goes past both ends. The scroll stops where every region's
		// right and bottom edges are on screen, and at 0 or less in the other direction.
		MapScreen.onDrag(0, 0, 1000, 1000);
		MapScreen.update();
		for (int id = 56; id <= 71; id++)
		{
			assertTrue(Device.imageInfo(id, 5) + Device.imageWidth(id) - MapScreen.scrollX <= Device.screenWidth);
			assertTrue(Device.imageInfo(id, 6) + Device.imageHeight(id) - MapScreen.scrollY <= Device.screenHeight);
		}
		MapScreen.onDrag(1000, 1000, 0, 0);
		MapScreen.update();
		assertTrue(MapScreen.scrollX <= 0 && MapScreen.scrollY <= 0);
	}

	@Test
	public void upgradeOnTheMapIsKeptWhenTheMapIsQuitToTheMenu()
	{
		campaign();
		GameState.tokens = 1;
		GameState.moves = 1;
		pick(3);
		MapScreen.handleAction(2);
		MapScreen.handleAction(4);
		MapScreen.handleAction(6);
		// As Views.onStart(0) shows, leaving while on the campaign map (mode 30 or more) saves the
		// campaign, so loading it back gives level 1.
		Views.onStart(0);
		assertTrue(GameState.loadCampaign());
		assertEquals(1, GameState.levels[3]);
	}

	@Test
	public void trialRefusesTheLevelAfterItsThirdWithScreen50()
	{
		for (int r = 0; r < 2; r++)
		{
			GameState.unlocked[r] = true;
			GameState.choices[r] = 0;
		}
		campaign();
		pick(2);
		MapScreen.handleAction(5);
		// With regions 0 and 1 owned, region 2's start pushes a screen with id -1. With region 2
		// owned as well, region 3's start is refused with screen 50, the trial notice.
		assertEquals(-1, HG.getTopMenuScreen().screenId);
		HG.popMenuScreen();
		GameState.unlocked[2] = true;
		pick(3);
		MapScreen.handleAction(5);
		assertEquals(50, HG.getTopMenuScreen().screenId);
		HG.popMenuScreen();
	}
}
