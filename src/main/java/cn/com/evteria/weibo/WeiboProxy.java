package cn.com.evteria.weibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Base of the Weibo screens. Reads what to do from the extras cn.com.evteria.weibo.concern
 * (follow the app's account), .share_text and .share_image (post them); signs in first when no
 * login is stored, then follows (concern) or shares.
 */
public abstract class WeiboProxy extends Activity {
	protected boolean concern;
	protected String shareText;
	protected Bitmap shareImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		concern = intent.getBooleanExtra("cn.com.evteria.weibo.concern", false);
		shareText = intent.getStringExtra("cn.com.evteria.weibo.share_text");
		shareImage = intent.getParcelableExtra("cn.com.evteria.weibo.share_image");
		if (isAuthorized()) {
			if (concern) {
				sendAndReport();
			} else {
				shareNow();
			}
		} else {
			startAuthorization();
		}
	}

	/** Whether a usable login is stored. */
	protected abstract boolean isAuthorized();

	/** Starts the sign-in; its end goes on with sendAndReport or shareNow. */
	protected abstract void startAuthorization();

	/** Posts shareText (and shareImage). */
	protected abstract void shareNow();

	/** Follows the app's account. */
	protected abstract void sendAndReport();
}
