/*
 * Lets the user pick one of three interception modes from a themed list and writes the choice back
 * to SettingsManager when the activity is destroyed. onCreate maps the current mode's title to an
 * index in selectedMode, builds a title bar and a ListViewExpand in code, and attaches a
 * ModeAdapter. onResume calls applyTheme, which styles the title and list and picks checkDrawable
 * from the stored "style" preference. Clicks only change selectedMode and refresh the list, where
 * the row at that index shows its check icon. The index order 0 Auto, 1 Black, 2 BlackStranger is
 * shared by onCreate, the adapter rows and onDestroy, so all three must stay in line.
 */
package com.pelritix.firewall.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.walisms.ui.BaseActivity;
import com.evteria.walisms.ui.PreferenceStore;
import com.evteria.walisms.ui.components.ListViewExpand;

import unnamed.DrawableCache;
import unnamed.ThemeStyle;
import unnamed.SettingsManager;
import unnamed.ThemeManager;

public class InterceptModeSettings extends BaseActivity implements AdapterView.OnItemClickListener {
	
	private ListViewExpand listView;
	private LinearLayout rootLayout;
	private TextView titleView;
	
	/**
	 * Set by applyTheme and read by ModeAdapter.getView only when it creates a new row's check
	 * icon.
	 */
	protected Drawable checkDrawable;	
	private ModeAdapter adapter;
	private SettingsManager interceptManager;
	
	private String autoModeName;
	private String blackModeName;
	private String blackStrangerModeName;
	
	/**
	 * Row index of the chosen mode; the adapter reads it to place the check icon and onDestroy
	 * turns it back into a DisplayStyle.
	 */
	private int selectedMode;	
	private int themeStyle = -1;
	
	final class ViewHolder{
		TextView titleText;
		TextView detailText;
		ImageView checkIcon;		
	}
	
	/**
	 * Reads "style" on each call, with 2 when unset: values 0 to 2 use bundled resources, and 3
	 * uses a theme package. Any other value leaves the title, the list and checkDrawable as they
	 * were.
	 */
	private void applyTheme() {
		DrawableCache drawCache = DrawableCache.getInstance();
		int displayStype = PreferenceStore.getInstance(this)
				.getInt("style", 2);
		// The selector is set before the switch, so it applies to every style, including unknown
		// ones.
		if (listView != null) { // selector
			listView.setSelector(2130837710);
		}		
		Resources res = getResources();
		switch (displayStype) {
		case 0:
			titleView.setBackgroundDrawable(drawCache.getDrawable(this, 2130837599));
			titleView.setTextColor(res.getColor(2131230737));
			
			if (listView != null) {
				listView.setBackgroundDrawable(drawCache.getDrawable(this, 2130837565));
				listView.setDivider(drawCache.getDrawable(this, 2130837708));
				listView.setBackgroundImage(drawCache.getDrawable(this, 2130837568));
			}
			checkDrawable=drawCache.getDrawable(this, 2130837622);
			break;
		case 1:
			titleView.setBackgroundDrawable(drawCache.getDrawable(this, 2130837600));
			titleView.setTextColor(res.getColor(2131230762));
			
			if (listView != null) {
				listView.setBackgroundDrawable(drawCache.getDrawable(this, 2130837566));
				listView.setDivider(drawCache.getDrawable(this, 2130837709));
				listView.setBackgroundImage(drawCache.getDrawable(this, 2130837569));
			}
			checkDrawable=drawCache.getDrawable(this, 2130837623);
			break;
		case 2:
			titleView.setBackgroundDrawable(drawCache.getDrawable(this, 2130837598));
			titleView.setTextColor(res.getColor(2131230794));
			if (listView != null) {
				listView.setBackgroundDrawable(drawCache.getDrawable(this, 2130837564));
				listView.setDivider(drawCache.getDrawable(this, 2130837707));
				listView.setBackgroundImage(drawCache.getDrawable(this, 2130837567));
			}
			checkDrawable=drawCache.getDrawable(this, 2130837621);
			break;
		case 3:	
			String pkg = PreferenceStore.getInstance(this).getString(
					"theme_package_name");
			ThemeManager tm = ThemeManager.getInstance(this);
			// The package must be loaded before the named getColor and getDrawable lookups, so
			// that they resolve against the package named in "theme_package_name".
			tm.loadThemePackage(pkg);
			titleView.setTextColor(tm.getColor("title"));			
			titleView.setBackgroundDrawable(tm.getDrawable("bg_top"));
			if (listView != null) {
				listView.setBackgroundDrawable(tm.getDrawable("bg_main"));
				listView.setDivider(tm.getDrawable("list_divider"));
				listView.setBackgroundImage(tm.getTailDrawable("bg_main_tail"));
			}
			checkDrawable=tm.getDrawable("button_off");
			break;
		default:
			break;
		}
	}	
	
	private void initAdapter(int theme) {		
		adapter = new ModeAdapter(getApplicationContext(), density);
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		themeStyle = PreferenceStore.getInstance(this).getInt("style", 2);
		interceptManager = SettingsManager.getInstance(this);
		
		// These localized titles are what the stored mode's title is compared against below.
		autoModeName = getString(2131361798);
		blackModeName = getString(2131361800);
		blackStrangerModeName = getString(2131361806);
		
		// Matching ignores case; if the title matches none of the three, selectedMode keeps its
		// current value (0 on a fresh instance), so onDestroy would then store Auto.
		String currentMode = interceptManager.getMode().getTitle();
		if (currentMode.equalsIgnoreCase(autoModeName)) {
			selectedMode = 0;
		} else if (currentMode.equalsIgnoreCase(blackModeName)) {
			selectedMode = 1;
		} else if (currentMode.equalsIgnoreCase(blackStrangerModeName)) {
			selectedMode = 2;
		}
		
		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		// titleView
		int width = LayoutParams.MATCH_PARENT;
		int height = LayoutParams.WRAP_CONTENT;
		LinearLayout.LayoutParams adLp = new LinearLayout.LayoutParams(width,
				height);
		titleView = new TextView(this);
		titleView.setTextSize(24);
		titleView.setGravity(Gravity.CENTER);
		titleView.setText(2131362174);
		rootLayout.addView(titleView, adLp);

		height = LayoutParams.MATCH_PARENT;
		width = LayoutParams.MATCH_PARENT;
		adLp = new LinearLayout.LayoutParams(width, height);
		// listView
		listView = new ListViewExpand(this);
		listView.setFocusable(true);
		listView.setCacheColorHint(0);
		super.setPaddedContent(listView);
		rootLayout.addView(listView, adLp);	
		setContentView(rootLayout);
		listView.setOnItemClickListener(this);
		// The adapter is attached last, after the views exist and selectedMode has been resolved,
		// since getView reads it.
		initAdapter(themeStyle);
	}
	
	/**
	 * Clicks change selectedMode only in memory; the choice reaches SettingsManager only here,
	 * when the activity is destroyed. An index outside 0 to 2 writes nothing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		switch(selectedMode) {
			case 0:
				interceptManager.setMode(ThemeStyle.DisplayStyle.Auto);
				break;
			case 1:
				interceptManager.setMode(ThemeStyle.DisplayStyle.Black);
				break;
			case 2:
				interceptManager.setMode(ThemeStyle.DisplayStyle.BlackStranger);
				break;	
		}
	}
	
	/**
	 * Shows one row per entry in the titles array and reads descriptions at the same position, so
	 * that array needs at least as many entries. style is read once here, so row text colors do
	 * not follow later "style" changes, unlike applyTheme, which runs on each resume.
	 */
	private final class ModeAdapter extends BaseAdapter {
		
		private Context context;		
		private String[] titles;
		private String[] descriptions;
		private int style;
		private float density;
		
		public ModeAdapter(Context context, float density) {
			this.context = context;
			this.density = density;
			titles = context.getResources().getStringArray(2131165209);
			descriptions = context.getResources().getStringArray(
					2131165210);
			PreferenceStore preferStore = PreferenceStore.getInstance(context);
			style = preferStore.getInt("style", 2);
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A row is built only when no recycled view is offered; the ViewHolder is stored as
			// its tag so that reuse skips rebuilding.
			if (convertView == null) {
				LinearLayout itemLayout = new LinearLayout(context);
				convertView = itemLayout;
				itemLayout.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				itemLayout.setOrientation(LinearLayout.HORIZONTAL);

				LinearLayout textLayout = new LinearLayout(context);
				textLayout.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						0, LayoutParams.WRAP_CONTENT, 1.0f);
				layoutParams.gravity = Gravity.LEFT;
				itemLayout.addView(textLayout, layoutParams);

				TextView titleText = new TextView(context);
				titleText.setSingleLine(true);
				titleText.setTextSize(18);
				layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Margins scale by density and are truncated to ints; for example, density 1.5
				// gives a left margin of 22 (from 22.5) and a top margin of 7 (from 7.5).
				layoutParams.setMargins((int) (15 * density), (int) (5 * density),
						(int) (5 * density), 0);
				textLayout.addView(titleText, layoutParams);

				TextView detailText = new TextView(context);
				detailText.setTextSize(14);
				layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins((int) (15 * density), (int) (5 * density),
						(int) (5 * density), (int) (5 * density));
				textLayout.addView(detailText, layoutParams);

				ImageView checkIcon = new ImageView(context);
				// The drawable is fixed when the row is created, so recycled rows keep the one
				// they were built with.
				checkIcon.setBackgroundDrawable(checkDrawable);				
				layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.rightMargin = (int) (5 * density);
				layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				itemLayout.addView(checkIcon, layoutParams);
							
				viewHolder = new ViewHolder();
				viewHolder.titleText = titleText;
				viewHolder.detailText = detailText;
				viewHolder.checkIcon = checkIcon;
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Visibility is reset on every bind because recycled rows may come from another
			// position; INVISIBLE keeps the icon's space so the text width is the same in every
			// row.
			if (position == selectedMode) {
				viewHolder.checkIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.checkIcon.setVisibility(View.INVISIBLE);
			}
			
			viewHolder.titleText.setText(titles[position]);
			viewHolder.detailText.setText(descriptions[position]);			
			Resources res = context.getResources();
			int type1 = 0, type2 = 0;
			// An unknown style leaves both colors at 0, which as an ARGB value is fully
			// transparent.
			switch (style) {
			case 0:
				type1 = res.getColor(2131230735);
				type2 = res.getColor(2131230736);
				break;
			case 1:
				type1 = res.getColor(2131230760);
				type2 = res.getColor(2131230761);
				break;
			case 2:
				type1 = res.getColor(2131230792);
				type2 = res.getColor(2131230793);
				break;
			case 3:
				ThemeManager tm = ThemeManager.getInstance(context);
				type1 = tm.getColor("help_item");
				type2 = tm.getColor("help_item_detail");			
				break;
			default:
				break;
			}
			viewHolder.titleText.setTextColor(type1);
			viewHolder.detailText.setTextColor(type2);
			return convertView;
		}
	}
	
	/**
	 * A click on the row that is already checked does nothing; otherwise the refresh hides the old
	 * row's icon and shows the new one.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position != selectedMode) {
			selectedMode = position;
			adapter.notifyDataSetChanged();
		}		
	}
	
	/**
	 * Runs on every resume, so a style change made on another screen shows on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();		
		applyTheme();
	}
}
