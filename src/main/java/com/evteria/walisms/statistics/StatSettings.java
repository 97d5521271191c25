/*
 * Settings screen for three integers kept in PreferenceStore under "fsms", "fmms" and "yuejieri".
 * setupAdapter loads them into a ValueListAdapter at indices 0, 1 and 2. Tapping a row remembers
 * its index and opens an edit dialog, and the OK button writes the parsed number into the adapter.
 * finish compares each adapter value with the loaded one, writes back only those that changed and
 * saves once if any did.
 */
package com.evteria.walisms.statistics;

import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.evteria.walisms.settings.QBaseSettings;
import com.evteria.walisms.ui.common.ValueListAdapter;

import unnamed.ButtonFactory;
import com.evteria.walisms.ui.PreferenceStore;

public class StatSettings extends QBaseSettings implements DialogInterface.OnClickListener{
	private int sentLimit;
	private int mmsLimit;
	private PreferenceStore prefs;
	private int monthDay;
	
	/**
	 * Set together with inputField by onItemClick and read by onClick, so only the most recently
	 * opened dialog is tracked.
	 */
	private int selectedIndex;
	private EditText inputField;
	
	/**
	 * Builds a horizontal row holding an EditText with the current value, cursor at its end, and a
	 * unit label, where index 2 gets its own unit text. OK is routed to this.onClick and Cancel
	 * has no listener. The EditText is returned so onClick can read it later.
	 */
	private EditText showEditDialog(int index)
	{
		ValueListAdapter adapter = (ValueListAdapter)this.adapter;
		Builder builder = new Builder(this);
		builder.setTitle(getString(2131362425, adapter.getLabel(index)));
		builder.setCancelable(true);
		LinearLayout dialogView = new LinearLayout(this);
		dialogView.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams dialogViewLParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Margins scale with density: at density 2 this gives 20 px top and bottom and 24 px left.
		dialogViewLParams.topMargin = dialogViewLParams.bottomMargin = (int)(10 * density);
		dialogViewLParams.leftMargin = (int)(12 * density);
		EditText valueInput = ButtonFactory.createEditText(this);
		String strValue = "" + adapter.getValue(index);
		valueInput.setText(strValue);
		valueInput.setSelection(strValue.length());
		// Width 0 with weight 1 lets the input take whatever width the label leaves.
		LayoutParams inputLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		inputLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		dialogView.addView(valueInput, inputLayoutParams);
		TextView unitLable = new TextView(this);
		unitLable.setTextColor(0xffffffff);
		unitLable.setTextSize(18);
		unitLable.setSingleLine(true);
		switch(index)
		{
		case 2:
			unitLable.setText(2131362424);
			break;
		default:
			unitLable.setText(2131362423);
			break;
		}
		LayoutParams lableLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lableLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		lableLayoutParams.rightMargin = (int)(8 * density);
		dialogView.addView(unitLable, lableLayoutParams);
		builder.setView(dialogView);
		builder.setPositiveButton(android.R.string.ok, this);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
		return valueInput;
	}
	
	@Override
	protected void initViews() {
		titleResId = 2131362405;
		itemsResId = 2131165226;
	}

	@Override
	protected void setupAdapter() {
		prefs = PreferenceStore.getInstance(getApplicationContext());
		sentLimit = prefs.getInt("fsms", 0);
		mmsLimit = prefs.getInt("fmms", 0);
		// Missing keys default to 0 for the two limits and 1 for the month day.
		monthDay = prefs.getInt("yuejieri", 1);
		// Array order fixes the adapter indices that finish and showEditDialog rely on.
		int[] values = new int[]{sentLimit, mmsLimit, monthDay};
		adapter = new ValueListAdapter(getApplicationContext(), style, itemsResId, values, density);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void finish() {
		ValueListAdapter adapter = (ValueListAdapter)this.adapter;
		int tempSentLimit = 0;
		int tempMmsLimit = 0;
		int tempMonthDay = 0;
		boolean bDirty = false;
		// Each value is compared with the one loaded in setupAdapter and written as a string only
		// if it differs.
		tempMonthDay = adapter.getValue(2);
		if(tempMonthDay != this.monthDay)
		{
			this.monthDay = tempMonthDay;
			prefs.putString("yuejieri", "" + this.monthDay);
			bDirty = true;
		}
		tempSentLimit = adapter.getValue(0);
		if(tempSentLimit != this.sentLimit)
		{
			this.sentLimit = tempSentLimit;
			prefs.putString("fsms", "" + this.sentLimit);
			bDirty = true;
		}
		tempMmsLimit = adapter.getValue(1);
		if(tempMmsLimit != this.mmsLimit)
		{
			this.mmsLimit = tempMmsLimit;
			prefs.putString("fmms", "" + this.mmsLimit);
			bDirty = true;
		}
		// save runs only when at least one value changed.
		if(bDirty)
			prefs.save();
		super.finish();
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		if (DialogInterface.BUTTON_POSITIVE == which) {
			boolean bValid = true;
			int value = -1;
			try {
				// Empty or non-numeric text throws, and the adapter is left as it was.
				value = Integer.parseInt(inputField.getText().toString());
			} catch (Exception e) {
				bValid = false;
			}
			if(bValid)
			{
				ValueListAdapter adapter = (ValueListAdapter)this.adapter;
				adapter.setValue(selectedIndex, value);
			}
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
		selectedIndex = index; 
		inputField = showEditDialog(index);
		// Redraws the tapped row.
		v.invalidate();
	}

}
