/*
 * Adapts an Apache HttpClient HttpResponse to the TransportResponse interface, reading the content
 * stream, status code and reason phrase from the wrapped response each time they are asked for.
 * getRawResponse returns the same wrapped object for callers that need HttpClient-specific access.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class HttpResponseAdapter implements TransportResponse {
    private HttpResponse response;

    public HttpResponseAdapter(HttpResponse response) {
        this.response = response;
    }

    @Override
    public InputStream getContent2() throws IOException {
        HttpEntity entity = this.response.getEntity();
        return entity.getContent();
    }

    @Override
    public int getStatusCode2() throws IOException {
        StatusLine sl = this.response.getStatusLine();
        return sl.getStatusCode();
    }

    @Override
    public String getReasonPhrase2() throws Exception {
        StatusLine sl = this.response.getStatusLine();
        return sl.getReasonPhrase();
    }

    @Override
    public Object getRawResponse() {
        return this.response;
    }
}
