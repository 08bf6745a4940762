package JniorProtocol.Exceptions;

/**
 * Stands in for the device maker's JNIOR client library, which is not to be had: the device gave no answer in time.
 */
public class CommandTimeoutException extends Exception {

    public CommandTimeoutException() {
    }

    public CommandTimeoutException(String message) {
        super(message);
    }
}
