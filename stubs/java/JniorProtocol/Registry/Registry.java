/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Registry;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.JniorSession;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Wire;

import java.util.EventObject;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * The device's registry as this side sees it, one key object per name.
 */
public class Registry {

    private JniorSession m_session;
    private Hashtable<String, RegistryKey> m_keys = new Hashtable<String, RegistryKey>();
    private Vector<RegistryRequest> m_requests = new Vector<RegistryRequest>();

    public Registry(JniorSession session) {
        m_session = session;
    }

    public RegistryKey getRegKey(String key) {
        return getRegKey(key, "");
    }

    /**
     * The default is the value while the device has given none.
     */
    public synchronized RegistryKey getRegKey(String key, String defaultValue) {
        RegistryKey regKey = m_keys.get(key);
        if (regKey == null) {
            regKey = new RegistryKey(key, defaultValue);
            m_keys.put(key, regKey);
        }
        return regKey;
    }

    public void subscribeRegistry(RegistryKey key) throws CommandTimeoutException, NotYetConnectedException {
        RegistryRequest request = new RegistryRequest();
        request.addKey(key);
        subscribeRegistry(request);
    }

    public void subscribeRegistry(RegistryRequest request) throws CommandTimeoutException, NotYetConnectedException {
        subscribeRegistry(request, true);
    }

    /**
     * Asks the device for the current value of each key and for every later change; with wait
     * false it returns without waiting for the device's answer.
     */
    public void subscribeRegistry(RegistryRequest request, boolean wait) throws CommandTimeoutException, NotYetConnectedException {
        m_requests.add(request);
        Vector<RegistryKey> keys = request.getKeys();
        String[] fields = new String[keys.size() + 1];
        fields[0] = Wire.SUBSCRIBE;
        for (int i = 0; i < keys.size(); i++) {
            fields[i + 1] = keys.get(i).getKey();
        }
        if (wait) {
            m_session.request(fields);
        } else {
            m_session.post(fields);
        }
    }

    /**
     * Stores a value from the device, null when it has none, and hands the key to the listeners of
     * the key and of every request that holds it.
     */
    public void received(String key, String value) {
        final RegistryKey regKey = getRegKey(key);
        regKey.setValue(value);
        final LinkedHashSet<RegistryListener> listeners = new LinkedHashSet<RegistryListener>();
        for (RegistryRequest request : new Vector<RegistryRequest>(m_requests)) {
            if (request.getKeys().contains(regKey)) {
                listeners.addAll(request.getListeners());
            }
        }
        listeners.addAll(regKey.getListeners());
        final EventObject evt = new EventObject(m_session);
        m_session.dispatch(new Runnable() {

            public void run() {
                for (RegistryListener listener : listeners) {
                    try {
                        listener.onRegistryKeyReceived(evt, regKey);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }
}
