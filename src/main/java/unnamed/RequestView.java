package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * An HTTP request as the OAuth layer sees it: signpost's HttpRequest under the names this code
 * uses (getUrl, getHeaders, getContent, getRequest).
 */
public interface RequestView extends oauth.signpost.http.HttpRequest {

	String getMethod();

	String getHeader(String name);

	void setHeader(String name, String value);

	String getUrl();

	Map<String, String> getHeaders();

	InputStream getContent() throws IOException;

	String getContentType();

	/** The wrapped request object. */
	Object getRequest();

	@Override
	default String getRequestUrl() {
		return getUrl();
	}

	@Override
	default Map<String, String> getAllHeaders() {
		return getHeaders();
	}

	@Override
	default InputStream getMessagePayload() throws IOException {
		return getContent();
	}

	@Override
	default Object unwrap() {
		return getRequest();
	}
}
