package unnamed;

/**
 * One row of a sorted cursor: its sort key, its tie-break value and its position in the wrapped
 * cursor.
 */
class SortEntry {
    long key;
    long order;
    int index;
}
