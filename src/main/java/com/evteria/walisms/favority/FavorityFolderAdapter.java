/*
 * Lists favourite folders from a cursor, one single-line name row per cursor row plus one extra
 * trailing row. getCount() adds that row unless setEmptyRow(true) hides the list entirely, and
 * getView() fills any row the cursor cannot reach with a fixed string and a count of 0. The text
 * colour is chosen once in the constructor from the theme mode. Row views come from newView(),
 * which attaches a FolderHolder that getView() reads back on every call.
 */
package com.evteria.walisms.favority;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.ThemeManager;

public final class FavorityFolderAdapter extends CursorAdapter {
    private Context context;
    private float rowDensity;

    /**
     * When true, getCount() returns 0 whatever the cursor holds.
     */
    private boolean hasNoCursor = false;
    private int mode;
    private int textColor;

    public FavorityFolderAdapter(Context context, float rowDensity, int theme) {
        super(context, null, false);
        this.context = context;
        this.mode = theme;
        this.rowDensity = rowDensity;
        loadColor();
    }

    /**
     * Modes 0 to 2 use resource colours and mode 3 the theme's sms_list_name colour; any other
     * mode leaves textColor at 0.
     */
    private void loadColor() {
        Resources resource = context.getResources();
        switch (mode) {
            case 0:
                textColor = resource.getColor(2131230724);
                break;
            case 1:
                textColor = resource.getColor(2131230751);
                break;
            case 2:
                textColor = resource.getColor(2131230781);
                break;
            case 3:
                String key = "sms_list_name";
                ThemeManager themeManager = ThemeManager.getInstance(context);
                textColor = themeManager.getColor(key);
                break;

        }
    }

    /**
     * Rows are filled in the overridden getView(), so nothing is bound here.
     */
    @Override
    public void bindView(View v, Context context, Cursor cursor) {

    }

    /**
     * For example, 4 folders give 5 rows; without a cursor CursorAdapter counts 0, so the list
     * shows 1 row.
     */
    @Override
    public int getCount() {
        return hasNoCursor ? 0 : super.getCount() + 1;
    }

    public void setEmptyRow(boolean hasNoCursor) {
        this.hasNoCursor = hasNoCursor;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        final Cursor cursor = getCursor();

        // Reused views carry the FolderHolder attached in newView().
        if (convertView == null) {
            view = newView(context, cursor, parent);
        } else {
            view = convertView;
        }

        final FolderHolder holder = (FolderHolder) view.getTag();
        holder.nameView.setTextColor(textColor);

        // Rows past the cursor end, or every row when there is no cursor, show the fixed string
        // with count 0.
        if (cursor != null && cursor.moveToPosition(position)) {
            holder.nameView.setText(cursor.getString(1));
            // The folder's count from column 2 is kept on the holder.
            holder.count = cursor.getInt(2);
        } else {
            holder.nameView.setText(2131361833);
            holder.count = 0;
        }

        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LinearLayout parentView = new LinearLayout(context);
        final AbsListView.LayoutParams lp1 = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        parentView.setLayoutParams(lp1);

        final TextView nameView = new TextView(context);
        nameView.setGravity(Gravity.CENTER_VERTICAL);
        nameView.setTextSize(18);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

        // Row height is 50 scaled by rowDensity, e.g. 75 px at 1.5.
        final LinearLayout.LayoutParams layoutX = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) (50 * rowDensity));
        layoutX.gravity = Gravity.LEFT;
        parentView.addView(nameView, layoutX);

        final FolderHolder holder = new FolderHolder();
        holder.nameView = nameView;
        parentView.setTag(holder);

        return parentView;
    }

    /**
     * Tag object that keeps a row's name view and count.
     */
    public final class FolderHolder {
        TextView nameView;
        int count;
    }
}
