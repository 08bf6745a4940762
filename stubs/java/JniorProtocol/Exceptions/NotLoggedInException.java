/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Exceptions;

/**
 * The session has not logged in.
 */
public class NotLoggedInException extends Exception {

    public NotLoggedInException() {
    }

    public NotLoggedInException(String message) {
        super(message);
    }
}
