/*
 * The top-level interception settings: row 0 toggles "intercept_switch" (default true), row 1
 * opens InterceptModeSettings and row 2 opens InterceptNotifyActivity. On destroy, the stored
 * switch value is copied into SettingsManager.setEnabled and the preferences are saved.
 */
package com.pelritix.firewall.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.evteria.walisms.settings.QBaseSettings;
import com.evteria.walisms.ui.components.QItemView;

import java.util.HashMap;

import unnamed.SettingsManager;

public class InterceptSettings extends QBaseSettings {

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The switch is read before save() and before themeManager is cleared, so this order must
		// be kept.
		if (themeManager.getBoolean("intercept_switch",true)) {
			SettingsManager.getInstance(this).setEnabled(true);
		} else {
			SettingsManager.getInstance(this).setEnabled(false);
		}
		themeManager.save();
		themeManager = null;
	}

	@Override
	protected void initViews() {
		titleResId = 2131362173;
		itemsResId = 2131165208;
		itemStates = new HashMap<Integer, ItemState>(2);
		ItemState itemState = new ItemState();
		itemState.key = "intercept_switch";
		itemState.defaultValue = true;
		// Rows 1 and 2 are registered as dependents of the switch in row 0.
		itemState.dependentIds.add(1);
		itemState.dependentIds.add(2);
		itemStates.put(0, itemState);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		pendingStyle = position;
		switch (position) {
		case 0:
			QItemView qv = (QItemView) view;
			// Flips the stored value the same way as the notify screen; with no value stored, the
			// first tap writes "false" and shows offDrawable.
			Boolean isOff = themeManager.getBoolean("intercept_switch",true) ? false : true;
			themeManager.putString("intercept_switch",isOff.toString());
			if (isOff) {
				qv.setArrow(offDrawable);
			} else {
				qv.setArrow(onDrawable);
			}
			adapter.notifyDataSetChanged();
			break;
		case 1:
			Intent it = new Intent(this, InterceptModeSettings.class);
			startActivity(it);
			break;
		case 2:
			Intent it2 = new Intent(this,InterceptNotifyActivity.class);
			startActivity(it2);
			break;
		}

	}
	
	 
}
