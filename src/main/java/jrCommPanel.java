/*
 * Builds a status bar of three labels, info on the left and a version label plus a coloured status
 * box on the right, which callers address by the PANEL_ constants through setPanelText and
 * setPanelColor. The constructor runs initComponents once to build the nested layout, so the
 * labels exist only after construction. A static helper separately creates, sizes and shows a
 * small non-modal working dialog next to a parent component.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Timer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

public class jrCommPanel extends javax.swing.JPanel {

    /**
     * Selectors for setPanelText and setPanelColor; any other value matches no label.
     */
    public static final int PANEL_INFO = 1;
    public static final int PANEL_VERSION = 2;
    public static final int PANEL_STATUS = 3;
    public static final Color INTEG_RED = new Color(216, 30, 5);
    public static final String START_APP = "START the Application";
    public static final String STOP_APP = "STOP the Application";

    protected JDialog connectionLostDialog = null;
    private JDialog appControlDialog = null;

    protected String appName = "";
    protected String appVersion = "";

    private Timer watchdogTimer = null;

    private long watchdogMillis = 0;
    private long lastWatchdogTime = 0;
    private long lastWatchdogMillis = 0;

    private String appControl = START_APP;

    /**
     * Static, so one popup menu is shared by every panel.
     */
    public static JPopupMenu popupMenu = new javax.swing.JPopupMenu();

    /** Creates new form jrCommPanel */
    public jrCommPanel() {
        initComponents();
    }

    /**
     * An unknown panel value leaves label null, so setText throws a NullPointerException, whereas
     * setPanelColor ignores it.
     */
    public void setPanelText(int panel, String text) {
        JLabel label = null;
        switch (panel) {
            case PANEL_INFO:
                label = labelInfo;
                break;
            case PANEL_VERSION:
                label = labelVersion;
                break;
            case PANEL_STATUS:
                label = labelStatus;
                break;
        }
        label.setText(text);
    }

    /**
     * Only the status label is opaque, so the colour paints visibly there alone unless another
     * label is made opaque.
     */
    public void setPanelColor(int panel, Color color) {
        JLabel label = null;
        switch (panel) {
            case PANEL_INFO:
                label = labelInfo;
                break;
            case PANEL_VERSION:
                label = labelVersion;
                break;
            case PANEL_STATUS:
                label = labelStatus;
                break;
        }

        if (label != null) {
            label.setBackground(color);
        }
    }

    public void monitorWatchdog() {
    }

    /**
     * Null title or desc fall back to "Working". The dialog is packed around the bold label, grown
     * by 100 pixels wide and 50 high, so a packed 120 by 40 becomes 220 by 90, and returned
     * already visible.
     */
    public static JDialog createWorkingDialog(Component parent, String title, String desc) {
        if (title == null) {
            title = "Working";
        }

        if (desc == null) {
            desc = "Working";
        }

        JDialog dialog = new JDialog();
        dialog.setTitle(title);

        // Disposing on close is what fires windowClosed for the listener below.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent evt) {
                workingDialogClosed(evt);
            }
        });

        JLabel label = new JLabel(desc);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 12.0f));

        JPanel contentPane = new JPanel(new BorderLayout());
        contentPane.add(label, BorderLayout.CENTER);
        contentPane.setOpaque(true);
        dialog.setContentPane(contentPane);

        dialog.pack();
        dialog.setSize(dialog.getSize().width + 100, dialog.getSize().height + 50);

        // A null parent centres the dialog on the screen.
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);

        return dialog;
    }

    private static void workingDialogClosed(WindowEvent evt) {
        JDialog dialog = (JDialog) evt.getSource();
        dialog = null;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jPanel6 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        labelInfo = new javax.swing.JLabel();
        jPanel4 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        labelStatus = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        labelVersion = new javax.swing.JLabel();

        // Etched border with a white highlight and grey shadow around the whole bar.
        setBorder(javax.swing.BorderFactory.createEtchedBorder(new java.awt.Color(255, 255, 255), new java.awt.Color(153, 153, 153)));
        setLayout(new java.awt.BorderLayout());

        // jPanel6 sits at this panel's SOUTH edge; its CENTER holds the info label and its EAST
        // the right-hand group in jPanel4.
        jPanel6.setLayout(new java.awt.BorderLayout());

        jPanel1.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel1.setLayout(new java.awt.BorderLayout());

        // A single space keeps the label's text height when no info is shown.
        labelInfo.setText(" ");
        labelInfo.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 3, 2, 2));
        jPanel1.add(labelInfo, java.awt.BorderLayout.CENTER);

        jPanel6.add(jPanel1, java.awt.BorderLayout.CENTER);

        // Right-hand group held at 350 by 23 preferred: the 50-wide status box at EAST, the
        // version label filling CENTER.
        jPanel4.setPreferredSize(new java.awt.Dimension(350, 23));
        jPanel4.setLayout(new java.awt.BorderLayout());

        jPanel3.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel3.setPreferredSize(new java.awt.Dimension(50, 23));
        jPanel3.setLayout(new java.awt.BorderLayout());

        // Red until setPanelColor changes it; setOpaque below is what lets the background paint.
        labelStatus.setBackground(new java.awt.Color(255, 0, 0));
        labelStatus.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        labelStatus.setText("status");
        labelStatus.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5));
        labelStatus.setOpaque(true);
        labelStatus.addMouseListener(new java.awt.event.MouseAdapter() {

            public void mouseReleased(java.awt.event.MouseEvent evt) {
                labelStatusMouseReleased(evt);
            }
        });

        jPanel3.add(labelStatus, java.awt.BorderLayout.CENTER);

        jPanel4.add(jPanel3, java.awt.BorderLayout.EAST);

        jPanel2.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanel2.setPreferredSize(new java.awt.Dimension(200, 23));
        jPanel2.setLayout(new java.awt.BorderLayout());

        // TRAILING right-aligns the text in left-to-right layouts.
        labelVersion.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        labelVersion.setText("version info...");
        labelVersion.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 5, 1, 5));
        // Minimum, preferred and maximum are all 125 by 16, pinning the label's size.
        labelVersion.setMaximumSize(new java.awt.Dimension(125, 16));
        labelVersion.setMinimumSize(new java.awt.Dimension(125, 16));
        labelVersion.setPreferredSize(new java.awt.Dimension(125, 16));
        jPanel2.add(labelVersion, java.awt.BorderLayout.CENTER);

        jPanel4.add(jPanel2, java.awt.BorderLayout.CENTER);

        jPanel6.add(jPanel4, java.awt.BorderLayout.EAST);

        add(jPanel6, java.awt.BorderLayout.SOUTH);

    }

    private void labelStatusMouseReleased(java.awt.event.MouseEvent evt) {
    }

    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel6;
    /**
     * labelInfo is public and labelStatus protected, so code outside this class can set them
     * directly; labelVersion is reachable only through the setters.
     */
    public javax.swing.JLabel labelInfo;
    protected javax.swing.JLabel labelStatus;
    private javax.swing.JLabel labelVersion;
}
