/*
 * Supplies the maker screen's ViewPager with one page a selected image; the count comes from
 * AppData.selectedImages. Each page is a FrameLayout that stacks three things: the slide file read
 * from QyzxcTmp in the app folder, the theme image from AppData.themePath when one is set, and an
 * Edit button that hands the position to the activity. show loads each image at the frame size.
 * When AppData.filterIndex is not -1, show swaps in a filtered copy once the load ends.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.veltefen.maker.VideoMakerActivity;

import daily.tools.moviemaker.weddingvideomaker.R;
import daily.tools.moviemaker.weddingvideomaker.tovideo.utils.PreferenceManager;

/**
 * The slides of the maker screen, one a page, with the chosen filter and the theme on top.
 */
public class ImagePagerAdapter extends PagerAdapter {
    VideoMakerActivity activity;
    ImageLoader imageLoader;

    public ImagePagerAdapter(VideoMakerActivity activity, ImageLoader imageLoader) {
        this.activity = activity;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return AppData.selectedImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        FrameLayout page = new FrameLayout(activity);
        ImageView slide = new ImageView(activity);
        page.addView(slide);
        // The slide comes from the file named after the position, such as 2.jpg for the third
        // page, not from the ImageData path.
        show("file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + activity.getString(R.string.app_folder_name) + "/QyzxcTmp/" + position + ".jpg", slide);
        if (AppData.themePath != null) {
            ImageView theme = new ImageView(activity);
            // Added after the slide so it draws over it; the Edit button, added last, sits over
            // both, and without a theme a page has two children.
            page.addView(theme);
            show(AppData.themePath, theme);
        }
        Button edit = new Button(activity);
        edit.setText("Edit");
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is captured when the page is made, so each button edits the slide of
                // its own page.
                activity.openPhotoEditor(position);
            }
        });
        page.addView(edit, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        container.addView(page);
        return page;
    }

    /**
     * Loads at frame size, so the pager does not share a cached bitmap with the preview, which
     * recycles its own, and into the view itself, so it never takes over the preview's load of
     * the same slide.
     */
    void show(String uri, final ImageView view) {
        int size = PreferenceManager.getFrameSize();
        imageLoader.displayImage(uri, new ImageViewAware(view), null, new ImageSize(size, size), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View unused, Bitmap bitmap) {
                // With no filter the loader's own bitmap stays in the view; otherwise a filtered
                // bitmap replaces it. The theme overlay goes through this same method, so it is
                // filtered too.
                if (AppData.filterIndex != -1) {
                    view.setImageBitmap(new BitmapFilter(activity, bitmap).apply(AppData.filterIndex, false));
                }
            }
        }, null);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removing the view is enough, because instantiateItem returned that view as the key.
        container.removeView((View) object);
    }
}
