/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Helpers.Effects;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A glass pane that, while visible, dims the panel and shows the detail view in its middle.
 */
public class BlurPane extends JPanel {

    private static final Color DIM = new Color(255, 255, 255, 170);

    private JComponent m_panel;

    public BlurPane(JComponent panel, DetailView detailView) {
        m_panel = panel;
        setOpaque(false);
        setLayout(new GridBagLayout());
        add(detailView);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Rectangle r = SwingUtilities.convertRectangle(m_panel.getParent(), m_panel.getBounds(), this);
        g.setColor(DIM);
        g.fillRect(r.x, r.y, r.width, r.height);
    }
}
