/*
 * Stand-in for the platform's base exception: unchecked; an error code's message becomes the
 * exception's message.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.message(), cause);
    }
}
