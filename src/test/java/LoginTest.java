/*
 * Drives the login flow of a started DeviceRig through its dialogs. answerLogin fills the user
 * name and password of the dialog showing User Name: and presses a button on the event thread.
 * cancelThenClickToLogin cancels, waits for the two status lines and clicks the lower one to be
 * asked again. The test walks through a cancel, a wrong password, a non-administrator and a second
 * cancel, then logs in as administrator and checks that the charts load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import JniorProtocol.Helpers.Effects.DetailView;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * With anonymous login off the login dialog asks, and every way but an administrator's login
 * leads back to it.
 */
public class LoginTest {

    private static void answerLogin(final String user, final String password, final String button) throws Exception {
        final JDialog dialog = DeviceRig.dialog("User Name:");
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                DeviceRig.find(dialog, JTextField.class, null).setText(user);
                DeviceRig.find(dialog, JPasswordField.class, null).setText(password);
                DeviceRig.button(dialog, button).doClick();
            }
        });
    }

    private static void cancelThenClickToLogin(final DetailView details) throws Exception {
        answerLogin("", "", "Cancel");
        DeviceRig.waitFor("the cancel lines", new Callable<Boolean>() {

            public Boolean call() throws Exception {
                return ((JLabel) DeviceRig.get(details, "lblStatus")).getText().equals("Login Canceled by User")
                        && details.lblSubStatus.getText().equals("Click here to Login");
            }
        });
        // Posted without waiting, so this thread is free to answer the dialog that the click
        // brings up next.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                details.lblSubStatus.dispatchEvent(new MouseEvent(details.lblSubStatus, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            }
        });
    }

    @Test
    public void cancelFailedAndLevelUnder128LeadBackToTheDialog() throws Exception {
        DeviceRig rig = new DeviceRig("127.0.5.1");
        // Written before start; with this content the program asks for a login rather than logging
        // in anonymously.
        rig.write("anonymous.txt", "-1\n");
        final UsageMeterMain main = rig.start().main;
        final DetailView details = main.m_details;

        cancelThenClickToLogin(details);
        answerLogin("admin", "wrong", "OK");
        // A login that succeeds below administrator level brings up the Must be Administrator
        // message, which must be dismissed before the dialog is asked for again.
        answerLogin("guest", "guest", "OK");
        final JDialog message = DeviceRig.dialog("Must be Administrator");
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                DeviceRig.button(message, "OK").doClick();
            }
        });
        // a level under 128 goes no further: canceling the dialog leaves the charts unloaded
        cancelThenClickToLogin(details);
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                // The blur layer is still shown, so nothing was loaded behind the canceled dialog.
                assertTrue(main.m_blur.isVisible());
            }
        });
        answerLogin("admin", "secret", "OK");
        rig.loaded();
        // Only after the administrator login does the hourly series fill, with one entry per hour.
        assertEquals(24, ((java.util.Vector) DeviceRig.get(main, "runHours")).size());
        assertTrue(!main.m_blur.isVisible());
    }
}
