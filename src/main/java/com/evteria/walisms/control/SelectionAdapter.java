/*
 * Backs a multi-choice dialog list over a ThreadSource, where each row shows a thread's title and
 * detail with a check image. The same object also serves as the dialog's click listener. onClick
 * toggles the clicked position in selectedPositions, and getView reads that list to pick the
 * checked or unchecked image, so the two share that state. release empties and drops the list and
 * the source, after which getCount reports zero.
 */
package com.evteria.walisms.control;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.walisms.R;

import java.util.ArrayList;

public class SelectionAdapter extends BaseAdapter implements DialogInterface.OnClickListener {

    /**
     * Holds a row's child views in the row's tag so a recycled row is rebound without being
     * rebuilt.
     */
    private final class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView detailView;
    }

    private Context context;
    private ThreadSource dataSource;
    /**
     * Holds the checked positions in click order. There are no duplicates, since onClick removes
     * an existing entry instead of adding it again.
     */
    private ArrayList<Integer> selectedPositions;


    public SelectionAdapter(Context context, ThreadSource ds) {
        this.context = context;
        this.dataSource = ds;
        final int count = ds.size();
        // The capacity is sized to the source, so selecting every row needs no growth.
        this.selectedPositions = new ArrayList<Integer>(count);
    }

    /**
     * Returns the live list rather than a copy, so later clicks still change what the caller
     * holds.
     */
    public final ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    public void release() {
        this.selectedPositions.clear();
        this.selectedPositions = null;
        this.dataSource = null;
    }

    @Override
    public int getCount() {
        // Zero once released.
        return dataSource != null ? dataSource.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // The item is just its position, because rows read their data straight from the source in
        // getView.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            final LinearLayout view = new LinearLayout(this.context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final LinearLayout textArea = new LinearLayout(this.context);
            textArea.setOrientation(LinearLayout.VERTICAL);
            // Weight 1 lets the text column take all the width the check image leaves.
            final LinearLayout.LayoutParams h2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            h2.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            h2.leftMargin = 8;
            view.addView(textArea, h2);

            final TextView tv1 = new TextView(this.context);
            tv1.setSingleLine(true);
            tv1.setTextColor(Color.BLACK);
            final LinearLayout.LayoutParams h1 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textArea.addView(tv1, h1);

            final TextView tv2 = new TextView(this.context);
            tv2.setSingleLine(true);
            tv2.setTextColor(Color.BLACK);
            final LinearLayout.LayoutParams h3 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textArea.addView(tv2, h3);

            ImageView iv = new ImageView(this.context);
            final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            layout.rightMargin = 2;
            view.addView(iv, layout);

            holder = new ViewHolder();
            holder.iconView = iv;
            holder.titleView = tv1;
            holder.detailView = tv2;
            view.setTag(holder);

            convertView = view;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ImageView iv = holder.iconView;
        // contains boxes the int position, so the test compares Integer values.
        if (this.selectedPositions.contains(position)) {
            iv.setBackgroundResource(R.drawable.btn_check_buttonless_on);
        } else {
            iv.setBackgroundResource(R.drawable.btn_check_buttonless_off);
        }

        final ThreadSource.Item thread = this.dataSource.get(position);
        // Fall back to a placeholder text when the title is blank.
        if (thread.title != null && thread.title.trim().length() > 0) {
            holder.titleView.setText(thread.title);
        } else {
            holder.titleView.setText(R.string.recipients_none);
        }
        holder.detailView.setText(thread.detail);

        return convertView;
    }


    /**
     * Toggles the selection of the clicked item in a multi-choice dialog.
     */
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // which: The position of the item in the list that was clicked.
        if (which >= 0) {
            // A position already present is removed and otherwise added, so a second click on the
            // same row unchecks it.
            if (this.selectedPositions.contains(which)) {
                // The boxing matters because remove(int) removes by index. With [2, 5] and a click
                // on 2, remove(Integer 2) leaves [5], while remove(2) as an index would be out of
                // range.
                this.selectedPositions.remove(Integer.valueOf(which));
            } else {
                this.selectedPositions.add(Integer.valueOf(which));
            }
        }
    }
}
