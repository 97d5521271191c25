/*
 * Field holder for a lookup's raw data, timestamp, text parts, numeric code, names and per-field
 * value lists. A new instance starts with an empty suffix, code -1 and empty collections.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LookupResult {
    byte[] data;
    long timestamp;
    String text;
    String prefix;
    String suffix;
    int code;
    ArrayList<String> names;
    HashMap<String,List<String>> fieldValues;

    public LookupResult() {
        suffix = "";
        code = -1;
        names = new ArrayList(1);
        fieldValues = new HashMap(6);
    }

    public byte[] getData()
    {
        return data;
    }
    public int getCode()
    {
        return code;
    }
}
