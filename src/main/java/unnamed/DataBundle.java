package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A sectioned key/value file of the data update, UTF-8 text:
 * <pre>
 * [section]
 * key=value
 * </pre>
 * Lines starting with '#' or ';' and blank lines are skipped. Sections and keys keep file order.
 */
public class DataBundle {

    private final LinkedHashMap<String, LinkedHashMap<String, String>> sections =
            new LinkedHashMap<String, LinkedHashMap<String, String>>();

    public boolean loadFile(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(16, file.length()));
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return loadBytes(out.toByteArray());
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Parses the text; false when it holds no section or a line outside any section. */
    public boolean loadBytes(byte[] data) {
        sections.clear();
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            return false;
        }
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        LinkedHashMap<String, String> current = null;
        for (String raw : text.split("\r?\n|\r")) {
            String line = raw.trim();
            if (line.length() == 0 || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                current = sections.get(name);
                if (current == null) {
                    current = new LinkedHashMap<String, String>();
                    sections.put(name, current);
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (current == null || eq <= 0) {
                sections.clear();
                return false;
            }
            current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return !sections.isEmpty();
    }

    public boolean hasSection(String section) {
        return sections.containsKey(section);
    }

    /** The keys of a section in file order; empty when there is no such section. */
    public List<String> getKeys(String section) {
        LinkedHashMap<String, String> values = sections.get(section);
        return values == null ? new ArrayList<String>() : new ArrayList<String>(values.keySet());
    }

    public String getValue(String section, String key) {
        LinkedHashMap<String, String> values = sections.get(section);
        return values == null ? null : values.get(key);
    }

    /** Whether both bundles hold the same sections, keys and values. */
    public boolean sameAs(DataBundle other) {
        return other != null && sections.equals(other.sections);
    }
}
