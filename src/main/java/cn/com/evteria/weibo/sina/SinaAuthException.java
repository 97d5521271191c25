/*
 * Checked throwable for a Sina auth failure that carries a message, a numeric error code and
 * detail text.
 */
package cn.com.evteria.weibo.sina;

public class SinaAuthException extends Throwable {

	private int errorCode;
	private String errorDetail;

	public SinaAuthException(String errCode, int error, String errDetail) {
		super(errCode);
		errorCode = error;
		errorDetail = errDetail;
	}
}
