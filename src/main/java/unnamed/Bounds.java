package unnamed;

/**
 * 
 * left, top, right, bottom
 *
 */
public interface Bounds {
	/**
	 * Each getter returns one edge; nothing here relates the edges to each other.
	 */
	public int getLeft();
	public int getTop();
	public int getRight();
	public int getBottom();
}
