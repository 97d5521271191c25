package com.evteria.walisms.statistics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.evteria.walisms.provider.ProviderContracts;

import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.QLinearLayoutExpand;
import com.evteria.walisms.ui.extend.QIconTextBar;
import com.evteria.walisms.ui.extend.QStatDisplayView;

import unnamed.DrawableCache;
import unnamed.ThemeManager;

/**
 * Usage counter: how many SMS parts were sent and how many MMS were counted since the billing day,
 * the all-time totals, and what is left of the free allowance set in StatSettings ("fsms", "fmms",
 * "yuejieri").
 */
public class MmsSmsStatActivity extends Activity {

	/** Menu item that opens StatSettings. */
	private static final int MENU_SETTINGS = 1;

	/** Day of the month on which the allowance starts again. */
	int billingDay;
	ContentResolver resolver;
	/** Sum of the counted parts of the matching rows. */
	final String[] projection = new String[] { "sum(count)" };
	Handler handler;

	QStatDisplayView sentStatView;
	QStatDisplayView receivedStatView;
	QIconTextBar sentStatusView;
	QIconTextBar receivedStatusView;
	DrawableCache iconLoader;

	int sentCount;
	int receivedCount;
	/** Free allowances; 0 or less means none is set. */
	int sentLimit;
	int receivedLimit;

	private PreferenceStore preferences;
	private TextView titleView;
	private QLinearLayoutExpand expandLayout;
	private float density;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		density = getResources().getDisplayMetrics().density;
		resolver = getContentResolver();
		handler = new StatHandler(this);
		iconLoader = DrawableCache.getInstance();
		preferences = PreferenceStore.getInstance(this);
		int style = preferences.getInt("style", 2);

		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);

		titleView = new TextView(this);
		titleView.setTextSize(24);
		titleView.setGravity(Gravity.CENTER);
		titleView.setText(2131362391);
		container.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		expandLayout = new QLinearLayoutExpand(this);
		container.addView(expandLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));

		ScrollView scrollView = new ScrollView(this);
		expandLayout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (8 * density);
		content.setPadding(padding, padding, padding, padding);
		scrollView.addView(content, new ScrollView.LayoutParams(ScrollView.LayoutParams.FILL_PARENT,
				ScrollView.LayoutParams.WRAP_CONTENT));

		int divider = dividerFor(style);
		sentStatView = new QStatDisplayView(this, divider);
		sentStatView.setTitleResId(2131362392);
		content.addView(sentStatView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		sentStatusView = new QIconTextBar(this);
		sentStatusView.setVisibility(View.GONE);
		content.addView(sentStatusView);

		receivedStatView = new QStatDisplayView(this, divider);
		receivedStatView.setTitleResId(2131362393);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = (int) (16 * density);
		content.addView(receivedStatView, params);
		receivedStatusView = new QIconTextBar(this);
		receivedStatusView.setVisibility(View.GONE);
		content.addView(receivedStatusView);

		setContentView(container);

		// With no allowance set there is nothing to count down; offer the settings once here.
		if (preferences.getInt("fsms", 0) <= 0 && preferences.getInt("fmms", 0) <= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage(2131362404);
			builder.setPositiveButton(2131361962, new StatDialogClickListener(this));
			builder.show();
		}
	}

	private static int dividerFor(int style) {
		switch (style) {
		case 0:
			return 2130837708;
		case 1:
			return 2130837709;
		default:
			return 2130837707;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		applyTheme();
		// Limits or the billing day may have changed in StatSettings.
		handler.sendEmptyMessage(20489);
	}

	/**
	 * Reads the allowance settings again and starts both counters; their results arrive in
	 * StatHandler as 24653 (sent SMS) and 24654 (MMS).
	 */
	void onRefreshRequested() {
		billingDay = preferences.getInt("yuejieri", 1);
		sentLimit = preferences.getInt("fsms", 0);
		receivedLimit = preferences.getInt("fmms", 0);
		new SentStatLoader(this).start();
		new ReceivedStatLoader(this).start();
	}

	/** The allowance dialog was answered: open the settings. */
	void onDialogConfirmed() {
		startActivity(new Intent(this, StatSettings.class));
	}

	/**
	 * All-time total of the given type (0 SMS, 1 MMS). sb is an empty builder for the selection.
	 */
	int countTotal(int type, StringBuilder sb) {
		int total = 0;
		Cursor c = null;
		sb.append("type").append("=?");
		try {
			c = resolver.query(ProviderContracts.MmsSmsStatColumns.CONTENT_URI, projection, sb.toString(),
					new String[] { String.valueOf(type) }, null);
			if (null != c && c.moveToNext()) {
				total = c.getInt(0);
			}
		} catch (Exception ex) {
			// A failed query counts as none.
		} finally {
			if (null != c) {
				c.close();
			}
		}
		return total;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, 2131362394);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SETTINGS) {
			startActivity(new Intent(this, StatSettings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Title, background and text colours of the current style, as the settings screens use. */
	private void applyTheme() {
		DrawableCache drawables = DrawableCache.getInstance();
		Resources resources = getResources();
		// The white "Sent" and "MMS" headings sit on the title colour; the block also gives their
		// column its width.
		int headingBackground = 2130837598;
		switch (preferences.getInt("style", 2)) {
		case 0:
			headingBackground = 2130837599;
			titleView.setBackgroundDrawable(drawables.getDrawable(this, 2130837599));
			titleView.setTextColor(resources.getColor(2131230737));
			expandLayout.setBackgroundDrawable(drawables.getDrawable(this, 2130837565));
			expandLayout.setBackgroundImage(drawables.getDrawable(this, 2130837568));
			break;
		case 1:
			headingBackground = 2130837600;
			titleView.setBackgroundDrawable(drawables.getDrawable(this, 2130837600));
			titleView.setTextColor(resources.getColor(2131230762));
			expandLayout.setBackgroundDrawable(drawables.getDrawable(this, 2130837566));
			expandLayout.setBackgroundImage(drawables.getDrawable(this, 2130837569));
			break;
		case 3: {
			String packageName = preferences.getString("theme_package_name");
			ThemeManager theme = ThemeManager.getInstance(this);
			theme.loadThemePackage(packageName);
			titleView.setBackgroundDrawable(theme.getDrawable("bg_top"));
			titleView.setTextColor(theme.getColor("title"));
			expandLayout.setBackgroundDrawable(theme.getDrawable("bg_main"));
			expandLayout.setBackgroundImage(theme.getTailDrawable("bg_main_tail"));
			break;
		}
		default:
			titleView.setBackgroundDrawable(drawables.getDrawable(this, 2130837598));
			titleView.setTextColor(resources.getColor(2131230794));
			expandLayout.setBackgroundDrawable(drawables.getDrawable(this, 2130837564));
			expandLayout.setBackgroundImage(drawables.getDrawable(this, 2130837567));
			break;
		}
		sentStatView.setBackgrounds(headingBackground, 0);
		receivedStatView.setBackgrounds(headingBackground, 0);
	}
}
