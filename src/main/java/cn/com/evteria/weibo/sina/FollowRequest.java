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
 * Follows an account (friendships/create) by uid and screen name.
 */
class FollowRequest extends SinaRequest {
	private final String uid;
	private final String screenName;

	FollowRequest(WeiboPoster poster, Context context, String token, AppConfig config, String uid,
			String screenName, WeiboPoster.Callback listener) {
		super(poster, context, token, config, listener);
		this.uid = uid;
		this.screenName = screenName;
	}

	@Override
	HttpUriRequest buildRequest() throws Exception {
		HttpPost post = new HttpPost(API_URL + "friendships/create.json");
		List<NameValuePair> params = new ArrayList<NameValuePair>(4);
		params.add(new BasicNameValuePair("access_token", token));
		params.add(new BasicNameValuePair("source", config.appKey));
		params.add(new BasicNameValuePair("uid", uid));
		params.add(new BasicNameValuePair("screen_name", screenName));
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		return post;
	}
}
