/*
 * Lists the device's image buckets as albums and opens one on tap. AppData.albumList is built from
 * the media store only when it is empty, so photo selections made in other screens survive coming
 * back here. Each row is rebuilt from that shared list on every resume, and a row's list position
 * is the album's index in it.
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import daily.tools.moviemaker.weddingvideomaker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.AppData;
import unnamed.BaseActivity;

/**
 * The device's photo albums, each with its photo count and how many of them are selected.
 */
public class AlbumListActivity extends BaseActivity {
    ListView albumsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_list);
        setupToolbar("Albums").setVisibility(View.GONE);
        albumsView = (ListView) findViewById(R.id.list);
        albumsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position doubles as the album's index in AppData.albumList, because rows
                // are built from that list in its own order.
                startActivity(new Intent(AlbumListActivity.this, DisplayAlbumActivity.class).putExtra("bucketid", position));
            }
        });
    }

    /** Runs on start and on return from an album, so the counts are always the current ones. */
    @Override
    protected void onResume() {
        super.onResume();
        // The list is loaded only once, so returning here keeps the AlbumImage.order values set by
        // taps.
        if (AppData.albumList.isEmpty()) {
            loadAlbums();
        }
        ArrayList<String> rows = new ArrayList<String>();
        for (AppData.Album album : AppData.albumList) {
            // For example "Camera (12), 3 selected".
            rows.add(album.name + " (" + album.images.size() + "), " + album.selectedCount + " selected");
        }
        albumsView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    /** Reads the device's photos from the media store into one album a bucket; none is selected. */
    void loadAlbums() {
        // A fresh load has no photo selected, so the shared total starts again at 0.
        AppData.selectedImageCount = 0;
        // The projection's order fixes the column indices used below: 0 id, 1 file path, 2 bucket
        // id, 3 bucket name.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return;
        }
        // Maps bucket id to its album so each photo joins the album of its bucket; albums land in
        // albumList in the order their first photo appears.
        HashMap<String, AppData.Album> buckets = new HashMap<String, AppData.Album>();
        while (cursor.moveToNext()) {
            AppData.Album album = buckets.get(cursor.getString(2));
            if (album == null) {
                album = new AppData.Album();
                album.name = cursor.getString(3);
                buckets.put(cursor.getString(2), album);
                AppData.albumList.add(album);
            }
            AppData.AlbumImage image = new AppData.AlbumImage();
            image.id = cursor.getInt(0);
            image.uri = Uri.fromFile(new File(cursor.getString(1)));
            album.images.add(image);
        }
        cursor.close();
    }
}
