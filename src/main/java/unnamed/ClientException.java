package unnamed;

/**
 * Sending a signed request failed (signpost's OAuthCommunicationException, as MessageRef.send reports it).
 */
public class ClientException extends AppException {
	private static final long serialVersionUID = 1L;

	public ClientException(Exception e) {
		super(e);
	}

	public ClientException(String msg) {
		super(msg);
	}
}
