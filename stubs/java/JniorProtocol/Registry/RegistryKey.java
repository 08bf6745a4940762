/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Registry;

import JniorProtocol.Listeners.RegistryListener;

import java.util.Vector;

/**
 * One registry key and its last known value.
 */
public class RegistryKey {

    private String m_key;
    private String m_default;
    private String m_value;
    private Vector<RegistryListener> m_listeners = new Vector<RegistryListener>();

    RegistryKey(String key, String defaultValue) {
        m_key = key;
        m_default = defaultValue;
        m_value = defaultValue;
    }

    public String getKey() {
        return m_key;
    }

    public String getValue() {
        return m_value;
    }

    public void addRegistryListener(RegistryListener listener) {
        m_listeners.add(listener);
    }

    void setValue(String value) {
        m_value = (value != null) ? value : m_default;
    }

    Vector<RegistryListener> getListeners() {
        return m_listeners;
    }
}
