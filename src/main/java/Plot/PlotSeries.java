/*
 * Holds one plotted series as a time-ordered Vector of PlotData, along with its colour, drawing
 * type, label side and shared x axis. addElement keeps that order, makes the series each point's
 * owner, and resets the cached factor that getFactor recomputes from the largest value. getMax and
 * getMin scan the points inside a time window, and PlotData reads the factor and axis when
 * drawing.
 */
package Plot;

import java.awt.Color;
import java.util.Vector;

public class PlotSeries extends Vector implements Cloneable {
    /**
     * Drawing types and label sides reuse the same numbers; the default type 0 is SQUARE.
     */
    public final static int
    // these are not bit controls!
    LINE = 1, SQUARE = 0, BAR = 3, Y_LABELS_LEFT = 0, Y_LABELS_RIGHT = 1,
            Y_LABELS_BOTH = 2;

    public Color color;
    public int type;
    public int yLabelSide;
    public Axis xAxis;

    /**
     * -1 means the factor must be recomputed on the next getFactor.
     */
    private int m_factor = 1;
    private boolean m_doFactor = true;
    private PlotData m_highlighted = null;

    public PlotSeries() {
        this(Color.BLUE);
    }

    public PlotSeries(int type) {
        this(Color.BLUE, type);
    }

    public PlotSeries(Color c) {
        super();

        color = c;
    }

    public PlotSeries(Color c, int type) {
        this(c);
        this.type = type;
    }

    public PlotSeries(Color c, int type, int yLabelSide) {
        this(c, type);
        this.yLabelSide = yLabelSide;
    }

    public void doFactor(boolean doFactor) {
        m_doFactor = doFactor;
    }

    // determine what factor to divide the y values by
    public int getFactor() {
        // Finds the smallest power of ten that brings the largest value below 10, e.g. 4321 gives
        // 1000; with factoring off, or a max under 10, it stays 1.
        if (m_factor == -1) {
            int factor = 1;
            if (m_doFactor) {
                double max = getMax();
                while ((max / factor) >= 10) {
                    factor = factor * 10;
                }
            }
            if (factor > m_factor) {
                m_factor = factor; // failsafe (add resets it to -1)
            }

        }
        return m_factor;
    }

    /**
     * Walks back from the end while the new time is earlier, so equal times go after existing ones
     * and in-order appends cost one comparison. Inherited Vector insert methods that are not
     * overridden skip this ordering and ownership.
     */
    public synchronized void addElement(Object obj) {
        // insert vector PlotData objects by time order
        // the vector is already populated in time order, so just search
        // backwards till the right spot
        int i;
        for (i = super.size() - 1; i >= 0; i--) {
            if (!(((PlotData) obj).time < ((PlotData) super.elementAt(i)).time)) {
                break;
            }
        }
        i++;
        super.add(i, obj);
        ((PlotData) obj).owner = this;
        m_factor = -1; // when a new point is added, recalculate m_factor
        return;
    }

    public void setHighlighted(PlotData pd) {
        m_highlighted = pd;
    }

    public PlotData getHighlighted() {
        return m_highlighted;
    }

    /**
     * The default window starts at 0, so points with negative time are ignored.
     */
    public double getMax() {
        return getMax(0, Double.MAX_VALUE);
    }

    public double getMax(double startTime) {
        return getMax(startTime, Double.MAX_VALUE);
    }

    /**
     * An empty series gives 0. If no point lies in the window, the result is -Double.MAX_VALUE.
     */
    public double getMax(double startTime, double endTime) {
        double max = -Double.MAX_VALUE;

        if (size() == 0) {
            return 0;
        }

        // start with the first one
        PlotData pd = (PlotData) elementAt(0);
        for (int i = 0; i < size(); i++) {
            pd = (PlotData) elementAt(i);
            // Both window ends are inclusive.
            if (pd.time < startTime) {
                continue;
            } else if (pd.time > endTime) {
                continue;
            }
            if (pd.getDouble() > max) {
                max = pd.getDouble();
            }
        }
        return max;
    }

    public double getMin() {
        return getMin(0, Double.MAX_VALUE);
    }

    public double getMin(double startTime) {
        return getMin(startTime, Double.MAX_VALUE);
    }

    /**
     * Mirrors getMax: 0 when empty, Double.MAX_VALUE when no point falls in the window.
     */
    public double getMin(double startTime, double endTime) {
        double min = Double.MAX_VALUE;

        if (size() == 0) {
            return 0;
        }

        // start with the first one
        PlotData pd = (PlotData) elementAt(0);
        for (int i = 0; i < size(); i++) {
            pd = (PlotData) elementAt(i);
            if (pd.time < startTime) {
                continue;
            } else if (pd.time > endTime) {
                continue;
            }
            if (pd.getDouble() < min) {
                min = pd.getDouble();
            }
        }
        return min;
    }

    // clone the guy
    public Object clone() {
        PlotSeries retValue;

        // Vector's clone copies the element list but shares the PlotData objects, whose owner
        // still points to the original series.
        retValue = (PlotSeries) super.clone();

        retValue.color = color;
        retValue.type = type;
        retValue.yLabelSide = yLabelSide;
        retValue.xAxis = xAxis;
        retValue.m_factor = m_factor;

        return retValue;
    }

    void clearHighlighted() {
        m_highlighted = null;
    }
}
