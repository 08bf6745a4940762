/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Exceptions;

/**
 * There is no connection to the device.
 */
public class NotYetConnectedException extends Exception {

    public NotYetConnectedException() {
    }

    public NotYetConnectedException(String message) {
        super(message);
    }
}
