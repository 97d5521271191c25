package com.evteria.walisms.ui.attachment;

import android.os.Bundle;

/**
 * Picker of common phrases for the compose attachment bar: the common-array list in mode 1, which
 * returns the tapped phrase as "cn.com.evteria.walisms.basecomposeactivity.attachment_data".
 */
public class CommonPhrasesActivity extends CommonArrayActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The mode is fixed before the list reads it in CommonArrayActivity.onCreate.
		getIntent().putExtra("cn.com.evteria.walisms.mode", 1);
		super.onCreate(savedInstanceState);
	}
}
