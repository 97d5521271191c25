package unnamed;

import android.content.Context;

import java.io.ByteArrayInputStream;

/**
 * Posts a request's XML to a server URL through HttpUtils and loads the XML answer into a
 * DocumentLoader.
 */
public class HttpRequest {
    private final String url;
    private final XmlRequest request;
    private final Context context;

    /**
     * The last argument is passed as false by every caller; nothing in the code tells what true
     * would change, so it has no effect here.
     */
    public HttpRequest(String url, XmlRequest request, Context context, boolean unused) {
        this.url = url;
        this.request = request;
        this.context = context;
    }

    /**
     * Sends the request and returns the parsed answer, or null when the request cannot be built,
     * no answer with status 200 and a body arrives, or the answer is no XML document.
     */
    public DocumentLoader send() {
        try {
            byte[] body = request.getRequest().getBytes("UTF-8");
            LookupResult result = HttpUtils.download(context, HttpRequest2.create(url,
                    HttpRequest2.HttpMethod.POST, body, "text/xml; charset=utf-8"));
            if (result == null || result.getCode() != 200 || result.getData() == null
                    || result.getData().length == 0) {
                return null;
            }
            DocumentLoader loader = new DocumentLoader();
            loader.load(new ByteArrayInputStream(result.getData()));
            return loader.document == null ? null : loader;
        } catch (Exception e) {
            return null;
        }
    }
}
