package unnamed;

import java.util.Vector;

/**
 * The city's people and items as lists; the map screen shows their sizes.
 * units: residents; alerts: employed residents (one entry a worker, its employer);
 * armor: idle residents; keys: places in houses; notices: queued message windows not yet shown;
 * potions (= ownedItems): herbs (type 0xc), elixirs (= equippedItems): elixirs (type 0xd), one entry an item,
 * its maker; scrolls: damaged buildings (type 0x13).
 */
public final class Inventory
{
	public static Vector units = new Vector();
	public static Vector alerts = new Vector();
	public static Vector armor = new Vector();
	public static Vector keys = new Vector();
	public static Vector notices = new Vector();
	public static Vector potions = new Vector();
	public static Vector elixirs = new Vector();
	public static Vector scrolls = new Vector();
	public static Vector ownedItems = potions;
	public static Vector equippedItems = elixirs;

	/** Empties every list (a level starts). */
	static void reset()
	{
		units.removeAllElements();
		alerts.removeAllElements();
		armor.removeAllElements();
		keys.removeAllElements();
		notices.removeAllElements();
		potions.removeAllElements();
		elixirs.removeAllElements();
		scrolls.removeAllElements();
	}

	/** An idle resident starts working for a building; false when nobody is idle. */
	static boolean hire(Hero employer)
	{
		if (armor.isEmpty())
		{
			return false;
		}
		armor.removeElementAt(armor.size() - 1);
		alerts.addElement(employer);
		return true;
	}

	/** A worker of a building becomes idle. */
	static void release(Hero employer)
	{
		if (alerts.removeElement(employer))
		{
			armor.addElement(employer);
		}
	}

	/** Sets the number of places of a house; residents beyond them move out. */
	static void setPlaces(Hero house, int n)
	{
		while (keys.removeElement(house))
		{
		}
		for (int i = 0; i < n; i++)
		{
			keys.addElement(house);
		}
		while (house.first > n)
		{
			leave(house);
		}
	}

	/** A new resident moves in while the mood is fair and the house has room. */
	static void grow(Hero house)
	{
		if (GameState.progress < 20 && house.first > 0)
		{
			leave(house);
		}
		else if (GameState.progress >= 40 && house.first < house.getMaxPoints())
		{
			house.first++;
			units.addElement(house);
			armor.addElement(house);
		}
	}

	/** A resident of a house moves away; when nobody is idle a worker is taken off first. */
	static void leave(Hero house)
	{
		if (armor.isEmpty() && !alerts.isEmpty())
		{
			((Hero) alerts.lastElement()).prevOption();
		}
		house.first--;
		units.removeElement(house);
		if (!armor.isEmpty())
		{
			armor.removeElementAt(armor.size() - 1);
		}
	}

	/** the maker of items given back from a repair kit */
	static final Hero RETURNED = new Hero(-1, 0);

	/** An item comes back from a repair kit into a list. */
	static void giveBack(Vector list)
	{
		list.addElement(RETURNED);
		RETURNED.extra++;
	}

	/** Takes one item of a list (herbs or elixirs) out of the stock; false when there is none. */
	static boolean use(Vector list)
	{
		if (list.isEmpty())
		{
			return false;
		}
		Hero maker = (Hero) list.lastElement();
		list.removeElementAt(list.size() - 1);
		maker.extra--;
		return true;
	}
}
