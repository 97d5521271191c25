/*
 * Marker interface that combines Valued and ImageElementApi and adds no members of its own.
 */
package unnamed;

public interface SettingsSource extends Valued, ImageElementApi
{
}
