/*
 * Pages one album of AppData.albumList, chosen by bucketId, as a single three-column grid. A tap
 * toggles the photo's selection through toggle, which gives the photo an order value that keeps
 * the taps' sequence and keeps AppData.selectedImageCount in step. The grid is then redrawn and
 * DisplayAlbumActivity's title is refreshed.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.DisplayAlbumActivity;

import java.util.ArrayList;

/**
 * The photos of one album as a grid; a tap selects or unselects a photo.
 */
public class AlbumPagerAdapter extends PagerAdapter {
    Context context;
    ImageLoader imageLoader;
    /**
     * An index into AppData.albumList, the row position from AlbumListActivity.
     */
    int bucketId;

    public AlbumPagerAdapter(FragmentManager fragmentManager, int maxSelection, Context context, ImageLoader imageLoader, int bucketId) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.bucketId = bucketId;
    }

    /**
     * A selected photo gets the order after the highest one in all albums, so the selection
     * keeps the order of the taps; an unselected one gets -1.
     */
    public static void toggle(AppData.AlbumImage image) {
        // An order of 0 or more means the photo is selected, so this tap unselects it; the other
        // photos keep their orders, gaps and all.
        if (image.order >= 0) {
            image.order = -1;
            AppData.selectedImageCount--;
        } else {
            // Scans every album, so the order runs across albums: with orders 0 and 2 taken the
            // new photo gets 3, and with none selected every order is -1 and it gets 0.
            int next = 0;
            for (AppData.Album album : AppData.albumList) {
                for (AppData.AlbumImage other : album.images) {
                    next = Math.max(next, other.order + 1);
                }
            }
            image.order = next;
            AppData.selectedImageCount++;
        }
    }

    @Override
    public int getCount() {
        // One page holds the whole album.
        return 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same list objects as AppData's, so toggle's changes show in every screen that reads
        // them.
        final ArrayList<AppData.AlbumImage> images = AppData.albumList.get(bucketId).images;
        ArrayList<String> uris = new ArrayList<String>();
        for (AppData.AlbumImage image : images) {
            uris.add(image.uri.toString());
        }
        final ThumbnailAdapter adapter = new ThumbnailAdapter(context, imageLoader, uris) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = (ImageView) super.getView(position, convertView, parent);
                // Selected photos get a tinted overlay; 0, a fully transparent colour, leaves the
                // others untinted.
                imageView.setColorFilter(images.get(position).order >= 0 ? 0x992E7D32 : 0);
                return imageView;
            }
        };
        GridView grid = new GridView(context);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
                // Redraws the grid so the tapped photo's tint follows its new state.
                adapter.notifyDataSetChanged();
                DisplayAlbumActivity.updateTitle();
            }
        });
        // The grid is both the page view and the key object, matching isViewFromObject's identity
        // test.
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
