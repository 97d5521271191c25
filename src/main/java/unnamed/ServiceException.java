/*
 * HttpException subtype that can be thrown with or without a message.
 */
package unnamed;

public class ServiceException extends HttpException{
    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }
}
