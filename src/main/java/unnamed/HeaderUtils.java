package unnamed;

import oauth.signpost.OAuth;

public class HeaderUtils {
	/** The parameters of an "OAuth ..." Authorization header; values stay percent-encoded. */
	public static HeaderMap parseAuthorizationHeader(String header) {
		return HeaderMap.copyOf(OAuth.oauthHeaderToParamsMap(header));
	}
}
