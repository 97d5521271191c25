/*
 * Settings screen for the lock mode stored under secure_mode: mode 0 is the starting mode, mode 1
 * is confirmed with ConfirmLockPassword and mode 2 with ConfirmLockPattern. applyTheme picks the
 * item list for the mode and enables the two toggle items only in mode 2, storing both as false
 * otherwise. Changing an existing lock first requires a successful confirmation, after which a
 * choice dialog opens; the dialogs pass their selections to listeners holding this activity.
 */
package com.evteria.walisms.ui.secure;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.evteria.walisms.settings.QBaseSettings;
import com.evteria.walisms.ui.components.QItemView;

import java.util.HashMap;

public class SecureSettingsActivity extends QBaseSettings implements DialogInterface.OnClickListener {

	@Override
	protected void initViews() {
		titleResId = 2131362367;
		itemsResId = 2131165219;
		// Keys 1 and 2 are list positions, matching the toggle cases in onItemClick and the items
		// applyTheme disables.
		itemStates = new HashMap<Integer, ItemState>(2);
		ItemState noSteal = new ItemState();
		noSteal.key = "pt_no_steal_mode";
		noSteal.defaultValue = true;
		itemStates.put(1, noSteal);
		ItemState tacitle = new ItemState();
		tacitle.key = "pt_tacitle";
		tacitle.defaultValue = true;
		itemStates.put(2, tacitle);
	}

	final void applyTheme() {
		int type = themeManager.getInt("secure_mode", 0);
		SettingsListAdapter adapter = (SettingsListAdapter) this.adapter;
		// Both toggles are written as false whenever the mode is not 2, so leaving mode 2 switches
		// them off.
		if (2 == type) {
			adapter.removeDisabledItem(1);
			adapter.removeDisabledItem(2);
		} else {
			adapter.addDisabledItem(1);
			adapter.addDisabledItem(2);
			themeManager.putString("pt_no_steal_mode", "false");
			themeManager.putString("pt_tacitle", "false");
		}
		if (type == 0) {
			adapter.setItems(2131165219, null);
		} else {
			adapter.setItems(2131165220, null);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyTheme();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results go to the superclass untouched; OK for 512 or 528 stores mode 1 or 2, and
		// OK for the confirmation requests 513 or 529 opens the mode choice dialog.
		if (RESULT_OK != resultCode) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
		case 512:
			themeManager.putString("secure_mode", String.valueOf(1));
			applyTheme();
			break;
		case 513:
		case 529:
			AlertDialog.Builder buile = new AlertDialog.Builder(this).setTitle(2131361844);
			buile.setCancelable(true);
			buile.setSingleChoiceItems(2131165185, -1, new SecureModeClickListener(this));
			buile.setNegativeButton(2131361963, null);
			buile.show();
			break;
		case 528:
			themeManager.putString("secure_mode", String.valueOf(2));
			applyTheme();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int type;
		switch (position) {
		case 0:
			type = themeManager.getInt("secure_mode", 0);
			switch (type) {
			case 0:
				AlertDialog.Builder чек = new AlertDialog.Builder(context);
				чек.setCancelable(true);
				чек.setMessage(2131361930);
				чек.setPositiveButton(2131361962, this);
				чек.show();
				return;
			case 1:
				startActivityForResult(new Intent(this, ConfirmLockPassword.class), 513);
				return;
			case 2:
				startActivityForResult(new Intent(this, ConfirmLockPattern.class), 529);
				return;
			}
			break;
		case 1:
			QItemView hview = (QItemView) view;
			// The stored value is inverted and written back as the string "true" or "false"; the
			// arrow icon is then picked from the new value.
			Boolean chit = themeManager.getBoolean("pt_no_steal_mode", true);
			chit = !chit;
			themeManager.putString("pt_no_steal_mode", chit.toString());
			if (chit) {
				hview.setArrow(offDrawable);
			} else {
				hview.setArrow(onDrawable);
			}
			break;
		case 2:
			hview = (QItemView) view;
			chit = themeManager.getBoolean("pt_tacitle", true);
			chit = !chit;
			themeManager.putString("pt_tacitle", chit.toString());
			if (chit) {
				hview.setArrow(offDrawable);
			} else {
				hview.setArrow(onDrawable);
			}
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (DialogInterface.BUTTON_POSITIVE == which) {
			AlertDialog.Builder buile = new AlertDialog.Builder(context).setTitle(2131361843);
			buile.setCancelable(true);
			buile.setSingleChoiceItems(2131165184, -1, new ChooseLockClickListener(this));
			buile.setNegativeButton(2131361963, null);
			buile.show();
		}
	}

}
