/*
 * Shows intercepted spam SMS from SmsDao, newest first, with a per-message context menu, an
 * options menu and a multi-select mode for bulk deletion. onCreate either builds the UI at once
 * through initUi or first asks for a lock password or pattern, depending on the "secure_mode"
 * preference; the first resume afterwards loads the list and starts a scan. Background threads, a
 * broadcast receiver and SmsSendController report back through the handler with integer message
 * codes. Every dialog callback dispatches on pendingAction, which holds the id of whatever opened
 * that dialog. selectionCount switches between normal mode (0) and selection mode (1), and
 * onThemeApplied redraws the header and bottom bars to match.
 */
package com.pelritix.firewall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evteria.walisms.ComposeMessageActivity;

import com.evteria.walisms.ui.common.ExtendedItemHolder;
import com.evteria.walisms.ui.common.SmsListAdapter;
import com.evteria.walisms.ui.common.SmsListBaseActivity;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.secure.ConfirmLockPassword;
import com.evteria.walisms.ui.secure.ConfirmLockPattern;

import unnamed.AppUtils;
import unnamed.AreaLookup;
import unnamed.ContactInfo2;
import unnamed.DrawableCache;
import unnamed.FirewallRules;
import unnamed.NetworkStatus;
import unnamed.PhoneNumber;
import unnamed.SmsDao;
import unnamed.SmsSendController;
import unnamed.ThemeManager;
import unnamed.StringUtil;

/**
 * Acts as its own listener for dialog clicks, cancels and keys and for SmsSendController results,
 * so one pendingAction field must identify the dialog currently showing.
 */
public class SpamSmsListActivity extends SmsListBaseActivity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, DialogInterface.OnKeyListener, SmsSendController.SendCallback {
	/**
	 * Column order matters: the code reads by index, with 0 as id, 1 as address, 2 as body and 3
	 * as date.
	 */
	private final String[] projection;
	/**
	 * Bundle keys under which onResult passes the detail text and the count with message 779.
	 */
	private final String detailKey;
	private final String sizeKey;
	private int tintColor;
	private TextView bottomBar2;
	private Button selectAllButton;
	
	private int selectedMessageId;
	private String phoneNumber;
	private String displayName;
	private String messageBody;
	
	private SmsListAdapter adapter;
	/**
	 * Set just before a dialog opens, to a view id (133, 134, 135, 144, 147), a context item id
	 * (16, 17, 44) or an internal code (774, 24628), so the dialog callbacks know what to do.
	 */
	int pendingAction;
	
	private boolean uiInitialized;
	/**
	 * Set by initUi and consumed once by onResume or onActivityResult, so the first list load and
	 * scan run exactly once.
	 */
	private boolean pendingInitialLoad;
	/**
	 * Set by onCancel while a progress dialog is up; refreshAll clears it before starting a new
	 * load.
	 */
	boolean cancelled;
	/**
	 * Checked before each deletion in deleteSelected, and reset to false just before a bulk delete
	 * starts.
	 */
	boolean stopDeleting;
	int pendingCountA;
	/**
	 * Reset to 0 by refreshAll; when it is positive, dismissing or clicking an unrelated dialog
	 * reloads the list.
	 */
	int pendingRefreshes;
	/**
	 * Taken from the launch intent; it forces the lock check, is passed to startScan and makes
	 * onDestroy start the secure service.
	 */
	private boolean clearNotify;
	private int listStyle;
	private BroadcastReceiver smsReceiver;
	/**
	 * A non-null value means a progress dialog is up; onCancel and onKey both test it.
	 */
	ProgressDialog progressDialog;
	private SmsSendController spamTask;
	
	/**
	 * Created in the constructor, so it is bound to the looper of the thread that constructs the
	 * activity.
	 */
	Handler handler;
	
	public SpamSmsListActivity()
	{
		detailKey = "detail";
		sizeKey = "size";
		stopDeleting = false;
		uiInitialized = false;
		projection = new String[] {"_id", "address", "body", "date", "firewall_log_rule_id", "read"};
		handler = new SpamSmsListHandler(this);
	}
	
	/**
	 * Starts a CancelSpamNotifyThread and returns at once without waiting for it.
	 */
	public static void startScan(Context context, boolean clearNotify)
	{
		new CancelSpamNotifyThread(context, clearNotify).start();
	}
	
	/**
	 * Hands the number to a new DeleteAddressThread and returns without waiting for it.
	 */
	private void loadSpamByNumber(String phoneNumber)
	{
		new DeleteAddressThread(this, phoneNumber).start();
	}
	
	/**
	 * Must run before the list is used: it opens SmsDao and registers the receiver, and onDestroy
	 * undoes both. It builds the views but leaves the cursor load to pendingInitialLoad.
	 */
	private void initUi()
	{
		SmsDao.open(getApplicationContext());
		smsReceiver = new SpamSmsReceiver(this);
		this.registerReceiver(smsReceiver, new IntentFilter("cn.com.evteria.walisms.recevied_spam_sms"));
		uiInitialized = true;
		initViews(false);
		setContentView(rootLayout);
		setPaddedContent(listView);
		// The list style defaults to 2 when the preference is missing.
		listStyle = prefs.getInt("style", 2);
		this.titleView.setText(2131362390);
		adapter = new SmsListAdapter(this, listStyle, this, false, true);
		adapter.setAllowEmpty(true);
		listView.setAdapter(adapter);
		pendingInitialLoad = true;
		String flag = prefs.getString("ijinshang_soft");
		// Shown only the first time the spam list is opened
		if (flag == null) {
			// 774 makes the positive button run refreshAll.
			pendingAction = 774;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(2131362169);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(true);
			builder.setPositiveButton(2131362171, this);
			builder.setNegativeButton(2131362172, null);
			builder.setMessage(2131362170);
			builder.show();
			// Storing a timestamp makes the flag non-null, so this dialog does not appear again.
			flag = String.valueOf(System.currentTimeMillis());
			prefs.putString("ijinshang_soft", flag);
			prefs.save();
		}
	}
	
	/**
	 * Queries every stored message with no selection, sorted by date descending, and swaps the
	 * result into the adapter. Allow-empty is switched on around the query and off again before
	 * the new cursor is installed.
	 */
	final void reloadCursor()
	{
		adapter.setAllowEmpty(true);
		Cursor cursor = SmsDao.query(projection, null, null, null, null, "date DESC");
		adapter.setAllowEmpty(false);
		adapter.changeCursor(cursor);
	}
	
	/**
	 * A network state of -1 opens a dialog whose positive button (24628) opens wireless settings.
	 * Otherwise it posts 775 and starts an SmsSendController that reports back through onResult
	 * and onStateChanged.
	 */
	private void startSpamReport()
	{
		if (-1 == NetworkStatus.getInstance(getApplicationContext()).getNetworkState()) {
			pendingAction = 24628;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(2131362284);
			builder.setCancelable(true);
			builder.setMessage(2131362285);
			builder.setPositiveButton(2131362286, this);
			builder.setNegativeButton(2131361963, null).show();
		} else {
			handler.sendEmptyMessage(775);
			spamTask = new SmsSendController();
			spamTask.init(themeContext, this);
			spamTask.start();
		}
	}

	/**
	 * Clears the cancel flag and refresh count before starting the load thread, so an earlier
	 * cancel cannot stop the new run.
	 */
	private void refreshAll()
	{
		cancelled = false;
		pendingRefreshes = 0;
		new SpamSmsLoadThread(this).start();
	}
	
	/**
	 * Runs on the calling thread and deletes the selected ids one by one, casting each to int. It
	 * stops early once stopDeleting is set, then posts 773 and reloads.
	 */
	private void deleteSelected()
	{
		int selectedCount = selectedIds.size();
		for (int i = 0; i < selectedCount; i++) {
			if (stopDeleting) {
				break;
			}
			SmsDao.deleteMessage((int)selectedIds.get(i).longValue());
		}
		handler.sendEmptyMessage(773);
		reloadCursor();
	}
	
	/**
	 * Passing a null selection with read=1 asks SmsDao to mark every message it covers as read.
	 */
	static void markAllRead()
	{
		ContentValues values = new ContentValues(1);
		values.put("read", Integer.valueOf(1));
		SmsDao.update(null, null, values);
	}
	
	/**
	 * Whenever the handler exists, 776 is posted first. A true cancel flag then sends 779 with the
	 * detail and count, and false sends 777. For example, onResult(true, "x", 3) posts 776 and
	 * then 779 carrying detail "x" and size 3.
	 */
	@Override
	public void onResult(boolean cancel, String detail, long spamCount)
	{
		if (handler != null) {
			handler.sendEmptyMessage(776);
		}
		if (handler != null) {
			if (cancel) {
				Message msg = handler.obtainMessage(779);
				Bundle bundle = msg.getData();
				bundle.putString(detailKey, detail);
				bundle.putLong(sizeKey, spamCount);
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(777);
			}
		}
	}
	
	@Override
	protected void onStyleApplied(int style)
	{
		DrawableCache cache = DrawableCache.getInstance();
		Resources res = getResources();
		// Styles 0 to 2 use bundled drawables and colours, and style 3 reads them from
		// ThemeManager. Any other value leaves emptyDrawable and tintColor as they were.
		// bottomBar2 is null whenever the bar was not created.
		switch (style) {
		case 0:
			emptyDrawable = cache.getDrawable(this, 2130837629);
			tintColor = res.getColor(2131230744);
			if (bottomBar2 != null) {
				bottomBar2.setBackgroundDrawable(cache.getDrawable(this, 2130837546));
				bottomBar2.setTextColor(res.getColor(2131230737));
			}
			break;
		case 1:
			emptyDrawable = cache.getDrawable(this, 2130837630);
			tintColor = res.getColor(2131230770);
			if (bottomBar2 != null) {
				bottomBar2.setBackgroundDrawable(cache.getDrawable(this, 2130837547));
				bottomBar2.setTextColor(res.getColor(2131230762));
			}
			break;
		case 2:
			emptyDrawable = cache.getDrawable(this, 2130837628);
			tintColor = res.getColor(2131230801);
			if (bottomBar2 != null) {
				bottomBar2.setBackgroundDrawable(cache.getDrawable(this, 2130837545));
				bottomBar2.setTextColor(res.getColor(2131230794));
			}
			break;
		case 3:
			{
				ThemeManager tm = ThemeManager.getInstance(themeContext);
				emptyDrawable = tm.getDrawable("button_send");
				tintColor = tm.getColor("button_send");
				if (bottomBar2 != null) {
					bottomBar2.setBackgroundDrawable(tm.getDrawable("bg_bottom"));
					bottomBar2.setTextColor(tm.getColor("title"));
				}
			}
		}
	}
	
	/**
	 * Selecting adds each row id not already present, so no id is stored twice, and paints the
	 * check icon on the visible rows; child views are indexed relative to the first visible
	 * position. Deselecting clears all ids and lets the adapter redraw.
	 */
	public void selectAll(boolean select)
	{
		if (select) {
			int adapterCount = adapter.getCount();
			int listCount = listView.getCount();
			int firstPos = listView.getFirstVisiblePosition();
			for (int i = 0; i < adapterCount; i++) {
				Cursor cursor = adapter.getCursor();
				if (cursor.moveToPosition(i)) {
					long id = cursor.getLong(0);
					if (!selectedIds.contains(id))
						selectedIds.add(id);
				}
				if (i >= firstPos) {
					for (int j = firstPos; j < listCount; j++) {
						View view = listView.getChildAt(j - firstPos);
						if (view == null)
							continue;
						ExtendedItemHolder holder = (ExtendedItemHolder)view.getTag();
						if (holder == null || holder.rightIconView == null)
							continue;
						holder.rightIconView.setBackgroundDrawable(checkedDrawable);
					}
				}
			}
		} else {
			selectedIds.clear();
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The header button gets id 144, so clicks reach the select-all toggle in onClick. The extra
	 * button gets id 133, which shares the view-intent branch with 147. Margins scale with
	 * density: at 1.5 they become 7 px and 3 px, because the 7.5 is truncated.
	 */
	@Override
	protected void initHeaderButton()
	{
		super.initHeaderButton();
		headerButton.setVisibility(View.GONE);
		headerButton.setId(144);
		
		selectAllButton = new Button(this);
		selectAllButton.setId(133);
		selectAllButton.setText(2131362148);
		selectAllButton.setTextSize(16F);
		selectAllButton.setOnClickListener(this);
		selectAllButton.setOnTouchListener(new ButtonTouchListener());
		selectAllButton.setVisibility(View.GONE);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
		params.setMargins((int)(density * 5F), (int)(density * 2F), (int)(density * 5F), (int)(density * 2F));
		headerLayout.addView(selectAllButton, params);
	}
	
	/**
	 * Posts 776 whenever the handler exists, and additionally 778 when cancel is false.
	 */
	@Override
	public void onStateChanged(boolean cancel)
	{
		if (handler != null)
			handler.sendEmptyMessage(776);
		if (!cancel && handler != null)
			handler.sendEmptyMessage(778);
	}
	
	/**
	 * The list has weight 1, so it fills the space above the optional bottom bar; -1 and -2 are
	 * MATCH_PARENT and WRAP_CONTENT.
	 */
	@Override
	protected void initListView()
	{
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
		listContainer.addView(layout, params);
		
		listView = new ListView(this);
		listView.setCacheColorHint(0);
		listView.setFocusable(true);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(this);
		params = new LinearLayout.LayoutParams(-1, -1, 1.0F);
		params.gravity = Gravity.TOP | Gravity.RIGHT;
		layout.addView(listView, params);
		
		// Advertise the security app only when it is not installed
		if (!AppUtils.isPackageInstalled(this, "com.drarivik.mguard")) {
			bottomBar2 = new TextView(this);
			bottomBar2.setOnClickListener(this);
			bottomBar2.setId(147);
			bottomBar2.setBackgroundResource(android.R.drawable.bottom_bar);
			bottomBar2.setTextSize(16f);
			// 16 is Gravity.CENTER_VERTICAL.
			bottomBar2.setGravity(16);
			bottomBar2.setPadding((int)(density * 10f), 0, (int)(density * 5F), (int)(density * 2F));
			bottomBar2.setText(Html.fromHtml(getResources().getString(2131362166)));
			
			params = new LinearLayout.LayoutParams(-1, -2);
			params.gravity = Gravity.BOTTOM;
			layout.addView(bottomBar2, params);
		}
	}
	
	/**
	 * Callers set selectionCount first and then call this method. Mode 0 hides the selection
	 * controls and shows the promo bar. Mode 1 clears ready and disables OK until updateBottomBar
	 * reports a count. Any other count changes nothing.
	 */
	@Override
	protected void onThemeApplied()
	{
		switch (selectionCount) {
		case 0:
			bottomBar.setVisibility(View.GONE);
			headerButton.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.GONE);
			if (bottomBar2 != null)
				bottomBar2.setVisibility(View.VISIBLE);
			if (adapter != null)
				adapter.setSelectionMode(false);
			break;
		case 1:
			ready = false;
			selectAllButton.setVisibility(View.GONE);
			if (bottomBar2 != null)
				bottomBar2.setVisibility(View.GONE);
			bottomBar.setOkEnabled(false);
			bottomBar.setVisibility(View.VISIBLE);
			headerButton.setBackgroundDrawable(uncheckDrawable);
			headerButton.setVisibility(View.VISIBLE);
			if (adapter != null)
				adapter.setSelectionMode(true);
			break;
		}
	}
	
	/**
	 * 513 and 529 are the lock-confirmation requests from onCreate. On success, this repeats
	 * onResume's steps after initUi and clears pendingInitialLoad so the load is not repeated; on
	 * failure the activity finishes. 32768 comes from onItemClick, and -1 is RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 513:
		case 529:
			{
				if (Activity.RESULT_OK == resultCode) {
					AppUtils.clearAppReleaseListener(getApplicationContext());
					initUi();
					if (pendingInitialLoad) {
						pendingInitialLoad = false;
						reloadCursor();
						startScan(this, clearNotify);
					}
					applyTheme();
					selectAllButton.setBackgroundDrawable(emptyDrawable);
					bottomBar.setCancelTextColor(tintColor);
					if (savedPosition >= 0 && listView != null)
						listView.setSelection(savedPosition);
				} else {
					finish();
				}
			}
			break;
		case 32768:
			if (-1 == resultCode)
				reloadCursor();
		}
	}
	
	/**
	 * Cancelling the add-sender dialog (17) still reloads, because the message was already
	 * deleted. With other actions, an open progress dialog only raises the cancel flag.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		switch (pendingAction) {
		case 17:
			reloadCursor();
			break;
		case 772:
			handler.sendEmptyMessage(773);
			break;
		default:
			if (progressDialog != null) {
				cancelled = true;
			} else {
				if (pendingRefreshes > 0) {
					reloadCursor();
					return;
				}
			}
			break;
		}
	}
	
	/**
	 * BUTTON1 is the positive button and BUTTON3 the neutral one.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (DialogInterface.BUTTON1 == which) {
			switch (pendingAction) {
			case 16:
				SmsDao.deleteMessage(selectedMessageId);
                selectionCount = 0;
                onThemeApplied();
                reloadCursor();
				break;
			case 17:
				{
					// The number is normalised without calling-card stripping before the rule
					// lookup. Type 2 and type 1 rules each stop the add with their own toast. Only
					// the type-2 case skips loadSpamByNumber.
					PhoneNumber pn = new PhoneNumber();
		            pn.disableCallingCardStrip();
		            pn.setNumber(phoneNumber);
		            FirewallRules.open(getApplicationContext());
		            String number = pn.getNumber();
		            if (FirewallRules.contains(number, 2)) {
		            	Toast.makeText(this, 2131362205, Toast.LENGTH_SHORT).show();
		            } else {
            			if (FirewallRules.contains(number, 1)) {
            				Toast.makeText(this, 2131362203, Toast.LENGTH_SHORT).show();
            			} else {
            				FirewallRules.addRule(2, number, displayName, 1);
            				String msg;
            				if (displayName != null && displayName.trim().length() > 0) {
            					msg = getResources().getString(2131362165, displayName + "(" + phoneNumber + ")");
            				} else {
            					msg = getResources().getString(2131362165, phoneNumber);
            				}
            				Toast.makeText(this,  msg, Toast.LENGTH_SHORT).show();
            			}
            			loadSpamByNumber(phoneNumber);
		            }
		            FirewallRules.close();
				}
				break;
			case 774:
				refreshAll();
				break;
			// Resets stopDeleting before the loop, so an earlier stop does not cut this bulk
			// delete short.
			case 134:
				handler.sendEmptyMessage(772);
				stopDeleting = false;
				deleteSelected();
				break;
			case 776:
				handler.sendEmptyMessage(780);
				// Exceptions from sendRequest are swallowed, so 781 is posted after 780 whether or
				// not the request throws.
				try {
					spamTask.sendRequest();
				} catch (Exception e) {
				}
				handler.sendEmptyMessage(781);
				break;
			case 24628:
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				break;
			default:
				if (pendingRefreshes > 0)
					reloadCursor();
				break;
			}
		} else if (DialogInterface.BUTTON3 == which) {
			switch (pendingAction) {
			case 17:
				reloadCursor();
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Recorded before dispatch so that any dialog opened here is routed by its view id.
		pendingAction = v.getId();
		switch (pendingAction) {
		case 133:
		case 147:
			// Failure to start the view intent, for example when no activity can handle it, is
			// ignored.
			try {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse("http://dl.example/security.apk"));
				themeContext.startActivity(intent);
			} catch (Exception e) {
			}
			break;
		case 134:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(2131362167);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(true);
			builder.setPositiveButton(2131361960, this);
			builder.setNegativeButton(2131361961, null);
			// Shows 0 when selectedIds is null.
			int count = selectedIds != null ? selectedIds.size() : 0;
			builder.setMessage(String.format(getString(2131362168), count));
			builder.show();
			break;
		case 135:
			selectionCount = 0;
			onThemeApplied();
			break;
		// ready records the all-selected state: the click flips it, updates the header icon and
		// count, then applies it through selectAll.
		case 144:
			if (ready) {
				updateBottomBar(0);
				ready = false;
				headerButton.setBackgroundDrawable(uncheckDrawable);
			} else {
				ready = true;
				headerButton.setBackgroundDrawable(checkedDrawable);
				if (adapter != null)
					updateBottomBar(adapter.getCount());
			}
			selectAll(ready);
		default:
			break;
		}
	}
	
	/**
	 * Uses the row fields that onCreateContextMenu cached. Item 44 composes to a fixed address
	 * with the body "<number>*<message>"; if the number reads "555" and the body is "hi", the body
	 * sent is "555*hi". Item 17 deletes at once and only offers to block the sender when the
	 * number is valid.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		pendingAction = item.getItemId();
		switch (pendingAction) {
		case 16:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(2131361953);
				builder.setMessage(2131362161);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setCancelable(true);
				builder.setPositiveButton(2131361960, this);
				builder.setNeutralButton(2131361961, null).show();
			}
			break;
		case 44:
			{
				Intent intent = new Intent(this, ComposeMessageActivity.class);
				intent.putExtra("cn.com.evteria.walisms.internal", true);
				intent.putExtra("exit_on_sent", true);
				intent.putExtra("address", "12321");
				PhoneNumber number = new PhoneNumber();
				number.setNumber(phoneNumber);
				intent.putExtra("sms_body", number.getNumber() + "*" + messageBody);
				startActivity(intent);
			}
			break;
		case 17:
			{
				SmsDao.deleteMessage(selectedMessageId);
				Toast.makeText(this, 2131362164, Toast.LENGTH_LONG).show();
				boolean flagOne = StringUtil.isPhoneNumberValid(phoneNumber);
				if (!flagOne) {
					reloadCursor();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(2131362162);
					String displayString;
					if (displayName != null && displayName.trim().length() > 0) {
						displayString = getResources().getString(2131362163, displayName + "(" + phoneNumber + ")");
					} else {
						displayString = getResources().getString(2131362163, phoneNumber);
					}
					builder.setMessage(displayString);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setCancelable(true);
					// With the cancel listener set, dismissing this dialog reaches onCancel's case
					// 17 and reloads.
					builder.setOnCancelListener(this);
					builder.setPositiveButton(2131361960, this);
					builder.setNeutralButton(2131361961, this);
					builder.show();
				}
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * An internal launch without clear_notify skips the lock. Otherwise secure_mode 0 opens
	 * directly, 1 asks for a password (513) and 2 asks for a pattern (529). Any other value leaves
	 * the UI uninitialised, so onResume does nothing.
	 */
	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		AppUtils.resolveThemeStyle(getApplicationContext());
		Intent intent = getIntent();
		boolean internal = false;
		if (intent != null) {
			clearNotify = intent.getBooleanExtra("cn.com.evteria.walisms.clear_notify", false);
			internal = intent.getBooleanExtra("cn.com.evteria.walisms.internal", false);
		}
		if (internal && !clearNotify) {
			initUi();
		} else {
			int mode = prefs.getInt("secure_mode", 0);
			switch (mode) {
			case 0:
				initUi();
				break;
			case 1:
				startActivityForResult(new Intent(this, ConfirmLockPassword.class), 513);
				break;
			case 2:
				startActivityForResult(new Intent(this, ConfirmLockPattern.class), 529);
				break;
			}
		}
	}

	/**
	 * No menu appears in selection mode or when the menu info is not an adapter item. The row's
	 * id, address and body are cached for onContextItemSelected, and displayName becomes null when
	 * the area lookup finds nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (1 == selectionCount)
			return;

		android.widget.AdapterView.AdapterContextMenuInfo info;
		try {
			info = (android.widget.AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException classcastexception) {
			return;
		}
		ListAdapter listAdapter = listView.getAdapter();
		Cursor cursor = (Cursor)listAdapter.getItem(info.position);
		if (cursor != null && !cursor.isClosed()) {
			selectedMessageId = cursor.getInt(0);
			phoneNumber = cursor.getString(1);
			messageBody = cursor.getString(2);
			
			ContactInfo2 areaRecord = AreaLookup.getInstance(getApplicationContext()).findAreaInfo(phoneNumber, false);
			if (areaRecord != null) {
				displayName = areaRecord.name;
			} else {
				displayName = null;
			}
			menu.setHeaderTitle(2131362154);
			menu.add(0, 16, 0, 2131361898);
			menu.add(0, 17, 0, 2131362155);
			menu.add(0, 44, 0, 2131362228);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Ids 0, 7, 2, 4, 3 and 5 map to the cases in onOptionsItemSelected.
		menu.add(0, 0, 0, 2131362149).setIcon(2130837746);
		menu.add(0, 7, 0, 2131361899).setIcon(2130837740);
		menu.add(0, 2, 0, 2131362150).setIcon(2130837725);
		menu.add(1, 4, 0, 2131362151).setIcon(2130837719);
		menu.add(1, 3, 0, 2131362152).setIcon(2130837755);
		menu.add(1, 5, 0, 2131362153).setIcon(2130837754);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Closes the adapter's cursor and SmsDao. A clear_notify launch in secure mode restarts the
	 * secure service, and the receiver is unregistered only if initUi registered it.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (adapter != null) {
			Cursor cursor = adapter.getCursor();
			if (cursor != null)
				cursor.close();
			adapter.release();
		}
		SmsDao.close();
		if (clearNotify) {
			int mode = prefs.getInt("secure_mode", 0);
			if (mode != 0)
				AppUtils.startSecureService(getApplicationContext());
		}
		if (smsReceiver != null)
			unregisterReceiver(smsReceiver);
	}

	/**
	 * In normal mode the row opens SpamSmsActivity with request 32768, so onActivityResult can
	 * reload. In selection mode, clicking while all rows are selected deselects the row and drops
	 * the all-selected state. Otherwise the row's selection flips. With 5 rows and 4 selected,
	 * selecting the fifth makes the count equal 5 and checks the header.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ExtendedItemHolder holder = (ExtendedItemHolder)view.getTag();
		
		if (selectionCount == 0) {
			Cursor cursor = adapter.getCursor();
			if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
				String phoneNumber = cursor.getString(1);
				String messageBody = cursor.getString(2);
				long date = cursor.getLong(3);
				Intent intent = new Intent(this, SpamSmsActivity.class);
				intent.putExtra("cn.com.evteria.walisms.phone_number", phoneNumber);
				intent.putExtra("cn.com.evteria.walisms.message_id", id);
				intent.putExtra("cn.com.evteria.walisms.sms_body", messageBody);
				intent.putExtra("cn.com.evteria.walisms.date", date);
				intent.putExtra("cn.com.evteria.walisms.body_color", holder.state);
				
				AreaLookup lookup = AreaLookup.getInstance(getApplicationContext());
				ContactInfo2 areaRecord = lookup.findAreaInfo(phoneNumber, false);
				if (areaRecord != null) {
					if (areaRecord.personId > 0L) {
						intent.putExtra("cn.com.evteria.walisms.contact_name", areaRecord.name);
						intent.putExtra("cn.com.evteria.walisms.Person_ID", areaRecord.personId);
					}
					if (areaRecord.area != null)
						intent.putExtra("cn.com.evteria.walisms.area", areaRecord.area);
				}
				startActivityForResult(intent, 32768);
			}
		} else {
			long msgId = adapter.getItemId(position);
			if (holder != null) {
				int selectedCount;
				if (ready) {
					if (selectedIds.contains(msgId)) {
                        selectedIds.remove(msgId);
                        holder.rightIconView.setBackgroundDrawable(uncheckDrawable);
                    }
					headerButton.setBackgroundDrawable(uncheckDrawable);
					ready = false;
					selectedCount = selectedIds.size();
				} else {
					if (selectedIds.contains(msgId)) {
                        selectedIds.remove(msgId);
                        holder.rightIconView.setBackgroundDrawable(uncheckDrawable);
                    } else {
                        selectedIds.add(msgId);
                        holder.rightIconView.setBackgroundDrawable(checkedDrawable);
                    }
					selectedCount = selectedIds.size();
				}
				
				if (selectedCount == adapter.getCount()) {
                    headerButton.setBackgroundDrawable(checkedDrawable);
                } else {
                    headerButton.setBackgroundDrawable(uncheckDrawable);
                }
				updateBottomBar(selectedCount);
			}
			view.invalidate();
		}
	}
	
	/**
	 * Back pressed while the progress dialog is showing posts 776 and consumes the key; other keys
	 * pass through.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (progressDialog != null && progressDialog.isShowing()) {
				handler.sendEmptyMessage(776);
				return true;
			}
		}
		
		return consumed;
	}

	/**
	 * In selection mode, menu and search keys are swallowed, and the first back press (key code 4)
	 * leaves selection mode instead of closing the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handle = false;
		if (1 == selectionCount && (keyCode == KeyEvent.KEYCODE_MENU || KeyEvent.KEYCODE_SEARCH == keyCode)) {
			handle = true;
			return handle;
		}
		if (1 == selectionCount && keyCode == 4 && event.getRepeatCount() == 0) {
            selectionCount = 0;
            onThemeApplied();
            handle = true;
            return handle;
        }
		handle = super.onKeyDown(keyCode, event);
		return handle;
	}

	
	/**
	 * Only reloads the list; the new intent's extras are not read.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		reloadCursor();
	}

	/**
	 * Returns true for every item, known or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case 5:
			startSpamReport();
			break;
		case 2:
			startActivity(new Intent(this, InterceptSettings.class));
			break;
		case 0:
			refreshAll();
			break;
		case 3:
			{
				Intent intent = new Intent(this, InterceptListActivity.class);
				intent.putExtra("cn.com.evteria.walisms.black_mode", false);
				startActivity(intent);
			}
			break;
		case 4:
			{
				Intent intent = new Intent(this, InterceptListActivity.class);
                intent.putExtra("cn.com.evteria.walisms.black_mode", true);
                startActivity(intent);
			}
			break;
		case 7:
			selectionCount = 1;
            onThemeApplied();
			break;
		}
		return true;
	}

	/**
	 * Runs only after initUi. The first pass loads the list and starts the scan; every pass
	 * re-applies the theme and restores the saved scroll position.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (uiInitialized) {
			if (pendingInitialLoad) {
				pendingInitialLoad = false;
				reloadCursor();
				startScan(this, clearNotify);
			}
			applyTheme();
			selectAllButton.setBackgroundDrawable(emptyDrawable);
			bottomBar.setCancelTextColor(tintColor);
			if (savedPosition >= 0 && listView != null)
				listView.setSelection(savedPosition);
		}
	}

}
