/*
 * Finds and caches grid routes between board cells and picks nearby targets for heroes. findPath
 * orders the two endpoints, packs them into an Integer key, and then either refreshes a cached
 * route's last-use time or runs searchPath. searchPath is an A* search over the current board. Its
 * work grids are static and shared by every search, are sized from the board on first use, and are
 * discarded only by reset. evictStale drops routes that have gone unused too long, and pathLength
 * reduces a route to its move count. The finder methods scan global lists for the entry with the
 * smallest Manhattan distance to an origin.
 */
package unnamed;

import app.engine.HG;

import java.util.Enumeration;
import java.util.Hashtable;

public final class PathCache {

	/**
	 * Route cells from the second ordered endpoint back to the first, both ends included; ySteps
	 * holds the matching rows.
	 */
	IntList xSteps;

	IntList ySteps;

	/**
	 * Number of moves in the route, which is one less than length.
	 */
	private int stepCount;

	int length;

	/**
	 * Set at construction and refreshed on every cache hit; evictStale measures age from it.
	 */
	private int lastUsed = HG.timeMs;

	private static int searchX;

	private static int searchY;

	private static boolean[][] openSet;

	/**
	 * Step code into each cell: 1 is +y, 2 is -y, 3 is -x, 4 is +x and 0 is unreached.
	 */
	private static byte[][] directions;

	private static int[][] costSoFar;

	private static int[][] estimatedTotal;

	private static Hashtable cache = new Hashtable(100);

	public static void evictStale() {
		Enumeration keys = cache.keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			PathCache path = (PathCache) cache.get(key);
			// Entries older than 120000 units of HG.timeMs are removed, so a route found again
			// later is searched anew.
			if (HG.timeMs - path.lastUsed > 120000) {
				cache.remove(key);
			}
		}
	}

	public static void clearCache() {
		cache.clear();
	}

	/** The nearest object with more than 15 goods left to gather, or null. */
	public static MapObject findNearestResource(Hero hero) {
		MapObject best = null;
		for (int index = 0; index < MapObject.allUnits.size(); index++) {
			MapObject u = (MapObject) MapObject.allUnits.elementAt(index);
			// Distance is tested before weight, so a nearer object with 15 or fewer goods is
			// skipped and best stays unchanged.
			if (!isBetterCandidate(hero, u, best) || u.weight <= 15) {
				continue;
			}
			best = u;
		}
		return best;
	}

	/**
	 * The origin is not excluded, so if it is in allHeroes it wins at distance 0.
	 */
	public static Hero findNearestUnit(Hero origin) {
		Hero nearest = null;
		for (int i = 0; i < Hero.allHeroes.size(); i++) {
			Hero candidate = (Hero) Hero.allHeroes.elementAt(i);
			if (!isBetterCandidate(origin, candidate, nearest)) {
				continue;
			}
			nearest = candidate;
		}
		return nearest;
	}

	public static Hero findTargetUnit(Hero origin) {
		if (Hero.enemies.size() == 0) {
			// An empty list yields noTarget, while a list holding only nulls yields null.
			return Hero.noTarget;
		}
		Hero best = null;
		for (int i = 0; i < Hero.enemies.size(); i++) {
			Hero candidate = (Hero) Hero.enemies.elementAt(i);
			if (!isBetterCandidate(origin, candidate, best)) {
				continue;
			}
			best = candidate;
		}
		return best;
	}

	public static PathCache findPath(int x1, int y1, int x2, int y2) {
		if ((x1 == x2) && (y1 == y2)) {
			return null;
		}
		// order the endpoints so both directions share one cache entry
		if ((x1 > x2) || ((x1 == x2) && (y1 > y2))) {
			int t = x1;
			x1 = x2;
			x2 = t;
			t = y1;
			y1 = y2;
			y2 = t;
		}
		// Each coordinate takes one byte of the key, so keys stay distinct only for coordinates 0
		// to 255.
		Integer key = new Integer((x1 << 24) | (y1 << 16) | (x2 << 8) | y2);
		PathCache path;
		if ((path = (PathCache) cache.get(key)) == null) {
			// A failed search is not cached, so an unreachable pair is searched again on every
			// call.
			if ((path = searchPath(x1, y1, x2, y2)) != null) {
				cache.put(key, path);
			}
		} else {
			path.lastUsed = HG.timeMs;
		}
		return path;
	}

	/** Sets the hero's target to the nearest free walkable cell within 2 cells of it (-1/-1 if none). */
	public static void chooseSlot(Hero hero) {
		int bestX = -1;
		int bestY = -1;
		int bestDist = Integer.MAX_VALUE;
		// The 5x5 window is shifted rather than clipped at the low edges: with col 1, startX is 0
		// and x runs 0..4, reaching 3 cells away.
		int startX = Math.max(0, hero.col - 2);
		int startY = Math.max(0, hero.row - 2);
		int endX = Math.min(Board.current.width, startX + 5);
		int endY = Math.min(Board.current.height, startY + 5);
		for (int x = startX; x < endX; x++) {
			for (int y = startY; y < endY; y++) {
				if (Board.current.tiles[x][y].isBlocked() || (Board.current.objects[x][y] != null)
						|| (Board.current.heroes[x][y] != null)) {
					continue;
				}
				int dist = manhattanDistance(hero.col, hero.row, x, y);
				// Strict comparison keeps the first cell found at the smallest distance, scanning
				// x first and then y.
				if (dist >= bestDist) {
					continue;
				}
				bestDist = dist;
				bestX = x;
				bestY = y;
			}
		}
		hero.targets[0].col = bestX;
		hero.targets[0].row = bestY;
	}

	private static boolean isBetterCandidate(Animator origin, Animator candidate, Animator best) {
		if (candidate == null) {
			return false;
		}
		if (best == null) {
			return true;
		}
		// Strict less-than means a tie keeps the earlier best.
		return manhattanDistance(candidate.getX(), candidate.getY(), origin.getX(), origin.getY())
				< manhattanDistance(best.getX(), best.getY(), origin.getX(), origin.getY());
	}

	public static final int pathLength(Animator from, Animator to) {
		int fromX = from.getX();
		int fromY = from.getY();
		int toX = to.getX();
		int toY = to.getY();
		PathCache path = findPath(fromX, fromY, toX, toY);
		// The result is a move count, 0 for the same cell, or -1 when no route exists.
		return path != null ? path.stepCount : (fromX == toX && fromY == toY ? 0 : -1);
	}

	private static int manhattanDistance(int x1, int y1, int x2, int y2) {
		return Math.abs(x1 - x2) + Math.abs(y1 - y2);
	}

	public static void reset() {
		cache.clear();
		// Dropping the grids makes the next search reallocate them to the current board size.
		openSet = null;
		directions = null;
		costSoFar = null;
		estimatedTotal = null;
	}

	private PathCache() {
		xSteps = new IntList();
		ySteps = new IntList();
	}

    /**
     * A horizontal move is refused by a horizontal blocker on the lower-x cell. Otherwise a gate
     * on either cell decides alone, and only then is the destination tile checked.
     */
    private static boolean isWalkableHorizontal(int x1, int x2, int y) {
        int minX = Math.min(x1, x2);
        MapObject unit;
        if ((unit = Board.current.objects[minX][y]) != null && unit.blocksHorizontal()) {
            return false;
        }
        if ((unit = Board.current.objects[x1][y]) != null && unit.kind == MapObject.GATE) {
            return !unit.blocksHorizontal();
        }
        if ((unit = Board.current.objects[x2][y]) != null && unit.kind == MapObject.GATE) {
            return !unit.blocksHorizontal();
        }
        if (Board.current.tiles[x2][y].isBlocked()) {
            return false;
        }
        return true;
    }

    /**
     * Mirrors isWalkableHorizontal, but the blocker test uses the larger row.
     */
    private static boolean isWalkableVertical(int y1, int y2, int x) {
        int maxY = Math.max(y1, y2);
        MapObject unit;
        if ((unit = Board.current.objects[x][maxY]) != null && unit.blocksVertical()) {
            return false;
        }
        if ((unit = Board.current.objects[x][y1]) != null && unit.kind == MapObject.GATE) {
            return !unit.blocksVertical();
        }
        if ((unit = Board.current.objects[x][y2]) != null && unit.kind == MapObject.GATE) {
            return !unit.blocksVertical();
        }
        if (Board.current.tiles[x][y2].isBlocked()) {
            return false;
        }
        return true;
    }

	/**
	 * An empty cell is free unless its tile is costly; an occupied cell is free when its object
	 * does not block movement.
	 */
	public static boolean isFree(int x, int y) {
		MapObject unit;
		if ((unit = Board.current.objects[x][y]) == null) {
			return !Board.current.tiles[x][y].isCostly();
		}
		return !unit.blocksMovement();
	}

	// A* search; directions holds the step code into each node, negated once closed, -128 marks the start
	private static PathCache searchPath(int x1, int y1, int x2, int y2) {
		boolean keepSearching;
		int nodeX;
		int nodeY;
		if (openSet == null) {
			int cols = Board.current.width;
			int rows = Board.current.height;
			openSet = new boolean[cols][rows];
			directions = new byte[cols][rows];
			costSoFar = new int[cols][rows];
			estimatedTotal = new int[cols][rows];
		}
		// costSoFar is not cleared because it is read only for cells written during this search.
		for (int i = 0; i < openSet.length; i++) {
			for (int j = 0; j < openSet[i].length; j++) {
				openSet[i][j] = false;
				directions[i][j] = 0;
				estimatedTotal[i][j] = Integer.MAX_VALUE;
			}
		}
		costSoFar[x1][y1] = 0;
		estimatedTotal[x1][y1] = costSoFar[x1][y1];
		directions[x1][y1] = -128;
		searchX = x1;
		searchY = y1;
		do {
			nodeX = searchX;
			nodeY = searchY;
			if ((nodeX == x2) && (nodeY == y2)) {
				// Reached only when start and target coincide; findPath already returns early for
				// that case.
				if (directions[nodeX][nodeY] == -128) {
					return null;
				}
				PathCache path = new PathCache();
				// walk back from the target to the start
				do {
					path.xSteps.add(nodeX);
					path.ySteps.add(nodeY);
					// Each code is undone to step back toward the parent. For example, code 4
					// (entered by +x) moves x back by one.
					switch (Math.abs(directions[nodeX][nodeY])) {
						case 1:
							path.stepCount++;
							nodeY--;
							break;
						case 2:
							path.stepCount++;
							nodeY++;
							break;
						case 3:
							path.stepCount++;
							nodeX++;
							break;
						case 4:
							path.stepCount++;
							nodeX--;
							break;
					}
				} while (directions[nodeX][nodeY] != -128);
				path.xSteps.add(nodeX);
				path.ySteps.add(nodeY);
				// length counts cells, so a route of 3 moves has length 4.
				path.length = path.xSteps.size;
				return path;
			}
			if ((nodeX + 1) < (openSet.length)) {
				if (!isClosed(nodeX + 1, nodeY) && isWalkableHorizontal(nodeX, nodeX + 1, nodeY)) {
					int cost = costSoFar[nodeX][nodeY] + 1;
					// A turn costs 2 extra unless the current cell was entered by the same move.
					// The start's -128 never matches, so from (0,0) toward (2,0) the first step
					// costs 3 and the second costs 4.
					if (directions[nodeX][nodeY] != -4) {
						cost += 2;
					}
					// Costly tiles add 3 to the step.
					if (Board.current.tiles[nodeX + 1][nodeY].isCostly()) {
						cost += 3;
					}
					updateNode(nodeX + 1, nodeY, (byte) 4,
							cost + manhattanDistance(nodeX + 1, nodeY, x2, y2), cost);
				}
			}
			if ((nodeY - 1) >= 0) {
				if (!isClosed(nodeX, nodeY - 1) && isWalkableVertical(nodeY, nodeY - 1, nodeX)) {
					int cost = costSoFar[nodeX][nodeY] + 1;
					if (directions[nodeX][nodeY] != -2) {
						cost += 2;
					}
					if (Board.current.tiles[nodeX][nodeY - 1].isCostly()) {
						cost += 3;
					}
					updateNode(nodeX, nodeY - 1, (byte) 2,
							cost + manhattanDistance(nodeX, nodeY - 1, x2, y2), cost);
				}
			}
			if ((nodeX - 1) >= 0) {
				if (!isClosed(nodeX - 1, nodeY) && isWalkableHorizontal(nodeX, nodeX - 1, nodeY)) {
					int cost = costSoFar[nodeX][nodeY] + 1;
					if (directions[nodeX][nodeY] != -3) {
						cost += 2;
					}
					if (Board.current.tiles[nodeX - 1][nodeY].isCostly()) {
						cost += 3;
					}
					updateNode(nodeX - 1, nodeY, (byte) 3,
							cost + manhattanDistance(nodeX - 1, nodeY, x2, y2), cost);
				}
			}
			if ((nodeY + 1) < (openSet[0].length)) {
				if (!isClosed(nodeX, nodeY + 1) && isWalkableVertical(nodeY, nodeY + 1, nodeX)) {
					int cost = costSoFar[nodeX][nodeY] + 1;
					if (directions[nodeX][nodeY] != -1) {
						cost += 2;
					}
					if (Board.current.tiles[nodeX][nodeY + 1].isCostly()) {
						cost += 3;
					}
					updateNode(nodeX, nodeY + 1, (byte) 1,
							cost + manhattanDistance(nodeX, nodeY + 1, x2, y2), cost);
				}
			}
			// Linear scan over every cell; the first open cell in x-then-y order wins ties.
			int best = Integer.MAX_VALUE;
			for (int i = 0; i < openSet.length; i++) {
				for (int j = 0; j < openSet[0].length; j++) {
					if (openSet[i][j] && (estimatedTotal[i][j] < best)) {
						searchX = i;
						searchY = j;
						best = estimatedTotal[i][j];
					}
				}
			}
			if (best < Integer.MAX_VALUE) {
				openSet[searchX][searchY] = false;
				// Closing negates the code, keeping it available for the walk back and for the
				// turn test.
				directions[searchX][searchY] = (byte) -Math.abs(directions[searchX][searchY]);
				keepSearching = true;
			} else {
				keepSearching = false;
			}
		} while (keepSearching);
		return null;
	}

	private static void updateNode(int x, int y, byte direction, int estimate, int cost) {
		// A cell already open with a strictly lower estimate is kept; otherwise it is overwritten,
		// equal estimates included.
		if (openSet[x][y] && (estimatedTotal[x][y] < estimate)) {
			return;
		}
		openSet[x][y] = true;
		directions[x][y] = direction;
		estimatedTotal[x][y] = estimate;
		costSoFar[x][y] = cost;
	}

	private static boolean isClosed(int x, int y) {
		// Both closed cells and the start, which is marked -128, count as closed.
		return directions[x][y] < 0;
	}
}
