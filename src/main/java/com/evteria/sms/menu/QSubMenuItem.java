/*
 * A vertical icon-over-label tile used as one menu entry; the label shrinks for longer text and
 * greys out when the tile is disabled.
 */
package com.evteria.sms.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QSubMenuItem extends LinearLayout {

	private ImageView icon;
	private TextView label;

	public QSubMenuItem(Context context) {
		super(context);
		initViews(context);
	}

	public QSubMenuItem(Context context, int iconRes, int text) {
		super(context);
		initViews(context);
		setIconResource(iconRes);
		setLabelResource(text);
	}

	private void initViews(Context context) {
		setOrientation(LinearLayout.VERTICAL);

		icon = new ImageView(context);
		LayoutParams iconLayout = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		iconLayout.gravity = Gravity.CENTER_HORIZONTAL;
		this.addView(icon, iconLayout);

		label = new TextView(context);
		label.setTextColor(Color.BLACK);
		label.setTextSize(14);
		label.setGravity(Gravity.CENTER);
		LayoutParams labelLayout = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		labelLayout.gravity = Gravity.CENTER_HORIZONTAL;
		this.addView(label, labelLayout);
	}

	public void setIconResource(int iconRes) {
		// The icon is drawn as the ImageView's background, not its image.
		icon.setBackgroundResource(iconRes);
	}

	public void setLabel(CharSequence text) {
		// Labels longer than 4 characters drop from 14 to 10 sp, so a five-character label is
		// drawn at 10.
		if (text.length() > 4){
			label.setTextSize(10);
		}else{
			label.setTextSize(14);
		}
		
		label.setText(text);
	}

	public void setLabelResource(int textRes) {
		setLabel(getContext().getString(textRes));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The null checks let setEnabled run before initViews has created the children.
		if (label != null){
			if (enabled){
				// Black when enabled, mid grey when disabled; the icon's own enabled state is
				// passed on as well.
				label.setTextColor(Color.BLACK);
			}else{
				label.setTextColor(0xFF808080);
			}
		}
		
		if (icon != null){
			icon.setEnabled(enabled);
		}
	}
}
