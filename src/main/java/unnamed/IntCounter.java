package unnamed;

import java.util.HashMap;
import java.util.Set;

/**
 * Counts per integer key (AttachmentLog: attachment type to number of uses).
 */
class IntCounter {
    private final HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>(8);

    /** Adds amount to the count of key. */
    void add(int key, int amount) {
        Integer old = counts.get(key);
        counts.put(key, (old == null ? 0 : old.intValue()) + amount);
    }

    /** The count of key, 0 when it was never added. */
    int get(int key) {
        Integer value = counts.get(key);
        return value == null ? 0 : value.intValue();
    }

    int size() {
        return counts.size();
    }

    void clear() {
        counts.clear();
    }

    Set<Integer> keys() {
        return counts.keySet();
    }
}
