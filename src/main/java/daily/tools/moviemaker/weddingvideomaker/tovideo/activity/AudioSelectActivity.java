/*
 * Shows the device's songs, sorted by title, as a single-choice list. The songs come from the
 * media store, which is read once when the screen is created. Tapping a song finishes with
 * RESULT_OK and the song's title in "audioname" and its file path in "audiopath".
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import unnamed.BaseActivity;

/**
 * The device's songs; a tap returns the song's name and path.
 */
public class AudioSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The names and the paths are parallel lists: index i of both is the same song.
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<String> paths = new ArrayList<String>();
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA}, null, null, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
                paths.add(cursor.getString(1));
            }
            cursor.close();
        }
        ListView songsView = new ListView(this);
        songsView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        songsView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        // Checks the row given in extra "mindex"; the value is -1 when the caller passes none.
        songsView.setItemChecked(getIntent().getIntExtra("mindex", -1), true);
        songsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes both parallel lists.
                setResult(RESULT_OK, new Intent().putExtra("audioname", names.get(position)).putExtra("audiopath", paths.get(position)));
                finish();
            }
        });
        setContentView(songsView);
    }
}
