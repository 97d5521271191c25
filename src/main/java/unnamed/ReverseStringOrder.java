package unnamed;

import java.util.Comparator;

/**
 * Orders GifCache's image names from last to first (reverse natural string order).
 */
class ReverseStringOrder implements Comparator<String> {
    final GifCache cache;

    ReverseStringOrder(GifCache cache) {
        this.cache = cache;
    }

    @Override
    public int compare(String first, String second) {
        return second.compareTo(first);
    }
}
