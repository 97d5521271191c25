package com.evteria.walisms.ui.attachment;

import android.os.Bundle;

/**
 * Picker of holiday wishes for the compose attachment bar: the common-array list in mode 2, which
 * returns the tapped wish as "cn.com.evteria.walisms.basecomposeactivity.attachment_data".
 */
public class HolidayWishActivity extends CommonArrayActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The mode is fixed before the list reads it in CommonArrayActivity.onCreate.
		getIntent().putExtra("cn.com.evteria.walisms.mode", 2);
		super.onCreate(savedInstanceState);
	}
}
