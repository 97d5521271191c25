package unnamed;

/**
 * Columns of a stored MMS draft: id, subject and the subject's charset, in that order.
 */
public class DraftProjection {
    public static final String[] PROJECTION = { "_id", "sub", "sub_cs" };
}
