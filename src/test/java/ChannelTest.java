import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.Timer;

import org.junit.Test;

/**
 * UsedInput from the device selects the channel, and another channel chosen in the box reloads
 * every chart for it.
 */
public class ChannelTest {

    @Test
    public void usedInputSelectsTheChannelAndTheBoxReloadsEveryChart() throws Exception {
        DeviceRig rig = new DeviceRig("127.0.3.1");
        rig.registry.put("AppData/Utility/UsedInput", "3");
        final UsageMeterMain main = rig.start().loaded().main;
        final JComboBox box = (JComboBox) DeviceRig.get(main, "cboChannel");
        assertEquals("Channel 3", box.getSelectedItem());
        assertTrue(DeviceRig.holdsCounts(DeviceRig.get(main, "runHours"), 3, 1));
        assertEquals(" 30", ((JLabel) DeviceRig.get(main, "txtCurrentConsumption")).getText());

        // only what the channel change does sets the instantaneous tooltip from here on
        ((Timer) DeviceRig.get(main, "minuteTimer")).stop();
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                box.setSelectedItem("Channel 6");
            }
        });
        DeviceRig.waitFor("every chart for channel 6", new Callable<Boolean>() {

            public Boolean call() throws Exception {
                return !(Boolean) DeviceRig.get(main, "loadGraphs")
                        && DeviceRig.holdsCounts(DeviceRig.get(main, "runHours"), 6, 1)
                        && DeviceRig.holdsCounts(DeviceRig.get(main, "runWeeks"), 6, 2)
                        && DeviceRig.holdsCounts(DeviceRig.get(main, "runDays"), 6, 1)
                        && DeviceRig.holdsCounts(DeviceRig.get(main, "runYear"), 6, 1);
            }
        });
        // channel 6 is input 2 of the second module: 13104 of 65520 from 10 to 2010
        assertEquals("410.0 l", ((JLabel) DeviceRig.get(main, "txtInstantaneous")).getText());
        String tip = (String) DeviceRig.get(DeviceRig.get(main, "runMinutesChart"), "m_mouseOver");
        assertTrue(tip, tip.matches("<html>Min: [\\d.]+ l<br>Max: [\\d.]+ l</html>"));
    }
}
