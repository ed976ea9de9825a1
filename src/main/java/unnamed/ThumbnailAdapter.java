/*
 * Adapts a list of image uris to a GridView with one ImageView a cell, loaded through the image
 * loader it is handed. getView reuses the recycled view when there is one. It still resets the
 * size and crop before starting each load, so every cell fills the column width at 110 dp high,
 * whatever it showed before.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Grid cells of square thumbnails, one an image uri, shown through the handed loader.
 */
public class ThumbnailAdapter extends BaseAdapter {
    Context context;
    ImageLoader imageLoader;
    List<String> uris;

    public ThumbnailAdapter(Context context, ImageLoader imageLoader, List<String> uris) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.uris = uris;
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    public Object getItem(int position) {
        return uris.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow places in the list, not the uris.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only views this adapter made come back as convertView, so the cast to ImageView holds.
        ImageView imageView = convertView == null ? new ImageView(context) : (ImageView) convertView;
        imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppData.dpToPx(110)));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageLoader.displayImage(uris.get(position), imageView);
        return imageView;
    }
}
