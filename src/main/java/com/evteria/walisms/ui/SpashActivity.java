/*
 * Full-screen splash that shows the image resource id passed in the intent extra and closes when
 * tapped.
 */
package com.evteria.walisms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SpashActivity extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View view) {
		int cmd = view.getId();
		// Only the image view, given id 33 in onCreate, is registered, so taps on it finish the
		// activity.
		switch (cmd) {
		default:
			break;
		case 33:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		root.setLayoutParams(param);
		ImageView imageView = new ImageView(this);
		imageView.setId(33);
		Intent intent = getIntent();
		int spash_id = intent.getIntExtra("cn.com.evteria.walisms.spash_id", 0);
		// A missing or zero resource id finishes at once, before any content view is set.
		if (0 == spash_id) {
			finish();
			return;
		}
		imageView.setBackgroundResource(spash_id);
		imageView.setOnClickListener(this);
		root.addView(imageView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		setContentView(root);
	}
}
