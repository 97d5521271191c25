package unnamed;

/**
 * A step of the OAuth exchange found something missing, such as no token in the server's answer (signpost's OAuthExpectationFailedException).
 */
public class ServerException extends AppException {
	private static final long serialVersionUID = 1L;

	public ServerException(Exception e) {
		super(e);
	}

	public ServerException(String msg) {
		super(msg);
	}
}
