/*
 * Runs the applet through AppletContainer against a DeviceStandIn on its own address, then closes
 * the hosting window and checks the applet's whole life. After the close, the session is marked
 * disconnected and the closed applet's panel is let go. A second applet made in the same runtime
 * keeps its own panel, and the device drops its client.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The applet in its container: init puts the panel in, start connects to the page's host, stop
 * disconnects and destroy lets go of the panel.
 */
public class AppletTest {

    @Test
    public void appletConnectsToThePagesHostAndDisconnectsWhenItsWindowCloses() throws Exception {
        final DeviceRig rig = new DeviceRig("127.0.7.1").startDevice();
        AppletContainer.main(new String[]{"127.0.7.1"});
        Frame frame = null;
        for (Frame f : Frame.getFrames()) {
            if (f.getTitle().equals(UsageMeterMain.APP_NAME)) {
                frame = f;
            }
        }
        // The container was started by its main, which hands back nothing, so the applet's panel
        // is found by searching the frame's component tree.
        rig.main = DeviceRig.find(frame, UsageMeterMain.class, null);
        rig.loaded();
        assertEquals("http://127.0.7.1/", DeviceRig.get(rig.main, "m_codebase"));
        assertEquals("127.0.7.1", rig.main.m_session.getConnectionProperties().getHost());
        assertEquals(24, ((Vector) DeviceRig.get(rig.main, "runHours")).size());

        // a second applet in the same runtime keeps a panel of its own
        final UsageMeterApplet[] second = new UsageMeterApplet[1];
        final Frame window = frame;
        // invokeAndWait returns only after the close event has been handled on the event thread,
        // so the assertions below see the state the window-closing code left.
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                second[0] = new UsageMeterApplet();
                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            }
        });
        assertTrue((Boolean) DeviceRig.get(rig.main.m_session, "m_disconnected"));
        assertNull(DeviceRig.get(DeviceRig.find(frame, UsageMeterApplet.class, null), "panelMain"));
        assertNotNull(DeviceRig.get(second[0], "panelMain"));
        // Unlike the flags above, the device's client list is polled, since the device may see the
        // disconnect only some time after the close.
        DeviceRig.waitFor("the device to see the disconnect", new Callable<Boolean>() {

            public Boolean call() throws Exception {
                return ((Vector) DeviceRig.get(rig.device, "m_clients")).isEmpty();
            }
        });
    }
}
