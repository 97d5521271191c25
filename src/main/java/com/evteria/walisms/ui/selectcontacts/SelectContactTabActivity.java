/*
 * Hosts the contact-picking tabs and returns the chosen recipients to whichever activity started
 * it. onCreate adds four tabs in a fixed order, with only the first styled as selected. Child tabs
 * such as RecentContactsActivity call returnResult with the numbers and names they collected, or
 * applyStyle to close without a result.
 */
package com.evteria.walisms.ui.selectcontacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.evteria.walisms.ui.common.CommonTabActivity;

public class SelectContactTabActivity extends CommonTabActivity {

	/**
	 * Initialize ContactListActivity tab
	 */
	private void addContactsTab() {
		Intent contactListActy = new Intent(this, ContactListActivity.class);
		TextView labelView = new TextView(this);
		labelView.setText(2131361983);
		labelView.setTextSize(18);
		labelView.setGravity(Gravity.CENTER);
		// Only this first tab gets the selected colors; the other three start with the unselected
		// look.
		labelView.setTextColor(selectedTextColor);
		labelView.setBackgroundDrawable(selectedTabBackground);
		tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator(labelView)
				.setContent(contactListActy));
	}

	private void addContactGroupTab() {
		Intent spec = new Intent(this, ContactGroupActivity.class);
		TextView labelView = new TextView(this);
		labelView.setText(2131361984);
		labelView.setTextSize(18);
		labelView.setGravity(Gravity.CENTER);
		labelView.setTextColor(unselectedTextColor);
		labelView.setBackgroundDrawable(unselectedTabBackground);
		tabHost.addTab(tabHost.newTabSpec("contactGroup")
				.setIndicator(labelView).setContent(spec));
	}

	private void addSmsGroupTab() {
		Intent intent = new Intent(this, SmsGroupContactActivity.class);
		TextView labelView = new TextView(this);
		labelView.setText(2131361985);
		labelView.setTextSize(18);
		labelView.setGravity(Gravity.CENTER);
		labelView.setTextColor(unselectedTextColor);
		labelView.setBackgroundDrawable(unselectedTabBackground);
		tabHost.addTab(tabHost.newTabSpec("sms_group").setIndicator(labelView)
				.setContent(intent));
	}
	
	private void addRecentTab() {
		Intent spec = new Intent(this, RecentContactsActivity.class);
		TextView labelView = new TextView(this);
		labelView.setText(2131362260);
		labelView.setTextSize(18);
		labelView.setGravity(Gravity.CENTER);
		labelView.setTextColor(unselectedTextColor);
		labelView.setBackgroundDrawable(unselectedTabBackground);
		tabHost.addTab(tabHost.newTabSpec("recent_contacts")
				.setIndicator(labelView).setContent(spec));
	}

	/**
	 * Shows a plural toast with the count when it is above zero, then returns a copy of the
	 * child's intent as RESULT_OK and finishes; a count of 0 skips only the toast.
	 */
	public void returnResult(Intent intent) {
		int counts = intent.getIntExtra("cn.com.evteria.walisms.counts", 0);
		if (counts > 0) {
			Toast
					.makeText(
							this,
							String
									.format(
											getResources()
													.getQuantityText(
															2131427328,
															counts)
													.toString(), counts),
							Toast.LENGTH_SHORT).show();
		}

		setResult(Activity.RESULT_OK, new Intent(intent));
		finish();
	}

	/**
	 * Finishes without calling setResult, so the caller receives RESULT_CANCELED.
	 */
	public void applyStyle() {
		finish();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The call order sets the tab order: contacts, recent, contact groups, then SMS groups.
		addContactsTab();
		addRecentTab();
		addContactGroupTab();
		addSmsGroupTab();
		resetTabs();
	}

}
