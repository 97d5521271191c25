/*
 * Shows one favourite SMS thread from the favourites provider as a list under a header with photo,
 * name, number and a call button, with a text row below for sending a new message. onCreate builds
 * every view in code, reads the thread id, favourite id and recipient numbers from the launching
 * intent, and attaches the adapter. The first onResume starts the async query, filtered by
 * thread_id and favority_id, and applies the chosen style. A long press copies the row's cursor
 * values into shared fields, and the menu handlers read them to forward, resend, copy or delete.
 * Typed text is sent in the background when the screen finishes, or on a shake when that
 * preference is on.
 */
package com.evteria.walisms.favority;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evteria.walisms.CharCounterWatcher;
import cn.com.evteria.walisms.ComposeMessageActivity;
import cn.com.evteria.walisms.WaliSmsApp;
import cn.com.evteria.walisms.provider.FavoriteHelper;
import cn.com.evteria.walisms.provider.ProviderContracts;

import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;
import com.evteria.walisms.ui.components.ResizeLinearLayout;
import com.evteria.walisms.ui.signature.PersonalManageActivity;
import com.evteria.walisms.ui.signature.SignatureSettingsActivity;

import java.util.ArrayList;

import unnamed.ContactCache2;
import unnamed.ContactInfo2;
import unnamed.ContactNameResolver;
import unnamed.ContactPhotoCache;
import unnamed.ContactUtils;
import unnamed.DrawableCache;
import unnamed.ShakeDetector;
import unnamed.SmsSender;
import unnamed.StringUtil;
import unnamed.ThemeManager;
import unnamed.ThreadDraftCache;
import unnamed.AppUtils;
import unnamed.AreaLookup;
import unnamed.NumberNormalizer;
import android.provider.Telephony;
import unnamed.WorkerCache;

/**
 * One instance serves as several listeners: view clicks for the call and send buttons, the
 * positive button of the menu-26 confirm dialog, list scrolling that drives image refreshes, the
 * character counter, and shake events.
 */
public class FavorityConversationActivity extends Activity implements
		DialogInterface.OnClickListener, DialogInterface.OnKeyListener,
		View.OnClickListener, View.OnCreateContextMenuListener,
		AbsListView.OnScrollListener, CharCounterWatcher.CounterListener,
		ShakeDetector.OnShakeListener {

	/**
	 * Column order matters: onCreateContextMenu reads by index (0 _id, 1 address, 2 body, 3 date,
	 * 4 type, 5 status, 6 msg_id) and deleteNextMessage reads index 0 as the row id.
	 */
	static final String[] messageProjection = { "_id", "address", "body",
			"date", "type", "status", "msg_id" };

	/**
	 * Applied as the list selector in onCreate; it is the same resource initViews already sets.
	 */
	private static final int BG_RES_FOR_SCROLL_STATE_INACTIVE = 2130837710;

	private ShakeDetector sensorHelper;

	private PreferenceStore prefs;
	/**
	 * Latest state passed to onScrollStateChanged, where 0 is idle, 1 touch scrolling and 2
	 * flinging.
	 */
	int scrollState = 0;
	/**
	 * Updated only while a visible row has images and no refresh was posted; onScrollStateChanged
	 * reads it to skip idle after a touch scroll.
	 */
	private int lastScrollState = 0;

	private LinearLayout headerLayout;
	ImageView photoView;
	private TextView nameView;
	TextView numberView;
	private ImageButton callButton;
	private QLinearLayoutExpand listContainer;
	private ListView listView;
	CheckBox confirmCheckBox;
	private LinearLayout inputLayout;
	private EditText inputView;
	private TextView countView;
	private Button sendButton;

	/**
	 * Set by onScroll to the first visible adapter position and the visible row count when a
	 * visible row has images; -1 makes processVisibleItems walk the whole visible range.
	 */
	private int firstPendingPos = -1;
	private int pendingCount = -1;

	/**
	 * Queue of adapter positions still to delete; deletePosition is the one whose delete request
	 * was last started, removed from the queue on the next call to deleteNextMessage.
	 */
	ArrayList<Integer> pendingDeletePositions;
	int deletePosition;

	private ArrayList<Integer> selectedItems = new ArrayList<Integer>(16);

	/**
	 * Filled from the long-pressed row in onCreateContextMenu and read by onContextItemSelected
	 * and the dialog listeners it creates.
	 */
	int itemPosition;
	String messageBody;
	String messageAddress;
	long messageId;
	long messageType;
	long messageDate;
	long messageStatus;
	long msgId; // the message_id
	FavorityConversationAdapter adapter;
	private StringBuilder queryBuilder;
	boolean groupSmsDisplay;
	boolean showGif;
	/**
	 * Kept parallel to addresses for multi-recipient threads: contactNames holds each resolved
	 * name or the number itself, and contactIds holds each person id, with 0 for a number that has
	 * no contact.
	 */
	private String[] contactNames;
	Long[] contactIds;
	/**
	 * Both counts stay -1 until onCreateContextMenu first needs them, then hold the number of
	 * non-zero and zero entries in contactIds.
	 */
	private int contactCount = -1;
	private int nonContactCount = -1;
	/**
	 * Lazily built subsets of contactNames and addresses for the picker dialogs, cached after
	 * first use.
	 */
	String[] nonContactNumbers;
	String[] savedContactNames;

	/**
	 * Holds one number, or several numbers separated by single spaces; every sender splits it on "
	 * ".
	 */
	String phoneNumber;
	private String contactName;
	private CharSequence inputText;
	private float density;
	private boolean useFont;
	private int fontSize;
	boolean showContactPhoto;
	boolean showArea;
	private String areaName;

	/**
	 * The number last handed to the contacts app from the menu; loadMessages and updateContactName
	 * resolve and match it.
	 */
	String currentNumber;
	long threadId;
	long favorityId;
	private long personId;
	private long contactId;
	/**
	 * True from onCreate until the first onResume, which alone loads the messages and applies the
	 * style.
	 */
	private boolean firstResume;
	boolean resumed = true;
	/**
	 * Set after an add or edit contact action, so the next onResume resolves currentNumber again.
	 */
	private boolean needsRefresh;
	/**
	 * Chooses whether deleteNextMessage finishes the screen or reloads the list once its queue is
	 * empty.
	 */
	boolean deleteFinishes = false;
	private boolean hasPendingItems = false;
	Context context;
	private boolean sensorSupported;
	private boolean sensorSmsEnabled;

	FavorityQueryHandler queryHandler;
	boolean singleRecipient = true;
	String[] addresses;

	/**
	 * onDestroy sets handler to null, so code that posts to it checks for null first.
	 */
	Handler handler = new ConversationHandler(this);
	Runnable refreshTask = new ScheduledRefreshRunnable(this);

	private CharCounterWatcher textWatcher;

	private ArrayList<String> numbers;
	ContentResolver resolver;

	/**
	 * Enabled and focusable are switched together, from the live length of the input view.
	 */
	private void updateSendButton() {
		boolean hasInputText = canSend();
		sendButton.setEnabled(hasInputText);
		sendButton.setFocusable(hasInputText);
	}

	/**
	 * Returns early when nothing was typed yet or no number is known.
	 */
	private void sendText() {
		if (inputText == null || phoneNumber == null) {
			return;
		}
		String[] addresses = phoneNumber.split(" ");
		// The body is captured as a String before clearAndFinish empties inputText.
		String body = new String(inputText.toString());
		new Thread(new ConversationActionRunnable(this, addresses, body))
				.start();
		// Clearing inputText first makes the sendPendingDraft call inside finish() see empty
		// input, so the text is not sent a second time.
		clearAndFinish();
	}

	/**
	 * Counts recipients linked to a contact; for contactIds {12, 0, 7} it returns 2, and
	 * countNonContacts returns 1. contactIds is filled only for multi-recipient threads.
	 */
	private int countContacts() {
		int count = 0;
		for (Long contactId : contactIds) {
			if (0L != contactId.longValue()) {
				count++;
			}
		}
		return count;
	}

	private int countNonContacts() {
		int count = 0;
		for (Long contactId : contactIds) {
			if (0L == contactId.longValue()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Builds a vertical screen: a header row (48dp photo, a name and number column with weight 1,
	 * the call button) above a body whose list container takes the spare height, with an input row
	 * of edit box, counter and send button underneath. Sizes scale by density, so density must be
	 * set first; at density 1.5 the photo is 72 pixels square.
	 */
	private void initViews() {
		ResizeLinearLayout screen = new ResizeLinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		LayoutParams layoutParamsScreen = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		screen.setLayoutParams(layoutParamsScreen);

		headerLayout = new LinearLayout(this);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setGravity(Gravity.TOP);
		LayoutParams layoutParamsFather = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParamsFather.gravity = Gravity.CENTER_VERTICAL;
		screen.addView(headerLayout, layoutParamsFather);
		photoView = new ImageView(this);
		LayoutParams layoutParamsPhotoView = new LayoutParams((int) (48 * density),
				(int) (48 * density));
		layoutParamsPhotoView.setMargins((int) (5 * density), (int) (10 * density), 0,
				(int) (10 * density));
		layoutParamsPhotoView.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		headerLayout.addView(photoView, layoutParamsPhotoView);
		LinearLayout titleLayout = new LinearLayout(this);
		titleLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams layoutParamsLayout = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		layoutParamsLayout.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		layoutParamsLayout.leftMargin = (int) (20.0F * this.density);
		headerLayout.addView(titleLayout, layoutParamsLayout);
		nameView = new TextView(this);
		nameView.setFocusable(true);
		nameView.setFocusableInTouchMode(true);
		nameView.setClickable(true);
		nameView.setSingleLine();
		nameView.setTextSize(16.0F);
		nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		LayoutParams layoutParamsNameView = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleLayout.addView(nameView, layoutParamsNameView);
		numberView = new TextView(this);
		numberView.setFocusable(true);
		numberView.setFocusableInTouchMode(true);
		numberView.setClickable(true);
		numberView.setSingleLine();
		numberView.setTextSize(14.0F);
		numberView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		LayoutParams layoutParamsNumberView = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleLayout.addView(numberView, layoutParamsNumberView);
		callButton = new ImageButton(this);
		callButton.setOnClickListener(this);
		// Id 136 is the value onClick matches for the call button.
		callButton.setId(136);
		callButton
				.setOnTouchListener(new ButtonTouchListener());
		LayoutParams layoutParamsCallButton = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsCallButton.rightMargin = (int) (10.0F * this.density);
		layoutParamsCallButton.gravity = (Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		headerLayout.addView(callButton, layoutParamsCallButton);
		LinearLayout bodyLayout = new LinearLayout(this);
		bodyLayout.setGravity(Gravity.BOTTOM);
		bodyLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams layoutParamsBodyLayout = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		screen.addView(bodyLayout, layoutParamsBodyLayout);
		listContainer = new QLinearLayoutExpand(this);
		listContainer.setOrientation(LinearLayout.VERTICAL);
		LayoutParams layoutParamsListContainer = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		bodyLayout.addView(listContainer, layoutParamsListContainer);
		listView = new ListView(this);
		// Child views inside a row cannot take focus, so focus and long presses land on the row
		// itself.
		listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		listView.setFocusable(true);
		listView.setOnScrollListener(this);
		listView.setSelector(2130837710);
		// Stacking from the bottom with always-scroll transcript mode keeps the last rows in view;
		// the query sorts by msg_id ascending, so those are the newest messages.
		listView.setStackFromBottom(true);
		listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.setCacheColorHint(0);
		Drawable divider = getResources().getDrawable(2130837846);
		listView.setDivider(divider);
		LayoutParams layoutParamsListView = new LayoutParams(
				LayoutParams.FILL_PARENT, 0, 1);
		layoutParamsListView.setMargins(0, (int) (10 * density), 0,
				(int) (15 * density));
		listContainer.addView(listView, layoutParamsListView);
		inputLayout = new ResizeLinearLayout(this);
		inputLayout.setOrientation(LinearLayout.HORIZONTAL);
		inputLayout.setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		LayoutParams layoutParamsInputLayout = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		bodyLayout.addView(inputLayout, layoutParamsInputLayout);
		RelativeLayout editLayout = new RelativeLayout(this);
		LayoutParams layoutParamsEditLayout = new LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 1);
		layoutParamsEditLayout.setMargins((int) (5 * density),
				(int) (5 * density), (int) (5 * density), (int) (5 * density));
		layoutParamsEditLayout.gravity = Gravity.CENTER_VERTICAL;
		inputLayout.addView(editLayout, layoutParamsEditLayout);
		inputView = new EditText(this);
		textWatcher = new CharCounterWatcher(this);
		inputView.addTextChangedListener(textWatcher);
		// Ids 130 and 128 link right and left focus between the input box and the send button; 128
		// is also the id onClick matches.
		inputView.setId(130);
		inputView.setMaxLines(4);
		inputView.setGravity(16);
		inputView.setHint(2131361936);
		inputView.setImeOptions(1073741824);
		inputView.setInputType(213057);
		inputView.setNextFocusRightId(128);
		RelativeLayout.LayoutParams layoutParamsInputView = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		editLayout.addView(inputView, layoutParamsInputView);
		countView = new TextView(this);
		// Placeholder text until CharCounterWatcher first calls showCounter.
		countView.setText("(70)/1");
		countView.setBackgroundColor(-2013265920);
		countView.setTextColor(-1);
		countView.setTextSize(11.0F);
		countView.setPadding((int) (3 * density), 0, (int) (3 * density), 0);
		countView.getPaint().setFakeBoldText(true);
		RelativeLayout.LayoutParams layoutParamsCountView = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Rules 11 and 10 are RelativeLayout's align-parent-right and align-parent-top, pinning
		// the counter to the top-right corner of the edit box.
		layoutParamsCountView.addRule(11, 1);
		layoutParamsCountView.addRule(10, 1);
		editLayout.addView(countView, layoutParamsCountView);
		sendButton = new Button(this);
		sendButton.setId(128);
		sendButton.setNextFocusLeftId(130);
		sendButton.setOnClickListener(this);
		sendButton.setText(2131361996);
		sendButton.setTextSize(18.0F);
		sendButton
				.setOnTouchListener(new ButtonTouchListener());
		LayoutParams layoutParamsSendButton = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsSendButton.setMargins((int) (5 * density), (int) (5 * density),
				(int) (5 * density), (int) (5 * density));
		layoutParamsSendButton.gravity = Gravity.CENTER_VERTICAL;
		inputLayout.addView(sendButton, layoutParamsSendButton);
		setContentView(screen);
	}

	/**
	 * Runs SaveMessagesThread for this activity; the positive button of the menu-26 dialog reaches
	 * it through onClick.
	 */
	private void saveFirstThreadPlaceholder() {
		new SaveMessagesThread(this).start();
	}

	/**
	 * Deletes type 3 rows in the thread's conversation, the same type saveDraft inserts.
	 */
	private void deleteDraft(long threadId) {
		Uri deleteUri = ContentUris.withAppendedId(
				Telephony.Sms.Conversations.CONTENT_URI, threadId);
		resolver.delete(deleteUri, "type=3", null);
	}

	/**
	 * Empty text removes the draft instead of saving one. After the insert, rows for the thread at
	 * Telephony.Mms.Draft.CONTENT_URI are deleted asynchronously. Any exception is ignored, which leaves
	 * no draft and gives no notice.
	 */
	void saveDraft(long threadId, String text) {
		if (TextUtils.isEmpty(text)) {
			deleteDraft(threadId);
		} else {
			try {
				// The capacity of 3 is only an initial size; ContentValues grows when the address
				// is added as a fourth value.
				ContentValues values = new ContentValues(3);
				values.put("thread_id", Long.valueOf(this.threadId));
				values.put("body", text);
				values.put("type", Integer.valueOf(3));
				if (phoneNumber != null) {
					values.put("address", phoneNumber);
				}
				resolver.insert(Telephony.Sms.CONTENT_URI, values);
				deleteThreadMessages(threadId);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Token 0 and a null cookie; results come back through FavorityQueryHandler.
	 */
	private void asyncDelete(Uri uri, String selection, String[] selectionArgs) {
		queryHandler.startDelete(0, null, uri, selection, selectionArgs);
	}

	/**
	 * On first call, collects the numbers whose contactIds entry is 0, reusing addresses when all
	 * of them qualify. For addresses {a, b, c} with ids {0, 5, 0}, nonContactCount is 2 and the
	 * list is {a, c}. The count must already have been set by onCreateContextMenu. The flag is
	 * true for edit (menu 36) and false for insert (menu 37).
	 */
	private void showRecipientPicker(boolean openInContact) {
		if (nonContactNumbers == null) {
			if (nonContactCount == contactIds.length) {
				nonContactNumbers = addresses;
			} else {
				nonContactNumbers = new String[nonContactCount];
				int i = 0;
				int n = contactIds.length;
				for (int j = 0; j < n; ++j) {
					if (0L == contactIds[j].longValue()) {
						nonContactNumbers[i] = addresses[j];
						i++;
					}
				}
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener copy = new ChoiceCopyListener(this, openInContact);
		builder.setTitle(2131361872);
		builder.setCancelable(true);
		builder.setItems(nonContactNumbers, copy);
		builder.setNegativeButton(android.R.string.cancel, new DismissListenerI(this));
		builder.show();
	}

	/**
	 * Runs ThreadRunnable on a new thread, so the send does not block the UI.
	 */
	private void sendInBackground(String[] addresses, String body) {
		new Thread(new ThreadRunnable(this, addresses, body)).start();
	}

	/**
	 * Does nothing for a null or blank body or an empty address list. sendOnly is passed to
	 * setNoSignature, and exceptions from send are swallowed, so a failed send gives no notice.
	 */
	void sendMessage(String[] addresses, String body, boolean sendOnly) {
		if (body != null && addresses != null && body.trim().length() > 0 && addresses.length > 0) {
			SmsSender sender = new SmsSender(this, addresses, body,
					threadId, -1);
			sender.setNoSignature(sendOnly);
			try {
				sender.send();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Thread ids of 0 or less are skipped; otherwise the thread's rows at the MMS draft URI are
	 * deleted through the query handler.
	 */
	private void deleteThreadMessages(long threadId) {
		if (threadId > 0) {
			String where = "thread_id = " + threadId;
			asyncDelete(Telephony.Mms.Draft.CONTENT_URI, where, null);
		}
	}

	/**
	 * Returns the index of the first entry in contactNames equal to the number, ignoring case, or
	 * -1. A match is only possible where no name was found and the number was stored in place of
	 * the name.
	 */
	final int indexOfNumber(String number) {
		int length = contactNames.length;
		for (int i = 0; i < length; ++i) {
			if (contactNames[i].equalsIgnoreCase(number)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Takes the app-wide shake monitor and starts it if there is none; the listener is added only
	 * if a monitor exists after that.
	 */
	protected void registerSensor() {
		WaliSmsApp app = (WaliSmsApp) getApplication();
		sensorHelper = app.getSensorMonitor();
		if (sensorHelper == null) {
			app.startSensorMonitor();
			sensorHelper = app.getSensorMonitor();
		}
		if (sensorHelper != null) {
			sensorHelper.addListener(this);
		}
	}

	/**
	 * Clearing the field makes a second call a no-op.
	 */
	private void unregisterSensor() {
		if (sensorHelper != null) {
			sensorHelper.removeListener(this);
			sensorHelper = null;
		}
	}

	/**
	 * Needs initViews and prefs to be done already, since it writes nameView, numberView and
	 * photoView. For multi-recipient input such as "111 222", where only 111 is known as Ann with
	 * id 9, contactNames becomes {Ann, 222} and contactIds becomes {9, 0}.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		phoneNumber = intent
				.getStringExtra("cn.com.evteria.walisms.phone_number");
		threadId = intent.getLongExtra("cn.com.evteria.walisms..Thread_ID", 0L);
		personId = intent.getLongExtra("cn.com.evteria.walisms.Person_ID", 0L);
		contactName = intent
				.getStringExtra("cn.com.evteria.walisms.contact_name");
		favorityId = intent.getLongExtra(
				"cn.com.evteria.walisms.favority.FavorityConversation.favority_id", 0L);

		areaName = intent.getStringExtra("cn.com.evteria.walisms.area");

		// A value with no spaces counts as a single recipient.
		singleRecipient = StringUtil.hasNoSpaces(phoneNumber);
		if (!singleRecipient && phoneNumber != null) {
			addresses = phoneNumber.split(" ");
			int m = addresses.length;
			if (contactNames == null) {
				contactNames = new String[m];
			}
			if (contactIds == null) {
				contactIds = new Long[m];
			}
			ContactCache2 cache = ContactCache2.getInstance(getApplicationContext());
			for (int j = 0; j < m; j++) {
				ContactInfo2 info = cache.fetchContact(addresses[j]);
				String name = null;
				// Defaults to 0 so that a cache miss or an entry with no name is treated as having
				// no contact.
				contactIds[j] = 0L;
				if (info != null) {
					name = info.name;
					if (name != null) {
						contactIds[j] = info.personId;
					} else {
						contactIds[j] = 0L;
					}
				}
				// A blank name falls back to the raw number, so every slot in contactNames is
				// filled.
				if (name == null || name.trim().length() == 0) {
					name = addresses[j];
				}
				contactNames[j] = name;
			}
		}
		if (contactName != null && contactName.length() > 0) {
			nameView.setText(contactName);
		} else {
			nameView.setText(phoneNumber);
		}
		showArea = this.prefs.getBoolean("show_area", true);
		if (showArea) {
			// With areas shown, the number becomes for example "5551234(X)"; the parentheses are
			// added only for a non-blank area.
			StringBuilder builder = new StringBuilder(128);
			builder.append(phoneNumber);
			if (areaName != null && areaName.trim().length() > 0) {
				builder.append('(');
				builder.append(areaName);
				builder.append(')');
			}
			numberView.setText(builder.toString());
		} else {
			numberView.setText(phoneNumber);
		}
		showContactPhoto = this.prefs.getBoolean("contact_photo", false);
		updateAvatarVisibility();
		ContactPhotoCache cache = ContactPhotoCache.getInstance();
		// Group threads ask the photo cache for id -1 instead of a person id.
		if (singleRecipient) {
			photoView.setImageBitmap(cache.getPhoto(this, this.personId));
		} else {
			photoView.setImageBitmap(cache.getPhoto(this, -1L));
		}
	}

	private void updateAvatarVisibility() {
		if (showContactPhoto) {
			photoView.setVisibility(View.VISIBLE);
		} else {
			photoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Style preference defaults to 2. Values 0, 1 and 2 take bundled resources through
	 * DrawableCache, 3 takes named entries from ThemeManager, and any other value leaves the views
	 * unstyled. It runs only on the first onResume, so a style change shows after the screen is
	 * created again.
	 */
	private void applyStyle() {
		DrawableCache cache = DrawableCache.getInstance();
		int style = prefs.getInt("style", 2);
		Resources res = getResources();
		switch (style) {
		case 2:
			headerLayout.setBackgroundDrawable(cache.getDrawable(this,
					2130837598));
			nameView.setTextColor(res.getColor(2131230786));
			numberView.setTextColor(res.getColor(2131230787));
			callButton.setBackgroundDrawable(cache.getDrawable(this,
					2130837611));
			listContainer.setBackgroundResource(2130837564);
			listContainer.setBackgroundImage(cache.getDrawable(this, 2130837567));
			inputLayout.setBackgroundDrawable(cache.getDrawable(this,
					2130837545));
			inputView.setBackgroundDrawable(cache.getDrawable(this,
					2130837695));
			sendButton.setBackgroundDrawable(cache.getDrawable(this,
					2130837628));
			sendButton.setTextColor(res.getColor(2131230801));
			break;
		case 0:
			headerLayout.setBackgroundDrawable(cache.getDrawable(this,
					2130837599));
			nameView.setTextColor(res.getColor(2131230729));
			numberView.setTextColor(res.getColor(2131230730));
			callButton.setBackgroundDrawable(cache.getDrawable(this,
					2130837612));
			listContainer.setBackgroundResource(2130837565);
			listContainer.setBackgroundImage(cache.getDrawable(this, 2130837568));
			inputLayout.setBackgroundDrawable(cache.getDrawable(this,
					2130837546));
			inputView.setBackgroundDrawable(cache.getDrawable(this,
					2130837695));
			sendButton.setBackgroundDrawable(cache.getDrawable(this,
					2130837629));
			sendButton.setTextColor(res.getColor(2131230744));
			break;
		case 1:
			headerLayout.setBackgroundDrawable(cache.getDrawable(this,
					2130837600));
			nameView.setTextColor(res.getColor(2131230765));
			numberView.setTextColor(res.getColor(2131230766));
			callButton.setBackgroundDrawable(cache.getDrawable(this,
					2130837613));
			listContainer.setBackgroundResource(2130837566);
			listContainer.setBackgroundImage(cache.getDrawable(this, 2130837569));
			inputLayout.setBackgroundDrawable(cache.getDrawable(this,
					2130837547));
			inputView.setBackgroundDrawable(cache.getDrawable(this,
					2130837700));
			sendButton.setBackgroundDrawable(cache.getDrawable(this,
					2130837630));
			sendButton.setTextColor(res.getColor(2131230770));
			break;
		case 3:
			ThemeManager manager = ThemeManager.getInstance(this.context);
			headerLayout.setBackgroundDrawable(manager.getDrawable("bg_top"));
			nameView.setTextColor(manager.getColor("conversation_name"));
			numberView.setTextColor(manager.getColor("conversation_number"));
			callButton.setBackgroundDrawable(manager.getDrawable("button_call"));
			listContainer.setBackgroundDrawable(manager.getDrawable("bg_main"));
			listContainer.setBackgroundImage(manager.getTailDrawable("bg_main_tail"));
			inputLayout.setBackgroundDrawable(manager.getDrawable("bg_bottom"));
			inputView.setBackgroundDrawable(manager.getDrawable("input"));
			sendButton.setBackgroundDrawable(manager.getDrawable("button_send"));
			sendButton.setTextColor(manager.getColor("button_send"));
		}
	}

	/**
	 * Builds a ContactNameResolver for currentNumber, with the area lookup's store and area
	 * source, and runs it on the UI thread; onResume calls this after a contact was added or
	 * edited.
	 */
	private void loadMessages() {
		AreaLookup lookup = AreaLookup
				.getInstance(getApplicationContext());
		ContactNameResolver resolver = new ContactNameResolver(
				handler, currentNumber, 0, 0, 0L, FavorityConversationActivity.this);
		resolver.setSources(lookup.getStore(), lookup.getAreaSource());
		runOnUiThread(resolver);
	}

	/**
	 * Synchronized because scroll callbacks and the posted refresh task both call it. With a range
	 * recorded by onScroll, child indexes come from adapter positions: position 10 with first
	 * visible 8 is child 2. It stops at the first missing child or row without a holder. With no
	 * range, it walks every visible row and refreshes the ones with images.
	 */
	final synchronized void processVisibleItems() {
		if (pendingCount > 0) {
			for (int i = 0; i < pendingCount && adapter != null; ++i) {
				View item = listView.getChildAt(firstPendingPos + i - listView.getFirstVisiblePosition());
				if (item == null) {
					return;
				}
				FavorityConversationAdapter.ItemHolder holder = (FavorityConversationAdapter.ItemHolder) item.getTag();
				if (holder == null) {
					break;
				}
				if (holder.contentView.hasImages()) {
					holder.contentView.refresh();
				}
			}
			return;
		}

		int lastPos = listView.getLastVisiblePosition();
		int pos = listView.getFirstVisiblePosition();

		while (pos <= lastPos && adapter != null) {
			View item = listView.getChildAt(pos - listView.getFirstVisiblePosition());
			if (item != null) {
				FavorityConversationAdapter.ItemHolder holder = (FavorityConversationAdapter.ItemHolder) item.getTag();
				if (holder == null) {
					break;
				}
				if (holder.contentView.hasImages()) {
					holder.contentView.refresh();
				}
			}
			++pos;
		}
	}

	/**
	 * The positive button hands off to DeleteThreadListener; the negative button just closes.
	 */
	private void showDeleteConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(2131361953);
		builder.setCancelable(true);
		builder.setPositiveButton(2131361962, new DeleteThreadListener(
				this));
		builder.setNegativeButton(2131361963, null);
		builder.setMessage(2131361955);
		builder.show();
	}

	/**
	 * Single recipient: dials a valid number, otherwise shows a toast. Multiple recipients: the
	 * space-separated string fails the validity check, so a picker of contactNames opens. If it
	 * passes, the toast is shown instead.
	 */
	private void callContact() {
		if (singleRecipient) {
			if (StringUtil.isPhoneNumberValid(phoneNumber)) {
				dial(phoneNumber);
			} else {
				Toast.makeText(this, 2131362137, Toast.LENGTH_LONG).show();
			}
		} else if (!StringUtil.isPhoneNumberValid(phoneNumber)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			DialogInterface.OnClickListener listener = new OpenLinkListener(this);
			builder.setTitle(2131361845);
			builder.setCancelable(true);
			builder.setItems(contactNames, listener);
			builder.setNegativeButton(android.R.string.cancel, new DismissListenerK(
					this));
			builder.show();
		} else {
			Toast.makeText(this, 2131362137, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called from finish(). The "[WSMS]" tag is removed only to test whether real text remains:
	 * "[WSMS]" alone returns without sending, while "hi[WSMS]" sends the full text with the tag.
	 * After a send, the thread's draft state is updated and a short toast confirms it.
	 */
	private void sendPendingDraft() {
		boolean sent = false;
		if (isInputEmpty()) {
			sent = false;
		} else if (inputText != null && inputText.length() > 0) {
			String in = inputText.toString();
			if (in.contains("[WSMS]")) {
				in = in.replace("[WSMS]", "");
			}
			if (in == null || in.trim().length() == 0) {
				return;
			}
			sendInBackground(phoneNumber.split(" "), inputText.toString());
			sent = true;
		}
		if (sent) {
			ThreadDraftCache.getInstance().updateDraftState(this.threadId, sent);
			Toast.makeText(this, 2131361945, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the cached inputText, which clearAndFinish empties; hasInputText reads the view
	 * itself.
	 */
	private boolean isInputEmpty() {
		return TextUtils.isEmpty(inputText);
	}

	private boolean hasInputText() {
		return inputView != null && inputView.length() > 0;
	}

	private boolean canSend() {
		return hasInputText();
	}

	@Override
	public void onTextEdited(Editable s) {
		// do nothing
	}

	/**
	 * Caches the text on each change, so sendText and sendPendingDraft can read it without
	 * touching the view.
	 */
	@Override
	public void onTextChanging(CharSequence s, int start, int before, int count) {
		inputText = s;
		updateSendButton();
	}

	@Override
	public void showCounter(String info) {
		countView.setText(info);
		countView.setVisibility(View.VISIBLE);
	}

	/**
	 * Does nothing on devices without the sensor. Otherwise the listener is registered or removed
	 * only when the preference has changed since the last check.
	 */
	protected void updateSensorState() {
		if (sensorSupported) {
			boolean enabled = prefs.getBoolean("sersor_sms", false);
			if (sensorSmsEnabled != enabled) {
				if (sensorSmsEnabled) {
					unregisterSensor();
				} else {
					registerSensor();
				}
				sensorSmsEnabled = enabled;
			}
		}
	}

	/**
	 * ACTION_CALL places the call directly instead of opening the dialer. Any exception from
	 * startActivity is dropped, so a failed call gives no feedback.
	 */
	void dial(String number) {
		try {
			Intent intent = new Intent("android.intent.action.CALL", Uri
					.parse("tel:" + number));
			startActivity(intent);
		} catch (Exception localException) {
		}
	}

	/**
	 * Group display and single threads count as one recipient; otherwise each split address
	 * counts.
	 */
	public int getRecipientCount() {
		if (singleRecipient || groupSmsDisplay) {
			return 1;
		}
		return addresses.length;
	}

	/**
	 * For a single recipient, personId is refreshed from the cache. For several, the matching
	 * address slot gets the new name and the title is rebuilt as all names joined by spaces. For
	 * addresses {111, 222}, names {Ann, 222}, currentNumber 222 and name Bob, the title becomes
	 * "Ann Bob". A blank name, or a number not among addresses, leaves the title as it was.
	 */
	public void updateContactName(String name) {
		if (singleRecipient) {
			ContactCache2 cache = ContactCache2
					.getInstance(this.getApplicationContext());
			ContactInfo2 info = cache.getContact(currentNumber);
			if (info != null) {
				this.personId = info.personId;
			}
		}
		if (name != null && name.length() > 0) {
			if (singleRecipient) {
				contactName = name;
			} else {
				int count = addresses.length;
				int i = 0;
				while (i < count && !currentNumber.equalsIgnoreCase(addresses[i])) {
					i++;
				}
				if (i < count) {
					contactNames[i] = name;
					StringBuilder builder = new StringBuilder(128);
					for (i = 0; i < count; i++) {
						builder.append(contactNames[i]);
						if (i != count - 1) {
							builder.append(' ');
						}
					}
					contactName = builder.toString();
				}
			}
			nameView.setText(contactName);
		}
	}

	/**
	 * Each call removes the position just handled, looks up the _id of the next queued position in
	 * the adapter's cursor, and starts one delete with token 4102. Once the queue is empty, or a
	 * position is outside the cursor, the favourite is synced and the screen either finishes or
	 * reloads.
	 */
	void deleteNextMessage() {
		if (deletePosition != -1 && pendingDeletePositions != null) {
			this.pendingDeletePositions.remove(Integer
					.valueOf(this.deletePosition));
		}
		if (pendingDeletePositions != null && pendingDeletePositions.size() > 0 && adapter != null) {
			int pos = pendingDeletePositions.get(0);
			Cursor cursor = adapter.getCursor();
			if (cursor.moveToPosition(pos)) {
				long id = cursor.getLong(0);
				deletePosition = pos;
				queryHandler
				.startDelete(4102, null, ProviderContracts.FavoriteSmsColumns.CONTENT_URI,
						"_id=" + id, null);
				return;
			}
		}
		removeFromFavority();
		if (deleteFinishes) {
			clearAndFinish();
		} else {
			loadThreadMessages();
		}
	}

	/**
	 * Passes both the favourite id and the thread id to FavoriteHelper.syncFavorite.
	 */
	void removeFromFavority() {
		FavoriteHelper.syncFavorite(getApplicationContext(), this.favorityId, this.threadId);
	}

	/**
	 * The preference is checked again because the listener can stay registered until
	 * updateSensorState next runs.
	 */
	@Override
	public void onShake() {
		if (prefs.getBoolean("sersor_sms", false)) {
			sendText();
		}
	}

	/**
	 * Every finish path, including the default back key, first sends any text still in the input.
	 */
	@Override
	public void finish() {
		sendPendingDraft();
		super.finish();
	}

	boolean isSingleRecipient() {
		return singleRecipient;
	}

	void clearAndFinish() {
		inputText = "";
		finish();
	}

	/**
	 * Cancels any query still running under token 4096, so only the newest result reaches the
	 * adapter. For threadId 5 and favorityId 2 the selection is "thread_id=5 and favority_id=2".
	 * The StringBuilder is reused between calls. It returns early once onDestroy has cleared
	 * queryHandler.
	 */
	void loadThreadMessages() {
		if (adapter != null) {
			adapter.setEmptyHidden(true);
			// The theme applied comes from AppUtils.resolveThemeStyle; the value read from the
			// preference on the line above is overwritten.
			int ps = PreferenceStore.getInstance(this).getInt("style", 2);
			ps = AppUtils.resolveThemeStyle(this.getApplicationContext());
			adapter.updateTheme(ps);
		}
		if (queryHandler == null) {
			return;
		}
		queryHandler.cancelOperation(4096);
		if (queryBuilder == null) {
			queryBuilder = new StringBuilder(128);
		} else {
			queryBuilder.delete(0, queryBuilder.length());
		}
		queryBuilder.append("thread_id");
		queryBuilder.append('=');
		queryBuilder.append(threadId);
		queryBuilder.append(" and ");
		queryBuilder.append("favority_id");
		queryBuilder.append('=');
		queryBuilder.append(favorityId);
		queryHandler.startQuery(4096, null, ProviderContracts.FavoriteSmsColumns.CONTENT_URI,
				messageProjection, queryBuilder.toString(), null, "msg_id asc ");
	}

	ArrayList<Integer> getSelectedItems() {
		return selectedItems;
	}

	boolean isGroupDisplay() {
		return groupSmsDisplay;
	}

	FavorityConversationAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Called when the message query completes: clears the title-bar progress indicator.
	 */
	void hideProgress() {
		setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * True when the device has a telephony radio, so a number can be dialled.
	 */
	boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * May be called from a worker thread; the list is told of the change on the UI thread.
	 */
	void notifyDataChanged() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Posts the refresh task once with no delay; after onDestroy the null handler makes this a
	 * no-op.
	 */
	void scheduleRefresh() {
		if (handler != null && refreshTask != null) {
			handler.post(refreshTask);
		}
	}

	boolean shouldFinishOnDelete() {
		return deleteFinishes;
	}

	/**
	 * -1 is DialogInterface.BUTTON_POSITIVE; the menu-26 dialog is the one that uses this activity
	 * as its button listener.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (-1 == which) {
			saveFirstThreadPlaceholder();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case 136: // button_call
			callContact();
			break;
		case 128: // Button_send
			sendText();
			break;
		default:
			break;
		}
	}

	/**
	 * Every case depends on the fields onCreateContextMenu filled for the long-pressed row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 38:
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
			deleteDialog.setTitle(2131361953);
			deleteDialog.setIcon(android.R.drawable.ic_dialog_alert);
			deleteDialog.setCancelable(true);
			deleteDialog.setPositiveButton(2131361960, new DeleteSelectedListener(
					this));
			deleteDialog.setNegativeButton(2131361961, null);
			deleteDialog.setMessage(2131361956);
			deleteDialog.show();
			break;
		// Forward opens the compose screen with the body and closes this one; clearAndFinish keeps
		// typed text from being sent on the way out.
		case 33:
			Intent forward = new Intent(this, ComposeMessageActivity.class);
			forward.putExtra("cn.com.evteria.walisms.sms_body", messageBody);
			forward.putExtra("cn.com.evteria.walisms.internal", true);
			forward.putExtra("cn.com.evteria.walisms.forward", true);
			startActivity(forward);
			clearAndFinish();
			break;
		case 26:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(2131362269);
			builder.setCancelable(true);
			builder.setPositiveButton(2131361962, this);
			builder.setNegativeButton(2131361963, null);
			// Kept in a field so the confirm handling can read the checkbox state after the dialog
			// closes.
			this.confirmCheckBox = new CheckBox(this.context);
			View v = BaseActivity.createCheckBoxRow(context,
					getResources().getString(2131362271), confirmCheckBox,
					getResources().getString(2131362272));
			builder.setView(v);
			builder.show();
			break;
		case 34:
			ClipboardManager clipboard = (ClipboardManager) getSystemService("clipboard");
			clipboard.setText(messageBody);
			break;
		case 39:
			showDeleteConfirm();
			break;
		// Resend goes to the message's own address for single or group display, otherwise to every
		// thread number; passing true skips the signature.
		case 40:
			if (singleRecipient || (!singleRecipient && groupSmsDisplay)) {
				sendMessage(new String[] { messageAddress }, messageBody, true);
			} else {
				sendMessage(phoneNumber.split(" "), messageBody, true);
			}
			clearAndFinish();
			break;
		// currentNumber is set before opening the contacts app, and needsRefresh makes onResume
		// resolve that number again when the user returns.
		case 36:
			if (singleRecipient) {
				currentNumber = phoneNumber;
				ContactUtils.addOrEditContact(this, phoneNumber);
			} else if (groupSmsDisplay) {
				currentNumber = messageAddress;
				ContactUtils.addOrEditContact(this, currentNumber);
			} else {
				showRecipientPicker(true);
			}
			needsRefresh = true;
			break;
		// contactId was chosen in onCreateContextMenu. For a multi-recipient list view, the picker
		// shows only names of recipients with a contact, built once and cached.
		case 35:
			if (groupSmsDisplay || singleRecipient) {
				ContactUtils.openContact(this, contactId);
			} else {
				if (savedContactNames == null) {
					if (contactCount == contactIds.length) {
						savedContactNames = contactNames;
					} else {
						savedContactNames = new String[contactCount];
						int n = contactIds.length;
						int idx = 0;
						for (int i = 0; i < n; i++) {
							if (contactIds[i].longValue() != 0L) {
								savedContactNames[idx] = contactNames[i];
								idx++;
							}
						}
					}
				}
				AlertDialog.Builder setBuilder = new AlertDialog.Builder(this);
				DialogInterface.OnClickListener listener = new ForwardChoiceListener(this);
				setBuilder.setTitle(2131361871);
				setBuilder.setCancelable(true);
				setBuilder.setItems(savedContactNames, listener);
				setBuilder
				.setNegativeButton(android.R.string.cancel, new DismissListenerN(
						this));
				setBuilder.show();
			}
			break;
		case 37:
			if (singleRecipient) {
				currentNumber = phoneNumber;
				ContactUtils.insertContact(this, phoneNumber);
			} else if (groupSmsDisplay) {
				currentNumber = messageAddress;
				ContactUtils.insertContact(this, currentNumber);
			} else {
				showRecipientPicker(false);
			}
			needsRefresh = true;
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: density comes before initViews, which uses it for sizes, and prefs, the views
	 * and the query handler all exist before readIntentExtras and the first onResume. The adapter
	 * shows names when group display is on and addresses only for multi-recipient threads. The
	 * sensor is registered only when supported and enabled, so sensorSmsEnabled matches what
	 * updateSensorState compares against.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		density = getResources().getDisplayMetrics().density;
		this.prefs = PreferenceStore.getInstance(getApplicationContext());
		initViews();
		resolver = getContentResolver();
		context = this;
		queryHandler = new FavorityQueryHandler(this);

		readIntentExtras();

		listView.setSelector(BG_RES_FOR_SCROLL_STATE_INACTIVE);

		fontSize = prefs.getInt("font_size", 16);
		useFont = prefs.getBoolean("font", false);
		showGif = prefs.getBoolean("show_gif", false);
		groupSmsDisplay = prefs.getBoolean("group_sms_diaplay", true);


		adapter = new FavorityConversationAdapter(this, fontSize, useFont, showGif);
		adapter.setShowNames(groupSmsDisplay);
		adapter.setShowAddress(!singleRecipient);
		listView.setAdapter(adapter);

		firstResume = true;
		sensorSupported = ((WaliSmsApp) getApplication())
		.checkSensorSupport();
		sensorSmsEnabled = prefs.getBoolean("sersor_sms", false);
		if (sensorSupported && sensorSmsEnabled) {
			registerSensor();
		}
	}

	/**
	 * Rows without a tag, or with a closed cursor, get no menu. The resend item is offered only
	 * for outgoing rows.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo info) {
		FavorityConversationAdapter.MessageTag tag = (FavorityConversationAdapter.MessageTag) view
				.getTag();
		if (tag == null) {
			return;
		}
		Cursor cursor = tag.cursor;
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		itemPosition = tag.position;
		messageBody = cursor.getString(2);
		messageAddress = cursor.getString(1);
		messageId = cursor.getLong(0);
		msgId = cursor.getLong(6);
		messageType = cursor.getLong(4);
		messageDate = cursor.getLong(3);
		messageStatus = cursor.getLong(5);
		menu.setHeaderTitle(2131361913);
		menu.add(0, 33, 0, 2131361903);
		menu.add(0, 38, 0, 2131361906);
		menu.add(0, 39, 0, 2131361890);
		if (tag.isOutgoing) {
			menu.add(0, 40, 0, 2131361904);
		}
		menu.add(0, 34, 0, 2131361905);
		contactId = personId;
		// Single: offers view contact when personId is positive, otherwise add and edit. Group
		// display: decides per message from an area lookup of the row's address.
		if (singleRecipient) {
			if (this.personId > 0L) {
				menu.add(0, 35, 0,
						getString(2131361886, contactName));
			} else {
				menu.add(0, 37, 0, 2131361889);
				menu.add(0, 36, 0, 2131361888);
			}
		} else if (groupSmsDisplay) {
			ContactInfo2 info2 = AreaLookup.getInstance(
					getApplicationContext()).findAreaInfo(messageAddress,
							false);
			if (info2 != null && info2.personId > 0L) {
				contactId = info2.personId;
				menu.add(0, 35, 0, getString(2131361886,
						info2.name));
			} else {
				menu.add(0, 37, 0, 2131361889);
				menu.add(0, 36, 0, 2131361888);
			}
		} else {
			// For other multi-recipient threads the counts are computed once. With ids {5, 0},
			// contactCount is 1 and nonContactCount is 1, so both view and add/edit are offered,
			// because at least one recipient has a contact and at least one does not.
			if (-1 == contactCount) {
				contactCount = countContacts();
			}
			if (-1 == nonContactCount) {
				nonContactCount = countNonContacts();
			}
			if (contactCount == contactIds.length
					|| nonContactCount < contactIds.length) {
				menu.add(0, 35, 0,
						getString(2131361887));
			}
			if (contactCount < contactIds.length) {
				menu.add(0, 37, 0, 2131361889);
				menu.add(0, 36, 0, 2131361888);
			}
		}
		menu.add(0, 26, 0, 2131362263);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(1, 29, 0, 2131362287).setIcon(2130837736);
		menu.add(1, 30, 0, 2131362288).setIcon(2130837737);
		menu.add(1, 31, 0, 2131362289).setIcon(2130837750);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clearing handler and queryHandler turns later refresh and query calls into no-ops. The
	 * adapter's cursor is closed here and WorkerCache is released.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		pendingCount = -1;
		handler = null;
		unregisterSensor();
		if (adapter != null) {
			Cursor cursor = adapter.getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			adapter.dismissDialog();
			adapter = null;
		}
		WorkerCache.getInstance().releaseAll();
		queryHandler = null;
		resumed = false;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Item 29 inserts "[WSMS]" at the cursor, drawn by an image span over its first
	 * AppUtils.TAG_LENGTH characters; if the text already has an image span, a toast is shown
	 * instead. Item 30 builds the list of normalized numbers once and passes it to
	 * PersonalManageActivity. Every item falls through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 29:
			Editable ssb = inputView.getEditableText();
			ImageSpan ispans[] = ssb.getSpans(0, ssb.length(), ImageSpan.class);
			if (ispans != null && ispans.length > 0) {
				Toast.makeText(this.context, 2131362302, Toast.LENGTH_SHORT).show();
				break;
			}
			int start = inputView.getSelectionStart();
			SpannableString ss = new SpannableString("[WSMS]");
			ImageSpan span = new ImageSpan(this.context, 2130837701);
			int tlen = AppUtils.TAG_LENGTH;
			// TAG_LENGTH must not exceed the six characters of the tag string, or setSpan throws.
			ss.setSpan(span, 0, tlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			inputView.getEditableText().insert(start, ss);
			break;
		case 30:
			if (numbers == null) {
				numbers = new ArrayList<String>(8);
				if (singleRecipient) {
					numbers.add(NumberNormalizer.normalize(phoneNumber));
				} else {
					int count = addresses.length;
					for (int i = 0; i < count; i++) {
						numbers.add(NumberNormalizer.normalize(addresses[i]));
					}
				}

			}
			Intent int2 = new Intent(this, PersonalManageActivity.class);
			int2.putStringArrayListExtra("cn.com.evteria.walisms.numbers", numbers);
			startActivity(int2);
			break;
		case 31:
			Intent int1 = new Intent(this, SignatureSettingsActivity.class);
			startActivity(int1);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	/**
	 * The preference is checked again on each resume. Removing pending callbacks before the 1500
	 * ms post keeps repeated resumes from stacking GIF refreshes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateSensorState();
		resumed = true;
		if (firstResume) {
			firstResume = false;
			loadThreadMessages();
			applyStyle();
		}
		if (handler != null) {
			if (this.showGif) {
				handler.removeCallbacks(refreshTask);
				handler.postDelayed(refreshTask, 1500L);
			}
		}
		if (needsRefresh) {
			loadMessages();
			needsRefresh = false;
		}
	}

	/**
	 * The first visible row found with images records the whole visible window as pending. If none
	 * is found, pendingCount is reset to -1 so processVisibleItems falls back to a full scan.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		hasPendingItems = false;
		if (totalItemCount > 0 && adapter != null) {
			int end = visibleItemCount;
			for (int i = 0; i < end; i++) {
				View v = listView.getChildAt(i);
				if (v == null) {
					break;
				}
				FavorityConversationAdapter.ItemHolder holder = (FavorityConversationAdapter.ItemHolder) v.getTag();
				if (holder == null) {
					continue;
				}
				if (holder.contentView.hasImages()) {
					hasPendingItems = true;
					firstPendingPos = firstVisibleItem;
					pendingCount = visibleItemCount;
					break;
				}
			}
		}
		if (!hasPendingItems) {
			pendingCount = -1;
		}
	}

	/**
	 * A refresh is posted when scrolling settles to idle with image rows visible, unless the last
	 * recorded state was touch scrolling. In that case the idle state is recorded instead. After a
	 * fling (2), idle posts at once; after a touch scroll (1), the first idle resets
	 * lastScrollState to 0.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (lastScrollState != 1 && scrollState == 0 && hasPendingItems) {
			handler.post(refreshTask);
		} else if (hasPendingItems) {
			lastScrollState = scrollState;
		}
		this.scrollState = scrollState;
	}

	/**
	 * Cancels the running query and any pending refresh. onResume does not query again after a
	 * stop, because firstResume is already false.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (queryHandler != null) {
			queryHandler.cancelOperation(4096);
		}
		if (handler != null) {
			handler.removeCallbacks(refreshTask);
		}
	}

}
