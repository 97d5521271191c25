package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.WeakHashMap;

/**
 * Drawables of the app's own resources, loaded once per id. clear() drops them, e.g. after the
 * style changes.
 */
public class DrawableCache {
    private static DrawableCache instance;

    private WeakHashMap<Integer, Drawable> drawables = new WeakHashMap<Integer, Drawable>(32);

    private DrawableCache() {
    }

    public static synchronized DrawableCache getInstance() {
        if (instance == null) {
            instance = new DrawableCache();
        }
        return instance;
    }

    /**
     * null when the id is unknown.
     */
    public synchronized Drawable getDrawable(Context context, int resId) {
        if (drawables == null) {
            drawables = new WeakHashMap<Integer, Drawable>(32);
        }
        Drawable drawable = drawables.get(resId);
        if (drawable == null) {
            try {
                drawable = context.getResources().getDrawable(resId);
            } catch (Exception e) {
                drawable = null;
            }
            if (drawable != null) {
                drawables.put(resId, drawable);
            }
        }
        return drawable;
    }

    public synchronized void clear() {
        drawables.clear();
    }
}
