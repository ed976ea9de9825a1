package daily.tools.moviemaker.weddingvideomaker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.veltefen.maker.VideoMakerActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import unnamed.AppData;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: fresh app state, device input and waiting for background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /** The device's storage and the app's folder in it. */
    public static String storage, app;
    /** The media store's rows: photos (id, path, bucket id, bucket name) and songs (title, path). */
    public static MatrixCursor photos, songs;

    /** The device's media store, answering from the rows above. */
    public static class MediaStoreProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return uri.getPath().contains("audio") ? songs : photos; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void freshApp() {
        storage = Environment.getExternalStorageDirectory().getPath();
        app = storage + "/WeddingVideoMaker";
        AppData.albumList.clear();
        AppData.selectedImages.clear();
        AppData.frameParams.clear();
        AppData.selectedImageCount = 0;
        AppData.themePath = null;
        AppData.filterIndex = -1;
        VideoMakerActivity.stickerViews.clear();
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        photos = new MatrixCursor(new String[]{"_id", "_data", "bucket_id", "bucket_display_name"});
        songs = new MatrixCursor(new String[]{"title", "_data"});
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** A JPEG of one colour at path. */
    public static String jpeg(String path, int color, int size) throws Exception {
        new File(path).getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(path);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return path;
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Whether a pixel is that colour, give or take what JPEG changes. */
    public static boolean near(int pixel, int colour) {
        return Math.abs(Color.red(pixel) - Color.red(colour)) < 40 && Math.abs(Color.green(pixel) - Color.green(colour)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 40;
    }

    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** Touches the view at (x, y) and moves the touch by (dx, dy). */
    public static void drag(View view, float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
