/*
 * Lets the user pick contacts by group inside a tabbed parent activity. onCreate builds the views
 * in code, queries the device's contact groups with a provider URI and filter chosen by SDK level
 * and device type, and either shows an empty tip or hands the group cursor to GroupAdapter;
 * onResume then applies the current visual style. GroupAdapter loads each group's members through
 * group membership and the app's own contact provider, and ticking a group adds or removes all its
 * members' numbers in a number-to-name map. The bottom bar returns that map to the parent as two
 * parallel lists, or calls the parent's applyStyle when nothing is chosen.
 */
package com.evteria.walisms.ui.selectcontacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.evteria.walisms.provider.ProviderContracts;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.BottomBar;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DeviceInfo;
import unnamed.DrawableCache;
import unnamed.SdkVersion;
import unnamed.ThemeManager;

public class ContactGroupActivity extends Activity implements OnClickListener {

	private ScrollView emptyView;
	private QLinearLayoutExpand container;
	private ExpandableListView listView;
	/**
	 * Owned by this activity: handed to GroupAdapter for the group rows and closed in onDestroy.
	 */
	private Cursor groupCursor;
	BottomBar bottomBar;
	private int textColor;
	private int secondaryTextColor;
	GroupAdapter adapter;
	/**
	 * Read once in onCreate from PreferenceStore, default 2; values 0 to 2 pick built-in
	 * resources, 3 a theme package, and any other value leaves the style fields at their defaults
	 * of 0 and null.
	 */
	private int style;
	private float density;
	private int orientation;
	/**
	 * At 4 or below the legacy contacts provider is used for both groups and memberships.
	 */
	private int sdkVersion;
	/**
	 * Set by applyStyle and read by the adapter whenever it binds a row, so group and child ticks
	 * share the same images.
	 */
	Drawable checkedDrawable, uncheckedDrawable;
	/**
	 * These three start as dp and are multiplied by density once in onCreate; at density 1.5, 5,
	 * 10 and 38 become 7, 15 and 57 pixels.
	 */
	private int childPaddingLeft = 5;
	private int childPaddingRight = 10;
	private int groupTextIndent = (int) (28 + 10);
	/**
	 * Legacy group rows call their label column name, newer ones title; both put it at index 1,
	 * which bindGroupView reads.
	 */
	private final String[] legacyGroupProjection = new String[]{"_id", "name"};
	private final String[] groupProjection = new String[]{"_id", "title"};
	private final String nameSortOrder = "name asc";
	private final String titleSortOrder = "title asc";
	/**
	 * Memberships come back as person in the legacy provider and contact_id in the data table;
	 * getChildrenCursor reads index 0 either way.
	 */
	private final String[] personProjection = new String[]{"person"};
	private final String[] membershipProjection = new String[]{"contact_id"};
	private final String[] memberProjection = new String[]{"_id", "name", "numbers"};
	int buttonColor;
	/**
	 * Cleared in onDestroy so that a group tap after that posts nothing.
	 */
	Handler handler = new GroupMessageHandler(this);

	/**
	 * Handles the bottom bar; both branches call into the parent tab activity, which must be a
	 * SelectContactTabActivity or the cast throws.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 146:
			((SelectContactTabActivity) getParent()).applyStyle();
			break;
		case 145:
			Intent intent = new Intent();
			// The map is keyed by number, so a number found in two selected groups is returned
			// once.
			HashMap<String, String> selectMap = adapter.getSelectedNumbers();
			int count = selectMap.size();
			// With nothing selected no intent is sent; the parent's applyStyle is called instead,
			// as for the other button.
			if (count > 0) {
				ArrayList<String> selectNumbers = new ArrayList<String>(count);
				ArrayList<String> selectNames = new ArrayList<String>(count);
				// Both lists are filled in the same key order, so index i of the names belongs to
				// index i of the numbers.
				for (String key : selectMap.keySet()) {
					selectNumbers.add(key);
					selectNames.add(selectMap.get(key));
				}
				intent.putExtra("cn.com.evteria.walisms.counts", count);
				intent.putStringArrayListExtra("cn.com.evteria.walisms.ui.SelectContactTabActivity.numbers", selectNumbers);
				intent.putStringArrayListExtra("cn.com.evteria.walisms.ui.SelectContactTabActivity.names", selectNames);
				((SelectContactTabActivity) getParent()).returnResult(intent);
			} else {
				((SelectContactTabActivity) getParent()).applyStyle();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only padding changes: horizontal padding is 8 dp in portrait and 12 dp in landscape, while
	 * top 5 and bottom 15 stay raw pixels; at density 2 that is 16 or 24 pixels per side.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The field starts at 0 and is only set in onCreate when groups exist, so in the empty
		// case the first change always passes and pads the hidden list.
		if (orientation != newConfig.orientation && listView != null) {
			orientation = newConfig.orientation;
			if (Configuration.ORIENTATION_PORTRAIT == orientation) {
				listView.setPadding((int) (8 * density), 5, (int) (8 * density), 15);
			} else {
				listView.setPadding((int) (12 * density), 5, (int) (12 * density), 15);
			}
		}
	}

	/**
	 * density is read before buildLayout because the layout scales its paddings with it, and the
	 * views must exist before the query result decides which of them stay visible.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sdkVersion = SdkVersion.getLevel();
		density = getResources().getDisplayMetrics().density;
		buildLayout();
		// Read after buildLayout but before onResume, where applyStyle uses it.
		style = PreferenceStore.getInstance(this).getInt("style", 2);
		// Converts the dp defaults to pixels; this must happen only once, since each run
		// multiplies again.
		childPaddingLeft = (int) (childPaddingLeft * density);
		childPaddingRight = (int) (childPaddingRight * density);
		groupTextIndent = (int) (groupTextIndent * density);
		// Any exception during the query leaves groupCursor null, which the check below treats
		// like an empty result.
		try {
			ContentResolver resover = getContentResolver();
			// The legacy provider keeps only synced groups, sorted by name.
			if (sdkVersion <= 4) {
				Uri groupUri = Uri.parse("content://contacts/groups");
				groupCursor = resover.query(groupUri, legacyGroupProjection, "should_sync != 0", null, nameSortOrder);
			} else {
				// On newer providers every branch uses the same groups URI and title sort but
				// filters by device: this one drops the app's own account type and a DeviceOnly
				// type and keeps synced groups that are either visible non-system or invisible
				// system groups.
				if (DeviceInfo.isMiui()) {
					Uri groupUri = Uri.parse("content://com.android.contacts/groups");
					groupCursor = resover.query(groupUri, groupProjection, "should_sync != 0 and (account_type is null or (account_type <> " + "'com.evteria.WaliTalk' and account_type <> 'DeviceOnly'))" + " and ((group_visible=1 and system_id is null) or (group_visible=0 and system_id is not null))", null, titleSortOrder);
				} else if (DeviceInfo.isHtc() || DeviceInfo.isNexus()) {
					Uri groupUri = Uri.parse("content://com.android.contacts/groups");
					groupCursor = resover.query(groupUri, groupProjection, "should_sync != 0 and (account_type is null or (account_type <> " + "'com.evteria.WaliTalk' and account_type <> 'DeviceOnly'))" + " and group_visible = 1 and system_id is null", null, titleSortOrder);
				} else if (DeviceInfo.isMb()) {
					Uri groupUri = Uri.parse("content://com.android.contacts/groups");
					groupCursor = resover.query(groupUri, groupProjection, "account_type <> 'com.evteria.WaliTalk' or account_type is null", null, titleSortOrder);
				} else if (DeviceInfo.isGtP1000()) {
					Uri groupUri = Uri.parse("content://com.android.contacts/groups");
					groupCursor = resover.query(groupUri, groupProjection, "(account_type <> 'com.evteria.WaliTalk' or account_type is null)" + " and group_visible = 1" + " and system_id is null", null, titleSortOrder);
				} else {
					Uri groupUri = Uri.parse("content://com.android.contacts/groups");
					groupCursor = resover.query(groupUri, groupProjection, "(account_type <> 'com.evteria.WaliTalk' or account_type is null)" + " and group_visible = 1", null, titleSortOrder);
				}
			}
		} catch (Exception e) {

		}
		// With no cursor or no rows only the tip is shown and no adapter is made; the bottom bar
		// is hidden too, so its buttons cannot reach the null adapter.
		if (null == groupCursor || groupCursor.getCount() <= 0) {
			listView.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			adapter = new GroupAdapter(getApplicationContext(), groupCursor);
			listView.setAdapter(adapter);
			// Recorded so onConfigurationChanged can tell whether the orientation really changed.
			orientation = getResources().getConfiguration().orientation;
			if (Configuration.ORIENTATION_PORTRAIT == orientation) {
				listView.setPadding((int) (8 * density), 5, (int) (8 * density), 15);
			} else {
				listView.setPadding((int) (12 * density), 5, (int) (12 * density), 15);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the group cursor here pairs with its creation in onCreate.
		if (null != groupCursor) {
			groupCursor.close();
			groupCursor = null;
		}
		// The adapter checks for null before posting, so clearing this stops messages after
		// destroy.
		handler = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, after onCreate built the views, so the colours and drawables the
		// adapter reads come from the current style.
		applyStyle();
	}

	/**
	 * Builds the tree in code: a vertical root whose weighted container holds the list and a
	 * hidden scrolling tip, with the bottom bar beneath; onCreate decides which of list or tip
	 * stays visible.
	 */
	private void buildLayout() {
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		container = new QLinearLayoutExpand(this);
		container.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 makes the container fill whatever the bottom bar leaves.
		LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f);
		mainLayout.addView(container, containerLp);

		listView = new ExpandableListView(this);
		// A transparent cache colour hint keeps the container's background visible while the list
		// scrolls.
		listView.setCacheColorHint(0);
		listView.setFocusable(true);
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		container.addView(listView, listParams);

		emptyView = new ScrollView(this);
		emptyView.setFillViewport(true);
		// Hidden until onCreate finds no groups.
		emptyView.setVisibility(View.GONE);
		LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		container.addView(emptyView, scrollLp);
		TextView tip = new TextView(this);
		tip.setText(2131362117);
		tip.setTextColor(0xFF7F7F7F);
		tip.setPadding((int) (10 * density), (int) (10 * density), (int) (10 * density), 0);
		tip.setTextSize(20);
		tip.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		emptyView.addView(tip, tipLp);
		bottomBar = new BottomBar(this, this);
		// These are the two ids that onClick switches on.
		bottomBar.setupButtons(145, 146, density, 2131362038);
		LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		bottomParams.gravity = Gravity.CENTER;
		mainLayout.addView(bottomBar, bottomParams);
		setContentView(mainLayout);
	}

	/**
	 * Sets backgrounds, list drawables, text colours and check images for the current style; cases
	 * 0 to 2 differ only in resource ids, and case 3 looks the same items up by name in a theme
	 * package.
	 */
	private void applyStyle() {
		DrawableCache drawableCache = DrawableCache.getInstance();
		Resources resources = getResources();
		switch (style) {
		case 0:
			container.setBackgroundDrawable(drawableCache.getDrawable(this, 2130837565));
			container.setBackgroundImage(drawableCache.getDrawable(this, 2130837568));
			// The built-in expand arrow is turned off because groupIndicator supplies a per-style
			// image inside each group row.
			listView.setGroupIndicator(null);
			listView.setSelector(drawableCache.getDrawable(this, 2130837562));
			listView.setDivider(drawableCache.getDrawable(this, 2130837708));
			listView.setChildDivider(drawableCache.getDrawable(this, 2130837824));
			textColor = resources.getColor(2131230740);
			secondaryTextColor = resources.getColor(2131230723);
			checkedDrawable = drawableCache.getDrawable(this, 2130837635);
			uncheckedDrawable = drawableCache.getDrawable(this, 2130837651);
			bottomBar.setBackgroundDrawable(drawableCache.getDrawable(this, 2130837546));
			bottomBar.setOkBackgroundResource(2130837571);
			buttonColor = resources.getColor(2131230746);
			bottomBar.setCancelBackground(drawableCache.getDrawable(this, 2130837571));
			break;
		case 1:
			container.setBackgroundDrawable(drawableCache.getDrawable(this, 2130837566));
			container.setBackgroundImage(drawableCache.getDrawable(this, 2130837569));
			listView.setGroupIndicator(null);
			listView.setSelector(drawableCache.getDrawable(this, 2130837563));
			listView.setDivider(drawableCache.getDrawable(this, 2130837709));
			listView.setChildDivider(drawableCache.getDrawable(this, 2130837825));
			textColor = resources.getColor(2131230767);
			secondaryTextColor = resources.getColor(2131230750);
			checkedDrawable = drawableCache.getDrawable(this, 2130837636);
			uncheckedDrawable = drawableCache.getDrawable(this, 2130837652);
			bottomBar.setBackgroundDrawable(drawableCache.getDrawable(this, 2130837547));
			bottomBar.setOkBackgroundResource(2130837572);
			buttonColor = resources.getColor(2131230772);
			bottomBar.setCancelBackground(drawableCache.getDrawable(this, 2130837572));
			break;
		case 2:
			container.setBackgroundDrawable(drawableCache.getDrawable(this, 2130837564));
			container.setBackgroundImage(drawableCache.getDrawable(this, 2130837567));
			listView.setGroupIndicator(null);
			listView.setSelector(drawableCache.getDrawable(this, 2130837561));
			listView.setDivider(drawableCache.getDrawable(this, 2130837707));
			listView.setChildDivider(drawableCache.getDrawable(this, 2130837823));
			textColor = resources.getColor(2131230797);
			secondaryTextColor = resources.getColor(2131230780);
			checkedDrawable = drawableCache.getDrawable(this, 2130837634);
			uncheckedDrawable = drawableCache.getDrawable(this, 2130837650);
			bottomBar.setBackgroundDrawable(drawableCache.getDrawable(this, 2130837545));
			bottomBar.setOkBackgroundResource(2130837570);
			buttonColor = resources.getColor(2131230803);
			bottomBar.setCancelBackground(drawableCache.getDrawable(this, 2130837570));
			break;
		case 3:
			// The theme package is named in preferences and loaded again on each call.
			String packageName = PreferenceStore.getInstance(this).getString("theme_package_name");
			ThemeManager tm = ThemeManager.getInstance(this);
			tm.loadThemePackage(packageName);
			container.setBackgroundDrawable(tm.getDrawable("bg_main"));
			container.setBackgroundImage(tm.getTailDrawable("bg_main_tail"));
			listView.setGroupIndicator(null);
			listView.setSelector(tm.getDrawable("bg_listitem_selector"));
			listView.setDivider(tm.getDrawable("list_divider"));
			listView.setChildDivider(tm.getDrawable("sub_list_divider"));
			textColor = tm.getColor("contact_item");
			secondaryTextColor = tm.getColor("sms_list_default");
			checkedDrawable = tm.getDrawable("contact_checked");
			uncheckedDrawable = tm.getDrawable("contact_uncheck");
			bottomBar.setBackgroundDrawable(tm.getDrawable("bg_bottom"));
			bottomBar.setOkBackground(tm.getDrawable("bg_ok_contact"));
			buttonColor = tm.getColor("bg_button_contact");
			bottomBar.setCancelBackground(tm.getDrawable("bg_ok_contact"));
			break;
		default:
			break;
		}
		// OK text is always the same grey; only the cancel text takes the style's button colour.
		bottomBar.setOkTextColor(0xFF888888);
		bottomBar.setCancelTextColor(buttonColor);
	}

	/**
	 * Group rows come from the activity's group cursor, and each group's children from
	 * getChildrenCursor. Selection lives in two collections: group ids for the group ticks, and a
	 * number-to-name map for member ticks, which the activity returns.
	 */
	class GroupAdapter extends CursorTreeAdapter implements OnClickListener {
		ArrayList<Long> selectedGroupIds = new ArrayList<Long>(16);
		HashMap<String, String> selectedNumbers = new HashMap<String, String>(32);
		final ContactGroupActivity activity = ContactGroupActivity.this;
		/**
		 * Set by getGroupView and getChildView just before super builds the row, because the bind
		 * callbacks receive only a cursor, not a position.
		 */
		private int currentChildGroup;
		private int currentGroup;
		/**
		 * Shared by every getChildrenCursor call and cleared before each use.
		 */
		private StringBuilder queryBuilder;
		private DrawableCache drawableCache;
		private Context context;

		public GroupAdapter(Context context, Cursor cursor) {
			// autoRequery is false, so the adapter does not requery its cursors when their content
			// changes.
			super(cursor, context, false);
			this.context = context;
			drawableCache = DrawableCache.getInstance();
			queryBuilder = new StringBuilder(128);
		}

		/**
		 * Row: indicator on the left, a single-line name that takes the remaining width and is cut
		 * in the middle, and a tappable check image on the right, all reached through the
		 * GroupViewHolder tag; the indicator image is set on each bind, since a view is reused for
		 * both states.
		 */
		private View createGroupView(boolean isExpanded) {
			AbsListView.LayoutParams rootParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LayoutParams wrapParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			GroupViewHolder holder = new GroupViewHolder();
			LinearLayout rootLayout = new LinearLayout(context);
			rootLayout.setOrientation(LinearLayout.HORIZONTAL);
			rootLayout.setGravity(Gravity.CENTER_VERTICAL);
			rootLayout.setLayoutParams(rootParams);
			rootLayout.setPadding(0, 2, 0, 2);
			LinearLayout leftLayout = new LinearLayout(context);
			leftLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			ImageView indicator = new ImageView(context);
			indicator.setPadding(2, 2, 0, 2);
			holder.indicator = indicator;
			leftLayout.addView(holder.indicator, wrapParams);
			rootLayout.addView(leftLayout, wrapParams);
			TextView nameView = new TextView(context);
			nameView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			nameView.setPadding(childPaddingLeft, 5, childPaddingRight, 5);
			nameView.setTextSize(20);
			nameView.setTextColor(textColor);
			nameView.setSingleLine();
			nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			holder.nameView = nameView;
			rootLayout.addView(holder.nameView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
			LinearLayout rightLayout = new LinearLayout(context);
			rightLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			ImageView checkView = new ImageView(context);
			checkView.setPadding(8, 2, 8, 2);
			checkView.setOnTouchListener(new ButtonTouchListener());
			holder.checkView = checkView;
			LinearLayout.LayoutParams cbSmsLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The right margin is 8 dp, scaled like the other paddings.
			cbSmsLp.rightMargin = (int) (8 * density);
			rightLayout.addView(holder.checkView, cbSmsLp);
			rootLayout.addView(rightLayout, wrapParams);
			rootLayout.setTag(holder);
			return rootLayout;
		}

		/**
		 * Returns the expanded or folded image for the style; for style 3 it asks ThemeManager by
		 * name, and any other style returns null.
		 */
		private Drawable groupIndicator(boolean isExpanded) {
			Drawable indicator = null;
			switch (style) {
			case 0:
				if (isExpanded) {
					indicator = drawableCache.getDrawable(context, 2130837663);
				} else {
					indicator = drawableCache.getDrawable(context, 2130837666);
				}
				break;
			case 1:
				if (isExpanded) {
					indicator = drawableCache.getDrawable(context, 2130837664);
				} else {
					indicator = drawableCache.getDrawable(context, 2130837667);
				}
				break;
			case 2:
				if (isExpanded) {
					indicator = drawableCache.getDrawable(context, 2130837662);
				} else {
					indicator = drawableCache.getDrawable(context, 2130837665);
				}
				break;
			case 3:
				ThemeManager tm = ThemeManager.getInstance(context);
				if (null != tm) {
					if (isExpanded) {
						indicator = tm.getDrawable("group_expand");
					} else {
						indicator = tm.getDrawable("group_fold");
					}
				}
				break;
			default:
				break;
			}
			return indicator;
		}

		/**
		 * Child row: name over number, both indented by groupTextIndent to sit under the group
		 * name, with a check image on the right; the image has no listener of its own, since
		 * bindChildView puts the click on the whole row.
		 */
		private View createChildView() {
			ChildViewHolder holder = new ChildViewHolder();
			AbsListView.LayoutParams rootParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout rootLayout = new LinearLayout(context);
			rootLayout.setOrientation(LinearLayout.HORIZONTAL);
			rootLayout.setLayoutParams(rootParams);
			LinearLayout leftLayout = new LinearLayout(context);
			leftLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
			leftLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			rootLayout.addView(leftLayout, leftLp);


			TextView nameView = new TextView(context);
			nameView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			nameView.setPadding(groupTextIndent, 0, 0, 0);
			nameView.setTextSize(16);
			nameView.setTextColor(textColor);
			holder.nameView = nameView;
			LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			leftLayout.addView(holder.nameView, nameLp);
			TextView numberView = new TextView(context);
			numberView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			numberView.setPadding(groupTextIndent, 0, 0, 0);
			numberView.setTextSize(16);
			numberView.setTextColor(secondaryTextColor);
			holder.numberView = numberView;
			LinearLayout.LayoutParams numberLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			leftLayout.addView(holder.numberView, numberLp);

			ImageView checkView = new ImageView(context);
			LinearLayout.LayoutParams checkLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			checkLp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			checkLp.rightMargin = (int) (8 * density);
			holder.checkView = checkView;
			rootLayout.addView(holder.checkView, checkLp);
			rootLayout.setTag(holder);
			return rootLayout;
		}

		/**
		 * Returns the live map itself, which the activity's onClick reads directly.
		 */
		public HashMap<String, String> getSelectedNumbers() {
			return selectedNumbers;
		}

		/**
		 * Tick state comes from selectedNumbers by number, so the same number shows ticked under
		 * every group that lists it.
		 */
		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
			final ChildViewHolder holder = (ChildViewHolder) view.getTag();
			// The group position recorded by getChildView just before this bind.
			holder.position = currentChildGroup;
			String name = cursor.getString(1);
			holder.nameView.setText(name);
			holder.name = name;
			String address = cursor.getString(2);
			holder.numberView.setText(address);
			holder.number = address;
			if (selectedNumbers.containsKey(address)) {
				holder.checkView.setBackgroundDrawable(checkedDrawable);
			} else {
				holder.checkView.setBackgroundDrawable(uncheckedDrawable);
			}
			// A new listener, given this adapter, is set on each bind.
			view.setOnClickListener(new GroupCheckListener(this));
		}

		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
			GroupViewHolder holder = (GroupViewHolder) view.getTag();
			Drawable indicatorDrawable = groupIndicator(isExpanded);
			holder.indicator.setBackgroundDrawable(indicatorDrawable);
			String name = cursor.getString(1);
			// A group without a title shows as Unknown.
			if (null == name) {
				holder.nameView.setText("Unknown");
			} else {
				// The prefix is stripped only at the start: System Group: My Contacts shows as My
				// Contacts.
				if (name.indexOf("System Group: ") == 0) {
					holder.nameView.setText(name.substring("System Group: ".length()));
				} else {
					holder.nameView.setText(name);
				}
			}
			long groupId = cursor.getLong(0);
			// The tag carries id and position so onClick can find this group's children without
			// the group cursor.
			CheckTag tag = new CheckTag();
			tag.groupId = groupId;
			tag.groupPosition = currentGroup;
			if (selectedGroupIds.contains(groupId)) {
				holder.checkView.setBackgroundDrawable(checkedDrawable);
			} else {
				holder.checkView.setBackgroundDrawable(uncheckedDrawable);
			}
			// Taps on the check image go to this adapter's onClick.
			holder.checkView.setOnClickListener(this);
			holder.checkView.setTag(tag);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			currentChildGroup = groupPosition;
			return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			long groupId = groupCursor.getLong(0);
			Cursor membershipCursor = null;
			Cursor childCursor = null;
			// The legacy provider has its own membership table; newer ones store membership as
			// data rows of the group-membership mime type whose data1 is the group id.
			if (sdkVersion <= 4) {
				Uri personUri = Uri.parse("content://contacts/groupmembership");
				membershipCursor = context.getContentResolver().query(personUri, personProjection, "group_id = " + groupId, null, null);
			} else {
				Uri personUri = Uri.parse("content://com.android.contacts/data");
				queryBuilder.delete(0, queryBuilder.length());
				queryBuilder.append("data1 = ");
				queryBuilder.append(groupId);
				queryBuilder.append(" and mimetype='vnd.android.cursor.item/group_membership'");
				membershipCursor = context.getContentResolver().query(personUri, membershipProjection, queryBuilder.toString(), null, null);
			}
			if (null != membershipCursor) {
				// Select the group's members from the app's contact provider, one row per number
				queryBuilder.delete(0, queryBuilder.length());
				queryBuilder.append("person_id IN(");
				// isLast keeps a trailing comma out: ids 3, 7 and 9 give person_id IN(3,7,9) GROUP
				// BY numbers, while a group without members gives an empty list.
				while (membershipCursor.moveToNext()) {
					queryBuilder.append(membershipCursor.getLong(0));
					if (!membershipCursor.isLast()) {
						queryBuilder.append(',');
					}
				}
				queryBuilder.append(')');
				// Appended to the selection, GROUP BY collapses rows that share a number into one.
				queryBuilder.append(" GROUP BY numbers");
				// The membership cursor is needed only to build the id list, so it is closed here.
				membershipCursor.close();
				// A plain query: the adapter owns the child cursor and closes it itself, for
				// example on collapse. Columns follow memberProjection: 1 is the name, 2 is the
				// number.
				childCursor = context.getContentResolver().query(ProviderContracts.LogContactsColumns.CONTENT_URI, memberProjection, queryBuilder.toString(), null, null);
			}
			return childCursor;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			currentGroup = groupPosition;
			return super.getGroupView(groupPosition, isExpanded, convertView, parent);
		}

		@Override
		protected View newChildView(Context context, Cursor contactCursor, boolean isLastChild, ViewGroup parent) {
			return createChildView();
		}

		@Override
		protected View newGroupView(Context context, Cursor groupCursor, boolean isExpanded, ViewGroup parent) {
			return createGroupView(isExpanded);
		}

		/**
		 * Toggles one group: flips its id and tick, then adds or removes each member's number.
		 * Adding skips numbers already present, so the first name stored for a number stays;
		 * removing drops a number even if another selected group also lists it.
		 */
		@Override
		public void onClick(View v) {
			CheckTag tag = (CheckTag) v.getTag();
			long groupId = tag.groupId;
			int groupPostion = tag.groupPosition;
			boolean select = false;
			if (selectedGroupIds.contains(groupId)) {
				// Boxing the id makes the list remove it by value rather than by index.
				selectedGroupIds.remove(Long.valueOf(groupId));
				v.setBackgroundDrawable(uncheckedDrawable);
				select = false;
			} else {
				selectedGroupIds.add(groupId);
				v.setBackgroundDrawable(checkedDrawable);
				select = true;
			}
			// getChildrenCount and getChild work on this group's child cursor, obtained through
			// getChildrenCursor; getChild returns that cursor moved to row i, read at columns 1
			// and 2.
			int childCount = getChildrenCount(groupPostion);
			boolean needUpdate = false;
			for (int i = 0; i < childCount; i++) {
				Cursor childCursor = (Cursor) getChild(groupPostion, i);
				String number = childCursor.getString(2);
				String name = childCursor.getString(1);
				if (selectedNumbers.containsKey(number)) {
					if (!select) {
						selectedNumbers.remove(number);
						needUpdate = true;
					}
				} else {
					if (select) {
						selectedNumbers.put(number, name);
						needUpdate = true;
					}
				}
			}
			// Passing false redraws rows without releasing the child cursors, so visible child
			// ticks follow the change.
			if (needUpdate) {
				notifyDataSetChanged(false);
			}
			// handler is null after onDestroy; message 149 goes to GroupMessageHandler.
			if (null != handler) {
				handler.sendEmptyMessage(149);
			}
		}
	}

	/**
	 * Attached to each group check image by bindGroupView and read back in the adapter's onClick.
	 */
	private static class CheckTag {
		public long groupId;
		public int groupPosition;
	}

	/**
	 * Stored as the group row's tag by createGroupView so bindGroupView can reach the views.
	 */
	private static class GroupViewHolder {
		public ImageView indicator;
		public TextView nameView;
		public ImageView checkView;
	}

	/**
	 * Stored as the child row's tag; besides the views it keeps the bound name, number and group
	 * position, so the row's own data can be read from its tag.
	 */
	static class ChildViewHolder {
		public TextView numberView;
		public TextView nameView;
		public ImageView checkView;
		public String name;
		public String number;
		public int position;

		private ChildViewHolder() {}
	}
}
