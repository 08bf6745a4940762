/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol;

/**
 * The replacement's own line protocol, defined here once and used by {@link JniorSession} and
 * by the device stand-in (stubs/java/DeviceStandIn.java).
 * <p>
 * Over HTTP, at the codebase: {@code GET PORT_PATH} answers the protocol port as a number.
 * <p>
 * On the protocol port every message is one line of fields separated by a tab:
 * <ul>
 * <li>request: {@code id COMMAND argument...}, with an id above 0 chosen by the session;</li>
 * <li>answer: {@code id OK field...} or {@code id ERR message};</li>
 * <li>push: {@code 0 VALUE key value}, a registry value, or {@code 0 VALUE key} when the device
 * has no such key.</li>
 * </ul>
 * Commands and their answers:
 * <ul>
 * <li>{@code ANONYMOUS}: {@code OK level}, the anonymous login level, -1 when it is off;</li>
 * <li>{@code LOGIN user password}: {@code OK level}, or {@code ERR};</li>
 * <li>{@code SUBSCRIBE key...}: a VALUE push for each key, then {@code OK}; each later change of
 * those keys is pushed too;</li>
 * <li>{@code ENUMERATE}: {@code OK address type address type...}, the external modules;</li>
 * <li>{@code READ address}: {@code OK in1 in2 in3 in4}, the module's raw inputs, or {@code ERR}.</li>
 * </ul>
 */
public class Wire {

    public static final String PORT_PATH = "protocolport";
    public static final String PUSH_ID = "0";
    public static final String OK = "OK";
    public static final String ERR = "ERR";
    public static final String VALUE = "VALUE";
    public static final String ANONYMOUS = "ANONYMOUS";
    public static final String LOGIN = "LOGIN";
    public static final String SUBSCRIBE = "SUBSCRIBE";
    public static final String ENUMERATE = "ENUMERATE";
    public static final String READ = "READ";
    private static final String SEPARATOR = "\t";

    public static String line(String[] fields) {
        return String.join(SEPARATOR, fields);
    }

    public static String[] fields(String line) {
        return line.split(SEPARATOR, -1);
    }
}
