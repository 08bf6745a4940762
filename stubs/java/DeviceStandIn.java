/*
 * Stands in for the JNIOR I/O device, which no machine here has. It is not a device: it serves,
 * from plain files in a data folder, what the program reads from one, on one address of this
 * machine:
 *   - HTTP on port 80: the files under www/ (logs/hourly.csv and the rest) and the answer to the
 *     session's port query;
 *   - port 8999: the instantaneous samples of samples.csv as binary packets, then it closes;
 *   - the protocol port of the device library replacement (JniorProtocol.Wire): the anonymous
 *     level (anonymous.txt), logins (users.txt), registry subscriptions (registry.txt), the
 *     external modules and their raw inputs (modules.txt, read again at every request).
 * It sets AppData/Utility/$Watchdog to the time every 2 seconds, and a line KEY=VALUE on its
 * standard input sets a registry key; both are pushed to the subscribers of the key.
 *
 * Usage: java -cp target/usage-meter.jar DeviceStandIn [address [data folder]]
 */

import JniorProtocol.Wire;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class DeviceStandIn {

    private static final int HTTP_PORT = 80;
    private static final int DUMP_PORT = 8999;
    private static final String WATCHDOG = "AppData/Utility/$Watchdog";
    private static final long WATCHDOG_RATE = 2000;

    private InetAddress m_address;
    private File m_folder;
    private Map<String, String> m_registry = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private Vector<Client> m_clients = new Vector<Client>();
    private ServerSocket m_protocolServer;
    private ServerSocket m_dumpServer;
    private HttpServer m_http;
    private Thread m_protocolThread;
    private Thread m_dumpThread;
    private volatile boolean m_running = false;

    public DeviceStandIn(String address, String folder) throws IOException {
        m_address = InetAddress.getByName(address);
        m_folder = new File(folder);
    }

    public static void main(String[] args) throws IOException {
        DeviceStandIn device = new DeviceStandIn(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? args[1] : "stubs/device");
        device.start();
        System.out.println("Device stand-in on " + device.m_address.getHostAddress() + ", protocol port "
                + device.getProtocolPort() + ". Type KEY=VALUE to set a registry key.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                device.set(line.substring(0, equals).trim(), line.substring(equals + 1));
            }
        }
    }

    public void start() throws IOException {
        for (String line : readLines("registry.txt")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                m_registry.put(line.substring(0, equals), line.substring(equals + 1));
            }
        }
        m_protocolServer = new ServerSocket(0, 50, m_address);
        m_dumpServer = new ServerSocket(DUMP_PORT, 50, m_address);
        m_http = HttpServer.create(new InetSocketAddress(m_address, HTTP_PORT), 0);
        m_http.createContext("/", new HttpHandler() {

            public void handle(HttpExchange exchange) throws IOException {
                serveHttp(exchange);
            }
        });
        m_http.start();
        m_running = true;

        m_protocolThread = new Thread(new Runnable() {

            public void run() {
                while (m_running) {
                    try {
                        Client client = new Client(m_protocolServer.accept());
                        m_clients.add(client);
                        new Thread(client, "Device Client").start();
                    } catch (IOException ex) {
                    }
                }
            }
        }, "Device Protocol");
        m_protocolThread.start();

        m_dumpThread = new Thread(new Runnable() {

            public void run() {
                while (m_running) {
                    try {
                        Socket socket = m_dumpServer.accept();
                        sendSamples(socket);
                        socket.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }, "Device Dump");
        m_dumpThread.start();

        new Thread(new Runnable() {

            public void run() {
                while (m_running) {
                    set(WATCHDOG, String.valueOf(System.currentTimeMillis()));
                    try {
                        Thread.sleep(WATCHDOG_RATE);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }, "Device Watchdog").start();
    }

    /**
     * Stops serving and drops every connection, as a device does when it reboots. It returns once
     * the threads that accept on its ports have left accept(), when the ports are free again.
     */
    public void close() throws IOException {
        m_running = false;
        m_http.stop(0);
        m_protocolServer.close();
        m_dumpServer.close();
        try {
            m_protocolThread.join();
            m_dumpThread.join();
        } catch (InterruptedException ex) {
        }
        for (Client client : new ArrayList<Client>(m_clients)) {
            client.m_socket.close();
        }
    }

    public int getProtocolPort() {
        return m_protocolServer.getLocalPort();
    }

    /**
     * Sets a registry key and pushes it to the clients that subscribed to it.
     */
    public void set(String key, String value) {
        m_registry.put(key, value);
        for (Client client : new ArrayList<Client>(m_clients)) {
            if (client.m_subscribed.contains(key)) {
                client.push(key);
            }
        }
    }

    private List<String> readLines(String name) throws IOException {
        List<String> lines = new ArrayList<String>();
        File file = new File(m_folder, name);
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().equals("") && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/" + Wire.PORT_PATH)) {
            body = String.valueOf(getProtocolPort()).getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(new File(m_folder, "www"), path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    /**
     * Each sample line, a time and eight raw counts, goes out as a 4-byte index and 26 bytes: two
     * zero bytes, the time in 8 bytes and the eight counts in 2 bytes each, all big-endian.
     */
    private void sendSamples(Socket socket) throws IOException {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        int index = 0;
        for (String line : readLines("samples.csv")) {
            String[] cols = line.split(",");
            out.writeInt(index++);
            out.writeShort(0);
            out.writeLong(Long.parseLong(cols[0].trim()));
            for (int i = 1; i <= 8; i++) {
                out.writeShort(Integer.parseInt(cols[i].trim()));
            }
        }
        out.flush();
    }

    /**
     * One connection on the protocol port.
     */
    private class Client implements Runnable {

        private Socket m_socket;
        private PrintWriter m_out;
        private Set<String> m_subscribed = Collections.synchronizedSet(new HashSet<String>());

        Client(Socket socket) throws IOException {
            m_socket = socket;
            m_out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    String[] fields = Wire.fields(line);
                    String[] answer = answer(fields);
                    String[] reply = new String[answer.length + 1];
                    reply[0] = fields[0];
                    System.arraycopy(answer, 0, reply, 1, answer.length);
                    send(reply);
                }
            } catch (Exception ex) {
            }
            m_clients.remove(this);
            try {
                m_socket.close();
            } catch (IOException ex) {
            }
        }

        private synchronized void send(String[] fields) {
            m_out.println(Wire.line(fields));
        }

        private synchronized void push(String key) {
            String value = m_registry.get(key);
            if (value == null) {
                send(new String[]{Wire.PUSH_ID, Wire.VALUE, key});
            } else {
                send(new String[]{Wire.PUSH_ID, Wire.VALUE, key, value});
            }
        }

        private String[] answer(String[] fields) throws IOException {
            String command = fields[1];
            if (command.equals(Wire.ANONYMOUS)) {
                return new String[]{Wire.OK, anonymousLevel()};
            } else if (command.equals(Wire.LOGIN)) {
                String anonymous = anonymousLevel();
                if (fields[2].equals("") && Integer.parseInt(anonymous) >= 0) {
                    return new String[]{Wire.OK, anonymous};
                }
                for (String line : readLines("users.txt")) {
                    String[] user = line.split(",");
                    if (user[0].trim().equals(fields[2]) && user[1].trim().equals(fields[3])) {
                        return new String[]{Wire.OK, user[2].trim()};
                    }
                }
                return new String[]{Wire.ERR, "Login failed"};
            } else if (command.equals(Wire.SUBSCRIBE)) {
                synchronized (this) {
                    for (int i = 2; i < fields.length; i++) {
                        m_subscribed.add(fields[i]);
                        push(fields[i]);
                    }
                }
                return new String[]{Wire.OK};
            } else if (command.equals(Wire.ENUMERATE)) {
                List<String> answer = new ArrayList<String>();
                answer.add(Wire.OK);
                for (String line : readLines("modules.txt")) {
                    String[] module = line.split(",");
                    answer.add(module[0].trim());
                    answer.add(module[1].trim());
                }
                return answer.toArray(new String[0]);
            } else if (command.equals(Wire.READ)) {
                for (String line : readLines("modules.txt")) {
                    String[] module = line.split(",");
                    if (module[0].trim().equals(fields[2])) {
                        return new String[]{Wire.OK, module[2].trim(), module[3].trim(), module[4].trim(), module[5].trim()};
                    }
                }
                return new String[]{Wire.ERR, "No module " + fields[2]};
            }
            return new String[]{Wire.ERR, "Unknown command " + command};
        }

        private String anonymousLevel() throws IOException {
            List<String> lines = readLines("anonymous.txt");
            return lines.isEmpty() ? "-1" : lines.get(0).trim();
        }
    }
}
