/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Listeners;

import JniorProtocol.Devices.Device;

import java.util.EventObject;

/**
 * The external modules found by an enumeration.
 */
public interface EnumerationListener {

    public void enumerationReceived(EventObject evt, Device[] devices);
}
