package cn.com.evteria.weibo;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {
	/** HMAC-SHA1 of the UTF-8 data under the UTF-8 key. */
	public static byte[] hmacSha1(String data, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
		return mac.doFinal(data.getBytes("UTF-8"));
	}
}
