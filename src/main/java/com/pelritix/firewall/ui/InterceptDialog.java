/*
 * Activity that collects a phone number and an optional contact name, with its whole view tree
 * built in code. onCreate reads the screen density and the mode flag, then buildLayout creates a
 * title, two input rows and an OK/Cancel bar. The buttons route to onClick by their view ids. On
 * OK, a number with a name is returned to the caller as the activity result. A number without a
 * name is stored and handed to a background check thread instead.
 */
package com.pelritix.firewall.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.ButtonFactory;

public class InterceptDialog extends Activity implements View.OnClickListener {
	
	private EditText nameEdit;
	private EditText phoneEdit;
	/**
	 * Read from the launching intent and used only to pick the title text.
	 */
	private boolean blackMode;
	/**
	 * Screen density factor that turns the dp sizes in buildLayout into pixels; with density 1.5,
	 * an 8 dp margin becomes 12 px.
	 */
	private float density;
	
	/**
	 * Left package-visible, as are the handler and phoneNumber, so other classes in this package
	 * can reach them.
	 */
	ProgressDialog progressDialog;
	/**
	 * Built around this activity and cleared in onDestroy.
	 */
	Handler handler = new InterceptDialogHandler(this);
	
	String phoneNumber;
	
	private void buildLayout() {
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(params);
		
		// Title
		TextView titleView = new TextView(this);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(18);
		// The two modes differ here only in the title's text resource.
		if (blackMode)
			titleView.setText(2131362182);
		else
			titleView.setText(2131362183);
		titleView.setSingleLine(true);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins((int)(8 * density), (int)(8 * density), 0, (int)(8 * density));
		content.addView(titleView, params);
		
		// Line
		View lineView = new View(this);
		// A white rule one raw pixel high, not scaled by density, separating the title from the
		// inputs.
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
		lineView.setBackgroundColor(Color.WHITE);
		content.addView(lineView, params);
		
		// Edit phone
		LinearLayout editLayout = new LinearLayout(this);
		editLayout.setOrientation(LinearLayout.VERTICAL);
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, (int)(10 * density), 0, (int)(8 * density));
		content.addView(editLayout, params);
		
		LinearLayout rowLayout1 = new LinearLayout(this);
		rowLayout1.setOrientation(LinearLayout.HORIZONTAL);
		editLayout.addView(rowLayout1, new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView textView1 = new TextView(this);
		textView1.setTextSize(18);
		textView1.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
		textView1.setText(2131362184);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)(10 * density);
		rowLayout1.addView(textView1, params);
		
		phoneEdit = new EditText(this);
		// Number input brings up a numeric keyboard, but onClick still reads the text as a plain
		// string.
		phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		phoneEdit.setSingleLine(true);
		phoneEdit.setTextSize(18);
		// Zero width with weight 1 lets the field take all row space left after its label; the
		// name row uses the same layout.
		params = new LinearLayout.LayoutParams(0, 
				LayoutParams.WRAP_CONTENT, 1);
		params.leftMargin = (int)(10 * density);
		params.rightMargin = (int)(8 * density);
		rowLayout1.addView(phoneEdit, params);
		
		// Edit name
		LinearLayout rowLayout2 = new LinearLayout(this);
		rowLayout2.setOrientation(LinearLayout.HORIZONTAL);
		editLayout.addView(rowLayout2, new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		TextView textView2 = new TextView(this);
		textView2.setTextSize(18);
		textView2.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
		textView2.setText(2131362185);
		params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)(10 * density);
		rowLayout2.addView(textView2, params);
		
		nameEdit = new EditText(this);
		nameEdit.setSingleLine(true);
		nameEdit.setTextSize(18);
		params = new LinearLayout.LayoutParams(0, 
				LayoutParams.WRAP_CONTENT, 1);
		params.leftMargin = (int)(10 * density);
		params.rightMargin = (int)(8 * density);
		rowLayout2.addView(nameEdit, params);
			
		// Buttons
		LinearLayout buttonBar = new LinearLayout(this);
		// The bar spans the full width and holds both buttons at the bottom of the form.
		buttonBar.setBackgroundResource(android.R.drawable.bottom_bar);
		buttonBar.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		content.addView(buttonBar, params);
		
		// Ok button
		Button okButton = ButtonFactory.createButton(this, this);
		okButton.setText(2131361960);
		// The ids 145 and 146 are the values onClick switches on, so they must stay in step with
		// its cases.
		okButton.setId(145);
		// Both buttons have weight 1, so they split the bar evenly, with a 3 dp margin on each
		// inner side.
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		params.setMargins((int)(5 * density), (int)(5 * density), (int)(3 * density), (int)(5 * density));
		params.gravity = Gravity.CENTER_VERTICAL;
		buttonBar.addView(okButton, params);
		
		// Cancel button
		Button cancelButton = ButtonFactory.createButton(this, this);
		cancelButton.setText(2131361961);
		cancelButton.setId(146);
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins((int)(3 * density), (int)(5 * density), (int)(5 * density), (int)(5 * density));
		buttonBar.addView(cancelButton, params);
		
		setContentView(content);
	}
	
	private void startTask() {
		InterceptCheckThread thread = new InterceptCheckThread(this);
		thread.start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 145:
			// OK
			String phone = phoneEdit.getEditableText().toString();
			// A blank or whitespace-only number only shows a toast, and the form stays open.
			if (phone == null || phone.trim().length() <= 0) {
				Toast.makeText(this, 2131362186, Toast.LENGTH_SHORT).show();
				return;
			}
			
			String name = nameEdit.getEditableText().toString();
			// With no name, the number is saved in phoneNumber before the check thread starts. The
			// activity stays open and sets no result on this path.
			if (name == null || name.trim().length() <= 0) {
				phoneNumber = phone;
				startTask();
				return;
			}
			
			// Both values go back to the caller under these extra keys. finish closes the activity
			// so the result is delivered.
			Intent intent = new Intent();
			intent.putExtra("CONTACT_NAME", name);
			intent.putExtra("cn.com.evteria.walisms.phone_number", phone);
			setResult(RESULT_OK, intent);
			
			finish();
			break;
		case 146:
			// Cancel
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Removes the title bar. This must run before any content is set, because a window feature
		// can't be requested after setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		density = getResources().getDisplayMetrics().density;
		
		Intent intent = getIntent();
		// A missing extra counts as black mode.
		blackMode = intent.getBooleanExtra("cn.com.evteria.walisms.black_mode", true);
		
		buildLayout();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Drops the activity's reference to its handler once the activity is destroyed.
		handler = null;
	}
	
}
