/*
 * Shows a title bar over a list of share targets and, when one is tapped, sends a fixed share text
 * to that target. ShareItemAdapter supplies the rows, and each row's item id picks the action in
 * onItemClick. Id 0 opens the app's compose screen, ids 1 and 2 start the two weibo proxy
 * activities, and ids 3 to 5 open a browser view intent with the text in the query. On devices
 * that DeviceIdLists.isGroupB flags for the given code, only id 0 is offered. onResume pushes the
 * current "style" preference into the adapter, reapplies colours and drawables through applyTheme,
 * and restores the scroll position that onStop saved.
 */
package com.evteria.walisms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import cn.com.evteria.walisms.R;

import cn.com.evteria.walisms.ComposeMessageActivity;
import cn.com.evteria.weibo.QQWeiboProxy;
import cn.com.evteria.weibo.sina.SinaWeiboProxy;

import com.evteria.walisms.ui.components.ListViewExpand;
import com.evteria.walisms.ui.components.QItemView;

import unnamed.AppUtils;
import unnamed.DeviceIdLists;
import unnamed.DrawableCache;
import unnamed.ThemeManager;

public class ShareSmsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * 更新主题
	 */
	private void applyTheme() {
		// Reads the style from settings on each call instead of using the style field, so a theme
		// change made on another screen takes effect when onResume calls this. A style outside 0
		// to 3 matches no case and leaves the views as they are.
		DrawableCache cache = DrawableCache.getInstance();
		PreferenceStore store = settings;
		// Style 2 is the default when the preference has never been set, the same default onCreate
		// and onResume use.
		int style = store.getInt("style", 2);
		Resources res = getResources();

		switch (style) {
		case 0:
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_header_bg_white));
			titleView.setTextColor(res.getColor(R.color.text_dark));

			listView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_list_bg_white));
			listView.setDivider(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_divider_light));
			listView.setSelector(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_list_selector_light));
			listView.setBackgroundImage(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_warning_light));
			break;
		case 1:
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_header_bg_pink));
			titleView.setTextColor(res.getColor(R.color.text_pink));

			listView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_list_bg_pink));
			listView.setDivider(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_divider_pink));
			listView.setSelector(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_list_selector_pink));
			listView.setBackgroundImage(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_warning_pink));
			break;
		case 2:
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_header_bg));
			titleView.setTextColor(res.getColor(R.color.text_light));

			listView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_list_bg));
			listView.setDivider(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_divider));
			listView.setSelector(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_list_selector));
			listView.setBackgroundImage(cache.getDrawable(this,
					R.drawable.cn_com_evteria_walisms_warning));
			break;
		case 3: {
			// Style 3 loads the theme package named by the "theme_package_name" preference and
			// then reads named drawables and colours from it, so the load must come before the
			// lookups below.
			PreferenceStore settings0 = PreferenceStore.getInstance(this);
			String theme = settings0.getString("theme_package_name");
			ThemeManager themeManager = ThemeManager.getInstance(this);
			themeManager.loadThemePackage(theme);

			titleView.setBackgroundDrawable(themeManager.getDrawable("bg_top"));
			titleView.setTextColor(themeManager.getColor("title"));

			listView.setBackgroundDrawable(themeManager.getDrawable("bg_main"));
			listView.setDivider(themeManager.getDrawable("list_divider"));
			listView.setSelector(themeManager.getDrawable("bg_listitem_selector"));
			listView.setBackgroundImage(themeManager.getTailDrawable("bg_main_tail"));
			break;
		}

		}
	}

	/**
	 * Item id table for the single-entry list: position 0 maps to id 0, the compose action.
	 */
	private static final int[] singleItemIds = {
		0
	};

	/**
	 * Item id table for the full list: position n maps to id n, matching the label order in
	 * setItemIds and the case order in onItemClick.
	 */
	private static final int[] allItemIds = {
		0, 1, 2, 3, 4, 5
	};

	/**
	 * Id of the row last tapped; it holds the value of the adapter's getItemId, not the row
	 * position.
	 */
	private int selectedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style read here is the adapter's starting style; onResume may replace it later
		// through setStyle.
		settings = PreferenceStore.getInstance(this);
		style = settings.getInt("style", 2);

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.FILL_PARENT);
		content.setLayoutParams(lp);

		// The title bar
		titleView = new TextView(this);
		titleView.setTextSize(24);
		titleView.setGravity(android.view.Gravity.CENTER);
		titleView.setText(R.string.share_sms);
		LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		content.addView(titleView, titleLp);


		// Built with the application context, so the adapter's labels and colours come from
		// application resources, not from this activity.
		adapter = new ShareItemAdapter(getApplicationContext(), style);

		// Devices in this list only get the SMS share entry
		final boolean smsOnly = DeviceIdLists.isGroupB("4502003");
		// When smsOnly is true the adapter gets a one-entry id table, so the list shows one row,
		// and a tap on it always gives id 0.
		if (smsOnly) {
			adapter.setItemIds(singleItemIds);
		} else {
			adapter.setItemIds(allItemIds);
		}


		listView = new ListViewExpand(this);
		listView.setFocusable(true);
		listView.setClickable(true);
		listView.setAdapter(adapter);
		// A transparent cache colour hint lets the themed list background show through while the
		// list scrolls.
		listView.setCacheColorHint(0);

		// The activity handles row taps itself; see onItemClick.
		listView.setOnItemClickListener(this);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);

		content.addView(listView, lp2);
		setPaddedContent(listView);

		setContentView(content);
	}

	private TextView titleView;
	private ListViewExpand listView;

	private ShareItemAdapter adapter;
	private int style;
	private PreferenceStore settings;

	/**
	 * Loaded lazily from resources on the first tap and then reused for every later tap.
	 */
	private String shareText;

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		if (shareText == null) {
			shareText = getResources().getString(R.string.share_text);
		}

		// The id comes from ShareItemAdapter.getItemId, so the id table, not the screen position,
		// decides which share action runs.
		selectedId = (int) id;
		switch (selectedId) {
		case 0:
			// Opens the app's own compose screen with the share text as the message body and a
			// flag that marks the launch as internal.
			Intent intent = new Intent(this, ComposeMessageActivity.class);
			intent.putExtra("cn.com.evteria.walisms.sms_body", shareText);
			intent.putExtra("cn.com.evteria.walisms.internal", true);
			startActivity(intent);
			break;
		case 1: {
			Intent intent1 = new Intent(this, QQWeiboProxy.class);
			intent1.putExtra("cn.com.evteria.weibo.share_text", shareText);
			startActivity(intent1);
		}
			break;
		case 2: {
			Intent intent2 = new Intent(this, SinaWeiboProxy.class);
			intent2.putExtra("cn.com.evteria.weibo.share_text", shareText);
			startActivity(intent2);
		}
			break;
		case 3: {
			// The share text is encoded and appended to the query.
			StringBuilder sb = new StringBuilder(512);
			// Id 3 builds a web share address and passes the text through Uri.encode so that
			// spaces and reserved characters stay inside one query value.
			sb.append("http://share.renren.com/share/buttonshare.do?link=http%3A%2F%2Fwww.smsapp.example&title=");
			sb.append(Uri.encode(shareText));

			Uri uri = Uri.parse(sb.toString());
			Intent intent3 = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent3);
		}
			break;
		case 4: {
			StringBuilder sb = new StringBuilder(512);
			// Id 4 appends the share text to the address as it is, without Uri.encode.
			sb.append("http://www.kaixin001.com/repaste/share.php?rtitle=&rcontent=");
			sb.append(shareText);

			Uri uri = Uri.parse(sb.toString());
			Intent intent4 = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent4);
		}
			break;
		case 5: {
			StringBuilder sb = new StringBuilder(512);
			// Id 5 appends the share text to the address as it is, without Uri.encode.
			sb.append("http://t.163.com/article/user/checkLogin.do?&info=");
			sb.append(shareText);

			Uri uri = Uri.parse(sb.toString());
			Intent intent5 = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent5);
		}
			break;
		default: {
			// Any other id parses the share text itself as a URI and opens it in a view intent.
			Uri uri = Uri.parse(shareText);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
			break;
		}
	}

	/**
	 * Row adapter for the share list. The item id table set through setItemIds decides how many
	 * rows appear and which id each row reports. The style decides the text colour in getView.
	 */
	protected class ShareItemAdapter extends BaseAdapter {
		private final Context context;

		/**
		 * Row labels; the length of this array is the row count.
		 */
		private String[] labels;
		/**
		 * Id for each row; while this is null, getItemId returns the position itself.
		 */
		private int[] itemIds = null;
		private int style;

		private String firstLabel;
		private String secondLabel;
		private String thirdLabel;
		private String fourthLabel;
		private String fifthLabel;
		private String sixthLabel;

		public ShareItemAdapter(Context context, int style) {
			super();
			this.style = style;
			this.context = context;
			// Also assigns the enclosing activity's settings field, so the adapter and the
			// activity share the same store.
			ShareSmsActivity.this.settings = PreferenceStore.getInstance(context);

			Resources res = context.getResources();
			firstLabel = res.getString(R.string.sms);
			secondLabel = res.getString(R.string.weibo_share_tencent);
			thirdLabel = res.getString(R.string.weibo_share_sina);
			fourthLabel = res.getString(R.string.weibo_share_renren);
			fifthLabel = res.getString(R.string.weibo_share_kaixin001);
			sixthLabel = res.getString(R.string.weibo_share_wangyi);
		}


		/**
		 * Redraws the rows only when the style actually changes, so calling this on every resume
		 * costs nothing when the style is unchanged.
		 */
		public void setStyle(int style) {
			if (style != this.style) {
				this.style = style;

				notifyDataSetChanged();
			}
		}

		/**
		 * Builds labels in a fixed order from the strings loaded in the constructor. With
		 * singleItemIds, count is 1 and labels holds only the SMS label. With allItemIds, count is
		 * 6 and labels holds all six labels in the same order as ids 0 to 5. Passing null keeps
		 * the old labels but clears the ids.
		 */
		public void setItemIds(int[] ids) {
			this.itemIds = ids;
			if (this.itemIds != null) {
				int count = ids.length;
				this.labels = new String[count];
				this.labels[0] = firstLabel;
				if (count > 1) {
					this.labels[1] = secondLabel;
					this.labels[2] = thirdLabel;
					this.labels[3] = fourthLabel;
					this.labels[4] = fifthLabel;
					this.labels[5] = sixthLabel;
				}
			}
		}

		@Override
		public int getCount() {
			// Zero rows until setItemIds has built the labels.
			return (this.labels != null) ? this.labels.length : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Example: with allItemIds, position 4 returns id 4; with no id table, it returns 4 as
			// the position.
			return (this.itemIds != null) ? this.itemIds[position] : position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			QItemView itemView;
			int textColor = 0;
			if (convertView != null) {
				// The cast is sound because every view this adapter creates is a QItemView.
				itemView = (QItemView) convertView;
			} else {
				itemView = new QItemView(this.context);
			}

			// The view id is set to the row position on each bind, so a recycled view takes its
			// new position.
			itemView.setId(position);

			Resources res = this.context.getResources();
			switch (style) {
			case 0:
				textColor = res.getColor(R.color.listitem_text_main_white);
				break;
			case 1:
				textColor = res.getColor(R.color.listitem_text_main_pink);
				break;
			case 3:
				// Style 3 checks again with AppUtils which style is really in effect. The result
				// is written to the adapter's style field, so it also applies to rows bound later.
				style = AppUtils.resolveThemeStyle(context.getApplicationContext());
				if (3 == style) {
					textColor = ThemeManager.getInstance(context)
						.getColor("settings_item");
					break;
				}
				// No theme package in use: fall back to the default colour
			case 2:
				textColor = context.getResources()
					.getColor(R.color.listitem_text_main);
				break;
			}

			// Each bind resets the margin, text and colour, so a recycled view never keeps values
			// from its earlier row.
			itemView.setRightMargin(10);
			itemView.setItem(null, labels[position],
				null);
			itemView.setTextColor(textColor);
			return itemView;
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		if (this.adapter != null) {
			// Reads the preference again here, because the style may have changed on another
			// screen while this one was stopped.
			int style = PreferenceStore.getInstance(this).getInt("style", 2);
			this.adapter.setStyle(style);
		}
		applyTheme();

		// lastPosition starts at 0, so the first resume selects the top row; after a stop it
		// returns to the first row that was visible.
		if (this.lastPosition >= 0) {
			if (listView != null) {
				listView.setSelection(this.lastPosition);
			}
		}
	}

	/**
	 * First visible row, saved in onStop and restored in onResume.
	 */
	private int lastPosition;

	@Override
	protected void onStop() {
		super.onStop();
		if (listView != null) {
			lastPosition = listView.getFirstVisiblePosition();
		}
	}
}
