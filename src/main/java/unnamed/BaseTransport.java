package unnamed;

import oauth.signpost.AbstractOAuthProvider;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.http.HttpResponse;

/**
 * An OAuth 1.0 service provider (signpost's provider): fetches the request token, builds the
 * authorization URL and trades the verifier for the access token. Each exchange is a POST; the
 * "form" variants (readValue, removeValue) send the OAuth parameters in the request body instead
 * of the Authorization header. Subclasses supply the HTTP requests.
 */
public abstract class BaseTransport extends AbstractOAuthProvider implements VoiceCallback {
	private static final long serialVersionUID = 1L;

	private boolean formRequests;

	public BaseTransport(String requestTokenEndpointUrl, String accessTokenEndpointUrl,
			String authorizationWebsiteUrl) {
		super(requestTokenEndpointUrl, accessTokenEndpointUrl, authorizationWebsiteUrl);
	}

	protected abstract RequestView createPostRequest(String url) throws Exception;

	protected abstract RequestView createFormPostRequest(String url) throws Exception;

	protected abstract TransportResponse executeRequest(RequestView request) throws Exception;

	protected abstract TransportResponse executeFormRequest(RequestView request) throws Exception;

	protected abstract void consumeResponse(RequestView request, TransportResponse response)
			throws Exception;

	@Override
	protected HttpRequest createRequest(String endpointUrl) throws Exception {
		return formRequests ? createFormPostRequest(endpointUrl) : createPostRequest(endpointUrl);
	}

	@Override
	protected HttpResponse sendRequest(HttpRequest request) throws Exception {
		RequestView view = (RequestView) request;
		return formRequests ? executeFormRequest(view) : executeRequest(view);
	}

	@Override
	protected void closeConnection(HttpRequest request, HttpResponse response) throws Exception {
		consumeResponse((RequestView) request, (TransportResponse) response);
	}

	/** Gets a request token; returns the URL where the user authorizes it. */
	@Override
	public String queryValue(MessageRef messageRef, String callbackUrl) throws WrappedException,
			ProtocolException, ServerException, ServiceException2 {
		return requestToken(messageRef, callbackUrl, false);
	}

	/** queryValue with the parameters sent as a form. */
	@Override
	public String readValue(MessageRef messageRef, String callbackUrl) throws WrappedException,
			ProtocolException, ServerException, ServiceException2 {
		return requestToken(messageRef, callbackUrl, true);
	}

	/** Trades the verifier for the access token, which the consumer then holds. */
	@Override
	public void writeValue(MessageRef messageRef, String verifier) throws WrappedException,
			ProtocolException, ServerException, ServiceException2 {
		accessToken(messageRef, verifier, false);
	}

	/** writeValue with the parameters sent as a form. */
	@Override
	public void removeValue(MessageRef messageRef, String verifier) throws WrappedException,
			ProtocolException, ServerException, ServiceException2 {
		accessToken(messageRef, verifier, true);
	}

	/** Whether the server speaks OAuth 1.0a (verifier and callback confirmation). */
	@Override
	public void setEnabled(boolean enabled) {
		setOAuth10a(enabled);
	}

	private synchronized String requestToken(OAuthConsumer consumer, String callbackUrl,
			boolean form) throws WrappedException, ProtocolException, ServerException,
			ServiceException2 {
		formRequests = form;
		try {
			return retrieveRequestToken(consumer, callbackUrl);
		} catch (OAuthMessageSignerException e) {
			throw new WrappedException(e);
		} catch (OAuthNotAuthorizedException e) {
			throw new ProtocolException(e);
		} catch (OAuthExpectationFailedException e) {
			throw new ServerException(e);
		} catch (OAuthCommunicationException e) {
			throw new ServiceException2(e);
		}
	}

	private synchronized void accessToken(OAuthConsumer consumer, String verifier, boolean form)
			throws WrappedException, ProtocolException, ServerException, ServiceException2 {
		formRequests = form;
		try {
			retrieveAccessToken(consumer, verifier);
		} catch (OAuthMessageSignerException e) {
			throw new WrappedException(e);
		} catch (OAuthNotAuthorizedException e) {
			throw new ProtocolException(e);
		} catch (OAuthExpectationFailedException e) {
			throw new ServerException(e);
		} catch (OAuthCommunicationException e) {
			throw new ServiceException2(e);
		}
	}
}
