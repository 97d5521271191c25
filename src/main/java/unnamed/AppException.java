package unnamed;

/**
 * Base of the OAuth layer's exceptions: wraps an exception or carries a message.
 */
public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	public AppException(Exception e) {
		super(e);
	}

	public AppException(String msg) {
		super(msg);
	}
}
