package unnamed;

/**
 * Talking to the OAuth server failed (signpost's OAuthCommunicationException).
 */
public class ServiceException2 extends AppException {
	private static final long serialVersionUID = 1L;

	public ServiceException2(Exception e) {
		super(e);
	}

	public ServiceException2(String msg) {
		super(msg);
	}
}
