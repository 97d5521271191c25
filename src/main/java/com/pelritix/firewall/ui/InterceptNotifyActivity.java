/*
 * A settings screen, built on QBaseSettings, with one toggle row for "intercept_nofity_method"
 * (default true). initViews supplies the title, the item array and that key for row 0, and
 * onItemClick flips the value and swaps the row's arrow icon.
 */
package com.pelritix.firewall.ui;

import android.view.View;
import android.widget.AdapterView;

import com.evteria.walisms.settings.QBaseSettings;
import com.evteria.walisms.ui.components.QItemView;

import java.util.HashMap;

public class InterceptNotifyActivity extends QBaseSettings {

	@Override
	protected void initViews() {
		titleResId = 2131362175;
		itemsResId = 2131165211;
		itemStates = new HashMap<Integer, ItemState>(2);
		ItemState itemState = new ItemState();
		itemState.key = "intercept_nofity_method";
		itemState.defaultValue = true;
		itemStates.put(0, itemState);
	}
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			pendingStyle = position;
			switch (position) {
			
			case 0:				
				QItemView qv = (QItemView) view;
				// isOff is the negation of the stored value, so the first tap on an unset key
				// stores "false" and shows offDrawable.
				Boolean isOff = themeManager.getBoolean("intercept_nofity_method",true) ? false : true;
				themeManager.putString("intercept_nofity_method",isOff.toString());
				if (isOff) {
					qv.setArrow(offDrawable);
				} else {
					qv.setArrow(onDrawable);
				}
				adapter.notifyDataSetChanged();
				break;
			}

		}

}
