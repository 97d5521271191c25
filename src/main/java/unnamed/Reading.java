/*
 * Reading exposes an enabled flag, a numeric weight and a short code.
 */
package unnamed;

public interface Reading {
	public boolean isEnabled();
	public double getWeight();
	public short getCode();
}
