package unnamed;

/**
 * One looked-up number: the contact it belongs to (name, person id, photo) and its area. The
 * contact caches, the area lookup and the SIM lookup all fill and hand on this one record.
 */
public class ContactInfo2 {
    /** Display name of the contact, or the names of several recipients joined for display. */
    public String name;
    /** Area of the number as the area data names it. */
    public String area;
    /** Contact (person) id, 0 when the number belongs to no contact. */
    public long personId;
    /** The number the record was looked up for. */
    public String number;
    /** The address string a joined record was built from. */
    public String address;
    /** Set when the number carried a calling-card prefix. */
    public boolean showLabel;
    /** Where the name came from: 0 the contacts, 1 the SIM. */
    public int source;
    /** Photo id of the contact, 0 when it has none. */
    public long photoId;

    public ContactInfo2() {
    }
}
