package cn.com.evteria.weibo.sina;

/**
 * The app's registration with Sina Weibo: app key, app secret and the sign-in redirect URL.
 */
public class AppConfig {
	public final String appKey;
	public final String appSecret;
	public final String redirectUrl;

	public AppConfig(String appKey, String appSecret, String redirectUrl) {
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.redirectUrl = redirectUrl;
	}
}
