/*
 * Holds one timestamped sample of eight channel counts, parsed from a binary record or a
 * comma-separated line, copied or cloned between entries, turned back into a cached text line and
 * ordered by time.
 */
import java.util.Date;

class Entry implements Cloneable, Comparable {

    public static final int TIME_PART = 0;
    public static final long MINUTE_MILLIS = 60 * 1000;
    public static final long HOUR_MILLIS = MINUTE_MILLIS * 60;
    public static final long DAY_MILLIS = HOUR_MILLIS * 24;
    public static final long WEEK_MILLIS = DAY_MILLIS * 7;
    /**
     * A month is counted as 31 days and a year as 364 days.
     */
    public static final long MONTH_MILLIS = DAY_MILLIS * 31;
    public static final long YEAR_MILLIS = DAY_MILLIS * 364;
    public long time;
    public double[] m_counts = new double[8];
    /**
     * Applied only when parsing text lines; static, so one scale is shared by all entries.
     */
    public static double m_unitsPerPulse = 1.0;
    /**
     * Cached toString result; only toString(true) clears it, so setTime and copyFrom leave the old
     * text in place.
     */
    String line = null;
    byte[] lineBytes = null;
    String dateString;
    int dateStringLen;
    int addTo;

    /**
     * Copies time and counts only; cached strings are not touched.
     */
    public void copyFrom(Entry entry) {
        time = entry.time;
        for (int i = 0; i < 8; i++) {
            m_counts[i] = entry.m_counts[i];
        }
    }

    public void copy(Entry entry) {
        entry.time = time;
        for (int i = 0; i < 8; i++) {
            entry.m_counts[i] = m_counts[i];
        }
    }

    @Override
    public Object clone() {
        Entry entry = new Entry();
        entry.time = time;
        for (int i = 0; i < 8; i++) {
            entry.m_counts[i] = m_counts[i];
        }
        return entry;
    }

    /**
     * Big-endian: each step shifts left one byte and adds the next byte masked to 0..255, so bytes
     * 0x01, 0x02 read as a short give 258.
     */
    private static long getLong(byte[] bytes, int offset) {
        long l = 0;
        for (int i = 0; i < 8; i++) {
            l = (l << 8) + (bytes[offset++] & 0xff);
        }

        return l;
    }

    private static int getInt(byte[] bytes, int offset) {
        int l = 0;
        for (int i = 0; i < 4; i++) {
            l = (l << 8) + (bytes[offset++] & 0xff);
        }

        return l;
    }

    private static int getShort(byte[] bytes, int offset) {
        int l = 0;
        for (int i = 0; i < 2; i++) {
            l = (l << 8) + (bytes[offset++] & 0xff);
        }

        return l;
    }

    /**
     * Reads an 8-byte time at offset 2 and eight 2-byte unscaled counts at offsets 10 through 24,
     * so at least 26 bytes are needed; a shorter array yields null.
     */
    public static Entry getEntryFromBytes(byte line[]) {
        Entry newEntry = new Entry();
        try {
            newEntry.time = getLong(line, 2);
            for (int i = 0; i < 8; i++) {
                newEntry.m_counts[i] = getShort(line, i * 2 + 10);
            }
        } catch (Exception e) {
            e.printStackTrace();
            newEntry = null;
        }
        return newEntry;
    }

    /**
     * Needs the time then eight integer counts; under three columns returns null at once, and
     * three to eight columns fail on the missing index and also give null. With 0.5 units per
     * pulse, "1000,2,4,6,8,10,12,14,16" gives counts 1.0 to 8.0.
     */
    public static Entry getEntryFromLine(String line) {
        Entry newEntry = new Entry();
        String cols[] = line.split(",");
        if (cols.length < 3) {
            return null;
        }
        try {
            newEntry.time = Long.parseLong(cols[0]);
            for (int i = 0; i < 8; i++) {
                newEntry.m_counts[i] = Integer.parseInt(cols[i + 1].trim()) * m_unitsPerPulse;
            }
        } catch (Exception e) {
            e.printStackTrace();
            newEntry = null;
        }
        return newEntry;
    }

    public void setTime(long t) {
        time = t;
        dateString = null;
        setDateString();
    }

    public long getTime() {
        return time;
    }

    private void setDateString() {
        if (dateString == null) {
            dateString = new Date(time).toString();
            dateStringLen = dateString.length();
        }
    }

    public String toString() {
        return toString(false);
    }

    /**
     * reset rebuilds the date text and the line; the line is the time, the eight counts as doubles
     * and the date, comma-separated.
     */
    public String toString(boolean reset) {
        if (reset) {
            dateString = null;
            line = null;
        }

        setDateString();

        if (line == null) {
            line = time + ",";
            for (int i = 0; i < 8; i++) {
                line += m_counts[i] + ",";
            }

            line += dateString;
        }

        return line;
    }

    @Override
    public int compareTo(Object other) {
        try {

            if (time < ((Entry) other).time) {
                return -1;
            } else if (time != ((Entry) other).time) {
                return 1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
