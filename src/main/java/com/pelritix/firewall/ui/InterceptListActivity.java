/*
 * Shows the numbers of one firewall list in a list built entirely in code, and lets the user add a
 * picked number, delete one through a context menu, or select several rows in a multi-choice mode
 * and clear them on a background thread. A boolean intent extra picks the list and defaults to
 * true. onCreate builds the views, the footers and a cursor adapter with no cursor. The first
 * onResume loads the cursor, and every onResume applies the theme, which also refreshes the mode
 * UI. The activity and its adapter share the selectedIds list and the mode field: updateModeUi
 * pushes mode into the adapter, and bindView either draws check icons or, in normal mode, empties
 * the selection. Dialog button clicks are routed by lastClickedId, which is set by the view click
 * or context item that opened the dialog.
 */
package com.pelritix.firewall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.BottomBar;
import com.evteria.walisms.ui.components.ButtonTouchListener;
import com.evteria.walisms.ui.components.ListViewExpand;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.DrawableCache;
import unnamed.FirewallRules;
import unnamed.PhoneNumber;
import unnamed.ThemeManager;

public class InterceptListActivity extends BaseActivity implements
		DialogInterface.OnClickListener, View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * lastClickedId can hold either a view id or a context menu item id, so INTERCEPT_DELETE and
	 * CLEAR_ID_BOTTOM must stay distinct for the dialog callback to tell the two dialogs apart.
	 */
	private static final int TOP_BAR_ID = 16402;
	private static final int SELECT_ALL_ID = 144;
	private static final int CLEAR_ID_BOTTOM = 134;
	private static final int CANCEL_ID_BOTTOM = 135;
	private static final int INTERCEPT_DELETE = 16;
	private static final int INTERCEPT_ADD = 8193;
	/**
	 * Request code passed to startActivityForResult for the add dialog and matched again in
	 * onActivityResult.
	 */
	private static final int PICK_PHONE_NUMBER = 8195;
	private static final int INTERCEPT_MULTI_SELECT = 7;
	private static final int INTERCEPT_SETTINGS = 2;
	/**
	 * bindView compares mode with the literal 1, and updateModeUi switches on the literals 0 and
	 * 1, so changing these values must be mirrored there.
	 */
	private static final int MODE_NORMAL = 0;
	private static final int MODE_MULTI_CHOICE = 1;
	/**
	 * BLACK_MODE is read from the starting intent and forwarded to InterceptDialog; PHONE_NUMBER
	 * and CONTACT_NAME are read back from that dialog's result intent.
	 */
	private static final String BLACK_MODE = "cn.com.evteria.walisms.black_mode";
	private static final String PHONE_NUMBER = "cn.com.evteria.walisms.phone_number";
	private static final String CONTACT_NAME = "CONTACT_NAME";

	protected LinearLayout topBar;
	private TextView titleView;
	protected ImageButton selectAllButton;
	protected ListViewExpand listView;
	protected BottomBar bottomBar;
	private View emptyFooter;
	private TextView addButtonView;
	private View footerDivider;
	private TextView countView;
	/**
	 * Theme style 0 to 3, read from preferences in onCreate; the adapter constructor overwrites it
	 * with a resolved value when it is 3.
	 */
	private int style;
	/**
	 * Set by applyTheme; used for the cancel text and passed to the bottom bar's ok button update.
	 */
	private int buttonColor;
	/**
	 * Written directly by the click, key and menu handlers and by adapter.setMode; after changing
	 * it, call updateModeUi so the bars and rows follow.
	 */
	protected int mode;
	/**
	 * First visible row recorded on pause and stop; -1 until then, and restored by onResume after
	 * the first resume.
	 */
	protected int savedPosition = -1;
	private int lastClickedId;
	private boolean blackMode;
	/**
	 * Row _ids chosen in multi-choice mode. The adapter holds this same list object, so clearing
	 * it on either side is seen by both; contains and remove do linear scans.
	 */
	protected ArrayList<Long> selectedIds = new ArrayList<Long>(16);
	private InterceptCursorAdapter adapter;
	/**
	 * Set while the context menu is built and used only when the delete dialog is confirmed.
	 */
	private long contextItemId;
	private boolean firstResume = true;
	/**
	 * True while the select-all button shows as checked; onItemClick keeps it in step with the
	 * selection size.
	 */
	protected boolean allSelected = false;
	Handler handler = new InterceptListHandler(this);
	/**
	 * Both are null until applyTheme runs in the first onResume, and they are replaced on every
	 * resume.
	 */
	protected Drawable checkDrawable;
	protected Drawable uncheckDrawable;
	ProgressDialog progressDialog;
	/**
	 * newView stores one holder as the tag of each row; bindView, setAllSelected and onItemClick
	 * read it back, and footer views carry no tag.
	 */
	private final class ViewHolder {
		public TextView titleView;
		public TextView subtitleView;
		public ImageView iconView;
	}

	/**
	 * Builds each row in code and binds a FirewallRule's name and number. In multi-choice mode it
	 * also shows a check icon per row, read from the shared selection list.
	 */
	private final class InterceptCursorAdapter extends CursorAdapter {
		private ArrayList<Long> selectedIds;
		private int nameColor;
		private int defaultColor;
		private int itemColor;
		private Context context;
		private final float density;
		/**
		 * While true, isEmpty reports false; reloadCursor sets it around the cursor swap.
		 */
		private boolean suppressEmpty;
		private final WeakReference<InterceptListActivity> activityRef;
		/**
		 * Last mode pushed through setMode, so repeated calls with the same mode do not redraw the
		 * rows.
		 */
		private int boundMode = MODE_NORMAL;

		/**
		 * The context must be an InterceptListActivity, because it is cast and used to reach the
		 * shared selection and drawables. Three text colors are chosen per style. Example: stored
		 * style 3 with a resolved style of 1 sets the activity's style to 1, so applyTheme later
		 * uses style 1, while the adapter falls through and takes the style-2 colors.
		 */
		public InterceptCursorAdapter(Context context, Cursor c, int style,
				float density) {
			super(context, c);
			activityRef = new WeakReference<InterceptListActivity>((InterceptListActivity) context);
			this.context = activityRef.get();
			this.density = density;
			selectedIds = activityRef.get().getSelectedIds();
			Resources res = this.context.getResources();

			switch (style) {
			case 0:
				itemColor = res.getColor(2131230738);
				nameColor = res.getColor(2131230724);
				defaultColor = res.getColor(2131230723);
				break;

			case 1:
				itemColor = res.getColor(2131230763);
				nameColor = res.getColor(2131230751);
				defaultColor = res.getColor(2131230750);
				break;
			case 3:
				// Writes the outer activity's field, not a local, which changes the branch
				// applyTheme takes.
				InterceptListActivity.this.style = AppUtils.resolveThemeStyle(this.context
						.getApplicationContext());
				if (3 == InterceptListActivity.this.style) {
					ThemeManager theme = ThemeManager.getInstance(this.context);
					itemColor = theme.getColor("settings_item");
					nameColor = theme.getColor("sms_list_name");
					defaultColor = theme.getColor("sms_list_default");
					break;
				}
				// otherwise use the colors of style 2
			case 2:
				itemColor = this.context.getResources().getColor(
						2131230795);
				nameColor = res.getColor(2131230781);
				defaultColor = res.getColor(2131230780);
				break;
			default:
				break;
			}
		}

		/**
		 * Looked up on every call and -1 when the column is absent; the adapter must already hold
		 * a cursor.
		 */
		public int getIdColumnIndex() {
			return getCursor().getColumnIndex("_id");
		}

		/**
		 * Keeps the activity's mode equal to the adapter's mode and redraws the visible rows only
		 * on a real change.
		 */
		public void setMode(int mode) {
			if (boundMode != mode) {
				boundMode = mode;
				InterceptListActivity.this.mode = mode;
				notifyDataSetChanged();
			}
		}

		public void setSuppressEmpty(boolean suppress) {
			suppressEmpty = suppress;
		}

		public int getItemColor() {
			return itemColor;
		}

		/**
		 * In multi-choice mode the icon is checked when the row's _id is in selectedIds. In any
		 * other mode the icon is hidden, the bottom bar count is reset to 0 and the shared
		 * selection is emptied, so switching back to normal mode discards every choice on the next
		 * redraw.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			final FirewallRules.FirewallRule rule = FirewallRules.FirewallRule.fromCursor(cursor);
			holder.titleView.setText(rule.name);
			holder.subtitleView.setText(rule.number);

			if (InterceptListActivity.this.mode == 1) {
				holder.iconView.setVisibility(View.VISIBLE);
				if (!selectedIds.contains(getItemId(cursor.getPosition()))) {
					holder.iconView
							.setBackgroundDrawable(activityRef.get().getUncheckDrawable());
				} else {
					holder.iconView
							.setBackgroundDrawable(activityRef.get().getCheckDrawable());
				}
			} else {
				holder.iconView.setVisibility(View.GONE);
				activityRef.get().updateBottomBar(0);
				selectedIds.clear();
			}
		}

		@Override
		public boolean isEmpty() {
			// Reports a non-empty adapter while suppressed, regardless of the cursor's row count.
			return suppressEmpty ? false : super.isEmpty();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final ViewHolder holder = new ViewHolder();

			LinearLayout itemLayout = new LinearLayout(this.context);
			itemLayout.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			itemLayout.setGravity(Gravity.CENTER_VERTICAL);

			LinearLayout infoLayout = new LinearLayout(this.context);
			infoLayout.setOrientation(LinearLayout.VERTICAL);
			infoLayout.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			// Margins are given in dp and scaled by density, so 4 dp at density 2.0 becomes 8 px.
			params.topMargin = (int) (4 * density);
			params.bottomMargin = (int) (4 * density);
			itemLayout.addView(infoLayout, params);

			holder.titleView = new TextView(this.context);
			holder.titleView.setGravity(Gravity.LEFT);
			holder.titleView.setTextSize(16);
			holder.titleView.setTextColor(nameColor);
			holder.titleView.setSingleLine();

			LinearLayout.LayoutParams layoutParm1 = null;
			layoutParm1 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			infoLayout.addView(holder.titleView, layoutParm1);

			holder.subtitleView = new TextView(this.context);
			holder.subtitleView.setGravity(Gravity.LEFT);
			holder.subtitleView.setTextSize(16);
			holder.subtitleView.setTextColor(defaultColor);
			holder.subtitleView.setSingleLine();
			holder.subtitleView
					.setEllipsize(TextUtils.TruncateAt.MARQUEE);

			layoutParm1 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			infoLayout.addView(holder.subtitleView, layoutParm1);
			holder.iconView = new ImageView(this.context);
			LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParam2.rightMargin = (int) (15 * density);
			itemLayout.addView(holder.iconView, layoutParam2);

			itemLayout.setTag(holder);
			return itemLayout;
		}

	}

	/**
	 * Each style sets the top bar, title color, bottom bar button backgrounds, check drawables,
	 * footer dividers and list visuals; style 3 takes them from ThemeManager by name. An unknown
	 * style leaves every drawable unchanged, which is null on the first call. Because this ends in
	 * updateModeUi, resuming while in multi-choice mode also resets the select-all state and
	 * disables the ok button.
	 */
	private void applyTheme() {
		DrawableCache dc = DrawableCache.getInstance();
		Resources res = getResources();

		switch (style) {
		case 0:
			topBar.setBackgroundDrawable(dc.getDrawable(this, 2130837599));
			titleView.setTextColor(res.getColor(2131230737));

			bottomBar.setBackgroundDrawable(dc.getDrawable(this, 2130837546));
			bottomBar.setOkBackgroundResource(2130837571);
			bottomBar.setCancelBackground(dc.getDrawable(this, 2130837571));
			buttonColor = res.getColor(2131230746);

			checkDrawable = dc.getDrawable(this, 2130837635);
			uncheckDrawable = dc.getDrawable(this, 2130837651);

			emptyFooter.setBackgroundDrawable(dc.getDrawable(this, 2130837708));
			footerDivider.setBackgroundDrawable(dc.getDrawable(this, 2130837708));

			if (listView != null) {
				listView.setBackgroundDrawable(dc.getDrawable(this, 2130837565));
				listView.setDivider(dc.getDrawable(this, 2130837708));
				listView.setSelector(dc.getDrawable(this, 2130837562));
				listView.setBackgroundImage(dc.getDrawable(this, 2130837568));
			}
			break;

		case 1:
			topBar.setBackgroundDrawable(dc.getDrawable(this, 2130837600));
			titleView
					.setTextColor(res.getColor(2131230762));

			bottomBar.setBackgroundDrawable(dc.getDrawable(this, 2130837547));
			bottomBar.setOkBackgroundResource(2130837572);
			bottomBar.setCancelBackground(dc.getDrawable(this, 2130837572));
			buttonColor = res
					.getColor(2131230772);

			checkDrawable = dc.getDrawable(this, 2130837636);
			uncheckDrawable = dc.getDrawable(this, 2130837652);

			emptyFooter.setBackgroundDrawable(dc.getDrawable(this, 2130837709));
			footerDivider.setBackgroundDrawable(dc.getDrawable(this, 2130837709));

			if (listView != null) {
				listView.setBackgroundDrawable(dc.getDrawable(this, 2130837566));
				listView.setDivider(dc.getDrawable(this, 2130837709));
				listView.setSelector(dc.getDrawable(this, 2130837563));
				listView.setBackgroundImage(dc.getDrawable(this, 2130837569));
			}
			break;
		case 2:
			topBar.setBackgroundDrawable(dc.getDrawable(this, 2130837598));
			titleView.setTextColor(getResources().getColor(
					2131230794));

			bottomBar.setBackgroundDrawable(dc.getDrawable(this, 2130837545));
			bottomBar.setOkBackgroundResource(2130837570);
			bottomBar.setCancelBackground(dc.getDrawable(this, 2130837570));
			buttonColor = res.getColor(2131230803);

			checkDrawable = dc.getDrawable(this, 2130837634);
			uncheckDrawable = dc.getDrawable(this, 2130837650);

			emptyFooter.setBackgroundDrawable(dc.getDrawable(this, 2130837707));
			footerDivider.setBackgroundDrawable(dc.getDrawable(this, 2130837707));

			if (listView != null) {
				listView.setBackgroundDrawable(dc.getDrawable(this, 2130837564));
				listView.setDivider(dc.getDrawable(this, 2130837707));
				listView.setSelector(dc.getDrawable(this, 2130837561));
				listView.setBackgroundImage(dc.getDrawable(this, 2130837567));
			}
			break;
		case 3:
			ThemeManager theme = ThemeManager.getInstance(this);
			topBar.setBackgroundDrawable(theme.getDrawable("bg_top"));
			titleView.setTextColor(theme.getColor("title"));

			bottomBar.setBackgroundDrawable(theme.getDrawable("bg_bottom"));
			bottomBar.setOkBackground(theme.getDrawable("bg_ok_contact"));
			bottomBar.setCancelBackground(theme.getDrawable("bg_ok_contact"));
			buttonColor = theme.getColor("bg_button_contact");

			checkDrawable = theme.getDrawable("contact_checked");
			uncheckDrawable = theme.getDrawable("contact_uncheck");

			emptyFooter.setBackgroundDrawable(theme.getDrawable("list_divider"));
			footerDivider.setBackgroundDrawable(theme
					.getDrawable("list_divider"));

			if (listView != null) {
				listView.setBackgroundDrawable(theme.getDrawable("bg_main"));
				listView.setDivider(theme.getDrawable("list_divider"));
				listView.setSelector(theme.getDrawable("bg_listitem_selector"));
				listView.setBackgroundImage(theme.getTailDrawable("bg_main_tail"));
			}
			break;
		default:
			break;
		}
		// Ok text starts grey; updateBottomBar later passes the same grey and buttonColor to the
		// bar for each count.
		bottomBar.setOkTextColor(0xff888888);
		bottomBar.setCancelTextColor(buttonColor);
		updateModeUi();
	}

	/**
	 * Root is vertical: a top bar with the title at weight 1 and a hidden select-all button, then
	 * a content area with the list at weight 1 above a hidden bottom bar. It must run before any
	 * code that touches these fields.
	 */
	private void buildLayout() {
		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		LinearLayout.LayoutParams layoutParams = null;

		topBar = new LinearLayout(this);
		topBar.setId(TOP_BAR_ID);
		topBar.setGravity(Gravity.CENTER);
		topBar.setOrientation(LinearLayout.HORIZONTAL);
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lay.addView(topBar, layoutParams);

		titleView = new TextView(this);
		titleView.setSingleLine(true);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setTextSize(24);
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		layoutParams.leftMargin = (int) (10 * density);
		topBar.addView(titleView, layoutParams);

		selectAllButton = new ImageButton(this);
		selectAllButton.setId(SELECT_ALL_ID);
		selectAllButton.setOnClickListener(this);
		selectAllButton.setOnTouchListener(new ButtonTouchListener());
		selectAllButton.setVisibility(View.GONE);
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins((int) (5 * density), (int) (5 * density),
				(int) (20 * density), (int) (5 * density));
		topBar.addView(selectAllButton, layoutParams);

		LinearLayout secondaryContent = new LinearLayout(this);
		secondaryContent.setOrientation(LinearLayout.VERTICAL);
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		lay.addView(secondaryContent, layoutParams);

		listView = new ListViewExpand(this);
		listView.setCacheColorHint(0);
		listView.setFocusable(true);
		// onCreate registers the list for context menus and sets this listener again after the
		// adapter is attached.
		listView.setOnCreateContextMenuListener(this);
		listView.setOnItemClickListener(this);
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		layoutParams.gravity = Gravity.TOP;
		secondaryContent.addView(listView, layoutParams);

		bottomBar = new BottomBar(this, this);
		bottomBar.setVisibility(View.GONE);
		// The two ids make bottom bar clicks arrive in onClick as CLEAR_ID_BOTTOM and
		// CANCEL_ID_BOTTOM.
		bottomBar.setupButtons(CLEAR_ID_BOTTOM, CANCEL_ID_BOTTOM, density,
				2131361999);
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM;
		secondaryContent.addView(bottomBar, layoutParams);

		setContentView(lay);
	}

	/**
	 * Each confirmed clear starts a new InterceptListThread, which is given this activity.
	 */
	private void startClearThread() {
		InterceptListThread clearThread = new InterceptListThread(this);
		clearThread.start();
	}

	/**
	 * Queries list 2 in black mode and list 1 otherwise, newest _id first. A null cursor counts as
	 * 0 rows. The empty footer shows only when rows exist, and the count text is formatted with
	 * the row count. changeCursor closes the previous cursor.
	 */
	final void reloadCursor() {
		adapter.setSuppressEmpty(true);
		final Cursor c;
		if (blackMode)
			c = FirewallRules.query(2, "_id desc");
		else
			c = FirewallRules.query(1, "_id desc");

		final int cc = null == c ? 0 : c.getCount();
		if (cc > 0)
			emptyFooter.setVisibility(View.VISIBLE);
		else
			emptyFooter.setVisibility(View.GONE);
		if (blackMode)
			countView.setText(getString(2131362180, cc));
		else
			countView.setText(getString(2131362181, cc));
		adapter.changeCursor(c);
		adapter.setSuppressEmpty(false);
	}

	/**
	 * Normal mode hides both bars. Multi-choice mode shows the bottom bar with ok disabled and the
	 * select-all button unchecked, and clears allSelected. The adapter is null only before
	 * onCreate has built it.
	 */
	protected void updateModeUi() {
		switch (mode) {
		case 0:
			bottomBar.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.GONE);
			break;
		case 1:
			allSelected = false;
			bottomBar.setOkEnabled(false);
			bottomBar.setVisibility(View.VISIBLE);
			selectAllButton.setBackgroundDrawable(uncheckDrawable);
			selectAllButton.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		if (adapter != null)
			adapter.setMode(mode);
	}

	/**
	 * Passes the selected count together with the grey and theme colors to the bottom bar's ok
	 * button.
	 */
	public void updateBottomBar(int alreadySelected) {
		bottomBar.updateOkButton(alreadySelected, 0xff888888, buttonColor);
	}

	/**
	 * When true, every cursor row's _id is added once, with contains preventing duplicates.
	 * visibleCount is the list's total item count, including the four footers. For each row at or
	 * after the first visible position, the inner loop walks that range, repaints every attached
	 * child that has a holder as checked, and skips the nulls that getChildAt returns past the
	 * attached children. When false, the list is cleared and a redraw makes bindView uncheck the
	 * rows.
	 */
	public void setAllSelected(boolean isAllSelected) {
		if (isAllSelected) {
			int count = adapter.getCount();
			int visibleCount = listView.getCount();
			int position = listView.getFirstVisiblePosition();

			Cursor cursor;
			for (int i = 0; i < count; i++) {
				cursor = adapter.getCursor();
				if (cursor.moveToPosition(i)) {
					int _id = cursor.getInt(adapter.getIdColumnIndex());
					if (!selectedIds.contains(Long.valueOf(_id))) {
						selectedIds.add(Long.valueOf(_id));
					}
				}
				if (i >= position) {
					View updateItem = null;
					for (int innerI = position; innerI < visibleCount; innerI++) {
						updateItem = listView.getChildAt(innerI - position);
						if (updateItem != null) {
							ViewHolder holder = (ViewHolder) updateItem
									.getTag();
							if (holder != null && holder.iconView != null) {
								holder.iconView
										.setBackgroundDrawable(checkDrawable);
							}
						}
					}
				}
			}
		} else {
			selectedIds.clear();
			adapter.notifyDataSetChanged();
		}
	}

	public ArrayList<Long> getSelectedIds() {
		return selectedIds;
	}

	public Drawable getUncheckDrawable() {
		return uncheckDrawable;
	}

	public Drawable getCheckDrawable() {
		return checkDrawable;
	}

	/**
	 * In the normal flow, the picked number is normalized by PhoneNumber with calling-card
	 * stripping disabled. It is rejected with a toast if it is already in the current list, then
	 * with a different toast if it is in the other list; otherwise it is added with the contact
	 * name and the list is reloaded. Example: in black mode the current list is 2 and the other
	 * list is 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PICK_PHONE_NUMBER:
			if (Activity.RESULT_OK == resultCode && null != data) {
				String number = data.getStringExtra(PHONE_NUMBER);
				PhoneNumber phoneNumber = new PhoneNumber();
				phoneNumber.disableCallingCardStrip();
				phoneNumber.setNumber(number);
				String parsedNumber = phoneNumber.getNumber();
				boolean exists;
				if (blackMode) {
					exists = FirewallRules.contains(parsedNumber, 2);
				} else {
					exists = FirewallRules.contains(parsedNumber, 1);
				}
				if (exists) {
					if (blackMode) {
						Toast.makeText(this, 2131362202, Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(this, 2131362203, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				}
				if (blackMode) {
					exists = FirewallRules.contains(parsedNumber, 1);
				} else {
					exists = FirewallRules.contains(parsedNumber, 2);
				}
				if (exists) {
					if (blackMode) {
						Toast.makeText(this, 2131362204, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, 2131362205, Toast.LENGTH_SHORT).show();
					}
					break;
				}
				String name = data.getStringExtra(CONTACT_NAME);
				if (blackMode) {
					FirewallRules.addRule(2, parsedNumber, name, 1);
				} else {
					FirewallRules.addRule(1, parsedNumber, name, 1);
				}
				reloadCursor();
			}
			break;
		}
	}

	/**
	 * Only the positive buttons reach this method, because the other buttons have null listeners.
	 * lastClickedId shows which dialog is open: delete removes contextItemId and reloads, clear
	 * starts the background thread.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (lastClickedId) {
		case INTERCEPT_DELETE:
			if (DialogInterface.BUTTON_POSITIVE == which) {
				FirewallRules.deleteRule(contextItemId);
				reloadCursor();
			}
			break;
		case CLEAR_ID_BOTTOM:
			if (DialogInterface.BUTTON_POSITIVE == which) {
				startClearThread();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View view) {
		// Recorded first so the dialog callback later knows which button opened the dialog.
		lastClickedId = view.getId();

		switch (lastClickedId) {
		case CLEAR_ID_BOTTOM:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle(2131361953);
			builder2.setIcon(android.R.drawable.ic_dialog_alert);
			builder2.setCancelable(true);
			builder2.setPositiveButton(2131361960, this);
			builder2.setNegativeButton(2131361961,
					null);
			// The confirmation message is formatted with the number of rows currently selected.
			int alreadySelected = selectedIds != null ? selectedIds.size() : 0;
			if (blackMode)
				builder2.setMessage(getString(2131362188,
						alreadySelected));
			else
				builder2.setMessage(getString(2131362189,
						alreadySelected));
			builder2.show();
			break;
		case CANCEL_ID_BOTTOM:
			mode = MODE_NORMAL;
			updateModeUi();
			break;
		// Toggles allSelected and its icon and sets the bottom count to 0 or to the adapter's row
		// count before setAllSelected updates the ids and rows.
		case SELECT_ALL_ID:
			if (allSelected) {
				updateBottomBar(0);
				this.allSelected = false;
				selectAllButton.setBackgroundDrawable(uncheckDrawable);
			} else {
				this.allSelected = true;
				selectAllButton.setBackgroundDrawable(checkDrawable);
				if (adapter != null)
					updateBottomBar(adapter.getCount());
			}
			setAllSelected(allSelected);
			break;
		case INTERCEPT_ADD:
			// The result comes back to onActivityResult under PICK_PHONE_NUMBER.
			final Intent intent = new Intent(this, InterceptDialog.class);
			intent.putExtra(BLACK_MODE, blackMode);
			startActivityForResult(intent, PICK_PHONE_NUMBER);
			break;
		}
	}

	/**
	 * Opens a confirmation dialog for a delete; the positive button is handled by
	 * onClick(DialogInterface, int) through lastClickedId, and super's result is still returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		lastClickedId = item.getItemId();

		switch (lastClickedId) {
		case INTERCEPT_DELETE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(2131361953);
			if (blackMode)
				builder.setMessage(2131362190);
			else
				builder.setMessage(2131362191);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setCancelable(true);
			builder.setPositiveButton(2131361960, this);
			builder.setNeutralButton(2131361961, null);
			builder.show();
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Footers are added in order: an empty divider-like view shown only when rows exist, the add
	 * button, a divider and the count text, all before setAdapter, as older Android versions
	 * require for footer views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		buildLayout();
		registerForContextMenu(listView);

		emptyFooter = new View(this);
		listView.addFooterView(emptyFooter);

		addButtonView = new TextView(this);
		addButtonView.setGravity(Gravity.CENTER_VERTICAL);
		addButtonView.setTextSize(18);
		addButtonView.setId(INTERCEPT_ADD);
		addButtonView.setOnClickListener(this);
		addButtonView.setMinHeight((int) (50 * density));
		listView.addFooterView(addButtonView);

		footerDivider = new View(this);
		listView.addFooterView(footerDivider);

		countView = new TextView(this);
		countView.setGravity(Gravity.CENTER);
		countView.setTextSize(18);
		countView.setMinHeight((int) (50 * density));
		countView.setTextColor(0xff7f7f7f);
		listView.addFooterView(countView);

		listView.setFooterDividersEnabled(false);

		Intent intent = getIntent();
		// Absent extra means black mode.
		blackMode = intent.getBooleanExtra(BLACK_MODE, true);
		if (blackMode) {
			titleView.setText(2131362176);
			addButtonView.setText(2131362178);
		} else {
			titleView.setText(2131362177);
			addButtonView.setText(2131362179);
		}
		// Read before the adapter is built, because the adapter constructor may replace it.
		style = PreferenceStore.getInstance(this).getInt("style", 2);
		// Starts without a cursor; the first onResume loads one through reloadCursor.
		adapter = new InterceptCursorAdapter(this, null, style, density);
		listView.setAdapter(adapter);
		listView.setOnCreateContextMenuListener(this);
		addButtonView.setTextColor(adapter.getItemColor());
		// Opened in onCreate, which runs before the onResume that first queries the rules.
		FirewallRules.open(getApplicationContext());
	}

	/**
	 * A menuInfo that is not an AdapterContextMenuInfo gives no items. A long press on a footer
	 * gets a null item from the list's adapter and also gives no items. Otherwise the row's _id is
	 * stored for the delete confirmation.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		final Cursor c = (Cursor) listView.getAdapter().getItem(info.position);
		if (null == c || c.isClosed())
			return;

		contextItemId = c.getLong(adapter.getIdColumnIndex());
		if (blackMode)
			menu.setHeaderTitle(2131362176);
		else
			menu.setHeaderTitle(2131362177);
		menu.add(0, INTERCEPT_DELETE, 0, 2131361898);
	}

	/**
	 * Adds the multi-select and settings items that onMenuItemSelected handles.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, INTERCEPT_MULTI_SELECT, 0, 2131361899)
				.setIcon(2130837740);
		menu.add(0, INTERCEPT_SETTINGS, 0, 2131362150).setIcon(
				2130837725);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Closes the adapter's current cursor and drops the handler reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != adapter) {
			Cursor c = adapter.getCursor();
			if (null != c)
				c.close();
		}
		handler = null;
	}

	/**
	 * Only acts in multi-choice mode. Example: with 5 rows all selected, tapping one removes it,
	 * so the count of 4 differs from 5, the select-all icon is unchecked and the bar shows 4.
	 * Tapping rows until the count equals the row count checks select-all again. Footer views have
	 * no holder and are only invalidated.
	 */
	@Override
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		if (MODE_MULTI_CHOICE == mode) {
			final ViewHolder holder = (ViewHolder) v.getTag();
			long itemId = adapter.getItemId(position);
			int count = 0;
			if (holder != null) {
				if (allSelected) {
					if (selectedIds.contains(Long.valueOf(itemId))) {
						selectedIds.remove(Long.valueOf(itemId));
						holder.iconView.setBackgroundDrawable(uncheckDrawable);
					}
					selectAllButton.setBackgroundDrawable(uncheckDrawable);
					allSelected = false;
					count = selectedIds.size();
				} else {
					if (selectedIds.contains(Long.valueOf(itemId))) {
						selectedIds.remove(Long.valueOf(itemId));
						holder.iconView.setBackgroundDrawable(uncheckDrawable);
					} else {
						selectedIds.add(Long.valueOf(itemId));
						holder.iconView.setBackgroundDrawable(checkDrawable);
					}
					count = selectedIds.size();
				}
				if (count == adapter.getCount()) {
					selectAllButton.setBackgroundDrawable(checkDrawable);
					allSelected = true;
				} else
					selectAllButton.setBackgroundDrawable(uncheckDrawable);
				updateBottomBar(count);
			}
			v.invalidate();
		}
	}

	/**
	 * In multi-choice mode the menu and search keys are consumed. The first back press returns to
	 * normal mode; repeated back events from a held key fall through to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (MODE_MULTI_CHOICE == mode) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
				return true;

			case KeyEvent.KEYCODE_BACK:
				if (event.getRepeatCount() == 0) {
					mode = MODE_NORMAL;
					updateModeUi();
					return true;
				}
				break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Multi-select changes mode and lets updateModeUi show the bars; settings opens
	 * InterceptSettings.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case INTERCEPT_MULTI_SELECT:
			mode = MODE_MULTI_CHOICE;
			updateModeUi();
			break;
		case INTERCEPT_SETTINGS:
			Intent intent = new Intent(this, InterceptSettings.class);
			startActivity(intent);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Saves the scroll position so a later onResume can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (null != listView)
			savedPosition = listView.getFirstVisiblePosition();
	}

	/**
	 * The first resume loads the cursor. Later resumes only restore the saved scroll position,
	 * without querying again. The theme, and with it the mode UI, is applied on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (firstResume) {
			firstResume = false;
			reloadCursor();
		} else if (savedPosition != -1) {
			listView.setSelection(savedPosition);
		}
		applyTheme();
	}

	/**
	 * Records the scroll position again on stop, with the same value use as onPause.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (null != listView)
			savedPosition = listView.getFirstVisiblePosition();
	}

}
