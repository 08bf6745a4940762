/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol;

import JniorProtocol.Devices.Device;
import JniorProtocol.Devices.Externals.ExternalTypeFE;
import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Listeners.ConnectionListener;
import JniorProtocol.Listeners.EnumerationListener;
import JniorProtocol.Listeners.LoginListener;
import JniorProtocol.Properties.ConnectionProperties;
import JniorProtocol.Properties.LoginProperties;
import JniorProtocol.Registry.Registry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A session with the device over this replacement's line protocol ({@link Wire}). One thread reads
 * the socket and hands each answer to the thread waiting for it; registry and enumeration callbacks
 * run in order on one event thread of their own.
 */
public class JniorSession {

    private static final int TIMEOUT = 10000;
    private static final int RETRY_DELAY = 3000;

    private ConnectionProperties m_connectionProperties;
    private String m_codebase;
    private Vector<ConnectionListener> m_connectionListeners = new Vector<ConnectionListener>();
    private Vector<EnumerationListener> m_enumerationListeners = new Vector<EnumerationListener>();
    private Registry m_registry = new Registry(this);
    private Hashtable<Long, Device> m_devices = new Hashtable<Long, Device>();
    private Hashtable<String, String[][]> m_pending = new Hashtable<String, String[][]>();
    private LinkedBlockingQueue<Runnable> m_events = new LinkedBlockingQueue<Runnable>();
    private Socket m_socket = null;
    private PrintWriter m_out;
    private int m_nextId = 1;
    private boolean m_displayPackets = false;
    private boolean m_loggedIn = false;
    private boolean m_disconnected = false;

    public JniorSession() {
        Thread events = new Thread(new Runnable() {

            public void run() {
                while (true) {
                    try {
                        m_events.take().run();
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }, "JNIOR Events");
        events.setDaemon(true);
        events.start();
    }

    public void setConnectionProperties(ConnectionProperties connectionProperties) {
        m_connectionProperties = connectionProperties;
    }

    public ConnectionProperties getConnectionProperties() {
        return m_connectionProperties;
    }

    public void addConnectionListener(ConnectionListener listener) {
        m_connectionListeners.add(listener);
    }

    public void addEnumerationListener(EnumerationListener listener) {
        m_enumerationListeners.add(listener);
    }

    public void setCodebase(String codebase) {
        m_codebase = codebase;
    }

    public Registry getRegistryInstance() {
        return m_registry;
    }

    public Hashtable getDevices() {
        return m_devices;
    }

    /**
     * 0: this side opened the connection.
     */
    public int getDirection() {
        return 0;
    }

    public void setDisplayPackets(boolean displayPackets) {
        m_displayPackets = displayPackets;
    }

    public void setUnsolicitedMessages(boolean unsolicited) {
        // The device stand-in sends nothing unasked but the changes of subscribed keys.
    }

    /**
     * Connects in the caller's thread, retrying while retries are left.
     */
    public void connect() {
        connect(false);
    }

    private void connect(boolean reconnected) {
        EventObject evt = new EventObject(this);
        ConnectionProperties cp = m_connectionProperties;
        cp.resetRetries();
        boolean retry = false;
        while (!m_disconnected) {
            for (ConnectionListener listener : m_connectionListeners) {
                listener.onConnectionAttempt(evt, retry);
            }
            try {
                int port = cp.getPort();
                if (port == 0) {
                    for (ConnectionListener listener : m_connectionListeners) {
                        listener.onQueryForPortAttempt(evt);
                    }
                    port = queryPort();
                    for (ConnectionListener listener : m_connectionListeners) {
                        listener.onQueryForPortSuccess(evt, port);
                    }
                }
                open(cp.getHost(), port);
            } catch (Exception ex) {
                for (ConnectionListener listener : m_connectionListeners) {
                    listener.onConnectionFailed(evt);
                }
                if (cp.getRetriesLeft() == 0) {
                    return;
                }
                cp.useRetry();
                retry = true;
                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException ie) {
                }
                continue;
            }
            for (ConnectionListener listener : m_connectionListeners) {
                listener.onConnectionSuccess(evt, reconnected);
            }
            return;
        }
    }

    private int queryPort() throws IOException {
        String codebase = (m_codebase != null) ? m_codebase : "http://" + m_connectionProperties.getHost() + "/";
        URLConnection conn = new URL(codebase + Wire.PORT_PATH).openConnection();
        conn.setUseCaches(false);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
        try {
            return Integer.parseInt(in.readLine().trim());
        } finally {
            in.close();
        }
    }

    private void open(String host, int port) throws IOException {
        final Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), TIMEOUT);
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        synchronized (this) {
            m_out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            m_socket = socket;
        }
        Thread reader = new Thread(new Runnable() {

            public void run() {
                read(socket, in);
            }
        }, "JNIOR Reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket socket, BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (m_displayPackets) {
                    System.out.println("<< " + line);
                }
                String[] fields = Wire.fields(line);
                if (fields[0].equals(Wire.PUSH_ID)) {
                    if (fields[1].equals(Wire.VALUE)) {
                        m_registry.received(fields[2], (fields.length > 3) ? fields[3] : null);
                    }
                } else {
                    String[][] slot = m_pending.remove(fields[0]);
                    if (slot != null) {
                        synchronized (slot) {
                            slot[0] = fields;
                            slot.notifyAll();
                        }
                    }
                }
            }
        } catch (IOException ex) {
        }
        synchronized (this) {
            if (m_socket == socket) {
                m_socket = null;
                m_loggedIn = false;
            }
        }
        wakePending();
        if (!m_disconnected) {
            EventObject evt = new EventObject(this);
            for (ConnectionListener listener : m_connectionListeners) {
                listener.onConnectionLost(evt, true);
            }
            connect(true);
        }
    }

    private void wakePending() {
        for (String[][] slot : m_pending.values()) {
            synchronized (slot) {
                slot.notifyAll();
            }
        }
    }

    /**
     * Sends a request and returns the slot that its answer will fill.
     */
    private synchronized String[][] send(String[] fields) throws NotYetConnectedException {
        if (m_socket == null) {
            throw new NotYetConnectedException();
        }
        String id = String.valueOf(m_nextId++);
        String[][] slot = new String[1][];
        m_pending.put(id, slot);
        String line = Wire.line(new String[]{id, Wire.line(fields)});
        if (m_displayPackets) {
            System.out.println(">> " + line);
        }
        m_out.println(line);
        return slot;
    }

    /**
     * Sends a request and waits for its answer: the answer's fields, the id first.
     */
    public String[] request(String... fields) throws CommandTimeoutException, NotYetConnectedException {
        String[][] slot = send(fields);
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized (slot) {
            while (slot[0] == null && m_socket != null && System.currentTimeMillis() < end) {
                try {
                    slot.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        if (slot[0] == null) {
            throw new CommandTimeoutException("No answer to " + fields[0]);
        }
        return slot[0];
    }

    /**
     * Sends a request without waiting for its answer.
     */
    public void post(String... fields) throws NotYetConnectedException {
        send(fields);
    }

    /**
     * Runs a callback on the event thread, after those queued before it.
     */
    public void dispatch(Runnable callback) {
        m_events.add(callback);
    }

    public void disconnect() throws IOException {
        Socket socket;
        synchronized (this) {
            if (m_disconnected) {
                return;
            }
            m_disconnected = true;
            socket = m_socket;
            m_socket = null;
        }
        wakePending();
        try {
            if (socket != null) {
                socket.close();
            }
        } finally {
            EventObject evt = new EventObject(this);
            for (ConnectionListener listener : m_connectionListeners) {
                listener.onConnectionLost(evt, false);
            }
        }
    }

    public int getAnonymousStatus() throws CommandTimeoutException, NotYetConnectedException {
        return Integer.parseInt(request(Wire.ANONYMOUS)[2]);
    }

    /**
     * Calls the listener in this thread: onLoginSent, then onLoginSuccess with the granted level
     * or onLoginFailed.
     */
    public void login(LoginProperties loginProperties, LoginListener listener) throws NotYetConnectedException {
        EventObject evt = new EventObject(this);
        listener.onLoginSent(evt, loginProperties);
        String[] answer = null;
        try {
            answer = request(Wire.LOGIN, loginProperties.getUsername(), loginProperties.getPassword());
        } catch (CommandTimeoutException ex) {
            ex.printStackTrace();
        }
        if (answer != null && answer[1].equals(Wire.OK)) {
            loginProperties.setLoginLevel(Integer.parseInt(answer[2]));
            m_loggedIn = true;
            listener.onLoginSuccess(evt, loginProperties);
        } else {
            listener.onLoginFailed(evt, loginProperties);
        }
    }

    /**
     * Asks the device for its external modules, trying up to attempts times.
     */
    public Device[] enumerate(int attempts) throws CommandTimeoutException, NotYetConnectedException, NotLoggedInException {
        if (!m_loggedIn) {
            throw new NotLoggedInException();
        }
        String[] answer = null;
        for (int i = 1; answer == null; i++) {
            try {
                answer = request(Wire.ENUMERATE);
            } catch (CommandTimeoutException ex) {
                if (i >= attempts) {
                    throw ex;
                }
            }
        }
        final Device[] devices = new Device[(answer.length - 2) / 2];
        m_devices.clear();
        for (int i = 0; i < devices.length; i++) {
            String address = answer[2 + 2 * i];
            if (answer[3 + 2 * i].equals("FE")) {
                devices[i] = new ExternalTypeFE(this, address);
            } else {
                devices[i] = new Device(this, address);
            }
            // the key is the address as a number: the first 8 hex digits above the rest
            long key = (Long.parseLong(address.substring(0, 8), 16) << 32) + Long.parseLong(address.substring(8), 16);
            m_devices.put(Long.valueOf(key), devices[i]);
        }
        final EventObject evt = new EventObject(this);
        dispatch(new Runnable() {

            public void run() {
                for (EnumerationListener listener : m_enumerationListeners) {
                    listener.enumerationReceived(evt, devices);
                }
            }
        });
        return devices;
    }
}
