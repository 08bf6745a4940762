package JniorProtocol.Listeners;

import JniorProtocol.Registry.RegistryKey;

import java.util.EventObject;

/**
 * Stands in for the device maker's JNIOR client library, which is not to be had: registry values as they arrive.
 */
public interface RegistryListener {

    public void onRegistryKeyReceived(EventObject evt, RegistryKey regKey);

    public void onRegistryListReceived(EventObject evt, String parent, String[] nodes);
}
