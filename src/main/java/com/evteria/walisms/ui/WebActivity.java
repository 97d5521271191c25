/*
 * Activity that shows a single web page in a WebView under a themed title: a recommendation page
 * when the intent's mark extra is "recommend", otherwise the update page. The page loads in
 * onCreate, with progress and download events going to helper client classes. The handler receives
 * message codes such as 24601 when the back key cancels a showing progress dialog. Confirming the
 * dialog opens wireless settings and sets reloadPending, which the next onResume uses to reload
 * the page once the network is up; menu item 53 reloads on demand.
 */
package com.evteria.walisms.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import cn.com.evteria.walisms.R;

import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import unnamed.DrawableCache;
import unnamed.NetworkStatus;
import unnamed.ThemeManager;

public class WebActivity extends Activity implements
		DialogInterface.OnKeyListener, DialogInterface.OnClickListener {
	private boolean firstLoad;
	Context context;
	private String url;
	/**
	 * True unless the recommend mark is present; chooses both the title and the url in onCreate.
	 */
	private boolean updateMode = true;
	private TextView titleView;
	private QLinearLayoutExpand contentLayout;
	private WebView webView;
	ProgressDialog progressDialog;
	Handler handler = new WebActivityHandler(this);
	/**
	 * Set when the user is sent to wireless settings, and consumed by onResume or a manual reload.
	 */
	private boolean reloadPending;

	private boolean isNetworkAvailable() {
		NetworkStatus net = NetworkStatus
				.getInstance(getApplicationContext());
		// Only state 0 counts as available, a stricter test than SocialAccountPage's, which only
		// rejects -1.
		return net.getNetworkState() == 0;
	}

	private void applyTheme() {
		DrawableCache cache = DrawableCache.getInstance();
		PreferenceStore config = PreferenceStore.getInstance(this);
		int style = config.getInt("style", 2);
		Resources resources = getResources();
		// Same style numbers as SocialAccountPage: 0 to 2 are built in, 3 comes from a theme
		// package, and other values leave the views untouched.
		switch (style) {
		default:
			break;
		case 0: {
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.bg_top_greenstyle));
			titleView.setTextColor(resources.getColor(R.color.green1));
			contentLayout.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.bg_main_greenstyle));
			contentLayout.setBackgroundImage(cache.getDrawable(this,
					R.drawable.bg_main_tail_green));
			break;
		}

		case 1: {
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.bg_top_orangestyle));
			titleView.setTextColor(resources.getColor(R.color.orange1));
			contentLayout.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.bg_main_orangestyle));
			contentLayout.setBackgroundImage(cache.getDrawable(this,
					R.drawable.bg_main_tail_orange));
			break;
		}

		case 2: {
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.bg_top_bluestyle));
			titleView.setTextColor(resources.getColor(R.color.blue1));
			contentLayout.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.bg_main_bluestyle));
			contentLayout.setBackgroundImage(cache.getDrawable(this,
					R.drawable.bg_main_tail_blue));
			break;
		}
		case 3: {
			// Uses the context field, which onCreate sets before the first onResume calls this
			// method.
			String name = PreferenceStore.getInstance(context).getString(
					"theme_package_name");
			ThemeManager mgr = ThemeManager.getInstance(context);
			mgr.loadThemePackage(name);
			titleView.setTextColor(mgr.getColor("title"));
			titleView.setBackgroundDrawable(mgr.getDrawable("bg_top"));
			contentLayout.setBackgroundDrawable(mgr.getDrawable("bg_main"));
			contentLayout.setBackgroundImage(mgr.getTailDrawable("bg_main_tail"));
			break;
		}

		}
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		if (DialogInterface.BUTTON1 == paramInt) {
			startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
			reloadPending = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		firstLoad = true;
		getWindow().setFlags(131072, 131072);
		Intent localIntent = getIntent();
		String titleText = null;
		String mark = localIntent
				.getStringExtra("cn.com.evteria.walisms.ui.WebActivity.mark");
		// Matching ignores case, so "Recommend" also selects the recommendation page; any other or
		// absent mark keeps updateMode.
		if (mark != null && mark.equalsIgnoreCase("recommend")) {
			updateMode = false;
			// The client version fills the %s, and the channel id is appended after the trailing
			// cid= parameter.
			url = String.format("http://recommend.example/?f=recomm&cv=%s&cid=",
					new Object[] { "YOUR_CLIENT_VERSION" })
					+ "YOUR_CHANNEL_ID";
			titleText = getResources().getString(R.string.recommend_text);
		}
		if (updateMode) {
			titleText = getResources().getString(R.string.update_new_version);
			url = "http://update.example/common/prog/android_update.html";
		}
		context = this;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		titleView = new TextView(this);
		titleView.setTextSize(24);
		titleView.setGravity(17);
		titleView.setText(titleText);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		root.addView(titleView, param);
		contentLayout = new QLinearLayoutExpand(this);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.setVerticalScrollBarEnabled(false);
		handler.sendEmptyMessage(24600);
		webView.setWebChromeClient(new WebChromeProgressClient(this));
		webView.setWebViewClient(new WebPageClient(this));
		webView.setDownloadListener(new WebDownloadListener(this));
		webView.loadUrl(url);
		param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// These margins are raw pixels, not scaled by density.
		param.setMargins(8, 10, 10, 8);
		contentLayout.addView(webView, param);
		param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		root.addView(contentLayout, param);
		setContentView(root, param);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		MenuItem localMenuItem = paramMenu.add(0, 53, 0,
				R.string.goto_my_wali_index);
		localMenuItem.setIcon(R.drawable.share_menu_refresh_icon);
		return super.onCreateOptionsMenu(paramMenu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView's cache and history are cleared before destroy, and the field is nulled so
		// the page is released with the activity.
		handler = null;
		if (webView != null) {
			webView.clearCache(true);
			webView.clearHistory();
			webView.destroy();
			webView = null;
		}
	}

	@Override
	public boolean onKey(DialogInterface paramDialogInterface, int paramInt,
			KeyEvent paramKeyEvent) {
		boolean b = false;
		// Key code 4 is the back key. It is consumed only while the progress dialog is showing;
		// otherwise the dialog handles it normally.
		if (paramInt == 4 && progressDialog != null
				&& progressDialog.isShowing()) {
			handler.sendEmptyMessage(24601);
			b = true;
		}
		return b;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		switch (paramMenuItem.getItemId()) {
		case 53:
			// A manual reload clears reloadPending, so returning from settings later does not load
			// the page again.
			reloadPending = false;
			webView.loadUrl(url);
			break;
		}
		return super.onOptionsItemSelected(paramMenuItem);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (firstLoad) {
			firstLoad = false;
			applyTheme();
		} else if (reloadPending) {
			reloadPending = false;
			if (isNetworkAvailable())
				webView.loadUrl(url);
		}
	}
}
