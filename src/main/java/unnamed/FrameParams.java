package unnamed;

import android.graphics.Bitmap;

/**
 * Per-slide frame settings, one entry a selected image.
 */
public class FrameParams {
    public Bitmap image;
    public Bitmap overlay;
    public int left;
    public int top;
    public int size;
}
