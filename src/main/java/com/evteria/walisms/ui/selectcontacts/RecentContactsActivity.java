/*
 * Shows the phone's call log as a checkable list of numbers inside a tab, and hands the checked
 * numbers and names back to the hosting SelectContactTabActivity. onCreate builds the views in
 * code. onResume applies the theme's colors and drawables each time, and loads the call log only
 * on its first run. Loading either feeds a grouped query to a CursorAdapter or copies a plain
 * query, one record per number, into a list behind a BaseAdapter. Both adapters build identical
 * rows and read check state from the shared selectedMap, which onItemClick updates and onClick
 * turns into the result.
 */
package com.evteria.walisms.ui.selectcontacts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.BottomBar;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import unnamed.DrawableCache;
import unnamed.ThemeManager;

/**
 * Acts as the bottom bar's click listener, dispatching on the button ids given to setupButtons,
 * and as the list's item click listener, which toggles a row's selection.
 */
public class RecentContactsActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * One deduplicated call-log entry for the ungrouped list; name may be null or blank, in which
	 * case the row shows the number instead.
	 */
	private final class CallRecord {
		public String name;
		public String number;
	}

	/**
	 * Used when the grouped query succeeds: rows come straight from the cursor, one per number,
	 * and the cursor stays with this adapter until changeCursor or onDestroy closes it.
	 */
	private final class RecentCursorAdapter extends CursorAdapter {

		/**
		 * Left text padding of 8dp converted to pixels with the activity's density; for example,
		 * density 1.5 gives 12px.
		 */
		private final int padding;
		private final float textSize = 16f;
		private Context context;

		public RecentCursorAdapter(Context context, Cursor c) {
			super(context, c);
			this.context = context;
			this.padding = (int) (8f * density);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ContactViewHolder viewHolder = (ContactViewHolder) view
					.getTag();
			// Column indices come from RecentContactsColumns and must match the positions in
			// projection.
			String name = cursor.getString(RecentContactsColumns.NAME);
			String number = cursor.getString(RecentContactsColumns.NUMBER);

			// A null or whitespace-only cached name falls back to the number, so displayName,
			// which onItemClick later stores in selectedMap, is then the number.
			if (name == null || name.trim().length() <= 0) {
				viewHolder.displayName = number;
				viewHolder.labelView.setText(number);
			} else {
				viewHolder.displayName = name;
				viewHolder.labelView.setText(name);
			}
			viewHolder.number = number;
			viewHolder.valueView.setText(number);

			// Check state comes from selectedMap rather than from the view, because a recycled row
			// may have shown a different number before.
			if (selectedMap.containsKey(number)) {
				viewHolder.iconView.setBackgroundDrawable(checkedDrawable);
			} else {
				viewHolder.iconView.setBackgroundDrawable(uncheckedDrawable);
			}
		}

		/**
		 * Builds a row: a horizontal layout with a weight-1 vertical column for name and number,
		 * plus a check icon at the right. The views are kept in a ContactViewHolder set as the
		 * row's tag, so bindView and onItemClick reach them without lookups.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final ContactViewHolder viewHolder = new ContactViewHolder();
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout horizontalLinearLayout = new LinearLayout(this.context);
			horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			horizontalLinearLayout.setLayoutParams(layoutParams);

			LinearLayout verticalLinearLayout = new LinearLayout(this.context);
			verticalLinearLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
			// FILL_PARENT with weight 1 lets the text column take whatever width the check icon
			// leaves.
			linearLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			horizontalLinearLayout.addView(verticalLinearLayout,
					linearLayoutParams);

			TextView contactNameTextView = new TextView(this.context);
			contactNameTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			contactNameTextView.setPadding(padding, 0, 0, 0);
			contactNameTextView.setTextSize(18f);
			contactNameTextView.setTextColor(nameColor);
			contactNameTextView.setSingleLine();
			// Single line with marquee ellipsizing keeps long names from wrapping and changing the
			// row height.
			contactNameTextView.setEllipsize(TruncateAt.MARQUEE);
			viewHolder.labelView = contactNameTextView;
			linearLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			verticalLinearLayout.addView(viewHolder.labelView,
					linearLayoutParams);

			// The same variable is reused for the number line, which differs from the name line
			// only in color.
			contactNameTextView = new TextView(this.context);
			contactNameTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			contactNameTextView.setPadding(padding, 0, 0, 0);
			contactNameTextView.setTextSize(18f);
			contactNameTextView.setTextColor(numberColor);
			contactNameTextView.setSingleLine();
			contactNameTextView.setEllipsize(TruncateAt.MARQUEE);
			viewHolder.valueView = contactNameTextView;
			linearLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			verticalLinearLayout.addView(viewHolder.valueView,
					linearLayoutParams);

			ImageView checkImageView = new ImageView(this.context);
			linearLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			linearLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			linearLayoutParams.rightMargin = (int)(density * 8);
			viewHolder.iconView = checkImageView;
			horizontalLinearLayout.addView(viewHolder.iconView,
					linearLayoutParams);

			horizontalLinearLayout.setTag(viewHolder);
			return horizontalLinearLayout;
		}

	}

	/**
	 * Used when grouping is off: rows are backed by the records list filled in loadContacts, and
	 * must look and bind the same as RecentCursorAdapter rows.
	 */
	private final class RecentListAdapter extends BaseAdapter {

		private final int padding;
		private final float textSize = 16f;
		private Context context;

		public RecentListAdapter(Context context) {
			this.context = context;
			this.padding = (int) (8f * density);
		}

		/**
		 * Same binding rules as RecentCursorAdapter.bindView, but reads records at position
		 * instead of a cursor row.
		 */
		private void bindItemView(View convertView, int position) {
			final ContactViewHolder viewHolder = (ContactViewHolder) convertView
					.getTag();
			CallRecord callRecord = records.get(position);
			String name = callRecord.name;
			String number = callRecord.number;

			if (name == null || name.trim().length() <= 0) {
				viewHolder.displayName = number;
				viewHolder.labelView.setText(number);
			} else {
				viewHolder.displayName = name;
				viewHolder.labelView.setText(name);
			}
			viewHolder.number = number;
			viewHolder.valueView.setText(number);

			if (selectedMap.containsKey(number)) {
				viewHolder.iconView.setBackgroundDrawable(checkedDrawable);
			} else {
				viewHolder.iconView.setBackgroundDrawable(uncheckedDrawable);
			}
		}

		public View createItemView() {
			final ContactViewHolder viewHolder = new ContactViewHolder();
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout horizontalLinearLayout = new LinearLayout(this.context);
			horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			horizontalLinearLayout.setLayoutParams(layoutParams);

			LinearLayout verticalLinearLayout = new LinearLayout(this.context);
			verticalLinearLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
			linearLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			horizontalLinearLayout.addView(verticalLinearLayout,
					linearLayoutParams);

			TextView contactNameTextView = new TextView(this.context);
			contactNameTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			contactNameTextView.setPadding(padding, 0, 0, 0);
			contactNameTextView.setTextSize(18f);
			contactNameTextView.setTextColor(nameColor);
			contactNameTextView.setSingleLine();
			contactNameTextView.setEllipsize(TruncateAt.MARQUEE);
			viewHolder.labelView = contactNameTextView;
			linearLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			verticalLinearLayout.addView(viewHolder.labelView,
					linearLayoutParams);

			contactNameTextView = new TextView(this.context);
			contactNameTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			contactNameTextView.setPadding(padding, 0, 0, 0);
			contactNameTextView.setTextSize(18f);
			contactNameTextView.setTextColor(numberColor);
			contactNameTextView.setSingleLine();
			contactNameTextView.setEllipsize(TruncateAt.MARQUEE);
			viewHolder.valueView = contactNameTextView;
			linearLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			verticalLinearLayout.addView(viewHolder.valueView,
					linearLayoutParams);

			ImageView checkImageView = new ImageView(this.context);
			linearLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			linearLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			linearLayoutParams.rightMargin = (int) (density * 8f);
			viewHolder.iconView = checkImageView;
			horizontalLinearLayout.addView(viewHolder.iconView,
					linearLayoutParams);

			horizontalLinearLayout.setTag(viewHolder);
			return horizontalLinearLayout;
		}

		public int getCount() {
			return records.size();
		}

		public Object getItem(int position) {
			return records.get(position);
		}

		/**
		 * The position doubles as the id, since records carry no stable key.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when the list offers one and builds a new row only otherwise; binding
		 * always runs, so a recycled row gets the current record and check state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = createItemView();
			}
			bindItemView(view, position);
			return view;
		}

	}

	/**
	 * Indices into projection: NUMBER is position 1 and NAME is position 4 (CACHED_NAME), so
	 * reordering projection requires updating these.
	 */
	private final static class RecentContactsColumns {

		public static final int NAME = 4;
		public static final int NUMBER = 1;
	}

	/**
	 * _id is included because CursorAdapter requires a column with that name.
	 */
	private final String[] projection = { "_id", android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.DATE, android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.CACHED_NAME };

	private QLinearLayoutExpand container;

	private ListView contactList;

	private ArrayList<CallRecord> records;
	/**
	 * Selected numbers mapped to the display name shown when they were checked; because numbers
	 * are the keys, there is one entry per number.
	 */
	private HashMap<String, String> selectedMap;

	private BaseAdapter adapter;

	/**
	 * Records which adapter loadContacts chose, so onDestroy knows whether to close a cursor or
	 * clear records.
	 */
	private boolean grouped;

	private BottomBar bottomBar;

	private Drawable checkedDrawable;
	private Drawable uncheckedDrawable;

	private ScrollView emptyView;
	private PreferenceStore settings;
	private int theme;

	private int nameColor;
	private int numberColor;
	private int buttonColor;

	/**
	 * True until the first onResume, so the call log is queried once per activity instance while
	 * the theme is reapplied on every resume.
	 */
	private boolean pendingLoad = true;

	/**
	 * Queries the call log, picks the grouped or ungrouped adapter, and switches to the empty view
	 * when there are no rows.
	 */
	private void loadContacts() {
		// group_by defaults to true and is stored as false once the grouped query throws, so later
		// loads go straight to the plain query.
		boolean bGrouped = settings.getBoolean("group_by", true);
		Cursor cursor = null;
		if (bGrouped) {
			try {
				// The selection ends with an extra ')' and an open ' GROUP BY (' so that, once the
				// provider wraps the selection in parentheses, it reads '(number is not null and
				// length(number) >= 3) GROUP BY (number)', giving one row per number; numbers
				// shorter than 3 characters are dropped.
				cursor = this.getContentResolver()
						.query(Calls.CONTENT_URI,
								projection,
								new StringBuilder(Calls.NUMBER)
										.append(" is not null and length(")
										.append(Calls.NUMBER)
										.append(") >= 3 )")
										.append(" GROUP BY (")
										.append(Calls.NUMBER)
										.toString(), null, Calls.DEFAULT_SORT_ORDER);
			} catch (Exception e) {
				// GROUP BY is not supported here; remember that and query without it
				settings.putString("group_by", "false");
				settings.save();
				bGrouped = false;
				cursor = queryCallLog();
			}
		} else {
			cursor = queryCallLog();
		}
		grouped = bGrouped;
		// A null cursor or zero rows hides both the list and the bottom bar so only the empty
		// message shows; the cursor is closed here because no adapter takes it.
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null)
				cursor.close();
			contactList.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			// The adapter is created and attached to the list only once, and its type follows
			// bGrouped at that moment.
			if (adapter == null) {
				if (bGrouped) {
					adapter = new RecentCursorAdapter(this, null);
				} else {
					records = new ArrayList<CallRecord>(16);
					adapter = new RecentListAdapter(this);
				}
				contactList.setAdapter(adapter);
			}
			// changeCursor hands the cursor to the CursorAdapter, which closes any cursor it held
			// before.
			if (bGrouped) {
				((RecentCursorAdapter) adapter).changeCursor(cursor);
			} else {
				adapter.notifyDataSetInvalidated();

				if (cursor != null) {
					ArrayList<String> numbers = new ArrayList<String>(16);
					// Rows arrive newest first (DEFAULT_SORT_ORDER), and only the first row per
					// number is kept. For example, a log of A, B, A yields records A then B, with
					// A's name taken from its latest call.
					while (cursor.moveToNext()) {
						String number = cursor
								.getString(RecentContactsColumns.NUMBER);
						if (!numbers.contains(number)) {
							numbers.add(number);
							String displayName = cursor
									.getString(RecentContactsColumns.NAME);
							CallRecord callRecord = new CallRecord();
							callRecord.name = displayName;
							callRecord.number = number;
							records.add(callRecord);
						}
					}
					numbers.clear();
					// The ungrouped path has copied what it needs, so the cursor is closed at
					// once.
					cursor.close();
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Same selection as the grouped query but without GROUP BY, so a number can appear in many
	 * rows and loadContacts removes the repeats.
	 */
	private Cursor queryCallLog() {
		Cursor cursor;
		cursor = this.getContentResolver().query(
				Calls.CONTENT_URI,
				projection,
				new StringBuilder(Calls.NUMBER).append(
						" is not null and length(").append(Calls.NUMBER)
						.append(") >= 3").toString(), null,
				Calls.DEFAULT_SORT_ORDER);
		return cursor;
	}

	/**
	 * Sets the list and bottom bar appearance for the theme index read in onCreate. It also fills
	 * nameColor, numberColor, buttonColor and the check drawables that row building and binding
	 * read, so it must run before any row is created. A theme value outside 0 to 3 skips every
	 * assignment in the switch.
	 */
	private void applyTheme() {
		DrawableCache drawableCache = DrawableCache.getInstance();
		Resources resources = getResources();

		switch (theme) {
		case 0:
			container.setBackgroundDrawable(drawableCache.getDrawable(this,
					2130837565));
			container.setBackgroundImage(drawableCache.getDrawable(this,
					2130837568));
			contactList.setSelector(drawableCache.getDrawable(this,
					2130837562));
			contactList.setDivider(drawableCache
					.getDrawable(this, 2130837708));
			nameColor = resources.getColor(2131230740);
			numberColor = resources.getColor(2131230723);
			checkedDrawable = drawableCache.getDrawable(this,
					2130837635);
			uncheckedDrawable = drawableCache.getDrawable(this,
					2130837651);
			bottomBar.setBackgroundDrawable(drawableCache.getDrawable(this,
					2130837546));
			bottomBar.setOkBackgroundResource(2130837571);
			buttonColor = resources.getColor(2131230746);
			bottomBar.setCancelBackground(drawableCache.getDrawable(this,
					2130837571));
			break;
		case 1:
			container.setBackgroundDrawable(drawableCache.getDrawable(this,
					2130837566));
			container.setBackgroundImage(drawableCache.getDrawable(this,
					2130837569));
			contactList.setSelector(drawableCache.getDrawable(this,
					2130837563));
			contactList.setDivider(drawableCache
					.getDrawable(this, 2130837709));
			nameColor = resources.getColor(2131230767);
			numberColor = resources.getColor(2131230750);
			checkedDrawable = drawableCache.getDrawable(this,
					2130837636);
			uncheckedDrawable = drawableCache.getDrawable(this,
					2130837652);
			bottomBar.setBackgroundDrawable(drawableCache.getDrawable(this,
					2130837547));
			bottomBar.setOkBackgroundResource(2130837572);
			buttonColor = resources.getColor(2131230772);
			bottomBar.setCancelBackground(drawableCache.getDrawable(this,
					2130837572));
			break;
		case 2:
			container.setBackgroundDrawable(drawableCache.getDrawable(this,
					2130837564));
			container.setBackgroundImage(drawableCache.getDrawable(this,
					2130837567));
			contactList.setSelector(drawableCache.getDrawable(this,
					2130837561));
			contactList.setDivider(drawableCache
					.getDrawable(this, 2130837707));
			nameColor = resources.getColor(2131230797);
			numberColor = resources.getColor(2131230780);
			checkedDrawable = drawableCache.getDrawable(this,
					2130837634);
			uncheckedDrawable = drawableCache.getDrawable(this,
					2130837650);
			bottomBar.setBackgroundDrawable(drawableCache.getDrawable(this,
					2130837545));
			bottomBar.setOkBackgroundResource(2130837570);
			buttonColor = resources.getColor(2131230803);
			bottomBar.setCancelBackground(drawableCache.getDrawable(this,
					2130837570));
			break;
		case 3:
			// theme taken from an installed theme package
			String themeName = PreferenceStore.getInstance(this).getString("theme_package_name");
			ThemeManager themeMgr = ThemeManager
					.getInstance(getApplicationContext());
			themeMgr.loadThemePackage(themeName);
			container.setBackgroundDrawable(themeMgr
					.getDrawable("bg_main"));
			container.setBackgroundImage(themeMgr
					.getTailDrawable("bg_main_tail"));
			contactList.setSelector(themeMgr
					.getDrawable("bg_listitem_selector"));
			contactList.setDivider(themeMgr.getDrawable("list_divider"));
			nameColor = themeMgr.getColor("contact_item");
			numberColor = themeMgr.getColor("sms_list_default");
			checkedDrawable = themeMgr.getDrawable("contact_checked");
			uncheckedDrawable = themeMgr.getDrawable("contact_uncheck");
			bottomBar.setBackgroundDrawable(themeMgr.getDrawable("bg_bottom"));
			bottomBar.setOkBackground(themeMgr.getDrawable("bg_ok_contact"));
			buttonColor = themeMgr.getColor("bg_button_contact");
			bottomBar.setCancelBackground(themeMgr.getDrawable("bg_ok_contact"));
			break;
		}
		// OK text starts gray; buttonColor, set by the case above, becomes the cancel text color
		// and is also passed to setOkState.
		bottomBar.setOkTextColor(Color.GRAY);
		bottomBar.setCancelTextColor(buttonColor);
	}

	/**
	 * Builds the whole screen in code: a vertical root holding a weight-1 container for the list
	 * and the hidden empty view, with the bottom bar below.
	 */
	private void buildLayout() {
		LinearLayout appRootView = new LinearLayout(this);
		appRootView.setOrientation(LinearLayout.VERTICAL);
		appRootView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		container = new QLinearLayoutExpand(this);
		container.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 makes the container take all the space the bottom bar leaves.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 0, 1f);
		appRootView.addView(container, params);

		contactList = new ListView(this);
		// A zero cache color hint stops the list from painting a solid color behind rows while
		// scrolling, so the themed background stays visible.
		contactList.setCacheColorHint(0);
		contactList.setFocusable(true);
		contactList.setOnItemClickListener(this);
		contactList.setBackgroundResource(2130837710);

		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		container.addView(contactList, params);

		// Starts hidden; loadContacts shows it in place of the list when the call log has no
		// usable rows.
		emptyView = new ScrollView(this);
		emptyView.setFillViewport(true);
		emptyView.setVisibility(View.GONE);
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		container.addView(emptyView, params);

		TextView emptyTextView = new TextView(this);
		emptyTextView.setText(2131362261);
		emptyTextView.setTextColor(0xFF7F7F7F);
		emptyTextView.setPadding((int) (10.0F * density),
				(int) (10.0F * density), (int) (10.0F * density), 0);
		emptyTextView.setTextSize(20F);
		emptyTextView.setGravity(Gravity.CENTER);
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		emptyView.addView(emptyTextView, params);

		bottomBar = new BottomBar(this, this);

		// 145 is the OK button id, 146 the cancel button id
		bottomBar.setupButtons(145,
				146, density, 2131362038);
		params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		appRootView.addView(bottomBar, params);

		setContentView(appRootView);
	}

	/**
	 * Passes true to setOkState exactly when nothing is selected, with gray and buttonColor as the
	 * two colors.
	 */
	private void updateButtons() {
		if (selectedMap.isEmpty()) {
			bottomBar
					.setOkState(true, Color.GRAY, buttonColor);
		} else {
			bottomBar
					.setOkState(false, Color.GRAY, buttonColor);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case 145: {
			Intent intent = new Intent();
			int counts = selectedMap.size();
			if (counts > 0) {
				ArrayList<String> result = new ArrayList<String>(counts);
				ArrayList<String> names = new ArrayList<String>(counts);
				// Numbers and names are filled in one pass over the map, so index i of both lists
				// refers to the same selection; their order follows HashMap iteration, not list
				// order.
				Set<String> keys = selectedMap.keySet();
				for (String key : keys) {
					result.add(key);
					names.add(selectedMap.get(key));
				}
				// SelectContactTabActivity.returnResult reads this count to decide whether to show
				// its toast.
				intent.putExtra("cn.com.evteria.walisms.counts", result.size());
				intent
						.putStringArrayListExtra(
								"cn.com.evteria.walisms.ui.SelectContactTabActivity.numbers", result);
				intent.putStringArrayListExtra(
						"cn.com.evteria.walisms.ui.SelectContactTabActivity.names", names);
				((SelectContactTabActivity) getParent())
						.returnResult(intent);
			} else { // Click button OK without select any thing
				((SelectContactTabActivity) getParent()).applyStyle();
			}
			break;
		}
		case 146: {
            ((SelectContactTabActivity) getParent()).applyStyle();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Reads the theme index (default 2) and settings before buildLayout, so onResume's applyTheme
	 * finds both the views and the theme ready.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		theme = PreferenceStore.getInstance(this).getInt("style", 2);
		settings = PreferenceStore.getInstance(getApplicationContext());
		selectedMap = new HashMap<String, String>(8);
		buildLayout();
		setPaddedContent(container);

	}

	/**
	 * Closes the grouped cursor or drops the records list, then clears the selections; any
	 * exception from that cleanup is ignored, so the rest of teardown still runs.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			try {
				if (grouped) {
					Cursor c = ((RecentCursorAdapter) adapter).getCursor();
					if (c != null)
						c.close();
				} else {
					if (records != null) {
						records.clear();
						records = null;
					}
				}
			} catch (Exception e) {
			}
			adapter = null;
		}
		if (selectedMap != null) {
			selectedMap.clear();
			selectedMap = null;
		}
	}

	/**
	 * Toggles the tapped row's number in selectedMap and swaps its icon immediately, then
	 * refreshes the OK button; rows without a ContactViewHolder tag are ignored.
	 */
	public void onItemClick(AdapterView<?> adapterview, View view, int position,
			long id) {
		final ContactViewHolder viewHolder = (ContactViewHolder) view.getTag();
		if (viewHolder != null) {
			ImageView imageView = viewHolder.iconView;
			String name = viewHolder.displayName;
			String number = viewHolder.number;
			// Keyed by number, so every row showing the same number acts on one entry.
			if (selectedMap.containsKey(number)) {
				selectedMap.remove(number);
				imageView.setBackgroundDrawable(uncheckedDrawable);
			} else {
				selectedMap.put(number, name);
				imageView.setBackgroundDrawable(checkedDrawable);
			}
			updateButtons();
			view.invalidate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applying the theme before loadContacts ensures the colors and drawables exist before any
		// row is built.
		applyTheme();
		if (pendingLoad) {
			pendingLoad = false;
			loadContacts();
		}
	}
}
