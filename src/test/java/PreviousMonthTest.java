/*
 * Starts a DeviceRig whose device clock reads noon on the 1st of the current month. A log of the
 * previous month is written under that month's name. The test checks that the daily chart loads
 * from that log and is titled with that month.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Plot.Graph;
import Plot.PlotData;
import Plot.PlotSeries;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

/**
 * On the 1st the monthly chart shows the previous month.
 */
public class PreviousMonthTest {

    @Test
    public void onTheFirstTheMonthlyChartReadsThePreviousMonthsFile() throws Exception {
        DeviceRig rig = new DeviceRig("127.0.9.1");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(rig.now);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 12);
        long first = cal.getTimeInMillis();
        rig.registry.put("AppData/Utility/$CurrentTime", String.valueOf(first));
        StringBuilder month = new StringBuilder();
        // Each of days 1 to 28 before the 1st falls in the previous month, which has at least 28
        // days.
        for (int day = 1; day <= 28; day++) {
            month.append(DeviceRig.line(first - day * DeviceRig.DAY, Calendar.DAY_OF_MONTH, 7));
        }
        cal.add(Calendar.MONTH, -1);
        rig.write("www/logs/" + DeviceRig.MONTHS[cal.get(Calendar.MONTH)] + ".csv", month.toString());
        UsageMeterMain main = rig.start().loaded().main;

        PlotSeries run = (PlotSeries) DeviceRig.get(main, "runDays");
        assertTrue(run.size() >= 28);
        for (Object o : run) {
            PlotData pd = (PlotData) o;
            // Each point's value must be 7 times one more than its time.
            assertEquals(7 * (pd.getTime() + 1), pd.getDouble(), 0);
        }
        // The chart's second variable must be the previous month's name and year.
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(cal.getTime()), ((Graph) DeviceRig.get(main, "dailyChart")).getVars()[1]);
    }
}
