/*
 * Sina token type that only forwards to the base OAuthToken constructor.
 */
package cn.com.evteria.weibo.sina;

public class SinaToken extends OAuthToken {
    public SinaToken(String accessToken, String appKey) {
		super(accessToken, appKey);
	}
}
