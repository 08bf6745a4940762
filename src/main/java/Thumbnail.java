import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A small picture of one chart in the chart list. It paints the last chart image it was given,
 * scaled into its own area, and tells its listener when it becomes the selected chart.
 */
public class Thumbnail extends JPanel {

    private Image m_thumbnail = null;
    private ThumbnailListener m_listener = null;

    public void setListener(ThumbnailListener listener) {
        m_listener = listener;
    }

    public void setThumbnail(Image thumbnail) {
        m_thumbnail = thumbnail;
    }

    /**
     * The size this thumbnail asks for as a list cell.
     */
    public void setThumbnailSize(int width, int height) {
        setPreferredSize(new Dimension(width, height));
    }

    public void fireSelected() {
        if (m_listener != null) {
            m_listener.selected(this);
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (m_thumbnail != null) {
            g.drawImage(m_thumbnail, 0, 0, getWidth(), getHeight(), null);
        }
    }
}
