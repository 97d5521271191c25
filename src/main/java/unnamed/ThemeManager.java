package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evteria.walisms.ui.PreferenceStore;

/**
 * Named colours, drawables and strings of the installed theme package (style 3). A name the theme
 * package lacks is looked up in the app's own resources; a name neither holds gives 0 or null.
 */
public class ThemeManager {
    private static ThemeManager instance;

    private Context appContext;
    private String packageName;
    private Resources themeResources;

    private ThemeManager(Context context) {
        appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // Starts with the package stored by the theme screens, if any.
        loadThemePackage(PreferenceStore.getInstance(appContext).getString("theme_package_name"));
    }

    public static synchronized ThemeManager getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeManager(context);
        }
        return instance;
    }

    /**
     * Switches to the given theme package. null, or a package that is not installed, leaves only
     * the app's own resources.
     */
    public synchronized void loadThemePackage(String themePackageName) {
        if (themePackageName != null && themePackageName.equals(packageName) && themeResources != null) {
            return;
        }
        packageName = null;
        themeResources = null;
        if (themePackageName == null || themePackageName.length() == 0) {
            return;
        }
        try {
            Context themeContext = appContext.createPackageContext(themePackageName,
                    Context.CONTEXT_IGNORE_SECURITY);
            themeResources = themeContext.getResources();
            packageName = themePackageName;
        } catch (Exception e) {
            // not installed: own resources only
        }
    }

    /**
     * Returns the resources holding the name and its id there, theme package first.
     */
    private Object[] find(String name, String type) {
        if (name == null) {
            return null;
        }
        if (themeResources != null) {
            int id = themeResources.getIdentifier(name, type, packageName);
            if (id != 0) {
                return new Object[] { themeResources, id };
            }
        }
        Resources own = appContext.getResources();
        int id = own.getIdentifier(name, type, appContext.getPackageName());
        if (id != 0) {
            return new Object[] { own, id };
        }
        return null;
    }

    /**
     * 0 when neither package has the colour.
     */
    public synchronized int getColor(String name) {
        Object[] found = find(name, "color");
        if (found != null) {
            try {
                return ((Resources) found[0]).getColor((Integer) found[1]);
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * null when neither package has the drawable.
     */
    public synchronized Drawable getDrawable(String name) {
        Object[] found = find(name, "drawable");
        if (found != null) {
            try {
                return ((Resources) found[0]).getDrawable((Integer) found[1]);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * The image drawn at the bottom of a list or layout ("bg_main_tail"). It is decoded as a bitmap,
     * since the expand views draw only BitmapDrawables; null when there is none.
     */
    public synchronized Drawable getTailDrawable(String name) {
        Object[] found = find(name, "drawable");
        if (found != null) {
            try {
                Resources res = (Resources) found[0];
                Bitmap bitmap = BitmapFactory.decodeResource(res, (Integer) found[1]);
                if (bitmap != null) {
                    return new BitmapDrawable(res, bitmap);
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * null when neither package has the string.
     */
    public synchronized String getString(String name) {
        Object[] found = find(name, "string");
        if (found != null) {
            try {
                return ((Resources) found[0]).getString((Integer) found[1]);
            } catch (Exception e) {
            }
        }
        return null;
    }
}
