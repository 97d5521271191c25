/*
 * Supplies grid-style items, each an icon stacked over a single-line label. Labels come from a
 * string array resource and icons from a parallel id array. resolveTextColor picks the text color
 * for the theme type, and that color is re-applied on each bind. getView builds a view with
 * createItemView only when none is recycled and always passes it through bindView. onThemeChanged
 * recomputes the color and refreshes the list when the theme type changes or, for type 3, the
 * stored theme package name changes.
 */
package com.evteria.walisms.control;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.walisms.R;
import com.evteria.walisms.ui.PreferenceStore;

import java.lang.ref.WeakReference;

import unnamed.ThemeManager;
import unnamed.DrawableCache;

final class ThemedTextAdapter extends BaseAdapter {

    /**
     * Holder for item cache.
     */
    public class ItemHolder {
        public ImageView iconView;
        public TextView textView;
    }

    private final WeakReference<Activity> activityRef;
    /** Item labels. */
    private String[] items;
    /**
     * Icon ids are paired with items by index, so this array must be at least as long as items.
     */
    private int[] iconIds;
    /**
     * Obtained once from DrawableCache.getInstance() and reused for every bind.
     */
    private DrawableCache iconLoader;


    private int themeType;
    /** Text color to show. */
    private int textColor;

    private String themePackageName;

    /**
     * The display density, which scales the icon's top margin into pixels.
     */
    private final float density;


    public ThemedTextAdapter(Context context, final float density, final int themeType
            , final int resId, final int[] iconIds) {
        this.density = density;

        // The context must be an Activity, or this cast throws ClassCastException.
        this.activityRef = new WeakReference<Activity>((Activity) context);
        this.items = activityRef.get().getResources().getStringArray(resId);

        this.iconIds = iconIds;
        this.iconLoader = DrawableCache.getInstance();

        this.themeType = themeType;
        resolveTextColor();
        // Only type 3 records the stored package name, which onThemeChanged uses to notice a
        // package switch under the same type.
        if ( 3 == themeType ) {
            this.themePackageName = PreferenceStore.getInstance(context.getApplicationContext()).getString("theme_package_name");
        }
    }

    private void resolveTextColor() {
        final Resources resources = this.activityRef.get().getResources();
        // Types 0 to 2 read bundled colors, and type 3 asks ThemeManager for the named color.
        // Other values keep the previous color.
        switch (themeType) {
        case 0:
            this.textColor = resources.getColor(R.color.var_item_color_dark);
            break;
        case 1:
            this.textColor = resources.getColor(R.color.var_item_color_bright);
            break;
        case 2:
            this.textColor = resources.getColor(R.color.var_item_color_silver);
            break;
        case 3:
            ThemeManager mgr = ThemeManager.getInstance(activityRef.get().getApplicationContext());
            this.textColor = mgr.getColor("settings_item");
            break;
        default:
            break;
        }
    }

    private View createItemView() {
        final Context context = this.activityRef.get();
        final LinearLayout item = new LinearLayout(context);
        final ItemHolder ih = new ItemHolder();
        item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.setOrientation(LinearLayout.VERTICAL);

        final ImageView iv = new ImageView(context);
        final LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p1.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        // Two units scaled by density; for example, density 1.5 gives (int) 3.0, which is 3
        // pixels.
        p1.topMargin = (int) (2 * density);

        item.addView(iv, p1);
        ih.iconView = iv;

        final TextView tv = new TextView(context);
        tv.setSingleLine(true);
        tv.setTextSize(12f);
        tv.setGravity(Gravity.CENTER);
        // This sets only the color at creation time; bindView sets it again on each bind.
        tv.setTextColor(textColor);
        final LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p2.gravity = Gravity.CENTER_HORIZONTAL;

        item.addView(tv, p2);
        ih.textView = tv;

        item.setTag(ih);
        return item;
    }

    /** Refreshes the text color when the theme type or the theme package changed. */
    public void onThemeChanged(final int themeType, final PreferenceStore ps) {
        boolean shouldUpdate = false;
        if (themeType != this.themeType) {
            shouldUpdate = true;
            this.themeType = themeType;
        } else if (3 == themeType && !ps.getString("theme_package_name").equals(this.themePackageName)) {
            shouldUpdate = true;
        }
        if (shouldUpdate) {
            resolveTextColor();
            notifyDataSetChanged();
        }
    }

    public void bindView(View convertView, int position) {
        ItemHolder ih = (ItemHolder) convertView.getTag();
        final TextView tv = ih.textView;
        tv.setText(items[position]);
        // Re-applied on each bind so rows built before a theme change pick up the new color after
        // notifyDataSetChanged.
        tv.setTextColor(this.textColor);
        // The icon is set as the view's background and is fetched on each bind through the shared
        // DrawableCache.
        ih.iconView.setBackgroundDrawable(this.iconLoader.getDrawable(this.activityRef.get(), iconIds[position]));
    }

    /**
     * How many items are in the data set represented by this Adapter.
     */
    @Override
    public int getCount() {
        return items.length;
    }

    /**
     * Get the data item associated with the specified position in the data set.
     */
    @Override
    public Object getItem(int position) {
        return items[position];
    }

    /**
     * Get the row id associated with the specified position in the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createItemView();
        }
        bindView(convertView, position);
        return convertView;
    }
}
