/*
 * Builds a horizontal row with an image on the left and a single-line text label filling the rest
 * of the width. Both constructors go through the same initViews setup, which creates the children
 * in code, and callers then fill the row through setters that forward straight to the two child
 * views.
 */
package com.evteria.walisms.ui.extend;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QIconTextBar extends LinearLayout {

	private ImageView icon;
	private TextView text;
	private float density;
	
	/**
	 * Read only once, in initViews, and applied in scaled pixels, so changing it after
	 * construction does not affect the label.
	 */
	private int textSize = 16;
	
	public QIconTextBar(Context context) {
		super(context);
		initViews(context);
	}
	
	public QIconTextBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	private void initViews(Context context) {
		this.density = context.getResources().getDisplayMetrics().density;
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		icon = new ImageView(context);
		LayoutParams params_icon = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_icon.gravity = Gravity.CENTER_VERTICAL;
		this.addView(icon, params_icon);
		
		text = new TextView(context);
		text.setSingleLine();
		text.setTextSize(textSize);
		// The marquee scroll runs only while the TextView is selected or focused.
		text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		text.setGravity(Gravity.CENTER_VERTICAL);
		
		// Zero width with weight 1 makes the label take whatever width the icon leaves, so long
		// text stays inside that space instead of pushing the icon out.
		LayoutParams params_text = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		// Converts 4 dp to pixels; at density 1.5 the gap is (int)6.0 = 6 px.
		params_text.leftMargin = (int)(4 * density);
		params_text.gravity = Gravity.CENTER_VERTICAL;
		this.addView(text, params_text);
	}
	
	public void setTextColor(int color) {
		text.setTextColor(color);
	}
	
	public void setIconDrawable(Drawable d) {
		icon.setBackgroundDrawable(d);
	}
	
	public void setText(String to) {
		text.setText(to);
	}
	
	public void setTextResId(int resId) {
		text.setText(resId);
	}
}
