package unnamed;

/**
 * Describes the files of the data update as the bundles list them.
 */
public class ResourceUtils {

    /**
     * One downloadable file: its name under the base URL, its size in bytes, stamp (hex MD5 of
     * the file as served), whether it is a zip archive, and md5 (hex MD5 of the data itself: the
     * archive's first entry, or the file built from a patch).
     */
    public static class ResourceSpec {
        public String name;
        public int size;
        public String stamp;
        public boolean zipped;
        public String md5;

        public void reset() {
            name = null;
            size = 0;
            stamp = null;
            zipped = false;
            md5 = null;
        }

        /** Reads the keys name, size, stamp, zipped (1 or true) and md5 of a bundle section. */
        public void fillFrom(DataBundle bundle, String section) {
            reset();
            name = bundle.getValue(section, "name");
            try {
                String value = bundle.getValue(section, "size");
                size = value == null ? 0 : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                size = 0;
            }
            stamp = bundle.getValue(section, "stamp");
            String z = bundle.getValue(section, "zipped");
            zipped = "1".equals(z) || "true".equalsIgnoreCase(z);
            md5 = bundle.getValue(section, "md5");
        }
    }

    /** The state the bundle's [status] section gives a data file, 0 when it gives none. */
    public static int getStatus(DataBundle bundle, String name) {
        String value = bundle.getValue("status", name);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The info section that updates a data file from the installed version: the patch section
     * "name_version" when the info bundle has one, else the full-file section "name".
     */
    public static String getSectionName(DataBundle info, String name, String version) {
        String patch = name + "_" + version;
        return info.hasSection(patch) ? patch : name;
    }

    /** Whether a section name from getSectionName is a patch section. */
    public static boolean isPatchSection(String section, String name) {
        return !section.equals(name);
    }
}
