/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Helpers;

/**
 * Reads a registry flag, which the device may write as true, yes, on or 1.
 */
public class Boolean2 {

    public static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        value = value.trim();
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on") || value.equals("1");
    }
}
