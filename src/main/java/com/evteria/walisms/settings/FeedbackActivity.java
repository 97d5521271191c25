/*
 * Collects a free-text feedback message and an optional contact number, validates them, and hands
 * the actual submission to background threads. A tap on submit disables the button and runs
 * submit(), which checks the contact, then the content, then the network state, then whether a UID
 * is stored. With a UID it caches device identifiers in the preference store and starts
 * SubmitThread; without one it starts RequestUidThread. The button is re-enabled only through the
 * dialog callbacks or enableSubmitButton. onCreate can prefill the text from the launching intent,
 * and onResume restyles the views from the stored style preference.
 */
package com.evteria.walisms.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.evteria.walisms.R;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import unnamed.DrawableCache;
import unnamed.NetworkStatus;
import unnamed.SdkVersion;
import unnamed.StringUtil;
import unnamed.ThemeManager;

public class FeedbackActivity extends Activity implements DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener, View.OnClickListener {
	private TextView title;
	private TextView tipText, tipTitle;
	/**
	 * Package-visible, like the other unmarked fields below, so classes in this package that are
	 * built with this activity, such as the handler and the worker threads, can reach them.
	 */
	EditText etFeedback;
	private EditText etContact;
	private Button mBtnSubmit;
	private QLinearLayoutExpand mContainer;

	ProgressDialog progressDialog;
	int reasonCode;
	Context context;
	boolean busy;
	PreferenceStore prefs;

	/**
	 * Created with this activity as soon as the object is constructed; submit() posts its
	 * no-network message code here.
	 */
	Handler handler = new FeedbackHandler(this);
	/**
	 * Filled by submit() from the input boxes before any thread is started, so they hold the text
	 * of the latest attempt.
	 */
	String content;
	String contact;

	private void disableSubmitButton() {
		mBtnSubmit.setEnabled(false);

	}

	/**
	 * Package-visible so other classes in this package can turn the submit button back on.
	 */
	final void enableSubmitButton() {
		mBtnSubmit.setEnabled(true);
	}

	/**
	 * Stores IMEI, IMSI and the product model under fixed keys, each only when nothing is stored
	 * yet, so the first readings are kept across later submits. save() runs before the thread
	 * starts, so the values are written first.
	 */
	final void startSubmitThread() {
		PreferenceStore prefStore = PreferenceStore.getInstance(this);
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (prefStore.getString("IMEI") == null) {
			prefStore.putString("IMEI", tm.getDeviceId());
		}

		if (prefStore.getString("IMSI") == null) {
			prefStore.putString("IMSI", tm.getSubscriberId());
		}

		if (prefStore.getString("UA") == null) {
			prefStore.putString("UA",
					SdkVersion.getSystemProperty("ro.product.model"));
		}

		prefStore.save();

		SubmitThread submitThread = new SubmitThread(this);
		submitThread.start();
	}

	public void submit() {
		// The contact is checked before the content, so a bad contact is reported even when the
		// feedback text is empty. It passes when either StringUtil check accepts it.
		contact = etContact.getText().toString();

		if ((contact != null) && !StringUtil.isPhoneNumeric(contact)
				&& !StringUtil.isPhoneNumberValid(contact)) {
			String error = getResources().getString(
					R.string.feedback_contact_tip);
			showMessage(error);
		} else {
			content = etFeedback.getText().toString();

			// Whitespace-only text counts as empty: "   " trims to length 0 and shows the content
			// tip instead of submitting.
			if ((content == null) || (content.trim().length() <= 0)) {
				String error = getResources().getString(
						R.string.feedback_content_tip);
				showMessage(error);
			} else {
				NetworkStatus status = NetworkStatus.getInstance(this);

				int netState = status.getNetworkState();

				// -1 means no network connection is available
				boolean connected;
				connected = (netState != -1);

				// Without a network no thread starts. The handler receives a fixed message code,
				// and the submit button stays disabled until a dialog callback re-enables it.
				if (!connected) {
					handler.sendEmptyMessage(24628);
				} else {
					String uid;

					uid = PreferenceStore.getInstance(this).getString("UID");

					// A UID is fetched first when none is stored; otherwise submission starts
					// directly.
					if (uid == null) {
						requestUid();
					} else {
						startSubmitThread();
					}
				}
			}
		}
	}

	public void showMessage(String message) {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this).setMessage(message);

		dlgBuilder.setTitle(R.string.title_feedback);
		dlgBuilder.setPositiveButton(R.string.ok, new AlertOkListener(this));
		dlgBuilder.show();
	}

	public void requestUid() {
		RequestUidThread requestUidThread = new RequestUidThread(this);
		requestUidThread.start();
	}

	/**
	 * Cancelling any dialog that uses this activity as its cancel listener re-enables submit.
	 */
	public void onCancel(DialogInterface di) {
		enableSubmitButton();
	}

	/**
	 * Any button re-enables submit, but only the positive button, BUTTON1, opens the wireless
	 * settings screen. REORDER_TO_FRONT brings an existing instance of that screen forward instead
	 * of stacking a new one.
	 */
	public void onClick(DialogInterface di, int which) {
		enableSubmitButton();

		if (DialogInterface.BUTTON1 == which) {
			Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);

			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	}

	/**
	 * Disabling the button before submit() stops a second tap from starting another attempt while
	 * this one runs.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_submit:
			disableSubmitButton();
			submit();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.settings_feedback);

		prefs = PreferenceStore.getInstance(getApplicationContext());

		title = (TextView) findViewById(R.id.settings_title_text);
		tipTitle = (TextView) findViewById(R.id.feedback_title_tip);
		etFeedback = (EditText) findViewById(R.id.feedback_input);
		mContainer = (QLinearLayoutExpand) findViewById(R.id.settings_content_container);
		mBtnSubmit = (Button) findViewById(R.id.btn_submit);
		mBtnSubmit.setText(R.string.submit);
		mBtnSubmit.setTextSize(18f);
		mBtnSubmit.setTextColor(Color.BLACK);
		this.mBtnSubmit.setOnClickListener(this);
		mBtnSubmit.setOnTouchListener(new ButtonTouchListener());
		tipText = (TextView) findViewById(R.id.feedback_contact_title);
		etContact = (EditText) findViewById(R.id.edt_contract);

		Intent intent = getIntent();

		// When the launching intent carries this extra, the feedback box is prefilled. A missing
		// reason defaults to 16, the only code that adds a prefix. Example: extra "X" with no
		// reason gives the app-not-installed text followed by "X", while any other reason gives
		// "X" alone.
		String message = intent
				.getStringExtra("cn.com.evteria.walisms.adapter");

		if (message != null) {
			reasonCode = intent.getIntExtra("cn.com.evteria.walisms.reason",
					16);

			String reasonMessage = null;

			switch (reasonCode) {
			case 16:
				reasonMessage = getResources().getString(
						R.string.feedback_adapter_app_not_installed);
				break;
			}

			if (reasonMessage != null) {
				etFeedback.setText(reasonMessage + message);
			} else {
				etFeedback.setText(message);
			}
			// Requests focus for the contact title rather than leaving it in the prefilled box.
			tipText.requestFocus();
		}
	}

	/**
	 * Theming runs on every resume, so a style changed on another screen shows when the user
	 * returns.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		applyTheme();
	}

	/**
	 * Restyles the title, the hint texts, both input boxes, the container and the submit button
	 * from the stored style, which defaults to 2. Styles 0, 1 and 2 use bundled resources through
	 * DrawableCache. Style 3 loads the package named by theme_package_name and looks up each item
	 * by name in ThemeManager. Any other value leaves the views as the layout drew them.
	 */
	private void applyTheme() {
		Resources resources = getResources();
		DrawableCache drawableCache = DrawableCache.getInstance();
		PreferenceStore prefs = PreferenceStore.getInstance(this);
		int style = prefs.getInt("style", 2);
		switch (style) {
		case 2:
			this.title.setBackgroundDrawable(drawableCache.getDrawable(this,
					R.drawable.plate_title_bk_classic));
			this.title.setTextColor(resources.getColor(R.color.orange));
			this.tipTitle.setTextColor(resources.getColor(R.color.msg_content));
			this.etFeedback
					.setBackgroundResource(R.drawable.input_set_feedback_classic);

			this.mContainer.setBackgroundDrawable(drawableCache.getDrawable(
					this, R.drawable.bg_classic));
			this.mContainer.setBackgroundImage(drawableCache.getDrawable(this,
					R.drawable.bg_classic_tail));

			this.mBtnSubmit.setTextColor(resources.getColor(R.color.white));

			this.mBtnSubmit.setBackgroundDrawable(drawableCache.getDrawable(
					this, R.drawable.bk_btn_blue));

			this.tipText
					.setTextColor(resources.getColor(R.color.msg_content));

			this.etContact
					.setBackgroundResource(R.drawable.input_set_feedback_classic);

			break;
		case 3:
			String packageName = PreferenceStore.getInstance(context)
					.getString("theme_package_name");
			ThemeManager tm = ThemeManager.getInstance(context);
			tm.loadThemePackage(packageName);

			this.title.setTextColor(tm.getColor("title"));
			this.title.setBackgroundDrawable(tm
					.getDrawable("bg_top"));
			this.tipTitle.setTextColor(tm
					.getColor("feedback_hint"));
			this.etFeedback.setBackgroundDrawable(tm
					.getDrawable("input_feedback"));

			this.mContainer.setBackgroundDrawable(tm
					.getDrawable("bg_main"));
			this.mContainer.setBackgroundImage(tm
					.getTailDrawable("bg_main_tail"));

			this.mBtnSubmit.setTextColor(tm
					.getColor("feedback_submit"));
			this.mBtnSubmit.setBackgroundDrawable(tm
					.getDrawable("bg_feedback_submit"));

			this.tipText.setTextColor(tm
					.getColor("feedback_hint"));

			this.etContact.setBackgroundDrawable(tm
					.getDrawable("input_feedback"));
			break;
		case 1:
			this.title.setBackgroundDrawable(drawableCache.getDrawable(this,
					R.drawable.plate_title_bk_blue));
			this.title.setTextColor(resources.getColor(R.color.aqua_blue));
			this.tipTitle
					.setTextColor(resources.getColor(R.color.msg_title_blue));
			this.etFeedback
					.setBackgroundResource(R.drawable.input_set_feedback_blue);

			this.etContact
					.setBackgroundResource(R.drawable.input_set_feedback_blue);

			this.mContainer.setBackgroundDrawable(drawableCache.getDrawable(
					this, R.drawable.bg_blue));
			this.mContainer.setBackgroundImage(drawableCache.getDrawable(this,
					R.drawable.bg_blue_tail));

			this.mBtnSubmit.setTextColor(resources
					.getColor(R.color.white_blue));

			this.mBtnSubmit.setBackgroundDrawable(drawableCache.getDrawable(
					this, R.drawable.bk_btn_blue));

			this.tipText
					.setTextColor(resources.getColor(R.color.msg_title_blue));

			break;
		case 0:
			this.title.setBackgroundDrawable(drawableCache.getDrawable(this,
					R.drawable.plate_title_bk));
			this.title.setTextColor(resources.getColor(R.color.bright_gray));
			this.tipTitle.setTextColor(resources.getColor(
					R.color.orange_left_text_bg_color));
			this.etFeedback
					.setBackgroundResource(R.drawable.input_set_feedback_normal);

			this.etContact
					.setBackgroundResource(R.drawable.input_set_feedback_normal);

			this.mContainer.setBackgroundDrawable(drawableCache.getDrawable(
					this, R.drawable.bg));
			this.mContainer.setBackgroundImage(drawableCache.getDrawable(this,
					R.drawable.bg_tail));

			this.mBtnSubmit.setTextColor(resources.getColor(R.color.tone_64));

			this.mBtnSubmit.setBackgroundDrawable(drawableCache.getDrawable(
					this, R.drawable.bk_btn_green));

			this.tipText.setTextColor(resources.getColor(
					R.color.orange_left_text_bg_color));
			break;
		}
	}

}
