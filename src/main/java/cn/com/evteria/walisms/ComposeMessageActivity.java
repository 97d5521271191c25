package cn.com.evteria.walisms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evteria.attachment.AttachmentList;
import cn.com.evteria.attachment.AttachmentManager;
import cn.com.evteria.walisms.provider.ProviderContracts;

import com.evteria.walisms.control.RecipientsEditor;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.components.OnRefreshListener;
import com.evteria.walisms.ui.components.ResizeLinearLayout;
import com.evteria.walisms.ui.secure.ConfirmLockPassword;
import com.evteria.walisms.ui.secure.ConfirmLockPattern;
import com.evteria.walisms.ui.selectcontacts.SelectContactTabActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import unnamed.AttachmentCallback;
import unnamed.ContactCache2;
import unnamed.ContactInfo;
import unnamed.ContactInfo2;
import unnamed.DataBlock;
import unnamed.HttpException;
import unnamed.MessageBodyFormatter;
import unnamed.RangeChecker;
import unnamed.SmsSender;
import unnamed.ThreadDraftCache;
import unnamed.ThreadRangeChecker;

/**
 * The new-message screen: recipients are typed into the recipients field or picked with the
 * contact picker, the body is sent as SMS (through SmsSender) or, with attachments, as MMS. On
 * leaving, a typed body is kept as a draft once the user agrees, and an MMS draft is stored with
 * its attachments.
 */
public class ComposeMessageActivity extends BaseComposeActivity implements
		DialogInterface.OnClickListener, DialogInterface.OnCancelListener, View.OnClickListener,
		TextView.OnEditorActionListener, CharCounterWatcher.CounterListener {

	private static final int REQUEST_SELECT_RECIPIENTS = 12300;
	private static final int REQUEST_CONFIRM_PASSWORD = 513;
	private static final int REQUEST_CONFIRM_PATTERN = 529;

	/** The screen last created; ComposeHandler starts the feedback screen from it. */
	static ComposeMessageActivity instance;

	final Handler uiHandler = new ComposeHandler(this);

	// Group-send notice: labelNotify holds "label_notify" (never show again), dialogId the dialog
	// the activity answers as its OnClickListener.
	boolean labelNotify;
	int dialogId;
	CheckBox notifyCheckBox;
	// A feedback prompt that is still waiting; ComposeHandler clears it once the screen opened.
	Runnable pendingFeedback;

	RecipientsEditor recipientsEditor;
	RecipientsEditor.RecipientList recipients;

	private ImageView attachButton;
	private CharCounterWatcher textWatcher;

	private boolean exitOnSent;
	private boolean forwardedMessage;
	private boolean sent;
	// The stored SMS draft this screen was opened on; it is replaced when the message is sent or
	// saved again.
	private long draftMessageId;
	private String subject;

	private void buildLayout() {
		resizeLayout = new ResizeLinearLayout(this);
		resizeLayout.setSizeChangeListener(this);
		resizeLayout.setOrientation(LinearLayout.VERTICAL);
		resizeLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		TextView titleView = new TextView(this);
		titleView.setText(R.string.menu_compose);
		titleView.setTextSize(20);
		titleView.setGravity(Gravity.CENTER);
		titleView.setPadding(0, (int) (8 * density), 0, (int) (8 * density));
		resizeLayout.addView(titleView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Recipients row: the editor and the contact picker button (id 131).
		LinearLayout recipientsRow = new LinearLayout(this);
		recipientsRow.setOrientation(LinearLayout.HORIZONTAL);
		recipientsRow.setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		resizeLayout.addView(recipientsRow, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		recipientsEditor = new RecipientsEditor(this);
		recipientsEditor.setHint(R.string.menu_add_recipient);
		recipientsEditor.setInputType(InputType.TYPE_CLASS_PHONE);
		recipientsEditor.addTextChangedListener(new ComposeTextWatcher(this));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.gravity = Gravity.CENTER_VERTICAL;
		recipientsRow.addView(recipientsEditor, lp);

		Button pickButton = new Button(this);
		pickButton.setId(131);
		pickButton.setText("+");
		pickButton.setOnClickListener(this);
		pickButton.setOnTouchListener(new ButtonTouchListener());
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		recipientsRow.addView(pickButton, lp);

		// The free space above the input holds the attachment area.
		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		resizeLayout.addView(body, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0, 1));

		inputBar = new LinearLayout(this);
		inputBar.setOrientation(LinearLayout.VERTICAL);
		body.addView(inputBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		attachmentStub = new ViewStub(this);
		inputBar.addView(attachmentStub, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		secondaryStub = new ViewStub(this);
		inputBar.addView(secondaryStub, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// Input bar: attach button (129), input (130) with its counter, send button (128).
		attachmentContainer = new ResizeLinearLayout(this);
		attachmentContainer.setDrawListener((OnRefreshListener) this);
		attachmentContainer.setOrientation(LinearLayout.HORIZONTAL);
		attachmentContainer.setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		resizeLayout.addView(attachmentContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		attachButton = new ImageView(this);
		attachButton.setId(129);
		attachButton.setOnClickListener(this);
		attachButton.setOnTouchListener(new ButtonTouchListener());
		attachButton.setBackgroundResource(2130837532);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = (int) (3 * density);
		lp.gravity = Gravity.CENTER_VERTICAL;
		attachmentContainer.addView(attachButton, lp);

		RelativeLayout rl = new RelativeLayout(this);
		lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins((int) (5 * density), (int) (5 * density), (int) (5 * density),
				(int) (5 * density));
		lp.gravity = Gravity.CENTER_VERTICAL;
		attachmentContainer.addView(rl, lp);

		inputEditText = new EditText(this);
		inputEditText.setId(130);
		inputEditText.setMaxLines(4);
		inputEditText.setGravity(Gravity.CENTER_VERTICAL);
		inputEditText.setHint(2131361936);
		inputEditText.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		inputEditText.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		inputEditText.setNextFocusRightId(128);
		inputEditText.setOnEditorActionListener(this);
		rl.addView(inputEditText, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		countView = new TextView(this);
		countView.setText("(70)/1");
		countView.setBackgroundColor(0x88000000);
		countView.setTextColor(Color.WHITE);
		countView.setTextSize(11);
		countView.setPadding((int) (3 * density), 0, (int) (3 * density), 0);
		countView.getPaint().setFakeBoldText(true);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
		rl.addView(countView, rlp);

		sendButton = new Button(this);
		sendButton.setId(128);
		sendButton.setNextFocusLeftId(130);
		sendButton.setOnClickListener(this);
		sendButton.setText(2131361996);
		sendButton.setTextSize(18);
		sendButton.setOnTouchListener(new ButtonTouchListener());
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins((int) (5 * density), (int) (5 * density), (int) (5 * density),
				(int) (5 * density));
		lp.gravity = Gravity.CENTER_VERTICAL;
		attachmentContainer.addView(sendButton, lp);

		setContentView(resizeLayout);
	}

	/**
	 * Reads what the caller put: recipients (address, ';' or space separated), the body with or
	 * without the package prefix, a stored draft (Draft, message_id, ..Thread_ID), an MMS copy
	 * (msg_uri, subject, forwarded_message), a voice clip of a forwarded SMS and exit_on_sent.
	 */
	private void readIntent() {
		Intent intent = getIntent();
		threadId = intent.getLongExtra("cn.com.evteria.walisms..Thread_ID", 0L);
		exitOnSent = intent.getBooleanExtra("exit_on_sent", false);
		forwardedMessage = intent.getBooleanExtra("forwarded_message", false);
		subject = intent.getStringExtra("subject");
		if (intent.getBooleanExtra("cn.com.evteria.walisms.Draft", false)) {
			draftMessageId = intent.getLongExtra("cn.com.evteria.walisms.message_id", 0L);
		}

		// A forward starts without recipients.
		String address = intent.getStringExtra("address");
		if (address == null && intent.getData() != null
				&& !intent.getBooleanExtra("cn.com.evteria.walisms.forward", false)) {
			address = intent.getData().getSchemeSpecificPart();
		}
		if (!TextUtils.isEmpty(address)) {
			for (String number : address.split("[; ,]")) {
				if (number.length() > 0) {
					recipientsEditor.addRecipient(null, number);
				}
			}
		}

		String body = intent.getStringExtra("cn.com.evteria.walisms.sms_body");
		if (body == null) {
			body = intent.getStringExtra("sms_body");
		}

		audioUrl = intent.getStringExtra("cn.com.evteria.walisms.ComposeMessageActivity.forward_audio_sms_url");
		audioPath = intent.getStringExtra("cn.com.evteria.walisms.ComposeMessageActivity.forward_audio_sms_path");
		if (audioUrl != null && audioPath != null) {
			// The body already carries the voice link; the clip goes along as the audio part.
			state = EMPTY;
		} else {
			audioUrl = null;
			audioPath = null;
		}

		imageUri = (Uri) intent.getParcelableExtra("msg_uri");
		if (imageUri != null) {
			if (!TextUtils.isEmpty(body)) {
				pendingText = body;
			}
			refreshDraft(true);
			setAttachmentFlag(4, true);
		} else if (!TextUtils.isEmpty(body)) {
			draftText = body;
			inputEditText.setText(body);
			inputEditText.setSelection(body.length());
		}
		updateAttachmentView(hasAttachments() ? MessageBodyFormatter.getAttachmentType(attachments) : 0);
		refreshSendButton();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		queryHandler = new AsyncQueryHandler(contentResolver) {
		};
		buildLayout();
		textWatcher = new CharCounterWatcher(this);
		inputEditText.addTextChangedListener(textWatcher);
		recipients = recipientsEditor.getRecipients();

		// An outside launch asks for the password or the pattern first, as the conversation
		// screen does; the screen is filled once it is confirmed.
		if (!getIntent().getBooleanExtra("cn.com.evteria.walisms.internal", false)) {
			switch (prefs.getInt("secure_mode", 0)) {
			case 1:
				startActivityForResult(new Intent(context, ConfirmLockPassword.class),
						REQUEST_CONFIRM_PASSWORD);
				return;
			case 2:
				startActivityForResult(new Intent(context, ConfirmLockPattern.class),
						REQUEST_CONFIRM_PATTERN);
				return;
			default:
				break;
			}
		}
		readIntent();

		sensorRegistered = ((WaliSmsApp) getApplication()).checkSensorSupport();
		sensorActive = prefs.getBoolean("sersor_sms", false);
		if (sensorRegistered && sensorActive) {
			registerSensor();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateSensorState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterSensor();
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * The recipients field counts when it holds at least one recipient.
	 */
	@Override
	protected boolean hasContent() {
		return recipients != null && recipients.count() > 0;
	}

	/**
	 * The send button is enabled with recipients and a body or an attachment file.
	 */
	void showSendFab(boolean hasRecipients) {
		boolean enabled = hasRecipients && (hasAttachmentFile() || hasTextInput());
		sendButton.setEnabled(enabled);
		sendButton.setFocusable(enabled);
	}

	@Override
	protected void refreshSendButton() {
		showSendFab(hasContent());
	}

	/**
	 * The recipients come from the recipients field. The subject is the caller's subject, or the
	 * first 40 characters of the input; the timestamp is in seconds.
	 */
	@Override
	protected String[] buildMessageParams(AttachmentCallback params) {
		String[] numbers = recipientsEditor.getRecipients().getNumbers();
		DataBlock[] blocks = DataBlock.encodeStrings(numbers);
		if (blocks != null) {
			params.addRecipients(blocks);
		}
		String text = inputEditText == null ? "" : inputEditText.getText().toString();
		String label = subject != null ? subject : (text.length() > 40 ? text.substring(0, 40) : text);
		params.setLabel(new DataBlock(label));
		params.setStamp(System.currentTimeMillis() / 1000L);
		return numbers;
	}

	/**
	 * With attachments the message goes as MMS from its draft; otherwise the body goes as SMS,
	 * with the voice clip while the body still holds its link. Both run on a worker thread.
	 */
	@Override
	protected void sendMessage() {
		recipients = recipientsEditor.getRecipients();
		if (recipients.count() == 0) {
			Toast.makeText(this, R.string.recipients_none, Toast.LENGTH_SHORT).show();
			return;
		}
		String[] numbers = recipients.getNumbers();
		checkAndClearDraft();
		if (hasAttachments()) {
			if (imageUri == null) {
				return;
			}
			AttachmentCallback params = new AttachmentCallback();
			buildMessageParams(params);
			putTextInSlides();
			attachments.prepareForSend();
			new Thread(new AttachmentRunnable(this, numbers, imageUri, mmsHelper, attachments, params))
					.start();
		} else {
			if (TextUtils.isEmpty(draftText)) {
				return;
			}
			String body = draftText.toString();
			if (EMPTY == state && audioUrl != null && -1 == body.indexOf(audioUrl)) {
				state = NONE;
			}
			String url = EMPTY == state ? audioUrl : null;
			String path = EMPTY == state ? audioPath : null;
			new Thread(new SendRunnable(this, numbers, body, url, path)).start();
		}
		recordGroupSend(numbers);
		sent = true;
		if (draftMessageId > 0L) {
			deleteSms(draftMessageId);
			draftMessageId = 0L;
		}
	}

	/**
	 * A send to two or more recipients is kept for the contact picker's SMS groups tab: the
	 * numbers and their contact names (the number where none is known) '#'-joined, the date and
	 * the body.
	 */
	private void recordGroupSend(String[] numbers) {
		if (numbers.length < 2) {
			return;
		}
		String[] names = new String[numbers.length];
		ContactCache2 cache = ContactCache2.getInstance(getApplicationContext());
		for (int i = 0; i < numbers.length; i++) {
			ContactInfo2 info = cache.getOrFetch(numbers[i]);
			names[i] = info != null && !TextUtils.isEmpty(info.name) ? info.name : numbers[i];
		}
		ContentValues values = new ContentValues(4);
		values.put("numbers", TextUtils.join("#", numbers));
		values.put("contacts", TextUtils.join("#", names));
		values.put("date", System.currentTimeMillis());
		values.put("body", draftText == null ? "" : draftText.toString());
		getContentResolver().insert(ProviderContracts.LogSmsColumns.CONTENT_URI, values);
	}

	/**
	 * Sends the SMS; runs on the SendRunnable's thread. The thread is looked up from the
	 * recipients when none is known, and CRLF becomes LF.
	 */
	void initMessage(String[] numbers, String body, String url, String path) {
		if (body == null || numbers == null || body.trim().length() == 0 || numbers.length == 0) {
			return;
		}
		if (threadId <= 0L) {
			threadId = Telephony.Threads.getOrCreateThreadId(this, new HashSet<String>(Arrays.asList(numbers)));
		}
		deleteThreadMessages(threadId);
		SmsSender sender = new SmsSender(this, numbers, body.replace("\r\n", "\n"), threadId, layoutMode);
		if (url != null && path != null) {
			uiHandler.sendEmptyMessage(24611);
			sender.setStatus(EMPTY);
			sender.setSender(path);
			sender.setText(url);
		}
		sender.send();
	}

	/**
	 * Sends the MMS stored at uri: its headers and parts are written, the thread's text draft is
	 * dropped and the message is handed over for sending; a message that was not taken is
	 * deleted.
	 */
	void sendMms(String[] numbers, Uri uri, ContactInfo persister, AttachmentList slides,
			AttachmentCallback params) {
		long thread = Telephony.Threads.getOrCreateThreadId(this, new HashSet<String>(Arrays.asList(numbers)));
		MessageBodyFormatter.prepareMms(uri, persister, slides, params);
		deleteThreadMessages(thread);
		RangeChecker checker = new ThreadRangeChecker(this, uri, layoutMode);
		try {
			if (!checker.test(thread)) {
				getContentResolver().delete(uri, null, null);
			}
			setThreadId(thread);
		} catch (Exception e) {
		}
		onSendFinished();
	}

	/**
	 * Stores the text as the thread's SMS draft (type 3); runs on the DeliverRunnable's thread.
	 */
	void deliverMessages(String[] numbers, String text, long thread) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		if (thread <= 0L) {
			if (numbers == null || numbers.length == 0) {
				return;
			}
			thread = Telephony.Threads.getOrCreateThreadId(this, new HashSet<String>(Arrays.asList(numbers)));
			setThreadId(thread);
			ThreadDraftCache.getInstance().updateDraftState(thread, true);
		}
		deleteThreadMessages(thread);
		ContentValues values = new ContentValues(4);
		values.put("thread_id", Long.valueOf(thread));
		values.put("body", text);
		values.put("type", Integer.valueOf(3));
		if (numbers != null && numbers.length > 0) {
			values.put("address", TextUtils.join(" ", numbers));
		}
		getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
	}

	/**
	 * After a send the screen closes. Without exit_on_sent the conversation of the message opens
	 * in its place.
	 */
	void onSendFinished() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!exitOnSent && threadId > 0L && recipients != null) {
					Intent intent = new Intent(ComposeMessageActivity.this, SmsConversationActivity.class);
					intent.putExtra("cn.com.evteria.walisms.internal", true);
					intent.putExtra("cn.com.evteria.walisms..Thread_ID", threadId);
					intent.putExtra("cn.com.evteria.walisms.phone_number",
							TextUtils.join(" ", recipients.getNumbers()));
					startActivity(intent);
				}
				finish();
			}
		});
	}

	/**
	 * Called from finish(). Nothing is kept after a send. An MMS draft is stored with its
	 * attachments (an empty one is deleted, and so is an unsent forwarded copy); a text draft is
	 * stored only once the user agreed (pendingText, set by SaveDraftListener).
	 */
	private void saveDraft() {
		if (sent) {
			return;
		}
		String[] numbers = recipientsEditor.getRecipients().getNumbers();
		if (hasAttachments() && imageUri != null) {
			if (forwardedMessage || isAttachmentBlank()) {
				startDeleteQuery(imageUri, null, null);
			} else {
				sendMessages(numbers.length > 0 ? numbers : null);
				Toast.makeText(this, 2131361945, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		if (!TextUtils.isEmpty(pendingText)) {
			if (draftMessageId > 0L) {
				deleteSms(draftMessageId);
				draftMessageId = 0L;
			}
			new Thread(new DeliverRunnable(this, numbers, pendingText)).start();
			pendingText = null;
			Toast.makeText(this, 2131361945, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void finish() {
		saveDraft();
		super.finish();
	}

	/**
	 * Back with unsent text asks whether to keep it as a draft; without recipients a draft can not
	 * be filed under a thread, so the screen just closes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
				&& (attachmentMenu == null || !attachmentMenu.isShowing())
				&& !hasAttachments() && !TextUtils.isEmpty(draftText)
				&& recipientsEditor.getRecipients().count() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.draft_title);
			builder.setMessage(draftText);
			builder.setPositiveButton(R.string.draft_save, new SaveDraftListener(this));
			builder.setNegativeButton(R.string.record_discard, this);
			builder.setOnCancelListener(this);
			dialogId = 0;
			builder.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The group-send notice (12292): "never show again" is stored, and yes sends. The draft
	 * question (0): discard closes without a draft.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (12292 == dialogId) {
			if (notifyCheckBox != null && notifyCheckBox.isChecked()) {
				prefs.putString("label_notify", "true");
				prefs.save();
			}
			if (DialogInterface.BUTTON_POSITIVE == which) {
				sendMessage();
			}
			dialogId = 0;
		} else if (DialogInterface.BUTTON_NEGATIVE == which) {
			draftText = null;
			pendingText = null;
			finish();
		}
		dialog.dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		dialogId = 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 128:
			// Two or more recipients first get the group-send notice unless it was turned off.
			recipients = recipientsEditor.getRecipients();
			if (recipients.count() >= 2 && !prefs.getBoolean("label_notify", false)) {
				uiHandler.sendEmptyMessage(24634);
			} else {
				sendMessage();
			}
			break;
		case 129:
			showAttachmentMenu();
			break;
		case 131:
			startActivityForResult(new Intent(this, SelectContactTabActivity.class),
					REQUEST_SELECT_RECIPIENTS);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if ((event == null || !event.isShiftPressed()) && actionId == EditorInfo.IME_ACTION_SEND
				&& canSendNow()) {
			sendMessage();
			return true;
		}
		return false;
	}

	@Override
	public void onTextEdited(Editable editable) {
		if (hasAttachments() && (editable == null || editable.toString().length() == 0)) {
			setAttachmentVisible(2, false);
		}
	}

	/**
	 * The body is kept in draftText; removing the voice link drops the voice clip. With
	 * attachments the latest text is kept in pendingText.
	 */
	@Override
	public void onTextChanging(CharSequence sequence, int start, int before, int after) {
		draftText = sequence;
		if (EMPTY == state && audioUrl != null && (draftText != null && draftText.length() > 1
				&& -1 == draftText.toString().indexOf(audioUrl) || draftText != null && draftText.length() == 0)) {
			uiHandler.sendEmptyMessage(24611);
			clearAudioAttachment();
			state = NONE;
		}
		if (hasAttachments() && sequence != null && sequence.length() > 0) {
			pendingText = sequence.toString();
		}
		refreshSendButton();
	}

	@Override
	public void showCounter(String content) {
		if (hasAttachments()) {
			countView.setVisibility(View.GONE);
		} else {
			countView.setText(content);
			countView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onSensorTriggered() {
		if (prefs.getBoolean("sersor_sms", false)) {
			sendMessage();
		}
	}

	@Override
	public void onAttachmentsReady() {
		uiHandler.sendEmptyMessage(24643);
	}

	@Override
	public void onAudioReady() {
		uiHandler.sendEmptyMessage(24612);
	}

	/**
	 * Picked recipients are appended to the field. The gallery and camera results are attached;
	 * other results go to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONFIRM_PASSWORD:
		case REQUEST_CONFIRM_PATTERN:
			startingActivity = false;
			if (Activity.RESULT_OK == resultCode) {
				readIntent();
			} else {
				super.finish();
			}
			break;
		case REQUEST_SELECT_RECIPIENTS:
			startingActivity = false;
			if (Activity.RESULT_OK == resultCode && data != null) {
				ArrayList<String> numbers = data
						.getStringArrayListExtra("cn.com.evteria.walisms.ui.SelectContactTabActivity.numbers");
				ArrayList<String> names = data
						.getStringArrayListExtra("cn.com.evteria.walisms.ui.SelectContactTabActivity.names");
				int count = numbers == null ? 0 : numbers.size();
				for (int i = 0; i < count; i++) {
					recipientsEditor.addRecipient(names != null && i < names.size() ? names.get(i) : null,
							numbers.get(i));
				}
			}
			break;
		case REQUEST_ATTACH_PICTURE:
		case REQUEST_TAKE_PICTURE:
			startingActivity = false;
			if (Activity.RESULT_OK != resultCode) {
				setAttachmentVisible(4, hasAttachmentFile());
				return;
			}
			if (!hasAttachments()) {
				refreshDraft(true);
			}
			if (REQUEST_ATTACH_PICTURE == requestCode) {
				attachUri(data.getData());
			} else {
				// A camera result may carry a bitmap in "data"; without one the data URI is used.
				Bitmap photo = data == null ? null : (Bitmap) data.getParcelableExtra("data");
				if (photo != null) {
					attachBitmap(photo);
				} else if (data != null && data.getData() != null) {
					attachUri(data.getData());
				} else {
					Toast.makeText(this, getFormattedString(2131362061, getAttachmentLabel()),
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
