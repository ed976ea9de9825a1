/*
 * Holds static state shared by the screens that build a video: the albums and their selection, the
 * chosen images and the filter, theme and frame settings. The lists live as long as the process
 * and are filled and read by the screens themselves. A few device helpers read connectivity and
 * display metrics.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.ArrayList;

/**
 * State the screens share while a video is made.
 */
public class AppData {

    /** One photo of an album or folder; order is its place in the selection, -1 when unselected. */
    public static class AlbumImage {
        public int id;
        public Uri uri;
        public int order = -1;
    }

    public static class Album {
        public String name;
        public ArrayList<AlbumImage> images = new ArrayList<AlbumImage>();
        /**
         * Kept on the album for the count its row in AlbumListActivity shows.
         */
        public int selectedCount;
    }

    public static class Folder {
        public ArrayList<AlbumImage> items = new ArrayList<AlbumImage>();
        public int selectedCount;
    }

    public static class ImageItem {
        public String path;
        public int order = -1;
    }

    /**
     * The total of selected photos in all albums; toggle raises and lowers it, and
     * AlbumListActivity.loadAlbums resets it to 0.
     */
    public static int selectedImageCount = 0;
    /**
     * Filled once from the media store by AlbumListActivity and indexed by row position.
     */
    public static ArrayList<Album> albumList = new ArrayList<Album>();
    public static ArrayList<Folder> folderList = new ArrayList<Folder>();
    public static ArrayList<ImageItem> extraImageList = new ArrayList<ImageItem>();
    public static ArrayList<ImageItem> addedImageList = new ArrayList<ImageItem>();
    public static ArrayList<String> previewList = new ArrayList<String>();
    public static ArrayList<String> thumbnailList = new ArrayList<String>();
    /**
     * The photos SelectImageActivity turns into slides, in that order.
     */
    public static ArrayList<ImageData> selectedImages = new ArrayList<ImageData>();
    public static String themePath = null;
    /** -1 is no filter, otherwise an index of BitmapFilter.NAMES. */
    public static int filterIndex = -1;
    public static ArrayList<FrameParams> frameParams = new ArrayList<FrameParams>();

    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo returns null when no network is active, which is treated as
        // offline.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getScreenWidth() {
        // Uses system resources, so this is the display's width in pixels for the current
        // orientation.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(int dp) {
        // Rounds dp times density: 16 dp at a density of 2.75 gives 44 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
