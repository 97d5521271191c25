/*
 * Settings screen on QBaseSettings with two items: item 0 toggles the stored attach_signature flag
 * and updates its arrow drawable, and item 1 opens SignatureEditDialog.
 */
package com.evteria.walisms.ui.signature;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.evteria.walisms.settings.QBaseSettings;
import com.evteria.walisms.ui.components.QItemView;

import java.util.HashMap;

public class SignatureSettingsActivity extends QBaseSettings {
	@Override
	protected void initViews() {
		titleResId = 2131362289;
		itemsResId = 2131165218;

		// Only item 0 gets a state: it is bound to the attach_signature key, defaults to false and
		// lists item 1 as dependent.
		itemStates = new HashMap<Integer, ItemState>(2);

		ItemState itemState = new ItemState();
		itemState.key = "attach_signature";
		itemState.defaultValue = false;
		itemState.dependentIds.add(Integer.valueOf(1));
		itemStates.put(0, itemState);
	}

	/**
	 * Saves the settings store once the screen finishes, then drops the reference.
	 */
	@Override
	public void finish() {
		super.finish();
		themeManager.save();
		themeManager = null;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index,
			long id) {
		switch (index) {
		case 0:
			QItemView itemView = (QItemView) view;
			// Inverts the stored flag and writes it back as a string, then refreshes the list so
			// the changed arrow is drawn.
			Boolean checked = !themeManager.getBoolean("attach_signature",
					false);
			themeManager.putString("attach_signature", checked.toString());
			if (checked) {
				itemView.setArrow(offDrawable);
			} else {
				itemView.setArrow(onDrawable);
			}
			adapter.notifyDataSetChanged();
			break;
		case 1:
			Intent intent = new Intent(this, SignatureEditDialog.class);
			startActivity(intent);
			break;
		}
	}
}
