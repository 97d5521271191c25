package com.evteria.walisms.favority;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.evteria.walisms.provider.FavoriteHelper;
import cn.com.evteria.walisms.provider.ProviderContracts;

import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.common.ListDisplaySettings;
import com.evteria.walisms.ui.common.SmsListAdapter;
import com.evteria.walisms.ui.components.ListViewExpand;

import java.lang.ref.WeakReference;

import unnamed.ContactCache2;
import unnamed.ContactInfo2;
import unnamed.ContactUtils;
import unnamed.AreaLookup;
import unnamed.DrawableCache;
import unnamed.ThemeManager;
import unnamed.StringUtil;

public class FavoritySmsActivity extends BaseActivity implements
		DialogInterface.OnClickListener, DialogInterface.OnKeyListener,
		AdapterView.OnItemClickListener, ListDisplaySettings {
	private static final String[] PROJECTION = { "_id", "address", "body",
			"date", "thread_id", "status", "msg_count" };
	private ListViewExpand listView;
	private SmsListAdapter adapter;
	CheckBox checkBox;
	ProgressDialog progressDialog;
	private StringBuilder queryBuilder;
	QueryHandler queryHandler;
	private TextView titleView;
	private String favoriteName;
	private boolean needsQuery = true;
	private boolean useTextColor;
	private boolean useCustomFont;
	private boolean iphoneEmoji;
	private int fontSize;
	long threadId;
	long messageId;
	long favoriteId;
	private long contactId = 0;

	private int scrollPosition = -1;

	private int style;
	private boolean showArea;
	private boolean groupSms;
	private boolean contactPhoto;
	private PreferenceStore prefs;

	Context context;
	String phoneNumber;
	boolean cancelled = true;
	Handler handler = new FavorityMessageHandler(this);

	private void buildLayout() {
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		mainLayout.setFocusable(true);

		titleView = new TextView(this);
		titleView.setText(favoriteName);
		titleView.setTextSize(24f);
		titleView.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		titleLayout.gravity = Gravity.CENTER;
		mainLayout.addView(titleView, titleLayout);

		listView = new ListViewExpand(this);
		listView.setFocusable(true);
		listView.setClickable(true);
		listView.setCacheColorHint(0);
		LinearLayout.LayoutParams listLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		mainLayout.addView(listView, listLayout);
		setContentView(mainLayout);
	}

	private void copyToConversations() {
		new FavorityCopyThread(this).start();
	}

	@Override
	public String getNameFromCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			return cursor.getString(1);
		}
		return null;
	}

	@Override
	public int getFontSize() {
		return fontSize;
	}

	@Override
	public Context getAppContext() {
		return this.getApplicationContext();
	}

	@Override
	public Drawable getUncheckDrawable() {
		return null;
	}

	@Override
	public Drawable getCheckedDrawable() {
		return null;
	}

	@Override
	public boolean isContactPhoto() {
		return contactPhoto;
	}

	@Override
	public boolean isGroupSms() {
		return groupSms;
	}

	@Override
	public boolean isSelected(long threadId) {
		return false;
	}

	@Override
	public boolean isShowArea() {
		return showArea;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (DialogInterface.BUTTON_POSITIVE == which) {
			copyToConversations();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 18: // call
			if (StringUtil.isPhoneNumberValid(phoneNumber)) {
				try {
					startActivity(new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + phoneNumber)));
				} catch (Exception e) {
				}
			} else {
				Toast.makeText(FavoritySmsActivity.this,
						2131362137, Toast.LENGTH_LONG).show();
			}
			break;
		case 16: // delete
			showDeleteDialog(threadId, messageId);
			break;
		case 19: // view conversation
			openConversation(threadId, phoneNumber);
			break;
		case 20: // view contact
			ContactUtils.openContact(this, contactId);
			break;
		case 21:
			ContactUtils.addOrEditContact(this, phoneNumber);
			break;
		case 22:
			ContactUtils.insertContact(this, phoneNumber);
			break;
		case 26: { // copy to conversations
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(2131362269);
			builder.setCancelable(true);
			builder.setPositiveButton(2131361962, this);
			builder.setNegativeButton(2131361963, null);
			checkBox = new CheckBox(context);
			builder.setView(createCheckBoxRow(context, this.getResources()
					.getString(2131362270), checkBox, this
					.getResources().getString(2131362272)));
			builder.show();
			break;
		}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		prefs = PreferenceStore
				.getInstance(getApplicationContext());

		style = prefs.getInt("style", 2);
		showArea = prefs.getBoolean("show_area", true);
		groupSms = prefs.getBoolean("group_sms_diaplay", true);
		contactPhoto = prefs.getBoolean("contact_photo", false);
		useCustomFont = prefs.getBoolean("font", false);
		useTextColor = prefs.getBoolean("text_color", false);
		fontSize = prefs.getInt("font_size", 16);
		iphoneEmoji = prefs.getBoolean("iphone_emoji", false);

		Intent intent = getIntent();
		favoriteName = intent
				.getStringExtra("cn.com.evteria.walisms.favorite_name");
		if (favoriteName == null) {
			favoriteName = "";
		}

		favoriteId = intent.getLongExtra("cn.com.evteria.walisms.favorite_id", 0);

		buildLayout();
		setPaddedContent(listView);

		adapter = new SmsListAdapter(this, style, this, true, true);
		adapter.setSkipBodyPreview(true);
		listView.setAdapter(adapter);
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(this);

		queryHandler = new QueryHandler(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		Cursor cursor = (Cursor) adapter.getItem(info.position);
		if (cursor == null || cursor.isClosed()) {
			return;
		}

		phoneNumber = getNameFromCursor(cursor);
		threadId = cursor.getLong(4);
		messageId = cursor.getLong(0);

		ContactCache2 cache = ContactCache2
				.getInstance(this.getApplicationContext());
		ContactInfo2 contactInfo = cache.getContact(phoneNumber);
		contactId = 0L;
		if (contactInfo != null) {
			contactId = contactInfo.personId;
		}

		// A space separates the numbers of a group message
		final boolean isSingleNumber = phoneNumber != null
				&& !phoneNumber.contains(" ");
		final boolean hasContact = contactId <= 0 || !isSingleNumber ? false
				: true;
		String displayName = null;
		if (contactInfo != null) {
			displayName = contactInfo.name;
		}
		if (displayName == null || displayName.trim().length() <= 0) {
			if (phoneNumber == null) {
				menu.setHeaderTitle("");
			} else {
				if (!isSingleNumber
						&& StringUtil.isPhoneNumberValid(phoneNumber)) {
					String[] items = phoneNumber.split(" ");
					if (items == null) {
						menu.setHeaderTitle(phoneNumber);
					} else {
						StringBuilder cacheBuilder = new StringBuilder(128);
						final int len = items.length;
						ContactInfo2 contact = null;
						for (int i = 0; i < len; i++) {
							String item = items[i];
							contact = cache.getContact(item);
							if (contact != null && contact.name != null) {
								cacheBuilder.append(contact.name);
							} else {
								cacheBuilder.append(item);
							}
							if (i != (len - 1)) {
								cacheBuilder.append(" ");
							}
						}
						menu.setHeaderTitle(cacheBuilder.toString());
					}
				} else {
					menu.setHeaderTitle(phoneNumber);
				}
			}
		} else {
			menu.setHeaderTitle(displayName);
		}

		if (isSingleNumber) {
			menu.add(0, 18, 0, 2131361882);
		}
		menu.add(0, 19, 0, 2131361884);

		if (hasContact) {
			// The number belongs to a contact.
			menu.add(0, 20, 0, 2131361885);
		} else if (isSingleNumber) {
			// The number is not a contact.
			menu.add(0, 22, 0, 2131361889);
			menu.add(0, 21, 0, 2131361888);
		}

		menu.add(0, 16, 0, 2131361890);
		menu.add(0, 26, 0, 2131362263);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (adapter != null) {
			Cursor cursor = adapter.getCursor();
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			adapter.release();
			adapter = null;
		}

		queryHandler = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Cursor cursor = (Cursor) adapter.getItem(position);
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		openConversation(cursor.getLong(4), getNameFromCursor(cursor));
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && progressDialog != null
				&& progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
			cancelled = true;
			result = true;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyTheme();
		if (needsQuery) {
			needsQuery = false;
			reloadFavorites();
		}
		if (scrollPosition >= 0 && listView != null) {
			listView.setSelection(scrollPosition);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (queryBuilder != null) {
			queryBuilder = null;
		}
		if (listView != null) {
			scrollPosition = listView.getFirstVisiblePosition();
		}
	}

	@Override
	public void clearSelection() {
	}

	final void reloadFavorites() {
		if (adapter != null) {
			adapter.setAllowEmpty(true);
		}
		if (queryHandler != null) {
			queryHandler.cancelOperation(8193);
			if (queryBuilder == null) {
				queryBuilder = new StringBuilder(128);
			} else {
				queryBuilder.delete(0, queryBuilder.length());
			}
			queryBuilder.append("favority_id");
			queryBuilder.append('=');
			queryBuilder.append(favoriteId);
			queryHandler
					.startQuery(
							8193,
							null,
							ProviderContracts.FavoriteConversationColumns.CONTENT_URI,
							PROJECTION, queryBuilder.toString(), null,
							"date desc");
		}
	}

	private void showDeleteDialog(long threadId, long messageId) {
		this.threadId = threadId;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(2131361953);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(true);
		builder.setPositiveButton(2131361960, new DeleteConfirmListener(
				this, messageId));
		builder.setNegativeButton(2131361961, null);
		builder.setMessage(2131361955);
		builder.show();
	}

	private void openConversation(long threadId, String phoneNumber) {
		AreaLookup al = AreaLookup.getInstance(this
				.getApplicationContext());
		ContactInfo2 info = al.findAreaInfo(phoneNumber, false);
		Intent intent = new Intent(this, FavorityConversationActivity.class);
		intent.putExtra("cn.com.evteria.walisms..Thread_ID", threadId);
		intent.putExtra("cn.com.evteria.walisms.phone_number", phoneNumber);
		intent.putExtra(
				"cn.com.evteria.walisms.favority.FavorityConversation.favority_id",
				favoriteId);
		if (info != null) {
			if (info.personId > 0) {
				intent.putExtra("cn.com.evteria.walisms.contact_name",
						info.name);
				intent.putExtra("cn.com.evteria.walisms.Person_ID", info.personId);
			} else if (phoneNumber.contains(" ")) {
				if (info.name != null
						&& !info.name.equalsIgnoreCase(phoneNumber)) {
					intent.putExtra("cn.com.evteria.walisms.contact_name",
							info.name);
				}
			}
			if (info.area != null) {
				intent.putExtra("cn.com.evteria.walisms.area", info.area);
			}
		}
		startActivity(intent);
	}

	final class QueryHandler extends AsyncQueryHandler {
		private final WeakReference<FavoritySmsActivity> activityRef;

		public QueryHandler(Context context) {
			super(context.getContentResolver());
			activityRef = new WeakReference<FavoritySmsActivity>(
					(FavoritySmsActivity) context);
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			switch (token) {
			case 8194:
				FavoriteHelper.deleteFavorite(
						context.getApplicationContext(), favoriteId, threadId);
				break;
			}
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c) {
			FavoritySmsActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				if (c != null) {
					c.close();
				}
				return;
			}
			if (activity.adapter == null) {
				if (c != null) {
					c.close();
				}
				return;
			}

			activity.adapter.setAllowEmpty(false);
			activity.adapter.changeCursor(c);

			if (activity.listView != null) {
				activity.listView.requestFocus();
			}
		}
	}

	private void applyTheme() {
		final DrawableCache cache = DrawableCache.getInstance();
		Resources res = this.getResources();
		switch (style) {
		case 0:
			titleView
					.setBackgroundDrawable(cache.getDrawable(this,
							2130837599));
			titleView.setTextColor(res.getColor(2131230737));
			if (listView != null) {
				listView.setBackgroundDrawable(cache.getDrawable(
						this, 2130837565));
				listView.setDivider(cache.getDrawable(this,
						2130837708));
				listView.setSelector(cache.getDrawable(this,
						2130837562));
				listView.setBackgroundImage(cache.getDrawable(this,
						2130837568));
			}
			break;
		case 1:
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					2130837600));
			titleView.setTextColor(res.getColor(2131230762));
			if (listView != null) {
				listView.setBackgroundDrawable(cache.getDrawable(this,
						2130837566));
				listView.setDivider(cache.getDrawable(this,
						2130837709));
				listView.setSelector(cache.getDrawable(this,
						2130837563));
				listView.setBackgroundImage(cache.getDrawable(this,
						2130837569));
			}
			break;
		case 2:
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					2130837598));
			titleView.setTextColor(getResources().getColor(2131230794));
			if (listView != null) {
				listView.setBackgroundDrawable(cache.getDrawable(this,
						2130837564));
				listView.setDivider(cache.getDrawable(this,
						2130837707));
				listView.setSelector(cache.getDrawable(this,
						2130837561));
				listView.setBackgroundImage(cache.getDrawable(this,
						2130837567));
			}
			break;
		case 3:
			final ThemeManager tm = ThemeManager
					.getInstance(this.getApplicationContext());
			titleView.setBackgroundDrawable(tm.getDrawable("bg_top"));
			titleView.setTextColor(tm.getColor("title"));
			if (listView != null) {
				listView.setBackgroundDrawable(tm.getDrawable("bg_main"));
				listView.setDivider(tm.getDrawable("list_divider"));
				listView.setSelector(tm.getDrawable("bg_listitem_selector"));
				listView.setBackgroundImage(tm
						.getTailDrawable("bg_main_tail"));
			}
			break;
		}
	}

	@Override
	public boolean isUseFont() {
		return useCustomFont;
	}

	@Override
	public boolean isIphoneEmoji() {
		return iphoneEmoji;
	}

	@Override
	public boolean isUseTextColor() {
		return useTextColor;
	}
}
