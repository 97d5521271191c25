/*
 * Shows one column of each cursor row as a single TextView whose text colour follows the saved
 * "style" preference, which defaults to 2. newView builds and styles each row view once and
 * bindView only swaps its text, so size changes reach only views created afterwards.
 */
package com.evteria.walisms.ui.attachment;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.evteria.walisms.ui.PreferenceStore;

import unnamed.ThemeManager;

public class AttachmentCursorAdapter extends CursorAdapter {
	private final Context context;

	private final int style;
	private final int textColor;
	private final float density;
	/**
	 * Index of the cursor column that bindView reads with getString for every row.
	 */
	private final int column;
	private int textSize;
	/**
	 * True by default, which makes isEmpty report false even for a cursor with no rows, so an
	 * attached empty view stays hidden.
	 */
	private boolean suppressEmpty;
	
	public AttachmentCursorAdapter(Context context, Cursor cursor, boolean autoRequery, int column) {
		super(context, cursor, autoRequery);
		this.context = context;
		textSize = 16;
		
		style = PreferenceStore.getInstance(context).getInt("style", 2);
		density = this.context.getResources().getDisplayMetrics().density;
		this.column = column;
		suppressEmpty = true;
		
		Resources resources = this.context.getResources();
		
		switch (style) {
			case 1:
				textColor = resources.getColor(2131230760);
			break;
			
			case 0:
				textColor = resources.getColor(2131230735);
			break;
			
			case 3:
				textColor = ThemeManager.getInstance(this.context).getColor("help_item");
			break;
			
			case 2:
				textColor = resources.getColor(2131230792);
			break;

			default:
				textColor = Color.BLACK;
			break;
		}
	}
	
	/**
	 * Only views that newView builds after this call use the new size; rows that already exist
	 * keep theirs.
	 */
	public void setTextSize(int size) {
		textSize = size;
	}

	public void setSuppressEmpty(boolean suppress) {
		suppressEmpty = suppress;
	}

	@Override
	public void bindView(View view, Context barrel, Cursor cursor) {
		((TextView) view).setText(cursor.getString(column));
	}

	@Override
	public boolean isEmpty() {
		return suppressEmpty ? false : super.isEmpty();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup root) {
		TextView textView = new TextView(this.context);
		textView.setTextSize(textSize);
		// Padding is given in dp and scaled by density, e.g. 15 dp at density 1.5 is 22.5 and
		// becomes 22 pixels after the int cast.
		textView.setPadding((int)(15 * density), (int)(5 * density), (int)(5 * density), (int)(5 * density));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(textColor);
		
		return textView;
	}
}
