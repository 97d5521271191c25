/*
 * Implements BaseTransport with the Apache HTTP client. It builds POST requests wrapped in
 * HttpRequestAdapter, runs them, and wraps the replies in HttpResponseAdapter. Plain requests run
 * on a default client made in the constructor. Form requests take the parameters of their
 * Authorization header, send them URL-encoded in the body, and run on a second client built lazily
 * by createHttpClient. consumeResponse drains the reply entity after use.
 */
package unnamed;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpTransport extends BaseTransport {

	/**
	 * Not serialized. It serves plain requests only; form requests use a separate client that is
	 * built once and reused.
	 */
	private transient HttpClient httpClient;

	/**
	 * Access goes through the synchronized getFormHttpClient, so concurrent first calls build only
	 * one client.
	 */
	private transient HttpClient formHttpClient;

	/**
	 * Plain POST with no extra header and no body; executeRequest sends it on the default client.
	 */
	@Override
	protected RequestView createPostRequest(String paramString)
			throws Exception {

		HttpPost localHttpPost = new HttpPost(paramString);
		return new HttpRequestAdapter(localHttpPost);
	}

	@Override
	protected void consumeResponse(RequestView paramRequestView,
			TransportResponse paramTransportResponse) throws Exception {
		// A null response is skipped, and consumeContent failures are printed, not thrown, so
		// cleanup does not fail the caller.
		if (paramTransportResponse != null) {
			HttpResponse localHttpResponse = (HttpResponse) paramTransportResponse
					.unwrap();
			HttpEntity localHttpEntity = localHttpResponse.getEntity();

			try {
				if (localHttpEntity != null) {
					localHttpEntity.consumeContent();
				}
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}
		}

	}

	/**
	 * The RequestView must wrap an HttpUriRequest, such as the HttpPost from createPostRequest, or
	 * the cast throws.
	 */
	@Override
	protected TransportResponse executeRequest(RequestView paramRequestView)
			throws Exception {

		HttpResponse localHttpResponse = this.httpClient.execute(
				(HttpUriRequest) paramRequestView.unwrap());
		return new HttpResponseAdapter(localHttpResponse);
	}

	/**
	 * The three strings go unchanged to BaseTransport; only the plain client is created here.
	 */
	public HttpTransport(String paramString1, String paramString2,
			String paramString3) {
		super(paramString1, paramString2, paramString3);
		this.httpClient = new DefaultHttpClient();

	}

	@Override
	protected RequestView createFormPostRequest(String paramString)
			throws Exception {

		HttpPost localHttpPost = new HttpPost(paramString);
		localHttpPost.addHeader("Content-Type",
				"application/x-www-form-urlencoded");
		return new HttpRequestAdapter(localHttpPost);
	}

	// sends the Authorization header parameters as a form body instead
	@Override
	protected TransportResponse executeFormRequest(
			RequestView paramRequestView) throws Exception {

		// The header is parsed into name/value pairs. Each value is URL-decoded here because the
		// form entity encodes it again, so a value such as a%20b is sent as a+b.
		String str = (String) paramRequestView.getHeaders().get("Authorization");
		HeaderMap localParameterMap = HeaderUtils.parseAuthorizationHeader(str);
		List localArrayList = new ArrayList();
		for (String str1 : localParameterMap.keySet()) {
			String str2 = localParameterMap.getValue(str1);
			localArrayList.add(new BasicNameValuePair(str1, URLDecoder.decode(
					str2, "UTF-8")));
		}

		UrlEncodedFormEntity localUrlEncodedFormEntity = new UrlEncodedFormEntity(
				localArrayList, "UTF-8");
		// The request must wrap an HttpPost, as createFormPostRequest makes; the form entity
		// replaces any earlier body.
		HttpPost localHttpPost = (HttpPost) paramRequestView.unwrap();
		localHttpPost.setEntity(localUrlEncodedFormEntity);
		HttpResponse localHttpResponse = getFormHttpClient().execute(
				localHttpPost);
		return new HttpResponseAdapter(localHttpResponse);
	}

	private synchronized HttpClient getFormHttpClient() {
		if (this.formHttpClient == null) {
			this.formHttpClient = createHttpClient();
		}
		return this.formHttpClient;
	}

	/**
	 * Builds a client with HTTP/1.1 and a UTF-8 content charset, http on port 80, and https on 443
	 * using the browser-compatible hostname verifier. Connections are shared through a
	 * ThreadSafeClientConnManager. Any exception falls back to a plain DefaultHttpClient.
	 */
	public HttpClient createHttpClient() {

		try {

			SSLSocketFactory localSSLSocketFactory = SSLSocketFactory
					.getSocketFactory();
			localSSLSocketFactory
					.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			BasicHttpParams localBasicHttpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(localBasicHttpParams,
					HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(localBasicHttpParams, "UTF-8");
			SchemeRegistry localSchemeRegistry = new SchemeRegistry();
			Scheme localhttp = new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80);
			localSchemeRegistry.register(localhttp);
			Scheme localHttps = new Scheme("https", localSSLSocketFactory, 443);
			localSchemeRegistry.register(localHttps);
			ThreadSafeClientConnManager localClientConnectionManager = new ThreadSafeClientConnManager(
					localBasicHttpParams, localSchemeRegistry);
			DefaultHttpClient localDefaultHttpClient = new DefaultHttpClient(
					localClientConnectionManager, localBasicHttpParams);
			return localDefaultHttpClient;

		} catch (Exception localException) {
			return new DefaultHttpClient();
		}

	}
}
