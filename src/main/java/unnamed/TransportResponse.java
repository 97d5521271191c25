package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An HTTP response as the OAuth layer sees it: signpost's HttpResponse under the names this code
 * uses.
 */
public interface TransportResponse extends oauth.signpost.http.HttpResponse {

	InputStream getContent2() throws IOException;

	int getStatusCode2() throws IOException;

	String getReasonPhrase2() throws Exception;

	/** The wrapped response object. */
	Object getRawResponse();

	@Override
	default int getStatusCode() throws IOException {
		return getStatusCode2();
	}

	@Override
	default String getReasonPhrase() throws Exception {
		return getReasonPhrase2();
	}

	@Override
	default InputStream getContent() throws IOException {
		return getContent2();
	}

	@Override
	default Object unwrap() {
		return getRawResponse();
	}
}
