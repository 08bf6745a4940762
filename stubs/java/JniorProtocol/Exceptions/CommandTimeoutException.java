/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Exceptions;

/**
 * The device gave no answer in time.
 */
public class CommandTimeoutException extends Exception {

    public CommandTimeoutException() {
    }

    public CommandTimeoutException(String message) {
        super(message);
    }
}
