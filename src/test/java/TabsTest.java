/*
 * Runs the program's tab window against one or two DeviceRig devices and works its tab menu,
 * Escape and window closing with synthetic events. menu right-presses the tab strip, waits until a
 * showing window holds a button with the item's text, and clicks it later on the event thread.
 * Each step is checked through the tab count, the tab components and each session's disconnected
 * flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;

import org.junit.Test;

/**
 * The tab menu opens a tab for a new host only, closes a tab, Escape cancels a tab and closing the
 * window disconnects.
 */
public class TabsTest {

    private static void menu(final JTabbedPane tabs, final String item) throws Exception {
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                // A press at (20, 5) with button 3, flagged as a popup trigger.
                tabs.dispatchEvent(new MouseEvent(tabs, MouseEvent.MOUSE_PRESSED, 0, 0, 20, 5, 1, true, MouseEvent.BUTTON3));
            }
        });
        // A one-element array carries the found button out of the inner class.
        final AbstractButton[] button = new AbstractButton[1];
        DeviceRig.waitFor("the menu item " + item, new Callable<Boolean>() {

            public Boolean call() {
                // The item is looked for in every showing window until one holds it.
                for (Window w : Window.getWindows()) {
                    if (button[0] == null && w.isShowing()) {
                        button[0] = DeviceRig.button(w, item);
                    }
                }
                return button[0] != null;
            }
        });
        // New Tab waits for its question, so the click must not hold this thread
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                button[0].doClick();
            }
        });
    }

    private static boolean disconnected(UsageMeterMain main) throws Exception {
        return (Boolean) DeviceRig.get(main.m_session, "m_disconnected");
    }

    @Test
    public void newTabCloseTabAndEscape() throws Exception {
        DeviceRig rig = new DeviceRig("127.0.8.1").start().loaded();
        // The second device is started so that the New Tab below has a host to connect to.
        DeviceRig second = new DeviceRig("127.0.8.2").startDevice();
        final JTabbedPane tabs = rig.tabs;

        menu(tabs, "New Tab");
        // This host is already shown; the count of 2 awaited below means no tab was added for it.
        DeviceRig.answer("IP Address", "127.0.8.1");
        menu(tabs, "New Tab");
        DeviceRig.answer("IP Address", "127.0.8.2");
        DeviceRig.waitFor("the second tab", new Callable<Boolean>() {

            public Boolean call() {
                return tabs.getTabCount() == 2;
            }
        });
        assertEquals("127.0.8.2", tabs.getTitleAt(1));
        // The new tab's component is the program for the second device, handed to its rig so that
        // loaded can wait on it.
        second.main = (UsageMeterMain) tabs.getComponentAt(1);
        second.loaded();

        // Close Tab closes the selected tab, the first
        menu(tabs, "Close Tab");
        DeviceRig.waitFor("one tab", new Callable<Boolean>() {

            public Boolean call() {
                return tabs.getTabCount() == 1;
            }
        });
        // Closing the tab disconnected its session.
        assertTrue(disconnected(rig.main));
        assertTrue(tabs.getComponentAt(0) == second.main);

        // Escape cancels the tab opened last
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                tabs.dispatchEvent(new KeyEvent(tabs, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            }
        });
        assertTrue(disconnected(second.main));
        // Escape disconnects the remaining tab's session and leaves no tabs.
        assertEquals(0, tabs.getTabCount());
    }

    @Test
    public void closingTheWindowDisconnects() throws Exception {
        final DeviceRig rig = new DeviceRig("127.0.8.3").start().loaded();
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                rig.frame.dispatchEvent(new WindowEvent(rig.frame, WindowEvent.WINDOW_CLOSING));
            }
        });
        assertTrue(disconnected(rig.main));
        // Closing the window also disposes of the frame.
        assertTrue(!rig.frame.isDisplayable());
    }
}
