/*
 * Opens a TCP socket, writes one command string as soon as it connects, and hands out the raw
 * input stream for reading the reply; close releases the socket.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class DumpConnection {

    private Socket m_socket = null;
    private InputStream m_in;
    private DataOutputStream m_out;

    /**
     * Connects and sends the command at once; on failure the error is only printed, so in() may
     * return null and isConnected() gives false.
     */
    public DumpConnection(String ip, int port, String command) {

        try {
            m_socket = new Socket(ip, port);
            // Each read on the input stream waits at most 50 seconds before timing out.
            m_socket.setSoTimeout(50000);
            m_in = m_socket.getInputStream();
            m_out = new DataOutputStream(m_socket.getOutputStream());
            // getBytes uses the platform default charset to encode the command.
            m_out.write(command.getBytes());
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public InputStream in() {
        return m_in;
    }

    public boolean isConnected() {
        // False when the socket was never created.
        return m_socket != null && m_socket.isConnected();
    }

    public void close() {
        try {
            if (m_socket != null) {
                m_socket.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
