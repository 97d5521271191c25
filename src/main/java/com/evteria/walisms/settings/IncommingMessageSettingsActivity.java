/*
 * Settings screen, built on QBaseSettings, with one switch at position 0 that flips the stored
 * "sms_popup_show_content" flag.
 */
package com.evteria.walisms.settings;

import android.view.View;
import android.widget.AdapterView;

import cn.com.evteria.walisms.R;

import com.evteria.walisms.ui.components.QItemView;

import java.util.HashMap;

public class IncommingMessageSettingsActivity extends QBaseSettings {

	@Override
	protected void initViews() {
		titleResId = R.string.smspopup_settings;
		itemsResId = R.array.settings_incomming_popup_items;
		// This default must match the true passed to getBoolean in onItemClick, so the initial
		// arrow and the first toggle agree.
		itemStates = new HashMap<Integer, ItemState>(2);
		ItemState item = new ItemState();
		item.key = "sms_popup_show_content";
		item.defaultValue = true;
		itemStates.put(0, item);
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		case 0:
			QItemView item = (QItemView) view;
			Boolean isOpend = themeManager.getBoolean(
					"sms_popup_show_content", true);
			// The new value is the opposite of the stored one: a stored true gives false, and
			// onDrawable is shown.
			boolean newValue = (isOpend == Boolean.FALSE);
			themeManager.putString("sms_popup_show_content",
					Boolean.valueOf(newValue).toString());
			if (newValue) {
				item.setArrow(offDrawable);
			} else {
				item.setArrow(onDrawable);
			}
			adapter.notifyDataSetChanged();
			break;
		}
	}

}
