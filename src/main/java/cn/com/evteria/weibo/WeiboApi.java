/*
 * Sends a few Weibo open API requests (text post, picture post, add friend, check friend) through
 * one shared object. Each request stores its URL and HTTP method in fields, has WeiboOAuth build a
 * signed query from the access token pair and call parameters, sends it with HttpHelper, and
 * returns the raw reply, or null when signing or sending throws. The client IP comes from the
 * Wi-Fi connection, and parseResponse turns a JSON reply into text through ErrorMessages.
 */
package cn.com.evteria.weibo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboApi {
	/**
	 * Filled on the first addTweetFromClient and reused after; addTweetWithPic looks the IP up
	 * again on each call.
	 */
	private String clientIp;
	private Context context;
	/**
	 * Each request overwrites url, httpMethod, signedParams and response, so they hold only the
	 * latest call.
	 */
	private String url = "";
	private String httpMethod = "";
	private String signedParams = "";
	private String response = null;
	private static WeiboApi instance;

	private WeiboApi(Context context) {
		this.context = context;
	}

	/**
	 * 获取单例对象
	 */
	public static WeiboApi getInstance(Context context) {
		if (instance == null)
			instance = new WeiboApi(context);
		return instance;
	}

	public static String ipToString(int ip) {
		// Prints the int's bytes from high to low, so 0xC0A80001 gives 192.168.0.1.
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
				+ ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	public static String parseResponse(Context context, String response) {
		// ret and errcode stay -1 when response is null or not JSON; errcode and msg are read only
		// when ret is nonzero.
		int ret = -1;
		int errcode = -1;
		String msg = null;

		if (response != null) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				ret = jsonObject.getInt("ret");

				if (ret != 0) {
					errcode = jsonObject.getInt("errcode");
					msg = jsonObject.getString("msg");
				}
			} catch (JSONException e) {
			}
		}

		return ErrorMessages.getErrorText(context, ret, errcode, msg);
	}

	public static String getLocalIp(Context context) {
		String ipString = "127.0.0.1";
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		if (wifiInfo != null) {
			ipString = ipToString(Integer.reverseBytes(wifiInfo.getIpAddress()));
		}
		return ipString;
	}

	/**
	 * 发表一条文字微博，使用本机IP，返回json格式
	 * 
	 * @param accessToken
	 * @param tokenSecret
	 * @param content
	 */
	public String addTweetFromClient(final String accessToken,
			String tokenSecret, final String content) {
		if (clientIp == null) {
			clientIp = getLocalIp(context);
		}
		return addTweet(accessToken, tokenSecret, "json", content, clientIp,
				null, null);
	}

	/**
	 * 加好友
	 * 
	 * @param accessToken
	 * @param tokenSecret
	 * @param format
	 * @param name
	 *            好友名
	 */
	public String addFriend(String accessToken, String tokenSecret,
			final String format, final String name) {
		url = "http://open.t.qq.com/api/friends/add";
		httpMethod = "POST";
		try {
			// name goes in the names slot with flag null, so buildSignedQuery sends it as the name
			// parameter.
			signedParams = WeiboOAuth.buildSignedQuery(url, httpMethod, null,
					accessToken, tokenSecret, null, null, format, null, null,
					null, name, null);
			// If signing or the request throws, null is returned.
			response = new HttpHelper().httpPost(url, signedParams);
		} catch (Exception e) {
			response = null;
		}
		return response;
	}

	public String checkFriend(String accessToken, String tokenSecret,
			String format, String names, String flag) {
		url = "http://open.t.qq.com/api/friends/check";
		httpMethod = "GET";
		try {
			// A non-null flag makes buildSignedQuery send names and flag; a null flag sends names
			// as name instead.
			signedParams = WeiboOAuth.buildSignedQuery(url, httpMethod, null,
					accessToken, tokenSecret, null, null, format, null, null,
					null, names, flag);
			response = new HttpHelper().httpGet(context, url, signedParams);
		} catch (Exception e) {
			response = null;
		}
		return response;
	}

	/**
	 * 发表一条文字微博
	 * 
	 * @param accessToken
	 * @param tokenSecret
	 * @param format
	 *            返回数据格式
	 * @param content
	 * @param clientip
	 * @param jing
	 * @param wei
	 */
	public String addTweet(final String accessToken, String tokenSecret,
			final String format, final String content, final String clientip,
			final String jing, final String wei) {
		url = "http://open.t.qq.com/api/t/add";
		httpMethod = "POST";
		try {
			// Null or empty arguments among content, format, clientip, jing and wei are left out
			// of the signed query.
			signedParams = WeiboOAuth.buildRequestQuery(url, httpMethod,
					accessToken, tokenSecret, content, format, clientip, jing,
					wei);
			response = new HttpHelper().httpPost(url, signedParams);
		} catch (Exception e) {
			response = null;
		}
		return response;
	}

	/**
	 * 发表一条带图片微博，没有图片时发表文字微博
	 * 
	 * @param accessToken
	 * @param tokenSecret
	 * @param format
	 *            返回数据格式
	 * @param micro_content
	 * @param picFileName
	 * @param pic
	 */
	public String addTweetWithPic(final String accessToken,
			final String tokenSecret, final String format,
			final String micro_content, final String picFileName,
			final byte[] pic) {
		String result;
		// A null or empty picture falls back to a text post through addTweet.
		if (pic != null && pic.length > 0) {
			url = "http://open.t.qq.com/api/t/add_pic";
			httpMethod = "POST";
			result = null;
			try {
				signedParams = WeiboOAuth.buildRequestQuery(url, httpMethod,
						accessToken, tokenSecret, micro_content, format,
						getLocalIp(context), null, null);
				// A null file name is replaced by a fixed default; a failure leaves result null.
				result = new HttpHelper().uploadImage(url, signedParams,
						picFileName != null ? picFileName : "517.jpg", pic);
			} catch (Exception e) {
			}
		} else
			result = addTweet(accessToken, tokenSecret, format,
					micro_content, getLocalIp(context), null, null);

		return result;
	}

}
