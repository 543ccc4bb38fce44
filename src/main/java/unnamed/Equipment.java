package unnamed;

/**
 * The repair kit of a damaged building: up to 5 herbs (type 0xc) and 5 elixirs (type 0xd) from the
 * stock; each day a damaged building with one of each in its kit is repaired with them, and a kit
 * with one of each spares a building from damage.
 */
public class Equipment
{
	public static final int MAX = 5;

	Hero owner;
	int herbs;
	int elixirs;

	public Equipment(Hero owner)
	{
		this.owner = owner;
	}

	/** One herb from the stock into the kit. */
	public void addHerb()
	{
		// Inventory.use is called only when the kit has room, so a full kit takes nothing from the
		// stock.
		if (herbs < MAX && Inventory.use(Inventory.herbs))
		{
			herbs++;
		}
	}

	/** One elixir from the stock into the kit. */
	public void addElixir()
	{
		if (elixirs < MAX && Inventory.use(Inventory.elixirs))
		{
			elixirs++;
		}
	}

	/** Unless keep: one herb back from the kit to the stock. */
	public void returnHerb(boolean keep)
	{
		// With keep set, or with an empty kit, nothing moves.
		if (!keep && herbs > 0)
		{
			herbs--;
			Inventory.giveBack(Inventory.herbs);
		}
	}

	/** Unless keep: one elixir back from the kit to the stock. */
	public void returnElixir(boolean keep)
	{
		if (!keep && elixirs > 0)
		{
			elixirs--;
			Inventory.giveBack(Inventory.elixirs);
		}
	}

	public int getTopRating()
	{
		return herbs;
	}

	public int getMiddleRating()
	{
		return elixirs;
	}

	/** Repairs the kit can pay for: pairs of one herb and one elixir. */
	public int getBottomRating()
	{
		return Math.min(herbs, elixirs);
	}

	/** Uses one herb and one elixir; false when the kit lacks one. */
	boolean spend()
	{
		if (getBottomRating() == 0)
		{
			return false;
		}
		herbs--;
		elixirs--;
		// An emptied kit of an undamaged building is dropped. nextDay sets state to 0 before
		// spending, so a repair can drop it too.
		if (herbs + elixirs == 0 && owner.state == 0)
		{
			owner.repairKit = null;
		}
		return true;
	}
}
