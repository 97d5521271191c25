/*
 * Holds an OAuth access token with its app key, an optional uid and an absolute expiry time in
 * epoch milliseconds. setExpiresIn converts a relative seconds string into that absolute time.
 */
package cn.com.evteria.weibo.sina;

public class OAuthToken {
	private String accessToken = "";
	private String refreshToken = "";
	/**
	 * Stays 0 until an expiry is set, because setExpiresIn ignores null and "0".
	 */
	private long expiresTime = 0;
	private String state = "";
	protected String appKey = "";
	protected String[] scopes = null;
	private String uid = null;

	public OAuthToken() {
	}

	public OAuthToken(String accessToken, String appKey) {
		this.accessToken = accessToken;
		this.appKey = appKey;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setExpiresTime(long expires_time) {
		this.expiresTime = expires_time;
	}

	// expiresIn is given in seconds
	public void setExpiresIn(String expiresIn) {
		if (expiresIn != null && !expiresIn.equals("0")) {
			// Example: "3600" read at time t gives t + 3,600,000 ms. Multiplying by 1000L widens
			// to long, so large values don't overflow int. Non-numeric text throws
			// NumberFormatException.
			setExpiresTime(System.currentTimeMillis() + Integer.parseInt(expiresIn) * 1000L);
		}
	}

	public long getExpiresTime() {
		return expiresTime;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	public String getUid() {
		return uid;
	}
	
	public void setAccessToken(String token) {
		this.accessToken = token;
	}
}
