/*
 * Holds one plotted point: a value or label text at an x position held in time, linked to its
 * owning PlotSeries. draw turns time and value into pixels through the owner's axis and factor and
 * stores the drawn area in m_rect. getX, getY and isOver read that area until invalidate clears
 * it, and the owner needs its xAxis set before drawing.
 */
package Plot;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;

public class PlotData implements Cloneable {
    public PlotSeries owner;
    public Object data;
    protected double time;
    private Rectangle m_rect = null;

    public PlotData() {
    }

    public PlotData(double data, double time) {
        this.data = new Double(data);
        this.time = time;
    }

    public PlotData(String data, double time) {
        this.data = data;
        this.time = time;
    }

    /**
     * On an adjusted cyclic axis the stored time is an offset from the axis min, so adding min
     * restores the position.
     */
    public double getRelativeTime() {
        // get the number of elements and bump the x value to
        // relative time - for instance, hours of day
        // if the axis is adjusted
        if ((owner != null) && (owner.xAxis != null)) {
            int numElements = owner.xAxis.getNumberOfElements();
            if ((numElements > 0) && owner.xAxis.isAdjusted()) {
                // adjust back to relative time
                return time + owner.xAxis.getMin();
            }
        }

        // non-adjusted axis
        return time;
    }

    public double getTime() {
        return time;
    }

    public String getTimeString() {
        return String.valueOf(time);
    }

    public double getDouble() {
        return ((Double) data).doubleValue();
    }

    public String getDoubleString() {
        return String.valueOf(data);
    }

    public double getX() {
        if (m_rect != null) {
            return m_rect.x + m_rect.width / 2.0;
        } else {
            return -1;
        }
    }

    public double getY() {
        if (m_rect != null) {
            return m_rect.y + m_rect.height / 2.0;
        } else {
            return -1;
        }
    }

    /**
     * Adding one cycle before the modulo puts times that wrapped past the cycle end after the
     * earlier ones: on an hour axis starting at 20, time 21 maps to 1 and time 2 to (2+24-20)%24 =
     * 6 of 8 units. pixelsPerX is not read.
     */
    public int calculateX(double startTime, double totalTime,
            double pixelsPerX, int width) {
        double ellapsed = (int) (getTime() + owner.xAxis.getNumberOfElements() - startTime);

        // only mod if the axis has a fixed number of elements
        if (owner.xAxis.getNumberOfElements() > 0) {
            ellapsed = ellapsed % owner.xAxis.getNumberOfElements(); // factor
        }

        return (int) ((ellapsed / totalTime) * width);
    }

    /**
     * Scales the value down by the series factor; callers subtract the result from the bottom edge
     * because screen y grows downward.
     */
    public int calculateY(double min, double pixelsPerY) {
        double val = getDouble() / owner.getFactor();
        int y = (int) ((val - min) * pixelsPerY);
        return y;
    }

    public boolean isOver(int x, int y) {
        if (m_rect == null) {
            return false;
        } else {
            return m_rect.contains(x, y);
        }
    }

    /**
     * Returns true only when the highlight moved to this point, so a caller can tell whether
     * anything changed.
     */
    public boolean setHighlighted() {
        if (owner.getHighlighted() != this) {
            owner.setHighlighted(this);
            return true;
        }
        return false;
    }

    public void draw(Graphics g, int left, int bottom, int itemOffset,
            int chartWidth, int chartHeight, double pixelsPerX,
            double pixelsPerY, int xOffset, double startTime,
            double totalTime, int min, int width, PlotData prevPd) {
        int x, y, px = 0, py = 0;
        Graphics2D g2d;

        if (owner == null)
            return;

        if (g == null)
            return;

        // The passed start and total times are replaced by the axis's own, so every point of a
        // series shares one mapping.
        startTime = owner.xAxis.getMin();
        totalTime = owner.xAxis.getAdjustedMax() - owner.xAxis.getMin();

        x = calculateX(startTime, totalTime, pixelsPerX, chartWidth) + xOffset;
        y = bottom - calculateY(min, pixelsPerY);

        if (prevPd != null) {
            px = prevPd.calculateX(startTime, totalTime, pixelsPerX, chartWidth)
                    + xOffset;
            py = bottom - prevPd.calculateY(min, pixelsPerY);
        }

        if (owner.getHighlighted() == this) {
            // mark the highlighted point with a red line
            g.setColor(Color.RED);
            g.drawLine(x + left + itemOffset + (width / 2),
                    bottom - chartHeight, x + left + itemOffset + (width / 2),
                    bottom);
        }

        g.setColor(owner.color);
        // Types other than LINE and BAR, including the default SQUARE, draw nothing and keep the
        // previous hit area.
        switch (owner.type) {
        case (PlotSeries.LINE):
            if (prevPd == null)
                break;
            g2d = (Graphics2D) g;
            // The hit area is a one-pixel strip along the current y from the previous x to this
            // one.
            m_rect = new Rectangle(px + left, y, x - px, 1);
            g2d.draw(new Line2D.Double(px + left, py, x + left, y));
            break;
        case (PlotSeries.BAR):
            // A zero value still gets a one-pixel bar so it stays visible and can be hovered.
            if (y == bottom)
                y = bottom - 1; // just make it a little bar
            m_rect = new Rectangle(x + left + itemOffset, y, width, bottom - y);
            g.fillRect(x + left + itemOffset, y, width, bottom - y);
            break;
        }
    }

    // clone the guy
    public Object clone() {
        // The hit rectangle is copied; data and owner are shared.
        PlotData pd = new PlotData();
        pd.time = this.time;
        pd.data = this.data;
        pd.owner = this.owner;
        if (m_rect != null) {
            pd.m_rect = (Rectangle) m_rect.clone();
        }
        return pd;
    }

    public String toString() {
        return getTimeString() + " : " + getDoubleString();
    }

    /**
     * Leaves no hit area, so isOver is false and getX and getY return -1 until the point is drawn
     * again.
     */
    void invalidate() {
        m_rect = null;
        return;
    }
}
