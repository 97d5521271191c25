/*
 * Untitled dialog activity for editing the signature text and whether it is attached. onCreate
 * builds the views in code, then loads the stored attach flag and signature text from
 * PreferenceStore into the checkbox and text field. OK writes both values back and finishes, and
 * Cancel finishes without writing. Tapping the text beside the checkbox flips the checkbox.
 */
package com.evteria.walisms.ui.signature;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.evteria.walisms.ui.PreferenceStore;

import unnamed.ButtonFactory;

public class SignatureEditDialog extends Activity implements OnClickListener {
	/**
	 * Created in buildLayout; onCreate fills these views and onClick reads them, so buildLayout
	 * must run before either.
	 */
	private EditText signatureInput;
	private CheckBox attachCheckBox;
	private TextView attachToggle;
	/**
	 * Display density read in onCreate before buildLayout; every dp margin is multiplied by it,
	 * e.g. 10 * 2.0 = 20 px at density 2.
	 */
	private float density;
	private PreferenceStore settings;

	private void buildLayout() {
		LinearLayout rl = new LinearLayout(this);
		rl.setOrientation(LinearLayout.VERTICAL);
		rl
				.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		TextView title = new TextView(this);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setText(2131362289);
		title.setSingleLine(true);
		title.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) (8 * density), (int) (8 * density), 0,
				(int) (8 * density));
		rl.addView(title, layoutParams);

		View titleView = new View(this);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, 1);
		titleView.setBackgroundColor(Color.WHITE);
		rl.addView(titleView, layoutParams);

		LinearLayout signatureLayout = new LinearLayout(this);
		signatureLayout.setOrientation(LinearLayout.VERTICAL);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, (int) (10 * density), 0,
				(int) (8 * density));
		rl.addView(signatureLayout, layoutParams);

		// Edit and view for signature
		signatureInput = new EditText(this);
		// Single-line signature input. onCreate prefills it with any saved text, and OK stores
		// whatever it holds.
		signatureInput.setSingleLine(true);
		signatureInput.setTextSize(18);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) (10 * density);
		layoutParams.rightMargin = (int) (8 * density);
		signatureLayout.addView(signatureInput, layoutParams);

		TextView attachTitle = new TextView(this);
		attachTitle.setTextSize(18);
		attachTitle.setSingleLine(true);
		attachTitle.setTextColor(getResources().getColor(
				android.R.color.primary_text_dark));
		attachTitle.setText(2131362290);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) (10 * density);
		signatureLayout.addView(attachTitle, layoutParams);

		LinearLayout attachLayout = new LinearLayout(this);
		attachLayout.setOrientation(LinearLayout.HORIZONTAL);
		signatureLayout.addView(attachLayout, new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// Details for attach
		attachCheckBox = new CheckBox(this);
		// The checkbox wraps its content with a small right margin, so the toggle text beside it,
		// which takes weight 1, sits close and fills the rest of the row.
		layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) (8 * density);
		layoutParams.rightMargin = (int) (2 * density);
		attachLayout.addView(attachCheckBox, layoutParams);

		attachToggle = new TextView(this);
		attachToggle.setTextSize(18);
		attachToggle.setTextColor(getResources().getColor(
				android.R.color.primary_text_dark));
		attachToggle.setText(2131362291);
		// Id 150 routes taps on this text to onClick, which flips the checkbox, so the text acts
		// as a larger hit area for it.
		attachToggle.setId(150);
		attachToggle.setOnClickListener(this);
		layoutParams = new LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 1);
		layoutParams.rightMargin = (int) (10 * density);
		attachLayout.addView(attachToggle, layoutParams);

		TextView note = new TextView(this);
		note.setTextSize(18);
		note.setTextColor(getResources().getColor(
				android.R.color.primary_text_dark));
		note.setText(2131362292);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int) (10 * density);
		layoutParams.rightMargin = (int) (10 * density);
		signatureLayout.addView(note, layoutParams);

		LinearLayout buttonLayout = new LinearLayout(this);
		buttonLayout.setBackgroundResource(android.R.drawable.bottom_bar);
		buttonLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		layoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		rl.addView(buttonLayout, layoutParams);

		Button okBtn = ButtonFactory.createButton(this, this);
		okBtn.setText(2131361962);
		okBtn.setId(145);
		// Equal weights split the bar in half; 5 dp outer and 3 dp inner margins leave a 6 dp gap
		// between the buttons.
		LayoutParams btnLayoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		btnLayoutParams.setMargins((int) (5 * density),
				(int) (5 * density), (int) (3 * density),
				(int) (5 * density));
		btnLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		buttonLayout.addView(okBtn, btnLayoutParams);

		Button cancelBtn = ButtonFactory.createButton(this, this);
		cancelBtn.setText(2131361963);
		cancelBtn.setId(146);
		btnLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT, 1);
		btnLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		btnLayoutParams.setMargins((int) (3 * density),
				(int) (5 * density), (int) (5 * density),
				(int) (5 * density));
		buttonLayout.addView(cancelBtn, btnLayoutParams);

		setContentView(rl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 145:
			boolean attachSignature = attachCheckBox.isChecked();
			// The flag is stored as the string true or false through concatenation, while onCreate
			// reads the same key back with getBoolean.
			settings.putString("attach_walisms", "" + attachSignature);
			String content = signatureInput.getEditableText().toString();
			if (content != null) {
				settings.putString("attach_content", content);
			}
			finish();
			break;
		case 146:
			finish();
			break;
		case 150:
			if (attachCheckBox.isChecked()) {
				attachCheckBox.setChecked(false);
			} else {
				attachCheckBox.setChecked(true);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate and before buildLayout sets the content, since the
		// feature must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		density = getResources().getDisplayMetrics().density;
		settings = PreferenceStore.getInstance(getApplicationContext());
		// The views must exist before the stored values are applied to them below.
		buildLayout();

		boolean attachSignature = settings.getBoolean("attach_walisms", false);
		attachCheckBox.setChecked(attachSignature);
		String content = settings.getString("attach_content");
		if (content != null) {
			signatureInput.setText(content);
			// The cursor goes to the end so editing continues after the saved text.
			signatureInput.setSelection(content.length());
		}
	}
}
