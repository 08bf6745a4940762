/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Devices;

import JniorProtocol.JniorSession;

/**
 * An external module found on the device.
 */
public class Device {

    protected JniorSession m_session;
    protected String m_address;

    public Device(JniorSession session, String address) {
        m_session = session;
        m_address = address;
    }
}
