/*
 * Shows one spam SMS full-screen and lets the user delete it or block its sender. onCreate reads
 * display settings and intent flags, and on the clear_notify path with a secure mode set it first
 * opens a password or pattern screen, building the view only after onActivityResult gets
 * RESULT_OK. showContent builds the views in code, applyIntent fills them and applyStyle colors
 * them. Menu choices store pendingAction and open a confirm dialog whose onClick or onCancel
 * callbacks act on it; blocking adds a firewall rule and starts a background delete thread.
 */
package com.pelritix.firewall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evteria.walisms.R;
import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;
import com.evteria.walisms.ui.secure.ConfirmLockPassword;
import com.evteria.walisms.ui.secure.ConfirmLockPattern;

import unnamed.ContactPhotoCache;
import unnamed.AppUtils;
import unnamed.DateUtils;
import unnamed.DrawableCache;
import unnamed.FirewallRules;
import unnamed.FontManager;
import unnamed.PhoneNumber;
import unnamed.SmsDao;
import unnamed.ThemeManager;

public class SpamSmsActivity extends BaseActivity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
	/**
	 * Menu.FIRST is 1, so delete is item id 1 and block is item id 6; these ids are compared
	 * against pendingAction in the dialog callbacks.
	 */
	private static final int MENU_DELETE_SMS = Menu.FIRST;
	private static final int MENU_BLOCK_SMS = Menu.FIRST + 5;
	private PreferenceStore preferences;
	private String phoneNumber;
	private long messageId;
	private long contactId;
	private String contactName;
	/**
	 * Item id of the last menu choice; onClick and onCancel read it to tell the delete dialog from
	 * the block dialog, since both use this activity as listener.
	 */
	private int pendingAction;
	private boolean showContactPhoto;
	private int fontSize;
	private boolean customFont;
	private Typeface typeface;
	/**
	 * Zero means no color was passed in the intent, and applyStyle then takes the style's own body
	 * color; the first non-zero value is kept for the life of the activity.
	 */
	private int bodyColor;
	private QLinearLayoutExpand bubbleLayout;
	private TextView bodyView;
	private TextView dateView;
	private TextView contactNameView;
	private TextView phoneNumberView;
	private ImageView avatarView;
	/**
	 * Lets the bubble be placed under the header through RelativeLayout.BELOW in buildLayout.
	 */
	private final int headerViewId = 34;
	private LinearLayout headerLayout;
	/**
	 * Set from the clear_notify extra in onCreate; it decides whether a lock screen is shown,
	 * whether the SMS store is opened and closed here, and whether applyIntent starts a scan or
	 * marks the message read.
	 */
	private boolean clearNotify = false;
	/**
	 * False while a lock screen result is pending, so onResume does not style views that
	 * buildLayout has not created yet.
	 */
	private boolean canDisplay = true;
	ProgressDialog progressDialog;
	Handler handler = new SpamSmsHandler(this);
	
	/**
	 * Needs buildLayout to have run, since it writes straight into the header, date and body
	 * views; it runs again from onNewIntent to show a newly delivered message.
	 */
	private void applyIntent(Intent intent) {
		phoneNumber = intent.getStringExtra("cn.com.evteria.walisms.phone_number");
		contactName = intent.getStringExtra("cn.com.evteria.walisms.contact_name");
		messageId = intent.getLongExtra("cn.com.evteria.walisms.message_id", 0);

		contactId = intent.getLongExtra("cn.com.evteria.walisms.Person_ID", 0);
		// A blank or whitespace-only name falls back to the number, so the title line is never
		// empty when a number is given.
		if (null != contactName && contactName.trim().length() > 0) {
			contactNameView.setText(contactName);
		} else {
			contactNameView.setText(phoneNumber);
		}
		
		String area = intent.getStringExtra("cn.com.evteria.walisms.area");
		boolean showArea = preferences.getBoolean("show_area", true);
		// The area is appended only when it is non-blank and the show_area setting is on, e.g.
		// number 5551234 with area Metro shows 5551234(Metro).
		if (null != area && area.trim().length() > 0 && showArea) {
			phoneNumberView.setText(phoneNumber + "(" + area + ")");			
		} else {
			phoneNumberView.setText(phoneNumber);
		}
		
		long date = intent.getLongExtra("cn.com.evteria.walisms.date", 0);
		String dateStr = DateUtils.formatTimeOrFullDate(date, System.currentTimeMillis());
		dateView.setText(dateStr);
			
		String body = intent.getStringExtra("cn.com.evteria.walisms.sms_body");
		if (null != body) {
			// Windows line endings are reduced to single newlines so the body view does not show
			// an extra break for each carriage return.
			body = body.replace("\r\n", "\n");
		} else {
			body = "";
		}

		bodyView.setText(body);
		// On the clear_notify path a list scan is started instead; otherwise the message row is
		// marked read by its id, and any exception from that update is dropped so the screen still
		// shows.
		if (clearNotify) {
			SpamSmsListActivity.startScan(this, true);
		} else {
			try {
				ContentValues values = new ContentValues(1);
				values.put("read", Integer.valueOf(1));
				SmsDao.update("_id = " + messageId, null, values);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 运行后台线程
	 * @param phoneNumber 手机号码
	 */
	private void runBackgroundTask(String phoneNumber) {
		// The thread gets this activity and the number as given in the intent, not the normalized
		// form used for the firewall rule.
		SpamSmsDeleteThread smsThread = new SpamSmsDeleteThread(this, phoneNumber);
		smsThread.start();
	}
	
	private void applyStyle() {
		// Styles 0 to 2 take built-in colors and frames, 3 takes them from the theme manager; with
		// no saved setting the blue style 2 is used.
		int style = preferences.getInt("style", 2);
		Resources r = getResources();
		DrawableCache drawableCache = DrawableCache.getInstance();
		switch(style) {
		case 0: // classic
			contactNameView.setTextColor(r.getColor(R.color.incomming_message_conversation_name));
			phoneNumberView.setTextColor(r.getColor(R.color.incomming_message_conversation_number));
			dateView.setTextColor(r.getColor(R.color.incomming_message_margin));
			if (bodyColor == 0) {
				bodyColor = r.getColor(R.color.incomming_message_classic_color);
			} 
			
			headerLayout.setBackgroundDrawable(drawableCache.getDrawable(this, R.drawable.a_message_in_frame_top));
			bubbleLayout.setBackgroundDrawable(drawableCache.getDrawable(this, R.drawable.a_message_in_frame));
			bubbleLayout.setBackgroundImage(drawableCache.getDrawable(this, R.drawable.a_message_in_frame_tail));
			break;
		
		case 1: // green
			contactNameView.setTextColor(r.getColor(R.color.incomming_message_conversation_name_green));
			phoneNumberView.setTextColor(r.getColor(R.color.incomming_message_conversation_number_green));
			dateView.setTextColor(r.getColor(R.color.incomming_message_green_date));
			if (bodyColor == 0) {
				bodyColor = r.getColor(R.color.incomming_message_green_color);
			}
			headerLayout.setBackgroundDrawable(drawableCache.getDrawable(this, R.drawable.a_message_in_frame_top_green));
			bubbleLayout.setBackgroundDrawable(drawableCache.getDrawable(this, R.drawable.a_message_in_frame_green));
			bubbleLayout.setBackgroundImage(drawableCache.getDrawable(this, R.drawable.a_message_in_frame_tail_green));
			break;
			
		case 2: // blue
			contactNameView.setTextColor(r.getColor(R.color.incomming_message_conversation_name_blue));
			phoneNumberView.setTextColor(r.getColor(R.color.incomming_message_conversation_number_blue));
			dateView.setTextColor(r.getColor(R.color.incomming_message_blue_date));
			if (bodyColor == 0) {
				bodyColor = r.getColor(R.color.incomming_message_blue_color);
			}
			headerLayout.setBackgroundDrawable(drawableCache.getDrawable(this, R.drawable.a_message_in_frame_top_blue));
			bubbleLayout.setBackgroundDrawable(drawableCache.getDrawable(this, R.drawable.a_message_in_frame_blue));
			bubbleLayout.setBackgroundImage(drawableCache.getDrawable(this, R.drawable.a_message_in_frame_tail_blue));
			break;
			
		case 3:
			ThemeManager themeMgr = ThemeManager.getInstance(getApplicationContext());
			contactNameView.setTextColor(themeMgr.getColor("conversation_name"));
			phoneNumberView.setTextColor(themeMgr.getColor("conversation_number"));
			dateView.setTextColor(themeMgr.getColor("incomming_message_date"));
			if (0 == bodyColor) {
				bodyColor = themeMgr.getColor("incomming_message");
			}
			
			headerLayout.setBackgroundDrawable(themeMgr.getDrawable("bg_top"));
			bubbleLayout.setBackgroundDrawable(themeMgr.getDrawable("bg_main"));
			bubbleLayout.setBackgroundImage(themeMgr.getTailDrawable("bg_main_tail"));
			break;
		}
		// Runs after the switch so the body color, whether from the intent or from the style, is
		// applied in every case.
		bodyView.setTextColor(bodyColor);
	}
	
	/**
	 * Builds a header row (avatar plus name and number) above a bubble holding the date and a
	 * scrolling body; sizes are in dp scaled by density, e.g. the 48 dp avatar is 72 px at density
	 * 1.5.
	 */
	private void buildLayout() {
		RelativeLayout rootLayout = new RelativeLayout(this);

		headerLayout = new LinearLayout(this);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setId(headerViewId);
		
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		headerLayout.setGravity(Gravity.CENTER_VERTICAL);
		rootLayout.addView(headerLayout, headerParams);

		avatarView = new ImageView(this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(48 * density), (int)(48 * density));
		layoutParams.setMargins((int)(5 * density), (int)(10 * density), 0, (int)(10 * density));
		layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		headerLayout.addView(avatarView, layoutParams);

		LinearLayout textLayout = new LinearLayout(this);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.leftMargin = (int)(8 * density);

		headerLayout.addView(textLayout, layoutParams);
		
		contactNameView = new TextView(this);
		contactNameView.setTextSize(16);
		contactNameView.setSingleLine(true);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int)(8 * density);
		textLayout.addView(contactNameView, layoutParams);
		
		phoneNumberView = new TextView(this);
		phoneNumberView.setTextSize(14);
		phoneNumberView.setSingleLine(true);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = (int)(8 * density);
		textLayout.addView(phoneNumberView, layoutParams);
	
		bubbleLayout = new QLinearLayoutExpand(this);
		bubbleLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		bubbleParams.addRule(RelativeLayout.BELOW, headerViewId);
		rootLayout.addView(bubbleLayout, bubbleParams);
		
		dateView = new TextView(this);
		dateView.setSingleLine(true);
		dateView.setTextSize(16);
		layoutParams.leftMargin = (int)(8 * density);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		bubbleLayout.addView(dateView, layoutParams);
		
		ScrollView scrollView = new ScrollView(this);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		bubbleLayout.addView(scrollView, layoutParams);
				
		bodyView = new TextView(this);
		// The bold custom typeface is drawn two sizes larger, so a font size of 16 becomes 18;
		// without the custom font, or if none was loaded, the plain size is used.
		if (customFont && (null != typeface)) {
			bodyView.setTypeface(typeface, Typeface.BOLD);
			bodyView.setTextSize(fontSize + 2);
		} else {
			bodyView.setTextSize(fontSize);
		}
		// Links, numbers and addresses in the body become tappable.
		bodyView.setAutoLinkMask(Linkify.ALL);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);	
		layoutParams.leftMargin = (int)(8 * density);
		layoutParams.rightMargin = (int)(8 * density);
		scrollView.addView(bodyView, layoutParams);
		
		setContentView(rootLayout);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		applyIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped while the lock screen is pending, because the views have not been built yet.
		if (canDisplay) {
			applyStyle();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// These match the request codes used for the password and pattern screens in onCreate; any
		// result other than OK closes the message without showing it.
		case 513:
		case 529:
			if (Activity.RESULT_OK == resultCode) {
				AppUtils.clearAppReleaseListener(getApplicationContext());
				showContent();
				applyStyle();
			} else {
				finish();
			}
		}
	}

	private void showContent() {
		// The SMS store is opened here only on the clear_notify path, matching the close in
		// onDestroy.
		if (clearNotify) {
			SmsDao.open(getApplicationContext());
		}
		canDisplay = true;
		buildLayout();
		setPaddedContent(bubbleLayout);
		// applyIntent must follow buildLayout, because it writes into the views that buildLayout
		// creates.
		applyIntent(getIntent());
		
		if (true == showContactPhoto) {
			ContactPhotoCache contactPhotoCache = ContactPhotoCache.getInstance();
			Bitmap bm = contactPhotoCache.getPhoto(this, contactId);
			avatarView.setImageBitmap(bm);
		} else {
			avatarView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only the block dialog sets this listener; by then the message was already deleted in
		// onMenuItemSelected, so cancelling still reports it deleted and returns OK.
		if (MENU_BLOCK_SMS == pendingAction) {
			Toast.makeText(this, R.string.sms_deleted, Toast.LENGTH_SHORT).show();
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (Dialog.BUTTON_POSITIVE == which) {
			if (MENU_DELETE_SMS == pendingAction) {
				// The message id is narrowed to int for the delete call.
				SmsDao.deleteMessage((int)messageId);
				setResult(Activity.RESULT_OK);
				finish();
			} else if (MENU_BLOCK_SMS == pendingAction) {
				
				PhoneNumber phoneNum = new PhoneNumber();
				// The number is normalized through PhoneNumber before lookup, so the rule is
				// stored under the normalized form rather than the raw intent value.
				phoneNum.disableCallingCardStrip();
				phoneNum.setNumber(phoneNumber);
				
				final int blackType = 2;
				FirewallRules.open(getApplicationContext());
				String number = phoneNum.getNumber();
				// A white-listed number (type 1) gets no rule and no delete thread. The store
				// is closed before the screen finishes.
				if (FirewallRules.contains(number, 1)) {
					FirewallRules.close();
					Toast.makeText(this, R.string.number_in_white_list, Toast.LENGTH_SHORT).show();
					setResult(Activity.RESULT_OK);
					finish();
				} else {
					// A number already on the blacklist only gets a notice; in both branches the
					// store is closed and the delete thread still runs.
					if (FirewallRules.contains(number, blackType)) {
						Toast.makeText(this, R.string.number_has_joined_blacklist, Toast.LENGTH_SHORT).show();
					} else {
						FirewallRules.addRule(blackType, number, contactName, 1);

						Resources r = getResources();
						String text;
						if (null != contactName && contactName.trim().length() > 0) {
							text = r.getString(R.string.block, contactName + "(" + phoneNumber + ")");
						} else {
							text = r.getString(R.string.block, phoneNumber);
						}
						
						Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
					}
					FirewallRules.close();
					runBackgroundTask(phoneNumber);
				}
			}
		} else if (Dialog.BUTTON_NEUTRAL == which && MENU_BLOCK_SMS == pendingAction) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Stored before the switch so the dialog callbacks can tell which action they confirm.
		pendingAction = item.getItemId();
		switch (pendingAction) {
		case MENU_DELETE_SMS:
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.delete_confirm_title);
			dialogBuilder.setMessage(R.string.delete_confirm_message);
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
			dialogBuilder.setCancelable(true);
			dialogBuilder.setPositiveButton(R.string.button_yes, this);
			dialogBuilder.setNeutralButton(R.string.button_no, null);
			dialogBuilder.show();
			break;
		case MENU_BLOCK_SMS:
	        // Blocking deletes the message at once, before any confirmation; the dialog that
	        // follows only asks whether to blacklist the sender.
	        SmsDao.deleteMessage((int) messageId);
			Toast.makeText(this, R.string.sms_deleted, Toast.LENGTH_LONG).show();
			// With a number that fails validation there is nothing to block, so the screen closes
			// with OK right after the delete.
			if (unnamed.StringUtil.isPhoneNumberValid(phoneNumber)) {
				dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(R.string.block_sms);
				Resources r = getResources();
				String text;
				if (null != contactName && contactName.trim().length() > 0) {
					text = r.getString(R.string.block_confirm, contactName + "(" + phoneNumber + ")");
				} else {
					text = r.getString(R.string.block_confirm, phoneNumber);
				}
				dialogBuilder.setMessage(text);
				dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				dialogBuilder.setCancelable(true);
				dialogBuilder.setOnCancelListener(this);
				dialogBuilder.setPositiveButton(R.string.button_yes, this);
				dialogBuilder.setNeutralButton(R.string.button_no, this);
				dialogBuilder.show();
			} else {
				setResult(Activity.RESULT_OK);
				finish();
			}
		}
		// The result of super is returned for every item, including the two handled here.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_DELETE_SMS, Menu.NONE, R.string.delete_button).setIcon(R.drawable.ic_menu_delete);
		menu.add(Menu.NONE, MENU_BLOCK_SMS, Menu.NONE, R.string.block_menu).setIcon(R.drawable.ic_menu_block_sms);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.clearAppReleaseListener(getApplicationContext());
		preferences = PreferenceStore.getInstance(this);
		// These settings are read before showContent, since buildLayout uses the font size, custom
		// font flag and typeface when it creates the body view.
		fontSize = preferences.getInt("font_size", 16);
		customFont = preferences.getBoolean("font", false);
		showContactPhoto = preferences.getBoolean("contact_photo", false);
		Intent intent = getIntent();
		clearNotify = intent.getBooleanExtra("cn.com.evteria.walisms.clear_notify", false);
		// Zero means no color was passed; applyStyle then fills in the style's color.
		bodyColor = intent.getIntExtra("cn.com.evteria.walisms.body_color", 0);

		typeface = FontManager.getInstance(getApplicationContext()).getTypeface();
		if (clearNotify) {
			int secureMode = preferences.getInt("secure_mode", 0);
			// Outside the clear_notify path no lock screen is shown; with it, mode 1 asks for a
			// password and mode 2 for a pattern, and content waits for onActivityResult.
			switch (secureMode) {
			case 0: // none secure mode
				showContent();
				break;
			case 1: // password secure mode
				canDisplay = false;
				startActivityForResult(new Intent(this, ConfirmLockPassword.class), 513);
				break;
			case 2: // pattern secure mode
				canDisplay = false;
				startActivityForResult(new Intent(this, ConfirmLockPattern.class), 529);
				break;
			}
		} else {
			showContent();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is cleared, so the secure mode below is read through a fresh PreferenceStore
		// instance.
		preferences = null;
		// On the clear_notify path the SMS store opened in showContent is closed, and the secure
		// service is started again when a secure mode is set.
		if (clearNotify) {
			SmsDao.close();
			int secureMode = PreferenceStore.getInstance(this).getInt("secure_mode", 0);
			if (0 != secureMode) {
				AppUtils.startSecureService(getApplicationContext());
			}
		}
	}
}
