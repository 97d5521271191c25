package unnamed;

/**
 * Both fields are public and mutable, and this class does not override equals or hashCode.
 */
public class Pair<K, V>
{
	/**
	 * key of this <code>Pair</code>.
	 */
	public K first;
	/**
	 * value of this <code>Pair</code>.
	 */
	public V second;

	/**
	 * Creates a new pair
	 *
	 * @param k
	 *            The key for this pair
	 * @param v
	 *            The value to use for this pair
	 */
	public Pair(K k, V v)
	{
		this.first = k;
		this.second = v;
	}
}
