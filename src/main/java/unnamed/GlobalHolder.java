/*
 * Holds one process-wide ThemeStyle; getInstance returns null until setInstance has been called.
 */
package unnamed;

public class GlobalHolder {
    private static ThemeStyle instance = null;

    public static ThemeStyle getInstance() {
        return instance;
    }

    public static void setInstance(ThemeStyle instance) {
        GlobalHolder.instance = instance;
    }
}
