/*
 * Activity that authorizes with Sina, then either follows an account or posts the share text or
 * image, depending on the inherited concern flag. A successful authorization stores and persists
 * the token, then continues straight into sendAndReport or shareNow. Request results come back
 * through onSuccess and onFailure. Every path, including cancel and errors, shows a toast or fails
 * quietly and then finishes the activity.
 */
package cn.com.evteria.weibo.sina;

import android.os.Bundle;
import android.widget.Toast;
import cn.com.evteria.walisms.R;

import cn.com.evteria.weibo.WeiboProxy;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SinaWeiboProxy extends WeiboProxy implements WeiboPoster.Callback, AuthListener {

	private SinaAuthClient authClient;

	@Override
	public void onSinaAuthCancel() {
		Toast.makeText(getApplicationContext(), "Auth cancel", Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onSinaAuthError(SinaAuthException e) {
		Toast.makeText(getApplicationContext(), "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void onSinaAuthException(SinaHttpException e) {
		Toast.makeText(getApplicationContext(), "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so authClient is already set if the base onCreate calls
		// isAuthorized or startAuthorization.
		authClient = SinaAuthClient.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSinaAuthSuccess(Bundle values) {
		if (values != null) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");

			// Both the token and expires_in are required, while uid may be null. If either is
			// missing, the code falls through to finish without saving anything.
			if (token != null && expires_in != null) {
				SinaToken accessToken = new SinaToken(token, SinaAuthClient.getAppKey());
				accessToken.setExpiresIn(expires_in);
				accessToken.setUid(uid);

				// The new token is set on the client and saved before any request, so the
				// following share or follow call uses this session.
				authClient.setAccessToken(accessToken);

				authClient.saveAccessToken();

				if (concern) {
					sendAndReport();
				} else {
					shareNow();
				}
				return;
			}
		}
		finish();
	}

	@Override
	protected boolean isAuthorized() {
		return authClient.isSessionValid();
	}

	@Override
	protected void startAuthorization() {
		authClient.authorize(this, this);
	}

	@Override
	protected void shareNow() {
		try {
			if (shareImage != null) {
				// Both calls pass this activity as the callback, so the outcome arrives in
				// onSuccess or onFailure. An exception while starting the request just ends the
				// activity.
				WeiboApi.shareWithImage(SinaWeiboProxy.this, authClient, SinaAuthClient.getAppConfig(), shareText, "", "", shareImage, this);
			} else {
				WeiboApi.share(SinaWeiboProxy.this, authClient, SinaAuthClient.getAppConfig(), shareText, "", "", this);
			}
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	protected void sendAndReport() {
		try {
			WeiboApi.follow(SinaWeiboProxy.this, authClient, SinaAuthClient.getAppConfig(), "2096788997", "example_account", this);
		} catch (Exception e) {
			finish();
		}
	}

	@Override
	public void onSuccess(String result) {

		if (concern) {
			Toast.makeText(getApplicationContext(), R.string.sina_share_report_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), R.string.sina_share_success, Toast.LENGTH_SHORT).show();
		}

		finish();
	}

	@Override
	public void onFailure(SinaHttpException e) {
		// Only a follow request that fails with HTTP 400 is inspected. Its message is parsed as
		// JSON, and error_code 20506 gets its own toast. Parse errors are swallowed, which leads
		// to the generic failure toast.
		if (concern && 400 == e.getStatusCode()) {
			try {
				JSONObject json = (JSONObject) new JSONTokener(e.getMessage()).nextValue();
				int errorCode = json.getInt("error_code");
				if (20506 == errorCode) {
					Toast.makeText(getApplicationContext(), R.string.already_been_concerned, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			} catch (Exception e1) {
			}
		}

		Toast.makeText(getApplicationContext(),
				String.format(getString(R.string.sina_share_fail) + ":%s", e.getMessage()), Toast.LENGTH_LONG).show();
		finish();
	}
}
