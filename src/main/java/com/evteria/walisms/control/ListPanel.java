/*
 * Builds a panel with a title bar over an expanding area that holds a ListView and a scroll-down
 * arrow, then drives the list's adapter. createView must run first, because it creates listView.
 * initAdapter then attaches an IconItemAdapter over the main options array. onThemeChanged and
 * setItemSet forward to that adapter, so they need initAdapter to have run.
 */
package com.evteria.walisms.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evteria.walisms.R;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import unnamed.ButtonFactory;

public final class ListPanel extends PanelBase {

    private ListView listView;

    private IconItemAdapter adapter;

    /**
     * Icons are matched by index to the labels of the shown string array, so the order here sets
     * which icon each row gets.
     */
    private static final int[] iconIds = {
        R.drawable.options_main_sms
        , R.drawable.options_main_mms
        , R.drawable.options_main_threads
        , R.drawable.options_main_choose
    };


    public ListPanel(final Context context, final float density) {
        super(context, density);
    }

    public View getListView() {
        return this.listView;
    }

    public View createView(final AdapterView.OnItemClickListener l, final String tag) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        this.titleView = ButtonFactory.createTitleView(this.context, this.density);
        this.titleView.setText(R.string.comman_options_select);

        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(this.titleView, p2);

        this.contentView = new QLinearLayoutExpand(this.context);
        this.contentView.setOrientation(LinearLayout.VERTICAL);
        // Zero height with weight 1 lets the content area take all the height left under the
        // title.
        LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 0, 1f);
        this.contentView.setLayoutParams(p3);
        layout.addView(this.contentView);

        this.listView = new ListView(this.context);
        // Transparent cache color hint keeps the background visible while scrolling.
        this.listView.setCacheColorHint(0);
        this.listView.setOnItemClickListener(l);
        // The same sizing inside the content area lets the list fill the space left above the
        // arrow image.
        final LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, 0, 1f);
        this.contentView.addView(this.listView, p1);

        final ImageView arrowNavigateDown = new ImageView(this.context);
        arrowNavigateDown.setBackgroundResource(R.drawable.scroll_down);
        final LinearLayout.LayoutParams p4 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the arrow below the list, centered horizontally.
        p4.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        this.contentView.addView(arrowNavigateDown, p4);

        // The caller's tag is stored on the root so the returned layout can later be identified by
        // it.
        layout.setTag(tag);

        return layout;
    }

    public void initAdapter(final int themeType) {
        this.adapter = new IconItemAdapter(context, themeType, R.array.options_main, iconIds);
        this.listView.setAdapter(this.adapter);
    }

    /**
     * This throws NullPointerException if initAdapter has not run, since adapter is set only
     * there.
     */
    public void onThemeChanged(final int themeType, final PreferenceStore ps) {
        this.adapter.onThemeChanged(themeType, ps);
    }

    public void setDividerAndSelector(final Drawable divider, final Drawable selector) {
        this.listView.setDivider(divider);
        this.listView.setSelector(selector);
    }

    /**
     * Switches the list to the labels of another string array.
     */
    public void setItemSet(final int resId) {
        // The adapter ignores an id equal to the one already shown.
        this.adapter.setArrayResId(resId);
    }
}
