/*
 * Shows a small untitled dialog activity with one single-line text field for editing the label
 * tied to a phone number. onCreate reads the phone number, the current label and an exists flag
 * from the launching intent, then buildLayout builds all views in code and prefills the field. The
 * OK button returns the typed label to the caller as the activity result and writes it to the
 * personal-label content provider. When the flag is set it updates the row for that address,
 * otherwise it inserts a new one. Cancel only finishes.
 */
package com.evteria.walisms.ui.signature;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.com.evteria.walisms.provider.ProviderContracts.PersonalLabelColumns;

import unnamed.ButtonFactory;

public class PersonalLabelEditDialog extends Activity implements
		OnClickListener {
	/**
	 * phoneNumber, label and labelExists are extras copied from the launching intent in onCreate.
	 * buildLayout reads label to prefill the field and saveLabel reads all three, so they must be
	 * set before either runs.
	 */
	private String phoneNumber;
	private String label;
	private boolean labelExists;
	/**
	 * Display density from onCreate, used to turn dp margins into pixels, e.g. 8 * 1.5 = 12 px at
	 * density 1.5. It must be read before buildLayout, or every margin comes out as 0.
	 */
	private float density;
	private EditText labelInput;

	private void buildLayout() {
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout
				.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		TextView titleView = new TextView(this);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(22);
		titleView.setText(2131362299);
		titleView.setSingleLine(true);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) (8 * density), (int) (8 * density), 0,
				(int) (8 * density));
		rootLayout.addView(titleView, layoutParams);

		View separatorView = new View(this);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, 1);
		separatorView.setBackgroundColor(Color.WHITE);
		rootLayout.addView(separatorView, layoutParams);

		LinearLayout inputLayout = new LinearLayout(this);
		inputLayout.setOrientation(LinearLayout.VERTICAL);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, (int) (10 * density), 0,
				(int) (8 * density));
		rootLayout.addView(inputLayout, layoutParams);

		labelInput = new EditText(this);
		labelInput.setSingleLine(true);
		labelInput.setTextSize(20);
		// A null label leaves the field empty; otherwise the cursor is placed after the last
		// character so typing appends to the existing label.
		if (label != null) {
			labelInput.setText(label);
			labelInput.setSelection(label.length());
		}
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) (10 * density);
		layoutParams.rightMargin = (int) (8 * density);
		inputLayout.addView(labelInput, layoutParams);

		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setBackgroundResource(android.R.drawable.bottom_bar);
		buttonLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		rootLayout.addView(buttonLayout, layoutParams);

		// Both buttons use this activity as click listener, and their ids are the ones matched in
		// onClick. Weight 1 on each splits the bar width equally, and the 5 dp outer and 3 dp
		// inner margins leave a 6 dp gap between them.
		Button okButton = ButtonFactory.createButton(this, this);
		okButton.setText(2131362300);
		okButton.setId(151);
		LayoutParams buttonParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		buttonParams.setMargins((int) (5 * density), (int) (5 * density),
				(int) (3 * density), (int) (5 * density));
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
		buttonLayout.addView(okButton, buttonParams);

		Button cancelButton = ButtonFactory.createButton(this, this);
		cancelButton.setText(2131361963);
		cancelButton.setId(146);
		buttonParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 1);
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
		buttonParams.setMargins((int) (3 * density), (int) (5 * density),
				(int) (5 * density), (int) (5 * density));
		buttonLayout.addView(cancelButton, buttonParams);

		setContentView(rootLayout);
	}

	/**
	 * Writes the current label under the name column. With labelExists set, it updates the row
	 * whose address equals phoneNumber and leaves that address unchanged. Otherwise it inserts a
	 * new row holding both name and address. Call it only after onClick has copied the input into
	 * label.
	 */
	private void saveLabel() {
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("name", label);
		try {
			if (labelExists) {
				resolver.update(PersonalLabelColumns.CONTENT_URI, values,
						"address=?", new String[] { phoneNumber });
			} else {
				values.put("address", phoneNumber);
				resolver.insert(PersonalLabelColumns.CONTENT_URI, values);
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 151:
			// The typed text replaces the label field first, because both the returned intent and
			// saveLabel read that field.
			label = labelInput.getEditableText().toString();
			Intent result = new Intent();
			result.putExtra("cn.com.evteria.walisms.label", label);
			// The result is set before finish, so the caller's onActivityResult receives RESULT_OK
			// with the new label. Cancel sets nothing, so the caller sees the default canceled
			// result with no data intent.
			setResult(RESULT_OK, result);

			saveLabel();
			finish();
			break;
		case 146:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before buildLayout calls setContentView, since a window feature can't be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		density = getResources().getDisplayMetrics().density;

		Intent intent = getIntent();
		phoneNumber = intent.getStringExtra("cn.com.evteria.walisms.phone_number");
		label = intent.getStringExtra("cn.com.evteria.walisms.label");
		labelExists = intent.getBooleanExtra("cn.com.evteria.walisms.exist", false);

		buildLayout();
	}
}
