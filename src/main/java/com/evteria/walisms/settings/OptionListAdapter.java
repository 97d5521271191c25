/*
 * Supplies the rows of a single-choice list dialog, where each row shows a title and a subtitle
 * taken from two string-array resources, with a radio-button image on the right. Rows are built in
 * code the first time and then recycled through a ViewHolder stored as the view's tag, and every
 * bind resets the text, the colors and the radio image. The text colors depend on the "style"
 * preference, which is read once in the constructor with a default of 2. Style 3 asks ThemeManager
 * for named colors instead of using fixed resources. The checked row is fixed when the adapter is
 * built and never changes afterwards.
 */
package com.evteria.walisms.settings;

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

import com.evteria.walisms.ui.PreferenceStore;

import unnamed.ThemeManager;

public class OptionListAdapter extends BaseAdapter {

    /**
     * Caches the three child views of a built row, so a recycled row can be rebound without
     * searching its view tree.
     */
    private static class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView radio;
    }

    private final Context context;
    private String[] titles;
    private String[] subtitles;
    /**
     * Display density, used to turn the dp margins below into pixels; at density 2.0, for example,
     * 15f * density gives a 30-pixel margin.
     */
    private float density;

    /**
     * Read only once, so a style change made while the adapter exists is not picked up.
     */
    private int style;
    /**
     * Position that gets the "on" radio drawable; a value outside 0..count-1 leaves every row off.
     */
    private final int selectedIndex;

    /**
     * 
     * @param context
     * @param titlesId
     *            title resource id
     * @param subtitlesId
     *            subtitle resource id
     * @param selected
     *            selected item
     */
    public OptionListAdapter(Context context, int titlesId, int subtitlesId,
            int selected) {
        this.context = context;
        titles = this.context.getResources().getStringArray(titlesId);
        // The subtitle array must have at least as many entries as the title array, because
        // getView indexes both with the same position while getCount looks only at titles.
        subtitles = this.context.getResources().getStringArray(subtitlesId);

        density = this.context.getResources().getDisplayMetrics().density;
        style = PreferenceStore.getInstance(context).getInt("style", 2);

        this.selectedIndex = selected;
    }

    @Override
    public int getCount() {
        // A null title array gives an empty list.
        return titles == null ? 0 : titles.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the row's text.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // First use builds a horizontal row: a weighted vertical column holding the title above
        // the subtitle, then the radio image at the end.
        if (convertView == null) {
            LinearLayout layout = new LinearLayout(context);
            convertView = layout;
            // AbsListView.LayoutParams is used because this view is the list row itself.
            layout.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout layout2 = new LinearLayout(context);
            // A weight of 1.0 lets the text column take all the width that the wrap_content radio
            // image leaves free.
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            layout2.setOrientation(LinearLayout.VERTICAL);
            layout.addView(layout2, layoutParams2);

            TextView title = new TextView(context);
            title.setSingleLine(true);
            title.setTextSize(18);
            LinearLayout.LayoutParams layoutParams21 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are 15dp on the left and 5dp on the top and right, with no bottom margin, so
            // the subtitle sits directly under the title.
            layoutParams21.setMargins((int) (15f * density),
                    (int) (5f * density), (int) (5f * density), 0);
            layout2.addView(title, layoutParams21);

            TextView sub = new TextView(context);
            sub.setTextSize(14);
            LinearLayout.LayoutParams layoutParams22 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams22.setMargins((int) (15f * density),
                    (int) (5f * density), (int) (5f * density),
                    (int) (5f * density));
            layout2.addView(sub, layoutParams22);

            ImageView radio = new ImageView(context);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams1.setMargins((int) (5f * density), (int) (5f * density),
                    (int) (15f * density), (int) (5f * density));
            // Keeps the radio image vertically centred against the text column, which may be
            // taller.
            layoutParams1.gravity = Gravity.CENTER_VERTICAL;
            layout.addView(radio, layoutParams1);

            holder = new ViewHolder();
            holder.title = title;
            holder.subtitle = sub;
            holder.radio = radio;

            // The holder is stored as the tag so that the recycled branch below can recover it.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Text is set on every call, so a recycled row never keeps an earlier position's text.
        holder.title.setText(titles[position]);
        holder.subtitle.setText(subtitles[position]);

        // A style outside 0..3 matches no case below and leaves both colors at 0.
        int textColor = 0x0;
        int detailColor = 0x0;

        Resources resources = context.getResources();
        switch (style) {
        case 0: {
            textColor = resources.getColor(2131230735);
            detailColor = resources.getColor(2131230736);
            break;
        }
        case 1: {
            textColor = resources.getColor(2131230760);
            detailColor = resources.getColor(2131230761);
            break;
        }
        case 2: {
            textColor = resources.getColor(2131230792);
            detailColor = resources.getColor(2131230793);
            break;
        }
        // Theme-provided colors are looked up by name, not by resource id.
        case 3: {
            ThemeManager tm = ThemeManager.getInstance(context);
            textColor = tm.getColor("help_item");
            detailColor = tm.getColor("help_item_detail");
            break;
        }
        }

        holder.title.setTextColor(textColor);
        holder.subtitle.setTextColor(detailColor);

        // The image is set in both branches, so a recycled row switches correctly between on and
        // off.
        if (selectedIndex == position) {
            holder.radio
                    .setImageResource(android.R.drawable.radiobutton_on_background);
        } else {
            holder.radio
                    .setImageResource(android.R.drawable.radiobutton_off_background);
        }

        return convertView;
    }

}
