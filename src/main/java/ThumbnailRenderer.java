/*
 * Renders each list cell as the Thumbnail value itself, resized to a ninth of the list's visible
 * width and its full visible height.
 */
import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

class ThumbnailRenderer extends Thumbnail implements ListCellRenderer {

    public ThumbnailRenderer() {
    }

    public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {

        Thumbnail th = (Thumbnail) value;
        th.setThumbnailSize((int) Math.round(list.getVisibleRect().width / 9.0), list.getVisibleRect().height);

        // Fires on every render of a selected cell, including repaints.
        if (isSelected) {
            th.fireSelected();
        }
        return th;
    }
}
