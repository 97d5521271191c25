/*
 * Shows one dot image per position in a centered row. Only the dot chosen by setCurrentDot uses
 * the selected image, and the first dot is chosen at creation.
 */
package com.evteria.walisms.ui.components;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import unnamed.ResourceConfig;

public class ExpProgress extends LinearLayout {

	private int count;
	private ImageView[] dots;
	private ResourceConfig resources;

	public ExpProgress(Context context, int count) {
		super(context);
		this.count = count;

		this.setGravity(Gravity.CENTER);

		resources = ResourceConfig.getInstance(context.getApplicationContext());

		dots = new ImageView[count];

		int defaults = resources
				.getDrawableId("btn_radio_on_disabled_holo_light");
		for (int i = 0; i < count; i++) {
			dots[i] = new ImageView(context);
			dots[i].setImageResource(defaults);
			addView(dots[i]);
		}

		setCurrentDot(0);
	}

	/**
	 * Positions outside 0 to count − 1 are ignored and leave the current selection. Otherwise
	 * every dot is redrawn, so only pos shows the selected image.
	 */
	public void setCurrentDot(int pos) {
		if (pos > count - 1 || pos < 0) {
			return;
		}

		int selId = resources.getDrawableId("btn_radio_on_holo_light");
		int defaults = resources
				.getDrawableId("btn_radio_on_disabled_holo_light");

		for (int i = 0; i < count; i++) {
			if (i == pos) {
				dots[i].setImageResource(selId);
			} else {
				dots[i].setImageResource(defaults);
			}
		}
	}
}
