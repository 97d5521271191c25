/*
 * Static helpers for an Android messaging app: checking installed packages, launching view, home,
 * market and service intents, and detecting whether a messaging screen heads the running tasks.
 * Others pull a fixed-prefix link out of a message body, back up a database file and resolve the
 * stored theme style. The class holds no state, and the private constructor blocks instantiation.
 * openViewIntent, openMarketSearch and openHomePage swallow the exception thrown when no activity
 * handles the intent, so callers get no failure signal. resolveThemeStyle relies on
 * isPackageInstalled to decide whether a stored theme package is still usable.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.Uri;

import cn.com.evteria.walisms.WaliSmsApp;
import cn.com.evteria.walisms.provider.ProviderContracts;
import cn.com.evteria.walisms.service.SecureService;
import cn.com.evteria.weibo.sina.SinaWeiboProxy;
import com.evteria.walisms.ui.PreferenceStore;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class AppUtils {
    /**
     * Six, the character count of the bracketed tag literal, computed once when the class loads.
     */
    public static final int   TAG_LENGTH = "[WSMS]".length();

    private AppUtils() {

    }

    /**
     * Returns 16 when the package is missing or has no versionName. Otherwise it returns 48 if
     * versionCode is at least 10 and 32 below that, so versionCode 9 gives 32. The flag goes to
     * getPackageInfo unchanged.
     */
    public static int getPackageVersionLevel(Context context, String packageName, int flag) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        int result = 16;

        try {
            pi = pm.getPackageInfo(packageName, flag);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pi != null && pi.versionName != null) {
            if (pi.versionCode >= 10) {
                result = 48;
            } else {
                result = 32;
            }
        }

        return result;
    }

    public static String extractVmUrl(String body) {
        String result = null;
        if (body != null && body.length() > 0) {
            // Everything from the first occurrence of the fixed link prefix up to the next space,
            // or to the end, is returned, so "see <prefix>ab12 now" gives "<prefix>ab12". A null
            // or empty body, or one without the prefix, gives null.
            int p = body.indexOf("http://vm.sms-vendor.example/");
            if (p != -1) {
                result = body.substring(p);
                if (result.indexOf(" ") != -1) {
                    result = result.split(" ")[0];
                }
            }
        }
        return result;
    }

    public static void openSinaWeibo(Activity activity) {
        Intent intent = new Intent(activity, SinaWeiboProxy.class);
        intent.putExtra("cn.com.evteria.weibo.concern", true);
        activity.startActivity(intent);
    }

    public static void openViewIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Returns whether a messaging screen is at the base of the top task,
     * or a screen of this app is at the base of one of the running tasks.
     */
    public static final boolean isMessagingForeground(Context context) {
        boolean foreground = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the four most recent tasks are examined, and the first entry is the top task.
        List<ActivityManager.RunningTaskInfo> currentTasks = am.getRunningTasks(4);
        Iterator<ActivityManager.RunningTaskInfo> iterator = currentTasks.iterator();

        if (iterator.hasNext()) {
            ActivityManager.RunningTaskInfo taskInfo = iterator.next();
            // A null first entry ends the check with false, and later tasks are then not scanned.
            if (taskInfo != null) {
                ComponentName currentActivity = taskInfo.baseActivity;
                String pakPackageName = currentActivity.getPackageName();
                String className = currentActivity.getClassName();
                // The compose screen matches by class name alone, whatever its package, while the
                // conversation list must also come from the stock messaging package.
                if ((pakPackageName.equals("com.android.mms") && className.equals("com.android.mms.ui.ConversationList")) ||
                        (className.equals("com.android.mms.ui.ComposeMessageActivity"))) {
                    foreground = true;
                } else if (isSmsActivity(pakPackageName, className)) {
                    foreground = true;
                } else {
                    // Later tasks are checked only against this app's own screens, and the first
                    // match ends the scan.
                    while (iterator.hasNext()) {
                        taskInfo = iterator.next();
                        if (taskInfo != null) {
                            currentActivity = taskInfo.baseActivity;
                            pakPackageName = currentActivity.getPackageName();
                            className = currentActivity.getClassName();
                            if (isSmsActivity(pakPackageName, className)) {
                                foreground = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return foreground;
    }

    /**
     * True unless the package manager reports the name as not found; the returned info is
     * discarded.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean result = true;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * The first class must also come from this app's package, while the other two match on class
     * name alone, ignoring case.
     */
    private static boolean isSmsActivity(String packageName, String className) {
        return (packageName.equals("cn.com.evteria.walisms") && className.equalsIgnoreCase("cn.com.evteria.walisms.SmsActivity")) ||
                className.equalsIgnoreCase("cn.com.evteria.walisms.SmsConversationActivity") ||
                className.equalsIgnoreCase("cn.com.evteria.walisms.ComposeMessageActivity");
    }

    /**
     * backupFolder is joined to dbName by plain string concatenation, so it must end with a path
     * separator. Any exception, including one from the copy, yields false.
     */
    public static boolean backupDatabase(Context context, String dbName, String backupFolder) {
        boolean ok = false;
        try {
            File file = context.getDatabasePath(dbName);
            String dbPath = file.getAbsolutePath();
            if (dbPath != null) {
                FileUtils.copyFile(new File(dbPath), new File(backupFolder + dbName), false);
                ok = true;
            }
        } catch (Exception e) {
            // IGNORE
        }
        return ok;
    }

    /**
     * Style defaults to 2, and only style 3 depends on an external theme package. If the stored
     * package name is missing or no longer installed, the preferences are reset to style 2, the
     * theme name is dropped and saved, the theme manager loads no package and 2 is returned. Any
     * other stored style is returned without loading a theme.
     */
    public static int resolveThemeStyle(Context context) {
        PreferenceStore pstore = PreferenceStore.getInstance(context);
        int style = pstore.getInt("style", 2);
        if (3 == style) {
            String themePackageName = pstore.getString("theme_package_name");
            ThemeManager themeManager = ThemeManager.getInstance(context);
            if (themePackageName != null && isPackageInstalled(context, themePackageName)) {
                themeManager.loadThemePackage(themePackageName);
            } else {
                pstore.putString("style", "2");
                pstore.remove("theme_package_name");
                pstore.save();
                themeManager.loadThemePackage((String) null);
                style = 2;
            }
        }
        return style;
    }

    /**
     * Restarts the named package through the activity manager, then brings up the home screen.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
     */
    public static void restartApp(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.restartPackage(packageName);
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(home);
    }

    public static void openMarketSearch(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a market search URI keyed by package name; if no app handles it, the exception is
        // dropped.
        intent.setData(Uri.parse("market://search?q=pname:" + packageName));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // IGNORE
        }
    }

    /**
     * Checks for the fixed app-store package name with the same not-found test as
     * isPackageInstalled.
     */
    public static boolean isAppStoreInstalled(Context context) {
        boolean installed = true;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Tries three package names in turn and stops at the first one that is installed, so it
     * returns false only when all three are missing.
     */
    public static boolean hasNetworkAssistant(Context context) {
        boolean hasNA = true;
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo("com.evteria.NetworkAssistant", 0);
        } catch (PackageManager.NameNotFoundException e) {
            hasNA = false;
        }
        if (!hasNA) {
            try {
                PackageManager pm = context.getPackageManager();
                pm.getPackageInfo("cn.com.tc.wlnet", 0);
                hasNA = true;
            } catch (PackageManager.NameNotFoundException e) {
                hasNA = false;
            }
            if (!hasNA) {
                try {
                    PackageManager pm = context.getPackageManager();
                    pm.getPackageInfo("com.datausagedefender.free", 0);
                    hasNA = true;
                } catch (PackageManager.NameNotFoundException e) {
                    hasNA = false;
                }
            }
        }
        return hasNA;
    }

    public static void startSecureService(Context context) {
        Intent intent = new Intent(context, SecureService.class);
        context.startService(intent);
    }

    /**
     * Any exception from the app singleton or from its clearReleaseListener call is swallowed.
     */
    public static void clearAppReleaseListener(Context context) {
        try {
            WaliSmsApp.getInstance().clearReleaseListener();
        } catch (Exception e) {
            // IGNORE
        }
    }

    /**
     * Inserts a single row into the favorite-folder provider, with folder_name taken from a string
     * resource. An SQLException is printed and not rethrown.
     */
    public static void insertDefaultFolder(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("folder_name", context.getResources().getString(2131361831));
        try {
            resolver.insert(ProviderContracts.FavoriteFolderColumns.CONTENT_URI, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the locale from the current resource configuration.
     */
    public static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Opens the fixed home page in a viewer and ignores the case where no handler is found.
     */
    public static void openHomePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sms-vendor.example/wap/index.html?cv=ANDROIDWLDX_3.8.0"));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
