/*
 * Turns a cloned Entry into one plot point for a chosen input: the constructor takes the Calendar
 * field value of the entry time as the x value and that input's count as data, and the string
 * methods format time and value for that period.
 */
import Plot.PlotData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EntryAdapter extends PlotData {

    private Entry entry;
    private int timePeriod;
    private static final String[] daysOfWeek = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    /**
     * Static, so every adapter appends the same unit text.
     */
    public static String m_unitLabel = "";

    public EntryAdapter(Entry entry, int inputNumber, int timePeriod) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(UsageMeterMain.currentJniorDate.getTime());
        this.entry = (Entry) entry.clone();
        this.timePeriod = timePeriod;

        // Hourly points are shifted back one hour, so a sample stamped 14:00 plots at hour 13.
        if (timePeriod == Calendar.HOUR_OF_DAY) {
            cal.setTimeInMillis(entry.time - Entry.HOUR_MILLIS);
        } else {
            cal.setTimeInMillis(entry.time);
        }

        time = cal.get(timePeriod);
        if (timePeriod == Calendar.DAY_OF_WEEK) { // day of week is one-based
            // Sunday becomes 0 and Saturday 6, matching daysOfWeek.
            time--;
        }
        getMillisFromPeriod(timePeriod);
        // inputNumber is one-based: 1 reads m_counts[0], and values outside 1..8 throw.
        data = new Double(entry.m_counts[inputNumber - 1]);
    }

    @Override
    public String getTimeString() {
        if (entry != null) {
            Date d = new Date(entry.time);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd yyyy");
            // Uses the unshifted time, so hour 14 prints as "Hour 1400" and hour 9 as "Hour 900".
            int t = cal.get(timePeriod);
            switch (timePeriod) {
                case Calendar.WEEK_OF_YEAR:
                    return "Week " + t;
                case Calendar.DATE:
                    return sdf.format(d);
                case Calendar.DAY_OF_WEEK:
                    return sdf.format(d);
                case Calendar.HOUR_OF_DAY:
                    return "Hour " + t + "00";
                default:
                    return d.toString();
            }
        }
        return super.getTimeString();
    }

    @Override
    public String getDoubleString() {
        String s = String.valueOf(data);
        switch (timePeriod) {
            case Calendar.WEEK_OF_YEAR:
            case Calendar.DATE:
            case Calendar.DAY_OF_WEEK:
            case Calendar.HOUR_OF_DAY:
                s += " " + m_unitLabel;
                break;
        }
        return s;
    }

    /**
     * Period length in millis for a Calendar field; unlisted fields give 0.
     */
    public static long getMillisFromPeriod(int timePeriod) {
        long millis = 0;
        switch (timePeriod) {
            case Calendar.WEEK_OF_YEAR:
                millis = Entry.WEEK_MILLIS;
                break;
            case Calendar.DATE:
            case Calendar.DAY_OF_WEEK:
                millis = Entry.DAY_MILLIS;
                break;
            case Calendar.HOUR_OF_DAY:
                millis = Entry.HOUR_MILLIS;
                break;
            case Calendar.MINUTE:
                millis = Entry.MINUTE_MILLIS;
        }

        return millis;
    }
}
