package unnamed;

/**
 * The market's trade: for each good the player sets the stock the market keeps (0..maxAmount);
 * each day the market buys or sells toward it, a few units a day, for gold.
 */
public final class Bank
{
	/** largest amount: the storage capacity */
	public static int maxAmount;
	/** kept stock per goods type; -1 = not traded */
	static int[] amounts = new int[GameState.TYPES];

	/** No good is traded (a level starts). */
	static void reset()
	{
		for (int i = 0; i < amounts.length; i++)
		{
			amounts[i] = -1;
		}
	}

	/** The stock kept of a good (type bits); its stock while it is not traded. */
	public static int getAmount(int good)
	{
		// The goods type is kept in the upper 16 bits.
		int t = good >>> 16;
		return amounts[t] < 0 ? GameState.stock[t] : amounts[t];
	}

	/** One less kept; false at 0. */
	public static boolean decrease(int good)
	{
		int a = getAmount(good);
		if (a <= 0)
		{
			return false;
		}
		// Clamped first, so an untraded good stocked above maxAmount starts from maxAmount - 1.
		amounts[good >>> 16] = Math.min(a, maxAmount) - 1;
		return true;
	}

	/** One more kept; false at maxAmount. */
	public static boolean increase(int good)
	{
		int a = getAmount(good);
		if (a >= maxAmount)
		{
			return false;
		}
		amounts[good >>> 16] = a + 1;
		return true;
	}

	/** Units sold (> 0) or bought (< 0) today for a goods type: at most the market's rate, bought only with gold. */
	static int trade(int t)
	{
		if (amounts[t] < 0 || GameState.market == null)
		{
			return 0;
		}
		// Units a day allowed by the market's level.
		int rate = LevelPack.getCapacity(11, GameState.market.level);
		int d = GameState.stock[t] - amounts[t];
		if (d > 0)
		{
			return Math.min(d, rate);
		}
		// Buying is limited by the gap, the rate and the gold available. Example: gap 5, rate 3,
		// gold 25, price 10 gives 2 units.
		return -Math.min(Math.min(-d, rate), GameState.stock[GameState.GOLD] / LevelPack.price(t));
	}

	/** One day of trade: every traded good moves toward its kept stock. */
	static void day()
	{
		for (int t = 0; t < amounts.length; t++)
		{
			int n = trade(t);
			if (n > 0)
			{
				GameState.take(t, n);
				// Sells at half price, rounded down: 3 units at price 10 bring 15 gold.
				GameState.add(GameState.GOLD, n * LevelPack.price(t) / 2);
			}
			else if (n < 0)
			{
				GameState.take(GameState.GOLD, -n * LevelPack.price(t));
				GameState.add(t, -n);
			}
		}
	}
}
