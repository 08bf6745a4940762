/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Listeners;

import java.util.EventObject;

/**
 * The progress of a connection.
 */
public interface ConnectionListener {

    public void onConnectionAttempt(EventObject evt, boolean retry);

    public void onConnectionFailed(EventObject evt);

    public void onConnectionSuccess(EventObject evt, boolean reconnected);

    public void onConnectionLost(EventObject evt, boolean reconnect);

    public void onQueryForPortAttempt(EventObject evt);

    public void onQueryForPortSuccess(EventObject evt, int port);
}
