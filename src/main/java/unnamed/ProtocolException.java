package unnamed;

/**
 * The server refused the request: the consumer or token is not authorized (signpost's OAuthNotAuthorizedException).
 */
public class ProtocolException extends AppException {
	private static final long serialVersionUID = 1L;

	public ProtocolException(Exception e) {
		super(e);
	}

	public ProtocolException(String msg) {
		super(msg);
	}
}
