/*
 * Builds OAuth 1.0 query strings signed with HMAC-SHA1 for the Weibo API calls, and holds
 * per-instance credentials for a token exchange. buildSignedQuery gathers the oauth parameters
 * plus every non-empty call parameter, passes the list to signRequest, which builds the base
 * string in buildSignatureBase, then appends the signature and joins all pairs as name=value with
 * &. On the instance side execute creates oauthClient and apiClient and must run before
 * fetchAccessToken, which stores the token pair that getToken and getTokenSecret return.
 */
package cn.com.evteria.weibo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import unnamed.HttpTransport;
import unnamed.MessageRef;
import unnamed.StringUtil;
import unnamed.TextPair;
import unnamed.VoiceCallback;

public class WeiboOAuth {

	public MessageRef oauthClient;
	public VoiceCallback apiClient;
	private String token;
	private String tokenSecret;
	public String consumerKey;
	public String consumerSecret;
	/**
	 * Compared with "tencent_weibo" in execute and fetchAccessToken to pick which apiClient method
	 * runs.
	 */
	private String platform;

	public WeiboOAuth(String type, String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.platform = type;
	}

	// URL编码：空格编码为%20，*编码为%2A，~保持不编码
	public static String urlEncode(String paramString) {
		// A null input gives an empty string. For example "a b*~" leaves URLEncoder as "a+b*%7E"
		// and ends as "a%20b%2A~".
		String str;
		if (paramString == null) {
			str = "";
		} else {
			try {
				str = URLEncoder.encode(paramString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			final int i = str.length();
			StringBuilder localStringBuilder = new StringBuilder();
			int j = 0;
			while (j < i) {
				char c = str.charAt(j);
				switch (c) {
				case '*':
					localStringBuilder.append("%2A");
					break;
				case '+':
					localStringBuilder.append("%20");
					break;
				case '%':
					// Only when two more characters follow is %7E checked; for any other escape k
					// stays 0.
					final boolean bool1 = j + 1 >= i;
					int k = 0;
					if (!bool1) {
						final boolean bool2 = j + 2 >= i;
						k = 0;
						if (!bool2) {
							final char nextChar = str.charAt(j + 1);
							k = 0;
							if (nextChar == '7') {
								final char afterNext = str.charAt(j + 2);
								k = 0;
								if (afterNext == 'E') {
									localStringBuilder.append("~");
									// Together with the j++ below this skips all three characters
									// of %7E.
									j += 2;
									k = 1;
								}
							}
						}
					}
					// No break when k is 0: control falls into default and appends the '%'
					// unchanged.
					if (k != 0)
						break;
				default:
					localStringBuilder.append(c);
				}
				j ++;
			}
			str = localStringBuilder.toString();
		}
		return str;
	}

	public static String buildRequestQuery(String url, String parame_method, String token, String tokenSecret, String content, String format, String clientip, String jing, String wei) throws Exception {
		return buildSignedQuery(url, parame_method, null, token, tokenSecret, null, content, format, clientip, jing, wei, null, null);
	}

	public static String buildSignedQuery(String str1, String parame_method, String callback, String token, 
			String tokenSecret, String oauth_verifier, String content, String format, String clientip,
			String jing, String wei, String names, String flag) throws Exception {
		List<NameValuePair> localList = new ArrayList<NameValuePair>();
		String time = timestamp();
		String randomNum = nonce();
		// Values are encoded here and again in buildSignatureBase, giving the encoded-pair form
		// the OAuth base string needs. Being static, this method signs with the string literals
		// passed here and in signRequest, not the consumerKey and consumerSecret fields.
		localList.add(new NameValuePair("oauth_consumer_key", urlEncode("YOUR_CONSUMER_KEY")));
		localList.add(new NameValuePair("oauth_signature_method", urlEncode("HMAC-SHA1")));
		localList.add(new NameValuePair("oauth_timestamp", urlEncode(time)));
		localList.add(new NameValuePair("oauth_nonce", urlEncode(randomNum)));
		localList.add(new NameValuePair("oauth_version", urlEncode("1.0")));
		if (!StringUtil.isEmpty(callback))
			localList.add(new NameValuePair("oauth_callback", urlEncode(callback)));

		if (!StringUtil.isEmpty(oauth_verifier))
			localList.add(new NameValuePair("oauth_verifier", urlEncode(oauth_verifier)));

		if (!StringUtil.isEmpty(token))
			localList.add(new NameValuePair("oauth_token", urlEncode(token)));

		if (!StringUtil.isEmpty(content))
			localList.add(new NameValuePair("content", urlEncode(content)));

		if (!StringUtil.isEmpty(format))
			localList.add(new NameValuePair("format", urlEncode(format)));

		if (!StringUtil.isEmpty(clientip))
			localList.add(new NameValuePair("clientip", urlEncode(clientip)));

		if (!StringUtil.isEmpty(jing))
			localList.add(new NameValuePair("jing", urlEncode(jing)));

		if (!StringUtil.isEmpty(wei))
			localList.add(new NameValuePair("wei", urlEncode(wei)));

		// A non-null flag sends names and flag, as checkFriend uses; otherwise non-empty names
		// goes out as name, as addFriend uses.
		if (flag != null) {
			if (!StringUtil.isEmpty(names))
				localList.add(new NameValuePair("names", urlEncode(names)));
			localList.add(new NameValuePair("flag", urlEncode(flag)));
		} else if (!StringUtil.isEmpty(names)) {
			localList.add(new NameValuePair("name", urlEncode(names)));
		}
		// signRequest sorts localList in place, so the returned query lists the sorted pairs with
		// oauth_signature added last.
		final String str2 = signRequest(parame_method, str1, localList, "YOUR_CONSUMER_SECRET", tokenSecret);
		localList.add(new NameValuePair("oauth_signature", urlEncode(str2)));
		StringBuilder localStringBuilder = new StringBuilder();
		Iterator<NameValuePair> localIterator = localList.iterator();

		while (localIterator.hasNext()) {
			final NameValuePair localNameValuePair = localIterator.next();
			localStringBuilder.append(localNameValuePair.getName());
			localStringBuilder.append("=");
			localStringBuilder.append(localNameValuePair.getValue());
			localStringBuilder.append("&");
		}
		// Drops the trailing &; the list is never empty since the five oauth pairs are always
		// added.
		localStringBuilder.deleteCharAt(localStringBuilder.length() - 1);
		return localStringBuilder.toString();
	}

	private static String buildSignatureBase(String str1, String str2, List<NameValuePair> localList) {
		StringBuilder localStringBuilder = new StringBuilder();
		// The method is upper-cased and the whole URL lower-cased then encoded, each followed by
		// &.
		localStringBuilder.append(str1.toUpperCase() + '&');
		localStringBuilder.append(urlEncode(str2.toLowerCase()) + '&');
		// Sorts the caller's list by NameValuePair's own ordering, which the signature depends on.
		Collections.sort(localList);
		Iterator<NameValuePair> localIterator = localList.iterator();
		while (true) {
			if (!localIterator.hasNext()) {
				// Removes the last %26, which is three characters long.
				localStringBuilder.delete(-3 + localStringBuilder.length(), localStringBuilder.length());
				return localStringBuilder.toString();
			}
			NameValuePair localNameValuePair = localIterator.next();
			String str3 = urlEncode(localNameValuePair.getName());
			String str4 = urlEncode(localNameValuePair.getValue());
			localStringBuilder.append(str3);
			localStringBuilder.append("%3D");
			localStringBuilder.append(str4);
			localStringBuilder.append("%26");
		}
	}

	private static String signRequest(String paramString1, String paramString2, List<NameValuePair> paramList, String paramString3, String paramString4)
			throws Exception {
		String str1 = buildSignatureBase(paramString1, paramString2, paramList);
		String str2;
		// The HMAC key is the encoded consumer secret, &, and the encoded token secret; with no
		// token secret the key ends in &.
		if (paramString4 != null && !paramString4.equals(""))
			str2 = urlEncode(paramString3) + "&" + urlEncode(paramString4);
		else
			str2 = urlEncode(paramString3) + "&";
		return Base64Util.encode(HmacSigner.hmacSha1(str1, str2));
	}

	private static String timestamp() {
		// Seconds since the epoch.
		return String.valueOf(System.currentTimeMillis() / 1000L);
	}

	private static String nonce() {
		// nextInt(9876599) gives 0 to 9876598, so the seed runs from 123400 to 9999998; it is
		// MD5-hashed to 32 lowercase hex digits, or returned as decimal text if MD5 is
		// unavailable.
		String digest = String.valueOf(new Random().nextInt(9876599) + 123400);
		try {
			MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
			localMessageDigest.update(digest.getBytes());
			byte[] arrayOfByte = localMessageDigest.digest();
			StringBuffer localStringBuffer = new StringBuffer("");
			for (int i = 0; i < arrayOfByte.length; i++) {
				int j = arrayOfByte[i];
				// Java bytes are signed, so adding 256 turns -1 into 255; values below 16 get a
				// leading 0 so 10 prints as 0a.
				if (j < 0)
					j += 256;
				if (j < 16)
					localStringBuffer.append("0");
				localStringBuffer.append(Integer.toHexString(j));
			}
			digest = localStringBuffer.toString();
		} catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
		}
		return digest;
	}

	public String getToken() {
		return this.token;
	}

	public String getTokenSecret() {
		return this.tokenSecret;
	}

	/**
	 * execute must have run first, since it creates oauthClient and apiClient. A failed exchange
	 * returns false and leaves the token fields as they were; otherwise they take the access token
	 * pair that oauthClient then reports.
	 */
	public boolean fetchAccessToken(String accessUrl) {
		try {
			apiClient.setEnabled(true);
			if (this.platform.equals("tencent_weibo"))
				apiClient.removeValue(oauthClient, accessUrl);
			else
				apiClient.writeValue(oauthClient, accessUrl);
		} catch (Exception localException1) {
			return false;
		}
		this.token = oauthClient.getToken();
		this.tokenSecret = oauthClient.getTokenSecret();
		return true;
	}

	public String execute(String paramString1, String paramString2,
			String paramString3, String paramString4) {
		// Each call replaces both objects, so fetchAccessToken works with those from the latest
		// execute; paramString2 to paramString4 go to the HttpTransport constructor.
		oauthClient = new TextPair(consumerKey, consumerSecret);
		apiClient = new HttpTransport(paramString2, paramString3, paramString4);
		String result = "";
		try {
			if (this.platform.equals("tencent_weibo")) {
				result = apiClient.readValue(oauthClient, paramString1);
			} else {
				result = apiClient.queryValue(oauthClient, paramString1);
			}
		} catch (Exception localException) {
		}
		// An exception leaves the empty string as the result.
		return result;
	}

}
