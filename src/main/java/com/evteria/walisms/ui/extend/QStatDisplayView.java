/*
 * Lays out a statistics panel with two columns: on the left an icon stacked over a white title,
 * and on the right three black text lines separated by two image dividers. Everything is built
 * once in init from the constructor, and the divider drawable comes from the resource id passed
 * in. Backgrounds, icon, title and line texts are supplied afterwards through the setters.
 * setDividersVisible collapses the third line together with the divider above it and leaves the
 * first two lines in place.
 */
package com.evteria.walisms.ui.extend;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QStatDisplayView extends LinearLayout {
	
	private LinearLayout outerLayout;
	private LinearLayout contentLayout;
	
	private ImageView icon;
	private TextView title;
	
	private TextView line1,line2,line3;
	private View divider1,divider2;
	
	public QStatDisplayView(Context context, int resId) {
		super(context);
		
		init(context, resId);
	}
	
	private TextView createTextView(Context context) {
		TextView textView = new TextView(context);
		textView.setSingleLine();
		textView.setTextSize(16);
		
		textView.setTextColor(Color.BLACK);
		
		return textView;
	}
	
	private void init(Context context, int resId) {
		float density = context.getResources().getDisplayMetrics().density;
		
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setOrientation(HORIZONTAL);
		
		outerLayout = new LinearLayout(context);
		outerLayout.setOrientation(VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		// The left column takes only the width of its icon and title but stretches to the full row
		// height.
		this.addView(outerLayout, params);
		
		{
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(VERTICAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			outerLayout.addView(layout, params);
			
			icon = new ImageView(context);
			params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			layout.addView(icon, params);
			
			title = new TextView(context);
			title.setSingleLine();
			title.setTextSize(18);
			title.setGravity(Gravity.CENTER);
			title.setTextColor(Color.WHITE);
			
			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			layout.addView(title, params);
		}
		
		{
			contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(VERTICAL);
			contentLayout.setGravity(Gravity.CENTER_VERTICAL);
			// Zero width with weight 1 gives the content column all the width the left column
			// leaves.
			params = new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1);
			this.addView(contentLayout, params);

			line1 = createTextView(context);
			
			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			
			// line1 gets only a bottom margin, while the later lines get 2 dp above and below. At
			// density 2 the left inset is 12 px and each vertical margin is 4 px.
			params.leftMargin = (int)(6 * density);
			params.bottomMargin = (int)(2 * density);
			contentLayout.addView(line1, params);
			
			// createDivider appends to contentLayout itself, so its place in this sequence is what
			// puts divider1 between line1 and line2. contentLayout must already be assigned by
			// this point.
			divider1 = createDivider(context, resId);
			
			line2 = createTextView(context);
			
			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			
			params.leftMargin = (int)(6 * density);
			params.bottomMargin = params.topMargin = (int)(2 * density);
			contentLayout.addView(line2, params);
			
			divider2 = createDivider(context, resId);

			line3 = createTextView(context);
			
			params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			
			params.leftMargin = (int)(6 * density);
			params.bottomMargin = params.topMargin = (int)(2 * density);
			contentLayout.addView(line3, params);
		}
					
	}
	
	/**
	 * Adds the divider at full width and wrap-content height with the given resource as its
	 * background. It returns the view so that a handle is kept for later visibility changes.
	 */
	private View createDivider(Context context, int resId) {
		ImageView divider = new ImageView(context);
		divider.setBackgroundResource(resId);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		contentLayout.addView(divider, params);
		return divider;
	}

	public void setTitleResId(int id) {
		title.setText(id);
	}
	
	public void setBackgrounds(int outerLayoutDrawable,
			int contentLayoutDrawable) {
		outerLayout.setBackgroundResource(outerLayoutDrawable);
		contentLayout.setBackgroundResource(contentLayoutDrawable);
	}

	public void setLine1Text(CharSequence to) {
		line1.setText(to);
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden line and divider give up their space and the
	 * remaining lines re-center vertically in contentLayout.
	 */
	public void setDividersVisible(boolean visible) {
		if (visible) {
			divider2.setVisibility(View.VISIBLE);
			
			line3.setVisibility(View.VISIBLE);
		} else {
			divider2.setVisibility(View.GONE);
			
			line3.setVisibility(View.GONE);
		}
	}

	public void setIconResource(int resId) {
		icon.setBackgroundResource(resId);
	}

	public void setLine2Text(CharSequence to) {
		line2.setText(to);
	}

	public void setLine3Text(CharSequence to) {
		line3.setText(to);
	}
	
}
