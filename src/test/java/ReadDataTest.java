/*
 * Calls fillSeries directly on a UsageMeterMain with no device, feeding it CSV log text or binary
 * sample packets together with a chart period, and checks which entries reach the series. setUp
 * pins the shared device date at a Wednesday 14:30, and every window below is measured back from
 * it. Also checks getBeginning and getEnding, the first and last slots shown by a chart of a given
 * period and slot count. A last check covers a DumpConnection to an unreachable address.
 */
import static org.junit.Assert.assertEquals;

import JniorProtocol.JniorSession;

import Plot.PlotData;
import Plot.PlotSeries;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

/**
 * Log files and sample packets read into a chart's series: the windows kept, the chart's first and
 * last slot, the week shift.
 */
public class ReadDataTest {

    private UsageMeterMain main;
    private long deviceTime;

    @Before
    public void setUp() throws Exception {
        main = new UsageMeterMain();
        DeviceRig.set(main, "m_codebase", "http://127.0.0.1/");
        DeviceRig.set(main, "m_usedInput", 1);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2026, Calendar.JUNE, 17, 14, 30); // a Wednesday
        deviceTime = cal.getTimeInMillis();
        // currentJniorDate is static, so it is set here and every test reads this time.
        UsageMeterMain.currentJniorDate.setTimeInMillis(deviceTime);
    }

    private PlotSeries read(int period, String text) throws Exception {
        PlotSeries run = new PlotSeries();
        // The second argument is null, and 24 is the slot count passed for every period.
        DeviceRig.call(main, "fillSeries", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), null, run, period, 24);
        return run;
    }

    /**
     * The times of the lines that were kept.
     */
    private long[] kept(int period, long... times) throws Exception {
        StringBuilder text = new StringBuilder();
        for (long time : times) {
            text.append(DeviceRig.line(time, Calendar.MINUTE));
        }
        PlotSeries run = read(period, text.toString());
        long[] result = new long[run.size()];
        for (int i = 0; i < result.length; i++) {
            // Reads the time held by each kept point's Entry, as its log line gave it.
            result[i] = ((Entry) DeviceRig.get(run.get(i), "entry")).time;
        }
        return result;
    }

    private void assertKept(long[] expected, long[] actual) {
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
    }

    @Test
    public void eachChartKeepsItsWindowBeforeTheDeviceTime() throws Exception {
        long hour = DeviceRig.HOUR;
        long day = DeviceRig.DAY;
        // A line exactly 25 hours before the device time is dropped and one a millisecond later is
        // kept, so the hourly window is open at that end.
        assertKept(new long[]{deviceTime - 25 * hour + 1}, kept(Calendar.HOUR_OF_DAY, deviceTime - 25 * hour, deviceTime - 25 * hour + 1));
        // The midnight that starts the device day, 14 hours 30 minutes back.
        long midnight = deviceTime - 14 * hour - 30 * 60000;
        // The weekly window ends exactly seven days before that midnight, and that instant itself
        // is excluded.
        assertKept(new long[]{midnight - 7 * day + 1}, kept(Calendar.DAY_OF_WEEK, midnight - 7 * day, midnight - 7 * day + 1));
        // The monthly bound is 31 days and one hour before the device time.
        assertKept(new long[]{deviceTime - 31 * day - hour + 1}, kept(Calendar.DAY_OF_MONTH, deviceTime - 31 * day - hour, deviceTime - 31 * day - hour + 1));
        DeviceRig.set(main, "m_firstDayOfWeek", new JniorSession().getRegistryInstance().getRegKey("AppData/Utility/FirstDayOfWeek", "Sun"));
        // Read with FirstDayOfWeek Sun, the yearly bound is 371 days, or 53 weeks, back.
        assertKept(new long[]{deviceTime - 371 * day + 1}, kept(Calendar.WEEK_OF_YEAR, deviceTime - 371 * day, deviceTime - 371 * day + 1));
    }

    @Test
    public void linesThatDoNotParseAreSkippedAndAnEmptyLineEnds() throws Exception {
        long time = deviceTime - DeviceRig.HOUR;
        // In order: a line that does not parse, a good line, a line holding the time and two more
        // numbers, a good line, an empty line and a good line. The expected count of 2 means the
        // first and third lines are skipped and reading stops at the empty line.
        String text = "not,a,line\n" + DeviceRig.line(time, Calendar.MINUTE) + time + ",1,2\n"
                + DeviceRig.line(time + 1, Calendar.MINUTE) + "\n" + DeviceRig.line(time + 2, Calendar.MINUTE);
        assertEquals(2, read(Calendar.HOUR_OF_DAY, text).size());
    }

    @Test
    public void chartStartsAfterTheLastFinishedHourAndDay() throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(deviceTime);
        // At 14:30 hour 14 is unfinished, so the hourly chart wraps from slot 14 round to slot 13.
        assertEquals(14, DeviceRig.call(main, "getBeginning", deviceTime, Calendar.HOUR_OF_DAY, 24));
        assertEquals(13, DeviceRig.call(main, "getEnding", deviceTime, Calendar.HOUR_OF_DAY, 24));
        // in the last minute of the day the next hour, 0, begins the chart
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 30);
        assertEquals(0, DeviceRig.call(main, "getBeginning", cal.getTimeInMillis(), Calendar.HOUR_OF_DAY, 24));
        assertEquals(23, DeviceRig.call(main, "getEnding", cal.getTimeInMillis(), Calendar.HOUR_OF_DAY, 24));
        // on a Wednesday the week runs from slot 3 to slot 2
        assertEquals(3, DeviceRig.call(main, "getBeginning", deviceTime, Calendar.DAY_OF_WEEK, 7));
        assertEquals(2, DeviceRig.call(main, "getEnding", deviceTime, Calendar.DAY_OF_WEEK, 7));
        // With 32 slots the month does not wrap; it runs from 1 to 31.
        assertEquals(1, DeviceRig.call(main, "getBeginning", deviceTime, Calendar.DAY_OF_MONTH, 32));
        assertEquals(31, DeviceRig.call(main, "getEnding", deviceTime, Calendar.DAY_OF_MONTH, 32));
    }

    @Test
    public void firstDayOfWeekShiftsYearlyEntriesBackByItsDays() throws Exception {
        long wednesday = deviceTime - 14 * DeviceRig.DAY;
        String line = DeviceRig.line(wednesday, Calendar.MINUTE);
        DeviceRig.set(main, "m_firstDayOfWeek", new JniorSession().getRegistryInstance().getRegKey("AppData/Utility/FirstDayOfWeek", "Sun"));
        assertEquals(DeviceRig.fieldOf(wednesday, Calendar.WEEK_OF_YEAR), ((PlotData) read(Calendar.WEEK_OF_YEAR, line).get(0)).getTime(), 0);
        DeviceRig.set(main, "m_firstDayOfWeek", new JniorSession().getRegistryInstance().getRegKey("AppData/Utility/FirstDayOfWeek", "Sat"));
        // With Sat, the entry is counted in the week of the day six days earlier.
        assertEquals(DeviceRig.fieldOf(wednesday - 6 * DeviceRig.DAY, Calendar.WEEK_OF_YEAR), ((PlotData) read(Calendar.WEEK_OF_YEAR, line).get(0)).getTime(), 0);
    }

    /**
     * Sample packets as port 8999 sends them: packet i holds the time deviceTime + i and the raw
     * count 13104 * (i + 1) on every channel.
     */
    private byte[] packets(int count) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < count; i++) {
            // Each packet is 30 bytes: an int index, a zero short, the long time and eight shorts,
            // one per channel.
            out.writeInt(i);
            out.writeShort(0);
            out.writeLong(deviceTime + i);
            for (int n = 0; n < 8; n++) {
                out.writeShort(13104 * (i + 1));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void samplePacketsAreScaledAndATruncatedOneIsDropped() throws Exception {
        // 80 bytes in all: two whole packets and 20 bytes of the third, which must be dropped.
        byte[] packets = java.util.Arrays.copyOf(packets(3), 30 * 2 + 20);
        PlotSeries run = new PlotSeries();
        DeviceRig.call(main, "fillSeries", new ByteArrayInputStream(packets), null, run, Calendar.MINUTE, 24);
        assertEquals(2, run.size());
        // no IinMin or IinMax yet: 0 to 65535
        assertEquals(13104 / 65520.0 * 65535, ((PlotData) run.get(0)).getDouble(), 1e-9);
        assertEquals(deviceTime + 1, ((PlotData) run.get(1)).getTime(), 0);
    }

    @Test
    public void aDumpOver64000BytesIsReadWholeAndAnUnreachableOneIsNotConnected() throws Exception {
        PlotSeries run = new PlotSeries();
        // 2200 packets of 30 bytes make 66000 bytes.
        DeviceRig.call(main, "fillSeries", new ByteArrayInputStream(packets(2200)), null, run, Calendar.MINUTE, 24);
        assertEquals(2200, run.size());
        // Nothing is expected to answer at this address, so the connection has no stream and
        // reports that it is not connected; close must still be callable.
        DumpConnection dump = new DumpConnection("127.0.9.9", 8999, "");
        assertEquals(null, dump.in());
        assertEquals(false, dump.isConnected());
        dump.close();
    }
}
