/*
 * Checks that BitmapFilter indexes 0 to 3 turn an rgb(200, 100, 50) pixel grey, sepia, warmer and
 * cooler without recycling the source. It then checks that SingleFingerView moves a sticker when
 * its body is dragged, and turns or scales it around its centre when its bottom-right corner is
 * dragged.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import daily.tools.moviemaker.weddingvideomaker.AppTestCase;
import daily.tools.moviemaker.weddingvideomaker.video.sticker.SingleFingerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FilterAndStickerTest extends AppTestCase {

    @Test
    public void eachFilterChangesThePixelsItsOwnWay() {
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 100, 50));
        int grey = new BitmapFilter(null, photo).apply(0, false).getPixel(1, 1);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        int sepia = new BitmapFilter(null, photo).apply(1, false).getPixel(1, 1);
        assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia) && Color.blue(sepia) > 100);
        int warm = new BitmapFilter(null, photo).apply(2, false).getPixel(1, 1);
        assertTrue(Color.red(warm) > 200 && Color.blue(warm) < 50);
        int cool = new BitmapFilter(null, photo).apply(3, false).getPixel(1, 1);
        assertTrue(Color.red(cool) < 200 && Color.blue(cool) > 50);
        assertEquals(255, Color.alpha(cool));
        assertFalse(photo.isRecycled());
    }

    @Test
    public void theStickerReportsItsPlaceSizeAndAngleAfterMovingRotatingAndScaling() {
        SingleFingerView sticker = new SingleFingerView(RuntimeEnvironment.getApplication(), null);
        sticker.layout(0, 0, 400, 400);
        sticker.setDrawable(new BitmapDrawable(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        sticker.showControls();
        // The 100 px sticker starts centred at 200,200 with its corner at 150,150; dragging its
        // body by 30,20 moves the corner to 180,170.
        drag(sticker, 210, 210, 30, 20);
        assertEquals(180, sticker.getImageX(), 0.01);
        assertEquals(170, sticker.getImageY(), 0.01);

        // The bottom-right corner at 280,270 is the handle. From the centre 230,220 it goes from
        // 50,50 to -50,50, a 90° turn at the same distance, so the width stays 100.
        drag(sticker, 280, 270, -100, 0);
        assertEquals(90, sticker.getRotation(), 0.01);
        assertEquals(100, sticker.getImageWidth());
        // From 180,270 to 130,320, the offset from the centre doubles from -50,50 to -100,100. The
        // size becomes 200, the angle stays, and x becomes 230 - 100 = 130.
        drag(sticker, 180, 270, -50, 50);
        assertEquals(200, sticker.getImageWidth());
        assertEquals(200, sticker.getImageHeight());
        assertEquals(130, sticker.getImageX(), 0.01);
        assertEquals(90, sticker.getRotation(), 0.01);

        long t = 0;
        // A touch at 5,5 misses both the sticker and its handle, so the view does not take it.
        assertFalse(sticker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0)));

        // A 64 px sticker, smaller than the handle's reach: a drag from its centre, or near it, moves it.
        sticker = new SingleFingerView(RuntimeEnvironment.getApplication(), null);
        sticker.layout(0, 0, 400, 400);
        sticker.setDrawable(new BitmapDrawable(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        sticker.showControls();
        // The corner starts at 168,168, so two body drags of -60,50 each end it at 48,268 with
        // size and angle unchanged.
        drag(sticker, 200, 200, -60, 50);
        drag(sticker, 145, 245, -60, 50);
        assertEquals(48, sticker.getImageX(), 0.01);
        assertEquals(268, sticker.getImageY(), 0.01);
        assertEquals(64, sticker.getImageWidth());
        assertEquals(0, sticker.getRotation(), 0.01);
    }
}
