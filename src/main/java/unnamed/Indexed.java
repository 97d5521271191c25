package unnamed;

/**
 * An ordered, read-only list of time readings (begin or end values of a timed element).
 */
public interface Indexed {
    int getLength();

    /** The reading at the index, or null when the index is out of range. */
    Reading item(int index);
}
