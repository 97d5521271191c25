package unnamed;

/**
 * Wraps an {@link Exception} or a message.
 */
public class WrappedException extends AppException {
	/**
	 * Passes the exception unchanged to the AppException constructor.
	 */
	public WrappedException(final Exception e) {
		super(e);
	}

	public WrappedException(final String msg) {
		super(msg);
	}
}
