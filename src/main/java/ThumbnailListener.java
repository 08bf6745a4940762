/**
 * Callback that receives the Thumbnail reported as selected.
 */
public interface ThumbnailListener {
    public void selected(Thumbnail t);
}
