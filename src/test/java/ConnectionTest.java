/*
 * Starts the desktop program before any device exists, so the first attempts fail, then starts the
 * device and checks the status lines of a retry. It then closes the device and starts a new one on
 * the same host and folder, to check that the lost connection is noticed and made again. The blur
 * must be shown while unconnected and hidden once logged in.
 */
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * The status lines while connecting: failed attempts are retried, a lost connection is made again.
 */
public class ConnectionTest {

    @Test
    public void failedAttemptsAreRetriedAndALostConnectionIsMadeAgain() throws Exception {
        final DeviceRig rig = new DeviceRig("127.0.6.1").startProgram();
        final UsageMeterMain main = rig.main;
        final JLabel status = (JLabel) DeviceRig.get(main.m_details, "lblStatus");
        DeviceRig.waitFor("a failed attempt", new Callable<Boolean>() {

            public Boolean call() {
                return status.getText().equals("Connection Failed.  5 retries remaining");
            }
        });
        assertTrue(main.m_blur.isVisible());
        // A Vector, because the test thread reads it while the listener adds to it from whichever
        // thread sets the label text.
        final List<String> seen = new Vector<String>();
        // The listener is added only after the first failure, so only the lines that follow it are
        // recorded.
        status.addPropertyChangeListener("text", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                seen.add((String) evt.getNewValue());
            }
        });
        rig.startDevice().loaded();
        assertTrue(seen.toString(), seen.contains("Retrying Connection"));
        assertTrue(seen.contains("Querying the JNIOR for the correct port"));
        assertTrue(seen.contains("JNIOR Protocol port is port " + rig.device.getProtocolPort()));

        seen.clear();
        rig.device.close();
        DeviceRig.waitFor("the lost connection", new Callable<Boolean>() {

            public Boolean call() {
                return seen.contains("Connection Lost.  Reconnecting.") && main.m_blur.isVisible();
            }
        });
        // The new device reads the registry.txt and logs that startDevice already wrote into the
        // same folder.
        rig.device = new DeviceStandIn(rig.host, rig.folder.getPath());
        rig.device.start();
        DeviceRig.waitFor("the connection made again", new Callable<Boolean>() {

            public Boolean call() {
                // Login level 255 matches the level in the anonymous.txt the rig writes.
                return seen.contains("JNIOR Protocol port is port " + rig.device.getProtocolPort())
                        && seen.contains("Login Success.  Login Level is 255") && !main.m_blur.isVisible();
            }
        });
    }
}
