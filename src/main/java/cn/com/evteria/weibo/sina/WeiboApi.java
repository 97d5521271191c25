package cn.com.evteria.weibo.sina;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The Sina Weibo calls of the app, each run off the main thread with the signed-in client's
 * token; the callback hears the outcome on the main thread. Latitude and longitude are not sent.
 */
public class WeiboApi {

	public static void share(final Context context, final SinaAuthClient client,
			final AppConfig config, final String text, String lat, String lon,
			final WeiboPoster.Callback listener) {
		final String token = client.getAccessToken().getAccessToken();
		new Thread() {
			@Override
			public void run() {
				new WeiboPoster(client).postStatus(context, token, config, text, listener);
			}
		}.start();
	}

	public static void shareWithImage(final Context context, final SinaAuthClient client,
			final AppConfig config, final String text, String lat, String lon,
			final Bitmap image, final WeiboPoster.Callback listener) {
		final String token = client.getAccessToken().getAccessToken();
		new Thread() {
			@Override
			public void run() {
				new WeiboPoster(client).postWithPicture(context, token, config, image, text,
						listener);
			}
		}.start();
	}

	public static void follow(final Context context, final SinaAuthClient client,
			final AppConfig config, final String uid, final String screenName,
			final WeiboPoster.Callback listener) {
		final String token = client.getAccessToken().getAccessToken();
		new Thread() {
			@Override
			public void run() {
				new FollowRequest(new WeiboPoster(client), context, token, config, uid, screenName,
						listener).run();
			}
		}.start();
	}
}
