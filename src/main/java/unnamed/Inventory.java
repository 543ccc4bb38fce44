package unnamed;

import java.util.Vector;

/**
 * The city's people and items as lists; the map screen shows their sizes.
 * units: residents; employed: employed residents (one entry a worker, its employer);
 * idle: idle residents; homes: places in houses; notices: queued message windows not yet shown;
 * herbs (type 0xc), elixirs (type 0xd): one entry an item, its maker; damaged: damaged buildings (type 0x13).
 */
public final class Inventory
{
	/**
	 * Entries are counts: a house appears once per resident in units and idle, once per place in
	 * homes, and an employer once per worker in employed.
	 */
	public static Vector units = new Vector();
	public static Vector employed = new Vector();
	public static Vector idle = new Vector();
	public static Vector homes = new Vector();
	public static Vector notices = new Vector();
	public static Vector herbs = new Vector();
	public static Vector elixirs = new Vector();
	public static Vector damaged = new Vector();

	/** Empties every list (a level starts). */
	static void reset()
	{
		units.removeAllElements();
		employed.removeAllElements();
		idle.removeAllElements();
		homes.removeAllElements();
		notices.removeAllElements();
		herbs.removeAllElements();
		elixirs.removeAllElements();
		damaged.removeAllElements();
	}

	/** An idle resident starts working for a building; false when nobody is idle. */
	static boolean hire(Hero employer)
	{
		if (idle.isEmpty())
		{
			return false;
		}
		// Any idle entry will do, so the last one is dropped; employed gets the employer, not the
		// house the resident came from.
		idle.removeElementAt(idle.size() - 1);
		employed.addElement(employer);
		return true;
	}

	/** A worker of a building becomes idle. */
	static void release(Hero employer)
	{
		if (employed.removeElement(employer))
		{
			idle.addElement(employer);
		}
	}

	/** Sets the number of places of a house; residents beyond them move out. */
	static void setPlaces(Hero house, int n)
	{
		// The loop body is empty: each test removes one entry of this house, and the loop stops
		// once none is left.
		while (homes.removeElement(house))
		{
		}
		for (int i = 0; i < n; i++)
		{
			homes.addElement(house);
		}
		// house.first counts its residents and each leave lowers it by one, so this stops at n.
		while (house.first > n)
		{
			leave(house);
		}
	}

	/** A new resident moves in while the mood is fair and the house has room. */
	static void grow(Hero house)
	{
		if (GameState.mood < 20 && house.first > 0)
		{
			leave(house);
		}
		else if (GameState.mood >= 40 && house.first < house.getMaxPoints())
		{
			house.first++;
			units.addElement(house);
			idle.addElement(house);
		}
	}

	/** A resident of a house moves away; when nobody is idle a worker is taken off first. */
	static void leave(Hero house)
	{
		// With nobody idle, the departing resident is a worker, so the last employer gives one up
		// first.
		if (idle.isEmpty() && !employed.isEmpty())
		{
			((Hero) employed.lastElement()).prevOption();
		}
		house.first--;
		units.removeElement(house);
		if (!idle.isEmpty())
		{
			idle.removeElementAt(idle.size() - 1);
		}
	}

	/** the maker of items given back from a repair kit */
	static final Hero RETURNED = new Hero(-1, 0);

	/** An item comes back from a repair kit into a list. */
	static void giveBack(Vector list)
	{
		list.addElement(RETURNED);
		// extra counts the items in the lists that this maker made; use lowers it again.
		RETURNED.extra++;
	}

	/** Takes one item of a list (herbs or elixirs) out of the stock; false when there is none. */
	static boolean use(Vector list)
	{
		if (list.isEmpty())
		{
			return false;
		}
		// The last item goes, and its maker's extra drops by one, undoing giveBack or the making.
		Hero maker = (Hero) list.lastElement();
		list.removeElementAt(list.size() - 1);
		maker.extra--;
		return true;
	}
}
