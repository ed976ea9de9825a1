/*
 * Lists every file under assets/stickers as a three-column grid of thumbnails. Tapping a sticker
 * returns its uri in extra "sticker" with RESULT_OK.
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;

import unnamed.BaseActivity;
import unnamed.ThumbnailAdapter;

/**
 * The stickers the app ships in assets; a tap returns the chosen one's assets:// uri.
 */
public class StickerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> uris = new ArrayList<String>();
        try {
            for (String name : getAssets().list("stickers")) {
                uris.add("assets://stickers/" + name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new ThumbnailAdapter(this, ImageLoader.getInstance(), uris));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("sticker", uris.get(position)));
                finish();
            }
        });
        setContentView(grid);
    }
}
