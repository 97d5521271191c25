package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * State of the firewall data update: where the data files live, which of them the update manages,
 * the installed data version, the last check time and whether an install is running. Runs the
 * update tasks (register) on worker threads.
 */
public class PrefsManager {

    private static final String PREFS_NAME = "firewall_update";
    private static final String KEY_DATA_VERSION = "data_version";
    private static final String KEY_LAST_CHECK = "last_check_time";

    /** The update server: the index file and every file it lists are fetched under this URL. */
    private static final String BASE_URL = "http://rules.example/kinghelper/";
    private static final String INDEX_NAME = "index.ini";

    /** Data files the update manages, with their display names and version kinds. */
    private static final String[] NAMES = {"firewall_sys_rules.db"};
    private static final String[] DISPLAY_NAMES = {"Spam rule library"};
    /** FileUtils3.getVersionString kinds: 3 = database with a version table. */
    private static final int[] VERSION_TYPES = {3};

    private static PrefsManager instance;

    private Context context;
    private volatile int updateState;

    public static synchronized PrefsManager getInstance() {
        if (instance == null) {
            instance = new PrefsManager();
        }
        return instance;
    }

    public void init(Context appContext) {
        context = appContext;
        DownloadCache.getInstance().init(
                new File(appContext.getCacheDir(), "firewall_update").getPath());
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static int indexOf(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs the task on a new worker thread. A finished update check (type 1) without error is
     * remembered as the last check time.
     */
    public void register(final BackgroundTask task) {
        new Thread("BackgroundTask-" + task.getType()) {
            @Override
            public void run() {
                task.run();
                if (task.getType() == 1 && task.getErrorCode() == 0) {
                    prefs().edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).commit();
                }
            }
        }.start();
    }

    /** Where a data file lives: the app's files folder. */
    public String getPath(String name) {
        return new File(context.getFilesDir(), name).getPath();
    }

    public String getBaseUrl() {
        return BASE_URL;
    }

    public String getIndexName() {
        return INDEX_NAME;
    }

    public String getDataVersion() {
        return prefs().getString(KEY_DATA_VERSION, "0");
    }

    public void setDataVersion(String version) {
        prefs().edit().putString(KEY_DATA_VERSION, version).commit();
    }

    /** Whether the update manages a data file of this name. */
    public boolean contains(String name) {
        return indexOf(name) >= 0;
    }

    /** The installed version of a data file as the file itself tells it, "0" when absent. */
    public String getVersion(String name) {
        int i = indexOf(name);
        if (i < 0) {
            return "0";
        }
        String version = FileUtils3.getVersionString(VERSION_TYPES[i], getPath(name));
        return version == null ? "0" : version;
    }

    public String getDisplayName(String name) {
        int i = indexOf(name);
        return i < 0 ? name : DISPLAY_NAMES[i];
    }

    /** Nonzero while an install runs. */
    public int getUpdateState() {
        return updateState;
    }

    void setUpdateState(int state) {
        updateState = state;
    }

    /** When the last update check finished, 0 if never. */
    public long getLastCheckTime() {
        return prefs().getLong(KEY_LAST_CHECK, 0L);
    }
}
