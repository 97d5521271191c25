package com.evteria.walisms.theme;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.evteria.walisms.ui.common.CommonTabActivity;

import java.util.ArrayList;

import unnamed.AppUtils;

public class ThemeTabActivity extends CommonTabActivity {

	private boolean internalLaunch;

	/**
	 * activity names recorded by recordLastActivity.
	 */
	private ArrayList<String> history;

	/**
	 * add select_theme tab into current tab host.
	 */
	private void addSelectTab() {
		Intent intent = new Intent(this, SelectThemeActivity.class);
		intent.putExtra("cn.com.evteria.walisms.internal", internalLaunch);

		TextView view = new TextView(this);
		view.setText(2131362251);
		view.setTextSize(18);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(selectedTextColor);
		view.setBackgroundDrawable(selectedTabBackground);

		tabHost.addTab(tabHost.newTabSpec("select_theme").setIndicator(view)
				.setContent(intent));
	}

	/**
	 * add browser_theme tab into current tab host.
	 */
	private void addBrowserTab() {
		Intent intent = new Intent(this, BrowserThemeActivity.class);
		TextView view = new TextView(this);
		view.setText(2131362252);
		view.setTextSize(18);
		view.setGravity(Gravity.CENTER);
		view.setTextColor(unselectedTextColor);
		view.setBackgroundDrawable(unselectedTabBackground);

		tabHost.addTab(tabHost.newTabSpec("browser_theme").setIndicator(view)
				.setContent(intent));
	}

	/**
	 * records the name of the other theme activity.
	 * 
	 * @param className
	 *            name of the calling activity.
	 */
	public void recordLastActivity(String className) {
		// Keeps only the other tab's activity name. SelectThemeActivity records
		// BrowserThemeActivity and every other name records SelectThemeActivity.
		history.clear();

		/**
		 * current activity is SelectThemeActivity
		 */
		if (!className.equalsIgnoreCase("SelectThemeActivity")) {
			history.add("SelectThemeActivity");
		}
		/**
		 * current activity is BrowserThemeActivity
		 */
		else {
			history.add("BrowserThemeActivity");
		}
	}

	/**
	 * switch to the other tab.
	 */
	public void applyStyle() {
		this.lastTab = currentTab;
		// Toggles between the two tabs: 0 goes to 1, and 1 goes to 0.
		this.currentTab = (currentTab + 1) % 2;
		tabHost.setCurrentTab(this.currentTab);
	}

	public boolean isInHistory(String className) {
		return history.contains(className);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		// Resolves the theme style before super.onCreate builds the tab UI.
		AppUtils.resolveThemeStyle(getApplicationContext());
		super.onCreate(icicle);

		Intent intent = getIntent();
		// Only the select tab receives the internal launch flag.
		internalLaunch = intent.getBooleanExtra("cn.com.evteria.walisms.internal",
				false);
		addSelectTab();
		addBrowserTab();

		resetTabs();

		history = new ArrayList<String>(2);
	}

}
