/*
 * Shows one SMS/MMS conversation thread: a header with photo, name and number, a paged message
 * list, and an input bar for text, attachments and sending. onCreate either forwards a share
 * intent to the compose screen or, after an optional lock check answered in onActivityResult,
 * calls initConversation. initConversation builds the view tree in code, restores any stored
 * draft, creates the adapter and registers a thread observer. Pages of messages come from
 * ConversationQueryHandler, which computes where each day starts and swaps the adapter cursor.
 * Multi-select (mode 2 delete, mode 5 favourite) and context-menu actions share fields captured
 * from the pressed row, and finish() always saves the draft.
 */
package cn.com.evteria.walisms;

import android.provider.Telephony;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evteria.attachment.AttachmentManager;
import cn.com.evteria.attachment.AttachmentList;
import cn.com.evteria.walisms.provider.FavoriteHelper;
import cn.com.evteria.walisms.provider.MmsPartHelper;
import cn.com.evteria.walisms.provider.ProviderContracts;
import cn.com.evteria.walisms.service.NotificationHelper;
import cn.com.evteria.weibo.QQWeiboProxy;
import cn.com.evteria.weibo.sina.SinaWeiboProxy;

import com.evteria.sms.menu.QMenuItem;
import com.evteria.walisms.favority.FavorityFolderActivity;
import com.evteria.walisms.settings.QSettingsActivity;
import com.evteria.walisms.transaction.TransactionService;
import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.BottomBar;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.components.OnBoundsChangeListener;
import com.evteria.walisms.ui.components.OnRefreshListener;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;
import com.evteria.walisms.ui.components.ResizeLinearLayout;
import com.evteria.walisms.ui.mms.MmsActivity;
import com.evteria.walisms.ui.secure.ConfirmLockPassword;
import com.evteria.walisms.ui.secure.ConfirmLockPattern;
import com.evteria.walisms.ui.signature.PersonalManageActivity;
import com.evteria.walisms.ui.signature.SignatureSettingsActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import unnamed.AppUtils;
import unnamed.AreaLookup;
import unnamed.AttachmentCallback;
import unnamed.ContactCache2;
import unnamed.ContactInfo2;
import unnamed.ContactNameResolver;
import unnamed.ContactPhotoCache;
import unnamed.ContactUtils;
import unnamed.DataBlock;
import unnamed.DeviceInfo;
import unnamed.DraftProjection;
import unnamed.DrawableCache;
import unnamed.HttpException;
import unnamed.LogUtils;
import unnamed.MessageBodyFormatter;
import unnamed.MediaUtils;
import unnamed.ContactInfo;
import unnamed.NumberNormalizer;
import unnamed.PhoneNumber;
import unnamed.RangeChecker;
import unnamed.SafeResolver;
import unnamed.SmsProjection;
import unnamed.SmsSender;
import unnamed.SortedCursor2;
import unnamed.StringUtil;
import unnamed.ThemeManager;
import unnamed.ThreadDraftCache;
import unnamed.ThreadRangeChecker;
import unnamed.UnreadMessages;
import unnamed.WorkerCache;

/**
 * Activity for a single conversation that is also its own listener for dialogs, clicks, list
 * scrolling, the popup menu, IME actions and the character counter. The field mode drives most UI
 * decisions: 0 shows the input bar and call button, while 2 and 5 swap in the bottom bar with
 * check drawables. Several fields (messageId, bodyText, itemAddress, isMms, page) are captured in
 * onCreateContextMenu and read later by onContextItemSelected and the dialog click handler, so
 * those handlers rely on that order.
 */
public class SmsConversationActivity extends BaseComposeActivity
	implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener, View.OnClickListener,
			   View.OnCreateContextMenuListener, AbsListView.OnScrollListener, PopupWindow.OnDismissListener,
			   TextView.OnEditorActionListener, CharCounterWatcher.CounterListener,
			   QMenuItem.OnItemClickListener {

	/**
	 * Token for single-message deletes; onDeleteComplete uses it to clean message parts and then
	 * either continue the group delete chain or report completion.
	 */
	private final int deleteMessageToken = 4099;
	/**
	 * Token for the query of unread ids started by markThreadRead; onQueryComplete checks it first
	 * so this result is never mistaken for a page of messages (token 4096).
	 */
	private final int updateReadCountToken = 4104;

	ConversationAdapter adapter;
	private boolean loaded;
	/**
	 * List state read by updateMode, onItemClick, onKey and onKeyDown; 2 and 5 make row clicks
	 * toggle selection, and Back in either returns to 0.
	 */
	int mode;
	private Drawable callDrawable;
	private Drawable checkedDrawable;
	/**
	 * Row position of the message whose context menu was opened; for a group shown without
	 * grouping, rows page*count to page*count+count-1 are treated as copies of one message.
	 */
	int page;
	private boolean landscape;
	private int fontSize;
	private boolean fontEnabled;
	boolean showGif;
	boolean groupSms;
	boolean showArea;
	boolean showContactPhoto;
	private boolean iphoneEmoji;
	private String areaName;
	private ThreadObserver observer;
	ProgressDialog progressDialog;
	/**
	 * Recipients split from address on spaces, kept in the same order as contactNames and
	 * contactIds so one index addresses all three.
	 */
	String[] addresses;
	private ArrayList<String> numbersList;
	private String[] contactNames;
	/**
	 * Contact id per recipient, 0 when the contact cache gave no name; countKnownContacts and
	 * countUnknownContacts count the non-zero and zero entries.
	 */
	Long[] contactIds;
	/**
	 * Addresses without a contact, built on first use in showRecipientPicker and kept afterwards.
	 */
	String[] pickerNames;
	String[] pickerNamesWithContact;
	private Drawable checkedBackground;
	private LinearLayout topBar;
	ImageView contactImage;
	private ImageView attachButton;
	private ImageButton actionButton;
	TextView nameView;
	TextView numberView;
	QLinearLayoutExpand listContainer;
	ListView messageList;
	ScrollView emptyScroll;
	private BottomBar bottomBar;
	private CharCounterWatcher textWatcher;
	private long personId;
	private long contactPersonId;
	/**
	 * One recipient, or several separated by single spaces; a space anywhere makes singleRecipient
	 * false.
	 */
	String address;
	String displayName;
	private String bodyText;
	/**
	 * Id of the message whose context menu was opened last; forwarding, favouriting, locking and
	 * loadAudioDraft all read it.
	 */
	long messageId;
	private int lockState;
	private String itemAddress;
	private String itemClass;
	private long itemDate;
	private int itemStatus;
	private int itemType;
	private boolean shareWithAttachment;
	CheckBox confirmCheckBox;
	TextView loadMoreView;
	private int messageCount;
	private PopupWindow popupMenu2;
	private int[] menuIconsTitles;
	private int[] menuIconRes;
	private int[] menuIconIds;
	private int[] menuActionIds;
	private int[] menuTitleRes;
	private int[] menuIconsDrawable;
	private int menuAction;
	private StringBuilder deleteIdsBuilder;
	/**
	 * Cursor positions still to be deleted by the one-at-a-time chain in deleteNextMessage.
	 */
	ArrayList<Integer> selectedPositions;
	/**
	 * Position whose delete is in flight; -1 before the first delete so deleteNextMessage removes
	 * nothing from the queue on its first call.
	 */
	int deletingIndex;
	/**
	 * Which pass of the bulk delete is running: 1 deletes from the SMS table, 2 from the folder
	 * table, 4 from the MMS table; onDeleteComplete advances it.
	 */
	private int deleteMode;
	long deletedMessageId;
	private ArrayList<Long> deletedIds;
	private String[] folderProjection;
	Cursor folderCursor;
	/**
	 * Id of the last clicked view or context item; the dialog click handler dispatches on it, so a
	 * dialog opened from case 41, 42 or 134 must not be followed by another click before it
	 * closes.
	 */
	private int pendingAction;
	boolean isMms;
	boolean isFolderMessage;
	private boolean deleteAfterSend;
	private ConversationAdapter.MessageTag messageTag;
	private Uri threadUri;
	private int bottomTextColor;
	/**
	 * Set after an add or edit contact action so the next onResume re-resolves the header names.
	 */
	private boolean pendingContactUpdate;
	String editingAddress;
	private boolean skipLocked;
	/**
	 * True while the read-marking query and update are in flight; ThreadObserver ignores provider
	 * changes meanwhile, so marking messages read does not reload the list.
	 */
	private boolean updating = false;
	boolean allChecked = false;
	boolean singleRecipient = true;
	private boolean hasMessages = true;
	private boolean needsRefresh = false;
	/**
	 * First list position recorded by onScroll when a visible row has images; used with
	 * visibleCount by updateVisibleItems.
	 */
	private int visibleStart = -1;
	/**
	 * Number of rows recorded with visibleStart; -1 means updateVisibleItems falls back to the
	 * list's own first and last visible positions.
	 */
	private int visibleCount = -1;
	int scrollState = 0;
	int lastScrollState = 0;
	/**
	 * Count of recipients with a contact, -1 until onCreateContextMenu first computes it.
	 */
	private int knownCount = -1;
	private int unknownCount = -1;
	boolean allSelected = false;
	/**
	 * Cursor positions where a new calendar day starts, cleared and refilled each time a page of
	 * messages arrives.
	 */
	private ArrayList<Integer> dateHeaderPositions = new ArrayList<>(16);
	private boolean openedFromIm = false;
	private boolean firstLaunch = false;
	private int menuAction2 = 0;
	private boolean needsInit = false;
	private boolean active = true;
	private boolean firstLoad = true;
	boolean resumed = true;
	/**
	 * How many of the newest messages a query loads; each "load more" click adds 50, and a recount
	 * resets it to two thirds of the total once there are more than 50.
	 */
	private int pageSize = 50;
	/**
	 * First row count seen when messageCount is 0; later pages compare against it to decide
	 * whether everything has been loaded.
	 */
	private int totalCountCache = 0;
	boolean hideLoadMore = false;
	/**
	 * Posted to uiHandler after every completed page query.
	 */
	private Runnable reloadTask = new FocusRunnable(this);
	/**
	 * Posted after page loads, when scrolling stops over rows with images, and 1500 ms after a
	 * resume when show_gif is on.
	 */
	Runnable refreshRunnable = new RefreshRunnable(this);
	/**
	 * Set to null in onDestroy, so every later sender checks it for null first.
	 */
	Handler uiHandler = new MessageHandler(this);

	/**
	 * Sets up the conversation once the lock check, if any, has passed. queryHandler must exist
	 * before setupHeader, because setupHeader calls markThreadRead, which silently skips read
	 * marking when queryHandler is null. The draft is restored only after setupHeader, since
	 * buildLayout inside it creates inputEditText, which loadThreadDraft writes into.
	 */
	private void initConversation() {
		// Opening with the OpenIM extra shows the keyboard at once; any other entry keeps it
		// hidden until the user taps the input.
		if (getIntent().getStringExtra("cn.com.evteria.walisms.OpenIM") != null) {
			openedFromIm = true;
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		queryHandler = new ConversationQueryHandler(this);
		setupHeader();
		loadStoredDraft();
		updateAttachmentState(1, isAttachmentEnabled(), false);
		// A draft that restored attachments yields their type from MessageBodyFormatter; without
		// attachments the view is updated for type 0.
		int attachmentCount = hasAttachments() ? MessageBodyFormatter.getAttachmentType(attachments) : 0;
		refreshSendButton();
		updateAttachmentView(attachmentCount);
		fontSize = prefs.getInt("font_size", 16);
		fontEnabled = prefs.getBoolean("font", false);
		showGif = prefs.getBoolean("show_gif", false);
		groupSms = prefs.getBoolean("group_sms_diaplay", true);
		iphoneEmoji = prefs.getBoolean("iphone_emoji", false);
		// Adapter settings come from preferences here; onResume compares them again later and only
		// notifies the adapter when one changed.
		adapter = new ConversationAdapter(this, fontSize, fontEnabled, showGif, mode);
		adapter.setShowContactNames(groupSms);
		// Group layout is on only when there is more than one recipient.
		adapter.setGroupEnabled(!singleRecipient);
		adapter.setSdkLevel(layoutMode);
		messageList.setAdapter(adapter);
		loaded = true;
		// buildLayout already added a CharCounterWatcher, so it is removed before the new one is
		// attached; otherwise every keystroke would be counted twice.
		inputEditText.removeTextChangedListener(textWatcher);
		textWatcher = new CharCounterWatcher(this);
		inputEditText.addTextChangedListener(textWatcher);
		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (firstLaunch) {
			uiHandler.sendEmptyMessage(24585);
		}
		// Registered after setupHeader because the observed URI uses threadId, which setupHeader
		// resolves from the intent.
		registerContentObserver2();
		sensorRegistered = ((WaliSmsApp) getApplication()).checkSensorSupport();
		sensorActive = prefs.getBoolean("sersor_sms", false);
		// The sensor is registered only when the application reports support and the sersor_sms
		// preference is on; onSensorTriggered checks the preference again before sending.
		if (sensorRegistered && sensorActive) {
			registerSensor();
		}
	}

	private void updateContactImage() {
		if (showContactPhoto) {
			contactImage.setVisibility(View.VISIBLE);
		}
		else {
			contactImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when a showing popup was closed, letting onKeyDown consume Back for it;
	 * the reference is cleared so onPrepareOptionsMenu builds a fresh popup next time.
	 */
	private boolean dismissPopupMenu() {
		boolean dismissed;
		if (popupMenu2 != null && popupMenu2.isShowing()) {
			popupMenu2.dismiss();
			popupMenu2 = null;
			dismissed = true;
		}
		else {
			dismissed = false;
		}
		return dismissed;
	}

	/**
	 * Deletes the message captured by the context menu. For a group shown without grouping, all
	 * copies are queued and deleted one by one; otherwise one asynchronous delete is started on
	 * the table matching isMms or isFolderMessage.
	 */
	private void deleteMessages() {
		if (adapter != null) {
			if (!singleRecipient && (singleRecipient || !groupSms)) {
				// a group message is stored once per recipient, so every copy of it is deleted
				int count = contactIds.length;
				if (selectedPositions == null) {
					selectedPositions = new ArrayList<>(count);
				}
				else {
					selectedPositions.clear();
				}
				Cursor cursor = adapter.getCursor();
				if (cursor != null && !cursor.isClosed()) {
					for (int i = 0; i < count; i++) {
						// With 3 recipients and page 2, positions 6, 7 and 8 are queued; positions
						// past the cursor's end are skipped.
						if (cursor.moveToPosition(page * count + i)) {
							selectedPositions.add(Integer.valueOf(page * count + i));
						}
					}
					uiHandler.sendEmptyMessage(24594);
					// -1 tells deleteNextMessage that no delete has completed yet, so the queue is
					// not shortened before the first delete starts.
					deletingIndex = -1;
					deleteNextMessage();
				}
			}
			else {
				deletedMessageId = messageId;
				Uri uri;
				if (isMms) {
					uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, deletedMessageId);
				}
				else if (isFolderMessage) {
					uri = ContentUris.withAppendedId(UnreadMessages.WPM_CONTENT_URI, deletedMessageId);
				}
				else {
					uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, deletedMessageId);
				}
				if (uri != null) {
					queryHandler.startDelete(deleteMessageToken, null, uri, null, null);
				}
			}
		}
	}

	/**
	 * Builds the whole view tree in code: a top bar with photo, name, number and action button,
	 * then the message list with an empty-state view, the attachment stubs, a hidden bottom bar
	 * and the input row. Sizes are given in dp and multiplied by density, so 48 at density 1.5
	 * becomes 72 pixels. The ids set here (128, 129, 130, 134, 135, 136 and -10 for load more) are
	 * what onClick(View) switches on.
	 */
	private void buildLayout() {
		resizeLayout = new ResizeLinearLayout(this);
		// The resize listener lets the base activity react when the window height changes, for
		// example when the keyboard opens.
		resizeLayout.setSizeChangeListener((OnBoundsChangeListener) this);
		resizeLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		resizeLayout.setLayoutParams(lp);

		topBar = new LinearLayout(this);
		topBar.setOrientation(LinearLayout.HORIZONTAL);
		topBar.setGravity(Gravity.TOP);

		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;

		resizeLayout.addView(topBar, lp);

		//头像部分
		contactImage = new ImageView(this);
		lp = new LinearLayout.LayoutParams(
				(int) (48 * density),
				(int) (48 * density));
		lp.setMargins((int) (5 * density), (int) (10 * density), 0, (int) (10 * density));
		lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		topBar.addView(contactImage, lp);

		LinearLayout nameNumberGroup = new LinearLayout(this);
		nameNumberGroup.setOrientation(LinearLayout.VERTICAL);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.gravity = Gravity.CENTER;
		lp.leftMargin = (int) (8 * density);
		topBar.addView(nameNumberGroup, lp);

		//联系人姓名部分
		nameView = new TextView(this);
		nameView.setFocusable(true);
		nameView.setFocusableInTouchMode(true);
		nameView.setClickable(true);
		nameView.setSingleLine(true);
		nameView.setTextSize(16);
		nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		nameNumberGroup.addView(nameView, lp);

		//联系人号码部分
		numberView = new TextView(this);
		numberView.setFocusable(true);
		numberView.setFocusableInTouchMode(true);
		numberView.setClickable(true);
		numberView.setSingleLine(true);
		numberView.setTextSize(14);
		numberView.setEllipsize(TextUtils.TruncateAt.MARQUEE);

		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		nameNumberGroup.addView(numberView, lp);

		actionButton = new ImageButton(this);
		actionButton.setOnClickListener(this);
		// onClick(View) uses id 136 to call the recipient in mode 0 or toggle select-all in modes
		// 2 and 5.
		actionButton.setId(136);
		actionButton.setOnTouchListener(new ButtonTouchListener());
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = (int) (10 * density);
		lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		topBar.addView(actionButton, lp);

		//下部 整个分组
		LinearLayout listAndInputGroup = new LinearLayout(this);
		listAndInputGroup.setGravity(Gravity.BOTTOM);
		listAndInputGroup.setOrientation(LinearLayout.VERTICAL);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		resizeLayout.addView(listAndInputGroup, lp);

		//列表部分
		listContainer = new QLinearLayoutExpand(this);
		listContainer.setOrientation(LinearLayout.VERTICAL);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		listAndInputGroup.addView(listContainer, lp);

		//会话列表
		messageList = new ListView(this);
		// With descendants blocked from focus, the whole row takes item clicks and long presses
		// instead of links or buttons inside it.
		messageList.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		messageList.setFocusable(true);
		messageList.setOnItemClickListener(this);
		messageList.setOnScrollListener(this);
		messageList.setSelector(2130837710);
		// Stacking from the bottom with always-scroll transcript mode keeps the newest message in
		// view and follows newly arriving rows.
		messageList.setStackFromBottom(true);
		messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		messageList.setCacheColorHint(0);
		messageList.setDivider(getResources().getDrawable(2130837846));

		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		lp.setMargins(0, (int) (10 * density), 0, (int) (15 * density));
		listContainer.addView(messageList, lp);

		//会话为空时显示的内容
		emptyScroll = new ScrollView(this);
		emptyScroll.setFillViewport(true);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		listContainer.addView(emptyScroll, lp);

		TextView tv = new TextView(this);
		tv.setText(2131362139);
		tv.setTextColor(0xFF7F7F7F);
		tv.setTextSize(18);
		tv.setGravity(Gravity.CENTER);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		emptyScroll.addView(tv, lp);

		ScrollView bottomBarScroll = new ScrollView(this);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		listContainer.addView(bottomBarScroll, lp);

		inputBar = new LinearLayout(this);
		inputBar.setOrientation(LinearLayout.VERTICAL);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomBarScroll.addView(inputBar, lp);

		// Placeholders that the base activity inflates into attachment views on demand.
		attachmentStub = new ViewStub(this);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		inputBar.addView(attachmentStub, lp);
		secondaryStub = new ViewStub(this);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		inputBar.addView(secondaryStub, lp);

		//底部工具条 默认不显示
		bottomBar = new BottomBar(this, this);
		// The bottom bar's buttons get ids 134 (confirm) and 135 (cancel), handled in
		// onClick(View) and, for delete, the dialog handler.
		bottomBar.setupButtons(134, 135, density, 2131361999);
		bottomBar.setVisibility(View.GONE);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		listAndInputGroup.addView(bottomBar, lp);

		//下部工具条
		attachmentContainer = new ResizeLinearLayout(this);
		attachmentContainer.setDrawListener((OnRefreshListener) this);
		attachmentContainer.setOrientation(LinearLayout.HORIZONTAL);
		attachmentContainer.setPadding((int) (5 * density), 0, (int) (5 * density), 0);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		listAndInputGroup.addView(attachmentContainer, lp);

		attachButton = new ImageView(this);
		attachButton.setId(129);
		attachButton.setOnClickListener(this);
		attachButton.setOnTouchListener(new ButtonTouchListener());
		attachButton.setBackgroundResource(2130837532);
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = (int) (3 * density);
		lp.gravity = Gravity.CENTER_VERTICAL;
		attachmentContainer.addView(attachButton, lp);

		RelativeLayout rl = new RelativeLayout(this);
		lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lp.setMargins((int) (5 * density), (int) (5 * density),
				(int) (5 * density), (int) (5 * density));
		lp.gravity = Gravity.CENTER_VERTICAL;
		attachmentContainer.addView(rl, lp);

		// Recreated on every call; initConversation swaps its watcher for a new one.
		inputEditText = new EditText(this);

		textWatcher = new CharCounterWatcher(this);
		inputEditText.addTextChangedListener(textWatcher);
		inputEditText.setId(130);
		inputEditText.setMaxLines(4);
		if (openedFromIm) {
			inputEditText.requestFocus();
		}
		inputEditText.setGravity(Gravity.CENTER_VERTICAL);
		inputEditText.setHint(2131361936);
		// The send IME action reaches onEditorAction, while the no-enter flag keeps the Enter key
		// from being replaced by the action button.
		inputEditText.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		inputEditText.setInputType(InputType.TYPE_CLASS_TEXT |
								   InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE |
								   InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
								   InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |
								   InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		// Right from the input moves focus to the send button (id 128), and left from the button
		// moves back (id 130).
		inputEditText.setNextFocusRightId(128);
		inputEditText.setOnEditorActionListener(this);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rl.addView(inputEditText, rlp);

		// Overlaid at the top right of the input; showCounter replaces its text and hides it
		// whenever attachments exist.
		countView = new TextView(this);
		countView.setText("(70)/1");
		countView.setBackgroundColor(0x88000000);
		countView.setTextColor(Color.WHITE);
		countView.setTextSize(11);
		countView.setPadding((int) (3 * density), 0, (int) (3 * density), 0);
		countView.getPaint().setFakeBoldText(true);
		rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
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
		lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins((int) (5 * density), (int) (5 * density),
				(int) (5 * density), (int) (5 * density));
		lp.gravity = Gravity.CENTER_VERTICAL;
		attachmentContainer.addView(sendButton, lp);
		setContentView(resizeLayout);
	}

	/**
	 * Builds the layout, adds the load-more header, then resolves thread and recipients. With no
	 * address yet, they come from the thread_id extra, a msg_uri extra, the data URI's path or its
	 * scheme-specific part; with an address already set, names and ids come from the contact
	 * cache. It finishes by marking the thread read and filling photo, name and number.
	 */
	private void setupHeader() {
		buildLayout();
		loadMoreView = new TextView(this);
		loadMoreView.setTextSize(16);
		loadMoreView.setPadding(0, (int) (2 * density), 0, (int) (2 * density));
		loadMoreView.setText(2131362219);
		loadMoreView.setGravity(Gravity.CENTER);
		loadMoreView.setId(-10);
		loadMoreView.setOnClickListener(this);
		loadMoreView.setVisibility(View.GONE);
		// Header views must be added before the adapter is set in initConversation.
		messageList.addHeaderView(loadMoreView);
		Intent intent = getIntent();
		if (address == null) {
			firstLaunch = true;
			threadId = intent.getLongExtra("thread_id", 0L);
			imageUri = (Uri) intent.getParcelableExtra("msg_uri");
			if (imageUri == null && threadId == 0L) {
				Uri uri = intent.getData();
				// A data URI whose path is /threads/42 has segments ["threads", "42"], so 42
				// becomes the thread id; a non-numeric segment is logged and ignored.
				if (uri != null && uri.getPathSegments().size() >= 2) {
					try {
						setThreadId(Long.parseLong(uri.getPathSegments().get(1)));
					} catch (NumberFormatException e) {
						LogUtils.warn("Sms_Conversation", "Thread ID must be a Long.");
					}
				}
			}
			address = intent.getStringExtra("address");
			if (address != null) {
				// Semicolon-separated recipients become space-separated, so "111;222" turns into
				// "111 222" and is treated as a group.
				if (address.contains(";")) {
					address = address.replace(';', ' ');
				}
			}
			else if (threadId > 0L) {
				address = MessageBodyFormatter.getThreadAddress(this, threadId);
			}
			else {
				Uri u = intent.getData();
				// For a URI such as sms:555 the scheme-specific part is "555"; a thread is then
				// found or created for that address.
				address = (u == null) ? null : u.getSchemeSpecificPart();
				if (!TextUtils.isEmpty(address)) {
					threadId = Telephony.Threads.getOrCreateThreadId(this, address);
				}
			}
			// No space in address means one recipient.
			singleRecipient = StringUtil.hasNoSpaces(address);
			if (address != null) {
				buildDisplayName();
			}
		}
		else {
			ContactCache2 cache = ContactCache2.getInstance(getApplicationContext());
			// With no thread id yet, thread, person and contact name are taken from the extras
			// instead of the cache.
			if (0L == threadId) {
				threadId = intent.getLongExtra("cn.com.evteria.walisms..Thread_ID", 0L);
				personId = intent.getLongExtra("cn.com.evteria.walisms.Person_ID", 0L);
				displayName = intent.getStringExtra("cn.com.evteria.walisms.contact_name");
			}
			else {
				ContactInfo2 contact = cache.fetchContact(address);
				if (contact != null) {
					personId = contact.personId;
					displayName = contact.name;
					areaName = contact.area;
				}
			}
			singleRecipient = StringUtil.hasNoSpaces(address);
			if (!singleRecipient && address != null) {
				addresses = address.split(" ");
				int count = addresses.length;
				if (contactNames == null) {
					contactNames = new String[count];
				}
				if (contactIds == null) {
					contactIds = new Long[count];
				}
				for (int i = 0; i < count; i++) {
					ContactInfo2 contact = cache.fetchContact(addresses[i]);
					String name;
					if (contact != null) {
						name = contact.name;
						if (name != null) {
							contactIds[i] = contact.personId;
						}
						else {
							contactIds[i] = 0L;
						}
					}
					else {
						name = null;
						contactIds[i] = 0L;
					}
					// A recipient without a usable contact name is listed by its address.
					if (name == null || name.trim().length() == 0) {
						name = addresses[i];
					}
					contactNames[i] = name;
				}
			}
		}
		markThreadRead();
		ContactPhotoCache photoCache = ContactPhotoCache.getInstance();
		if (singleRecipient) {
			contactImage.setImageBitmap(photoCache.getPhoto(this, personId));
		}
		else {
			// -1 requests the photo used for a group conversation.
			contactImage.setImageBitmap(photoCache.getPhoto(this, -1L));
		}
		if (displayName != null && displayName.length() > 0) {
			nameView.setText(displayName);
		}
		else {
			nameView.setText(address);
		}
		// A cached area wins; the intent extra is used only when the cache had none.
		if (areaName == null) {
			areaName = intent.getStringExtra("cn.com.evteria.walisms.area");
		}
		showArea = prefs.getBoolean("show_area", true);
		showContactPhoto = prefs.getBoolean("contact_photo", false);
		updateAreaText();
		updateContactImage();
	}

	/**
	 * With area display on and an area known, address "555" with area "X" is shown as "555(X)";
	 * otherwise only the address is shown.
	 */
	private void updateAreaText() {
		if (showArea) {
			StringBuilder displayAddress = new StringBuilder(128);
			displayAddress.append(address);
			if (areaName != null && areaName.trim().length() > 0) {
				displayAddress.append('(');
				displayAddress.append(areaName);
				displayAddress.append(')');
			}
			numberView.setText(displayAddress.toString());
		}
		else {
			numberView.setText(address);
		}
	}

	/**
	 * Re-resolves the name for the contact just added or edited. It is called from onResume on the
	 * UI thread, so runOnUiThread runs the resolver immediately rather than queuing it.
	 */
	void refreshFromDatabase() {
		// Before any contact edit the header's own recipients are resolved.
		if (editingAddress == null) {
			editingAddress = address;
		}
		AreaLookup areaLookup = AreaLookup.getInstance(getApplicationContext());
		ContactNameResolver nameResolver = new ContactNameResolver(uiHandler, editingAddress, 0, 0, threadId, this);
		nameResolver.setSources(areaLookup.getStore(), areaLookup.getAreaSource());
		runOnUiThread(nameResolver);
	}

	/**
	 * Refreshes rows that contain images. When onScroll recorded a range it walks visibleStart to
	 * visibleStart+visibleCount-1 and stops at the first row not cached or without a holder;
	 * otherwise it walks the list's visible positions, skipping uncached rows and stopping at a
	 * row without a holder.
	 */
	final synchronized void updateVisibleItems() {
		if (visibleCount > 0) {
			for (int i = 0; i < visibleCount && adapter != null; i++) {
				View itemView = adapter.getCachedView(visibleStart + i);
				if (itemView == null) {
					return;
				}
				ConversationAdapter.ViewHolder holder = (ConversationAdapter.ViewHolder) itemView.getTag();
				if (holder == null) {
					return;
				}
				if (holder.messageView.hasImages()) {
					holder.messageView.refresh();
				}
			}
			return;
		}
		int last = messageList.getLastVisiblePosition();
		for (int i = messageList.getFirstVisiblePosition(); i <= last && adapter != null; i++) {
			View itemView = adapter.getCachedView(i);
			if (itemView != null) {
				ConversationAdapter.ViewHolder holder = (ConversationAdapter.ViewHolder) itemView.getTag();
				if (holder == null) {
					break;
				}
				if (holder.messageView.hasImages()) {
					holder.messageView.refresh();
				}
			}
		}
	}

	/**
	 * Asks before deleting; ConversationDeleteListener handles the positive button. On layoutMode
	 * above 4 the message comes with a checkbox, stored in confirmCheckBox for the listener to
	 * read.
	 */
	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(2131361953);
		builder.setCancelable(true);
		builder.setPositiveButton(2131361962, new ConversationDeleteListener(this));
		builder.setNegativeButton(2131361963, null);

		if (layoutMode > 4) {
			confirmCheckBox = new CheckBox(context);
			builder.setView(BaseActivity.createCheckBoxRow(context, getResources().getString(2131361955),
					confirmCheckBox, getResources().getString(2131362214)));
		}
		else {
			builder.setMessage(2131361955);
		}
		builder.show();
	}

	/**
	 * Calls the recipient. One valid number dials directly; an invalid one shows a toast and
	 * re-enables the button that onClick disabled. For a group whose address string is not one
	 * valid number, a chooser of contactNames is shown; the button is re-enabled at once in the
	 * group case.
	 */
	private void callRecipient() {
		if (singleRecipient) {
			if (StringUtil.isPhoneNumberValid(address)) {
				dialNumber(address);
			}
			else {
				Toast.makeText(this, 2131362137, Toast.LENGTH_LONG).show();
				actionButton.setEnabled(true);
			}
		}
		else {
			if (!StringUtil.isPhoneNumberValid(address)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				RecipientChoiceListener listener = new RecipientChoiceListener(this);
				builder.setTitle(2131361845);
				builder.setCancelable(true);
				builder.setItems(contactNames, listener);
				builder.setNegativeButton(android.R.string.cancel, new CloseClickListener(this));
				builder.show();
			}
			else {
				Toast.makeText(this, 2131362137, Toast.LENGTH_LONG).show();
			}
			actionButton.setEnabled(true);
		}
	}

	/**
	 * Removes the stored draft rows for the thread and empties the in-memory text.
	 */
	private void clearDraft() {
		deleteMessageById(threadId);
		draftText = "";
	}

	/**
	 * Persists or removes the draft when the screen finishes. Nothing is saved while attachments
	 * exist without an MMS draft URI and no activity is being started. Empty text clears the
	 * draft. Otherwise attachments, an empty draft or the text decide what is stored, and
	 * ThreadDraftCache records whether a draft now exists.
	 */
	private void saveDraft() {
		// Without recipients (the lock was cancelled before the conversation was set up) there is
		// no thread to keep a draft for.
		if (address == null) {
			return;
		}
		boolean wasSaved = true;
		checkAndClearDraft();
		// Continues when there are no attachments, an MMS draft URI exists, or another activity is
		// starting (startingActivity).
		if (!hasAttachments() || imageUri != null || startingActivity) {
			if (!hasText() && !startingActivity) {
				clearDraft();
				ThreadDraftCache.getInstance().updateDraftState(threadId, false);
			}
			else {
				String[] recipients = address.split(" ");
				if (hasAttachments()) {
					// Blank attachments are not kept: the MMS draft row is deleted, unless an
					// activity is starting that may still fill it.
					if (isAttachmentBlank() && !startingActivity) {
						startDeleteQuery(imageUri, null, null);
						wasSaved = false;
					}
					else if (imageUri != null) {
						sendMessages(recipients);
					}
					else {
						wasSaved = false;
					}
				}
				else if (isDraftEmpty()) {
					deleteMessageById(threadId);
					wasSaved = false;
				}
				else if (draftText != null && draftText.length() > 0) {
					String text = draftText.toString();
					// The "[WSMS]" marker is stripped before saving; text that is only the marker
					// and spaces saves nothing and returns before the draft cache is updated.
					if (text.contains("[WSMS]")) {
						text = text.replace("[WSMS]", "");
					}
					if (text == null || text.trim().length() == 0) {
						return;
					}
					saveDraftInBackground(recipients, text);
					// state 1 means a voice attachment is present, so its path and URL are stored
					// as a part of the thread.
					if (1 == state) {
						MmsPartHelper.insertAudioPart(this, threadId, audioPath, audioUrl);
					}
				}
				else {
					wasSaved = false;
				}
				ThreadDraftCache.getInstance().updateDraftState(threadId, wasSaved);
				// The "draft saved" toast appears only when something was written.
				if (wasSaved) {
					Toast.makeText(this, 2131361945, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Restores a draft only when the thread is known, the input is still empty and the draft cache
	 * says a draft exists. An SMS draft body is tried first; when that is empty an MMS draft is
	 * loaded and shown, otherwise the voice attachment belonging to the text is restored.
	 */
	private void loadStoredDraft() {
		if (threadId > 0L && TextUtils.isEmpty(draftText) && ThreadDraftCache.getInstance().hasDraft(threadId)) {
			draftText = readDraftBody(threadId);
			if (TextUtils.isEmpty(draftText)) {
				if (loadThreadDraft(threadId)) {
					refreshDraft(true);
				}
			}
			else {
				restoreAudioAttachment();
			}
		}
	}

	/**
	 * Stores text as an SMS row of type 3 for the thread and marks the thread as having a draft;
	 * empty text goes to deleteThreadMessages instead. If the insert throws, the draft cache is
	 * left unchanged.
	 */
	void saveDraftBody(long thread, String text) {
		if (TextUtils.isEmpty(text)) {
			deleteThreadMessages(thread);
		}
		else {
			try {
				ContentValues values = new ContentValues(3);
				values.put("thread_id", Long.valueOf(thread));
				values.put("body", text);
				values.put("type", Integer.valueOf(3));
				if (address != null) {
					values.put("address", address);
				}
				contentResolver.insert(Telephony.Sms.CONTENT_URI, values);
				ThreadDraftCache.getInstance().updateDraftState(thread, true);
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Prepares an MMS at msgUri for the thread of the given recipients. After the formatter fills
	 * it, the thread's draft messages are handed to deleteThreadMessages; a failed range check
	 * deletes the message itself, and the thread id is then updated. Exceptions are swallowed, so
	 * a failure leaves threadId as it was.
	 */
	void sendMmsMessage(String[] recipients, Uri msgUri,
								ContactInfo persister, AttachmentList slides,
								AttachmentCallback params) {
		long thread = UnreadMessages.getThreadId(this, recipients);
		MessageBodyFormatter.prepareMms(msgUri, persister, slides, params);
		deleteThreadMessages(thread);
		RangeChecker checker = new ThreadRangeChecker(this, msgUri, layoutMode);
		try {
			if (!checker.test(thread)) {
				SafeResolver.deleteSafely(this, contentResolver, msgUri, null, null);
			}
			setThreadId(thread);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Runs ConversationLoadTask with the recipients and text on a new thread rather than on the UI
	 * thread.
	 */
	private void saveDraftInBackground(String[] recipients, String text) {
		new Thread(new ConversationLoadTask(this, recipients, text)).start();
	}

	/**
	 * Sends text to every recipient through SmsSender. Blank text or an empty recipient list does
	 * nothing. A missing thread id is resolved from the recipients first, and "a\r\nb" is sent as
	 * "a\nb". When a voice attachment is pending (state 1) its path and URL go to the sender and
	 * state returns to 0. Send failures are swallowed.
	 */
	void sendSmsMessage(String[] recipients, String text,
								String audioUrl, String audioPath, boolean signature) {
		if (text != null && recipients != null && text.trim().length() > 0 && recipients.length > 0) {
			if (threadId <= 0L) {
				threadId = UnreadMessages.getThreadId(this, recipients);
			}
			SmsSender smsMsgSender = new SmsSender(this, recipients,
					text.replace("\r\n", "\n"), threadId, layoutMode);
			smsMsgSender.setNoSignature(signature);
			try {
				if (1 == state) {
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(24611);
					}
					smsMsgSender.setStatus(state);
					smsMsgSender.setSender(audioPath);
					smsMsgSender.setText(audioUrl);
					state = 0;
				}
				smsMsgSender.send();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Recognises VIEW intents. With a data URI, the last path segment becomes the thread id and
	 * address comes from the extras; the method then returns false. Without a data URI, an
	 * sms_body or address extra makes it return true, with missing values turned into empty
	 * strings, and onCreate forwards them to the compose screen.
	 */
	private boolean handleShareIntent(Intent intent) {
		boolean result = false;
		Bundle extras = intent.getExtras();
		if ("android.intent.action.VIEW".equals(intent.getAction()) && extras != null) {
			Uri extraUri = intent.getData();
			if (extraUri != null) {
				try {
					threadId = Long.parseLong(extraUri.getLastPathSegment());
				}
				catch (Exception e) {
				}
				address = extras.getString("address");
			}
			else {
				extras.keySet();
				if (extras.containsKey("sms_body") || extras.containsKey("address")) {
					draftText = extras.getString("sms_body");
					if (draftText == null) {
						draftText = "";
					}
					address = extras.getString("address");
					if (address == null) {
						address = "";
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Copies the message at the cursor's current row into a favourite folder. Columns read: 0
	 * class, 1 id, 3 address, 4 body, 5 date, 7 type, 8 status. For a group with grouped display
	 * the favourite belongs to the sender's own thread; otherwise to this thread. Returns true
	 * only when the insert did not throw.
	 */
	private boolean copyMessageToFavority(Cursor cursor, long categoryId) {
		ContentValues values = new ContentValues(8);
		values.put("msg_id", Long.valueOf(cursor.getLong(1)));
		long itemThreadId = -1L;
		if (singleRecipient) {
			values.put("thread_id", Long.valueOf(threadId));
			values.put("address", address);
		}
		else {
			String itemAddr = cursor.getString(3);
			if (groupSms) {
				itemThreadId = Telephony.Threads.getOrCreateThreadId(getApplicationContext(), itemAddr);
				values.put("thread_id", Long.valueOf(itemThreadId));
				values.put("address", itemAddr);
			}
			else {
				values.put("thread_id", Long.valueOf(threadId));
				values.put("address", itemAddr);
			}
		}
		String body = cursor.getString(4);
		// Folder messages keep their links in a separate query, so they are appended to the body
		// on a new line.
		if (MessageItem.isWpmType(cursor.getString(0))) {
			long id = cursor.getLong(1);
			String urls = MessageItem.queryHrefById(context, id);
			if (urls != null) {
				body = body + "\n" + urls;
			}
		}
		values.put("body", body);
		values.put("favority_id", Long.valueOf(categoryId));
		values.put("date", Long.valueOf(cursor.getLong(5)));
		values.put("type", Long.valueOf(cursor.getLong(7)));
		values.put("status", Long.valueOf(cursor.getLong(8)));
		boolean retval = false;
		try {
			getContentResolver().insert(ProviderContracts.FavoriteSmsColumns.CONTENT_URI, values);
			retval = true;
		}
		catch (Exception e) {
		}
		// The folder link is recorded by thread; for a group shown without grouping the whole
		// address string is passed as well.
		if (retval) {
			if (singleRecipient) {
				FavoriteHelper.saveFavorite(getApplicationContext(), categoryId, threadId, null);
			}
			else if (groupSms) {
				FavoriteHelper.saveFavorite(getApplicationContext(), categoryId, itemThreadId, null);
			}
			else {
				FavoriteHelper.saveFavorite(getApplicationContext(), categoryId, threadId, address);
			}
		}
		return retval;
	}

	/**
	 * Refreshes an MMS draft if one exists and empties the text before finish(), which then runs
	 * saveDraft.
	 */
	private void exitConversation() {
		if (imageUri != null) {
			refreshDraft(false);
		}
		draftText = "";
		finish();
	}

	/**
	 * Counts every message of the thread and sizes the page from it: 90 messages give a page of
	 * 60, and 40 messages give the minimum page of 50.
	 */
	final void countMessages() {
		Cursor cursor = contentResolver.query(Uri.withAppendedPath(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, "" + threadId),
				new String[] {"_id"}, null, null, null);
		if (cursor != null) {
			messageCount = cursor.getCount();
			cursor.close();
		}
		if (messageCount > 50) {
			pageSize = messageCount * 2 / 3;
		}
		else {
			pageSize = 50;
		}
	}

	/**
	 * Queries the newest pageSize messages in ascending date order. The first call counts messages
	 * and sizes the page like countMessages; later calls keep pageSize, which a load-more click
	 * has already increased by 50. A query still queued under 4096 is cancelled first, so only the
	 * latest request updates the list.
	 */
	final void loadMoreMessages() {
		if (firstLoad) {
			firstLoad = false;
			if (messageCount == 0) {
				Cursor cursor = contentResolver.query(Uri.withAppendedPath(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, "" + threadId),
						new String[] {"_id"}, null, null, null);
				if (cursor != null) {
					messageCount = cursor.getCount();
					cursor.close();
				}
			}
			if (messageCount > 50) {
				pageSize = messageCount * 2 / 3;
			}
			else {
				pageSize = 50;
			}
		}
		if (adapter != null) {
			adapter.setHideEmpty(true);
			prefs.getInt("style", 2);
			int themeStyle = AppUtils.resolveThemeStyle(getApplicationContext());
			adapter.setTheme(themeStyle);
		}
		if (queryHandler != null) {
			queryHandler.cancelOperation(4096);
			// With 120 messages and a page of 80, the offset is 40 and rows 40 to 119 are loaded;
			// a page at least as large as the count gives offset 0.
			int offset = messageCount - pageSize;
			int startPos = offset < 0 ? 0 : offset;
			String sortOrder = "normalized_date ASC LIMIT " + pageSize + " OFFSET " + startPos;
			// Only the projection with the locked column is used above layoutMode 4, which is why
			// column 20 is read only under that condition elsewhere.
			if (layoutMode <= 4) {
				queryHandler.startQuery(4096, null, Uri.withAppendedPath(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, "" + threadId),
						projection, null, null, sortOrder);
			}
			else {
				queryHandler.startQuery(4096, null, Uri.withAppendedPath(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, "" + threadId),
						projectionWithLocked, null, null, sortOrder);
			}
		}
	}

	/**
	 * Starts a fresh attachment list for sending, with any draft text copied into the first
	 * slide's text part, and a new send URI. If building the URI throws HttpException the activity
	 * finishes. A type of -1 saves the attachments; any other type becomes the primary attachment.
	 */
	private void initAttachments() {
		int attachPrimary = 0;
		state = 1;
		pendingText = null;
		try {
			attachments = AttachmentList.createNew(this);
			if (draftText != null) {
				attachments.get(0).getTextPart().setText(draftText);
			}
			imageUri = buildSendUri();
		}
		catch (HttpException e) {
			finish();
			return;
		}
		int count = MessageBodyFormatter.getAttachmentType(attachments);
		if (count == -1) {
			MessageBodyFormatter.saveAttachments(this, attachments);
		}
		else {
			attachPrimary = count;
		}
		attachmentManager.setAttachments(attachments, attachPrimary);
	}

	/**
	 * Clears input and attachments after a send. The text watcher is removed while the text is
	 * cleared and added back afterwards, so emptying the field does not run onTextChanging and
	 * touch draft or voice state. In landscape the keyboard is hidden afterwards.
	 */
	private void resetInput() {
		if (attachmentManager != null) {
			attachmentManager.clear();
		}
		pendingText = null;
		audioUrl = null;
		audioPath = null;
		if (inputEditText != null) {
			inputEditText.requestFocus();
			if (inputEditText != null && textWatcher != null) {
				inputEditText.removeTextChangedListener(textWatcher);
			}
			// Keeps only the lowest bit of the attachment flags: the sent attachments are gone.
			attachmentFlag &= 1;
			if (inputEditText != null) {
				TextKeyListener.clear(inputEditText.getText());
			}
			attachments = null;
			imageUri = null;
			draftText = null;
			if (!hasAttachments()) {
				refreshDraft(false);
			}
			else {
				initAttachments();
			}
			updateAttachmentView(0);
			refreshSendButton();
			if (inputEditText != null && textWatcher != null) {
				inputEditText.addTextChangedListener(textWatcher);
			}
			if (landscape && inputEditText != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Watches the thread URI and its descendants; ThreadObserver reloads the list on changes.
	 */
	private void registerContentObserver2() {
		observer = new ThreadObserver(new Handler());
		getContentResolver().registerContentObserver(Uri.withAppendedPath(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI,
				"" + threadId), true, observer);
	}

	/**
	 * One step of the group delete chain. It drops the position just deleted, starts a delete for
	 * the next queued row on the table matching its class, and returns; onDeleteComplete calls
	 * back here. When the queue is empty, or the next row cannot be read, it sends 24595 or,
	 * without a handler, dismisses the progress dialog.
	 */
	final void deleteNextMessage() {
		if (deletingIndex != -1 && selectedPositions != null) {
			selectedPositions.remove(Integer.valueOf(deletingIndex));
		}
		if (selectedPositions != null && selectedPositions.size() > 0 && adapter != null) {
			int position = selectedPositions.get(0).intValue();
			Cursor cursor = adapter.getCursor();
			if (cursor.moveToPosition(position)) {
				deletedMessageId = cursor.getLong(1);
				String className = cursor.getString(0);
				Uri uri;
				if (MessageItem.isMmsType(className)) {
					uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, deletedMessageId);
				}
				else if (MessageItem.isWpmType(className)) {
					uri = ContentUris.withAppendedId(UnreadMessages.WPM_CONTENT_URI, deletedMessageId);
				}
				else {
					uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, deletedMessageId);
				}
				if (uri != null) {
					deletingIndex = position;
					queryHandler.startDelete(deleteMessageToken, null, uri, null, null);
					return;
				}
			}
		}
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(24595);
		}
		else if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Bulk-deletes the selected rows with a single "_id in (...)" selection, for example ids 5 and
	 * 9 give "_id in (5,9)". It is entered with deleteMode 1, and onDeleteComplete re-enters it
	 * with 2 and then 4, so three deletes are run in turn. Mode 2 goes directly to mode 4 when
	 * none of the selected rows is a folder message.
	 */
	private void deleteSelectedMessages() {
		if (adapter != null) {
			ArrayList<Integer> selectedArray = adapter.getSelectedPositions();
			if (selectedArray != null) {
				int count = selectedArray.size();
				Cursor cursor = adapter.getCursor();
				if (cursor != null && count > 0) {
					if (deleteIdsBuilder == null) {
						deleteIdsBuilder = new StringBuilder(128);
					}
					else {
						deleteIdsBuilder.delete(0, deleteIdsBuilder.length());
					}
					deleteIdsBuilder.append("_id in (");
					int folderCount = 0;
					for (int i = 0; i < count; i++) {
						// locked messages are kept unless the user chose to delete them too
						if (cursor.moveToPosition(selectedArray.get(i).intValue())
								&& (skipLocked || 1 != cursor.getInt(20))) {
							long id = cursor.getLong(1);
							String className = cursor.getString(0);
							// In the first pass, SMS ids are also collected so onDeleteComplete
							// can remove their stored parts and files.
							if (MessageItem.isSmsType(className) && 1 == deleteMode) {
								if (deletedIds == null) {
									deletedIds = new ArrayList<>(32);
								}
								deletedIds.add(Long.valueOf(id));
								deleteIdsBuilder.append(id);
								deleteIdsBuilder.append(',');
							}
							else {
								folderCount = MessageItem.isWpmType(className) ? folderCount + 1 : folderCount;
								deleteIdsBuilder.append(id);
								deleteIdsBuilder.append(',');
							}
						}
					}
					// Drops the trailing comma, so "_id in (5,9," becomes "_id in (5,9" before the
					// closing parenthesis.
					if (deleteIdsBuilder.charAt(deleteIdsBuilder.length() - 1) == ',') {
						deleteIdsBuilder.deleteCharAt(deleteIdsBuilder.length() - 1);
					}
					deleteIdsBuilder.append(')');
					if (4 == deleteMode) {
						queryHandler.startDelete(4102, null, Telephony.Mms.CONTENT_URI,
								deleteIdsBuilder.toString(), null);
						return;
					}
					if (2 == deleteMode) {
						if (folderCount > 0) {
							queryHandler.startDelete(4102, null, UnreadMessages.WPM_CONTENT_URI,
									deleteIdsBuilder.toString(), null);
							return;
						}
						deleteMode = 4;
						deleteSelectedMessages();
						return;
					}
					queryHandler.startDelete(4102, null, Telephony.Sms.CONTENT_URI,
							deleteIdsBuilder.toString(), null);
					return;
				}
			}
		}
		// Nothing was selected: only the message is sent and no delete starts.
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(24593);
		}
	}

	/**
	 * First half of marking the thread read: asynchronously queries the ids of unread messages;
	 * onQueryComplete issues the update. updating stays true until the update completes or no
	 * unread rows are found.
	 */
	private void markThreadRead() {
		if (queryHandler != null && threadId > 0L) {
			updating = true;
			threadUri = ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId);
			queryHandler.startQuery(updateReadCountToken, 0, threadUri,
					new String[] {"_id"}, "read=0", null, null);
		}
	}

	/**
	 * Marks every message of the thread read in one asynchronous update; onDestroy calls it.
	 */
	private void markMessagesRead() {
		if (queryHandler != null && threadId > 0L) {
			updating = true;
			threadUri = ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, threadId);
			ContentValues values = new ContentValues(1);
			values.put("read", Integer.valueOf(1));
			queryHandler.startUpdate(4103, null, threadUri, values, null, null);
		}
	}

	/**
	 * With contactIds [0, 7, 0] this returns 1, and countUnknownContacts returns 2.
	 */
	private int countKnownContacts() {
		int count = 0;
		int len = contactIds.length;
		for (int i = 0; i < len; i++) {
			if (contactIds[i].longValue() != 0L) {
				count++;
			}
		}
		return count;
	}

	private int countUnknownContacts() {
		int count = 0;
		int len = contactIds.length;
		for (int i = 0; i < len; i++) {
			if (contactIds[i].longValue() == 0L) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Builds the header name. For a group, each recipient's contact name, or its address when it
	 * has none, is joined with spaces: addresses "111 222" where only 111 has the contact name N
	 * give "N 222". A single recipient shows its contact name, or the address.
	 */
	private void buildDisplayName() {
		ContactCache2 cache = ContactCache2.getInstance(getApplicationContext());
		if (!singleRecipient) {
			addresses = address.split(" ");
			int count = addresses.length;
			if (contactNames == null) {
				contactNames = new String[count];
			}
			if (contactIds == null) {
				contactIds = new Long[count];
			}
			StringBuilder buf = new StringBuilder(128);
			for (int i = 0; i < count; i++) {
				String name = null;
				contactIds[i] = 0L;
				ContactInfo2 contact = cache.fetchContact(addresses[i]);
				if (contact != null) {
					name = contact.name;
					if (name != null) {
						contactIds[i] = contact.personId;
					}
					else {
						contactIds[i] = 0L;
					}
				}
				if (name == null || name.trim().length() == 0) {
					name = addresses[i];
				}
				buf.append(name);
				contactNames[i] = name;
				if (i != count - 1) {
					buf.append(" ");
				}
			}
			displayName = buf.toString();
		}
		else {
			ContactInfo2 contact = cache.fetchContact(address);
			if (contact != null) {
				displayName = contact.name;
			}
			if (displayName == null || displayName.trim().length() == 0) {
				displayName = address;
			}
		}
	}

	/**
	 * Shows a cancellable progress dialog. The Back-key listener is attached only when asked and
	 * when the conversation is a group or group display is on.
	 */
	final void showProgressDialog(int resId, boolean listenBackKey) {
		progressDialog = ProgressDialog.show(context, "", getString(resId));
		progressDialog.setCancelable(true);
		if (listenBackKey && (!singleRecipient || singleRecipient && groupSms)) {
			progressDialog.setOnKeyListener(this);
		}
	}

	/**
	 * Lets the user choose which recipient without a contact to add or edit. It relies on
	 * unknownCount, which onCreateContextMenu computes in the same branch that offers the items
	 * leading here; when every recipient is unknown, the address array itself is used.
	 */
	private void showRecipientPicker(boolean edit) {
		int index = 0;
		if (pickerNames == null) {
			if (unknownCount == contactIds.length) {
				pickerNames = addresses;
			}
			else {
				pickerNames = new String[unknownCount];
				int len = contactIds.length;
				for (int i = 0; i < len; i++) {
					if (0L == contactIds[i].longValue()) {
						pickerNames[index] = addresses[i];
						index++;
					}
				}
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ChoiceListener listener = new ChoiceListener(this, edit);
		builder.setTitle(2131361872);
		builder.setCancelable(true);
		builder.setItems(pickerNames, listener);
		builder.setNegativeButton(android.R.string.cancel, new DismissClickListener(this));
		builder.show();
	}

	/**
	 * Looks for a voice link in text. When the message's stored part gives a non-empty path, state
	 * becomes 1 with audioUrl and audioPath set; otherwise audioUrl is cleared and state stays 0.
	 */
	private void loadAudioDraft(String text) {
		state = 0;
		audioUrl = AppUtils.extractVmUrl(text);
		if (audioUrl != null && audioUrl.length() > 0) {
			long id = messageId;
			Cursor cursor = MmsPartHelper.queryPartsByMessage(this, threadId, id);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						audioPath = cursor.getString(1);
						if (audioPath != null && audioPath.length() > 0) {
							state = 1;
							return;
						}
					}
				}
				finally {
					cursor.close();
				}
			}
			audioUrl = null;
		}
	}

	/**
	 * Applies mode to the views: mode 0 shows the input row and call button and clears any
	 * selection; modes 2 and 5 reset select-all and show the bottom bar. The load-more header is
	 * hidden while the adapter hides empty rows or everything is loaded. With showKeyboard, a
	 * pending draft is put back into the input with the cursor at its end.
	 */
	void updateMode(boolean showKeyboard) {
		switch (mode) {
			case 0:
				bottomBar.setVisibility(View.GONE);
				attachmentContainer.setVisibility(View.VISIBLE);
				actionButton.setBackgroundDrawable(callDrawable);
				if (adapter != null && adapter.isHideEmpty()) {
					loadMoreView.setVisibility(View.GONE);
				}
				else if (hideLoadMore) {
					loadMoreView.setVisibility(View.GONE);
				}
				else {
					loadMoreView.setVisibility(View.VISIBLE);
				}
				if (adapter != null) {
					adapter.clearSelection();
				}
				break;
			case 2:
			case 5:
				updateBottomBarTitle(0);
				allChecked = false;
				attachmentContainer.setVisibility(View.GONE);
				bottomBar.setVisibility(View.VISIBLE);
				actionButton.setBackgroundDrawable(checkedBackground);
				loadMoreView.setVisibility(View.GONE);
				break;
			default:
				break;
		}
		if (adapter != null) {
			adapter.updateMode(mode, checkedDrawable, checkedBackground);
		}
		if (showKeyboard && draftText != null && draftText.length() > 0) {
			inputEditText.setText(draftText);
			inputEditText.setSelection(draftText.length());
			inputEditText.requestFocus();
		}
	}

	/**
	 * Case-insensitive lookup in contactNames; -1 when no name matches.
	 */
	int IndexOf(String name) {
		int len = contactNames.length;
		for (int i = 0; i < len; i++) {
			if (contactNames[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads colours and drawables for the style preference: 0, 1 and 2 use built-in resources,
	 * while 3 reads them from an installed theme package. When that package is missing, the
	 * preference is reset to "2" and execution falls through to the style 2 case. updateMode runs
	 * last, so the action button and adapter pick up the new drawables.
	 */
	private void applyTheme(boolean show) {
		DrawableCache drawableAdapter = DrawableCache.getInstance();
		int themeStyle = prefs.getInt("style", 2);
		Resources res = getResources();
		switch (themeStyle) {
			case 0:
				loadMoreView.setTextColor(res.getColor(2131230723));
				topBar.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837599));
				nameView.setTextColor(res.getColor(2131230729));
				numberView.setTextColor(res.getColor(2131230730));
				callDrawable = drawableAdapter.getDrawable(this, 2130837612);
				listContainer.setBackgroundResource(2130837565);
				listContainer.setBackgroundImage(drawableAdapter.getDrawable(this, 2130837568));
				attachmentContainer.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837546));
				inputEditText.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837699));
				sendButton.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837629));
				sendButton.setTextColor(res.getColor(2131230744));
				bottomBar.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837546));
				bottomBar.setOkBackgroundResource(2130837571);
				bottomBar.setCancelBackground(drawableAdapter.getDrawable(this, 2130837571));
				checkedDrawable = drawableAdapter.getDrawable(this, 2130837635);
				checkedBackground = drawableAdapter.getDrawable(this, 2130837651);
				bottomTextColor = res.getColor(2131230746);
				break;
			case 1:
				loadMoreView.setTextColor(res.getColor(2131230750));
				topBar.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837600));
				nameView.setTextColor(res.getColor(2131230765));
				numberView.setTextColor(res.getColor(2131230766));
				callDrawable = drawableAdapter.getDrawable(this, 2130837613);
				listContainer.setBackgroundResource(2130837566);
				listContainer.setBackgroundImage(drawableAdapter.getDrawable(this, 2130837569));
				attachmentContainer.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837547));
				inputEditText.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837700));
				sendButton.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837630));
				sendButton.setTextColor(res.getColor(2131230770));
				bottomBar.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837547));
				bottomBar.setOkBackgroundResource(2130837572);
				bottomBar.setCancelBackground(drawableAdapter.getDrawable(this, 2130837572));
				checkedDrawable = drawableAdapter.getDrawable(this, 2130837636);
				checkedBackground = drawableAdapter.getDrawable(this, 2130837652);
				bottomTextColor = res.getColor(2131230772);
				break;
			case 3:
				{
					String packageName = PreferenceStore.getInstance(context).getString("theme_package_name");
					if (AppUtils.isPackageInstalled(this, packageName)) {
						ThemeManager themeManager = ThemeManager.getInstance(context);
						themeManager.loadThemePackage(packageName);
						loadMoreView.setTextColor(themeManager.getColor("sms_list_default"));
						topBar.setBackgroundDrawable(themeManager.getDrawable("bg_top"));
						nameView.setTextColor(themeManager.getColor("conversation_name"));
						numberView.setTextColor(themeManager.getColor("conversation_number"));
						callDrawable = themeManager.getDrawable("button_call");
						listContainer.setBackgroundDrawable(themeManager.getDrawable("bg_main"));
						listContainer.setBackgroundImage(themeManager.getTailDrawable("bg_main_tail"));
						attachmentContainer.setBackgroundDrawable(themeManager.getDrawable("bg_bottom"));
						inputEditText.setBackgroundDrawable(themeManager.getDrawable("input"));
						sendButton.setBackgroundDrawable(themeManager.getDrawable("button_send"));
						sendButton.setTextColor(themeManager.getColor("button_send"));
						bottomBar.setBackgroundDrawable(themeManager.getDrawable("bg_bottom"));
						bottomBar.setOkBackground(themeManager.getDrawable("bg_ok_contact"));
						bottomBar.setCancelBackground(themeManager.getDrawable("bg_ok_contact"));
						checkedDrawable = themeManager.getDrawable("contact_checked");
						checkedBackground = themeManager.getDrawable("contact_uncheck");
						bottomTextColor = themeManager.getColor("bg_button_contact");
						break;
					}
					// the theme package is gone: fall back to the default style
					PreferenceStore store = PreferenceStore.getInstance(this);
					store.putString("style", "2");
					store.save();
				}
			case 2:
				loadMoreView.setTextColor(res.getColor(2131230780));
				topBar.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837598));
				nameView.setTextColor(res.getColor(2131230786));
				numberView.setTextColor(res.getColor(2131230787));
				callDrawable = drawableAdapter.getDrawable(this, 2130837611);
				listContainer.setBackgroundResource(2130837564);
				listContainer.setBackgroundImage(drawableAdapter.getDrawable(this, 2130837567));
				attachmentContainer.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837545));
				inputEditText.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837695));
				sendButton.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837628));
				sendButton.setTextColor(res.getColor(2131230801));
				bottomBar.setBackgroundDrawable(drawableAdapter.getDrawable(this, 2130837545));
				bottomBar.setOkBackgroundResource(2130837570);
				bottomBar.setCancelBackground(drawableAdapter.getDrawable(this, 2130837570));
				checkedDrawable = drawableAdapter.getDrawable(this, 2130837634);
				checkedBackground = drawableAdapter.getDrawable(this, 2130837650);
				bottomTextColor = res.getColor(2131230803);
				break;
			default:
				break;
		}
		bottomBar.setOkTextColor(0xFF888888);
		bottomBar.setCancelTextColor(bottomTextColor);
		updateMode(show);
	}

	/**
	 * Loads the thread's MMS draft when exactly one exists, or reports true at once when a draft
	 * URI is already held. The draft text is re-decoded with its stored charset unless
	 * DeviceInfo.isLiquid() holds, and becomes empty if decoding fails. Non-empty text is placed
	 * in the input and attachment flag 2 is set.
	 */
	private boolean loadThreadDraft(long thread) {
		boolean found = false;
		if (imageUri != null) {
			found = true;
		}
		else {
			String selection = "thread_id = " + thread;
			Cursor cursor = SafeResolver.querySafely(this, contentResolver,
					Telephony.Mms.Draft.CONTENT_URI, DraftProjection.PROJECTION, selection, null, null);
			if (1 == (cursor != null ? cursor.getCount() : 0)) {
				try {
					if (cursor.moveToFirst()) {
						imageUri = ContentUris.withAppendedId(Telephony.Mms.Draft.CONTENT_URI, cursor.getLong(0));
						pendingText = cursor.getString(1);
						int charset = cursor.getInt(2);
						if (!TextUtils.isEmpty(pendingText) && !DeviceInfo.isLiquid()) {
							try {
								pendingText = new DataBlock(charset, ContactInfo.getBytes(pendingText)).getString();
							}
							catch (Exception e) {
								pendingText = "";
							}
						}
						if (!TextUtils.isEmpty(pendingText)) {
							draftText = pendingText;
							inputEditText.setText(pendingText);
							setAttachmentFlag(2, true);
						}
						return true;
					}
				}
				finally {
					cursor.close();
				}
			}
			else if (cursor != null) {
				cursor.close();
			}
		}
		return found;
	}

	/**
	 * Returns the body of the thread's SMS draft (type 3), or "" when there is none or the thread
	 * id is not positive. The draft rows are deleted after reading, so from then on the draft
	 * exists only in memory until saveDraft writes it again.
	 */
	private String readDraftBody(long thread) {
		String body;
		if (thread <= 0L) {
			body = "";
		}
		else {
			Uri uri = ContentUris.withAppendedId(Telephony.Sms.Conversations.CONTENT_URI, thread);
			Cursor draftCursor = getContentResolver().query(uri, SmsProjection.PROJECTION, "type=3", null, null);
			if (draftCursor != null) {
				try {
					body = draftCursor.moveToFirst() ? draftCursor.getString(1) : "";
				}
				finally {
					draftCursor.close();
				}
			}
			else {
				body = "";
			}
			contentResolver.delete(uri, "type=3", null);
		}
		return body;
	}

	/**
	 * Copies the selected rows into a favourite folder and reports the result in a dialog. MMS
	 * rows, folder messages and SMS with a voice link are skipped. With 5 selected and 3 copied,
	 * the message is formatted with 3 and 2; all copied, all MMS and none copied each have their
	 * own message. The selection list is cleared in every case.
	 */
	private void copySelectedToFavority(long categoryId) {
		int count = -1;
		int mmsCount;
		int savedCount;
		ArrayList<Integer> selectedArray;
		if (adapter != null && (selectedArray = adapter.getSelectedPositions()) != null) {
			count = selectedArray.size();
			Cursor cursor = adapter.getCursor();
			if (cursor != null && count > 0) {
				mmsCount = 0;
				savedCount = 0;
				for (int i = 0; i < count; i++) {
					if (cursor.moveToPosition(selectedArray.get(i).intValue())) {
						String className = cursor.getString(0);
						if (MessageItem.isMmsType(className)) {
							mmsCount++;
						}
						else if (!MessageItem.isWpmType(className)) {
							String mediaUrl = AppUtils.extractVmUrl(cursor.getString(4));
							if (mediaUrl == null || mediaUrl.length() <= 0) {
								savedCount++;
								copyMessageToFavority(cursor, categoryId);
							}
						}
					}
				}
			}
			else {
				mmsCount = 0;
				savedCount = 0;
			}
			selectedArray.clear();
		}
		else {
			mmsCount = 0;
			savedCount = 0;
		}
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(24599);
		}
		if (count > 0) {
			String message = savedCount == count ? getResources().getString(2131361867, Integer.valueOf(count))
					: mmsCount == count ? getResources().getString(2131361868)
					: savedCount == 0 ? getResources().getString(2131361869, Integer.valueOf(count))
					: String.format(getResources().getString(2131361866), Integer.valueOf(savedCount),
							Integer.valueOf(count - savedCount));
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setPositiveButton(2131361962, new ConfirmClickListener(this));
			builder.setTitle(2131361870);
			builder.setMessage(message);
			builder.setCancelable(true);
			builder.show();
		}
	}

	/**
	 * Same as copyMessageToFavority, but reads the message fields captured in onCreateContextMenu
	 * instead of a cursor.
	 */
	private boolean copyToFavority(long categoryId) {
		ContentValues values = new ContentValues(8);
		values.put("msg_id", Long.valueOf(messageId));
		long itemThreadId = -1L;
		if (singleRecipient) {
			values.put("thread_id", Long.valueOf(threadId));
			values.put("address", address);
		}
		else {
			String itemAddr = itemAddress;
			if (groupSms) {
				itemThreadId = Telephony.Threads.getOrCreateThreadId(getApplicationContext(), itemAddr);
				values.put("thread_id", Long.valueOf(itemThreadId));
				values.put("address", itemAddr);
			}
			else {
				values.put("thread_id", Long.valueOf(threadId));
				values.put("address", itemAddr);
			}
		}
		values.put("body", bodyText);
		values.put("favority_id", Long.valueOf(categoryId));
		values.put("date", Long.valueOf(itemDate));
		values.put("type", Integer.valueOf(itemType));
		values.put("status", Integer.valueOf(itemStatus));
		boolean retval = false;
		try {
			getContentResolver().insert(ProviderContracts.FavoriteSmsColumns.CONTENT_URI, values);
			retval = true;
		}
		catch (Exception e) {
		}
		if (retval) {
			if (singleRecipient) {
				FavoriteHelper.saveFavorite(getApplicationContext(), categoryId, threadId, null);
			}
			else if (groupSms) {
				FavoriteHelper.saveFavorite(getApplicationContext(), categoryId, itemThreadId, null);
			}
			else {
				FavoriteHelper.saveFavorite(getApplicationContext(), categoryId, threadId, address);
			}
		}
		return retval;
	}

	ArrayList<Integer> getDateHeaderPositions() {
		return dateHeaderPositions;
	}

	boolean isGroupSms() {
		return groupSms;
	}

	boolean isSingleRecipient() {
		return singleRecipient;
	}

	long getThreadId() {
		return threadId;
	}

	boolean isActive() {
		return active;
	}

	/**
	 * Marks loading as stopped and tells the handler; onQueryComplete calls it when the thread has
	 * no messages.
	 */
	void stopLoading() {
		active = false;
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(24601);
		}
	}

	/**
	 * When attachments exist and the text becomes empty, attachment view 2 is hidden.
	 */
	@Override
	public void onTextEdited(Editable editable) {
		if (hasAttachments() && (editable == null || editable.toString().length() == 0)) {
			setAttachmentVisible(2, false);
		}
	}

	@Override
	public void onTextChanging(CharSequence sequence, int start, int before, int after) {
		// Every change is kept as the draft that saveDraft and sendMessage read.
		draftText = sequence;
		// the voice link was removed from the text, so the voice attachment is dropped
		if (1 == state && audioUrl != null && (draftText != null && draftText.length() > 1
				&& -1 == draftText.toString().indexOf(audioUrl) || draftText != null && draftText.length() == 0)) {
			uiHandler.sendEmptyMessage(24611);
			clearAudioAttachment();
			state = 0;
		}
		if (hasAttachments() && sequence != null && sequence.length() > 0) {
			// With attachments, the latest non-empty text is also kept in pendingText.
			pendingText = sequence.toString();
		}
		refreshSendButton();
	}

	/**
	 * The counter is shown only for plain text.
	 */
	@Override
	public void showCounter(String content) {
		if (hasAttachments()) {
			countView.setVisibility(View.GONE);
		}
		else {
			countView.setText(content);
			countView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds the recipients to the MMS header and returns them. The subject is the first 40
	 * characters of the input, so 55 characters of text give a 40-character subject; the stamp is
	 * in seconds.
	 */
	@Override
	protected String[] buildMessageParams(AttachmentCallback params) {
		String[] recipients;
		if (singleRecipient) {
			recipients = new String[] {address};
		}
		else {
			recipients = address.split(" ");
		}
		DataBlock[] blocks = DataBlock.encodeStrings(recipients);
		if (blocks != null) {
			params.addRecipients(blocks);
		}
		String text;
		if (inputEditText == null) {
			text = "";
		}
		else {
			text = inputEditText.getText().toString();
		}
		String subject = text.length() > 40 ? text.substring(0, 40) : text;
		params.setLabel(new DataBlock(subject));
		params.setStamp(System.currentTimeMillis() / 1000L);
		return recipients;
	}

	/**
	 * Sends the current input. With attachments, the MMS is prepared here and sent by
	 * AttachmentSendTask on a new thread; otherwise the text, plus a voice link when state is 1,
	 * goes to SendMessageTask on a new thread. The strings are copied first because resetInput
	 * clears the fields right after the threads start.
	 */
	@Override
	protected void sendMessage() {
		String audioPathCopy = null;
		if (address != null) {
			String[] recipients = address.split(" ");
			checkAndClearDraft();
			if (hasAttachments()) {
				Uri uri = imageUri;
				ContactInfo persister = mmsHelper;
				AttachmentList slides = attachments;
				AttachmentCallback params = new AttachmentCallback();
				buildMessageParams(params);
				putTextInSlides();
				slides.prepareForSend();
				new Thread(new AttachmentSendTask(this, recipients, uri, persister, slides, params)).start();
			}
			else {
				if (draftText == null) {
					return;
				}
				String body = new String(draftText.toString());
				// If the voice link was edited out of the text, the message is sent as plain text.
				if (1 == state && -1 == body.indexOf(audioUrl)) {
					state = 0;
				}
				String audioUrlCopy;
				if (1 == state) {
					audioUrlCopy = new String(audioUrl);
					audioPathCopy = new String(audioPath);
				}
				else {
					audioUrlCopy = null;
				}
				new Thread(new SendMessageTask(this, recipients, body, audioUrlCopy, audioPathCopy)).start();
			}
			resetInput();
		}
	}

	/**
	 * Starts a direct call; if no activity can handle it, the action button disabled in onClick is
	 * re-enabled.
	 */
	void dialNumber(String number) {
		try {
			startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:" + number)));
		}
		catch (Exception e) {
			actionButton.setEnabled(true);
		}
	}

	/**
	 * Handles a popup menu action: 1 asks to delete the conversation, 13 and 42 enter selection
	 * modes 2 and 5, and the others open settings, image insertion, personal management,
	 * signatures or the favourite folders. The popup is always dismissed afterwards.
	 */
	@Override
	public void onItemClick2(int action) {
		menuAction = action;
		switch (menuAction) {
			case 1:
				showDeleteDialog();
				break;
			case 13:
				mode = 2;
				updateMode(false);
				break;
			case 15:
				{
					Intent settingsIntent = new Intent(this, QSettingsActivity.class);
					settingsIntent.putExtra("cn.com.evteria.walisms.internal", true);
					startActivity(settingsIntent);
					break;
				}
			case 29:
				if (hasAttachments()) {
					Toast.makeText(context, 2131362307, Toast.LENGTH_SHORT).show();
					break;
				}
				insertImageTag();
				break;
			case 30:
				{
					// The normalised recipient numbers are built once and reused on later opens.
					if (numbersList == null) {
						numbersList = new ArrayList<>(8);
						if (singleRecipient) {
							numbersList.add(NumberNormalizer.normalize(address));
						}
						else {
							int len = addresses.length;
							for (int i = 0; i < len; i++) {
								numbersList.add(NumberNormalizer.normalize(addresses[i]));
							}
						}
					}
					Intent intent = new Intent(this, PersonalManageActivity.class);
					intent.putStringArrayListExtra("cn.com.evteria.walisms.numbers", numbersList);
					startActivity(intent);
					break;
				}
			case 31:
				startActivity(new Intent(this, SignatureSettingsActivity.class));
				break;
			case 42:
				mode = 5;
				updateMode(false);
				break;
			case 50:
				startActivity(new Intent(this, FavorityFolderActivity.class));
				break;
			default:
				break;
		}
		popupMenu2.dismiss();
		popupMenu2 = null;
	}

	/**
	 * Updates the header after a contact was added or edited for editingAddress. For a single
	 * recipient the person id is refreshed too; for a group only the matching recipient's name is
	 * replaced and the joined name rebuilt. An empty name leaves the header unchanged.
	 */
	public void updateContactName(String name) {
		if (singleRecipient) {
			ContactInfo2 info = ContactCache2.getInstance(getApplicationContext()).getOrFetch(editingAddress);
			if (info != null) {
				personId = info.personId;
			}
		}
		if (name != null && name.length() > 0) {
			if (singleRecipient) {
				displayName = name;
			}
			else {
				int count = addresses.length;
				int index;
				for (index = 0; index < count && !editingAddress.equalsIgnoreCase(addresses[index]); index++) {
				}
				if (index < count) {
					contactNames[index] = name;
					StringBuilder buf = new StringBuilder(128);
					for (int i = 0; i < count; i++) {
						buf.append(contactNames[i]);
						if (i != count - 1) {
							buf.append(' ');
						}
					}
					displayName = buf.toString();
				}
			}
			nameView.setText(displayName);
		}
	}

	/**
	 * The prompt depends on the mode; any other mode passes null.
	 */
	public void updateBottomBarTitle(int size) {
		String prompt = null;
		if (2 == mode) {
			prompt = getResources().getString(2131361999);
		}
		else if (5 == mode) {
			prompt = getResources().getString(2131362000);
		}
		bottomBar.updateOkLabel(prompt, size, 0xFF888888, bottomTextColor);
	}

	@Override
	protected boolean hasContent() {
		return true;
	}

	@Override
	protected void refreshSendButton() {
		boolean enabled = false;
		if (canSendNow()) {
			enabled = true;
		}
		sendButton.setEnabled(enabled);
		sendButton.setFocusable(enabled);
	}

	/**
	 * When the selected count reaches the number of adapter rows, the action button shows the
	 * checked state.
	 */
	public void onAdapterCountChanged(int count) {
		if (adapter != null) {
			if (count == adapter.getCount()) {
				allChecked = true;
				actionButton.setBackgroundDrawable(checkedDrawable);
			}
			else {
				allChecked = false;
				actionButton.setBackgroundDrawable(checkedBackground);
			}
		}
	}

	/**
	 * Lets the sensor send the current input, only while the sersor_sms preference is on.
	 */
	@Override
	public void onSensorTriggered() {
		if (prefs.getBoolean("sersor_sms", false)) {
			sendMessage();
		}
	}

	void sendHandlerMessage(int what) {
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(what);
		}
	}

	/**
	 * Saving the draft here covers every way the screen closes through finish(), including
	 * exitConversation and a cancelled lock check.
	 */
	@Override
	public void finish() {
		saveDraft();
		super.finish();
	}

	@Override
	public void onAttachmentsReady() {
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(24643);
		}
	}

	@Override
	public void onAudioReady() {
		if (uiHandler != null) {
			uiHandler.sendEmptyMessage(24612);
		}
	}

	/**
	 * Rows per message: a group shown without grouping stores one row per recipient, so 3
	 * recipients give 3; otherwise 1. A selection of 6 rows then counts as 2 messages.
	 */
	public int getGroupSize() {
		return !singleRecipient && (singleRecipient || !groupSms) ? addresses.length : 1;
	}

	/**
	 * Requests 12293 to 12298 go to the base activity. 513 and 529 are the lock screens: success
	 * sets up the conversation, anything else finishes. For the rest, a cancelled result only
	 * resets attachment view 4. 12290 attaches the returned URI, and 12291 attaches a returned
	 * bitmap or, failing that, the returned URI.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		startingActivity = false;
		if (12293 != requestCode && 12294 != requestCode && 12295 != requestCode && 12296 != requestCode
				&& 12297 != requestCode && 12298 != requestCode) {
			if (requestCode != 513 && requestCode != 529) {
				if (countView == null) {
					return;
				}
				if (resultCode != -1) {
					setAttachmentVisible(4, hasAttachmentFile());
					return;
				}
				if (!hasAttachments()) {
					refreshDraft(true);
				}
			}
			switch (requestCode) {
				case 513:
				case 529:
					if (-1 == resultCode) {
						needsInit = true;
						initConversation();
						// After a passed lock check the first page is loaded here; onResume's
						// first branch is then skipped because loaded is already false.
						if (loaded) {
							loaded = false;
							loadMoreMessages();
							applyTheme(true);
						}
						break;
					}
					finish();
					break;
				case 12290:
					backupStatistics.recordAttachment(3);
					if (-1 == resultCode) {
						attachUri(intent.getData());
					}
					break;
				case 12291:
					backupStatistics.recordAttachment(4);
					if (-1 == resultCode) {
						Bitmap photo = (Bitmap) intent.getParcelableExtra("data");
						if (photo == null) {
							if (intent.getData() != null) {
								attachUri(intent.getData());
								return;
							}
							Toast.makeText(this, getFormattedString(2131362061, getAttachmentLabel()),
									Toast.LENGTH_SHORT).show();
							return;
						}
						attachBitmap(photo);
					}
					break;
				default:
					break;
			}
			if (requestCode != 513 && requestCode != 529 && !hasAttachments()) {
				refreshDraft(false);
			}
		}
		else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Dialog clicks, dispatched on pendingAction. For the folder pickers (41 single message, 42
	 * selection), a non-negative which records the chosen folder and -1, the positive button,
	 * copies into it. For 134 the selected rows are deleted.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (pendingAction) {
			case 41:
				if (which >= 0) {
					menuAction2 = which;
					break;
				}
				if (-1 == which) {
					folderCursor.moveToPosition(menuAction2);
					long categoryId = folderCursor.getLong(0);
					boolean success;
					// For a group shown without grouping, every recipient's copy of the message is
					// stored.
					if (!singleRecipient && !groupSms) {
						Cursor cursor = adapter.getCursor();
						int count = contactIds.length;
						success = false;
						for (int i = 0; i < count; i++) {
							if (cursor.moveToPosition(page * count + i)) {
								success = copyMessageToFavority(cursor, categoryId);
							}
						}
					}
					else {
						success = copyToFavority(categoryId);
					}
					if (success) {
						Toast.makeText(this, 2131361842, Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(this, 2131361841, Toast.LENGTH_LONG).show();
					}
					folderCursor.close();
					folderCursor = null;
					pendingAction = -1;
				}
				break;
			case 42:
				if (which >= 0) {
					menuAction2 = which;
					break;
				}
				if (-1 == which) {
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(24598);
					}
					folderCursor.moveToPosition(menuAction2);
					copySelectedToFavority(folderCursor.getLong(0));
					folderCursor.close();
					folderCursor = null;
					pendingAction = -1;
				}
				break;
			case 134:
				if (2 == mode) {
					if (-1 == which) {
						// The checkbox exists only above layoutMode 4; without it locked messages
						// are deleted too.
						if (layoutMode > 4) {
							if (confirmCheckBox.isChecked()) {
								skipLocked = true;
							}
							else {
								skipLocked = false;
							}
						}
						else {
							skipLocked = true;
						}
					}
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(24592);
					}
					if (adapter != null) {
						// Compares selected messages, not rows, with the row count, dividing by
						// getGroupSize.
						if (adapter.getSelectedPositions().size() / getGroupSize() == adapter.getCount()) {
							allSelected = true;
						}
						else {
							allSelected = false;
						}
					}
					deleteMode = 1;
					deleteSelectedMessages();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * View clicks, keyed by the ids assigned in buildLayout and setupHeader.
	 */
	@Override
	public void onClick(View v) {
		pendingAction = v.getId();
		switch (pendingAction) {
			case -10:
				// Load more: 50 older messages are added to the page and the query is run again.
				pageSize += 50;
				loadMoreMessages();
				break;
			case 128:
				sendMessage();
				break;
			case 129:
				showAttachmentMenu();
				break;
			case 134:
				if (2 == mode) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(2131361859);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setCancelable(true);
					builder.setPositiveButton(2131361960, this);
					builder.setNegativeButton(2131361961, null);
					// Rows are divided by getGroupSize, so the prompt counts messages rather than
					// per-recipient copies.
					int messageSize = adapter != null ? adapter.getSelectedPositions().size() / getGroupSize() : 0;
					String prompt = String.format(getString(2131361860), Integer.valueOf(messageSize));
					if (layoutMode > 4) {
						confirmCheckBox = new CheckBox(context);
						builder.setView(BaseActivity.createCheckBoxRow(context, prompt, confirmCheckBox,
								getResources().getString(2131362214)));
					}
					else {
						builder.setMessage(prompt);
					}
					builder.show();
					break;
				}
				if (5 == mode) {
					// The dialog handler reads 42 to copy the whole selection into the chosen
					// folder.
					pendingAction = 42;
					ContentResolver folderResolver = getContentResolver();
					if (folderProjection == null) {
						folderProjection = new String[] {"_id", "folder_name"};
					}
					folderCursor = folderResolver.query(ProviderContracts.FavoriteFolderColumns.CONTENT_URI,
							folderProjection, null, null, null);
					if (folderCursor != null) {
						String[] items = new String[folderCursor.getCount()];
						int i = 0;
						while (folderCursor.moveToNext()) {
							items[i] = folderCursor.getString(1);
							i++;
						}
						menuAction2 = 0;
						AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(2131361840);
						builder.setCancelable(true);
						builder.setSingleChoiceItems(items, menuAction2, this);
						builder.setPositiveButton(2131361962, this);
						builder.setOnCancelListener(new ConversationCancelListener(this));
						builder.show();
					}
				}
				break;
			case 135:
				mode = 0;
				updateMode(false);
				break;
			case 136:
				if (mode == 0) {
					// The button stays disabled until the call path or onResume enables it again,
					// so repeated taps do not start several calls.
					actionButton.setEnabled(false);
					callRecipient();
					break;
				}
				// Toggles select-all, updating button drawable, bottom bar count and adapter
				// together.
				if (allChecked) {
					allChecked = false;
					actionButton.setBackgroundDrawable(checkedBackground);
					updateBottomBarTitle(0);
				}
				else {
					allChecked = true;
					actionButton.setBackgroundDrawable(checkedDrawable);
					if (adapter != null) {
						updateBottomBarTitle(adapter.getCount());
					}
				}
				if (adapter != null) {
					adapter.setAllSelected(allChecked);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	/**
	 * Runs the context-menu action for the message captured in onCreateContextMenu: forward, copy,
	 * view, add or edit contact, delete, resend, favourite, report, share, or lock and unlock. Add
	 * and edit set pendingContactUpdate so onResume refreshes the header.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		pendingAction = item.getItemId();
		switch (pendingAction) {
			case 33:
				{
					Intent intent = new Intent(this, ComposeMessageActivity.class);
					intent.putExtra("cn.com.evteria.walisms.forward", true);
					// An MMS is forwarded by persisting a copy as a draft whose subject is the
					// forward prefix plus the message text; the compose screen gets its URI.
					if (isMms) {
						intent.putExtra("exit_on_sent", true);
						intent.putExtra("forwarded_message", true);
						AttachmentCallback params = new AttachmentCallback();
						String subject = getString(2131362091);
						if (messageTag.text != null) {
							subject = subject + messageTag.text;
						}
						params.setLabel(new DataBlock(subject));
						params.setTarget(messageTag.attachments.acquire());
						Uri uri;
						try {
							uri = mmsHelper.persist(params, Telephony.Mms.Draft.CONTENT_URI);
						}
						catch (HttpException e) {
							Toast.makeText(this, 2131362090, Toast.LENGTH_SHORT).show();
							return true;
						}
						intent.putExtra("msg_uri", uri);
						intent.putExtra("subject", subject);
						intent.putExtra("cn.com.evteria.walisms.internal", true);
					}
					else {
						// An SMS with a voice link forwards the link and its local path along with
						// the body.
						loadAudioDraft(bodyText);
						if (audioUrl != null) {
							intent.putExtra("cn.com.evteria.walisms.ComposeMessageActivity.forward_audio_sms_url", audioUrl);
							intent.putExtra("cn.com.evteria.walisms.ComposeMessageActivity.forward_audio_sms_path", audioPath);
						}
						intent.putExtra("cn.com.evteria.walisms.sms_body", bodyText);
					}
					startActivity(intent);
					break;
				}
			case 34:
				((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(bodyText);
				break;
			case 35:
				// In a group shown without grouping, the user first picks which known contact to
				// open.
				if (!groupSms && !singleRecipient) {
					if (pickerNamesWithContact == null) {
						if (knownCount == contactIds.length) {
							pickerNamesWithContact = contactNames;
						}
						else {
							pickerNamesWithContact = new String[knownCount];
							int len = contactIds.length;
							int index = 0;
							for (int i = 0; i < len; i++) {
								if (contactIds[i].longValue() != 0L) {
									pickerNamesWithContact[index] = contactNames[i];
									index++;
								}
							}
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					ItemSelectListener listener = new ItemSelectListener(this);
					builder.setTitle(2131361871);
					builder.setCancelable(true);
					builder.setItems(pickerNamesWithContact, listener);
					builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
					builder.show();
					break;
				}
				ContactUtils.openContact(this, contactPersonId);
				break;
			case 36:
				if (singleRecipient) {
					editingAddress = address;
					ContactUtils.addOrEditContact(this, address);
				}
				else if (groupSms) {
					editingAddress = itemAddress;
					ContactUtils.addOrEditContact(this, editingAddress);
				}
				else {
					showRecipientPicker(true);
				}
				pendingContactUpdate = true;
				break;
			case 37:
				if (singleRecipient) {
					editingAddress = address;
					ContactUtils.insertContact(this, address);
				}
				else if (groupSms) {
					editingAddress = itemAddress;
					ContactUtils.insertContact(this, editingAddress);
				}
				else {
					showRecipientPicker(false);
				}
				pendingContactUpdate = true;
				break;
			case 38:
				{
					boolean canLock;
					// Lock-aware wording is used only above layoutMode 4 and when the message is
					// locked.
					if (layoutMode > 4) {
						if (1 == lockState) {
							canLock = true;
						}
						else {
							canLock = false;
						}
					}
					else {
						canLock = false;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setCancelable(true);
					if (canLock) {
						builder.setTitle(2131362215);
					}
					else {
						builder.setTitle(2131361953);
					}
					builder.setPositiveButton(canLock ? 2131362218 : 2131361960, new DeleteConfirmListener(this));
					builder.setNegativeButton(2131361961, null);
					if (canLock) {
						builder.setMessage(2131362216);
					}
					else {
						builder.setMessage(2131361956);
					}
					builder.show();
					break;
				}
			case 39:
				showDeleteDialog();
				break;
			case 40:
				{
					loadAudioDraft(bodyText);
					String audioUrl2;
					String audioPath2;
					if (1 == state) {
						audioUrl2 = new String(audioUrl);
						audioPath2 = new String(audioPath);
					}
					else {
						audioPath2 = null;
						audioUrl2 = null;
					}
					// Resend goes to every recipient in a group shown without grouping, otherwise
					// to the row's own address; a failed original is deleted afterwards when
					// deleteAfterSend is set.
					if (!singleRecipient && (singleRecipient || !groupSms)) {
						sendSmsMessage(address.split(" "), bodyText, audioUrl2, audioPath2, true);
					}
					else {
						sendSmsMessage(new String[] {itemAddress}, bodyText, audioUrl2, audioPath2, true);
					}
					if (deleteAfterSend) {
						deleteMessages();
					}
					break;
				}
			case 41:
				{
					pendingAction = 41;
					ContentResolver folderResolver = getContentResolver();
					if (folderProjection == null) {
						folderProjection = new String[] {"_id", "folder_name"};
					}
					folderCursor = folderResolver.query(ProviderContracts.FavoriteFolderColumns.CONTENT_URI,
							folderProjection, null, null, null);
					if (folderCursor != null) {
						String[] items = new String[folderCursor.getCount()];
						int i = 0;
						while (folderCursor.moveToNext()) {
							items[i] = folderCursor.getString(1);
							i++;
						}
						menuAction2 = 0;
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(2131361840);
						dialogBuilder.setCancelable(true);
						dialogBuilder.setSingleChoiceItems(items, menuAction2, this);
						dialogBuilder.setPositiveButton(2131361962, this);
						dialogBuilder.setOnCancelListener(new DialogCancelListener(this));
						dialogBuilder.show();
					}
					break;
				}
			case 43:
				{
					int prompt = MessageBodyFormatter.isFavorited(this, messageId) ? 2131362088 : 2131362089;
					Toast.makeText(context, prompt, Toast.LENGTH_SHORT).show();
					break;
				}
			case 44:
				{
					Intent intent = new Intent(this, ComposeMessageActivity.class);
					intent.putExtra("exit_on_sent", true);
					intent.putExtra("address", "12321");
					StringBuilder builder = new StringBuilder();
					String number = singleRecipient ? address : itemAddress;
					PhoneNumber record = new PhoneNumber();
					record.setNumber(number);
					// The body sent to the fixed address is the number as PhoneNumber returns it,
					// then '*', then the text: number 555 and text "hi" give "555*hi".
					intent.putExtra("sms_body", builder.append(record.getNumber()).append('*').append(bodyText).toString());
					startActivity(intent);
					break;
				}
			case 45:
				{
					Intent intent = new Intent(this, QQWeiboProxy.class);
					// With one retrievable attachment, its first text (or the message text when
					// that is blank) and its thumbnail are shared; otherwise only the body.
					if (shareWithAttachment) {
						AttachmentList tag = messageTag.attachments;
						String text = MessageItem.getFirstText(tag);
						intent.putExtra("cn.com.evteria.weibo.share_text",
								text == null || text.trim().length() <= 0 ? messageTag.text : text);
						intent.putExtra("cn.com.evteria.weibo.share_image", MessageItem.getThumbnail(tag));
					}
					else {
						intent.putExtra("cn.com.evteria.weibo.share_text", bodyText);
					}
					startActivity(intent);
					break;
				}
			case 47:
			case 48:
				{
					Uri uri = isMms ? ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId)
							: isFolderMessage ? ContentUris.withAppendedId(UnreadMessages.WPM_CONTENT_URI, messageId)
							: ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, messageId);
					ContentValues values = new ContentValues();
					// 47 locks and 48 unlocks the row on the table matching the message's type.
					if (48 == pendingAction) {
						values.put("locked", Integer.valueOf(0));
					}
					else {
						values.put("locked", Integer.valueOf(1));
					}
					contentResolver.update(uri, values, null, null);
					break;
				}
			case 72:
				{
					Intent intent = new Intent(this, SinaWeiboProxy.class);
					if (shareWithAttachment) {
						AttachmentList tag = messageTag.attachments;
						String text = MessageItem.getFirstText(tag);
						intent.putExtra("cn.com.evteria.weibo.share_text",
								text == null || text.trim().length() <= 0 ? messageTag.text : text);
						intent.putExtra("cn.com.evteria.weibo.share_image", MessageItem.getThumbnail(tag));
					}
					else {
						intent.putExtra("cn.com.evteria.weibo.share_text", bodyText);
					}
					startActivity(intent);
					break;
				}
			default:
				break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Entry point. A share intent is forwarded to the compose screen and this one finishes.
	 * Otherwise, an external launch or a missing address counts as a first launch, which may
	 * require the password (513) or pattern (529) screen before initConversation runs; internal
	 * launches set up directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (handleShareIntent(intent)) {
			Intent composeIntent = new Intent(this, ComposeMessageActivity.class);
			composeIntent.putExtra("sms_body", draftText);
			composeIntent.putExtra("address", address);
			startActivity(composeIntent);
			draftText = null;
			finish();
		}
		else {
			messageCount = intent.getIntExtra("cn.com.evteria.walisms.count", 0);
			mode = intent.getIntExtra("cn.com.evteria.walisms.mode", 0);
			if (address == null) {
				address = intent.getStringExtra("cn.com.evteria.walisms.phone_number");
			}
			if (address == null) {
				firstLaunch = true;
			}
			// Other apps reach this screen only through its alias, so the internal flag counts
			// only when the screen was started under its own name.
			if (!intent.getBooleanExtra("cn.com.evteria.walisms.internal", false)
					|| !getClass().getName().equals(getComponentName().getClassName())) {
				firstLaunch = true;
			}
			// A missing version preference means first run: the default favourite folder is
			// created once and the version stored.
			if (prefs.getString("version") == null) {
				AppUtils.insertDefaultFolder(context);
				prefs.putString("version", "150");
				prefs.save();
			}
			if (firstLaunch) {
				AppUtils.clearAppReleaseListener(getApplicationContext());
				switch (prefs.getInt("secure_mode", 0)) {
					case 0:
						needsInit = true;
						initConversation();
						break;
					case 1:
						startActivityForResult(new Intent(context, ConfirmLockPassword.class), 513);
						break;
					case 2:
						startActivityForResult(new Intent(context, ConfirmLockPattern.class), 529);
						break;
					default:
						break;
				}
			}
			else {
				needsInit = true;
				initConversation();
			}
		}
	}

	/**
	 * Captures the pressed message into fields that onContextItemSelected and the dialog handler
	 * read, then builds the menu. Items are added only when the menu is still empty. The items
	 * offered depend on SMS or MMS, direction, links, whether the contact is known, the group
	 * display setting and locking support.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		if (info != null) {
			AdapterView.AdapterContextMenuInfo contextMenuInfo;
			try {
				contextMenuInfo = (AdapterView.AdapterContextMenuInfo) info;
			}
			catch (ClassCastException e) {
				return;
			}
			ConversationAdapter.ViewHolder holder = (ConversationAdapter.ViewHolder) contextMenuInfo.targetView.getTag();
			if (holder == null) {
				return;
			}
			messageTag = (ConversationAdapter.MessageTag) holder.messageView.getTag();
		}
		else {
			messageTag = (ConversationAdapter.MessageTag) view.getTag();
		}
		if (messageTag != null) {
			Cursor cursor = messageTag.cursor;
			if (cursor != null && !cursor.isClosed()) {
				page = messageTag.position;
				if (menu.size() <= 0) {
					isFolderMessage = messageTag.isWpm;
					deleteAfterSend = messageTag.failed;
					if (isFolderMessage) {
						bodyText = messageTag.text;
					}
					else {
						bodyText = cursor.getString(4);
					}
					messageId = cursor.getLong(1);
					itemClass = cursor.getString(0);
					messageId = cursor.getLong(1);
					itemAddress = cursor.getString(3);
					itemDate = cursor.getLong(5);
					itemType = cursor.getInt(7);
					itemStatus = cursor.getInt(8);
					menu.setHeaderTitle(2131361913);
					isMms = true;
					int attachmentCount;
					// Forward, delete and the others are offered for SMS; for a retrievable MMS,
					// forward appears only when its attachment type is 1.
					if (!MessageItem.isMmsType(itemClass)) {
						isMms = false;
						menu.add(0, 33, 0, 2131361903);
						menu.add(0, 38, 0, 2131361906);
						menu.add(0, 39, 0, 2131361890);
						if (messageTag.outgoing) {
							menu.add(0, 40, 0, 2131361904);
						}
						if (!messageTag.hasLinks) {
							menu.add(0, 34, 0, 2131361905);
						}
						attachmentCount = -1;
					}
					else if (messageTag.retrievable) {
						attachmentCount = MessageBodyFormatter.getAttachmentType(messageTag.attachments);
						if (1 == attachmentCount) {
							menu.add(0, 33, 0, 2131361903);
						}
						menu.add(0, 38, 0, 2131361906);
						menu.add(0, 39, 0, 2131361890);
					}
					else {
						menu.add(0, 38, 0, 2131361906);
						menu.add(0, 39, 0, 2131361890);
						attachmentCount = -1;
					}
					contactPersonId = personId;
					if (singleRecipient) {
						if (personId > 0L) {
							if (displayName != null && displayName.trim().length() > 0) {
								menu.add(0, 35, 0, getString(2131361886, displayName));
							}
							else {
								menu.add(0, 35, 0, 2131361885);
							}
						}
						else {
							menu.add(0, 37, 0, 2131361889);
							menu.add(0, 36, 0, 2131361888);
						}
						if (isMms && MessageBodyFormatter.canFavorite(this, messageId)) {
							menu.add(0, 43, 0, 2131361902);
						}
					}
					else if (groupSms) {
						if (isMms && MessageBodyFormatter.canFavorite(this, messageId)) {
							menu.add(0, 43, 0, 2131361902);
						}
						else {
							ContactInfo2 contactInfo2 = AreaLookup.getInstance(getApplicationContext())
									.findAreaInfo(itemAddress, false);
							if (contactInfo2 != null && contactInfo2.personId > 0L) {
								contactPersonId = contactInfo2.personId;
								menu.add(0, 35, 0, getString(2131361886, contactInfo2.name));
							}
							else {
								menu.add(0, 37, 0, 2131361889);
								menu.add(0, 36, 0, 2131361888);
							}
						}
					}
					else {
						// Counts are computed once and cached in knownCount and unknownCount,
						// which showRecipientPicker and case 35 rely on.
						if (-1 == knownCount) {
							knownCount = countKnownContacts();
						}
						if (-1 == unknownCount) {
							unknownCount = countUnknownContacts();
						}
						// View contact is offered when at least one recipient is known; add and
						// edit when at least one is unknown.
						if (knownCount == contactIds.length || unknownCount < contactIds.length) {
							menu.add(0, 35, 0, getString(2131361887));
						}
						if (knownCount < contactIds.length) {
							menu.add(0, 37, 0, 2131361889);
							menu.add(0, 36, 0, 2131361888);
						}
					}
					if (layoutMode > 4) {
						// Column 20 exists only in the projection used above layoutMode 4.
						lockState = cursor.getInt(20);
						if (1 == lockState) {
							menu.add(0, 48, 0, 2131362234);
						}
						else {
							menu.add(0, 47, 0, 2131362233);
						}
					}
					if (!isMms && !messageTag.hasLinks) {
						if (!isFolderMessage) {
							menu.add(0, 41, 0, 2131361892);
						}
						if (!messageTag.outgoing) {
							menu.add(0, 44, 0, 2131362228);
						}
						if (singleRecipient || !singleRecipient && groupSms) {
							shareWithAttachment = false;
							menu.add(0, 45, 0, 2131362237);
							menu.add(0, 72, 0, 2131362238);
						}
					}
					else if (messageTag.attachments != null && messageTag.retrievable && 1 == attachmentCount
							&& (singleRecipient || !singleRecipient && groupSms)) {
						shareWithAttachment = true;
						menu.add(0, 45, 0, 2131362237);
						menu.add(0, 72, 0, 2131362238);
					}
				}
			}
		}
	}

	/**
	 * Marks the thread read, stops handler traffic by nulling uiHandler, closes the list cursor,
	 * clears caches and unregisters the observer. A first launch under secure mode starts the
	 * secure service, and a first launch stops the application's sensor monitor, while other
	 * launches only unregister their own sensor.
	 */
	@Override
	protected void onDestroy() {
		markMessagesRead();
		super.onDestroy();
		visibleCount = -1;
		uiHandler = null;
		if (adapter != null) {
			Cursor cursor = adapter.getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			adapter.clearCache();
			adapter = null;
		}
		WorkerCache.getInstance().releaseAll();
		if (observer != null) {
			getContentResolver().unregisterContentObserver(observer);
			observer = null;
		}
		if (firstLaunch && prefs.getInt("secure_mode", 0) != 0) {
			AppUtils.startSecureService(getApplicationContext());
		}
		if (firstLaunch) {
			((WaliSmsApp) getApplication()).stopSensorMonitor();
		}
		else {
			unregisterSensor();
		}
	}

	@Override
	public void onDismiss() {
		popupMenu2 = null;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled;
		// A send action with shift held is not handled here; a null key event, as sent by the soft
		// keyboard, counts as no shift.
		if ((event == null || !event.isShiftPressed()) && actionId == EditorInfo.IME_ACTION_SEND && canSendNow()) {
			sendMessage();
			handled = true;
		}
		else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Row clicks. Automatic clicks and clicks while the attachment menu is open go to the base
	 * activity. In mode 0, a downloaded MMS of type 2 or 3 is played and others open in
	 * MmsActivity; an undownloaded, unexpired one starts a download through TransactionService; an
	 * SMS with links plays its audio. In modes 2 and 5 the row's selection toggles.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!isAutoClick && (attachmentMenu == null || !attachmentMenu.isShowing())) {
			if (view == null) {
				super.onItemClick(parent, view, position, id);
			}
			else {
				ConversationAdapter.ViewHolder holder = (ConversationAdapter.ViewHolder) view.getTag();
				if (holder != null) {
					if (mode == 0) {
						ConversationAdapter.MessageTag tag = (ConversationAdapter.MessageTag) holder.messageView.getTag();
						if (tag != null) {
							if (tag.isMms) {
								if (!tag.pushNotification) {
									switch (tag.attachmentType) {
										case 2:
										case 3:
											MediaUtils.playMedia(context, tag.uri, tag.attachments, null);
											break;
										default:
											{
												Intent intent = new Intent(context, MmsActivity.class);
												intent.putExtra("cn.com.evteria.walisms.ui.MmsActivity", tag.messageId);
												intent.putExtra("cn.com.evteria.walisms.ui.content_location", tag.contentLocation);
												Cursor cursor;
												boolean locked;
												if (layoutMode > 4 && (cursor = tag.cursor) != null) {
													locked = 1 == cursor.getInt(20);
												}
												else {
													locked = false;
												}
												intent.putExtra("cn.com.evteria.walisms.ui.mms_locked", locked);
												context.startActivity(intent);
												break;
											}
									}
								}
								else if (!tag.expired) {
									Intent intent = new Intent(context, TransactionService.class);
									intent.putExtra("uri", tag.url);
									intent.putExtra("type", 1);
									context.startService(intent);
								}
							}
							else if (tag.hasLinks) {
								adapter.playAudio(holder.messageView, tag);
							}
						}
					}
					else if (2 == mode || 5 == mode) {
						adapter.toggleSelection(holder);
					}
				}
			}
		}
		else {
			if (isAutoClick) {
				isAutoClick = false;
			}
			super.onItemClick(parent, view, position, id);
		}
	}

	/**
	 * Back while the progress dialog shows in a single-recipient conversation sends a
	 * mode-specific message instead of closing the dialog; mode 2 also clears the selection.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && progressDialog != null
				&& progressDialog.isShowing() && singleRecipient) {
			switch (mode) {
				case 1:
					uiHandler.sendEmptyMessage(24597);
					return true;
				case 2:
					if (adapter != null) {
						adapter.clearSelection();
					}
					uiHandler.sendEmptyMessage(24593);
					return true;
				case 3:
					uiHandler.sendEmptyMessage(24595);
					return true;
				default:
					break;
			}
		}
		return false;
	}

	/**
	 * In selection modes, Search and Menu are swallowed and the first Back press returns to mode
	 * 0; otherwise Back first closes the popup menu.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (2 == mode || 5 == mode) {
			if (keyCode == KeyEvent.KEYCODE_SEARCH ||
				keyCode == KeyEvent.KEYCODE_MENU) {
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_BACK &&
				event.getRepeatCount() == 0) {
				mode = 0;
				updateMode(false);
				return true;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dismissPopupMenu()) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stops playback and closes the adapter's dialog and the popup so none outlives the visible
	 * screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		if (adapter != null) {
			adapter.stopPlayback();
			AlertDialog localAlertDialog = adapter.getDialog();
			if (localAlertDialog != null && localAlertDialog.isShowing()) {
				localAlertDialog.dismiss();
			}
		}
		dismissPopupMenu();
	}

	/**
	 * Toggles the custom popup menu instead of the system menu; returning false keeps the system
	 * menu from opening. The arrays are built once, and a tap on an item reaches onItemClick2 with
	 * its id. Without messages, items 1 and 13 are disabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (popupMenu2 != null && popupMenu2.isShowing()) {
			popupMenu2.dismiss();
			popupMenu2 = null;
		}
		else {
			if (menuIconRes == null) {
				menuIconRes = new int[] {2131361898, 2131361899, 2131361901, 2131361895};
			}
			if (menuIconsTitles == null) {
				menuIconsTitles = new int[] {1, 13, 42, 15};
			}
			if (menuIconIds == null) {
				menuIconIds = new int[] {2130837721, 2130837740, 2130837741, 2130837749};
			}
			if (menuTitleRes == null) {
				menuTitleRes = new int[] {2131362287, 2131362288, 2131362289, 2131361900};
			}
			if (menuActionIds == null) {
				menuActionIds = new int[] {29, 30, 31, 50};
			}
			if (menuIconsDrawable == null) {
				menuIconsDrawable = new int[] {2130837736, 2130837737, 2130837750, 2130837723};
			}
			// without messages, deleting and multi-select are disabled
			int[] disabledItems = !hasMessages ? new int[] {1, 13} : null;
			popupMenu2 = BaseActivity.createMenuPopup(this, this, menuIconsTitles, menuIconIds,
					menuIconRes, disabledItems, menuActionIds,
					menuIconsDrawable, menuTitleRes, null, density);
			popupMenu2.setBackgroundDrawable(getResources().getDrawable(2130837717));
			popupMenu2.setFocusable(true);
			popupMenu2.showAtLocation(getWindow().peekDecorView(), Gravity.BOTTOM, 0, 0);
			popupMenu2.setOnDismissListener(this);
		}
		return false;
	}

	/**
	 * Runs only after setup. The first resume after setup loads the list and applies the theme.
	 * Later resumes reread the display preferences and call notifyDataSetChanged only when one of
	 * them changed. A pending contact edit refreshes the header names.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (needsInit) {
			updateSensorState();
			actionButton.setEnabled(true);
			if (loaded) {
				loaded = false;
				uiHandler.sendEmptyMessage(24632);
				applyTheme(true);
			}
			else {
				prefs.getInt("style", 2);
				int themeStyle = AppUtils.resolveThemeStyle(getApplicationContext());
				boolean themeUpdated = adapter.setTheme(themeStyle);
				int globalSize = prefs.getInt("font_size", 16);
				boolean fontSizeUpdated;
				if (fontSize != globalSize) {
					adapter.setTextSize(globalSize);
					fontSize = globalSize;
					fontSizeUpdated = true;
				}
				else {
					fontSizeUpdated = false;
				}
				boolean globalFont = prefs.getBoolean("font", false);
				boolean fontUpdated;
				if (fontEnabled != globalFont) {
					fontEnabled = globalFont;
					adapter.setBoldText(globalFont);
					fontUpdated = true;
				}
				else {
					fontUpdated = false;
				}
				boolean globalGif = prefs.getBoolean("show_gif", false);
				boolean gifUpdated;
				if (showGif != globalGif) {
					showGif = globalGif;
					adapter.setAutoLinks(globalGif);
					gifUpdated = true;
				}
				else {
					gifUpdated = false;
				}
				boolean groupSetting = prefs.getBoolean("group_sms_diaplay", true);
				boolean groupUpdated;
				if (groupSetting != groupSms) {
					groupSms = groupSetting;
					adapter.setShowContactNames(groupSetting);
					groupUpdated = true;
				}
				else {
					groupUpdated = false;
				}
				boolean iphoneEmojiSetting = prefs.getBoolean("iphone_emoji", false);
				boolean emojiUpdated;
				if (iphoneEmojiSetting != iphoneEmoji) {
					iphoneEmoji = iphoneEmojiSetting;
					emojiUpdated = true;
				}
				else {
					emojiUpdated = false;
				}
				if (!themeUpdated && !gifUpdated && !groupUpdated) {
					if (fontSizeUpdated || fontUpdated || emojiUpdated) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					adapter.notifyDataSetChanged();
				}
				if (pendingContactUpdate) {
					refreshFromDatabase();
					pendingContactUpdate = false;
				}
				applyTheme(false);
				boolean showAreaSetting = prefs.getBoolean("show_area", true);
				if (showAreaSetting != showArea && areaName != null && areaName.length() > 0) {
					showArea = showAreaSetting;
					updateAreaText();
				}
				boolean contactPhotoSetting = prefs.getBoolean("contact_photo", false);
				if (contactPhotoSetting != showContactPhoto) {
					showContactPhoto = contactPhotoSetting;
					updateContactImage();
				}
				pendingContactUpdate = false;
			}
			resumed = true;
			// The image refresh is delayed 1500 ms, and any earlier pending one is removed first.
			if (uiHandler != null && showGif) {
				uiHandler.removeCallbacks(refreshRunnable);
				uiHandler.postDelayed(refreshRunnable, 1500L);
			}
		}
	}

	/**
	 * Records the visible range when any visible row has images, so updateVisibleItems can refresh
	 * just those; the scan stops at the first row not yet cached. No image row sets visibleCount
	 * back to -1.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		needsRefresh = false;
		if (totalItemCount > 0 && adapter != null) {
			for (int i = 0; i < visibleItemCount; i++) {
				View itemView = adapter.getCachedView(i + firstVisibleItem);
				if (itemView == null) {
					break;
				}
				if (((ConversationAdapter.ViewHolder) itemView.getTag()).messageView.hasImages()) {
					needsRefresh = true;
					visibleStart = firstVisibleItem;
					visibleCount = visibleItemCount;
					break;
				}
			}
		}
		if (!needsRefresh) {
			visibleCount = -1;
		}
	}

	/**
	 * When the list settles at rest over image rows, not straight from a touch scroll, the rows
	 * are refreshed once.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int newScrollState) {
		if (scrollState != SCROLL_STATE_TOUCH_SCROLL && newScrollState == SCROLL_STATE_IDLE && needsRefresh) {
			uiHandler.post(refreshRunnable);
		}
		else if (needsRefresh) {
			scrollState = newScrollState;
		}
		lastScrollState = newScrollState;
	}

	/**
	 * A page query still queued is cancelled and the delayed image refresh removed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (queryHandler != null) {
			queryHandler.cancelOperation(4096);
		}
		resumed = false;
		if (uiHandler != null) {
			uiHandler.removeCallbacks(refreshRunnable);
		}
	}

	/**
	 * Sending needs either an attachment file or typed text.
	 */
	@Override
	protected boolean canSendNow() {
		return hasAttachmentFile() || hasTextInput();
	}

	/**
	 * Reloads the page when the thread changes, only in mode 0 and not while read marking is in
	 * progress; selections and the read update are left undisturbed.
	 */
	private final class ThreadObserver extends ContentObserver {
		public ThreadObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (mode == 0 && !updating) {
				countMessages();
				loadMoreMessages();
			}
		}
	}

	/**
	 * Runs the provider queries, updates and deletes off the UI thread and continues each workflow
	 * from its callback. The activity is held through a WeakReference for page results, which are
	 * dropped once it is gone or finishing.
	 */
	private final class ConversationQueryHandler extends AsyncQueryHandler {
		private final WeakReference<SmsConversationActivity> activityRef;

		public ConversationQueryHandler(Context paramContext) {
			super(paramContext.getContentResolver());
			activityRef = new WeakReference<>((SmsConversationActivity) paramContext);
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			// The message count shrinks by the deleted rows, so the next page offset stays within
			// the thread.
			messageCount -= result;
			switch (token) {
				case deleteMessageToken:
					// For a group shown without grouping, the chain continues with the next queued
					// copy.
					MmsPartHelper.deleteMessagePart(context, threadId, deletedMessageId);
					if (!singleRecipient && (singleRecipient || !groupSms)) {
						deleteNextMessage();
						break;
					}
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(24595);
					}
					break;
				case 4100:
					// After the whole thread is deleted its parts are removed and the screen
					// closes.
					MmsPartHelper.deleteThreadParts(context, threadId);
					uiHandler.sendEmptyMessage(24597);
					exitConversation();
					break;
				case 4102:
					// SMS rows are deleted first, then folder rows, then MMS rows
					if (deleteMode == 4) {
						if (adapter != null) {
							adapter.getSelectedPositions().clear();
						}
						uiHandler.sendEmptyMessage(24593);
						deleteMode = 1;
						break;
					}
					if (2 == deleteMode) {
						deleteMode = 4;
						deleteSelectedMessages();
						break;
					}
					if (deletedIds != null) {
						MmsPartHelper.deleteMessagesAndFiles(context, threadId, deletedIds);
						deletedIds.clear();
						deletedIds = null;
					}
					deleteMode = 2;
					deleteSelectedMessages();
					break;
				default:
					break;
			}
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Marks unread messages read. For several ids the selection lists them, for example
			// ids 4 and 8 give "read=0 and _id in(4,8)"; one id uses "read=0" alone. With none,
			// updating is cleared at once.
			if (updateReadCountToken == token) {
				if (cursor != null && cursor.getCount() > 0 && queryHandler != null) {
					ContentValues values = new ContentValues(1);
					values.put("read", Integer.valueOf(1));
					if (cursor.getCount() > 1) {
						StringBuilder selectionBuilder = new StringBuilder(128);
						selectionBuilder.append("read=0 and _id in(");
						while (cursor.moveToNext()) {
							selectionBuilder.append(cursor.getLong(0));
							selectionBuilder.append(',');
						}
						selectionBuilder.deleteCharAt(selectionBuilder.length() - 1);
						selectionBuilder.append(')');
						queryHandler.startUpdate(4103, null, threadUri, values,
								selectionBuilder.toString(), null);
					}
					else {
						queryHandler.startUpdate(4103, null, threadUri, values, "read=0", null);
					}
				}
				else {
					updating = false;
				}
				if (cursor != null) {
					cursor.close();
				}
			}
			else {
				SmsConversationActivity activity = activityRef.get();
				if (activity != null && !activity.isFinishing()) {
					ConversationAdapter adapter2 = activity.adapter;
					if (adapter2 != null && cursor != null) {
						int count = cursor.getCount();
						// With a known total, 24625 is sent when the page covers all messages and
						// 24624 otherwise; without one, the first count is remembered and compared
						// with later pages.
						if (messageCount > 0) {
							if (pageSize >= count && messageCount <= pageSize) {
								if (uiHandler != null) {
									uiHandler.sendEmptyMessage(24625);
								}
							}
							else if (uiHandler != null) {
								uiHandler.sendEmptyMessage(24624);
							}
						}
						else if (totalCountCache == 0) {
							totalCountCache = count;
							if (uiHandler != null) {
								uiHandler.sendEmptyMessage(24624);
							}
						}
						else if (pageSize >= count && count == totalCountCache) {
							if (uiHandler != null) {
								uiHandler.sendEmptyMessage(24625);
							}
						}
						else if (uiHandler != null) {
							uiHandler.sendEmptyMessage(24624);
						}
						// The adapter's cached views belong to the previous cursor, so they are
						// dropped before the new one is set.
						adapter2.setHideEmpty(false);
						adapter2.clearCache();
						// The list returned by getDateHeaderPositions is dateHeaderPositions; it is
						// rebuilt here from the new cursor.
						ArrayList<Integer> tempArray = activity.getDateHeaderPositions();
						tempArray.clear();
						int recipientCount = activity.getGroupSize();
						// getGroupSize exceeds 1 only when group display is off, and then
						// isGroupSms is false, so for a non-empty recipient list
						// step comes out as 1 in both branches.
						int step = recipientCount > 1 && !activity.isGroupSms() ? 1 : recipientCount;
						Calendar c = Calendar.getInstance();
						int prevYear = -1;
						int prevDay = -1;
						// remember where each new day starts so a date header can be shown there
						SortedCursor2 c2 = new SortedCursor2(cursor, 11, 1);
						for (int i = 0; c2.moveToPosition(i); i += step) {
							long date = c2.getLong(11);
							// Dates below 10^10 are taken as seconds, so 1300000000 becomes
							// 1300000000000 milliseconds, before the day is computed.
							if (date < 10000000000L) {
								date *= 1000L;
							}
							c.setTimeInMillis(date);
							int year = c.get(Calendar.YEAR);
							int day = c.get(Calendar.DAY_OF_YEAR);
							// A change in day of year starts a new day; the year check covers the
							// same day of year in a different year.
							if (day != prevDay) {
								tempArray.add(Integer.valueOf(i));
								prevDay = day;
								prevYear = year;
							}
							else if (year != prevYear) {
								tempArray.add(Integer.valueOf(i));
								prevDay = day;
								prevYear = year;
							}
						}
						// The adapter gets the wrapped cursor whose positions were just used for
						// the day starts, so header positions and rows line up.
						adapter2.changeCursor(c2);
					}
					if (openedFromIm) {
						openedFromIm = false;
					}
					if (cursor != null && cursor.getCount() > 0) {
						hasMessages = true;
					}
					else {
						hasMessages = false;
						if (uiHandler != null) {
							uiHandler.sendEmptyMessage(24625);
						}
					}
				}
				else {
					if (cursor != null) {
						cursor.close();
					}
					hasMessages = false;
					if (uiHandler != null) {
						uiHandler.sendEmptyMessage(24625);
					}
				}
				// An empty or missing result stops loading and leaves the empty-state path to the
				// handler.
				if (!hasMessages) {
					stopLoading();
				}
				if (uiHandler != null) {
					if (refreshRunnable != null) {
						uiHandler.post(refreshRunnable);
					}
					// Both runnables are posted after every page, whether or not it had messages.
					uiHandler.post(reloadTask);
				}
			}
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			switch (token) {
				// The read update finished: the observer may reload again and the unread
				// notification is refreshed.
				case 4103:
					updating = false;
					NotificationHelper.startUnreadNotify(getApplicationContext());
					break;
				default:
					break;
			}
		}
	}
}
