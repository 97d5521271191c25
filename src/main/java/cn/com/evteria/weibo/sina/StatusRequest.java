package cn.com.evteria.weibo.sina;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a text status (statuses/update).
 */
public class StatusRequest extends SinaRequest {
	private final String text;

	public StatusRequest(WeiboPoster poster, Context context, String token, AppConfig config,
			String text, WeiboPoster.Callback listener) {
		super(poster, context, token, config, listener);
		this.text = text;
	}

	@Override
	HttpUriRequest buildRequest() throws Exception {
		HttpPost post = new HttpPost(API_URL + "statuses/update.json");
		List<NameValuePair> params = new ArrayList<NameValuePair>(3);
		params.add(new BasicNameValuePair("access_token", token));
		params.add(new BasicNameValuePair("source", config.appKey));
		params.add(new BasicNameValuePair("status", text == null ? "" : text));
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return post;
	}
}
