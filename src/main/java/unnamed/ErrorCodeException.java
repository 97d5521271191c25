/*
 * Unchecked exception that carries a short numeric error code alongside its message.
 */
package unnamed;

public class ErrorCodeException extends RuntimeException{
	public short code;
	public ErrorCodeException(short code, String msg){
		super(msg);
		this.code = code;
	}
}
