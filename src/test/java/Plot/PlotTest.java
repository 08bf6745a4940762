/*
 * Exercises the Plot classes directly, without a device: PlotSeries ordering and factor, an Axis
 * that wraps past hour 23 and its labels, ViewData's table built from those labels, and a Graph
 * shown in a real frame. The Graph is driven by synthetic mouse events on the event thread. The
 * mouse and menu helpers open the Graph's shared popup menu with a right press, click an item by
 * its text and then hide the menu. The private state that each action changes is read back by
 * reflection.
 */
package Plot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Calendar;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.MenuElement;

import org.junit.Test;

/**
 * The plot package: series order and factor, the wrapping axis, the table of a wrapped axis, and
 * the chart's custom Y scale and zoom.
 */
public class PlotTest {

    /**
     * One hour in milliseconds, the unit of the zoom test's times.
     */
    private static final long HOUR = 3600000L;

    /**
     * Reads a private field declared on the object's own class; getDeclaredField does not find a
     * field inherited from a superclass.
     */
    private static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void seriesKeepsTimeOrderAndFindsItsFactor() {
        PlotSeries run = new PlotSeries();
        PlotData later = new PlotData(2500, 3);
        PlotData tie = new PlotData(7, 2);
        // Added out of time order. PlotData takes the value first and the time second, and
        // toString shows time : value.
        run.addElement(later);
        run.addElement(new PlotData(1, 1));
        run.addElement(new PlotData(5, 2));
        run.addElement(tie);
        // The two entries at time 2 keep the order in which they were added, 5 before 7.
        assertEquals("[1.0 : 1.0, 2.0 : 5.0, 2.0 : 7.0, 3.0 : 2500.0]", run.toString());
        assertTrue(later.owner == run);
        // The expected factor is 1000 while the largest value is 2500, and 10000 once 25000 is
        // added. After doFactor(false), the factor stays 1.
        assertEquals(1000, run.getFactor());
        run.addElement(new PlotData(25000, 4));
        assertEquals(10000, run.getFactor());
        run.doFactor(false);
        run.addElement(new PlotData(1, 5));
        assertEquals(1, run.getFactor());
        assertEquals(PlotSeries.BAR, new PlotSeries(PlotSeries.BAR).type);
    }

    private static Axis hours(int min, int max) {
        // A 0 to 23 hour axis; setting a max below the min makes it wrap.
        Axis axis = new Axis(0, 23, 1);
        axis.setScaleType(Calendar.HOUR_OF_DAY);
        axis.setMin(min);
        axis.setMax(max);
        return axis;
    }

    @Test
    public void axisRunsThroughTheWrapWhenItsMaxIsNotAboveItsMin() {
        Axis wrapped = hours(14, 13);
        // Running from 14 through 13 of the next day, the adjusted max is 13 + 24 + 1 = 38,
        // against 23 + 1 = 24 for the plain axis below.
        assertEquals(38, wrapped.getAdjustedMax(), 0);
        PlotSeries labels = wrapped.getLabels();
        assertEquals(24, labels.size());
        assertEquals("14", ((PlotData) labels.get(0)).data);
        // Label 10 is hour 0 but sits at time 14 + 10 = 24, past the wrap.
        assertEquals("0", ((PlotData) labels.get(10)).data);
        assertEquals(24, ((PlotData) labels.get(10)).getTime(), 0);
        assertEquals("13", ((PlotData) labels.get(23)).data);
        assertEquals(24, hours(0, 23).getAdjustedMax(), 0);
        assertEquals(wrapped.getMax(), ((Axis) wrapped.clone()).getMax(), 0);
    }

    @Test
    public void tableOfAWrappedHourAxisPutsEachValueInItsHoursRow() throws Exception {
        Axis axis = hours(14, 13);
        PlotSeries run = new PlotSeries();
        for (int h = 0; h < 24; h++) {
            run.addElement(new PlotData(h * 10, h));
        }
        ViewData view = new ViewData();
        // The same series fills all three value columns; only column 1 is checked.
        view.loadData(axis.getLabels(), new PlotSeries[]{run, run, run});
        JTable table = (JTable) get(view, "tblData");
        assertEquals(24, table.getRowCount());
        for (int r = 0; r < 24; r++) {
            int hour = Integer.parseInt((String) table.getValueAt(r, 0));
            // Whatever row order the wrapped labels give, each row's value must be ten times the
            // hour in its first column.
            assertEquals(String.valueOf(hour * 10), table.getValueAt(r, 1));
        }
    }

    private static Graph shown(PlotSeries run) throws Exception {
        final Graph graph = new Graph();
        graph.addSeries(run);
        // The frame is sized and shown synchronously, so the graph has a size before any mouse
        // event reaches it.
        EventQueue.invokeAndWait(new Runnable() {

            public void run() {
                JFrame frame = new JFrame();
                frame.add(graph);
                frame.setSize(600, 400);
                frame.setVisible(true);
            }
        });
        return graph;
    }

    private static void mouse(final Graph graph, final int id, final int y, final boolean popup) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {

            public void run() {
                // Every event is at x 300. A popup event also carries button 3 and the
                // popup-trigger flag.
                graph.dispatchEvent(new MouseEvent(graph, id, 0, 0, 300, y, 1, popup, popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1));
            }
        });
    }

    private static void menu(Graph graph, final String item) throws Exception {
        mouse(graph, MouseEvent.MOUSE_PRESSED, 100, true);
        EventQueue.invokeAndWait(new Runnable() {

            public void run() {
                // popupMenu is static, so it is shared by all Graph instances. The click goes to
                // each item whose text matches.
                for (MenuElement element : Graph.popupMenu.getSubElements()) {
                    if (((AbstractButton) element).getText().equals(item)) {
                        ((AbstractButton) element).doClick();
                    }
                }
                // The menu is hidden after the click, so it is closed before the next step.
                Graph.popupMenu.setVisible(false);
            }
        });
    }

    @Test
    public void customYScaleTakesTheDraggedBandInWholeSteps() throws Exception {
        PlotSeries run = new PlotSeries(java.awt.Color.BLUE, PlotSeries.BAR);
        Axis axis = hours(0, 23);
        run.xAxis = axis;
        for (int h = 0; h < 24; h++) {
            run.addElement(new PlotData(h, h));
        }
        final Graph graph = shown(run);
        graph.setXAxis(axis);
        graph.setElements(24);
        EventQueue.invokeAndWait(new Runnable() {

            public void run() {
                // Paints once, synchronously, before the menu and the drag act on the chart.
                graph.paintImmediately(graph.getVisibleRect());
            }
        });
        menu(graph, "Set Custom Y Scale");
        // A press at y 300 dragged up to y 120; screen y grows downward, so the band's upper edge
        // stands for the higher values.
        mouse(graph, MouseEvent.MOUSE_PRESSED, 300, false);
        mouse(graph, MouseEvent.MOUSE_DRAGGED, 120, false);
        mouse(graph, MouseEvent.MOUSE_RELEASED, 120, false);
        assertTrue((Boolean) get(graph, "m_useCustomYScale"));
        double min = (Double) get(graph, "m_customYScaleMin");
        double max = (Double) get(graph, "m_customYScaleMax");
        // the band's ends, rounded down and up to the 22-unit step of the data's 0 to 23 span
        assertEquals(0, min % 22, 0);
        assertEquals(0, max % 22, 0);
        assertTrue(min + " to " + max, min < max);
        menu(graph, "Clear Custom Y Scale");
        assertTrue(!(Boolean) get(graph, "m_useCustomYScale"));
    }

    @Test
    public void zoomShowsTheLastHoursDragPansAndShowAllShowsTheWholeAxis() throws Exception {
        PlotSeries run = new PlotSeries(java.awt.Color.BLUE, PlotSeries.LINE);
        long end = System.currentTimeMillis();
        for (int k = 0; k <= 20; k++) {
            // 21 points half an hour apart, ending at the current time, so the data spans 10
            // hours.
            run.addElement(new PlotData(k, end - (20 - k) * HOUR / 2));
        }
        final Graph graph = shown(run);
        run.xAxis = graph.getXAxis();
        // start is paired with stop at the end of the test; the sleep lets the graph run before
        // the zoom.
        graph.start();
        Thread.sleep(300);
        menu(graph, "2 Hours");
        Axis visible = (Axis) get(graph, "m_visibleXAxis");
        // The 2 Hours window is exactly two hours wide and reaches past the last point.
        assertEquals(2 * HOUR, visible.getMax() - visible.getMin(), 0);
        assertTrue(visible.getMax() > end);
        // dragging right pans back in time, keeping the window's width
        mouse(graph, MouseEvent.MOUSE_PRESSED, 100, false);
        // A drag 40 pixels to the right of the press at x 300.
        final MouseEvent drag = new MouseEvent(graph, MouseEvent.MOUSE_DRAGGED, 0, 0, 340, 100, 1, false, MouseEvent.BUTTON1);
        EventQueue.invokeAndWait(new Runnable() {

            public void run() {
                graph.dispatchEvent(drag);
            }
        });
        Thread.sleep(500);
        mouse(graph, MouseEvent.MOUSE_RELEASED, 100, false);
        // visible is not fetched again, so the pan changed this same Axis in place. Its max must
        // fall more than ten seconds before the last point.
        assertTrue(visible.getMax() < end - 10000);
        assertEquals(2 * HOUR, visible.getMax() - visible.getMin(), 0);
        menu(graph, "Show All");
        visible = (Axis) get(graph, "m_visibleXAxis");
        // Show All makes the graph's own x axis the visible one, starting at the first point, ten
        // hours before end.
        assertTrue(visible == graph.getXAxis());
        assertEquals(end - 10 * HOUR, visible.getMin(), 0);
        graph.stop();
    }
}
