/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Properties;

/**
 * Where to connect, and how many failed attempts may still be retried. Port 0 asks the device for
 * its port.
 */
public class ConnectionProperties {

    private static final int RETRIES = 5;

    private String m_host;
    private int m_port;
    private int m_retriesLeft = RETRIES;

    public ConnectionProperties(String host, int port) {
        m_host = host;
        m_port = port;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }

    public int getRetriesLeft() {
        return m_retriesLeft;
    }

    public void useRetry() {
        m_retriesLeft--;
    }

    public void resetRetries() {
        m_retriesLeft = RETRIES;
    }
}
