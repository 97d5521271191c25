/*
 * Builds a horizontal bar with an OK button on the left and a Cancel button on the right, both
 * reporting clicks to the one listener given to the constructor. The buttons exist only after
 * setupButtons runs, so every method that touches them must be called after it. The OK label is
 * read once from a string resource and kept, so later count updates can rebuild the text from it.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

	private Context context;

	private Button okButton;

	private Button cancelButton;
	
	private String label;
	
	private OnClickListener clickListener;
	
	/**
	 * Last color applied to the OK button. It starts at 0, so a first call to setOkTextColor(0) is
	 * skipped and the button keeps its default color.
	 */
	private int okTextColor;
	
	private int cancelTextColor;
	
	private int textSize = 18;

	public BottomBar(Context context, OnClickListener clickListener) {
		super(context);
		this.context = context;
		this.clickListener = clickListener;
	}
	
	/**
	 * Both buttons share this setup, so the single click listener can only tell them apart by the
	 * ids set in setupButtons.
	 */
	private Button createButton(Context ctx, OnClickListener clickListener) {
		Button button = new Button(ctx);
		button.setOnClickListener(clickListener);
		button.setTextSize(textSize);
		button.setGravity(Gravity.CENTER);
		button.setOnTouchListener(new ButtonTouchListener());
		
		return button;
	}
	
	public void setOkTextColor(int color) {
		if (color != okTextColor) {
			okTextColor = color;
			okButton.setTextColor(okTextColor);
		}
	}
	
	public void setupButtons(int okId, int cancelId, float screenDensity, int okLabelId) {
		label = context.getResources().getString(okLabelId);
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		okButton = createButton(context, clickListener);
		okButton.setId(okId);
		okButton.setText(label);
		LayoutParams param = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		// Each button gets a 20 dp margin on its inner side, converted to pixels with the given
		// density. For example, density 1.5 gives 30 px, which leaves 60 px between the buttons.
		param.rightMargin = (int)(screenDensity*20);
		this.addView(okButton, param);

		cancelButton = createButton(context, clickListener);
		cancelButton.setId(cancelId);
		cancelButton.setText(android.R.string.cancel);
		LayoutParams param2 = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		param2.leftMargin = (int)(screenDensity*20);
		this.addView(cancelButton, param2);
	}
	
	/**
	 * A count of zero or less disables the button and shows the bare label. A positive count
	 * enables it and appends the count, so label "Send" with 3 gives "Send (3)".
	 */
	public void updateOkButton(int itemCount, int disableColor, int enableColor) {
		if (itemCount <= 0) {
			okButton.setEnabled(false);
			okButton.setTextColor(disableColor);
			okButton.setText(label);
		} else {
			okButton.setEnabled(true);
			okButton.setTextColor(enableColor);
			okButton.setText(label + " (" + itemCount + ")");
		}
	}
	
	public void setOkBackground(Drawable drawable) {
		okButton.setBackgroundDrawable(drawable);
	}
	
	/**
	 * Works like updateOkButton but builds the text from the given suffix. The stored label is not
	 * changed.
	 */
	public void updateOkLabel(String suffix, int itemCount, int disableColor, int enableColor) {
		if (itemCount <= 0) {
			okButton.setEnabled(false);
			okButton.setTextColor(disableColor);
			okButton.setText(suffix);
		} else {
			okButton.setEnabled(true);
			okButton.setTextColor(enableColor);
			okButton.setText(suffix + " (" + itemCount + ")");
		}
	}
	
	public void setOkEnabled(boolean isEnabled) {
		okButton.setEnabled(isEnabled);
	}
	
	public void setOkState(boolean isDisable, int disableColor, int enableColor) {
		if (isDisable) {
			okButton.setEnabled(false);
			okButton.setTextColor(disableColor);
		} else {
			okButton.setEnabled(true);
			okButton.setTextColor(enableColor);
		}
	}
	
	public void setCancelTextColor(int color) {
		if (color != cancelTextColor) {
			cancelTextColor = color;
			cancelButton.setTextColor(cancelTextColor);
		}
	}
	
	public void setCancelBackground(Drawable drawable) {
		cancelButton.setBackgroundDrawable(drawable);
	}

	public void setOkBackgroundResource(int defaultRes) {
		okButton.setBackgroundResource(defaultRes);
	}

}
