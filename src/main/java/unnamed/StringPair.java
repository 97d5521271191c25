package unnamed;

import oauth.signpost.AbstractOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.http.HttpRequest;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * An OAuth consumer: the consumer key and secret, the token pair it gets from the server, and the
 * signing of requests (signpost's consumer, signing with HmacSha1Signer). Requests are Apache
 * HttpClient requests.
 */
public class StringPair extends AbstractOAuthConsumer implements MessageRef {
	private static final long serialVersionUID = 1L;

	public StringPair(String key, String secret) {
		super(key, secret);
		setMessageSigner(new HmacSha1Signer());
	}

	@Override
	protected HttpRequest wrap(Object request) {
		return new HttpRequestAdapter((HttpUriRequest) request);
	}

	@Override
	public RequestView send(RequestView proxy) throws RequestException, ServerException,
			ClientException {
		try {
			return (RequestView) sign(proxy);
		} catch (OAuthMessageSignerException e) {
			throw new RequestException(e);
		} catch (OAuthExpectationFailedException e) {
			throw new ServerException(e);
		} catch (OAuthCommunicationException e) {
			throw new ClientException(e);
		}
	}

	@Override
	public void setHeaders(HeaderMap headers) {
		setAdditionalParameters(headers);
	}

	/** Sets the token and its secret. */
	@Override
	public void setParameter(String parameterName, String parameterValue) {
		setTokenWithSecret(parameterName, parameterValue);
	}

	/** The token (getToken under this interface's name). */
	@Override
	public String getUrl() {
		return getToken();
	}

	/** The consumer key. */
	@Override
	public String getName() {
		return getConsumerKey();
	}

	/** The consumer secret. */
	@Override
	public String getValue() {
		return getConsumerSecret();
	}

	/** The token secret (getTokenSecret under this interface's name). */
	@Override
	public String getType() {
		return getTokenSecret();
	}
}
