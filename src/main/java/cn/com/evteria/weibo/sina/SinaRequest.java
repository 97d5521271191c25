package cn.com.evteria.weibo.sina;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * A Sina Weibo API call: sends its request with the session cookies of StoreManager's store and
 * reports the answer to the callback on the main thread: onSuccess with the body for status 200,
 * onFailure otherwise.
 */
abstract class SinaRequest implements Runnable {
	/** The Sina Weibo API. */
	static final String API_URL = "http://api.weibo.com/2/";

	final WeiboPoster poster;
	final Context context;
	final String token;
	final AppConfig config;
	final WeiboPoster.Callback listener;

	SinaRequest(WeiboPoster poster, Context context, String token, AppConfig config,
			WeiboPoster.Callback listener) {
		this.poster = poster;
		this.context = context;
		this.token = token;
		this.config = config;
		this.listener = listener;
	}

	abstract HttpUriRequest buildRequest() throws Exception;

	@Override
	public void run() {
		String body = null;
		int status = -1;
		String failure = null;
		DefaultHttpClient client = null;
		try {
			client = new DefaultHttpClient();
			client.setCookieStore(StoreManager.getStore());
			HttpResponse response = client.execute(buildRequest());
			status = response.getStatusLine().getStatusCode();
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			failure = String.valueOf(e.getMessage());
		} finally {
			try {
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			} catch (Exception ignored) {
			}
		}
		final String result = body;
		final int code = status;
		final String error = failure;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (error == null && code == 200) {
					listener.onSuccess(result);
				} else {
					listener.onFailure(new SinaHttpException(error != null ? error : result, code));
				}
			}
		});
	}
}
