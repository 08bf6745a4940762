/*
 * Builds entries from comma-separated log lines and from 26-byte sample packets. The tests check
 * the time, the counts and text caching, and that short or unparsable input gives no entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Test;

/**
 * A log line and a sample packet made into an entry.
 */
public class EntryTest {

    @After
    public void resetUnits() {
        // m_unitsPerPulse is static, so each test puts it back to 1.0 for the next one.
        Entry.m_unitsPerPulse = 1.0;
    }

    @Test
    public void lineGivesTimeAndEightCountsTimesUnitsPerPulse() {
        Entry.m_unitsPerPulse = 0.5;
        // Counts 2 to 16 at half a unit per pulse give 1 to 8, and the space before the last count
        // is accepted.
        Entry entry = Entry.getEntryFromLine("1797431400000,2,4,6,8,10,12,14, 16");
        assertEquals(1797431400000L, entry.time);
        for (int i = 0; i < 8; i++) {
            assertEquals(i + 1, entry.m_counts[i], 0);
        }
    }

    @Test
    public void textIsTheSameEachTimeUntilReset() {
        Entry entry = Entry.getEntryFromLine("1797431400000,2,4,6,8,10,12,14,16");
        String text = entry.toString();
        assertEquals(text, entry.toString());
        // Changing the time leaves the text from toString() as first made, while toString(true)
        // shows the zeroed time and the counts as doubles.
        entry.time = 0;
        assertEquals(text, entry.toString());
        assertEquals("0,2.0,4.0,", entry.toString(true).substring(0, 10));
    }

    @Test
    public void shortOrBadLinesGiveNoEntry() {
        assertNull(Entry.getEntryFromLine("1797431400000,2"));
        assertNull(Entry.getEntryFromLine("1797431400000,2,4,6"));
        assertNull(Entry.getEntryFromLine("yesterday,2,4,6,8,10,12,14,16"));
    }

    @Test
    public void packetGivesTimeAndEightUnsignedCounts() {
        ByteBuffer packet = ByteBuffer.allocate(26);
        // Two leading bytes, the eight-byte time and then eight two-byte counts make up the 26
        // bytes.
        packet.putShort((short) 0).putLong(1797431400000L);
        for (int i = 0; i < 8; i++) {
            // Values of 65535 and just below do not fit a signed short, so they are stored
            // negative and must be read back unsigned.
            packet.putShort((short) (65535 - i));
        }
        Entry entry = Entry.getEntryFromBytes(packet.array());
        assertEquals(1797431400000L, entry.time);
        for (int i = 0; i < 8; i++) {
            assertEquals(65535 - i, entry.m_counts[i], 0);
        }
        // 20 bytes are too short to hold the eight counts, so they give no entry.
        assertNull(Entry.getEntryFromBytes(new byte[20]));
    }
}
