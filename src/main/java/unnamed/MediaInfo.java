/*
 * Plain mutable record of a media item's label, URL, flags, size and timestamp.
 */
package unnamed;

public final class MediaInfo
{
	public String label;
	public String url;
	public int flags;
	public int size;
	public long timestamp;
}
