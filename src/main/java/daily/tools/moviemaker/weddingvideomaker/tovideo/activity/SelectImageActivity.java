/*
 * Shows the photos in AppData.selectedImages as a grid. The next button turns them into the maker
 * screen's slides. A background task writes each photo as a square JPEG of the frame size while a
 * progress dialog blocks the screen. When the task finishes, the image loader's caches are cleared
 * and VideoMakerActivity is started with the caller's "instaidx" extra.
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.veltefen.maker.VideoMakerActivity;

import daily.tools.moviemaker.weddingvideomaker.R;
import daily.tools.moviemaker.weddingvideomaker.tovideo.utils.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppData;
import unnamed.BaseActivity;
import unnamed.ImageData;
import unnamed.ThumbnailAdapter;

/**
 * The selected photos in their order. Next makes them the maker screen's slides.
 */
public class SelectImageActivity extends BaseActivity {
    ImageLoader imageLoader;
    ArrayList<String> uris = new ArrayList<String>();
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image);
        imageLoader = ImageLoader.getInstance();
        // Configures the shared loader with defaults before the grid asks it for thumbnails.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        for (ImageData image : AppData.selectedImages) {
            uris.add(image.isLocal ? "file://" + image.path : image.path);
        }
        setupToolbar("Selected (" + uris.size() + ")").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Indeterminate and not cancelable, so the user waits until onPostExecute
                // dismisses it.
                progressDialog = ProgressDialog.show(SelectImageActivity.this, null, "Preparing...", true, false);
                new SlidesTask().execute();
            }
        });
        ((GridView) findViewById(R.id.grid)).setAdapter(new ThumbnailAdapter(this, imageLoader, uris));
    }

    /**
     * Writes each photo, scaled and centre-cropped to the frame size, as QyzxcTmp/0.jpg, 1.jpg ...
     * in selection order, where the maker screen reads its slides.
     */
    class SlidesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            File folder = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_folder_name) + "/QyzxcTmp");
            folder.mkdirs();
            // Side of the square output in pixels; with no setting stored this is the screen
            // width.
            int size = PreferenceManager.getFrameSize();
            try {
                for (int i = 0; i < uris.size(); i++) {
                    String path = Uri.parse(uris.get(i)).getPath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // The first pass only fills options.outWidth and outHeight; no pixels are
                    // decoded.
                    BitmapFactory.decodeFile(path, options);
                    // VideoMakerActivity.calculateInSampleSize picks the subsampling from those
                    // bounds and the target size, so the full photo never has to be decoded.
                    options.inSampleSize = VideoMakerActivity.calculateInSampleSize(options, size, size);
                    options.inJustDecodeBounds = false;
                    // Scales the photo to cover size x size and crops the centre: with a size of
                    // 1080, a 4000x3000 photo ends up as a 1080x1080 slide.
                    Bitmap slide = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(path, options), size, size);
                    // The index i is the slide's position, the same number PhotoEditorActivity
                    // reads back.
                    FileOutputStream out = new FileOutputStream(new File(folder, i + ".jpg"));
                    slide.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // The slides keep their names from one video to the next, so no cached copy may stay.
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
            startActivity(new Intent(SelectImageActivity.this, VideoMakerActivity.class).putExtra("instaidx", getIntent().getIntExtra("instaidx", 0)));
        }
    }
}
