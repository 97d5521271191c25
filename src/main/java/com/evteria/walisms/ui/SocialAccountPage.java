/*
 * Activity listing linked Sina and Tencent weibo accounts and letting the user bind, rebind or use
 * each one. Row buttons arrive in onClick(View) by view id, and each path first checks
 * connectivity, posting message 24628 to the handler when offline. It then starts Sina
 * authorization through SinaAuthClient with this activity as AuthListener, or launches
 * QQWeiboProxy for result 12302. Both success paths store credentials and call
 * notifyDataSetChanged so the list redraws its bind state. The theme is applied on the first
 * onResume, after onCreate has built every view.
 */
package com.evteria.walisms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import cn.com.evteria.walisms.R;

import cn.com.evteria.weibo.QQWeiboProxy;
import cn.com.evteria.weibo.TokenStore;
import cn.com.evteria.weibo.sina.AuthListener;
import cn.com.evteria.weibo.sina.SinaAuthClient;
import cn.com.evteria.weibo.sina.SinaAuthException;
import cn.com.evteria.weibo.sina.SinaHttpException;
import cn.com.evteria.weibo.sina.SinaToken;

import com.evteria.walisms.ui.components.QLinearLayoutExpand;

import unnamed.AppUtils;
import unnamed.ButtonFactory;
import unnamed.DrawableCache;
import unnamed.NetworkStatus;
import unnamed.ThemeManager;

public class SocialAccountPage extends BaseActivity implements
		DialogInterface.OnClickListener, View.OnClickListener, AuthListener {

	private PreferenceStore config;
	SocialAccountListAdapter accountAdapter;
	Context hostContext;
	TokenStore tencentApi;
	/**
	 * Selects what the dialog callback does; only 24628, the same code the offline check sends to
	 * the handler, has an action.
	 */
	int pendingDialogAction;
	/**
	 * True until the first onResume, which is the only one that applies the theme.
	 */
	private boolean firstResume = true;
	private ListView listView;
	Handler handler = new SocialAccountHandler(this);
	private SinaAuthClient sinaApi;
	private int style;
	private int subtitleColor;
	private QLinearLayoutExpand expandLayout;
	private TextView titleView;
	private TextView subtitleView;

	/**
	 * A network state of -1 counts as offline. flag only decides whether the handler is told; the
	 * return value is false either way.
	 */
	private boolean checkNetwork(boolean flag) {
		boolean result = true;
		if (NetworkStatus.getInstance(getApplicationContext())
				.getNetworkState() == -1) {
			if (flag) {
				handler.sendEmptyMessage(24628);
			}
			result = false;
		}
		return result;
	}

	/**
	 * Authorization starts only when the network check passes, with this activity receiving the
	 * AuthListener callbacks.
	 */
	private void startSinaAuth(boolean flag) {
		if (checkNetwork(true)) {
			sinaApi.authorize(this, this);
		}
	}

	private void buildLayout() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		root.setLayoutParams(param);
		titleView = ButtonFactory.createTitleView(this, density);
		param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		root.addView(titleView, param);
		expandLayout = new QLinearLayoutExpand(this);
		expandLayout.setOrientation(LinearLayout.VERTICAL);
		param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		root.addView(expandLayout, param);
		subtitleView = ButtonFactory.createTitleView(this, density);
		subtitleView.setTextSize(20.0F);
		subtitleView.setGravity(3);
		param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins scale by screen density, so 6 units become 9 pixels at density 1.5.
		param.topMargin = param.bottomMargin = (int) (6.0F * density);
		param.leftMargin = (int) (5.0F * density);
		param.gravity = 16;
		expandLayout.addView(subtitleView, param);
		listView = new ListView(this);
		// A zero cache color hint is transparent, so the themed background stays visible while the
		// list scrolls.
		listView.setCacheColorHint(0);
		listView.setOnCreateContextMenuListener(this);
		listView.setSelector(R.drawable.listview_selient_bg);
		// Zero height with weight 1 makes the list fill whatever height is left below the
		// subtitle.
		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0F);
		expandLayout.addView(listView, param);
		setContentView(root);
	}

	private void applyTheme() {
		Drawable drawable = null;
		Resources resources = getResources();
		DrawableCache cache = DrawableCache.getInstance();
		// Styles 0 to 2 use built-in resources, and 3 loads a theme package named in the
		// preferences. Any other value leaves the views unthemed and the list without a divider,
		// since drawable stays null.
		switch (style) {
		default:
			break;
		case 0:
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.bg_top_greenstyle));
			titleView.setTextColor(resources.getColor(R.color.green1));
			expandLayout.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.bg_main_greenstyle));
			expandLayout.setBackgroundImage(cache.getDrawable(this,
					R.drawable.bg_main_tail_green));
			drawable = cache.getDrawable(this, R.drawable.list_divider_greenstyle);
			break;
		case 1:
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.bg_top_orangestyle));
			titleView.setTextColor(resources.getColor(R.color.orange1));
			expandLayout.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.bg_main_orangestyle));
			expandLayout.setBackgroundImage(cache.getDrawable(this,
					R.drawable.bg_main_tail_orange));
			drawable = cache.getDrawable(this, R.drawable.list_divider_orangestyle);
			break;
		case 2:
			titleView.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.bg_top_bluestyle));
			titleView.setTextColor(resources.getColor(R.color.blue1));
			expandLayout.setBackgroundDrawable(cache.getDrawable(this,
					R.drawable.bg_main_bluestyle));
			expandLayout.setBackgroundImage(cache.getDrawable(this,
					R.drawable.bg_main_tail_blue));
			drawable = cache.getDrawable(this, R.drawable.list_divider_bluestyle);
			break;
		case 3: {
			String themepkg = PreferenceStore.getInstance(this).getString(
					"theme_package_name");
			ThemeManager themeMgr = ThemeManager.getInstance(this);
			themeMgr.loadThemePackage(themepkg);
			titleView.setBackgroundDrawable(themeMgr.getDrawable("bg_top"));
			titleView.setTextColor(themeMgr.getColor("title"));
			expandLayout.setBackgroundDrawable(themeMgr.getDrawable("bg_main"));
			expandLayout.setBackgroundImage(themeMgr.getTailDrawable("bg_main_tail"));
			drawable = themeMgr.getDrawable("list_divider");
			break;
		}
		}
		listView.setDivider(drawable);
	}

	private void startTencentAuth() {
		if (checkNetwork(true)) {
			Intent intent = new Intent(SocialAccountPage.this,
					QQWeiboProxy.class);
			startActivityForResult(intent, 12302);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		config = PreferenceStore.getInstance(getApplicationContext());
		// Style defaults to 2 when never stored. buildLayout must run before the lines below,
		// which use the views it creates.
		style = config.getInt("style", 2);
		subtitleColor = ButtonFactory.getTextColor(this, style);
		sinaApi = SinaAuthClient.getInstance(getApplicationContext());
		tencentApi = TokenStore.getInstance(getApplicationContext());
		buildLayout();
		setPaddedContent(expandLayout);
		titleView.setText(R.string.social_account_title);
		subtitleView.setTextColor(subtitleColor);
		subtitleView.setText(R.string.social_account_subtitle);
		accountAdapter = new SocialAccountListAdapter(this, style,
				2131165228, density, new int[] {
						R.drawable.bind_button, R.drawable.subscribe_button });
		listView.setAdapter(accountAdapter);
		hostContext = this;
	}

	@Override
	public void onClick(DialogInterface paramDialogInterface, int paramInt) {
		switch (pendingDialogAction) {
		default:
			break;
		case 24628:{
			// BUTTON1 is the positive button, so only confirming opens the wireless settings
			// screen.
			if (DialogInterface.BUTTON1 == paramInt) {
				Intent intent = new Intent(
						"android.settings.WIRELESS_SETTINGS");
				intent.addFlags(131072);
				startActivity(intent);
			}
			break;
		}
		}
	}

	final void openConcernPage() {
		Intent intent = new Intent(SocialAccountPage.this, QQWeiboProxy.class);
		intent.putExtra("cn.com.evteria.weibo.concern", true);
		startActivity(intent);
	}

	private void openAccountDetail() {
		AppUtils.openSinaWeibo(this);
	}

	private void startBackgroundLoad() {
		new BindCheckThread(this).start();
	}

	@Override
	public void onClick(View view) {
		int cmd = view.getId();
		switch (cmd) {
		default:
			break;
		// Rebinding Tencent deletes and flushes the stored token and secret before a new login
		// starts. If the device is offline, the old binding is already gone and only the offline
		// message follows.
		case 154:{
			if (isTencentLoggedIn()) {
				tencentApi.remove("tencent_android_token");
				tencentApi.remove("tencent_android_token_secret");
				tencentApi.flush();
				accountAdapter.notifyDataSetChanged();
			}
			startTencentAuth();
			break;
		}

		// Rebinding Sina works the same way, logging out first and then starting authorization.
		case 153: {
			if (isSinaLoggedIn()) {
				sinaApi.logout();
				accountAdapter.notifyDataSetChanged();
			}
			startSinaAuth(true);
			break;
		}

		// Needs a Sina session; without one the user is told with a toast and sent to
		// authorization instead.
		case 155: {
			if (isSinaLoggedIn()) {
				openAccountDetail();
			} else {
				Toast.makeText(this, 2131362428, Toast.LENGTH_SHORT).show();
				startSinaAuth(false);
			}
			break;
		}

		// Needs Tencent credentials; when they are present, the work runs on a BindCheckThread,
		// off the UI thread.
		case 156: {
			if (isTencentLoggedIn()) {
				startBackgroundLoad();
			} else {
				Toast.makeText(this, 2131362428, Toast.LENGTH_SHORT)
						.show();
				startTencentAuth();
			}
			break;
		}

		}
	}
	
	@Override
	public void onSinaAuthSuccess(Bundle bundle) {
		// Builds the token from the authorization bundle, passing any missing field on as null.
		// The token is then stored and saved, and the list is redrawn.
		String token = bundle.getString("access_token");
		String expire = bundle.getString("expires_in");
		String uid = bundle.getString("uid");
		SinaToken sinaToken = new SinaToken(token, SinaAuthClient.getAppSecret());
		sinaToken.setExpiresIn(expire);
		sinaToken.setUid(uid);
		sinaApi.setAccessToken(sinaToken);
		sinaApi.saveAccessToken();
		accountAdapter.notifyDataSetChanged();

	}

	@Override
	public void onSinaAuthError(SinaAuthException authError) {
		Toast.makeText(getApplicationContext(),
				"Auth error : " + authError.getMessage(), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSinaAuthException(SinaHttpException exception) {
		Toast.makeText(getApplicationContext(),
				"Auth exception : " + exception.getMessage(), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSinaAuthCancel() {
		Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
	}

	boolean isSinaLoggedIn() {
		return sinaApi.isSessionValid();
	}

	/**
	 * Both the token and its secret must be stored; if either is missing, the account counts as
	 * not logged in.
	 */
	boolean isTencentLoggedIn() {
		String token = tencentApi.getString("tencent_android_token");
		String secret = tencentApi.getString("tencent_android_token_secret");
		return token != null && secret != null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 12302: {
			// -1 is Activity.RESULT_OK; the list is redrawn only when the proxy reports success
			// and credentials were actually stored.
			if (-1 == resultCode) {
				if (isTencentLoggedIn())
					accountAdapter.notifyDataSetChanged();
				break;
			}
		}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so the activity is no longer reachable through this field after it is destroyed.
		hostContext = null;
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (firstResume) {
			firstResume = false;
			applyTheme();
		}
	}
}
