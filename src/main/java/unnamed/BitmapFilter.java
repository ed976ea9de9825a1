package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * The colour filters of the maker screen, each a colour matrix applied to every pixel.
 */
public class BitmapFilter {
    public static final String[] NAMES = {"Grey", "Sepia", "Warm", "Cool"};
    static final float[][] MATRICES = {
            {0.30f, 0.59f, 0.11f, 0, 0, 0.30f, 0.59f, 0.11f, 0, 0, 0.30f, 0.59f, 0.11f, 0, 0, 0, 0, 0, 1, 0},
            {0.393f, 0.769f, 0.189f, 0, 0, 0.349f, 0.686f, 0.168f, 0, 0, 0.272f, 0.534f, 0.131f, 0, 0, 0, 0, 0, 1, 0},
            {1.2f, 0, 0, 0, 10, 0, 1.05f, 0, 0, 0, 0, 0, 0.8f, 0, 0, 0, 0, 0, 1, 0},
            {0.8f, 0, 0, 0, 0, 0, 1.05f, 0, 0, 0, 0, 0, 1.2f, 0, 10, 0, 0, 0, 1, 0}};
    Bitmap source;

    public BitmapFilter(Context context, Bitmap source) {
        this.source = source;
    }

    /** Returns a filtered copy of the photo; the photo itself is recycled when asked. */
    public Bitmap apply(int filterIndex, boolean recycleSource) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(MATRICES[filterIndex]));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        if (recycleSource) {
            source.recycle();
        }
        return result;
    }
}
