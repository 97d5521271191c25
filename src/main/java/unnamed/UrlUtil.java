package unnamed;

import oauth.signpost.OAuth;

public class UrlUtil {
	/** OAuth percent-encoding (RFC 3986); null gives "". */
	public static String encode(String s) {
		return OAuth.percentEncode(s);
	}

	/** Prints a key and value when the system property "debug" is set. */
	public static void debugLog(String key, String value) {
		OAuth.debugOut(key, value);
	}
}
