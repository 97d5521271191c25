/*
 * Lists the SMS messages stored on the SIM card and lets the user open one, delete one, or act on
 * its sender as a contact. QueryHandler queries SIM_URI in the background. Its first result
 * creates the SmsListAdapter and attaches it to the list, and later results only swap the cursor.
 * The activity also acts as the ListDisplaySettings object the adapter reads its display options
 * from, using values loaded once in onCreate. A tap opens SmsDetailActivity, and a RESULT_OK reply
 * triggers a reload. A long press builds a context menu whose actions use the number and person id
 * that onCreateContextMenu saved.
 */
package com.evteria.walisms.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import cn.com.evteria.walisms.R;

import com.evteria.walisms.search.SmsDetailActivity;
import com.evteria.walisms.ui.common.ExtendedItemHolder;
import com.evteria.walisms.ui.common.ListDisplaySettings;
import com.evteria.walisms.ui.common.SmsListAdapter;
import com.evteria.walisms.ui.components.ListViewExpand;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import java.lang.ref.WeakReference;

import unnamed.AreaLookup;
import unnamed.ContactCache2;
import unnamed.ContactInfo2;
import unnamed.ContactUtils;
import unnamed.DrawableCache;
import unnamed.StringUtil;
import unnamed.ThemeManager;

/**
 * Activity， 用来显示SIM卡上的短信，允许查看短信详情
 */
public class SimSmsActivity extends BaseActivity
	implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, ListDisplaySettings {

	/**
	 * Content URI of the SIM message store; startQuery reads every column from it.
	 */
	public static final Uri SIM_URI = Uri.parse("content://sms/sim");

	/**
	 * Message code sent to handler to ask for the SIM list to be loaded again.
	 */
	private static final int MESSAGE_RELOAD_CURSOR = 24633;
	/**
	 * Request code for the detail screen; onActivityResult reacts only to this code.
	 */
	private static final int REQUEST_SMS_DETAIL = 12299;

	private static final int MENU_DELETE = 16;
	private static final int MENU_OPEN_CONTACT = 20;
	private static final int MENU_ADD_CONTACT = 21;
	private static final int MENU_ADD_CONTACT_QUICK = 22;

	private QLinearLayoutExpand container;
	private TextView titleView;
	private PreferenceStore settings;

	ListViewExpand listView;
	ScrollView scrollView;
	ProgressDialog progressDialog;
	private int style;
	private boolean showArea;
	private boolean contactPhoto;
	private boolean fontEnabled;
	private boolean textColorEnabled;
	private int fontSize;
	private boolean iphoneEmoji;
	/**
	 * Sender number of the row last long-pressed. onCreateContextMenu sets it and
	 * onContextItemSelected reads it, so menu actions always refer to the last menu that was
	 * opened.
	 */
	private String currentNumber;
	/**
	 * Contact id for currentNumber, or 0 when the contact cache has no match; decides whether the
	 * menu offers open contact or add contact.
	 */
	private long personId;

	private SmsListAdapter cursorAdapter;
	ContentResolver resolver;
	private QueryHandler queryHandler;
	/**
	 * True until the first query result arrives; while true, onResume asks for a load, and
	 * onQueryComplete creates the adapter instead of only swapping the cursor.
	 */
	private boolean needsInitialLoad = true;
	/**
	 * Cached column indices, where -1 means not resolved yet. They are resolved from the first
	 * cursor seen and reused for later cursors.
	 */
	private int addressColumn = -1;
	private int simIndexColumn = -1;

	Handler handler = new SimSmsHandler(this);

	/**
	 * Uses the style field read once in onCreate, so a style change made elsewhere does not show
	 * here until the activity is created again. Style 3 reads from the ThemeManager instance
	 * without loading a theme package here.
	 */
	private void applyTheme() {
		DrawableCache cache = DrawableCache.getInstance();
		Resources res = getResources();

		switch (style) {
		case 0:
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_header_bg_white));
			titleView.setTextColor(res.getColor(R.color.text_dark));

			container.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_list_bg_white));
			container.setBackgroundImage(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_warning_light));

			listView.setDivider(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_divider_light));
			listView.setSelector(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_list_selector_light));
			break;
		case 1:
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_header_bg_pink));
			titleView.setTextColor(res.getColor(R.color.text_pink));


			container.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_list_bg_pink));

			listView.setDivider(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_divider_pink));
			listView.setSelector(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_list_selector_pink));
			container.setBackgroundImage(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_warning_pink));
			break;
		case 2:
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_header_bg));
			titleView.setTextColor(res.getColor(R.color.text_light));

			container.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_list_bg));

			listView.setDivider(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_divider));
			listView.setSelector(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_list_selector));
			container.setBackgroundImage(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_warning));

			break;
		case 3: {
			ThemeManager themeManager = ThemeManager.getInstance(getApplicationContext());

			titleView.setBackgroundDrawable(themeManager.getDrawable("bg_top"));
			titleView.setTextColor(themeManager.getColor("title"));

			container.setBackgroundDrawable(themeManager.getDrawable("bg_main"));

			listView.setDivider(themeManager.getDrawable("list_divider"));
			listView.setSelector(themeManager.getDrawable("bg_listitem_selector"));
			container.setBackgroundImage(themeManager.getTailDrawable( "bg_main_tail"));
			break;
		}

		}
	}

	@Override
	public boolean isContactPhoto() {
		return this.contactPhoto;
	}

	/**
	 * Builds the views in code. The title sits above a container that holds the message list and a
	 * scroll view with a message that SIM reading is unsupported. The scroll view starts hidden.
	 * applyTheme needs titleView, container and listView, so this must run before it.
	 */
	private void buildLayout() {
		//top level
		LinearLayout contentLayout = new LinearLayout(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT));

		//title text
		titleView = new TextView(this);
		titleView.setTextSize(24);
		titleView.setGravity(android.view.Gravity.CENTER);
		titleView.setText(R.string.view_sim_message);
		LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentLayout.addView(titleView, titleLp);

		//main content
		container = new QLinearLayoutExpand(this);
		LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		container.setOrientation(LinearLayout.VERTICAL);
		contentLayout.addView(container, containerLp);

		//list view
		listView = new ListViewExpand(this);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(this);
		// Long presses go to this activity's onCreateContextMenu.
		listView.setOnCreateContextMenuListener(this);

		LinearLayout.LayoutParams lvLp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		container.addView(listView, lvLp);

		//scroll view
		scrollView = new ScrollView(this);
		scrollView.setFillViewport(true);
		scrollView.setVisibility(View.GONE);
		LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		container.addView(scrollView, svLp);

		TextView text = new TextView(this);
		text.setText(R.string.no_sim_support);
		text.setTextColor(0xFF7F7F7F);
		// Padding is given in dp and scaled by the screen density; for example, at density 1.5, 10
		// dp becomes 15 pixels.
		final float factor = density;
		text.setPadding((int) (10 * factor), (int) (10 * factor),
			(int) (10 * factor), 0);
		text.setTextSize(20);
		text.setGravity(android.view.Gravity.CENTER);
		LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		scrollView.addView(text, tvLp);

		setContentView(contentLayout);
	}

	/**
	 * Asks with token 0 for all columns, newest first. The cursor arrives later in
	 * QueryHandler.onQueryComplete, and queryHandler must already exist, which onCreate ensures.
	 */
	final void startQuery() {
		queryHandler.startQuery(0, null, SIM_URI, null, null, null,
			"date desc");
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		buildLayout();
		// buildLayout must run first, because container is created there.
		setPaddedContent(container);

		settings = PreferenceStore.getInstance(getApplicationContext());
		style = settings.getInt("style", 2);
		showArea = settings.getBoolean("show_area", true);
		// Display options are read once here and then returned by the ListDisplaySettings getters
		// below.
		contactPhoto = settings.getBoolean("contact_photo", false);

		fontEnabled = settings.getBoolean("font", false);
		textColorEnabled = settings.getBoolean("text_color", false);
		fontSize = settings.getInt("font_size", 16);
		iphoneEmoji = settings.getBoolean("iphone_emoji", false);
		resolver = getContentResolver();
		queryHandler = new QueryHandler(this);
		// The progress dialog is created once and hidden; onDestroy dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.hide();
	}

	@Override
	public String getNameFromCursor(Cursor cursor) {
		// Looks up the address column on the first call only; later cursors must have the same
		// column order.
		if (-1 == addressColumn) {
			addressColumn = cursor.getColumnIndex("address");
		}
		return cursor.getString(addressColumn);
	}

	@Override
	public Context getAppContext() {
		return this;
	}

	@Override
	public boolean isGroupSms() {
		// The adapter gets fixed answers from this screen: messages count as group SMS, and no row
		// is ever selected.
		return true;
	}

	@Override
	public boolean isSelected(long messageId) {
		return false;
	}

	@Override
	public int getFontSize() {
		return fontSize;
	}

	@Override
	public boolean isUseFont() {
		return fontEnabled;
	}

	@Override
	public boolean isUseTextColor() {
		return textColorEnabled;
	}

	@Override
	public boolean isIphoneEmoji() {
		return iphoneEmoji;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A load is asked for only until the first result has arrived; after that, a reload is
		// sent only when the detail screen returns RESULT_OK.
		if (needsInitialLoad) {
			handler.sendEmptyMessage(MESSAGE_RELOAD_CURSOR);
		}

		applyTheme();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_SMS_DETAIL:
			// -1 is Activity.RESULT_OK, so the list is reloaded only when the detail screen
			// reports success.
			if (-1 == resultCode) {
				handler.sendEmptyMessage(MESSAGE_RELOAD_CURSOR);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean isShowArea() {
		return showArea;
	}

	/**
	 * SIM index of the message last long-pressed, or -1 before any context menu has been opened.
	 */
	long messageId = -1;

	@Override
	public Drawable getUncheckDrawable() {
		// Both checkbox drawables are null, and clearSelection does nothing, because this list has
		// no selection mode.
		return null;
	}

	@Override
	public Drawable getCheckedDrawable() {
		return null;
	}

	@Override
	public void clearSelection() {
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		Cursor cursor = cursorAdapter.getCursor();
		// The list position is used directly as the cursor row.
		if (cursor.moveToPosition(position)) {
			Intent intent = new Intent(this, SmsDetailActivity.class);
			intent.putExtra("cn.com.evteria.walisms.sim_sms", true);

			ExtendedItemHolder holder = (ExtendedItemHolder) view.getTag();
			// The body colour comes from the row's ExtendedItemHolder state, or 0 when the row has
			// no holder tag.
			int color = 0;
			if (holder != null) {
				color = holder.state;
			}

			String phoneNumber = getNameFromCursor(cursor);
			intent.putExtra("cn.com.evteria.walisms.phone_number", phoneNumber);
			// The SIM index column has different names on different providers, so index_on_sim is
			// tried first and index_on_icc second.
			if (-1 == simIndexColumn) {
				simIndexColumn = cursor.getColumnIndex("index_on_sim");
				if (-1 == simIndexColumn) {
					simIndexColumn = cursor.getColumnIndex("index_on_icc");
				}
			}
			intent.putExtra("cn.com.evteria.walisms.message_id", cursor
				.getLong(simIndexColumn));
			intent.putExtra("cn.com.evteria.walisms.sms_body", cursorAdapter
				.getBody(cursor));
			intent.putExtra("cn.com.evteria.walisms.date", cursorAdapter
				.getDate(cursor));
			intent.putExtra("cn.com.evteria.walisms.body_color", color);

			// A contact name and id are passed only for a known contact, meaning personId greater
			// than 0. The area is passed whenever the lookup finds one.
			ContactInfo2 info = AreaLookup.getInstance(getApplicationContext())
				.findAreaInfo(phoneNumber, false);
			if (info != null) {
				if (info.personId > 0) {
					intent.putExtra("cn.com.evteria.walisms.contact_name",
						info.name);
					intent.putExtra("cn.com.evteria.walisms.Person_ID",
						info.personId);
				}
				if (info.area != null) {
					intent.putExtra("cn.com.evteria.walisms.area",
						info.area);
				}
			}

			startActivityForResult(intent, REQUEST_SMS_DETAIL);
		}
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info;
		// Menu info that is not adapter menu info ends the method without adding items.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		// The adapter's getItem returns the cursor already moved to the row that was long-pressed.
		Cursor cursor = (Cursor) listView.getAdapter().getItem(
			info.position);
		if (cursor != null && !cursor.isClosed()) {
			// Index of the message on the SIM card.
			if (-1 == simIndexColumn) {
				simIndexColumn = cursor.getColumnIndex("index_on_sim");
				if (-1 == simIndexColumn) {
					simIndexColumn = cursor.getColumnIndex("index_on_icc");
				}
			}
			messageId = cursor.getLong(simIndexColumn);
			currentNumber = getNameFromCursor(cursor);

			ContactCache2 cache = ContactCache2
				.getInstance(getApplicationContext());
			ContactInfo2 contact = cache.getContact(currentNumber);
			personId = 0;
			if (contact != null) {
				personId = contact.personId;
			}

			// A number with no spaces counts as one address. Only such a number can be shown as a
			// stored contact or offered for adding.
			boolean validNumber = StringUtil.hasNoSpaces(currentNumber);
			boolean storedNumber = personId > 0 && validNumber;

			if (contact != null && contact.name != null) {
				menu.setHeaderTitle(contact.name);
			}
			else if (currentNumber != null) {
				// A number with spaces that still passes the phone number check is treated as
				// several addresses. Each part is replaced by its contact name where one is known.
				// Example: "111 222" with 111 saved as Ann gives the header "Ann 222".
				if (!validNumber
					&& StringUtil.isPhoneNumberValid(currentNumber)) {
					String[] ids = currentNumber.split(" ");
					if (ids == null) {
						menu.setHeaderTitle(currentNumber);
					}
					else {
						final StringBuilder builder = new StringBuilder(128);
						final int length = ids.length;
						for (int i = 0; i < length; i++) {
							final String id = ids[i];
							contact = cache.getContact(id);
							if (contact != null && contact.name != null) {
								builder.append(contact.name);
							}
							else {
								builder.append(id);
							}
							if (i != length - 1) {
								builder.append(" ");
							}
						}
						menu.setHeaderTitle(builder.toString());
					}
				}
				else {
					menu.setHeaderTitle(currentNumber);
				}
			}
			else {
				menu.setHeaderTitle("");
			}

			// Delete is always offered. Open contact is offered for a known single number, the two
			// add actions for an unknown single number, and no contact action for several numbers.
			menu.add(0, MENU_DELETE, 0, R.string.menu_delete_sms);
			if (storedNumber) {
				menu.add(0, MENU_OPEN_CONTACT, 0, R.string.open_contact);
			}
			else if (validNumber) {
				menu.add(0, MENU_ADD_CONTACT_QUICK, 0, R.string.add_contact_quick);
				menu.add(0, MENU_ADD_CONTACT, 0, R.string.add_contact);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Reads the state that onCreateContextMenu saved for the row last long-pressed.
		switch (item.getItemId()) {
		case MENU_DELETE:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setCancelable(true);
			alertDialog.setTitle(R.string.delete_btn);
			// Yes leads to this activity's onClick, and No only closes the dialog.
			alertDialog.setPositiveButton(R.string.yes, this);
			alertDialog.setNegativeButton(R.string.no, null);
			alertDialog.setMessage(R.string.delete_message_confirm);
			alertDialog.show();
			break;
		case MENU_OPEN_CONTACT:
			ContactUtils.openContact(this, personId);
			break;
		case MENU_ADD_CONTACT:
			ContactUtils.addOrEditContact(this, currentNumber);
			break;
		case MENU_ADD_CONTACT_QUICK:
			ContactUtils.insertContact(this, currentNumber);
			break;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (DialogInterface.BUTTON_POSITIVE == which) {
			// Deletion runs on a separate SimSmsDeleteThread, started only after the user confirms
			// with the positive button.
			new SimSmsDeleteThread(this).start();
		}
	}

	/**
	 * Receives the SIM query result. It holds the activity through a WeakReference and checks that
	 * the activity still exists and is not finishing before touching any views.
	 */
	private final class QueryHandler extends AsyncQueryHandler {

		private final WeakReference<SimSmsActivity> activityRef;

		public QueryHandler(Context context) {
			super(context.getContentResolver());
			activityRef = new WeakReference<SimSmsActivity>(
				(SimSmsActivity) context);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			SimSmsActivity activity = activityRef.get();
			if (null != activity && !activity.isFinishing()) {
				// The first result creates the adapter with the current style and with this
				// activity as its settings provider. Later results only swap in the new cursor.
				if (SimSmsActivity.this.needsInitialLoad) {
					SimSmsActivity.this.needsInitialLoad = false;
					cursorAdapter = new SmsListAdapter(activity, style,
						activity, false, true);
					listView.setAdapter(cursorAdapter);
					cursorAdapter.changeCursor(cursor);
					cursorAdapter.setSkipBodyPreview(true);
					cursorAdapter.setAllowEmpty(false);
					cursorAdapter.useColumnNames();
				} else {
					cursorAdapter.changeCursor(cursor);
				}
				// Posts the row count in arg1 to handler, or 0 when the query returned no cursor.
				Message msg = SimSmsActivity.this.handler.obtainMessage(24610);
				if (null != cursor) {
					msg.arg1 = cursor.getCount();
				} else {
					msg.arg1 = 0;
				}
				SimSmsActivity.this.handler.sendMessage(msg);
			} else if (null != cursor) {
				// When the activity is gone or finishing, the new cursor goes to no adapter, so it
				// is closed here.
				cursor.close();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != progressDialog) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (null != cursorAdapter) {
			Cursor cursor = cursorAdapter.getCursor();
			if (cursor != null)
				cursor.close();
			cursorAdapter.release();
			cursorAdapter = null;
		}
	}

}
