/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Listeners;

import JniorProtocol.Registry.RegistryKey;

import java.util.EventObject;

/**
 * Registry values as they arrive.
 */
public interface RegistryListener {

    public void onRegistryKeyReceived(EventObject evt, RegistryKey regKey);

    public void onRegistryListReceived(EventObject evt, String parent, String[] nodes);
}
