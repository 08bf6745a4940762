/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Registry;

import JniorProtocol.Listeners.RegistryListener;

import java.util.Vector;

/**
 * Keys to subscribe to together, and who hears of their values.
 */
public class RegistryRequest {

    private Vector<RegistryKey> m_keys = new Vector<RegistryKey>();
    private Vector<RegistryListener> m_listeners = new Vector<RegistryListener>();

    public void addKey(RegistryKey key) {
        m_keys.add(key);
    }

    public void addRegistryListener(RegistryListener listener) {
        m_listeners.add(listener);
    }

    Vector<RegistryKey> getKeys() {
        return m_keys;
    }

    Vector<RegistryListener> getListeners() {
        return m_listeners;
    }
}
