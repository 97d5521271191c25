package cn.com.evteria.weibo;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.com.evteria.walisms.R;

import com.evteria.walisms.ui.BaseActivity;

/**
 * Tencent Weibo counterpart of SinaWeiboProxy. Signs in with OAuth 1.0 (request token, the
 * authorization page in a WebView, access token for the verifier) and keeps the token pair in
 * TokenStore (tencent_android_token, tencent_android_token_secret); a new login returns
 * RESULT_OK. Then follows the app's account (concern) or posts the shared text and picture.
 * Every outcome ends in finish().
 */
public class QQWeiboProxy extends WeiboProxy {
	private static final String REQUEST_TOKEN_URL = "http://open.t.qq.com/cgi-bin/request_token";
	private static final String ACCESS_TOKEN_URL = "http://open.t.qq.com/cgi-bin/access_token";
	private static final String AUTHORIZE_URL = "http://open.t.qq.com/cgi-bin/authorize";
	/** Where the authorization page sends the verifier; the WebView catches it. */
	private static final String CALLBACK_URL = "walisms://qqweibo/callback";
	/** The app's own account, followed on concern. */
	private static final String APP_ACCOUNT = "waliSMS";

	private static final int MSG_AUTH_PAGE = 1;
	private static final int MSG_AUTH_FAILED = 2;
	private static final int MSG_AUTHORIZED = 3;
	private static final int MSG_RESULT = 24635;

	private WeiboOAuth oauth;
	private TokenStore tokens;
	private ProgressDialog progressDialog;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUTH_PAGE:
				dismissProgress();
				showAuthorizationPage((String) msg.obj);
				break;
			case MSG_AUTH_FAILED:
				dismissProgress();
				Toast.makeText(getApplicationContext(), R.string.sina_share_fail, Toast.LENGTH_LONG).show();
				finish();
				break;
			case MSG_AUTHORIZED:
				dismissProgress();
				setResult(RESULT_OK);
				if (concern) {
					sendAndReport();
				} else {
					shareNow();
				}
				break;
			case MSG_RESULT:
				dismissProgress();
				Toast.makeText(getApplicationContext(),
						msg.getData().getString("cn.com.evteria.walisms.weibo_result"),
						Toast.LENGTH_LONG).show();
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		tokens = TokenStore.getInstance(getApplicationContext());
		oauth = new WeiboOAuth("tencent_weibo", "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgress();
	}

	@Override
	protected boolean isAuthorized() {
		return tokens.getString("tencent_android_token") != null
				&& tokens.getString("tencent_android_token_secret") != null;
	}

	/** Fetches the request token off the main thread, then shows the authorization page. */
	@Override
	protected void startAuthorization() {
		showProgress();
		new Thread() {
			@Override
			public void run() {
				String url = oauth.execute(CALLBACK_URL, REQUEST_TOKEN_URL, ACCESS_TOKEN_URL,
						AUTHORIZE_URL);
				if (url == null || url.length() == 0) {
					handler.sendEmptyMessage(MSG_AUTH_FAILED);
				} else {
					handler.obtainMessage(MSG_AUTH_PAGE, url).sendToTarget();
				}
			}
		}.start();
	}

	private void showAuthorizationPage(String url) {
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CALLBACK_URL)) {
					onVerifier(Uri.parse(url).getQueryParameter("oauth_verifier"));
					return true;
				}
				return false;
			}
		});
		setContentView(webView);
		webView.loadUrl(url);
	}

	/** Trades the verifier for the access token and stores the pair. */
	private void onVerifier(final String verifier) {
		if (verifier == null) {
			handler.sendEmptyMessage(MSG_AUTH_FAILED);
			return;
		}
		showProgress();
		new Thread() {
			@Override
			public void run() {
				boolean authorized = oauth.fetchAccessToken(verifier);
				String token = oauth.getToken();
				String secret = oauth.getTokenSecret();
				if (!authorized || token == null || secret == null) {
					handler.sendEmptyMessage(MSG_AUTH_FAILED);
					return;
				}
				tokens.putString("tencent_android_token", token);
				tokens.putString("tencent_android_token_secret", secret);
				tokens.flush();
				handler.sendEmptyMessage(MSG_AUTHORIZED);
			}
		}.start();
	}

	/** Posts the text and picture; with nothing to post (a plain sign-in) just closes. */
	@Override
	protected void shareNow() {
		if (shareText == null && shareImage == null) {
			finish();
			return;
		}
		showProgress();
		BaseActivity.startBitmapTask(this, shareText, shareImage, handler,
				tokens.getString("tencent_android_token"),
				tokens.getString("tencent_android_token_secret"));
	}

	@Override
	protected void sendAndReport() {
		showProgress();
		new Thread() {
			@Override
			public void run() {
				String response = WeiboApi.getInstance(getApplicationContext()).addFriend(
						tokens.getString("tencent_android_token"),
						tokens.getString("tencent_android_token_secret"), "json", APP_ACCOUNT);
				Message message = handler.obtainMessage(MSG_RESULT);
				message.getData().putString("cn.com.evteria.walisms.weibo_result",
						WeiboApi.parseResponse(getApplicationContext(), response));
				handler.sendMessage(message);
			}
		}.start();
	}

	private void showProgress() {
		if (progressDialog == null && !isFinishing()) {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.please_wait), true, false);
		}
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
