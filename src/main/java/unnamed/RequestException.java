package unnamed;

/**
 * A request could not be signed (signpost's OAuthMessageSignerException, as MessageRef.send reports it).
 */
public class RequestException extends AppException {
	private static final long serialVersionUID = 1L;

	public RequestException(Exception e) {
		super(e);
	}

	public RequestException(String msg) {
		super(msg);
	}
}
