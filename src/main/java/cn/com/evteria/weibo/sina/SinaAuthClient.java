package cn.com.evteria.weibo.sina;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's Sina Weibo login (OAuth 2.0, implicit grant). authorize shows the sign-in page in a
 * dialog; the redirect it ends on carries access_token, expires_in and uid (or error). The token
 * is kept in the shared preferences "sina_weibo" once saveAccessToken is called.
 */
public class SinaAuthClient {
	private static final String APP_KEY = "YOUR_SINA_APP_KEY";
	private static final String APP_SECRET = "YOUR_SINA_APP_SECRET";
	private static final String REDIRECT_URL = "walisms://sinaweibo/callback";
	private static final String AUTHORIZE_URL = "http://api.weibo.com/oauth2/authorize";
	private static final String PREFS_NAME = "sina_weibo";

	private static SinaAuthClient instance;
	private static final AppConfig appConfig = new AppConfig(APP_KEY, APP_SECRET, REDIRECT_URL);

	private final Context context;
	private SinaToken accessToken;

	private SinaAuthClient(Context context) {
		this.context = context;
		SharedPreferences prefs = prefs();
		String token = prefs.getString("access_token", null);
		if (token != null) {
			accessToken = new SinaToken(token, APP_KEY);
			accessToken.setExpiresTime(prefs.getLong("expires_time", 0L));
			accessToken.setUid(prefs.getString("uid", null));
		}
	}

	public static synchronized SinaAuthClient getInstance(Context context) {
		if (instance == null) {
			instance = new SinaAuthClient(context.getApplicationContext());
		}
		return instance;
	}

	public static String getAppKey() {
		return APP_KEY;
	}

	public static String getAppSecret() {
		return APP_SECRET;
	}

	public static AppConfig getAppConfig() {
		return appConfig;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Shows the sign-in page over the activity. The listener hears the outcome: success with the
	 * token bundle, the server's error, a page that failed to load, or a cancel.
	 */
	public void authorize(Activity activity, final AuthListener listener) {
		final Dialog dialog = new Dialog(activity);
		final boolean[] done = new boolean[1];
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(REDIRECT_URL)) {
					done[0] = true;
					dialog.dismiss();
					Bundle values = parseRedirect(url);
					String error = values.getString("error");
					if (error != null) {
						int code = 0;
						try {
							code = Integer.parseInt(values.getString("error_code"));
						} catch (Exception ignored) {
						}
						listener.onSinaAuthError(new SinaAuthException(error, code,
								values.getString("error_description")));
					} else {
						listener.onSinaAuthSuccess(values);
					}
					return true;
				}
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				if (!done[0]) {
					done[0] = true;
					dialog.dismiss();
					listener.onSinaAuthException(new SinaHttpException(description, errorCode));
				}
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				if (!done[0]) {
					done[0] = true;
					listener.onSinaAuthCancel();
				}
			}
		});
		dialog.setContentView(webView);
		dialog.show();
		webView.loadUrl(Uri.parse(AUTHORIZE_URL).buildUpon()
				.appendQueryParameter("client_id", APP_KEY)
				.appendQueryParameter("redirect_uri", REDIRECT_URL)
				.appendQueryParameter("response_type", "token")
				.appendQueryParameter("display", "mobile")
				.build().toString());
	}

	/** The parameters of the redirect's query and fragment. */
	static Bundle parseRedirect(String url) {
		Bundle values = new Bundle();
		Uri uri = Uri.parse(url);
		addParams(values, uri.getEncodedQuery());
		addParams(values, uri.getEncodedFragment());
		return values;
	}

	private static void addParams(Bundle values, String encoded) {
		if (encoded == null) {
			return;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
			}
		}
	}

	public void setAccessToken(SinaToken token) {
		accessToken = token;
	}

	public SinaToken getAccessToken() {
		return accessToken;
	}

	public void saveAccessToken() {
		if (accessToken == null) {
			return;
		}
		prefs().edit()
				.putString("access_token", accessToken.getAccessToken())
				.putLong("expires_time", accessToken.getExpiresTime())
				.putString("uid", accessToken.getUid())
				.commit();
	}

	/** Whether a token is held and has not expired. */
	public boolean isSessionValid() {
		return accessToken != null && accessToken.getAccessToken() != null
				&& accessToken.getAccessToken().length() > 0
				&& (accessToken.getExpiresTime() == 0
						|| System.currentTimeMillis() < accessToken.getExpiresTime());
	}

	/** Forgets the token, also the saved one. */
	public void logout() {
		accessToken = null;
		prefs().edit().clear().commit();
	}
}
