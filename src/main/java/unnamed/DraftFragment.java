package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * My Drafts: the photos the database holds, as thumbnails.
 */
public class DraftFragment extends Fragment {
    Context context;
    ImageLoader imageLoader;

    public DraftFragment(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    /** The constructor Android uses when it rebuilds the fragment; the context is then its activity. */
    public DraftFragment() {
        this(null, ImageLoader.getInstance());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        DatabaseHelper db = new DatabaseHelper(context);
        ArrayList<String> paths = db.getImagePaths();
        db.close();
        GridView grid = new GridView(context);
        grid.setNumColumns(3);
        grid.setAdapter(new ThumbnailAdapter(context, imageLoader, paths));
        return grid;
    }
}
