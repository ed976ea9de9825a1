/*
 * Drives the album-picking screens against the fake media store that AppTestCase sets up. albums()
 * fills the photo rows and starts the album list, open() clicks a list row and builds
 * DisplayAlbumActivity from the intent the list started, and tap() clicks a cell in the album's
 * first grid page. Selection lives in static AppData, which freshApp clears before each test, so
 * every test starts with nothing selected. The last test skips the list and starts
 * SelectImageActivity from images placed directly in AppData.selectedImages.
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;

import com.veltefen.maker.VideoMakerActivity;

import daily.tools.moviemaker.weddingvideomaker.AppTestCase;
import daily.tools.moviemaker.weddingvideomaker.R;
import daily.tools.moviemaker.weddingvideomaker.tovideo.utils.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import unnamed.AppData;
import unnamed.DatabaseHelper;
import unnamed.ImageData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlbumsTest extends AppTestCase {

    /** Two albums on the device: Wedding with two photos, Party with one. */
    ActivityController<AlbumListActivity> albums() throws Exception {
        // Columns follow the photos cursor: id, path, bucket id, bucket name. Rows sharing bucket
        // "b1" form one album, so the list is expected to show Wedding with 2 photos first and
        // Party with 1 second.
        photos.addRow(new Object[]{11, jpeg(storage + "/DCIM/w1.jpg", 0xFFFF0000, 400), "b1", "Wedding"});
        photos.addRow(new Object[]{12, jpeg(storage + "/DCIM/w2.jpg", 0xFF00FF00, 400), "b1", "Wedding"});
        photos.addRow(new Object[]{13, jpeg(storage + "/DCIM/p1.jpg", 0xFF0000FF, 400), "b2", "Party"});
        return Robolectric.buildActivity(AlbumListActivity.class).setup();
    }

    DisplayAlbumActivity open(AlbumListActivity list, int row) {
        // The album screen is built from the exact intent the list started, so it gets whatever
        // extras the list put in for the clicked row.
        shadowOf((ListView) list.findViewById(R.id.list)).performItemClick(row);
        return Robolectric.buildActivity(DisplayAlbumActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    void tap(DisplayAlbumActivity album, int photo) {
        // Only the ViewPager's first child is used, so tap reaches photos on the first page; the
        // index is passed as both position and id.
        GridView grid = (GridView) album.viewPager.getChildAt(0);
        grid.performItemClick(null, photo, photo);
    }

    @Test
    public void albumsAreListedAndAPhotoTapTogglesItsSelectionAndBackStoresTheCount() throws Exception {
        ActivityController<AlbumListActivity> list = albums();
        ListView rows = (ListView) list.get().findViewById(R.id.list);
        assertEquals("Wedding (2), 0 selected", rows.getAdapter().getItem(0));
        assertEquals("Party (1), 0 selected", rows.getAdapter().getItem(1));

        DisplayAlbumActivity album = open(list.get(), 0);
        // Tapping photo 1 before photo 0 checks that order records tap order: photo 1 gets 0 and
        // photo 0 gets 1, and the title counts 2.
        tap(album, 1);
        tap(album, 0);
        assertEquals("Photos (2)", DisplayAlbumActivity.toolbarTitle.getText().toString());
        assertEquals(1, AppData.albumList.get(0).images.get(0).order);
        assertEquals(0, AppData.albumList.get(0).images.get(1).order);
        // A second tap on a selected photo clears it to order -1, and the title drops to 1.
        tap(album, 1);
        assertEquals(-1, AppData.albumList.get(0).images.get(1).order);
        assertEquals("Photos (1)", DisplayAlbumActivity.toolbarTitle.getText().toString());

        album.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        assertTrue(album.isFinishing());
        // Pausing and resuming makes the list show the count the album screen left behind: 1
        // selected in Wedding.
        list.pause().resume();
        assertEquals("Wedding (2), 1 selected", rows.getAdapter().getItem(0));
    }

    @Test
    public void nextCopiesTheSelectionInTapOrderAcrossAlbumsAndOpensTheSelectedPhotos() throws Exception {
        ActivityController<AlbumListActivity> list = albums();
        // The counter starts at 10 so the ids handed out below can be checked: they come out as 11
        // and 10, not the media-store ids 13 and 12, and the counter ends at 12.
        PreferenceManager.setImageIdCounter(10);
        final DisplayAlbumActivity party = open(list.get(), 1);
        // With nothing selected, Next is expected to show a toast, keep canStart true and copy
        // nothing into selectedImages.
        party.nextButton.performClick();
        idleUntil(() -> "Select At Least One Image".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(party.canStart);
        assertEquals(0, AppData.selectedImages.size());

        // One photo in Party (p1), then one in Wedding (w2): the copied list keeps that
        // cross-album tap order, so p1 has order 0 and w2 has order 1.
        tap(party, 0);
        party.onBackPressed();
        final DisplayAlbumActivity wedding = open(list.get(), 0);
        tap(wedding, 1);
        wedding.nextButton.performClick();
        idleUntil(() -> shadowOf(wedding).peekNextStartedActivity() != null);
        assertEquals(SelectImageActivity.class.getName(), shadowOf(wedding).getNextStartedActivity().getComponent().getClassName());
        String[] paths = new String[2];
        for (int i = 0; i < 2; i++) {
            ImageData image = AppData.selectedImages.get(i);
            paths[i] = image.path;
            assertEquals(i, image.order);
        }
        assertTrue(paths[0].endsWith("p1.jpg") && paths[1].endsWith("w2.jpg"));
        assertEquals(Arrays.asList(11, 10), Arrays.asList(AppData.selectedImages.get(0).id, AppData.selectedImages.get(1).id));
        assertEquals(12, PreferenceManager.getImageIdCounter());
        assertEquals(2, new DatabaseHelper(wedding).getImagePaths().size());
        // After Next the album list is expected to be emptied and both picked paths stored in the
        // database.
        assertTrue(AppData.albumList.isEmpty());
    }

    @Test
    public void selectedPhotosNextWritesSquareSlidesInOrderAndOpensTheMaker() throws Exception {
        // Sizes 300 and 500 px, red then blue, so both a small and a large source must come out at
        // the same square frame size.
        for (int i = 0; i < 2; i++) {
            ImageData image = new ImageData();
            image.path = "file://" + jpeg(storage + "/DCIM/s" + i + ".jpg", i == 0 ? 0xFFFF0000 : 0xFF0000FF, 300 + 200 * i);
            AppData.selectedImages.add(image);
        }
        final SelectImageActivity selected = Robolectric.buildActivity(SelectImageActivity.class, new Intent().putExtra("instaidx", 3)).setup().get();
        assertEquals(2, ((GridView) selected.findViewById(R.id.grid)).getAdapter().getCount());
        selected.findViewById(R.id.ivBtnNext).performClick();
        idleUntil(() -> shadowOf(selected).peekNextStartedActivity() != null);
        Intent maker = shadowOf(selected).getNextStartedActivity();
        assertEquals(VideoMakerActivity.class.getName(), maker.getComponent().getClassName());
        assertEquals(3, maker.getIntExtra("instaidx", 0));
        for (int i = 0; i < 2; i++) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Only the bounds are decoded, which is enough to check that each output is frame-size
            // square.
            BitmapFactory.decodeFile(app + "/QyzxcTmp/" + i + ".jpg", options);
            assertEquals(PreferenceManager.getFrameSize(), options.outWidth);
            assertEquals(PreferenceManager.getFrameSize(), options.outHeight);
        }
        // File 1 is blue, so output file names follow the order of selectedImages: index 1 is the
        // second, blue image.
        int pixel = BitmapFactory.decodeFile(app + "/QyzxcTmp/1.jpg").getPixel(5, 5);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }
}
