/*
 * A growable list of primitive ints kept in the public array data, with the public count size
 * marking how many leading slots hold elements. add and insert grow the array first when it is
 * full, and removeAt shifts later elements left. Growth adds a fixed step or doubles the capacity,
 * and never gives less than the capacity that was asked for. removeAt and clear set freed slots
 * back to zero.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class IntList
{
	public int[] data;
	public int size;
	private int growth;

	/**
	 * initialCapacity must not be negative; a growthStep of zero or less makes grow double the
	 * capacity instead.
	 */
	public IntList(int initialCapacity, int growthStep)
	{
		if (initialCapacity < 0)
			throw new IllegalArgumentException(new StringBuffer().append("Illegal Capacity: ").append(initialCapacity).toString());
		else
		{
			this.data = new int[initialCapacity];
			this.growth = growthStep;
		}
	}

	public IntList(int initialCapacity) {
		this(initialCapacity, 0);
	}

	public IntList() {
		this(10);
	}

	private void grow(int minCapacity)
	{
		int oldCapacity = this.data.length;
		int[] oldData = this.data;
		int newCapacity;
		// Example: capacity 10 with growth 0 becomes 20, and with growth 5 becomes 15; capacity 0
		// doubles to 0, so minCapacity 1 is used instead.
		if ((newCapacity = this.growth > 0 ? oldCapacity + this.growth : oldCapacity << 1) < minCapacity)
			newCapacity = minCapacity;

		this.data = new int[newCapacity];
		// Only the first size elements are copied; the rest of the new array starts at zero.
		System.arraycopy(oldData, 0, this.data, 0, this.size);
	}

	public final int get(int index)
	{
		if (index >= this.size)
			throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" >= ").append(this.size).toString());
		else
		{
			try
			{
				return this.data[index];
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				// The size check above passes negative indexes, so they fail on the array access
				// and are reported here with a "< 0" message.
				throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" < 0").toString());
			}
		}
	}

	public final int first()
	{
		if (this.size == 0)
			throw new NoSuchElementException();
		else
			return this.data[0];
	}

	public final void set(int element, int index)
	{
		if (index >= this.size)
			throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" >= ").append(this.size).toString());
		else
			this.data[index] = element;
	}

	public final void removeAt(int index)
	{
		if (index >= this.size)
			throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" >= ").append(this.size).toString());
		else if (index < 0)
			throw new ArrayIndexOutOfBoundsException(index);
		else
		{
			int numMoved;
			// Example: size 5 and index 1 gives numMoved 3, so elements 2 to 4 shift one slot
			// left.
			if ((numMoved = this.size - index - 1) > 0)
				System.arraycopy(this.data, index + 1, this.data, index, numMoved);

			this.size--;
			// The vacated last slot is zeroed, so slots past size stay zero.
			this.data[this.size] = 0;
		}
	}

	public final void insert(int element, int index)
	{
		int newSize;
		// index may equal size, which appends; with size 3 the indexes 0 to 3 are allowed.
		if (index >= (newSize = this.size + 1))
			throw new ArrayIndexOutOfBoundsException(new StringBuffer().append(index).append(" > ").append(this.size).toString());
		else
		{
			if (newSize > this.data.length)
				this.grow(newSize);

			// The tail shifts one slot right before the new element is written into the gap.
			System.arraycopy(this.data, index, this.data, index + 1, this.size - index);
			this.data[index] = element;
			this.size++;
		}
	}

	public final void add(int i)
	{
		int newSize;
		if ((newSize = this.size + 1) > this.data.length)
			this.grow(newSize);

		this.data[this.size++] = i;
	}

	public final void clear()
	{
		// Only the used slots are zeroed; the capacity of data is kept.
		for (int i = 0; i < this.size; i++)
		{
			this.data[i] = 0;
		}

		this.size = 0;
	}

	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		return buffer.toString();
	}
}
