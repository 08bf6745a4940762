/*
 * Stands in for the device maker's JNIOR client library, which is not to be had.
 */
package JniorProtocol.Helpers.Effects;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A status line and a sub-status line.
 */
public class DetailView extends JPanel {

    private JLabel lblStatus = new JLabel(" ", SwingConstants.CENTER);
    public JLabel lblSubStatus = new JLabel(" ", SwingConstants.CENTER);

    public DetailView() {
        setLayout(new GridLayout(2, 1, 0, 5));
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY),
                BorderFactory.createEmptyBorder(15, 30, 15, 30)));
        add(lblStatus);
        add(lblSubStatus);
    }

    public void setStatusText(String text) {
        lblStatus.setText(text);
    }

    public void setSubStatusText(String text) {
        lblSubStatus.setText(text);
    }
}
