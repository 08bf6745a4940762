/*
 * Stands in for the browser's Java plug-in, the applet container, which no browser here has. As
 * the plug-in does for a page on the device, it makes UsageMeterApplet with the page's folder
 * (http://HOST/) as document base and code base, puts it in a window, calls init() and start()
 * from its own thread (here the main thread), and stop() then destroy() when the window closes.
 *
 * Usage: java -cp target/usage-meter.jar AppletContainer HOST
 */

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;

public class AppletContainer implements AppletStub {

    private URL m_base;
    private boolean m_active = false;

    public AppletContainer(URL base) {
        m_base = base;
    }

    public static void main(String[] args) throws MalformedURLException {
        final AppletContainer container = new AppletContainer(new URL("http://" + args[0] + "/"));
        final UsageMeterApplet applet = new UsageMeterApplet();
        applet.setStub(container);

        JFrame frame = new JFrame(UsageMeterMain.APP_NAME);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(700, 625);
        frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                container.m_active = false;
                applet.stop();
                applet.destroy();
            }
        });
        frame.setVisible(true);

        applet.init();
        container.m_active = true;
        applet.start();
    }

    public boolean isActive() {
        return m_active;
    }

    public URL getDocumentBase() {
        return m_base;
    }

    public URL getCodeBase() {
        return m_base;
    }

    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
