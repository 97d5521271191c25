package unnamed;

import oauth.signpost.http.HttpParameters;

/**
 * OAuth parameters (signpost's HttpParameters: sorted names, each with its sorted, already
 * percent-encoded values).
 */
public class HeaderMap extends HttpParameters {
	private static final long serialVersionUID = 1L;

	/** A copy of signpost's parameters. */
	public static HeaderMap copyOf(HttpParameters parameters) {
		HeaderMap map = new HeaderMap();
		if (parameters != null) {
			map.putAll(parameters, false);
		}
		return map;
	}

	/** "name=value" (several values joined by '&'), as the signature base string lists them. */
	public String getEncodedParameter(String name) {
		return getAsQueryString(name, false);
	}

	/** The first value of a parameter, or null. */
	public String getValue(String name) {
		return getFirst(name);
	}
}
