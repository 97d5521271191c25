/*
 * Read-only view over a caller's list of readings, which it shares rather than copies.
 */
package unnamed;

import java.util.ArrayList;

public class SafeList implements Indexed
{

	private final ArrayList<Reading> items;

	SafeList(ArrayList<Reading> items)
	{
		this.items = items;
	}
	
	@Override
	public int getLength()
	{
		return items.size();
	}
	
	// Returns null for an index out of range.
	@Override
	public Reading item(int x)
	{
		Reading result = null;
		try
		{
			return items.get(x);
		}
		catch (IndexOutOfBoundsException ex)
		{}
		
		return result;
	}
}
