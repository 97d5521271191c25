package unnamed;

/**
 * Compares dotted version strings part by part as numbers: "1.0.10" is newer than "1.0.9". A
 * missing part counts as 0, a null or empty version is older than any other.
 */
public class VersionComparator {

    public static int compare(String a, String b) {
        boolean emptyA = a == null || a.trim().length() == 0;
        boolean emptyB = b == null || b.trim().length() == 0;
        if (emptyA || emptyB) {
            return emptyA == emptyB ? 0 : (emptyA ? -1 : 1);
        }
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            long va = i < pa.length ? parsePart(pa[i]) : 0;
            long vb = i < pb.length ? parsePart(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
