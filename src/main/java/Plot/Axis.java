/*
 * Maps a range onto the horizontal strip set by setRect and draws its tick labels, grid lines and,
 * on a millisecond time axis (scale type 0), a title. The setters only record min, max, step and
 * type and mark the labels dirty; getLabels rebuilds them through fillLabels, and draw calls it
 * before placing each label by its time. On cyclic calendar axes a max at or below min wraps past
 * the cycle end, and getAdjustedMax gives the unwrapped end that drawing and PlotData positioning
 * share.
 */
package Plot;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Axis implements Cloneable {
    // constants for applying scaletype
    public static final int VALUE_SCALE = -1;

    private static final long SECOND_MILLIS = 1000;
    private static final long MINUTE_MILLIS = 60000;
    private static final long HOUR_MILLIS = 3600000;
    private static final long DAY_MILLIS = 86400000;

    private static final String[] daysOfWeek = { "Sun", "Mon", "Tue", "Wed",
            "Thu", "Fri", "Sat" };

    /**
     * Each label's data is its text and its time is its axis position.
     */
    private PlotSeries m_labels = new PlotSeries();
    private int m_offset = 0;
    /**
     * m_max is stored one past the value given to setMax, so a 0..23 hour axis spans 24 units.
     */
    private double m_min, m_max;
    private double m_major;
    private boolean m_autoScale = false;
    private boolean m_dirtyLabels = false; // whether or not the labels need
    // to be recalculated
    private int m_scaleType = VALUE_SCALE;

    private Rectangle rect = null;
    /**
     * Set once getAdjustedMax unwraps a cyclic range; nothing here clears it.
     */
    private boolean m_adjusted = false;
    private Rectangle chartArea;

    public Axis(double min, double max, double major) {
        setMin(min);
        setMax(max);
        setMajor(major);
    }

    public void setRect(Rectangle r) {
        rect = r;
    }

    public Rectangle getRect() {
        return rect;
    }

    public void setChartArea(Rectangle area) {
        chartArea = area;
    }

    public Rectangle getChartArea() {
        return chartArea;
    }

    /**
     * width is the pixels one axis unit takes and centres each label in its slot: an hour axis
     * 0..24 over 480 pixels gives width 20, so a label at 6 lands at 120 + rect.x + 10.
     */
    public void draw(Graphics g) {
        double min = getMin();
        double max = getAdjustedMax();
        long size = (long) (max - min);
        int labelsLength = getLabels().size();
        int chartWidth = rect.width;
        FontMetrics fm = g.getFontMetrics();
        if (min >= max)
            size = (long) (max + getNumberOfElements() - min);

        // draw labels
        g.setColor(Color.BLACK);
        for (int j = 0; j < labelsLength; j++) {
            int width = (int) (chartWidth / size);
            PlotData sc = new PlotData();
            Object item = m_labels.get(j);

            // make a copy of PlotData object
            sc.data = ((PlotData) item).data;
            sc.time = ((PlotData) item).time;

            int ellapsed = (int) (sc.time - min);

            // check if outside bounds
            if (sc.time >= min) {
                int x;
                int xLabelWidth = fm.stringWidth(sc.data.toString());

                // make sure the first or last label is not positioned
                // outside of the chart area
                if (j == 0 && getScaleType() == 0) {
                    x = rect.x; // start on the left edge
                } else if (j == labelsLength - 1 && getScaleType() == 0) {
                    // end on the right edge
                    x = rect.x + rect.width - xLabelWidth;
                } else {
                    // first get the x position
                    x = (int) ((ellapsed / (max - min)) * chartWidth);
                    // position it centered above the tick
                    x += (rect.x + width / 2);

                    // draw lines from label to chart
                    Color c = g.getColor();
                    g.setColor(Color.LIGHT_GRAY);
                    if (chartArea != null) {
                        g.drawLine(x, chartArea.y, x, chartArea.height);
                    }
                    g.setColor(c);

                    // now center the string
                    x -= (xLabelWidth / 2);

                    // if the string is outside of the chart (placed left or
                    // right), don't draw it
                    if ((x < (rect.x + xLabelWidth) || x > (rect.x + rect.width
                            - xLabelWidth * 2)) && getScaleType() == 0) {
                        continue;
                    }
                }
                g.drawString(sc.data.toString(), x, rect.y + fm.getHeight());
            }
        }

        // calculate seconds
        if (getScaleType() == 0) {
            // The span includes the unit setMax adds; 150000 ms gives 150 seconds, shown as 3
            // minutes after rounding 2.5.
            int seconds = (int) Math.round((max - min) / SECOND_MILLIS);
            String xTitle;

            if (seconds < 60) {
                xTitle = "Time - " + seconds + " seconds";
            } else {
                xTitle = "Time - " + Math.round(seconds / 60.0) + " minutes";
            }

            // present the time axis label
            int xLabelWidth = fm.stringWidth(xTitle);
            g.drawString(xTitle, rect.x + rect.width / 2 - xLabelWidth / 2,
                    rect.y + fm.getHeight() * 2);
        }
    }

    public synchronized void setAutoScale(boolean b) {
        m_dirtyLabels = true;
        m_autoScale = b;
    }

    public synchronized void setScaleType(int type) {
        m_dirtyLabels = true;
        m_scaleType = type;
    }

    public synchronized int getScaleType() {
        return m_scaleType;
    }

    /**
     * Picks the largest of day, hour, 15, 5 or 1 minute that the time range exceeds, e.g. a
     * 10-minute range gets 5-minute ticks; other scale types keep their step.
     */
    private void scaleIt() {
        // setup range values
        double ellapsed = m_max - m_min;

        // setup major tic marks (x axis)
        if (m_scaleType == 0) {
            if (ellapsed > DAY_MILLIS) {
                setMajor(DAY_MILLIS); // day
            } else if (ellapsed > HOUR_MILLIS) {
                setMajor(HOUR_MILLIS); // hour
            } else if (ellapsed > MINUTE_MILLIS * 15) {
                setMajor(MINUTE_MILLIS * 15); // 15 min
            } else if (ellapsed > MINUTE_MILLIS * 5) {
                setMajor(MINUTE_MILLIS * 5); // 5 min
            } else {
                setMajor(MINUTE_MILLIS); // 1 min
            }
        }
    }

    /**
     * Returns 0 for time and value axes, which turns off all wrapping.
     */
    public int getNumberOfElements() {
        switch (getScaleType()) {
        case Calendar.DAY_OF_WEEK:
            return 7;
        case Calendar.WEEK_OF_YEAR:
            return 53;
        case Calendar.DAY_OF_MONTH:
            return 31;
        case Calendar.HOUR_OF_DAY:
            return 24;
        default:
            return 0;
        }
    }

    /**
     * scaleIt runs first so an autoscaled time axis has its step before it is used. With 100 or
     * more steps in the range the old labels stay. The dirty flag is cleared last, undoing the
     * mark scaleIt's setMajor leaves.
     */
    private void fillLabels() {
        double min = getMin();
        double max = getAdjustedMax();
        double d = min;
        Date date = new Date();
        SimpleDateFormat dFormat = new SimpleDateFormat("HH:mm");
        int numberOfElements = getNumberOfElements();

        if (m_autoScale) {
            scaleIt();
        }

        if (m_scaleType == 0) {
            // do seconds here
        }

        // (make sure the major isn't too huge)

        if (((max - min) / 100) < m_major) {
            m_labels.removeAllElements();
            while (d < max) {
                double index = d;
                // Non-time axes label only exact multiples of the step, so an unaligned min gets
                // no label.
                if ((m_scaleType == 0) || ((d % m_major) == 0)) {
                    if (numberOfElements > 0) {
                        // Wraps positions back into the cycle: an hour axis from 20 to adjusted 28
                        // yields labels 20, 21, 22, 23, 0, 1, 2, 3.
                        index = index % (numberOfElements + m_offset); // factor
                    }
                    String label;
                    if (m_scaleType == 0) {
                        date.setTime((long) index);
                        label = dFormat.format(date);
                    } else if (m_scaleType == Calendar.DAY_OF_WEEK) {
                        label = daysOfWeek[(int) index];
                    } else {
                        label = String.valueOf((long) index);
                    }
                    m_labels.addElement(new PlotData(label, d));
                }
                // Snaps to the next multiple of the step; with a 60000 step, 20500 moves to 60000.
                d = d - (d % m_major) + m_major;
            }
            if (m_scaleType == 0) {
                date.setTime((long) max);
                String dateString = dFormat.format(date);
                m_labels.addElement(new PlotData(dateString, max));
            }
        }
        m_dirtyLabels = false;
    }

    public synchronized void setOffset(int offset) {
        m_offset = offset;
    }

    /**
     * setAutoScale also marks the labels dirty, so the next getLabels runs fillLabels, which
     * clears and refills this same series when the range holds under 100 steps.
     */
    public synchronized void setLabels(PlotSeries ps) {
        setAutoScale(false);
        m_labels = ps;
    }

    public synchronized double setMax(double val) {
        m_dirtyLabels = true;
        return m_max = val + 1;
    }

    public synchronized double setMin(double val) {
        m_dirtyLabels = true;
        m_min = val;
        return val;
    }

    public synchronized double setMajor(double val) {
        m_dirtyLabels = true;
        m_major = val;
        return val;
    }

    public synchronized PlotSeries getLabels() {
        if (m_dirtyLabels)
            fillLabels();
        return m_labels;
    }

    public synchronized double getMax() {
        return m_max;
    }

    /**
     * Adds one cycle when max is not above min, e.g. hours 20 to 3 become 20 to 28.
     */
    public synchronized double getAdjustedMax() {
        if ((getNumberOfElements() > 0) && (m_max <= m_min)) {
            m_adjusted = true;
            return m_max + getNumberOfElements();
        } else {
            return m_max;
        }
    }

    public boolean isAdjusted() {
        return m_adjusted;
    }

    public synchronized double getMin() {
        return m_min;
    }

    public synchronized double getMajor() {
        return m_major;
    }

    /**
     * The constructor adds one to max again, so m_max is copied back afterwards; labels and
     * rectangles are shared, and offset and the adjusted flag keep their defaults.
     */
    public Object clone() {
        Axis retValue;

        retValue = new Axis(m_min, m_max, m_major);
        retValue.m_max = m_max;
        retValue.m_major = m_major;
        retValue.m_labels = m_labels;
        retValue.m_autoScale = m_autoScale;
        retValue.m_dirtyLabels = m_dirtyLabels;
        retValue.m_scaleType = m_scaleType;
        retValue.rect = rect;
        retValue.chartArea = chartArea;
        return retValue;
    }
}
