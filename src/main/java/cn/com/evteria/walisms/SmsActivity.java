/*
 * Drives the main conversation-list screen: a three-panel cube workspace holding a folder panel,
 * the conversation list and a tools panel, plus startup screens shown before those panels exist.
 * Changes to the conversations provider reach SmsContentObserver, which posts UI_MSG_QUERY_DATA to
 * uiHandler. That leads to refreshList, whose asynchronous query returns through
 * SmsQueryHandler.onQueryComplete, where the adapter's cursor is swapped. Deleting threads and
 * marking everything read run as chains of AsyncQueryHandler callbacks, and the back key can
 * cancel them through onKey. selectionCount (0 normal, 1 multi-select, 4 mark-all-read running)
 * and pendingAction are shared by every callback, so dialogs and reloads depend on them being set
 * before a dialog is shown.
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
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evteria.area.AreaLoader;
import cn.com.evteria.area.AreaManager;
import cn.com.evteria.walisms.provider.MmsPartHelper;
import cn.com.evteria.walisms.service.NotificationHelper;
import cn.com.evteria.walisms.service.WaliSmsService;

import com.pelritix.firewall.ui.SpamSmsListActivity;
import com.evteria.sms.menu.QMenuItem;
import com.evteria.walisms.control.FacePanel;
import com.evteria.walisms.control.ListPanel;
import com.evteria.walisms.draft.DraftActivity;
import com.evteria.walisms.favority.FavorityFolderActivity;
import com.evteria.walisms.recommend.ActComMore;
import com.evteria.walisms.schedule.ScheduleTaskListActivity;
import com.evteria.walisms.search.SearchActivity;
import com.evteria.walisms.settings.FontSettingsActivity;
import com.evteria.walisms.settings.OptionListAdapter;
import com.evteria.walisms.settings.QSettingsActivity;
import com.evteria.walisms.statistics.MmsSmsStatActivity;
import com.evteria.walisms.theme.ThemeTabActivity;
import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.MoreActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.SocialAccountPage;
import com.evteria.walisms.ui.common.ImageItemHolder;
import com.evteria.walisms.ui.common.SmsListBaseActivity;
import com.evteria.walisms.ui.components.CubeWorkspace;
import com.evteria.walisms.ui.components.LineWorkspace;
import com.evteria.walisms.ui.components.OnPageChangeListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.AreaLookup;
import unnamed.ContactInfo2;
import unnamed.AttachmentLog;
import unnamed.ContactCache;
import unnamed.ContactCache2;
import unnamed.ContactUtils;
import unnamed.DeviceIdLists;
import unnamed.DeviceInfo;
import unnamed.DrawableCache;
import unnamed.ProviderInfo;
import unnamed.FirewallRules;
import unnamed.MessageBodyFormatter;
import unnamed.NetworkStatus;
import unnamed.PhoneNumber;
import unnamed.SdkVersion;
import unnamed.SecureManager;
import unnamed.SortedCursor;
import unnamed.StringUtil;
import unnamed.ThemeManager;
import unnamed.ThreadDraftCache;
import unnamed.UnreadMessages;

/**
 * One object serves as listener for dialogs, the popup menu, draft and contact-sync events, and
 * workspace paging, so all of these callbacks run on the activity and share its fields. The dialog
 * callbacks cannot tell which dialog fired, so they branch on pendingAction together with the tag
 * of the current workspace panel.
 */
@SuppressWarnings({ "deprecation", "unused" })
public class SmsActivity extends SmsListBaseActivity 
	implements DialogInterface.OnCancelListener,
		DialogInterface.OnClickListener, 
		DialogInterface.OnKeyListener, 
		View.OnCreateContextMenuListener, 
		PopupWindow.OnDismissListener,
		ContactCache.SyncListener,
		ThreadDraftCache.DraftListener,
		QMenuItem.OnItemClickListener,
		CubeWorkspace.ScrollListener,
		OnPageChangeListener {

	
	// Reloads the list when the provider reports a change. While mark-all-read runs
	// (selectionCount 4) changes are ignored. In multi-select mode, or while a screen opened from
	// here is in front, it only sets needsReload, and applySettings, onCancel or the delete
	// dialog's negative button run the reload later.
	private final class SmsContentObserver extends ContentObserver {

		public SmsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (4 != selectionCount) {
				if (1 == selectionCount) {
					needsReload = true;
				}
				else {
					// A reload now would be wasted while another screen covers this one, so the
					// flag lets applySettings requery once on return.
					if (isNavigating) {
						needsReload = true;
					}
					else if (null != uiHandler) {
						// After a delete chosen from the context menu the list must drop the rows
						// at once, so the query is posted without delay and pendingAction is reset
						// so later changes go back to being debounced.
						if (MENU_ITEM_DELETE == pendingAction) {
							pendingAction = -1;
							uiHandler.sendEmptyMessage(UI_MSG_QUERY_DATA);
						}
						else {
							// Any query already queued is removed first, so a burst of provider
							// changes within CHECK_DELAY (2000 ms) of each other yields a single
							// query 2000 ms after the last one.
							if (uiHandler.hasMessages(UI_MSG_QUERY_DATA)) {
								uiHandler.removeMessages(UI_MSG_QUERY_DATA);
							}
							uiHandler.sendEmptyMessageDelayed(UI_MSG_QUERY_DATA, CHECK_DELAY);
						}
					}
				}
			}
		}

	}
	
	// Runs provider queries, updates and deletes on the AsyncQueryHandler worker thread and calls
	// back on the thread that built it; setupViews constructs it, so callbacks arrive on the UI
	// thread. Only onQueryComplete goes through the weak reference; the delete and update
	// callbacks read the outer activity's fields directly.
	final class SmsQueryHandler extends AsyncQueryHandler {

		private final WeakReference<SmsActivity> activityRef;
		
		public SmsQueryHandler(Context context) {
			super(context.getContentResolver());
			// The context passed in must be an SmsActivity, or the cast throws ClassCastException.
			activityRef = new WeakReference<SmsActivity>((SmsActivity)context);
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			switch (token) {
			// Each finished thread delete is followed by removing that thread's parts and by
			// deleteNextThread, which picks the next selected id; the chain ends when the
			// selection is empty.
			case TOKEN_DELETE_THREAD: {
				MmsPartHelper.deleteThreadParts(themeContext, pendingDeleteId);
				deleteNextThread();
				break;
			}
			case TOKEN_DELETE_MESSAGE: {
				MmsPartHelper.deleteThreadParts(themeContext, pendingDeleteId);
				// With the activity already destroyed (uiHandler set to null in onDestroy) no
				// completion message can be handled, so the progress dialog is closed here
				// instead.
				if (null != uiHandler) {
					uiHandler.sendEmptyMessage(UI_MSG_MESSAGE_DELETED);
				}
				else {
					if (null != progressDialog) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
				break;
			}
			}
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			final SmsActivity activity = activityRef.get();
			// When the activity is gone or finishing no adapter will take the cursor, so it is
			// closed here to release it.
			if (null == activity || activity.isFinishing()) {
				if (null != cursor) {
					cursor.close();
				}
				return;
			}
			
			if (null != activity.smsAdapter) {
				// Lifts the suppression that refreshList turned on before issuing this query.
				activity.smsAdapter.setSuppressEmpty(false);
				
				String vipColumn = secureManager.getVipColumn();
				// When secureManager reports a VIP column, refreshList queried it as the eighth
				// column, and the cursor is wrapped in a SortedCursor keyed on "walisms_vip"
				// before the adapter sees it.
				if (null != vipColumn) {
					SortedCursor sortedCursor = new SortedCursor(cursor, 
							"walisms_vip");
					activity.smsAdapter.changeCursor(sortedCursor);
				}
				else {
					activity.smsAdapter.changeCursor(cursor);
				}
				if (null != activity.listView) {
					activity.listView.requestFocus();
				}
				
				// prompt once the full list turns out to be empty
				if (!hasDeleteStarted 
						&& !prefs.getBoolean("ignore_no_msg", false)
						&& showEmptyPrompt) {
					// The delayed empty-list prompt fires only if every check passes: no deletion
					// has started, ignore_no_msg is unset, showEmptyPrompt is on, the cursor has
					// zero rows, the list is in full mode rather than unread mode, and
					// multi-select is off.
					if (null != cursor && 0 == cursor.getCount()) {
						if (MODE_SMS == listMode) {
							if (0 == selectionCount) {
								// In blank-screen mode the prompt also needs allowEmptyPrompt;
								// outside that mode no further check applies.
								if ((isBlankMode && allowEmptyPrompt) || !isBlankMode) {
									if (null != uiHandler) {
										uiHandler.sendEmptyMessageDelayed(UI_MSG_SHOW_EMPTY_PROMPT, 500);
									}
								}
							}
						}
					}
				}
			}
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			// Mark-all-read takes two updates: onItemClick2 starts TOKEN_CLEAR_UNREAD on the MMS
			// inbox, its completion starts TOKEN_MARK_READ on the SMS inbox, and that completion
			// posts UI_MSG_MARK_READ_SMS. onKey cancels both tokens if the user backs out.
			super.onUpdateComplete(token, cookie, result);
			
			switch (token) {
			case TOKEN_CLEAR_UNREAD: {
				final ContentValues values = new ContentValues();
				values.put("read", 1);
				queryHandler.startUpdate(TOKEN_MARK_READ, null, 
						Telephony.Sms.Inbox.CONTENT_URI, values, null, null);
				break;
			}
			case TOKEN_MARK_READ: {
				if (null != uiHandler) {
					uiHandler.sendEmptyMessage(UI_MSG_MARK_READ_SMS);
				}
				break;
			}
			}
		}
		
	}
	
	// Filled in initData from DeviceInfo.isLiquid(). When true, the recipient-address probe is
	// skipped and hasRecipientAddress keeps its false default. Being static, it is shared by all
	// instances.
	private static boolean isBlockedDevice = false;
	static int maxSmsLength = 4000;
	
	private SmsContentObserver smsObserver;
	SmsQueryHandler queryHandler;
	SmsListAdapter smsAdapter;
	SecureManager secureManager;
	
	// MODE_SMS lists every conversation with messages, and MODE_UNREAD adds read=0 to the where
	// clause in refreshList. Folder item 0, the back key, onCreate and onNewIntent switch it.
	private int listMode = MODE_SMS;
	
	// Set when this screen opens a conversation, drafts, compose or search. While it is true the
	// observer and the draft listener defer work to flags, and applySettings clears it on return.
	private boolean isNavigating; 
	// Records a draft change seen while navigating; applySettings turns it into one
	// notifyDataSetChanged if no full reload is pending.
	private boolean hasPendingUpdate;
	
	private CubeWorkspace cubeWorkspace;
	
	private ListPanel folderPanel;
	private FacePanel toolsPanel;
	// Theme style resolved by setupViews or taken from applySettings when updateTheme reports a
	// change; -1 until then.
	private int currentStyle = -1;
	
	private AttachmentLog eventLogger; 
	
	// Thread id whose delete is in flight, or -1 when none is. deleteNextThread removes it from
	// selectedIds when it completes, so it must be -1 before a new batch begins or a stale id
	// would be removed.
	long pendingDeleteId = -1;
	// Whether the provider has a recipient_address column. It decides what column 1 of the
	// projection holds and how getNameFromCursor turns that column into an address.
	private boolean hasRecipientAddress = false;
	
	// False until setupViews has built the panels and adapter. onResume returns early and the back
	// key skips the unread-to-full switch while it is false, because those paths use views that do
	// not exist yet.
	private boolean isReady = false;
	
	// initData runs the recipient_address probe only while this static is null.
	public static String[] recipientAddressCache = null;
	
	private long personId = 0;
	
	// Set by onSyncFinished, or directly in onCreate when the stored version marker matches the
	// one onPageSelected writes.
	boolean isDataReady = false;
	// When true at sync end, onSyncFinished posts UI_MSG_SETUP_VIEWS instead of
	// UI_MSG_SYNC_FINISHED and clears the flag.
	boolean isPendingRefresh = false;
	// Until setupViews sets this, onKeyDown consumes the menu and search keys, so the popup menu
	// cannot be opened before the workspace exists.
	private boolean isMenuLocked = false;
	// do not show secure conversations
	boolean isNoSecure = false;
	// Base projection filled by initData in a fixed order that code elsewhere reads by index: 0 is
	// the thread id, 1 the address column, 6 message_count. refreshList may append the VIP column
	// as an eighth entry, then copies the list into one of the two fixed-size arrays below: 7
	// entries without VIP, 8 with it.
	private ArrayList<String> queryColumns = new ArrayList<String>(8);
	private String[] columnsBasic = new String[7];
	private String[] columnsWithVip = new String[8];

	boolean showEmptyPrompt = true;
	// Holds the list choice made in the plugin download dialogs (tools cases 48 and 49) until the
	// positive button acts on it.
	int dialogChoice = 0;
	// Id of the last menu item, tool, button or popup action. The dialog callbacks branch on it,
	// and values repeat across groups (49 is both MENU_ACTION_THEME and a tools-dialog case), so
	// onClick also checks which panel is current.
	int pendingAction;
	// onCreate stores SdkVersion.getLevel() here; the delete dialogs add the checkbox row only
	// when it is greater than 4.
	int selectedCount;
	// When true, deleteNextThread deletes whole threads; otherwise the where clause "locked=0"
	// leaves locked messages in place.
	boolean isLocked;
	String clearNotifyType;
	// Created with delete dialogs when selectedCount exceeds 4. Under UI_MSG_SHOW_EMPTY_PROMPT,
	// onClick and onCancel read its state to store ignore_no_msg.
	CheckBox ignoreCheckBox;
	boolean isBlankMode;
	// Set by the observer when a reload had to wait, and consumed by applySettings, onCancel and
	// the negative button of the delete dialog, each of which then requeries.
	boolean needsReload;
	// The address, thread id and message count of the long-pressed row, captured in
	// onCreateContextMenu and used by onContextItemSelected.
	private String selectedAddress;
	long selectedThreadId;
	private int selectedMessageCount;
	
	private boolean isFirstLoad;
	// Set by deleteNextThread and never reset in this class, so once any deletion runs the
	// empty-list prompt stays off for the life of the activity.
	boolean hasDeleteStarted;
	boolean isAppStore;
	
	private PopupWindow popupMenu;
	// Parallel arrays for the popup built in onPrepareOptionsMenu: entry i of each action, icon
	// and label array belong to the same item, so their orders must match. They are filled lazily
	// on the first popup.
	private int[] menuActionIds;
	private int[] menuLabelIds;
	private int[] menuIconIds;
	private int[] toolbarActionIds;
	private int[] toolbarLabelIds;
	private int[] toolbarIconIds;
	
	private final static int MODE_SMS = 16;
	private final static int MODE_UNREAD = 32;
	
	private final static int UI_MSG_FIRST_START = 20482;
	private final static int UI_MSG_SETUP_VIEWS = 20483;
	private final static int UI_MSG_SYNC_FINISHED = 20485;
	private final static int UI_MSG_LOAD_ADS = 20488;
	private final static int UI_MSG_FIRST_ADD_CHANNEL = 20489;
	private final static int UI_MSG_FIRST_TIP = 20490;
	private final static int UI_MSG_UPGRADE_AREA = 20491;
	private final static int UI_MSG_QUERY_DATA_DELAY = 20495;
	private final static int UI_MSG_QUERY_DATA = 24576;
	private final static int UI_MSG_MSS_THREAD_COMPLETE = 24579;
	private final static int UI_MSG_MESSAGE_DELETED = 24581;
	private final static int UI_MSG_NETWORK_UNAVAILABLE = 24628;
	private final static int UI_MSG_SHOW_EMPTY_PROMPT = 24636;
	private final static int UI_MSG_MARK_READ_START = 24639;
	private final static int UI_MSG_MARK_READ_SMS = 24640;
	private final static int UI_MSG_MARK_READ_CANCELED = 24641;
	private final static int UI_MSG_CLEAR_NOTIFY = 24642;
	private final static int UI_MSG_DISMISS_PROGRESS = 24643;
	private final static int UI_MSG_LOAD_AD_AFTER_GUIDE = 24658;
	private final static int UI_MSG_JUMP_TO_WEIBO = 24659;
	
	// Debounce delay in milliseconds used by SmsContentObserver before requerying.
	private final static int CHECK_DELAY = 2000;
	
	// Tokens passed to SmsQueryHandler. cancelOperation and the completion switches match on them,
	// so each kind of operation needs its own value.
	private final static int TOKEN_DELETE_MESSAGE = 4100;
	private final static int TOKEN_QUERY_FOR_WALISMS = 123456;
	private final static int TOKEN_DELETE_THREAD = 4105;
	private final static int TOKEN_CLEAR_UNREAD = 4106;
	private final static int TOKEN_MARK_READ = 4107;
	
	private final static int MENU_ITEM_DELETE = 16;
	private final static int MENU_ITEM_CALL = 18;
	private final static int MENU_ITEM_DETAIL = 20;
	private final static int MENU_ITEM_ADD_CONTACT = 21;
	private final static int MENU_ITEM_INSERT_NEW_CONTACT = 22;
	private final static int MENU_ITEM_BLOCK = 23;
	private final static int MENU_ITEM_MESSAGE = 24;
	private final static int MENU_ITEM_SECURE_ADD = 27;
	private final static int MENU_ITEM_SECURE_REMOVE = 28;
	
	private final static int MENU_ACTION_MORE = 11;
	private final static int MENU_ACTION_SEARCH = 12;
	private final static int MENU_ACTION_SELECT = 13;
	private final static int MENU_ACTION_COMPOSE = 14;
	private final static int MENU_ACTION_SETTINGS = 15;
	private final static int MENU_ACTION_THEME = 49;
	private final static int MENU_ACTION_MARK_ALL_READ = 55;
	private final static int MENU_ACTION_SCHEDULE = 56;
	
	// View ids compared in onClick(View) for the bottom-bar buttons.
	private final static int ID_OKAY = 133;
	private final static int ID_DELETE = 134;
	private final static int ID_CANCEL = 135;

	
	ProgressDialog progressDialog;
	boolean allowEmptyPrompt;
	boolean showWeiboPrompt;
	
	// Built with this activity. onDestroy sets it to null, which is why callbacks that can run
	// late check it before posting.
	Handler uiHandler = new SmsActivityHandler(this); 
	
	// Requeries the conversation list. The pending query is cancelled first so only the newest
	// result reaches onQueryComplete. With a VIP column the first call grows queryColumns from 7
	// to 8 entries, and later calls overwrite index 7. If VIP is later turned off, the list still
	// holds 8 entries, but only the first 7 go into columnsBasic. VIP rows sort ahead of the rest,
	// then newest first.
	final void refreshList() {
		int style = prefs.getInt("style", 2);
		if (null != smsAdapter) {
			// Turned on before the query and off again in onQueryComplete when the new cursor
			// arrives.
			smsAdapter.setSuppressEmpty(true);
			smsAdapter.updateTheme(style, prefs);
		}
		
		if (null != queryHandler) {
			queryHandler.cancelOperation(TOKEN_QUERY_FOR_WALISMS);
			final String where;
			if (MODE_UNREAD == listMode) {
				where = "read=0 and message_count > 0";
			}
			else {
				where = "message_count > 0";
			}
			
			String vip = secureManager.getVipColumn();
			int size = queryColumns.size();
			 
			if (null != vip) {
				if (7 == size) {
					queryColumns.add(vip);
					size++;
				}
				else {
					queryColumns.set(7, vip);
				}

				for (int i=0; i<size; i++) {
					columnsWithVip[i] = queryColumns.get(i);
				}
				queryHandler.startQuery(TOKEN_QUERY_FOR_WALISMS, null, 
						UnreadMessages.CONVERSATIONS_URI, columnsWithVip,
						where, null, "walisms_vip DESC, date DESC");
			}
			else {
				for (int i=0; i<size; i++) {
					if (i < 7) {
						columnsBasic[i] = queryColumns.get(i);
					}
				}
				queryHandler.startQuery(TOKEN_QUERY_FOR_WALISMS, null, 
						UnreadMessages.CONVERSATIONS_URI, columnsBasic,
						where, null, "date DESC");
			}
		}
	}
	
	
	private void registerObserver() {
		// The Handler is created on the calling thread, the UI thread from onCreate, so onChange
		// runs there. The true flag also reports changes to URIs below the conversations URI.
		// onDestroy unregisters it.
		smsObserver = new SmsContentObserver(new Handler());
		ContentResolver resolver = this.getContentResolver();
		resolver.registerContentObserver(UnreadMessages.CONVERSATIONS_URI,
				true, smsObserver);
	}
	
	private void initData() {
		// Order here fixes the column indexes read elsewhere: 0 _id, 1 the address column, 6
		// message_count.
		queryColumns.add("_id");
		queryColumns.add("recipient_ids");
		queryColumns.add("snippet");
		queryColumns.add("date");
		queryColumns.add("snippet_cs");
		queryColumns.add("read");
		queryColumns.add("message_count");
		
		secureManager = SecureManager.getInstance(getApplicationContext());
		
		isBlockedDevice = DeviceInfo.isLiquid();
		if (!isBlockedDevice) {
			hasRecipientAddress = DeviceInfo.isHtc();
			if (hasRecipientAddress) {
				if (null == recipientAddressCache) {
					Cursor cursor = null;
					ContentResolver resovler = this.getContentResolver();
					// probe whether the provider has the recipient_address column
					try {
						cursor = resovler.query(UnreadMessages.CONVERSATIONS_URI, 
							new String[] {"recipient_address"}, 
							"_id = 1", null, null);
					}
					catch (SQLiteException ex) {
						hasRecipientAddress = false;
						cursor = null;
					}
					if (null != cursor) {
						cursor.close();
					}
					if (hasRecipientAddress) {
						// Index 1 switches to recipient_address, so getNameFromCursor reads a
						// ready address instead of formatting recipient ids.
						queryColumns.set(1, "recipient_address");
					}
				}
			}
			else {
				hasRecipientAddress = false;
			}
		}
		// Publishes the probe result through the ProviderInfo singleton for other code to read.
		ProviderInfo.getInstance().setHasRecipientAddress(hasRecipientAddress);
	}
	
	// Builds the loading screen in code: one text line centred 25 dp above the bottom edge, e.g.
	// 37 px at density 1.5. The -1 passed to addRule is RelativeLayout.TRUE. It then calls
	// NotificationHelper.sendMethod with "init_mms_stat".
	final void showInitScreen() {
		Resources res = getApplicationContext().getResources();
		float density = res.getDisplayMetrics().density;
		RelativeLayout container = new RelativeLayout(this);
		container.setBackgroundResource(R.drawable.backgroud_app_start);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(0, 0, 0, (int)(25 * density));
		
		TextView contentView = new TextView(this);
		contentView.setTextSize(16);
		contentView.setTextColor(getResources().getColor(R.color.mms_loading_text));
		contentView.setText(getResources().getString(R.string.initialize_tip));
		container.addView(contentView, params);
		setContentView(container);
		NotificationHelper.sendMethod(getApplicationContext(), 
				"init_mms_stat");
	}
	
	final void showLineWorkspace() {
		LinearLayout container = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		container.setLayoutParams(params);
		container.setOrientation(LinearLayout.VERTICAL);
		
		// The workspace reports page selections to onPageSelected; only the last page carries an
		// id.
		LineWorkspace workspace = new LineWorkspace(this);
		workspace.setLayoutParams(params);
		workspace.setClickListener(this);
		workspace.addImage(R.drawable.backgroud_app_line_page0);
		workspace.addImage(R.drawable.backgroud_app_line_page1);
		// the last page reports id 18 to onPageSelected
		workspace.addImageWithId(R.drawable.backgroud_app_line_page2,
				18);
		container.addView(workspace, params);
		
		setContentView(container);
	}
	
	final void showBlankScreen() {
		// Stays set for the life of the activity: setupViews posts UI_MSG_LOAD_AD_AFTER_GUIDE
		// because of it, and the empty-list prompt also needs allowEmptyPrompt.
		isBlankMode = true;
		View view = new View(this);
		view.setBackgroundResource(R.drawable.backgroud_app_start);
		setContentView(view);
	}
	
	// Handles taps on the folder panel. Item 0 toggles between the full and unread lists, logs the
	// matching event code, swaps the folder item set, scrolls the cube forward to the list panel
	// and requeries; items 1 to 3 open drafts, favorites and the spam list.
	private void onFolderClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		case 0: {
			if (MODE_SMS == listMode) {
				eventLogger.recordAttachment(1012);
				listMode = MODE_UNREAD;
				folderPanel.setItemSet(2131165223);
			}
			else {
				eventLogger.recordAttachment(1011);
				listMode = MODE_SMS;
				folderPanel.setItemSet(2131165222);
			}
			cubeWorkspace.scrollToNext();
			refreshList();
			break;
		}
		case 1: {
			eventLogger.recordAttachment(1015);
			Intent intent;
			
			// Only the drafts screen sets isNavigating here, so reloads are deferred while it is
			// open.
			isNavigating = true;
			intent = new Intent(this, DraftActivity.class);
			startActivity(intent);
			break;
		}
		case 2: {
			eventLogger.recordAttachment(1013);
			Intent intent;
			
			intent = new Intent(this, FavorityFolderActivity.class);
			startActivity(intent);
			break;
		}
		case 3: {
			eventLogger.recordAttachment(1014);
			Intent intent = new Intent(SmsActivity.this,
					SpamSmsListActivity.class);
			intent.putExtra("cn.com.evteria.walisms.internal", true);
			intent.putExtra("cn.com.evteria.walisms.no_secure", true);

			startActivity(intent);
			break;
		}
		}
	}
	
	// Opens a conversation with extras for thread id, address, mode and message count. Area lookup
	// adds the contact name, a Person_ID only when the id is positive, and the area text when
	// known. For a space-separated group address with no person id, a name that differs from the
	// address is also passed.
	private void openConversation(String phoneNumber,
			long threadId,
			int type,
			int count) {
		Intent intent;
		ContactInfo2 areaInfo;
		String nameLocal;
		
		isNavigating = true;
		AreaLookup lookup = AreaLookup.getInstance(
				getApplicationContext());
		areaInfo = lookup.findAreaInfo(phoneNumber, false);
		
		intent = new Intent(this, SmsConversationActivity.class);
		intent.putExtra("cn.com.evteria.walisms.internal", true);				
		intent.putExtra("cn.com.evteria.walisms..Thread_ID", threadId);
		intent.putExtra("cn.com.evteria.walisms.phone_number", phoneNumber);
		intent.putExtra("cn.com.evteria.walisms.mode", type);
		intent.putExtra("cn.com.evteria.walisms.count", count);
		
		if (null != areaInfo) {
			nameLocal = areaInfo.name;
			if (null != nameLocal) {
				intent.putExtra("cn.com.evteria.walisms.contact_name", 
						nameLocal);
			}
			if (areaInfo.personId > 0) {
				intent.putExtra("cn.com.evteria.walisms.Person_ID", 
						areaInfo.personId);
			}
			else if ((phoneNumber.contains(" ")) 
					&& (null != areaInfo.name)
					&& (!areaInfo.name.equalsIgnoreCase(
							phoneNumber))) {
				intent.putExtra("cn.com.evteria.walisms.contact_name", 
						areaInfo.name);
			}
			if (null != areaInfo.area) {
				intent.putExtra("cn.com.evteria.walisms.area", 
						areaInfo.area);
			}
		}

		this.startActivity(intent);
	}
	
	// In normal mode opens the tapped conversation with its message_count from column 6. In
	// multi-select mode toggles the row's id in selectedIds and its check icon, then syncs the
	// header checkbox and bottom bar with the new count.
	private void onSmsClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor cursor = (Cursor) smsAdapter.getItem(position);
		if ((null == cursor) || (cursor.isClosed())) {
			return;
		}
		View imgView;
		if (0 == selectionCount) {
			String phoneNumber;
			phoneNumber = getNameFromCursor(cursor);
			
			openConversation(phoneNumber, id, 
					0, 
					cursor.getInt(6));
		} else {
			ImageItemHolder holder = 
				(ImageItemHolder)view.getTag();
			long itemId = smsAdapter.getItemId(position);
			if (null != holder) {
				int size;
				// ready marks the select-all state: a tap then only removes the row if selected
				// and clears ready, so after select-all a tap always deselects instead of
				// toggling.
				if (ready) {
					if (selectedIds.contains(itemId)) {
						selectedIds.remove(itemId);
						imgView = holder.rightIconView;
						imgView.setBackgroundDrawable(uncheckDrawable);
					}
					
					ready = false;
					size = selectedIds.size();
				} else {
					if (selectedIds.contains(itemId)) {
						selectedIds.remove(itemId);
						imgView = holder.rightIconView;
						imgView.setBackgroundDrawable(uncheckDrawable);
					} else {
						selectedIds.add(itemId);
						imgView = holder.rightIconView;
						imgView.setBackgroundDrawable(checkedDrawable);
					}
					size = selectedIds.size();
				}
				
				// The header shows checked only when every row is selected, e.g. 5 rows with 4
				// selected becomes checked once the fifth is tapped.
				if (size == smsAdapter.getCount()) {
					headerButton.setBackgroundDrawable(checkedDrawable);
				} else {
					headerButton.setBackgroundDrawable(uncheckDrawable);
				}
				
				updateBottomBar(size);
			}
			
			view.invalidate();
		}
	}
	
	// Places a call straight away with ACTION_CALL; any exception from starting the activity is
	// caught and ignored, so a failure simply does nothing.
	private void dialPhone(String number) {
		Intent intent;
    	try {
    		intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + number));
            startActivity(intent);
    	} 
    	catch (Exception e) {
    	}
	}
	
	// Handles taps on the tools panel. pendingAction is set to the position so the shared dialog
	// onClick, in its tools branch, treats the choice as the GIF option (1) or emoji option (2).
	private void onToolClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent;
		
		pendingAction = position;

		switch (position) {
		case 0: {
			intent = new Intent(this, FontSettingsActivity.class);
			startActivity(intent);
			break;
		}
		case 1: {
			boolean showGif = prefs.getBoolean("show_gif", false);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			
			// Item 0 means on and item 1 off, so the current setting is preselected as 0 when
			// show_gif is true, otherwise 1.
			builder.setSingleChoiceItems(new OptionListAdapter(
					getApplicationContext(), 2131165190,
					2131165192,
					showGif ? 0 : 1), showGif ? 0 : 1, this);
			builder.setCancelable(true);
			builder.setTitle(2131361918);
			builder.setNegativeButton(2131361963, null);
			
			builder.show();
			break;
		}
		case 2: {
			boolean emojiSwitch = prefs.getBoolean("iphone_emoji", false);

			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			
			builder.setSingleChoiceItems(2131165190, 
					emojiSwitch ? 0 : 1, this);
			builder.setCancelable(true);
			builder.setTitle(2131362370);
			builder.setNeutralButton(2131361963, this);
			
			builder.show();
			break;
		}
		case 3: {
			intent = new Intent(this, MmsSmsStatActivity.class);
			
			startActivity(intent);
			break;
		}
		case 4: {
			Intent intent2 = new Intent(this, SocialAccountPage.class);
			
			startActivity(intent2);
			break;
		}
		case 5: {
			Intent intent2 = new Intent(this, ActComMore.class);
			intent2.putExtra("com.evteria.walisms.channel_id", 
					"4502003");
			startActivity(intent2);
			break;
		}
		}
	}
	
	// Starts a MessageLoaderThread for the number on its own thread; onContextItemSelected calls
	// this after a block rule is added.
	private void runInBackground(final String number) {
		Thread thread = new MessageLoaderThread(this, number);
		thread.start();

	}
	
	// A network state of -1 counts as offline; with showPrompt set, the offline dialog is posted
	// through uiHandler. Returns true when some network is present.
	boolean isNetworkReady(boolean showPrompt) {
		boolean isNoNetwork = false;
		NetworkStatus status;
		
		status = NetworkStatus.getInstance(getApplicationContext());
		isNoNetwork = (-1 == status.getNetworkState());
		if (isNoNetwork) {
			if (showPrompt) {
				uiHandler.sendEmptyMessage(UI_MSG_NETWORK_UNAVAILABLE);
			}
		}
		return !isNoNetwork;
	}
	
	// Re-reads display preferences and applies only what changed. Returns true when updateTheme
	// reports a new theme, and onScrollFinished then reapplies the theme. The style read from
	// prefs is replaced by AppUtils.resolveThemeStyle before use.
	private boolean applySettings() {
		int titleStyle;
		
		if (null == smsAdapter) {
			return false;
		}
		
		boolean hasChanged = false;
		boolean ret = false;
		titleStyle = prefs.getInt("style", 2);
		titleStyle = AppUtils.resolveThemeStyle(getApplicationContext());
		ret = smsAdapter.updateTheme(titleStyle, prefs);
		if (ret) {
			currentStyle = titleStyle;
		}
		
		int fontSize = prefs.getInt("font_size", 16);
		// Each setting is compared with the cached field so that unchanged preferences cause no
		// redraw.
		if (fontSize != this.fontSize) {
			this.fontSize = fontSize;
			hasChanged = true;
		}
		
		boolean useFont = prefs.getBoolean("font", false);
		if (useFont != this.useFont) {
			this.useFont = useFont;
			hasChanged = true;
		}
		
		boolean useTextColor = prefs.getBoolean("text_color", false);
		if (useTextColor != this.useTextColor) {
			this.useTextColor = useTextColor;
			hasChanged = true;
		}
		
		boolean groupSms = prefs.getBoolean("group_sms_diaplay", true);
		if (groupSms != this.groupSms) {
			this.groupSms = groupSms;
			hasChanged = true;
		}
		
		boolean showArea = prefs.getBoolean("show_area", true);
		if (showArea != this.showArea) {
			this.showArea = showArea;
			hasChanged = true;
		}
		
		boolean pictureMode = prefs.getBoolean("contact_photo", false);
		if (pictureMode != this.contactPhoto) {
			this.contactPhoto = pictureMode;
			hasChanged = true;
		}
		
		boolean iphoneEmoji = prefs.getBoolean("iphone_emoji", false);
		if (iphoneEmoji != this.iphoneEmoji) {
			this.iphoneEmoji = iphoneEmoji;
			hasChanged = true;
		}

		// Reaching here means the user is back on this screen, so deferred reloads may now run.
		if (isNavigating) {
			isNavigating = false;
		}
		
		if (ret) {
			folderPanel.onThemeChanged(currentStyle, prefs);
			toolsPanel
					.setItemListener(currentStyle, prefs);
		}
		
		// A deferred full reload wins over a redraw, and it also covers any pending draft update,
		// so both flags are cleared.
		if (needsReload) {
			needsReload = false;
			hasPendingUpdate = false;
			refreshList();
		}
		else {
			if (hasChanged 
					|| ret) {
				smsAdapter.notifyDataSetChanged();
			}
			else if (hasPendingUpdate) {
				hasPendingUpdate = false;
				smsAdapter.notifyDataSetChanged();
			}
		}
		return ret;
	}

	// Returns true only when a showing popup was closed, so the back key is consumed just in that
	// case.
	final boolean dismissPopupMenu() {   	
	   	if ((null != popupMenu) && (popupMenu.isShowing())){
	   		popupMenu.dismiss();
	   		popupMenu = null;
	   		return true;
	   	}
	   	
	   	return false;
	}
	
	// deletes the selected threads one after another
	final void deleteNextThread() {
		// The chain starts with pendingDeleteId -1, so nothing is removed and the head is taken.
		// Each completion calls back here to drop the finished id. Example: selection [7, 9]
		// deletes 7, then removes 7 and deletes 9, then removes 9; the empty list posts
		// UI_MSG_MSS_THREAD_COMPLETE and resets pendingDeleteId.
		hasDeleteStarted = true;
		if ((null != selectedIds) && (selectedIds.size() > 0)) {
			if (pendingDeleteId != -1l) {
				selectedIds.remove(pendingDeleteId);
			}
			if (selectedIds.size() > 0) {
				pendingDeleteId = selectedIds.get(0);
				// A non-positive id, or no query handler, ends the chain at once and reports
				// completion.
				if ((pendingDeleteId > 0) && (null != queryHandler)) {
					Uri uri = ContentUris.withAppendedId(
							Telephony.Threads.CONTENT_URI,
							pendingDeleteId);
					if (isLocked) {
						queryHandler.startDelete(TOKEN_DELETE_THREAD, null, uri,
								null, null);
					} else {
						queryHandler.startDelete(TOKEN_DELETE_THREAD, null, uri,
								"locked=0", null);
					}
					return;
				}
			}
		}
		
		if (null != uiHandler) {
			uiHandler.sendEmptyMessage(UI_MSG_MSS_THREAD_COMPLETE);
		}
		
		pendingDeleteId = -1;
	}
	
	@Override
	public String getNameFromCursor(Cursor cursor) {
		String nameLocal;
		if (hasRecipientAddress) {
			nameLocal = cursor.getString(1);
			if (nameLocal.indexOf(';')
					!= -1) {
				nameLocal = nameLocal.replace(
						';', ' ');
			}
		}
		else {
			nameLocal = MessageBodyFormatter.format(this, 
					cursor.getString(1),
					true);
		}
		return nameLocal;
	}
	
	@Override
	public void onSyncStarted() {
	}

	@Override
	public void onDraftChanged(long threadId, boolean hasDraft) {
		if ((threadId > 0) 
				&& (1 != selectionCount)
				&& (4 != selectionCount)) {
			if (isNavigating) {
				hasPendingUpdate = true;
			}
			else if (null != uiHandler) {
				uiHandler.sendEmptyMessage(UI_MSG_QUERY_DATA_DELAY);
			}
		}
	}

	boolean isSecureNumber(String address) {
		// False when the address is null or no secureManager exists yet.
		return ((null != address) && (null != secureManager)) 
			? secureManager.isSecure(address) : false;
	}
	
	@Override
	public void onSyncFinished() {
		isDataReady = true;
		if (null != uiHandler) {
			if (isPendingRefresh) {
				isPendingRefresh = false;
				if (!uiHandler.hasMessages(UI_MSG_SETUP_VIEWS)) {
					uiHandler.sendEmptyMessage(UI_MSG_SETUP_VIEWS);
				}
			}
			else {
				if (!uiHandler.hasMessages(UI_MSG_SYNC_FINISHED)) {
					uiHandler.sendEmptyMessage(UI_MSG_SYNC_FINISHED);
				}
			}
		}
	}
	
	@Override
	protected void onStyleApplied(int style) {
		ThemeManager manager;
		
		DrawableCache drawables = DrawableCache.getInstance();
		switch (style) {
		case 0: {
			emptyDrawable = drawables.getDrawable(this,
					R.drawable.ic_dot_white);
			break;
		}
		case 1: {
			emptyDrawable = drawables.getDrawable(this,
					R.drawable.ic_dot_white_white_bg);
			break;
		}
		case 2: {
			emptyDrawable = drawables.getDrawable(this,
					R.drawable.ic_dot_transparent);
			break;
		}
		case 3: {
			manager = ThemeManager.getInstance(themeContext);
			emptyDrawable = manager.getDrawable(
					"button_new_message");
			break;
		}
		}
	}

	@SuppressWarnings("deprecation")
	public void setAllSelected(boolean select) {
		Cursor cursor;
		
		if (!select) {
			selectedIds.clear();
			smsAdapter.notifyDataSetChanged();
		}
		else {
			int count = smsAdapter.getCount();

			int visibleCount = listView.getCount();
			int firstVisible = listView.getFirstVisiblePosition();
			for (int i = 0; i < count; i++) {
				cursor = smsAdapter.getCursor();
				if (cursor.moveToPosition(i)) {
					long id = cursor.getLong(0);
					if (!selectedIds.contains(id)) {
						selectedIds.add(id);
					}
				}
				if (i >= firstVisible) {
					View itemView;
					ImageItemHolder holder;

					for (int j = firstVisible; j < visibleCount; j++) {
						itemView = listView.getChildAt(j - firstVisible);
						if (null != itemView) {
							holder = (ImageItemHolder)itemView
									.getTag();
							if ((null != holder) && (null != holder.rightIconView)) {
								holder.rightIconView
										.setBackgroundDrawable(checkedDrawable);
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public void onItemClick2(int position) {
		Intent intent;
		AlertDialog.Builder builder;
		
		pendingAction = position;
		switch (pendingAction) {
		case MENU_ACTION_MORE: {
			intent = new Intent(this, MoreActivity.class);
			
			startActivity(intent);
			break;
		}
		case MENU_ACTION_SEARCH: {
			builder = new AlertDialog.Builder(this);
			builder.setItems(2131165212, this);
			builder.setCancelable(true);
			builder.setTitle(2131362210);
			
			builder.show();
			
			if (null != uiHandler) {
				uiHandler.sendEmptyMessage(UI_MSG_DISMISS_PROGRESS);
			}
			break;
		}
		case MENU_ACTION_SELECT: {
			// Entering multi-select: onThemeApplied shows the bottom bar and passes the mode to
			// the adapter.
			selectionCount = 1;
			onThemeApplied();
			
			if (null != uiHandler) {
				uiHandler.sendEmptyMessage(UI_MSG_DISMISS_PROGRESS);
			}
			break;
		}
		case MENU_ACTION_COMPOSE: {
			if (0 == selectionCount) {
				intent = new Intent(this, 
						ComposeMessageActivity.class);
				intent.putExtra("cn.com.evteria.walisms.internal", true);
				
				startActivity(intent);
			} else {
				// Outside normal mode the compose action works as the select-all toggle, flipping
				// ready and the header icon before applying it to every row.
				if (ready) {
					ready = false;
					headerButton.setBackgroundDrawable(uncheckDrawable);
				} else {
					ready = true;
					headerButton.setBackgroundDrawable(checkedDrawable);
				}
				if (null == smsAdapter) {
					break;
				}
				
				setAllSelected(ready);
			}
			break;
		}
		case MENU_ACTION_SETTINGS: {
			intent = new Intent(this, QSettingsActivity.class);
			intent.putExtra("cn.com.evteria.walisms.internal", true);
			
			startActivity(intent);
			break;
		}
		case MENU_ACTION_MARK_ALL_READ: {
			// selectionCount 4 makes the observer and draft listener ignore the provider changes
			// this update causes, and onKey cancels both mark-read tokens.
			selectionCount = 4;
			uiHandler.sendEmptyMessage(UI_MSG_MARK_READ_START);
			ContentValues values = new ContentValues();
			values.put("read", 1);
			queryHandler.startUpdate(TOKEN_CLEAR_UNREAD, null, 
					Telephony.Mms.Inbox.CONTENT_URI, values, null, null);
			break;
		}
		case MENU_ACTION_THEME: {
			intent = new Intent(this, ThemeTabActivity.class);
			intent.putExtra("cn.com.evteria.walisms.internal", true);
			startActivity(intent);
			break;
		}
		case MENU_ACTION_SCHEDULE: {
			intent = new Intent(this, ScheduleTaskListActivity.class);
			intent.putExtra("cn.com.evteria.walisms.internal", true);
			startActivity(intent);
			break;
		}
		}
	}
	
	@Override
	public void onPageSelected(int which) {
		if (18 == which) {
			prefs.putString(
					"version_loading",
					"ANDROIDWLDX_3.8.0");
			prefs.save();
			if (null != uiHandler) {
				uiHandler.sendEmptyMessage(UI_MSG_SETUP_VIEWS);
			}
		}
	}

	@Override
	protected void onThemeApplied() {
		switch (selectionCount) {
		case 0: {
			bottomBar.setVisibility(View.GONE);
			headerButton.setBackgroundDrawable(emptyDrawable);
			bottomImage.setVisibility(View.VISIBLE);
			break;
		}
		case 1: {
			ready = false;
			bottomBar.setVisibility(View.VISIBLE);
			headerButton.setBackgroundDrawable(uncheckDrawable);
			bottomImage.setVisibility(View.GONE);
			break;
		}
		}
		if (null != smsAdapter) {
			smsAdapter.setListMode(selectionCount);
		}
	}

	@Override
	protected void applyTheme() {
		int titleStyle;
		int txtColor = 0;
		
		Drawable headerColor2 = null;
		Drawable divider2 = null;
		Drawable selector2 = null;
		Drawable bodyColor2 = null;
		Drawable tail2 = null;

		Resources res;
		String pkg;
		
		DrawableCache drawables = DrawableCache.getInstance();
		titleStyle = prefs.getInt("style", 2);
		res = getResources();
		// onStyleApplied sets emptyDrawable, which onThemeApplied at the end uses for the header in the
		// normal list.
		onStyleApplied(titleStyle);
		// Styles 0 to 2 use bundled resources through DrawableCache; style 3 reads them from an
		// installed theme package by name.
		switch (titleStyle) {
		case 0:
			headerColor2 = drawables.getDrawable(this, 2130837599);
			txtColor = res.getColor(2131230737);
			bodyColor2 = drawables.getDrawable(this, 2130837565);
			tail2 = drawables.getDrawable(this, 2130837568);
			bottomBar.setBackgroundDrawable(drawables.getDrawable(this,
					2130837546));
			bottomBar.setOkBackgroundResource(2130837571);
			bottomBar.setCancelBackground(drawables.getDrawable(this, 
					2130837571));
			accentColor = res.getColor(2131230746);
			checkedDrawable = drawables.getDrawable(this, 
					2130837635);
			uncheckDrawable = drawables.getDrawable(this, 
					2130837651);
			divider2 = drawables.getDrawable(this, 2130837708);
			selector2 = drawables.getDrawable(this, 2130837562);
			break;
		case 1:
			headerColor2 = drawables.getDrawable(this, 2130837600);
			txtColor = res.getColor(2131230762);
			bodyColor2 = drawables.getDrawable(this, 2130837566);
			tail2 = drawables.getDrawable(this, 2130837569);
			bottomBar.setBackgroundDrawable(drawables.getDrawable(this, 
					2130837547));
			bottomBar.setOkBackgroundResource(2130837572);
			bottomBar.setCancelBackground(drawables.getDrawable(this, 
					2130837572));
			accentColor = res.getColor(2131230772);
			checkedDrawable = drawables.getDrawable(this, 
					2130837636);
			uncheckDrawable = drawables.getDrawable(this, 
					2130837652);
			divider2 = drawables.getDrawable(this, 2130837709);
			selector2 = drawables.getDrawable(this, 2130837563);
			break;
		case 3:
			pkg = prefs.getString("theme_package_name");
			if (AppUtils.isPackageInstalled(this, pkg)) {
				ThemeManager theme = ThemeManager.getInstance(themeContext);
				theme.loadThemePackage(pkg);
				
				headerColor2 = theme.getDrawable("bg_top");
				txtColor = theme.getColor("title");
				
				bodyColor2 = theme.getDrawable("bg_main");
				tail2 = theme.getTailDrawable("bg_main_tail");
				
				bottomBar.setBackgroundDrawable(theme.getDrawable(
						"bg_bottom"));
				
				bottomBar.setOkBackground(theme.getDrawable("bg_ok_contact"));
				bottomBar.setCancelBackground(theme.getDrawable("bg_ok_contact"));

				accentColor = theme.getColor("bg_button_contact");
				checkedDrawable = theme.getDrawable(
						"contact_checked");
				uncheckDrawable = theme.getDrawable(
						"contact_uncheck");
				
				divider2 = theme.getDrawable("list_divider");
				selector2 = theme.getDrawable("bg_listitem_selector");
				break;
			}
			// theme package is missing: reset to the default style and fall through
			PreferenceStore store = PreferenceStore.getInstance(this);
			store.putString("style", "2");
			store.save();
		case 2:
			headerColor2 = drawables.getDrawable(this, 2130837598);
			txtColor = res.getColor(2131230794);
			bodyColor2 = drawables.getDrawable(this, 2130837564);
			tail2 = drawables.getDrawable(this, 2130837567);
			bottomBar.setBackgroundDrawable(drawables.getDrawable(this, 
					2130837545));
			bottomBar.setOkBackgroundResource(2130837570);
			bottomBar.setCancelBackground(drawables.getDrawable(this, 
					2130837570));
			accentColor = res.getColor(2131230803);
			checkedDrawable = drawables.getDrawable(this, 
					2130837634);
			uncheckDrawable = drawables.getDrawable(this, 
					2130837650);
			divider2 = drawables.getDrawable(this, 2130837707);
			selector2 = drawables.getDrawable(this, 2130837561);
			break;
		default:
			break;
		}
		// The OK text is always gray, and the cancel text takes the accent color chosen above.
		bottomBar.setOkTextColor(Color.GRAY);
		bottomBar.setCancelTextColor(accentColor);
		folderPanel.setTitleBackground(headerColor2);
		headerLayout.setBackgroundDrawable(headerColor2);
		toolsPanel.setTitleBackground(headerColor2);
		titleView.setTextColor(txtColor);
		folderPanel.setTitleColor(txtColor);
		toolsPanel.setTitleColor(txtColor);
		listContainer.setBackgroundDrawable(bodyColor2);

		folderPanel.setContentBackground(bodyColor2);
		toolsPanel.setContentBackground(bodyColor2);
		listContainer.setBackgroundImage(tail2);
		folderPanel.setContentDrawable(tail2);
		toolsPanel.setContentDrawable(tail2);
		listView.setDivider(divider2);
		listView.setSelector(selector2);
		
		folderPanel.setDividerAndSelector(divider2, selector2);
		
		onThemeApplied();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 513:
		case 529: {
			if (-1 == resultCode) {
				setupViews();
			}
			else {
				finish();
			}
			break;
		}
		case 12301: {
			if (!prefs.getBoolean("re_wali_network", false)) {
				if (DeviceIdLists.isGroupA("4502003")) {
					prefs.putString("re_wali_network",
							"true");
					prefs.save();
				}
				else {
					if (AppUtils.hasNetworkAssistant(this)) {
						prefs.putString("re_wali_network",
								"true");
						prefs.save();
					}
					else {
						uiHandler.sendEmptyMessageDelayed(UI_MSG_FIRST_ADD_CHANNEL, 
								500);
					}
				}
			}
			break;
		}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		switch (pendingAction) {
		case ID_DELETE: {
			if (needsReload) {
				needsReload = false;
				refreshList();
			}
			break;
		}
		case UI_MSG_SHOW_EMPTY_PROMPT: {
			if (null != ignoreCheckBox) {
				if (ignoreCheckBox.isChecked()) {
					prefs.putString("ignore_no_msg",
							"true");
					prefs.save();
				}
			}
			break;
		}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent;
		Context context;
		
		AlertDialog.Builder builder;
		EmojiPluginDialogListener listener;
		GifPluginDialogListener listener2;
		
		String tag = (String)cubeWorkspace.getCurrentView().getTag();
		// On the tools panel, pendingAction is a tool position or a plugin-dialog case; on the
		// list panel it is a popup action or message id; on the folder panel nothing happens.
		if (tag.equals("tools")) {
			toolLabel: switch (pendingAction) {
			case 1: {
				if (which >= 0) {
					switch (which) {
					case 0: {
						File file = new File(getFilesDir(), "idx");
						
						// An existing "idx" file in the files directory means the GIF data is
						// already present, so the option is turned on and the dialog closed at
						// once.
						if (file.exists()) {
							prefs.putString("show_gif",
									"true");
							dialog.dismiss();
							break toolLabel;
						}
						try {
							context = themeContext.createPackageContext(
									"cn.com.evteria.walisms.plugin.gif", 
									Context.CONTEXT_IGNORE_SECURITY);
						} catch (PackageManager.NameNotFoundException e) {
							context = null;
						}
						// If the plugin package is installed, its "idx" and "dat" assets are
						// copied into this app's files before enabling the option.
						if ((null != context)) {
							QSettingsActivity.copyAssetToFiles(this, 
									"idx", "idx", context);
							QSettingsActivity.copyAssetToFiles(this, 
									"dat", "dat", context);
						
							// These writes are not saved here; onScrollFinished saves prefs when
							// the list panel becomes current again.
							prefs.putString("show_gif",
									"true");
							
							break;
						}
					
						// With neither data nor plugin present, a package receiver is registered
						// and the user is asked to get the plugin.
						registerPackageReceiver();
						
						builder = new AlertDialog.Builder(themeContext);
						builder.setCancelable(true);
						builder.setTitle(2131361810);
						builder.setMessage(2131362244);			
						builder.setNegativeButton(android.R.string.cancel, null);
						listener2 = new GifPluginDialogListener(this);
						builder.setPositiveButton(android.R.string.ok, listener2);			
						builder.show();
						break;
					}
					case 1: {
						prefs.putString("show_gif",
								"false");
						break;
					}
					}
					dialog.dismiss();
				}
				break;
			}
			
			case 2: {
				if (which >= 0) {
					switch (which) {
					case 0: {
						// The emoji option only turns on when the plugin package is installed;
						// otherwise a dialog offers to get it.
						if (AppUtils.isPackageInstalled(getApplicationContext(), 
								"cn.com.evteria.walisms.plugin.emoji")) {
							prefs.putString("iphone_emoji",
									"true");
							break;
						}
						
						builder = new AlertDialog.Builder(this);
						builder.setCancelable(true);
						builder.setTitle(2131361810);
						builder.setMessage(2131362371);			
						builder.setNeutralButton(2131361963, null);
						listener = new EmojiPluginDialogListener(this);
						builder.setPositiveButton(2131361962, listener);			
						builder.show();
						break;
					}
					case 1: {
						prefs.putString("iphone_emoji", "false");
						break;
					}
					}

					dialog.dismiss();
				}
				break;
			}
			case 48: {
				if (which >= 0) {
					// A list tap only records the source; the positive button then opens the
					// market search for choice 0 or the plugin link for any other.
					dialogChoice = which;
				}
				else if (AlertDialog.BUTTON_POSITIVE == which) {
					if (0 == dialogChoice) {
						AppUtils.openMarketSearch(this, "cn.com.evteria.walisms.plugin.gif");
					}
					else {
						AppUtils.openViewIntent(this, QSettingsActivity.gifPluginUri);
					}
				}
				break;
			}
			case 49: {
				if (which >= 0) {
					dialogChoice = which;
				}
				else if (AlertDialog.BUTTON_POSITIVE == which) {
					if (0 == dialogChoice) {
						AppUtils.openMarketSearch(this, "cn.com.evteria.walisms.plugin.emoji");
					}
					else {
						AppUtils.openViewIntent(this, QSettingsActivity.emojiPluginUri);
					}
				}
				break;
			}
			}
		}
		else if (!tag.equals("folder")) {
			switch (pendingAction) {
			case MENU_ACTION_SEARCH: {
				isNavigating = true;
				intent = new Intent(this, SearchActivity.class);
				
				intent.putExtra("cn.com.evteria.walisms.open_secure", false);
				// List item 0 opens search with method 0, and any other item with method 1.
				if (which == 0) {
					intent.putExtra("cn.com.evteria.walisms.method", 0);
				} else {
					intent.putExtra("cn.com.evteria.walisms.method", 1);
				}
				
				startActivity(intent);
				break;
			}
			// This is the negative button of the delete confirmation; declining runs the reload
			// that was deferred while in multi-select.
			case ID_DELETE: {
				if (needsReload) {
					needsReload = false;
					refreshList();
				}
				break;
			}
			case UI_MSG_FIRST_ADD_CHANNEL: {
				if (AlertDialog.BUTTON_POSITIVE == which) {
					try {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://wap.sms-vendor.example/common/prog/index.php?pid=56434&cid=1005001"));
						themeContext.startActivity(intent);
					} catch (Exception e) {
					}
				}
				break;
			}
			case UI_MSG_NETWORK_UNAVAILABLE: {
				if (AlertDialog.BUTTON_POSITIVE == which) {
					intent = new Intent(
							android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					
					startActivity(intent);
				}
				break;
			}
			case UI_MSG_SHOW_EMPTY_PROMPT: {
				if (null != ignoreCheckBox) {
					if (ignoreCheckBox.isChecked()) {
						prefs.putString("ignore_no_msg",
								"true");
						prefs.save();
					}
				}
				if (AlertDialog.BUTTON_POSITIVE == which) {
					refreshList();
				}
				break;
			}
			case UI_MSG_JUMP_TO_WEIBO: {
				if (AlertDialog.BUTTON_POSITIVE == which) {
					// The link opens only with a network; otherwise the offline dialog is posted
					// instead.
					if (isNetworkReady(false)) {
						AppUtils.openSinaWeibo(this);
						
						break;
					}
					
					uiHandler.sendEmptyMessage(UI_MSG_NETWORK_UNAVAILABLE);
				}
				break;
			}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent;
		AlertDialog.Builder builder;
		
		pendingAction = id;

		switch (pendingAction) {
		case ID_OKAY: {
			if (0 == selectionCount) {
				isNavigating = true;
				intent = new Intent(this, ComposeMessageActivity.class);
				intent.putExtra("cn.com.evteria.walisms.internal", true);
				
				startActivity(intent);
			} else {
				// In multi-select, OK toggles select-all and updates the bottom bar to 0 or the
				// adapter's full count before applying it to the rows.
				if (ready) {
					updateBottomBar(0);
					ready = false;
					headerButton.setBackgroundDrawable(uncheckDrawable);
				} else {
					ready = true;
					headerButton.setBackgroundDrawable(checkedDrawable);
					if (null != smsAdapter) {
						updateBottomBar(smsAdapter.getCount());
					}
				}
				setAllSelected(ready);
				
			}
			break;
		}
		case ID_DELETE: {
			builder = new AlertDialog.Builder(
					this);
			builder.setTitle(2131361861);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(true);
			builder.setOnCancelListener(this);
			builder.setPositiveButton(2131361960,
					new ReadOptionDialogListener(this));
			builder.setNegativeButton(2131361961,
					this);

			// The confirmation text is formatted with the number of selected threads, 0 if there
			// is no selection list.
			int count = selectedIds != null ? selectedIds.size() : 0;

			String msg = String.format(getString(
					2131361862), count);

			if (selectedCount > 4) {
				ignoreCheckBox = new CheckBox(themeContext);
				
				String title = getResources().getString(2131362214);
				builder.setView(BaseActivity.createCheckBoxRow(themeContext, 
						msg, ignoreCheckBox, title));
			}
			else {
				builder.setMessage(msg);
			}
			builder.show();
			break;
		}
		case ID_CANCEL: {
			selectionCount = 0;
			onThemeApplied();
			break;
		}
		}
	}
	
	// Padding is recomputed only when the orientation really changed, for all three scrolling
	// views.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
			applyPadding(folderPanel.getListView());
			applyPadding(listView);
			applyPadding(toolsPanel.getGridView());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AlertDialog.Builder builder;
		
		pendingAction = item.getItemId();
		switch (pendingAction) {
		case MENU_ITEM_DELETE: {
			builder = new AlertDialog.Builder(this);
			builder.setTitle(2131361953);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(true);
			ThreadDeleteListener listener1 = new ThreadDeleteListener(this);
			builder.setPositiveButton(2131361962, listener1);
			builder.setNegativeButton(2131361961, null);
			
			if (selectedCount > 4) {
				this.ignoreCheckBox = new CheckBox(
						themeContext);
				
				String title = getResources().getString(
						2131362214);
				builder.setView(BaseActivity.createCheckBoxRow(themeContext, 
						getResources()
							.getString(2131361955), 
						this.ignoreCheckBox, title));
			}
			else {
				builder.setMessage(2131361955);
			}
			
			builder.show();
			break;
		}
		case MENU_ITEM_MESSAGE: {
			openConversation(selectedAddress, selectedThreadId, 
					5, 
					selectedMessageCount);
			break;
		}
		case MENU_ITEM_CALL: {
			if (StringUtil.isPhoneNumberValid(selectedAddress)) {
				dialPhone(selectedAddress);
			}
			else {
				Toast.makeText(this, 2131362137, 
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		
		case MENU_ITEM_DETAIL: {
			ContactUtils.openContact(this, personId);
			
			break;
		}
		
		case MENU_ITEM_ADD_CONTACT: {
			ContactUtils.addOrEditContact(this, selectedAddress);
			break;
		}
		
		case MENU_ITEM_INSERT_NEW_CONTACT: {
			ContactUtils.insertContact(this, selectedAddress);
			break;
		}
		case MENU_ITEM_SECURE_ADD: {
			if (secureManager.addSecureNumber(selectedAddress)) {
				uiHandler.sendEmptyMessage(UI_MSG_QUERY_DATA);
				Toast.makeText(this, 2131362282, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case MENU_ITEM_SECURE_REMOVE: {
			if (secureManager.removeSecureNumber(selectedAddress)) {
				uiHandler.sendEmptyMessage(UI_MSG_QUERY_DATA);
				Toast.makeText(this, 2131362283, 
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case MENU_ITEM_BLOCK: {
			String formattedAddr = null;
			// The address is normalized by PhoneNumber before the rule lists are checked, so the
			// number is compared in one form. Type 2 and type 1 matches each give their own toast
			// and add nothing.
			PhoneNumber phoneNumber = new PhoneNumber();
			phoneNumber.disableCallingCardStrip();							
			phoneNumber.setNumber(selectedAddress);
			formattedAddr = phoneNumber.getNumber();
			FirewallRules.open(themeContext.getApplicationContext());
			if (FirewallRules.contains(formattedAddr, 2)) {
				Toast.makeText(this, 2131362202, 
						Toast.LENGTH_SHORT).show();
			}
			else if (FirewallRules.contains(formattedAddr, 1)) {
				Toast.makeText(this, 2131362204, 
						Toast.LENGTH_SHORT).show();
			}
			else {
				ContactInfo2 areaInfo;
				AreaLookup lookup = AreaLookup.getInstance(
						themeContext.getApplicationContext());
				areaInfo = lookup.findAreaInfo(selectedAddress, false);
				// The new type-2 rule carries the contact name when the lookup found one. A result
				// above 0 counts as added, after which runInBackground starts work on the number.
				if (FirewallRules.addRule(
						2, 
						formattedAddr, 
						(null != areaInfo) ? areaInfo.name : null, 
						1) > 0) {
					Toast.makeText(this, 2131362200, Toast.LENGTH_SHORT)
						.show();
					
					runInBackground(formattedAddr);
				}
				else {
					Toast.makeText(this, 2131362201, Toast.LENGTH_SHORT)
						.show();
				}
			}
			
			break;
		}
		}
		return super.onContextItemSelected(item);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Startup order: read the intent extras, start WaliSmsService, register the observer and
		// draft listener, probe columns in initData, then choose the first screen by posting a
		// uiHandler message.
		selectedCount = SdkVersion.getLevel();
		orientationLocked = true;
		Intent intent = getIntent();
		if (null != intent) {
			isNoSecure = intent.getBooleanExtra("cn.com.evteria.walisms.no_secure", false);
		}
		clearNotifyType = intent.getStringExtra("cn.com.evteria.walisms.clear_notify_type");
		if (null != intent) {
			listMode = intent.getIntExtra(
					"cn.com.evteria.walisms.sms_list_mode", 
					MODE_SMS);
		}
		Intent intent2 = new Intent(this, WaliSmsService.class);
		startService(intent2);

		registerObserver();
		ThreadDraftCache.getInstance().addListener((ThreadDraftCache.DraftListener) this);
		
		initData();
		
		// Without "first" this is the first start. Otherwise the stored marker is compared
		// case-insensitively as text: below ANDROIDWLDX_2.1.0, or missing, posts the area upgrade;
		// equal to the marker onPageSelected writes goes straight to views; anything else shows
		// the tip, and below ANDROIDWLDX_3.6.0 reloads area data first (e.g. "ANDROIDWLDX_3.5.0").
		if (prefs.getString("first") == null) {
			isFirstLoad = false;
			uiHandler.sendEmptyMessage(UI_MSG_FIRST_START);
		} else {
			String sysVersion = prefs
					.getString("version_loading");
			if ((null != sysVersion)
					&& (sysVersion.compareToIgnoreCase("ANDROIDWLDX_2.1.0") >= 0)) {
				if (!sysVersion.equalsIgnoreCase("ANDROIDWLDX_3.8.0")) {					
					if (sysVersion.compareToIgnoreCase("ANDROIDWLDX_3.6.0") < 0) {
						AreaManager mgr = AreaManager.getInstance();
						mgr.init(2131099648, 
								2131099650, 2131099649);
						
						AreaLoader loader = new AreaLoader(this);
						loader.load();
					}
					
					uiHandler.sendEmptyMessage(UI_MSG_FIRST_TIP);
				} else {
					isDataReady = true;
					uiHandler.sendEmptyMessage(UI_MSG_SETUP_VIEWS);
				}
			} else {
				uiHandler.sendEmptyMessage(UI_MSG_UPGRADE_AREA);
			}
		}
		
		if (null != clearNotifyType) {
			uiHandler.sendEmptyMessage(UI_MSG_CLEAR_NOTIFY);
		}
		isAppStore = AppUtils.isAppStoreInstalled(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (1 == selectionCount) {
			return;
		}
		
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		Cursor cursor = (Cursor) listView.getAdapter().getItem(
				info.position);

		if ((null == cursor) || (cursor.isClosed())) {
			return;
		}
		
		String title;
		
		selectedThreadId = cursor.getLong(0);
		selectedMessageCount = cursor.getInt(6);
		
		selectedAddress = getNameFromCursor(cursor);
		
		ContactCache2 contactCache = ContactCache2.getInstance(
				getApplicationContext());
		ContactInfo2 contact = contactCache.getContact(
				selectedAddress);
		boolean hasNewMenu;
		
		personId = 0;
		if (null != contact) {
			personId = contact.personId;
		}
		
		// Contact detail appears only for a single address with a positive person id; single
		// addresses without one get the insert and add-contact items instead.
		boolean isSingle = StringUtil.hasNoSpaces(selectedAddress);
		hasNewMenu = (personId > 0) && isSingle;
		if ((null != contact) && (null != contact.name)) {
			title = contact.name;
		} 
		else {
			if (null != selectedAddress) {
				if (!isSingle 
						&& StringUtil.isPhoneNumberValid(
						selectedAddress)) {
					// group address: resolve each number to a contact name
					String[] parts = selectedAddress.split(" ");
					if (null == parts) {
						title = selectedAddress;
					}
					else {
						StringBuilder builder = new StringBuilder(128);
						int size = parts.length;
						String part;
						ContactInfo2 record;
						
						for (int i=0; i<size; i++) {
							part = parts[i];
							record = contactCache.getContact(part);
							if ((null != record) 
									&& (null != record.name)) {
								builder.append(record.name);
							}
							else {
								builder.append(part);
							}
							
							if (i != size - 1) {
								builder.append(' ');
							}
						}
						
						title = builder.toString();
					}
				}
				else {
					title = selectedAddress;
				}
			}
			else {
				title = "";
			}
		}
		
		menu.setHeaderTitle(title);
		menu.add(0, MENU_ITEM_DELETE, 0, 2131361890);

		if (hasNewMenu) {
			menu.add(0, MENU_ITEM_DETAIL, 0, 2131361885);
		}
		else if (isSingle) {
			menu.add(0, MENU_ITEM_INSERT_NEW_CONTACT, 0,
					2131361889);
			menu.add(0, MENU_ITEM_ADD_CONTACT, 0,
					2131361888);
		}
		
		if (isSingle 
				&& StringUtil.isPhoneNumberValid(selectedAddress)) {
			menu.add(0, MENU_ITEM_BLOCK, 0, 2131362192);
		}
		
		menu.add(0, MENU_ITEM_MESSAGE, 0, 2131361892);
		
		if (isSingle) {
			menu.add(0, MENU_ITEM_CALL, 0, 2131361882);
		}
		
		// Group addresses (containing a space) and a null address get no secure items.
		if ((null == selectedAddress) || selectedAddress.contains(" ")) {
			;
		}
		else if (secureManager.isSecure(selectedAddress)) {
			menu.add(0, MENU_ITEM_SECURE_REMOVE, 0, 
					2131362281);
		}
		else {
			menu.add(0, MENU_ITEM_SECURE_ADD, 0, 2131362280);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		uiHandler = null;
		
		if (null != smsAdapter) {
			Cursor oldCursor = smsAdapter.getCursor();
			if ((null != oldCursor) && (!oldCursor.isClosed())) {
				oldCursor.close();
			}
			smsAdapter.release();
			smsAdapter = null;
		}
		
		queryHandler = null;
		if (null != smsObserver) {
			ContentResolver resolver = this.getContentResolver();
			resolver.unregisterContentObserver(smsObserver);
			smsObserver = null;
		}
		ThreadDraftCache.getInstance().removeListener(this);
		SecureManager.getInstance(getApplicationContext())
				.release();
		
		queryColumns.clear();
		queryColumns = null;
		columnsBasic = null;
		columnsWithVip = null;
		
		if (prefs.getInt("secure_mode", 0) != 0) {
			AppUtils.startSecureService(getApplicationContext());
		}
		
		((WaliSmsApp)getApplication()).stopSensorMonitor();
		
		if (null != eventLogger) {
			eventLogger.saveLog();
		}
	}

	@Override
	public void onDismiss() {
		this.popupMenu = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String tag = (String)cubeWorkspace.getCurrentView().getTag();
		
		if (tag.equals("folder")) {
			onFolderClick(parent, view, position, id);
		}
		else if (tag.equals("tools")) {
			onToolClick(parent, view, position, id);
		}
		else {
			onSmsClick(parent, view, position, id);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (null != progressDialog) 
				&& (progressDialog.isShowing())) {
			if (1 == selectionCount) {
				if (null != smsAdapter) {
					if (null != selectedIds) {
						selectedIds.clear();
					}
				}
				queryHandler.cancelOperation(TOKEN_DELETE_THREAD);
				uiHandler.sendEmptyMessage(UI_MSG_MSS_THREAD_COMPLETE);
			}
			else if (4 == selectionCount) {
				queryHandler.cancelOperation(TOKEN_CLEAR_UNREAD);
				queryHandler.cancelOperation(TOKEN_MARK_READ);
				uiHandler.sendEmptyMessage(UI_MSG_MARK_READ_CANCELED);
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!isMenuLocked
				&& ((KeyEvent.KEYCODE_SEARCH == keyCode)
						|| (KeyEvent.KEYCODE_MENU == keyCode))) {
			return true;
		}
		if (1 == selectionCount) {
			if ((KeyEvent.KEYCODE_SEARCH == keyCode)
					|| (KeyEvent.KEYCODE_MENU == keyCode)) {
				return true;
			}
			
			if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
				selectionCount = 0;
				onThemeApplied();
				
				return true;
			}
		}
		
		if ((keyCode == KeyEvent.KEYCODE_BACK) 
			&& (dismissPopupMenu())) {
			return true;
		}
		// back from the unread list returns to the full list
		else if (isReady
				&& (MODE_UNREAD == listMode) 
				&& (keyCode == KeyEvent.KEYCODE_BACK)) {
			eventLogger.recordAttachment(1011);
			listMode = MODE_SMS;
			folderPanel.setItemSet(2131165222);
			refreshList();
			
			String tag = (String)cubeWorkspace.getCurrentView().getTag();
			if (tag.equals("folder")) {
				cubeWorkspace.scrollToNext();
			}
			else if (tag.equals("tools")) {
				cubeWorkspace.scrollToPrevious();
			}
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (null != intent) {
			switch (intent.getIntExtra("cn.com.evteria.walisms.sms_list_mode", MODE_SMS)) {
			case MODE_SMS: {
				if (MODE_SMS != listMode) {
					listMode = MODE_SMS;
					refreshList();
				}
				break;
			}
			case MODE_UNREAD: {
				if (MODE_UNREAD != listMode) {
					listMode = MODE_UNREAD;
					refreshList();
				}
				break;
			}
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Closes any progress dialog when the screen leaves the foreground; onStop does the same.
		uiHandler.sendEmptyMessage(UI_MSG_DISMISS_PROGRESS);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		String tag = (String) cubeWorkspace.getCurrentView().getTag();
		
		if (tag.equals("sms")) {
			if ((null != popupMenu) && (popupMenu.isShowing())) {
				popupMenu.dismiss();
				popupMenu = null;
			} 
			else {
				if (null == menuLabelIds) {
					this.menuLabelIds = new int[] {
						2131361893,
						2131361894,
						2131361895,
						2131361899
					};
				}
				
				if (null == menuActionIds) {
					this.menuActionIds = new int[] {
						MENU_ACTION_COMPOSE,
						MENU_ACTION_THEME,
						MENU_ACTION_SETTINGS,
						MENU_ACTION_SELECT
					};
				}
				
				if (null == menuIconIds) {
					this.menuIconIds = new int[] {
						2130837742,
						2130837752,
						2130837749,
						2130837740
					};
				}
				
				if (null == toolbarLabelIds) {
					this.toolbarLabelIds = new int[] {
						2131362337,
						2131362338,
						2131362209,
						2131361896
					};
				}
				
				if (null == toolbarActionIds) {
					this.toolbarActionIds = new int[] {
						MENU_ACTION_MARK_ALL_READ,
						MENU_ACTION_SCHEDULE,
						MENU_ACTION_SEARCH,
						MENU_ACTION_MORE
					};
				}
				
				if (null == toolbarIconIds) {
					this.toolbarIconIds = new int[] {
						2130837738,
						2130837747,
						2130837748,
						2130837739
					};
				}
				
				popupMenu = BaseActivity.createMenuPopup(
						this, this,
						menuActionIds,
						menuIconIds, 
						menuLabelIds, 
						null,
						toolbarActionIds,
						toolbarIconIds,
						toolbarLabelIds,
						null,
						this.density);
				
				popupMenu.setBackgroundDrawable(getResources().getDrawable(2130837717));
				popupMenu.setFocusable(true);
				View decor = getWindow().peekDecorView();
				
				this.popupMenu.showAtLocation(decor, Gravity.BOTTOM, 0, 0);
				popupMenu.setOnDismissListener(this);
			}
			
			return true;
		}
		return false;
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!isReady) {
			return;
		}
		
		if (isFirstLoad) {
			uiHandler.sendEmptyMessage(UI_MSG_QUERY_DATA);
			isFirstLoad = false;
		}
		else {
			applySettings();
		}
		applyTheme();
		
		if ((savedPosition >= 0) && (null != listView)) {
			listView.setSelection(savedPosition);
		}
		
		if (showWeiboPrompt) {
			uiHandler.sendEmptyMessage(UI_MSG_JUMP_TO_WEIBO);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		uiHandler.sendEmptyMessage(UI_MSG_DISMISS_PROGRESS);
	}

	// Writes "first" once; onCreate treats its absence as a first start.
	public void markFirstRun() {
		if (prefs.getString("first") == null) {
			prefs.putString("first", "true");
			prefs.save();
		}
	}

	public void setupViews() {
		// Builds the cube with the folder panel, the list panel tagged "sms" and the tools panel
		// in that order. Back handling depends on the order: scrollToNext moves folder to list and
		// scrollToPrevious moves tools to list. The adapter and query handler must exist before
		// isReady is set and the first query is posted.
		LinearLayout.LayoutParams params;
		
		currentStyle = AppUtils.resolveThemeStyle(getApplicationContext());
		isFirstLoad = true;
		
		AppUtils.clearAppReleaseListener(getApplicationContext());
		
		selectionCount = 0;
		
		cubeWorkspace = new CubeWorkspace(this);
		cubeWorkspace.setScrollListener(this);
		
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
				LinearLayout.LayoutParams.FILL_PARENT);
		cubeWorkspace.setLayoutParams(params);
		
		// 1st panel
		folderPanel = new ListPanel(this, this.density);
		View view = folderPanel.createView(this, "folder");
		cubeWorkspace.addView(view, params);
		folderPanel.initAdapter(currentStyle);
		applyPadding(folderPanel.getListView());
		
		// 2nd panel
		initViews(true);
		titleView.setText(2131361914);
		
		rootLayout.setTag("sms");
		cubeWorkspace.addView(rootLayout, params);

		// 3rd panel
		toolsPanel = new FacePanel(this, this.density);
		view = toolsPanel.createView(this, "tools");
		cubeWorkspace.addView(view, params);
		toolsPanel.bindAdapter(currentStyle);
		
		setContentView(this.cubeWorkspace);
		// If marking the first run throws BadTokenException, the contact cache is cleared instead.
		try {
			markFirstRun();
		} 
		catch (WindowManager.BadTokenException e) {
			ContactCache contactCache = ContactCache.getInstance(
					getApplicationContext());
			if (null != contactCache) {
				contactCache.clearCache();
			}
		}
		
		smsAdapter = new SmsListAdapter(this, 
				currentStyle,
				selectionCount);
		
		listView.setAdapter(smsAdapter);
		
		setPaddedContent(listView);
		queryHandler = new SmsQueryHandler(this);
		
		isReady = true;
		if (isFirstLoad) {
			uiHandler.sendEmptyMessage(UI_MSG_QUERY_DATA);
			isFirstLoad = false;
		}
		
		applyTheme();
		uiHandler.sendEmptyMessage(UI_MSG_LOAD_ADS);
		isMenuLocked = true;
		if (isBlankMode) {
			uiHandler.sendEmptyMessageDelayed(
					UI_MSG_LOAD_AD_AFTER_GUIDE, 
					500);
		}
		
		eventLogger = AttachmentLog.getInstance(getApplicationContext());
		
		// prompt for weibo once on the third launch
		final int total = 3;
		// login_ts counts setups: it goes 0, 1, 2, 3 over the first three. The next setup reads 3
		// and posts the prompt once, marking csweibo_m so it never repeats.
		int count = prefs.getInt("login_ts", 0);
		if (total == count) {
			if (prefs.getString("csweibo_m") == null) {
				prefs.putString("csweibo_m", "true");
				prefs.save();
				
				uiHandler.sendEmptyMessage(UI_MSG_JUMP_TO_WEIBO);
			}
		}
		else if (count < total) {
			++count;
			prefs.putString("login_ts", "" + count);
			prefs.save();
		}
	}

	@Override
	public void onScrollFinished() {
		if (((String) cubeWorkspace.getCurrentView().getTag()).equals("sms")) {
			prefs.save();
			if (applySettings()) {
				applyTheme();
			}
		}
	}
}
