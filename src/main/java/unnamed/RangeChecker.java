package unnamed;

/**
 * Hands a stored message over for sending within a thread. test returns false when the message
 * was not taken, and the caller then deletes its stored copy.
 */
public interface RangeChecker {
	boolean test(long threadId) throws Exception;
}
