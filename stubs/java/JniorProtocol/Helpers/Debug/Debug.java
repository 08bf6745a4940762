/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Helpers.Debug;

import java.util.Date;

/**
 * A time-stamped debug line on the console.
 */
public class Debug {

    public static void log(String message) {
        System.out.println(new Date() + " DEBUG " + message);
    }
}
