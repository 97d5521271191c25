package cn.com.evteria.weibo.sina;

/**
 * A failed Sina Weibo request: the message is the server's answer (its JSON error, when it sent
 * one) or the failure's description, the status code the HTTP status (-1 when there was none).
 */
public class SinaHttpException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public SinaHttpException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
