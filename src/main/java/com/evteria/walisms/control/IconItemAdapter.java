/*
 * Supplies list rows that each pair an icon, a label from a string array resource and a trailing
 * arrow, all colored for the current theme. The constructor loads the labels and calls
 * updateResources, which picks the arrow drawable and text color for the theme type. getView then
 * binds those shared values into recycled QItemView rows. setArrayResId and onThemeChanged reload
 * only when something differs, then call notifyDataSetChanged so the list rebinds its rows.
 */
package com.evteria.walisms.control;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evteria.walisms.R;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QItemView;

import java.lang.ref.WeakReference;

import unnamed.ThemeManager;
import unnamed.DrawableCache;

final class IconItemAdapter extends BaseAdapter {

    /**
     * A weak reference does not keep the activity from being collected, and each use calls get()
     * again.
     */
    private final WeakReference<Activity> activityRef;
    /** Item labels. */
    private String[] labels;
    /**
     * Icon resource ids are matched to labels by index, so this array must hold at least as many
     * entries as the label array.
     */
    private int[] iconIds;

    private int themeType;
    /** Text color to show. */
    private int textColor;
    /** Cached arrow drawable. */
    private Drawable arrowDrawable;
    private int arrayResId;

    private String themePackageName;


    public IconItemAdapter(Context context, int themeType
            , final int resId, final int[] iconIds) {
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        activityRef = new WeakReference<Activity>((Activity) context);
        this.themeType = themeType;
        this.arrayResId = resId;
        this.labels = this.activityRef.get().getResources().getStringArray(resId);
        this.iconIds = iconIds;
        updateResources();
        // Only theme type 3 records the stored theme package name, which onThemeChanged later
        // compares to detect a package switch under the same type.
        if ( 3 == themeType ) {
            this.themePackageName = PreferenceStore.getInstance(context.getApplicationContext()).getString("theme_package_name");
        }
    }

    private void updateResources() {
        final Resources resources = this.activityRef.get().getResources();
        // Types 0 to 2 read bundled resources, and type 3 asks ThemeManager for named entries. Any
        // other value leaves the previous arrow and color in place.
        switch (themeType) {
        case 0:
            this.arrowDrawable = resources.getDrawable(R.drawable.settings_arrow_ice);
            this.textColor = resources.getColor(R.color.var_item_color_dark);
            break;
        case 1:
            this.arrowDrawable = resources.getDrawable(R.drawable.settings_arrow_sense);
            this.textColor = resources.getColor(R.color.var_item_color_bright);
            break;
        case 2:
            this.arrowDrawable = resources.getDrawable(R.drawable.settings_arrow_silver);
            this.textColor = resources.getColor(R.color.var_item_color_silver);
            break;
        case 3:
            final ThemeManager mgr = ThemeManager.getInstance(this.activityRef.get().getApplicationContext());
            this.arrowDrawable = mgr.getDrawable("arrow");
            this.textColor = mgr.getColor("settings_item");
            break;
        default:
            break;
        }
    }

    /** Replaces the labels with another string array. */
    public void setArrayResId(final int resId) {
        // Passing the id already shown skips both the reload and the list refresh.
        if (this.arrayResId != resId) {
            this.arrayResId = resId;
            this.labels = this.activityRef.get().getResources().getStringArray(resId);
            notifyDataSetChanged();
        }
    }

    /** Synchronize 'themeType' & notifyDataSetChanged */
    public void onThemeChanged(final int themeType, final PreferenceStore ps) {
        boolean shouldUpdate = false;
        if (themeType != this.themeType) {
            shouldUpdate = true;
            this.themeType = themeType;
        } else if (3 == themeType && !ps.getString("theme_package_name").equals(this.themePackageName)) {
            shouldUpdate = true;
        }
        if (shouldUpdate) {
            updateResources();
            notifyDataSetChanged();
        }
    }

    /**
     * How many items are in the data set represented by this Adapter.
     */
    @Override
    public int getCount() {
        return labels != null ? labels.length : 0;
    }

    /**
     * Get the data item associated with the specified position in the data set.
     */
    @Override
    public Object getItem(int position) {
        return labels != null ? labels[position] : null;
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
        QItemView v = null;
        if (convertView != null) {
            v = (QItemView) convertView;
        } else {
            v = new QItemView(activityRef.get());
        }

        // The icon is fetched on each bind through DrawableCache, while the arrow and color are
        // the shared fields set by updateResources.
        Drawable img = DrawableCache.getInstance().getDrawable(activityRef.get(), iconIds[position]);
        v.setRightMargin(10);
        v.setItem(img, labels[position], this.arrowDrawable);
        v.setTextColor(this.textColor);

        return v;
    }
}
