package Plot;

import java.text.NumberFormat;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/*
 * This class will display all of the data in a table
 */
public class ViewData extends javax.swing.JFrame {
    /**
     * Table of points: column 0 holds the label or time, and columns 1 to 3 hold one series each.
     */
    private NumberFormat nf = NumberFormat.getInstance();

    /** Creates new form ViewData */
    public ViewData() {
        initComponents();
        setSize(250, 500);
        // Values are shown as whole numbers with grouping: 1234.6 becomes 1,235 where the locale
        // groups with commas.
        nf.setMaximumFractionDigits(0);
    }

    /**
     * Returns the first row whose label is null, empty or equal, so the blank starting row gets
     * reused. Returns -1 if no row qualifies.
     */
    private int getRowIndex(String label) {
        Object obj;
        boolean found = false;
        int index = -1;

        for (int k = 0; k < tblData.getRowCount(); k++) {
            obj = ((DefaultTableModel) tblData.getModel()).getValueAt(k, 0);
            if (obj == null) {
                found = true;
                index = k;
                break;
            } else if (obj.equals(label) || obj.equals("")) {
                found = true;
                index = k;
                break;
            }
        }
        return index;
    }

    // use this if doing data instead of having labels
    public void loadData(PlotSeries[] ps) {
        // Each point's time string is its row key, and series j goes to column j + 1. The table
        // has only three value columns.
        PlotData pd;
        boolean found;
        int index;

        // Any exception ends the whole load after printing; rows already written stay.
        try {
            for (int j = 0; j < ps.length; j++) {
                for (int i = 0; i < ps[j].size(); i++) {
                    pd = (PlotData) ps[j].elementAt(i);
                    String time = pd.getTimeString();

                    index = getRowIndex(pd.getTimeString());

                    found = (index >= 0);

                    // A matching row is reused only when the table already has more than i rows.
                    // Otherwise a new row is appended, even if one matched.
                    if ((tblData.getRowCount() > i) && found) {
                        // update the time - might not have appeared before on
                        // this series since a point may be at a time when the
                        // series didn't have a value
                        ((DefaultTableModel) tblData.getModel()).setValueAt(
                                time, index, 0);

                        // value can have commas
                        ((DefaultTableModel) tblData.getModel()).setValueAt(nf
                                .format(pd.data), index, j + 1);
                    } else {
                        Object[] objs = { pd.getTimeString(), "", "", "" };
                        index = tblData.getRowCount(); // add row on the end

                        // add an empty row for this point
                        ((DefaultTableModel) tblData.getModel()).addRow(objs);

                        // value can have commas
                        ((DefaultTableModel) tblData.getModel()).setValueAt(nf
                                .format(pd.data), index, j + 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // use this if making a table with labels
    public void loadData(PlotSeries labels, PlotSeries[] ps) {
        // All labels are written to the first column before any values.
        boolean found;
        int index, j;

        // need to add all of the labels first
        PlotData pd, label;

        // Labels with a negative time get no row.
        for (int i = 0; i < labels.size(); i++) {
            label = (PlotData) labels.elementAt(i);

            if (label.time < 0) {
                continue; // skip points with a negative time
            }

            index = getRowIndex((String) label.data);

            found = (index >= 0);

            if ((tblData.getRowCount() > i) && found) {
                // set label in current line
                ((DefaultTableModel) tblData.getModel()).setValueAt(label.data,
                        index, 0);
            } else {
                // add a line for this label (Could be any of the 3 series)
                Object[] objs = { label.data, "", "", "" };
                ((DefaultTableModel) tblData.getModel()).addRow(objs);
            }
        }

        // now loop through and add the values for each of the 3 series
        for (j = 0; j < 3; j++) {
            // Always reads three series, so ps needs at least three entries, and labels must be at
            // least as long as each series.
            for (int i = 0; i < ps[j].size(); i++) {
                pd = (PlotData) ps[j].elementAt(i);
                label = (PlotData) labels.elementAt(i);
                // The point goes to the row labelled with its own time, e.g. the hour of day.
                index = getRowIndex(String.valueOf((long) pd.time));

                found = (index >= 0);

                if ((tblData.getRowCount() > i) && found) {
                    // value can have commas
                    ((DefaultTableModel) tblData.getModel()).setValueAt(nf
                            .format(pd.data), index, j + 1);
                } else {
                    Object[] objs = { label.data, "", "", "" };
                    index = tblData.getRowCount(); // add row on the end

                    // add a blank row for this point
                    ((DefaultTableModel) tblData.getModel()).addRow(objs);

                    // value can have commas
                    ((DefaultTableModel) tblData.getModel()).setValueAt(nf
                            .format(pd.data), index, j + 1);
                }
            }
        }
    }

    private void initComponents() // GEN-BEGIN:initComponents
    {
        jScrollPane1 = new javax.swing.JScrollPane();
        tblData = new javax.swing.JTable();

        // The initial all-null row counts as free in getRowIndex.
        tblData.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][] { { null, null, null, null } }, new String[] {
                        "Label", "Shift 1 %", "Shift 2 %", "Shift 3 %" }) {
            Class[] types = new Class[] { java.lang.String.class,
                    java.lang.Integer.class, java.lang.Integer.class,
                    java.lang.Integer.class };
            // Every cell is read-only.
            boolean[] canEdit = new boolean[] { false, false, false, false };

            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        jScrollPane1.setViewportView(tblData);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

    } // GEN-END:initComponents

    // Variables declaration - do not modify GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable tblData;
    // End of variables declaration GEN-END:variables
}
