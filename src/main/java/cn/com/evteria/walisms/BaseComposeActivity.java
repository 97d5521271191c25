/*
 * Base compose screen that keeps the typed SMS text, an MMS draft's attachment list, a recorded
 * voice clip and the shake sensor in step. The bit mask attachmentFlag drives the switch between
 * plain SMS and MMS: updateAttachmentState acts only when the mask crosses between zero and
 * non-zero, then refreshDraft either builds the draft through hideAttachmentPreview or tears it
 * down through updateDraftText, recounts the text with onTextChanging and calls the subclass's
 * refreshSendButton. Menu clicks in onItemClick start picker activities, and onActivityResult
 * inserts their results at insertPosition, the caret saved when the menu opened. onCreate must run
 * first because it sets context, contentResolver, prefs and backupStatistics; the view fields and
 * queryHandler are not assigned here and must be set before use.
 */
package cn.com.evteria.walisms;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evteria.attachment.Attachment;
import cn.com.evteria.attachment.AttachmentContent;
import cn.com.evteria.attachment.AttachmentList;
import cn.com.evteria.attachment.AttachmentManager;
import cn.com.evteria.attachment.AttachmentPermissionException;
import cn.com.evteria.attachment.AttachmentTooLargeException;
import cn.com.evteria.attachment.UnsupportedAttachmentException;
import cn.com.evteria.audio.AmrPlayer;
import cn.com.evteria.audio.PlaybackListener;
import cn.com.evteria.walisms.provider.MmsPartHelper;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.SmileyManager;
import com.evteria.walisms.ui.attachment.CommonArrayActivity;
import com.evteria.walisms.ui.attachment.CommonPhrasesActivity;
import com.evteria.walisms.ui.attachment.HolidayWishActivity;
import com.evteria.walisms.ui.attachment.RecordActivity;
import com.evteria.walisms.ui.attachment.WhaleActivity;
import com.evteria.walisms.ui.components.ExpTablePopup;
import com.evteria.walisms.ui.components.OnBoundsChangeListener;
import com.evteria.walisms.ui.components.OnRefreshListener;
import com.evteria.walisms.ui.components.ResizeLinearLayout;
import com.evteria.walisms.ui.components.SAttachmentMenu;
import com.evteria.walisms.ui.selectcontacts.ContactListActivity;

import java.io.File;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.AttachmentLog;
import unnamed.AttachmentCallback;
import unnamed.ContactInfo;
import unnamed.FileRegistry;
import unnamed.HttpException;
import unnamed.MessageBodyFormatter;
import unnamed.ResourceText;
import unnamed.SdkVersion;
import unnamed.ShakeDetector;
import android.provider.Telephony;

/**
 * One instance receives menu clicks, attachment picker changes, playback end, speech results, menu
 * bounds, menu refresh and shake callbacks, so each callback below works on the same shared
 * fields.
 */
public abstract class BaseComposeActivity extends Activity implements
		AdapterView.OnItemClickListener, AttachmentManager.Listener, PlaybackListener,
		RecognizerDialogListener,
		OnBoundsChangeListener,
		OnRefreshListener,
		ShakeDetector.OnShakeListener {
	/**
	 * Gets a numeric code for each attachment entry used, through recordAttachment, and is written
	 * out once in onDestroy.
	 */
	protected AttachmentLog backupStatistics;

	/**
	 * Values of state: EMPTY is set once a recorded clip is attached (restorePendingAudio,
	 * restoreAudioAttachment) and NONE is set again by reloadSimName.
	 */
	protected static final int NONE = 0;
	protected static final int EMPTY = 1;

	/**
	 * Request codes are all distinct, so onActivityResult can route each result, and all are
	 * non-negative, so the startActivityForResult override sets startingActivity for them.
	 */
	private static final int REQUEST_RECORD_AUDIO = 12293;
	private static final int REQUEST_PICK_CONTACTS = 12294;
	private static final int REQUEST_SELECT_COMMON = 12295;
	private static final int REQUEST_ADD_BLESSING = 12296;
	private static final int REQUEST_ENDING_STR = 12297;
	private static final int REQUEST_WHALE_STR = 12298;

	/**
	 * Posted to handler by onItemClick while a voice clip is attached (state EMPTY) before any
	 * menu entry runs.
	 */
	private static final int MSG_STOP_AUDIO = 13;

	/**
	 * Text put back into the input when the draft is torn down; updateDraftText fills it from
	 * pendingText or the first slide's text.
	 */
	public CharSequence draftText;

	// Conversation
	protected long threadId;

	// The attachment list of draft message.
	protected AttachmentList attachments;

	// Attachment flag which presents a draft attachment is existent.
	protected int attachmentFlag;

	/**
	 * Nulling the menu matters: showAttachmentMenu treats a non-null menu as open and would close
	 * it instead of opening a new one.
	 */
	public void dismissBottomMenu() {
		if (attachmentMenu != null && attachmentMenu.isShowing()) {
			attachmentMenu.dismiss();
			attachmentMenu = null;
		}
	}

	/**
	 * Comes from ContactInfo.getInstance in onCreate; used to move a message into the MMS drafts
	 * and to persist a new draft.
	 */
	protected ContactInfo mmsHelper;

	// Parent view that contains the attachment
	protected ResizeLinearLayout attachmentContainer;
	protected LinearLayout inputBar;

	protected com.evteria.walisms.ui.components.ResizeLinearLayout resizeLayout;
	public AttachmentManager attachmentManager;
	protected ViewStub attachmentStub;

	protected ViewStub secondaryStub;
	protected ContentResolver contentResolver;
	// Input view
	protected EditText inputEditText;
	// The view that counts number of character and SMS frames.
	protected TextView countView;
	protected Button sendButton;

	// The view of image attached
	protected ImageView imageView;
	protected Uri imageUri;
	/**
	 * Caret position where the last image tag was inserted.
	 */
	private int imageInsertPosition;

	protected static final int REQUEST_TAKE_PICTURE = 12291;
	protected static final int REQUEST_ATTACH_PICTURE = 12290;

	// This boolean will be true if this Activity is starting
	// another Activity for result.
	protected boolean startingActivity = false;

	// Popup table of smileys
	ExpTablePopup popupMenu;

	// Handler for asynchronous deletes.
	protected AsyncQueryHandler queryHandler;
	public Context context;

	/**
	 * Either NONE or EMPTY; only EMPTY makes onItemClick stop audio and makes
	 * restoreAudioAttachment delete the thread's audio.
	 */
	protected int state = NONE;
	private File audioFile;
	protected String audioPath;
	protected String audioUrl;

	protected RecognizerDialog recognizerDialog;

	// For the recorded voice
	protected AmrPlayer recorder;
	protected com.evteria.walisms.ui.components.SAttachmentMenu attachmentMenu;
	private SmileyManager smileyResolver;
	/**
	 * False from the moment a menu is opened until onBoundsChanged reports its layout; onRefresh
	 * rebuilds the menu only when this is true.
	 */
	private boolean menuReady;

	protected int orientation;
	protected float density;
	protected int layoutMode;

	/**
	 * Columns are read by position: "date" and "read" each appear twice, and this array has 21
	 * entries against 19 in projection, the extra two being "ct_l" and "locked".
	 */
	protected final String[] projectionWithLocked = { "transport_type", "_id",
			"thread_id", "address", "body", "date", "read", "type", "status",
			"sub", "sub_cs", "date", "read", "m_type", "msg_box", "d_rpt",
			"rr", "err_type", "exp", "ct_l", "locked" };

	protected final String[] projection = { "transport_type", "_id",
			"thread_id", "address", "body", "date", "read", "type", "status",
			"sub", "sub_cs", "date", "read", "m_type", "msg_box", "d_rpt",
			"rr", "err_type", "exp" };

	protected boolean composeFlag;
	protected boolean draftFlag;

	/**
	 * Both callers here, sendMessages and buildSendUri, pass a fresh callback for the subclass to
	 * fill and ignore the returned array.
	 */
	protected abstract String[] buildMessageParams(final AttachmentCallback callback);

	protected boolean showExtras = false;

	protected boolean hasTextInput() {
		return inputEditText.length() > 0;
	}

	/**
	 * Only positive manager types count, so type 0 and the -2 set for a voice clip do not.
	 */
	protected boolean hasAttachmentFile() {
		return attachmentManager != null
				&& attachmentManager.getType() > 0;
	}

	/**
	 * Needs the subclass's hasContent plus either a positive attachment type or typed text.
	 */
	protected boolean canSendNow() {
		return hasContent() && (hasAttachmentFile() || hasTextInput());
	}

	/**
	 * Compares for equality, so only a mask of exactly 2 qualifies; with 6 (bit 4 also set) the
	 * draft is kept even when the input is empty.
	 */
	protected void checkAndClearDraft() {
		if (attachmentFlag == 2 && !hasText()) {
			refreshDraft(false);
		}
	}

	/**
	 * The selected numbers, names and types come back in onActivityResult under
	 * REQUEST_PICK_CONTACTS.
	 */
	private void startContactPicker() {
		final Intent intent = new Intent(BaseComposeActivity.this,
				ContactListActivity.class);
		intent.putExtra(
				"cn.com.evteria.walisms.ui.contactlistactivity.not_tab", true);

		startActivityForResult(intent, REQUEST_PICK_CONTACTS);
	}

	/**
	 * Picks the text to keep before the MMS draft is dropped: a non-empty pendingText wins,
	 * otherwise the first slide's text when the manager type is 0; if neither applies draftText
	 * keeps its earlier value. Example: pendingText "hi" gives draftText "hi" whatever the slides
	 * hold.
	 */
	private synchronized void updateDraftText() {
		if (pendingText != null && pendingText.length() > 0) {
			draftText = pendingText;
		} else if (attachmentManager != null
				&& attachments != null
				&& attachmentManager.getType() == 0
				&& attachments != null) {
			final Attachment attachment = attachments
					.get(0);
			if (attachment != null && attachment.hasText()) {
				final AttachmentContent content = attachment
						.getTextPart();
				if (content != null) {
					final String text = content.getText();
					if (text != null && text.length() > 0) {
						draftText = text;
					}
				}
			}
		}

		// Cleared before the delete so hasAttachments is false for the recount refreshDraft does
		// next.
		attachmentFlag = 0;
		attachments = null;

		// Only a URI under the MMS draft content URI is deleted and forgotten; any other imageUri
		// is left as it is.
		if (imageUri != null) {
			if (imageUri.toString().startsWith(
					Telephony.Mms.Draft.CONTENT_URI.toString())) {
				startDeleteQuery(imageUri, null, null);
				imageUri = null;
			}
		}

		attachmentManager = null;
	}

	/**
	 * The base class returns false; a subclass may override it.
	 */
	protected boolean isAttachmentEnabled() {
		return false;
	}

	/**
	 * audioPath must be non-null when the file is first created; passing this as the listener lets
	 * onPlaybackFinished drop the player.
	 */
	private void initRecorder() {
		if (audioFile == null) {
			audioFile = new File(audioPath);
		}
		if (recorder == null) {
			recorder = new AmrPlayer(this, audioFile,
					this);
			recorder.start();
		}
	}

	/**
	 * Stops playback and drops the player so the next initRecorder makes a new one.
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			recorder.stop();
			recorder = null;
		}
	}

	/**
	 * The dialog is created once and reused; engine and 16 kHz sample rate are set again on every
	 * show, and recognized text arrives in onResults.
	 */
	private void startVoiceInput() {
		backupStatistics.recordAttachment(9);

		if (recognizerDialog == null) {
			recognizerDialog = new RecognizerDialog(this, "appid=YOUR_APP_ID");
			recognizerDialog.setListener(this);
		}

		recognizerDialog.setEngine("sms", null, null);
		recognizerDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		recognizerDialog.show();
	}

	// Draft
	public String pendingText;

	/**
	 * Passed to each AttachmentManager and to MessageBodyFormatter.startUriTask, so their messages
	 * reach this activity.
	 */
	protected final Handler handler = new ComposeMessageHandler(this);
	protected final MessageBodyFormatter.Callback attachmentCallback = new ComposeAttachmentCallback(
			this);

	/**
	 * The smiley index is page j times numPerPage plus column i; for example i=3, j=2,
	 * numPerPage=20 gives 43. insertPosition is reset to 0 when the text has grown shorter than
	 * the saved caret, and after inserting the new caret is read back so the next insert follows
	 * this one.
	 */
	void insertSmileyAt(final int i, final int j, final int numPerPage) {
		final int smileyId = j * numPerPage + i;
		if (inputEditText != null) {
			int length = inputEditText.getEditableText().length();
			if (insertPosition > length) {
				insertPosition = 0;
			}
			inputEditText.getEditableText().insert(insertPosition,
					smileyResolver.getText(smileyId));
		}

		insertPosition = inputEditText.getSelectionStart();
	}

	/**
	 * before < count means text was added; with attachments that case only hides the counter.
	 * Otherwise SmsMessage.calculateLength returns message count at index 0 and code units
	 * remaining at index 2, so ten plain ASCII characters show "(150)/1".
	 */
	private void onTextChanging(final CharSequence s, int start, int before,
			int count) {
		if (countView == null || s == null) {
			return;
		}

		final boolean slientCounting = before < count;
		// Reset text counter
		if (slientCounting && hasAttachments()) {
			countView.setVisibility(View.GONE);
		} else {

			final int[] params = SmsMessage.calculateLength(s, false);
			final int frames = params[0];
			final int remains = params[2];
			// Clearing bit 8 can drop the mask to zero, which makes updateAttachmentState tear
			// down the draft; the recount that follows finds bit 8 already clear and does not
			// recurse further.
			setAttachmentVisible(8, false);

			if (!hasAttachments()) {
				// Update sms counter
				countView.setText("(" + remains + ")/" + frames);
				countView.setVisibility(View.VISIBLE);
			} else {
				countView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The recorder is kept out of recent tasks; its URL and path return under
	 * REQUEST_RECORD_AUDIO.
	 */
	private void startRecording() {
		final Intent recorderIntent = new Intent(BaseComposeActivity.this,
				RecordActivity.class);
		recorderIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivityForResult(recorderIntent, REQUEST_RECORD_AUDIO);
	}

	// For shake detection
	protected ShakeDetector sensorManager;

	/**
	 * The shake monitor is shared through the application: it is started only if absent, and this
	 * activity is then added as a listener. sensorActive and sensorRegistered are not changed
	 * here.
	 */
	protected void registerSensor() {
		final WaliSmsApp waliApp = (WaliSmsApp) getApplication();
		sensorManager = waliApp.getSensorMonitor();
		if (sensorManager == null) {
			waliApp.startSensorMonitor();
			sensorManager = waliApp.getSensorMonitor();
		}
		if (sensorManager != null) {
			sensorManager.addListener(this);
		}
	}

	protected void unregisterSensor() {
		if (sensorManager != null) {
			sensorManager.removeListener(this);
			sensorManager = null;
		}
	}

	/**
	 * Acts only once sensorRegistered is true and registers or unregisters to match "sersor_sms";
	 * a missing preference counts as off here, while onShake treats it as on.
	 */
	protected void updateSensorState() {
		if (sensorRegistered) {
			final boolean enabled = prefs.getBoolean("sersor_sms", false);
			if (sensorActive != enabled) {
				if (sensorActive) {
					unregisterSensor();
				} else {
					registerSensor();
				}
			}
		}
	}

	protected boolean sensorRegistered;

	protected boolean sensorActive;
	public PreferenceStore prefs;

	/**
	 * Attachments arrived: the MMS draft is created (or the given one moved into the drafts) and
	 * its attachments are shown in the attachment area.
	 */
	protected void hideAttachmentPreview() {
		// pendingText sets bit 2 and fills the input before the draft is built.
		if (!TextUtils.isEmpty(pendingText)) {
			setAttachmentFlag(2, true);
			inputEditText.setText(pendingText);
		}
		try {
			// A known message is moved into the drafts and its slides loaded; otherwise an empty
			// list is created first, because buildSendUri reads attachments to persist the new
			// draft.
			if (imageUri != null) {
				imageUri = mmsHelper.moveTo(imageUri, Telephony.Mms.Draft.CONTENT_URI);
				attachments = AttachmentList.fromUri(this, imageUri);
			}
			else {
				attachments = AttachmentList.createNew(this);
				imageUri = buildSendUri();
			}
		}
		catch (HttpException e) {
			return;
		}
		attachmentManager = new AttachmentManager(this, handler, inputBar, secondaryStub);
		attachmentManager.setListener(this);
		// A primary type of -1 becomes 0, which updateAttachmentView accepts; only a positive type
		// sets bit 4.
		int attachPrimary = MessageBodyFormatter.getAttachmentType(attachments);
		MessageBodyFormatter.saveAttachments(context, attachments);
		if (attachPrimary == -1) {
			attachPrimary = 0;
		}
		attachmentManager.setAttachments(attachments, attachPrimary);
		if (attachPrimary > 0) {
			setAttachmentFlag(4, true);
		}
	}

	/**
	 * Deletes rows of type 3 in conversation i without blocking; ids of 0 or less are ignored.
	 */
	protected void deleteMessageById(final long i) {
		if (i > 0) {
			final Uri uri = ContentUris.withAppendedId(
					Telephony.Sms.Conversations.CONTENT_URI, i);
			startDeleteQuery(uri, "type" + "=" + "3", null);
		}
	}

	/**
	 * Runs only when audioUrl is set. The first row's first column is taken as the clip path: a
	 * path attaches the clip as manager type -2, a null path clears both audioPath and audioUrl.
	 * The cursor is closed in every case.
	 */
	protected void restoreAudioAttachment() {
		if (audioUrl != null) {
			final Cursor cursor = MmsPartHelper
					.queryAudioByThread(this, threadId);
			if (cursor != null && cursor.moveToFirst()) {
				final String path = cursor.getString(0);
				audioPath = path;
				if (path != null) {
					state = EMPTY;
					attachmentManager = new AttachmentManager(
							this, handler, inputBar, attachmentStub);
					attachmentManager.setType(-2);
				} else {
					audioPath = audioUrl = null;
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			// Tests state, not whether this call found a path, so an EMPTY left from earlier also
			// deletes the thread's audio.
			if (state == EMPTY) {
				MmsPartHelper.deleteThreadAudio(this,
						threadId);
			}
		}
	}

	/**
	 * The counter is reset first. Type -1 is rejected, type 4 hides the attachment area and
	 * focuses the input bar, and any other type shows it and picks the text: pendingText, else the
	 * first slide's text when attachments exist, else draftText.
	 */
	protected void updateAttachmentView(final int attachmentType) {

		resetCounter();

		switch (attachmentType) {
		case -1:
			throw new IllegalArgumentException(
					"Type of the attachment may not be EMPTY.");
		case 4:
			attachmentContainer.setVisibility(View.GONE);
			inputBar.requestFocus();
			return;
		}

		attachmentContainer.setVisibility(View.VISIBLE);

		CharSequence text = null;
		if (hasAttachments()) {
			if (pendingText != null && pendingText.length() > 0) {
				text = pendingText;
			} else {
				final Attachment attachment = attachments
						.get(0);

				final AttachmentContent content = attachment
						.getTextPart();
				text = content != null ? content.getText() : null;
			}
		} else {
			text = draftText;
		}
		// Equal text is not set again, which would replace the Editable and fire text watchers
		// once more.
		if (text != null && !text.equals(inputEditText.getText().toString())) {
			inputEditText.setText(text);
		}
	}

	/**
	 * True when any bit of the mask is set; the bits used here are 2, 4 and 8.
	 */
	protected boolean hasAttachments() {
		return attachmentFlag > 0;
	}

	/**
	 * Sets or clears bits. Clearing 4 also clears 2 and drops pendingText, so a mask of 6 becomes
	 * 0.
	 */
	protected void setAttachmentFlag(final int flag, boolean append) {
		if (append) {
			attachmentFlag |= flag;
		} else {
			attachmentFlag &= ~flag;
			if (4 == flag) {
				attachmentFlag &= ~2;
				pendingText = null;
			}
		}
	}

	/**
	 * show is passed as the append flag and the status toast is always requested.
	 */
	protected void setAttachmentVisible(final int flag, final boolean show) {
		updateAttachmentState(flag, show, true);
	}

	/**
	 * Acts only when the mask crosses zero. Example: mask 2 plus bit 4 gives 6, no crossing, so it
	 * returns; mask 0 plus bit 4 gives 4, so the toast shows and refreshDraft(true) builds the
	 * draft.
	 */
	protected void updateAttachmentState(final int flag, boolean append,
			boolean slientCounter) {
		final int lastFlag = attachmentFlag;
		setAttachmentFlag(flag, append);
		boolean onAttachmentResult;
		if (lastFlag == 0 && attachmentFlag != 0) {
			onAttachmentResult = true;
		} else if (lastFlag != 0 && attachmentFlag == 0) {
			onAttachmentResult = false;
		} else {
			return;
		}
		if (slientCounter) {
			showSendStatus(onAttachmentResult);
		}
		refreshDraft(onAttachmentResult);
	}

	/**
	 * Attaching hides the counter, builds the draft and recounts with before 0 and count equal to
	 * the length; a non-empty text with attachments takes the silent path, so the counter stays
	 * hidden. Detaching clears the mask first, so the recount shows the counter; a null draftText
	 * makes onTextChanging return early.
	 */
	protected void refreshDraft(final boolean onAttach) {
		if (onAttach) {
			if (countView != null) {
				countView.setVisibility(View.GONE);
			}
			hideAttachmentPreview();
			if (pendingText != null && pendingText.length() > 0) {
				onTextChanging(pendingText, 0, 0, pendingText.length());
			} else if (attachments != null) {
				final Attachment attachment = attachments.get(0);
				if (attachment != null) {
					final AttachmentContent content = attachment.getTextPart();
					if (content != null && content.getText() != null) {
						final CharSequence text = content.getText();
						onTextChanging(text, 0, 0, text.length());
					}
				}
			}
		} else {
			updateDraftText();
			if (draftText != null) {
				onTextChanging(draftText, 0, 0, draftText.length());
			} else {
				onTextChanging(draftText, 0, 0, 0);
			}
		}
		refreshSendButton();
	}

	protected void setThreadId(long id) {
		threadId = id;
	}

	/**
	 * Same selection as deleteMessageById but runs synchronously through the content resolver.
	 */
	protected void deleteThreadMessages(long id) {
		contentResolver.delete(
				ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI,
						id), "type" + "=" + "3",
				null);
	}

	/**
	 * Removes every thread row matching the id without blocking.
	 */
	protected void deleteConversation(long id) {
		String selectionString = "thread_id" + " = " + id;
		startDeleteQuery(Telephony.Threads.CONTENT_URI, selectionString, null);
	}

	public enum DraftState {
		ENone, EEmpty
	};

	/**
	 * Any ImageSpan already in the text blocks a second tag with a toast. The tag text "[WSMS]" is
	 * inserted at the caret with an image span over its first AppUtils.TAG_LENGTH characters.
	 */
	protected void insertImageTag() {
		final Editable editable = inputEditText.getEditableText();
		ImageSpan[] imageSpans = editable.getSpans(0, editable.length(),
				ImageSpan.class);
		if (imageSpans != null && imageSpans.length > 0) {
			Toast.makeText(context, R.string.wsms_image_tag_overflow_prompt,
					Toast.LENGTH_SHORT).show();
			return;
		}

		imageInsertPosition = inputEditText.getSelectionStart();
		final SpannableString sysImg = new SpannableString("[WSMS]");
		sysImg.setSpan(new ImageSpan(context, R.drawable.wsms_image_tag), 0,
				AppUtils.TAG_LENGTH, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		inputEditText.getEditableText().insert(imageInsertPosition, sysImg);
	}

	protected String getFormattedString(final int rid, final String arg) {
		return getResources().getString(rid, arg);
	}

	// Position of the selected attachment item.
	protected int pendingType;

	/**
	 * The preference is read on every shake, and a missing value counts as on.
	 */
	@Override
	public void onShake() {
		if (PreferenceStore.getInstance(BaseComposeActivity.this)
				.getBoolean("sersor_sms", true)) {
			onSensorTriggered();

		}
	}

	/**
	 * Index 0 opens the picture picker and 1 the camera; other indexes do nothing.
	 */
	protected void onAttachmentSelected(final int index) {
		switch (index) {
		case 0:
			MessageBodyFormatter.openPicker(this, REQUEST_ATTACH_PICTURE);
			break;
		case 1:
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
					REQUEST_TAKE_PICTURE);
			break;
		}
	}

	/**
	 * The bitmap is saved against imageUri and the returned URI attached; a save failure shows the
	 * load-error toast.
	 */
	protected void attachBitmap(final Bitmap bitmap) {
		try {
			attachUri(MessageBodyFormatter.saveBitmap(this, imageUri, bitmap));
		} catch (final HttpException exp) {
			showAttachError(exp);
		}
	}

	/**
	 * After adding, the list is rebound with primary type 1. A permission failure retries the URI
	 * asynchronously through startUriTask; too-large files get a size dialog; unsupported files
	 * and any other exception get the same unsupported dialog.
	 */
	protected void attachUri(final Uri uri) {
		try {
			attachmentManager.addAttachment(uri);
			attachmentManager.setAttachments(attachments, 1);
		} catch (final HttpException e) {
			showAttachError(e);
		} catch (final UnsupportedAttachmentException e) {
			MessageBodyFormatter.showErrorDialog(
					context,
					getResources().getString(
							R.string.error_dialog_unsupport_video,
							getAttachmentLabel()),
					getResources().getString(
							R.string.error_dialog_unsupport_video_content,
							getAttachmentLabel()));
		} catch (final AttachmentPermissionException e) {
			MessageBodyFormatter.startUriTask(context, uri, handler,
					attachmentCallback);
		} catch (final AttachmentTooLargeException e) {
			MessageBodyFormatter.showErrorDialog(context, getResources()
					.getString(R.string.error_dialog_file_size), getFormattedString(
							R.string.error_dialog_load_attachment,
							getAttachmentLabel()));
		} catch (final Exception e) {
			MessageBodyFormatter.showErrorDialog(
					context,
					getResources().getString(
							R.string.error_dialog_unsupport_video,
							getAttachmentLabel()),
					getResources().getString(
							R.string.error_dialog_unsupport_video_content,
							getAttachmentLabel()));
		}
	}

	/**
	 * Every delete uses token 0 and no cookie, so completions cannot be told apart; queryHandler
	 * must be set before the first call.
	 */
	protected void startDeleteQuery(final Uri uri, final String selection,
			final String[] selectionArgs) {
		queryHandler.startDelete(0, null, uri, selection, selectionArgs);
	}

	/**
	 * The exception's details are not shown; the toast only names the attachment label.
	 */
	protected void showAttachError(final HttpException exp) {
		Toast.makeText(
				this,
				getFormattedString(R.string.error_dialog_load_attachment,
						getAttachmentLabel()), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Type -1 throws in updateAttachmentView before flags change. A positive type sets bit 4
	 * directly, skipping the zero-crossing check; zero or below clears bit 4, which can tear down
	 * the draft.
	 */
	@Override
	public void onPickerItemChanged(final int typeCode, final int index) {
		updateAttachmentView(typeCode);
		if (typeCode > 0) {
			setAttachmentFlag(4, true);
		} else {
			setAttachmentVisible(4, false);
		}
		refreshSendButton();
	}

	/**
	 * Only marks the menu as laid out; the sizes are not used.
	 */
	@Override
	public void onBoundsChanged(int width, int height, int originX, int originY) {
		menuReady = true;
	}

	protected void showSendStatus(final boolean onAttach) {
		final int id = onAttach ? R.string.gprs_check_toggle_content_open
				: R.string.gprs_check_toggle_content_close;
		Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The callback is filled on the calling thread, then ComposeLoadTask runs on a new thread; the
	 * thread's type-3 rows are deleted right away, without waiting for the task.
	 */
	protected void sendMessages(String[] recievers) {
		final AttachmentCallback arg = new AttachmentCallback();
		buildMessageParams(arg);

		new Thread(new ComposeLoadTask(this, recievers, arg)).start();
		deleteMessageById(threadId);
	}

	protected abstract void onSensorTriggered();

	protected abstract void refreshSendButton();

	protected abstract boolean hasContent();

	public abstract void onAudioReady();

	public abstract void onAttachmentsReady();

	protected String getAttachmentLabel() {
		return getResources().getString(R.string.sms_attach_title);
	}

	protected boolean isDraftEmpty() {
		return TextUtils.isEmpty(draftText);
	}

	/**
	 * Returns true when there is nothing to send: with attachments, when input and attachment file
	 * are both absent; without, when draftText is empty.
	 */
	protected boolean isSendable() {
		return hasAttachments() ? isAttachmentBlank() : isDraftEmpty();
	}

	protected boolean hasText() {
		return (inputEditText != null && !TextUtils.isEmpty(inputEditText
				.getText().toString()));
	}

	/**
	 * Deletes one SMS row by id without blocking.
	 */
	protected void deleteSms(long id) {
		String selectionString = "_id" + " = " + id;
		startDeleteQuery(
				Telephony.Sms.CONTENT_URI,
				selectionString, null);
	}

	/**
	 * All fragments of a batch are joined and inserted at the saved caret, clamped to 0 when past
	 * the end; isLast is not checked, so each batch is inserted as it arrives.
	 */
	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		final StringBuilder sb = new StringBuilder();
		for (final RecognizerResult recognizerResult : results) {
			final String word = recognizerResult.text;
			sb.append(word);
		}

		if (inputEditText != null) {
			int length = inputEditText.getEditableText().length();
			if (insertPosition > length) {
				insertPosition = 0;
			}
			inputEditText.getEditableText().insert(insertPosition, sb.toString());
			insertPosition = inputEditText.getSelectionStart();
		}
	}

	/**
	 * Recognition end and any error are not acted upon.
	 */
	@Override
	public void onEnd(SpeechError error) {
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// startingActivity is cleared for every result, and only OK results with data are handled.
		super.onActivityResult(requestCode, resultCode, data);
		startingActivity = false;
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (REQUEST_RECORD_AUDIO == requestCode) {
				backupStatistics.recordAttachment(2);
				audioUrl = data
						.getStringExtra("cn.com.evteria.walisms.ui.RecordActivity.audio_url");
				audioPath = data
						.getStringExtra("cn.com.evteria.walisms.ui.RecordActivity.audio_path");
				// An existing manager of a type other than -2 lets the subclass handle the clip in
				// onAudioReady; with no manager, or one already holding a clip,
				// restorePendingAudio attaches it.
				if (attachmentManager != null && attachmentManager.getType() != -2) {
					onAudioReady();
				} else {
					restorePendingAudio();
				}
			} else if (REQUEST_PICK_CONTACTS == requestCode) {
				backupStatistics.recordAttachment(5);
				final ArrayList<String> numbers = data
						.getStringArrayListExtra("cn.com.evteria.walisms.basecomposeactivity.vcard_number");
				final ArrayList<String> names = data
						.getStringArrayListExtra("cn.com.evteria.walisms.basecomposeactivity.vcard_name");
				final int[] types = data
						.getIntArrayExtra("cn.com.evteria.walisms.basecomposeactivity.vcard_type");
				// The three contact arrays are read in parallel up to numbers.size(), so names and
				// types need at least that many entries.
				final int len = numbers.size();
				final StringBuilder sb = new StringBuilder(256);

				String vCard = getResources().getString(
						R.string.vcard_text_begin);

				// Each contact adds the begin text, the name, a newline, a line formatted with its
				// phone-type label, and the number; a newline separates contacts, none follows the
				// last, so two contacts give two blocks joined by one newline.
				for (int i = 0; i < len; i++) {
					sb.append(vCard);
					sb.append(names.get(i));
					sb.append('\n');
					sb.append(getResources().getString(2131362115,
							ResourceText.getLabel(this, types[i])));
					sb.append(numbers.get(i));

					if (i != len - 1) {
						sb.append('\n');
					}
				}

				if (inputEditText != null) {
					int length = inputEditText.getEditableText().length();
					if (insertPosition > length) {
						insertPosition = 0;
					}
					inputEditText.getEditableText().insert(insertPosition, sb.toString());
					insertPosition = inputEditText.getSelectionStart();
				}
			} else if (REQUEST_ADD_BLESSING == requestCode
					|| REQUEST_SELECT_COMMON == requestCode
					|| REQUEST_ENDING_STR == requestCode
					|| REQUEST_WHALE_STR == requestCode) {
				// Each picker records its own statistics code; all four return text under the same
				// extra key.
				if (REQUEST_ADD_BLESSING == requestCode) {
					backupStatistics.recordAttachment(6);
				} else if (REQUEST_SELECT_COMMON == requestCode) {
					backupStatistics.recordAttachment(1);
				} else if (REQUEST_ENDING_STR == requestCode) {
					backupStatistics.recordAttachment(7);
				} else if (REQUEST_WHALE_STR == requestCode) {
					backupStatistics.recordAttachment(8);
				}

				String data2Insert = data.getStringExtra("cn.com.evteria.walisms.basecomposeactivity.attachment_data");
				if (inputEditText != null) {
					int length = inputEditText.getEditableText().length();
					if (insertPosition > length) {
						insertPosition = 0;
					}
					// Text from the whale picker gets a trailing newline; the others are inserted
					// as they are.
					if (REQUEST_WHALE_STR == requestCode) {
						data2Insert += "\n";
						inputEditText.getEditableText().insert(insertPosition, data2Insert);
					} else {
						inputEditText.getEditableText().insert(insertPosition, data2Insert);
					}
					insertPosition = inputEditText.getSelectionStart();
				}
			}
		}
	}

	/**
	 * Needs both URL and path: sets state EMPTY, puts the place text followed by the URL into the
	 * input, and creates a manager of type -2 over attachmentStub.
	 */
	public void restorePendingAudio() {
		if (audioUrl != null && audioPath != null) {
			state = EMPTY;
			inputEditText.setText(getString(R.string.compose_shake_place)
					+ audioUrl);
			attachmentManager = new AttachmentManager(
					this, handler, inputBar,
					attachmentStub);
			attachmentManager.setType(-2);
		}
	}

	/**
	 * Saved when the menu opens and after each insert so consecutive inserts follow each other;
	 * every insert resets it to 0 when it lies past the text end.
	 */
	protected int insertPosition;

	/**
	 * Positions 0, 3, 4 and 9 record their statistics code here; 1, 2, 5, 6, 7 and 8 record theirs
	 * only when a result comes back in onActivityResult.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		if (state == EMPTY && handler != null) {
			handler.sendEmptyMessage(MSG_STOP_AUDIO);
		}
		switch (position) {
		case 0:
			backupStatistics.recordAttachment(0);
			// A new popup is built on each open, with one listener per page, and reopens at
			// savedPosition.
			popupMenu = new ExpTablePopup(BaseComposeActivity.this);
			final int dim = popupMenu.getPageCount();
			for (int i = 0; i < dim; i++) {
				popupMenu.getTable(i).setOnItemClickListener(
						new ComposeItemClickListener(this, i));
			}
			popupMenu.setPage(savedPosition);
			popupMenu.show(attachmentContainer);
			onAttachmentsReady();
			break;
		case 1:
			final Intent commonIntent = new Intent(BaseComposeActivity.this,
					CommonArrayActivity.class);
			commonIntent.putExtra("cn.com.evteria.walisms.mode", 0);
			startActivityForResult(commonIntent, REQUEST_SELECT_COMMON);
			break;
		case 2:
			startRecording();
			break;
		case 4:
			backupStatistics.recordAttachment(4);
			// The menu position is kept before the picker or camera starts.
			pendingType = position;
			onAttachmentSelected(1);
			break;
		case 3:
			backupStatistics.recordAttachment(3);
			pendingType = position;
			onAttachmentSelected(0);
			break;
		case 5:
			startContactPicker();
			break;
		case 9:
			startVoiceInput();

			onAttachmentsReady();
			break;
		case 6:
			final Intent i = new Intent(BaseComposeActivity.this,
					CommonPhrasesActivity.class);
			startActivityForResult(i, REQUEST_ADD_BLESSING);
			break;
		case 7:
			final Intent endingintent = new Intent(BaseComposeActivity.this,
					HolidayWishActivity.class);
			startActivityForResult(endingintent, REQUEST_ENDING_STR);
			break;
		case 8:
			final Intent whaleintent = new Intent(this, WhaleActivity.class);
			startActivityForResult(whaleintent, REQUEST_WHALE_STR);
			break;
		default:
			break;
		}
	}

	/**
	 * Page of the smiley popup saved before a rotation so the reopened popup shows the same page.
	 */
	protected int savedPosition;

	// True only while ComposeMessageHandler replays a picker click, so onItemClick can tell a posted
	// click from a user tap.
	boolean isAutoClick;

	protected abstract void sendMessage();

	/**
	 * The attachments changed in the attachment area, so they are read again from the draft
	 * message and rebound with their new primary type.
	 */
	protected void reloadAttachments() {
		// Needs both a draft URI and a manager. A read failure keeps the old list; a primary type
		// of -1 is bound as 0.
		if (imageUri == null || attachmentManager == null) {
			return;
		}
		try {
			attachments = AttachmentList.fromUri(this, imageUri);
		} catch (final HttpException e) {
			return;
		}
		int type = MessageBodyFormatter.getAttachmentType(attachments);
		attachmentManager.setAttachments(attachments, type == -1 ? 0 : type);
	}

	/**
	 * After the voice clip was removed the compose state is plain text again, and the send button
	 * follows the remaining content.
	 */
	protected void reloadSimName() {
		// Sets state back to NONE so onItemClick stops posting MSG_STOP_AUDIO.
		state = NONE;
		refreshSendButton();
	}

	/**
	 * Sets the counter to "(70)/1" and hides it; onTextChanging fills in real values on the next
	 * change.
	 */
	protected void resetCounter() {
		countView.setText("(" + 70 + ")/" + "1");
		countView.setVisibility(View.GONE);
	}

	/**
	 * Stops playback, deletes the clip file and clears the path and the input; audioUrl and state
	 * are left unchanged.
	 */
	protected void clearAudioAttachment() {
		releaseRecorder();
		if (audioPath != null) {
			if (audioFile == null) {
				audioFile = new File(audioPath);
			}
			audioFile.delete();
			audioFile = null;
			audioPath = null;

			inputEditText.setText("");
		}
	}

	/**
	 * Dropping the reference lets the next initRecorder create a new player.
	 */
	@Override
	public void onPlaybackFinished() {
		if (recorder != null) {
			recorder = null;
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Negative request codes do not set the flag; every code used in this class is positive.
		if (requestCode >= 0) {
			startingActivity = true;
		}
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only an orientation change matters. A showing smiley popup has its page saved, is
		// dismissed and is rebuilt through onItemClick position 0, which also records code 0 again
		// and calls onAttachmentsReady.
		if (orientation == newConfig.orientation) {
			return;
		}

		orientation = newConfig.orientation;

		if (popupMenu == null || !popupMenu.isShowing()) {
			return;
		}

		savedPosition = popupMenu.getCurrentPage();
		popupMenu.dismiss();
		onItemClick(null, null, 0, 0);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		// Window animations are turned off, and the shared singletons and density are fetched once
		// for the activity's life.
		super.onCreate(icicle);
		getWindow().setWindowAnimations(0);
		density = getResources().getDisplayMetrics().density;

		context = this;
		contentResolver = getContentResolver();
		mmsHelper = ContactInfo.getInstance(this);

		AppUtils.resolveThemeStyle(getApplicationContext());
		smileyResolver = SmileyManager.getInstance(this);

		orientation = getResources().getConfiguration().orientation;

		prefs = PreferenceStore.getInstance(getApplicationContext());
		layoutMode = SdkVersion.getLevel();
		backupStatistics = AttachmentLog
				.getInstance(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		// The listener is removed but sensorManager is kept; the log is saved after
		// super.onDestroy.
		if (sensorManager != null) {
			sensorManager.removeListener(this);
		}
		super.onDestroy();
		backupStatistics.saveLog();
	}

	/**
	 * True only when there is no typed text and no attachment of positive type.
	 */
	protected boolean isAttachmentBlank() {
		return (!hasTextInput() && !hasText() && !hasAttachmentFile());
	}

	/**
	 * The typed text becomes the first slide's text, the body MessageItem reads back; a slide
	 * without a text gets one.
	 */
	protected void putTextInSlides() {
		// Needs a non-empty attachments list; a slide without text gets an empty text part whose
		// source name comes from newSrc("text", "txt") before the input text is copied in.
		final Attachment slide = attachments.get(0);
		if (!slide.hasText()) {
			slide.add(new AttachmentContent(this, attachments.newSrc("text", "txt"), ""));
		}
		slide.getTextPart().setText(inputEditText.getText());
	}

	protected Uri buildSendUri() throws HttpException {
		// The subclass fills the callback, the registry acquired from attachments becomes its
		// target, and the draft is persisted into the MMS drafts; finally releases the registry
		// even when persisting throws. attachments must be non-null.
		final AttachmentCallback callback = new AttachmentCallback();
		buildMessageParams(callback);

		final FileRegistry tag = attachments.acquire();
		final Uri uri;
		try {
			callback.setTarget(tag);
			uri = mmsHelper.persist(callback, Telephony.Mms.Draft.CONTENT_URI);
		} finally {
			attachments.release(tag);
		}
		return uri;
	}

	/**
	 * Toggles the menu and stops any playback; the caret is saved before the menu opens so inserts
	 * land where the user was typing.
	 */
	protected void showAttachmentMenu() {
		releaseRecorder();
		if (attachmentMenu != null) {
			attachmentMenu.dismiss();
			attachmentMenu = null;
		} else {
			insertPosition = inputEditText.getSelectionStart();
			
			menuReady = false;
			createAttachmentMenu();
		}
	}

	/**
	 * Passes layoutMode and showExtras to the menu and routes its clicks to onItemClick.
	 */
	protected void createAttachmentMenu() {
		attachmentMenu = new com.evteria.walisms.ui.components.SAttachmentMenu(this, true, layoutMode, false, showExtras);
		attachmentMenu.setOnItemClickListener(this);
		attachmentMenu.showAt(attachmentContainer);
	}

	@Override
	public void onRefresh() {
		// A rebuild runs only once the current menu has been laid out; menuReady stays true
		// afterwards.
		if (attachmentMenu != null && attachmentMenu.isShowing() && menuReady) {
			attachmentMenu.dismiss();
			attachmentMenu = null;
			createAttachmentMenu();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The first Back press, not a repeat, closes an open menu and is consumed; anything else
		// goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (attachmentMenu != null && attachmentMenu.isShowing()) {
				attachmentMenu.dismiss();
				attachmentMenu = null;
				handled = true;
			}
		}
		return handled || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Playback stops and both popups close so none outlive a paused screen.
		if (recorder != null) {
			recorder.stop();
			recorder = null;
		}

		if (attachmentMenu != null && attachmentMenu.isShowing()) {
			attachmentMenu.dismiss();
			attachmentMenu = null;
		}

		if (popupMenu != null && popupMenu.isShowing()) {
			popupMenu.dismiss();
			popupMenu = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The menu is dismissed whether or not it is showing.
		if (attachmentMenu != null) {
			attachmentMenu.dismiss();
			attachmentMenu = null;
		}
	}

}
