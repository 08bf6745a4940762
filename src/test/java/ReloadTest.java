import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * $ReloadGraph from the device: a new value reloads the hourly chart, a value on a new day every
 * chart, the same value nothing.
 */
public class ReloadTest {

    private static final String RELOAD = "AppData/Utility/$ReloadGraph";

    /**
     * Whether the chart holds channel 1's counts times factor; weekly slots are a day off the log.
     */
    private static boolean scaled(UsageMeterMain main, String name, int factor) throws Exception {
        return DeviceRig.holdsCounts(DeviceRig.get(main, name), factor, name.equals("runWeeks") ? 2 : 1);
    }

    private static void rewrite(DeviceRig rig, int factor) throws Exception {
        String[] names = {"hourly.csv", "weekly.csv"};
        int[] fields = {Calendar.HOUR_OF_DAY, Calendar.DAY_OF_WEEK};
        for (int i = 0; i < 2; i++) {
            StringBuilder text = new StringBuilder();
            for (String line : Files.readAllLines(new File(rig.folder, "www/logs/" + names[i]).toPath())) {
                text.append(DeviceRig.line(Long.parseLong(line.split(",")[0]), fields[i], factor));
            }
            rig.write("www/logs/" + names[i], text.toString());
        }
    }

    private static void waitForReload(final UsageMeterMain main, final String name, final int factor) throws Exception {
        DeviceRig.waitFor(name + " times " + factor, new Callable<Boolean>() {

            public Boolean call() throws Exception {
                return !(Boolean) DeviceRig.get(main, "loadGraphs") && scaled(main, name, factor);
            }
        });
    }

    @Test
    public void newValueReloadsHourlyNewDayReloadsAllSameValueNothing() throws Exception {
        DeviceRig rig = new DeviceRig("127.0.4.1").start().loaded();
        UsageMeterMain main = rig.main;

        // a value whose remainder by 86400 is 0, still on the same day as the device time
        long sameDay = rig.now / 86400 * 86400;
        rewrite(rig, 10);
        rig.device.set(RELOAD, String.valueOf(sameDay));
        waitForReload(main, "runHours", 10);
        Thread.sleep(1000);
        assertTrue("weekly not reloaded", scaled(main, "runWeeks", 1));

        rewrite(rig, 100);
        rig.device.set(RELOAD, String.valueOf(sameDay));
        Thread.sleep(2000);
        assertTrue("the same value reloads nothing", scaled(main, "runHours", 10));

        // a minute after the next midnight
        long newDay = (sameDay / DeviceRig.DAY + 1) * DeviceRig.DAY + 60000;
        rig.device.set(RELOAD, String.valueOf(newDay));
        waitForReload(main, "runWeeks", 100);
    }
}
