/*
 * Hands registry keys to UsageMeterMain through onRegistryKeyReceived, as if the device had sent
 * them. Each test checks what a key updates: the external module addresses, the current
 * consumption text, the used channel or the watchdog status colour. Each key is built from a fresh
 * session's registry. The watchdog timer is stopped, so its ticks are run by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import JniorProtocol.JniorSession;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Registry values from the device handled by the program.
 */
public class RegistryHandlingTest {

    private UsageMeterMain main;
    private Registry registry;

    @Before
    public void setUp() {
        main = new UsageMeterMain();
        registry = new JniorSession().getRegistryInstance();
    }

    @After
    public void resetUnits() {
        // m_unitsPerPulse is static and one test sets it to 2.5, so it is put back after every
        // test.
        Entry.m_unitsPerPulse = 1.0;
    }

    /**
     * A key as the device sends it, from a registry of its own so that it holds this value.
     */
    private void receive(String name, String value) {
        main.onRegistryKeyReceived(null, new JniorSession().getRegistryInstance().getRegKey(name, value));
    }

    private String[] externals() throws Exception {
        return (String[]) DeviceRig.get(main, "externalDeviceAddress");
    }

    @Test
    public void externalsGiveTheModuleForChannelsOneToFourAndFiveToEight() throws Exception {
        // One address fills only the first slot, for channels 1 to 4. The second slot stays null
        // until a second, comma-separated address arrives.
        receive("AppData/Utility/Externals", "9800000001B2C3FE");
        assertEquals("9800000001B2C3FE", externals()[0]);
        assertNull(externals()[1]);
        receive("AppData/Utility/Externals", "1100000001B2C3FE, 6700000004D5E6FE");
        assertEquals("1100000001B2C3FE", externals()[0]);
        assertEquals("6700000004D5E6FE", externals()[1]);
    }

    @Test
    public void currentConsumptionShowsTheChannelsValueTimesUnitsPerPulse() throws Exception {
        DeviceRig.set(main, "m_usedInput", 2);
        ((RegistryKey[]) DeviceRig.get(main, "m_unitLabelReg"))[1] = registry.getRegKey("Label", "m3");
        Entry.m_unitsPerPulse = 2.5;
        // Channel 2's value of 20 times 2.5 units per pulse gives 50, followed by the label.
        receive("AppData/Utility/$CurrentConsumption", "10, 20, 30");
        assertEquals(" 50 m3", ((JLabel) DeviceRig.get(main, "txtCurrentConsumption")).getText());
    }

    @Test
    public void usedInputSelectsTheChannel() throws Exception {
        // Consumption arrives first. After the switch to channel 3, its 30 must still be shown,
        // with no unit label set.
        receive("AppData/Utility/$CurrentConsumption", "10, 20, 30");
        receive("AppData/Utility/UsedInput", "3");
        assertEquals(3, DeviceRig.get(main, "m_usedInput"));
        assertEquals("Channel 3", ((JComboBox) DeviceRig.get(main, "cboChannel")).getSelectedItem());
        assertEquals(" 30", ((JLabel) DeviceRig.get(main, "txtCurrentConsumption")).getText());
    }

    @Test
    public void watchdogBlinksWhileItChangesAndTurnsRedWhenItStops() throws Exception {
        main.monitorWatchdog();
        Timer timer = (Timer) DeviceRig.get(main, "watchdogTimer");
        // Stopped, so only the ticks called below change the colour.
        timer.stop();
        ActionListener tick = timer.getActionListeners()[0];
        JLabel status = (JLabel) DeviceRig.get(main, "labelStatus");
        receive("AppData/Utility/$Watchdog", "1000");
        tick.actionPerformed(null);
        receive("AppData/Utility/$Watchdog", "3000");
        tick.actionPerformed(null);
        // Once the value has changed, successive ticks are expected to show red, green and then
        // white.
        assertEquals(Color.RED, status.getBackground());
        tick.actionPerformed(null);
        assertEquals(Color.GREEN, status.getBackground());
        tick.actionPerformed(null);
        assertEquals(Color.WHITE, status.getBackground());
        // A last watchdog time 121 seconds old makes the next tick red.
        DeviceRig.set(main, "lastWatchdogTime", System.currentTimeMillis() - 121000);
        tick.actionPerformed(null);
        assertEquals(Color.RED, status.getBackground());
    }
}
