package cn.com.evteria.weibo.sina;

import android.os.Bundle;

/**
 * Outcome of SinaAuthClient.authorize.
 */
public interface AuthListener {
	/** Signed in: the bundle holds access_token, expires_in and uid. */
	void onSinaAuthSuccess(Bundle values);

	/** The server refused the sign-in. */
	void onSinaAuthError(SinaAuthException e);

	/** The sign-in page could not be loaded. */
	void onSinaAuthException(SinaHttpException e);

	/** The user closed the sign-in page. */
	void onSinaAuthCancel();
}
