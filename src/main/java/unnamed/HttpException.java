/*
 * Checked exception for HTTP failures, offering the usual empty, message, message-with-cause and
 * cause constructors.
 */
package unnamed;

public class HttpException extends Exception {
  public HttpException() {
  }

  public HttpException(String paramString) {
    super(paramString);
  }

  public HttpException(String paramString, Throwable paramThrowable) {
    super(paramString, paramThrowable);
  }

  public HttpException(Throwable paramThrowable) {
    super(paramThrowable);
  }
}
