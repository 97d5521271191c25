/*
 * Builds the OAuth signature base string from a RequestView and a HeaderMap. It joins the HTTP
 * method, the normalized URL and the normalized parameters with '&', with the last two
 * percent-encoded by UrlUtil. Parameters appear in the HeaderMap's key iteration order.
 */
package unnamed;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class OAuthSignatureBase {
  private RequestView consumer;
  private HeaderMap parameters;

  public OAuthSignatureBase(RequestView paramRequestView, HeaderMap paramHeaderMap) {
    consumer = paramRequestView;
    parameters = paramHeaderMap;
  }

  /**
   * Joins method, encoded URL and encoded parameters with '&'. Any failure, including a relative URL,
   * surfaces as WrappedException.
   */
  public String getSignatureBaseString() throws WrappedException {
    try {
      String baseUrl = getNormalizedUrl();
      String params = getNormalizedParameters();
      return new StringBuilder(String.valueOf(consumer.getMethod())).append('&').
          append(UrlUtil.encode(baseUrl)).append('&').append(UrlUtil.encode(params)).toString();
    } catch (Exception e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Lowercases the scheme and authority, drops port 80 for http and 443 for https, keeps the raw
   * path or uses "/" when it is empty, and discards query and fragment. For example, scheme HTTP
   * with authority Host.Com:80 and an empty path gives http, host.com and "/".
   */
  public String getNormalizedUrl() throws URISyntaxException {
    URI uri = new URI(consumer.getUrl());
    String scheme = uri.getScheme().toLowerCase();
    String authority = uri.getAuthority().toLowerCase();
    boolean dropPort = (scheme.equals("http")) && (uri.getPort() == 80) ||
        (scheme.equals("https")) && (uri.getPort() == 443);
    if (dropPort) {
      int i = authority.lastIndexOf(":");
      if (i >= 0) {
        authority = authority.substring(0, i);
      }
    }
    String path = uri.getRawPath();
    if ((path == null) || (path.length() <= 0)) {
      path = "/";
    }
    return new StringBuilder(String.valueOf(scheme)).append("://").append(authority).append(path).toString();
  }

  /**
   * Skips oauth_signature and realm, then joins each remaining getEncodedParameter result with
   * '&'. A null map gives an empty string.
   */
  public String getNormalizedParameters() throws IOException {
    if (parameters != null) {
      StringBuilder builder = new StringBuilder();
      int i = 0;
      for (String key : parameters.keySet()) {
        if (!"oauth_signature".equals(key) && !"realm".equals(key)) {
          if (i > 0)
            builder.append("&");

          builder.append(parameters.getEncodedParameter(key));
          i++;
        }
      }
      return builder.toString();
    }
    return "";
  }
}
