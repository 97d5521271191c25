package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * What HttpUtils.download sends: the URL, the method, extra request headers, and for a POST the
 * body and its content type.
 */
public class HttpRequest2 {

    public enum HttpMethod {
        GET, POST
    }

    public String url;
    public HttpMethod method;
    public List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
    public String contentType;
    public byte[] body;

    public static HttpRequest2 create(String url, HttpMethod method, byte[] body,
            String contentType) {
        HttpRequest2 request = new HttpRequest2();
        request.url = url;
        request.method = method;
        request.body = body;
        request.contentType = contentType;
        return request;
    }
}
