/*
 * Hosts a UsageMeterMain panel in an applet: the constructor creates it and sets this applet as
 * its scriptManager, init adds it on the event thread, start configures codebase and host and
 * connects before building graphs, and stop closes it.
 */
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.net.URL;

import javax.swing.JApplet;

public class UsageMeterApplet extends JApplet {

    /**
     * This applet's own panel; destroy() clears it.
     */
    private UsageMeterMain panelMain = null;

    @Override
    public void init() {
        try {
            // Blocks until the panel is added; any failure is only printed.
            EventQueue.invokeAndWait(new Runnable() {

                public void run() {
                    initComponents();
                    getContentPane().add(panelMain, BorderLayout.CENTER);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public UsageMeterApplet() {
        panelMain = new UsageMeterMain();
        panelMain.scriptManager = this;

    }

    private void initComponents() {
    }

    @Override
    public void start() {
        System.out.println("APPLET STARTED");
        // A codeBase page parameter overrides the applet's own code base.
        String codeBase = this.getParameter("codeBase");
        if (codeBase == null) {
            codeBase = this.getCodeBase().toString();
        }
        System.out.println("CodeBase: " + codeBase);
        URL parentURL;
        String host;
        parentURL = this.getDocumentBase();
        // The host serving the page becomes the connection target.
        host = parentURL.getHost();
        panelMain.setCodebase(codeBase);
        panelMain.setConnection(host, 0);
        panelMain.startConnection();
        panelMain.initGraphs();
    }

    @Override
    public void stop() {
        System.out.println("APPLET STOPED");
        panelMain.close();
    }

    @Override
    public void destroy() {
        panelMain = null;
        System.out.println("APPLET DESTROYED");
    }
}
