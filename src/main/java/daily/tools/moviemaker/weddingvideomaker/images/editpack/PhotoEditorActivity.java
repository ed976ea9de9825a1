/*
 * Lets the user turn one slide, the file QyzxcTmp/<position>.jpg under the app folder, in steps of
 * 90 degrees and write it back. Rotation changes only the in-memory bitmap, and the file changes
 * only when the next button is pressed. Either way the caller gets the slide's position back in
 * extra "position", with RESULT_OK after a save and RESULT_CANCELED otherwise.
 */
package daily.tools.moviemaker.weddingvideomaker.images.editpack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import daily.tools.moviemaker.weddingvideomaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import unnamed.BaseActivity;

/**
 * Edits one slide of the maker screen: rotate turns it by 90 degrees, next saves it over the
 * slide file. The slide's position goes back either way.
 */
public class PhotoEditorActivity extends BaseActivity {
    File slideFile;
    Bitmap photo;
    ImageView photoView;
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_editor);
        position = getIntent().getIntExtra("position", 0);
        // Set first, so leaving by back or by the toolbar's back button still hands the caller the
        // position, marked as cancelled.
        setResult(RESULT_CANCELED, new Intent().putExtra("position", position));
        // The same name SelectImageActivity.SlidesTask gives slide i, so position 3 opens
        // QyzxcTmp/3.jpg.
        slideFile = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_folder_name) + "/QyzxcTmp/" + position + ".jpg");
        photo = BitmapFactory.decodeFile(slideFile.getPath());
        photoView = (ImageView) findViewById(R.id.ivPhoto);
        photoView.setImageBitmap(photo);
        findViewById(R.id.btnRotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // Each tap builds a new bitmap from the current one, so turns add up and width and
                // height swap: 1080x720 becomes 720x1080, then 1080x720 again after a second tap.
                photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
                photoView.setImageBitmap(photo);
            }
        });
        setupToolbar("Edit Photo").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    FileOutputStream out = new FileOutputStream(slideFile);
                    // Overwrites the slide in place at JPEG quality 90, so the rotation is kept on
                    // disk.
                    photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The loader would otherwise show the slide as it was before the edit.
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
                setResult(RESULT_OK, new Intent().putExtra("position", position));
                finish();
            }
        });
    }
}
