/*
 * Checks the desktop program against one DeviceStandIn started once for the whole class, so every
 * test reads or changes the same program and device. Each chart and label is reached by its field
 * name through DeviceRig.get. Bars are compared with what DeviceRig.line wrote: channel 1 holds
 * its slot plus one, or plus two for the 1-based day of week. Tests that change device keys poll
 * until the program picks the change up, and one puts a key back for the tests after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Plot.Graph;
import Plot.PlotData;
import Plot.PlotSeries;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.print.DocFlavor;
import javax.print.StreamPrintServiceFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import java.awt.print.PrinterJob;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop program connected to the device stand-in, anonymously, with data for now.
 */
public class DesktopProgramTest {

    private static DeviceRig rig;
    private static UsageMeterMain main;

    @BeforeClass
    public static void start() throws Exception {
        rig = new DeviceRig("127.0.1.1").start().loaded();
        main = rig.main;
    }

    /**
     * Reads a private field of the program by name, walking up its class hierarchy through
     * DeviceRig.get.
     */
    private static PlotSeries series(String name) throws Exception {
        return (PlotSeries) DeviceRig.get(main, name);
    }

    private static Graph chart(String name) throws Exception {
        return (Graph) DeviceRig.get(main, name);
    }

    private static String text(String label) throws Exception {
        return ((JLabel) DeviceRig.get(main, label)).getText();
    }

    /**
     * The series has this many bars, each in a slot of its own and holding channel 1's count from
     * the log: the slot plus offset.
     */
    private static void assertBars(PlotSeries run, int count, int offset) {
        // The count is checked, then that no two bars share a slot, so a repeated bar cannot hide
        // a missing one; for example the hourly run gives 24 bars at hours 0 to 23, the bar at
        // hour 13 holding 14.
        assertEquals(count, run.size());
        Set<Double> slots = new HashSet<Double>();
        for (Object o : run) {
            PlotData pd = (PlotData) o;
            slots.add(pd.getTime());
            // Delta 0 holds because the counts are whole numbers written by DeviceRig.line and
            // channel 1 has one unit per pulse.
            assertEquals(pd.getTime() + offset, pd.getDouble(), 0);
        }
        assertEquals(count, slots.size());
    }

    @Test
    public void mainAddsATabForTheHostAndConnects() throws Exception {
        // The tab is titled with the host typed into the Host Name dialog, and the codebase is
        // built from the same host.
        assertEquals("127.0.1.1", rig.tabs.getTitleAt(0));
        assertEquals("http://127.0.1.1/", DeviceRig.get(main, "m_codebase"));
        // Exactly one client on the device means the program opened a single connection.
        assertEquals(1, ((java.util.Vector) DeviceRig.get(rig.device, "m_clients")).size());
        assertTrue(chart("runMinutesChart").started);
        // The blur over the program is hidden once it is connected.
        assertTrue(!main.m_blur.isVisible());
    }

    @Test
    public void hourlyChartShowsTheLast24HoursWithTitles() throws Exception {
        PlotSeries run = series("runHours");
        assertBars(run, 24, 1);
        String[] vars = chart("hourlyChart").getVars();
        assertEquals("Test Site", vars[0]);
        // Three two-digit date fields, then the hour with :00 and an AM or PM marker.
        assertTrue(vars[1], vars[1].matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:00 .M"));
        assertEquals(String.valueOf(run.getFactor()), vars[3]);
        // kWh and Alt 1 come from TotalizedUnits and AltTextChannel1 in the rig's registry,
        // channel 1 being the used input.
        assertEquals("kWh", vars[4]);
        assertEquals("Alt 1", vars[5]);
    }

    @Test
    public void weeklyChartShowsSevenDays() throws Exception {
        // the day of week is 0-based on the chart, 1-based in the log
        assertBars(series("runWeeks"), 7, 2);
    }

    @Test
    public void monthlyChartShowsTheDaysOfTheMonth() throws Exception {
        // the days before today, or on the 1st the days of the previous month
        assertBars(series("runDays"), DeviceRig.fieldOf(rig.now - DeviceRig.DAY, java.util.Calendar.DAY_OF_MONTH), 1);
        // The monthly chart's second title is a month name followed by a four-digit year.
        assertTrue(chart("dailyChart").getVars()[1].matches("[A-Z][a-z]+ \\d{4}"));
    }

    @Test
    public void yearlyChartShowsWeeksOfTheYear() throws Exception {
        // The yearly log has 20 lines a week apart, one per week of the year.
        assertBars(series("runYear"), 20, 1);
    }

    @Test
    public void instantaneousChartShowsHistoryAndLiveReadings() throws Exception {
        final PlotSeries run = series("psInstantaneous");
        // 24 samples from port 8999 scaled by IinMin 0 and IinMax 100, then live readings
        DeviceRig.waitFor("a live reading", new Callable<Boolean>() {

            // The 24 logged samples come first, so a 25th entry means a live reading has arrived.
            public Boolean call() {
                return run.size() >= 25;
            }
        });
        for (int i = 0; i < 24; i++) {
            PlotData pd = (PlotData) run.get(i);
            // Entry i is sample k = 24 - i, taken k times ten minutes before the rig's time; raw
            // 6552 times (k mod 10) out of 65520 over 0 to 100 gives 10 times (k mod 10), e.g. i =
            // 1 is raw 19656 and value 30.
            assertEquals(rig.now - (24 - i) * 600000L, pd.getTime(), 0);
            assertEquals(((24 - i) % 10) * 10, pd.getDouble(), 1e-9);
        }
        // input 1 of the FE module: 32760 of 65520 from 0 to 100
        assertEquals(50, ((PlotData) run.get(24)).getDouble(), 1e-9);
        assertEquals("50.0 kW", text("txtInstantaneous"));
        // The chart's maximum is IinMax 100 of the first module, not the largest sample.
        assertEquals(100, chart("runMinutesChart").Max());
        String tip = (String) DeviceRig.get(chart("runMinutesChart"), "m_mouseOver");
        // The logged samples span 0 to 90 and the live 50 lies between, so the tooltip shows 0 and
        // 90 with two decimals.
        assertEquals("<html>Min: 0.00 kW<br>Max: 90.00 kW</html>", tip);
    }

    @Test
    public void currentHourShowsTheChannelsConsumptionInUnits() throws Exception {
        // The first value belongs to channel 1, the used input, and the label text adds
        // UnitLabelTextChannel1 after a leading space.
        rig.device.set("AppData/Utility/$CurrentConsumption", "7, 9, 11, 13, 15, 17, 19, 21");
        DeviceRig.waitFor("the current hour", new Callable<Boolean>() {

            public Boolean call() throws Exception {
                return text("txtCurrentConsumption").equals(" 7 Label 1");
            }
        });
    }

    @Test
    public void deviceKeysSetTitleVersionPacketDisplayAndClock() throws Exception {
        // 9.9 is the Version key from the rig's registry.
        assertEquals("vers. jnior 9.9 : web 4.1.1201.718", ((JLabel) DeviceRig.get(main, "labelVersion")).getText());
        rig.device.set("AppData/Utility/Title", "Other Site");
        rig.device.set("Device/AppletDebug", "true");
        // The device clock moves one second past the rig's time, so the new reading can be told
        // apart from the first.
        rig.device.set("AppData/Utility/$CurrentTime", String.valueOf(rig.now + 1000));
        DeviceRig.waitFor("the title, packet display and clock", new Callable<Boolean>() {

            public Boolean call() throws Exception {
                return chart("weeklyChart").getVars()[0].equals("Other Site")
                        && (Boolean) DeviceRig.get(main.m_session, "m_displayPackets")
                        && UsageMeterMain.currentJniorDate.getTimeInMillis() == rig.now + 1000;
            }
        });
        // AppletDebug is put back because the program and device are shared with the other tests.
        rig.device.set("Device/AppletDebug", "false");
    }

    @Test
    public void thumbnailsShowTheChartsAndSelectOne() throws Exception {
        final JList list = (JList) DeviceRig.get(main, "lstThumbs");
        for (int i = 0; i < 5; i++) {
            // Each of the five thumbnails has been given a chart image by the end of the first
            // load.
            assertNotNull(DeviceRig.get(list.getModel().getElementAt(i), "m_thumbnail"));
        }
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                // Selection and painting run in one event-thread task, so the assertion below sees
                // both done; index 2 brings up the weekly chart and index 0 the minutes chart.
                list.setSelectedIndex(2);
                list.paintImmediately(list.getVisibleRect());
            }
        });
        assertTrue(chart("weeklyChart").isVisible());
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                list.setSelectedIndex(0);
                list.paintImmediately(list.getVisibleRect());
            }
        });
        assertTrue(chart("runMinutesChart").isShowing());
        // The stats label is polled, since it may update only after the selection.
        DeviceRig.waitFor("the stats", new Callable<Boolean>() {

            public Boolean call() throws Exception {
                return text("lblMaxValuePloted").equals("90 kW");
            }
        });
    }

    @Test
    public void watchdogBlinksWhileItChanges() throws Exception {
        final JLabel status = (JLabel) DeviceRig.get(main, "labelStatus");
        final Set<Color> seen = new HashSet<Color>();
        // Each poll samples the label's colour once, every 50 ms, until both colours have been
        // seen.
        DeviceRig.waitFor("green and white", new Callable<Boolean>() {

            public Boolean call() {
                seen.add(status.getBackground());
                return seen.contains(Color.GREEN) && seen.contains(Color.WHITE);
            }
        });
    }

    @Test
    public void chartMenuZoomsAndHoverShowsTheValue() throws Exception {
        final Graph graph = chart("runMinutesChart");
        // The minutes chart's card is shown first, so the chart is on screen when the press
        // arrives.
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                ((CardLayout) ((JPanel) graph.getParent().getParent()).getLayout()).show(graph.getParent().getParent(), "runMinutes");
                // The press is a right-button popup trigger at (100, 100), which opens the popup
                // menu held statically by Graph.
                graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_PRESSED, 0, 0, 100, 100, 1, true, MouseEvent.BUTTON3));
            }
        });
        final JPopupMenu menu = Graph.popupMenu;
        assertTrue(menu.isVisible());
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                // Choosing 1 Hour narrows the visible x axis to exactly one hour in milliseconds.
                DeviceRig.button(menu, "1 Hour").doClick();
            }
        });
        Plot.Axis visible = (Plot.Axis) DeviceRig.get(graph, "m_visibleXAxis");
        assertEquals(DeviceRig.HOUR, visible.getMax() - visible.getMin(), 0);
        // hovering over the line marks the closest point and shows its value
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                graph.paintImmediately(graph.getVisibleRect());
                graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_MOVED, 0, 0, graph.getWidth() - 45, 100, 0, false));
            }
        });
        // The tooltip holds a label, then a colon and the value with two decimals.
        assertTrue(graph.getToolTipText(), graph.getToolTipText().matches("<html>.* : \\d+\\.\\d\\d</html>"));
    }

    @Test
    public void doubleClickOnTheHourlyChartOpensTheTable() throws Exception {
        final Graph graph = chart("hourlyChart");
        DeviceRig.onEdt(new Runnable() {

            public void run() {
                // A left-button double click at (50, 50) opens the data table.
                graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_CLICKED, 0, 0, 50, 50, 2, false, MouseEvent.BUTTON1));
            }
        });
        Plot.ViewData table = (Plot.ViewData) DeviceRig.get(main, "vd");
        assertTrue(table.isVisible());
        JTable rows = (JTable) DeviceRig.get(table, "tblData");
        // One row per hour of the hourly log: column 1 is channel 1's count, the hour in column 0
        // plus one, as DeviceRig.line writes it.
        assertEquals(24, rows.getRowCount());
        for (int r = 0; r < 24; r++) {
            int hour = Integer.parseInt((String) rows.getValueAt(r, 0));
            assertEquals(String.valueOf(hour + 1), rows.getValueAt(r, 1));
        }
    }

    @Test
    public void printAllPrintsTheFourChartsAndPrintCurrentOne() throws Exception {
        // The first factory that writes PostScript for a Pageable, so the job prints into memory
        // and not to a printer.
        StreamPrintServiceFactory factory = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintService(factory.getPrintService(out));
        job.setPageable(main);
        job.print();
        // Splitting on the page marker gives one more piece than there are markers, so 4 here
        // means four pages.
        assertEquals(4, out.toString("ISO-8859-1").split("%%Page:").length - 1);
        Component[] pages = {chart("hourlyChart"), chart("dailyChart"), chart("weeklyChart"), chart("weeksOfYearChart")};
        for (int i = 0; i < 4; i++) {
            // Identity, not equality: each page must be the chart component itself, in the order
            // hourly, daily, weekly, weeks of year.
            assertTrue(main.getPrintable(i) == pages[i]);
        }
        assertEquals(1, chart("hourlyChart").getNumberOfPages());
    }
}
