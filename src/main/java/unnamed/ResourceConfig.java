package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Looks up resources of the app's own package by name.
 */
public class ResourceConfig {
    private static ResourceConfig instance;

    private Resources resources;
    private String packageName;

    private ResourceConfig(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
    }

    public static synchronized ResourceConfig getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceConfig(context);
        }
        return instance;
    }

    private int getId(String name, String type) {
        return resources.getIdentifier(name, type, packageName);
    }

    public int getDrawableId(String name) {
        return getId(name, "drawable");
    }

    public int getAnimId(String name) {
        return getId(name, "anim");
    }

    public int getColorId(String name) {
        return getId(name, "color");
    }

    /**
     * null when the name is unknown.
     */
    public String getString(String name) {
        int id = getId(name, "string");
        return id != 0 ? resources.getString(id) : null;
    }

    public String[] getStringArray(String name) {
        int id = getId(name, "array");
        return id != 0 ? resources.getStringArray(id) : null;
    }

    public Drawable getDrawable(String name) {
        int id = getDrawableId(name);
        return id != 0 ? resources.getDrawable(id) : null;
    }
}
