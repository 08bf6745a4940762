/*
 * Checks doAinScale and updateInstantaneousChart on a bare UsageMeterMain with no device. module
 * puts IinMin and IinMax keys in place, and scale sets the used channel and scales one raw value.
 * chartFor redraws the instantaneous chart for channel 1 and reads back its maximum, step and
 * minimum.
 */
import static org.junit.Assert.assertEquals;

import JniorProtocol.Registry.Registry;

import Plot.Graph;

import org.junit.Before;
import org.junit.Test;

/**
 * Raw analog inputs scaled by the module's IinMin and IinMax for the channel, and the
 * instantaneous chart's range and step.
 */
public class IinScalingTest {

    private UsageMeterMain main;
    private Registry registry;

    @Before
    public void setUp() throws Exception {
        main = new UsageMeterMain();
        registry = new JniorProtocol.JniorSession().getRegistryInstance();
    }

    private void module(String min, String max) throws Exception {
        // The value is appended to the key name, so each call names a different key that holds
        // exactly the given list.
        DeviceRig.set(main, "m_analogMinReg", registry.getRegKey("OneWire/A/IinMin" + min, min));
        DeviceRig.set(main, "m_analogMaxReg", registry.getRegKey("OneWire/A/IinMax" + max, max));
    }

    private double scale(int channel, long raw) throws Exception {
        DeviceRig.set(main, "m_usedInput", channel);
        return (Double) DeviceRig.call(main, "doAinScale", raw);
    }

    @Test
    public void channelsOneToFourAndFiveToEightUseTheFourEntries() throws Exception {
        // Channel 2 takes 20 and 220, and 32760 is half of 65520, so 20 + 0.5 × 200 = 120. Channel
        // 6 must pick the same second entry.
        module("10, 20, 30, 40", "110, 220, 330, 440");
        assertEquals(120, scale(2, 32760), 1e-9);
        assertEquals(120, scale(6, 32760), 1e-9);
        // only the lower 16 bits count
        assertEquals(10, scale(1, 65536), 1e-9);
    }

    @Test
    public void beforeIinMinAndIinMaxArriveTheRangeIsTheRawRange() throws Exception {
        // With neither key set, the expected result is 65520 / 65520 × 65535, the full 0 to 65535
        // raw range.
        assertEquals(65535, scale(1, 65520), 1e-9);
    }

    private int[] chartFor(String max) throws Exception {
        module("0, 5", max);
        DeviceRig.set(main, "m_usedInput", 1);
        DeviceRig.call(main, "updateInstantaneousChart");
        Graph chart = (Graph) DeviceRig.get(main, "runMinutesChart");
        return new int[]{chart.Max(), (Integer) DeviceRig.get(chart, "maxScale"), (Integer) DeviceRig.get(chart, "chartMin")};
    }

    @Test
    public void instantaneousChartTakesItsMaximumAndStepFromIinMax() throws Exception {
        // Channel 1 reads the first IinMax entry, so 3000.7 gives a maximum of 3000 with a step of
        // 250. An empty IinMax gives 100 with a step of 10, and the minimum is 0 in all four
        // cases.
        assertEquals("[3000, 250, 0]", java.util.Arrays.toString(chartFor("3000.7, 5")));
        assertEquals("[60000, 5000, 0]", java.util.Arrays.toString(chartFor("60000")));
        assertEquals("[24, 1, 0]", java.util.Arrays.toString(chartFor("24")));
        assertEquals("[100, 10, 0]", java.util.Arrays.toString(chartFor("")));
    }
}
