/*
 * Presents an Apache HttpUriRequest through the RequestView interface, so shared request code can
 * read and change its method, URL, headers and body. The body entity is captured once in the
 * constructor, and only for requests that carry one.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpRequestAdapter implements RequestView {

  private HttpUriRequest request;
  private HttpEntity entity;

  public HttpRequestAdapter(HttpUriRequest request) {
    this.request = request;
    if (request instanceof HttpEntityEnclosingRequest) {
      // Later calls to setEntity on the wrapped request are not seen by this adapter.
      entity = ((HttpEntityEnclosingRequest) request).getEntity();
    }
  }

  @Override
  public String getMethod() { return request.getRequestLine().getMethod(); }

  @Override
  public String getHeader(String name) {
    Header header = request.getFirstHeader(name);
    return header == null ? null : header.getValue();
  }

  @Override
  public void setHeader(String name, String value) { request.setHeader(name, value); }

  @Override
  public String getUrl() { return request.getURI().toString(); }

  /**
   * The cast assumes the request is an HttpRequestBase; any other kind throws ClassCastException.
   */
  @Override
  public void setRequestUrl(String url) {
    ((org.apache.http.client.methods.HttpRequestBase) request).setURI(java.net.URI.create(url));
  }

  /**
   * Headers that repeat a name collapse to a single entry, and the last value read wins.
   */
  @Override
  public Map<String,String> getHeaders() {
    org.apache.http.Header[] headers = request.getAllHeaders();
    Map<String,String> newHeaders = new HashMap<String,String>();
    for (int i = 0; i < headers.length; i++) {
      org.apache.http.Header header = headers[i];
      newHeaders.put(header.getName(), header.getValue());
    }
    return newHeaders;
  }

  @Override
  public InputStream getContent() throws IOException {
    return entity == null ? null : entity.getContent();
  }

  @Override
  public String getContentType() {
    if (entity != null) {
      Header header = entity.getContentType();
      if (header != null) {
        return header.getValue();
      }
    }
    return null;
  }

  @Override
  public Object getRequest() { return request; }
}
