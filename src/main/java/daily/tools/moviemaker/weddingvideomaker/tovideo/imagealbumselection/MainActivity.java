/*
 * Is the home screen. It installs the themes on creation and routes each of its buttons, through
 * the layout's onClick handler open, to the screen that button names.
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.imagealbumselection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import daily.tools.moviemaker.weddingvideomaker.R;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.AlbumListActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.DraftActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.GiftAppsListActivity;

import unnamed.BaseActivity;
import unnamed.ThemeMenu;

/**
 * The home screen: make a video, My Drafts or Apps Suggestion.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ThemeMenu.installThemes(this);
    }

    /** The buttons' click handler, named in the layout. */
    public void open(View view) {
        // btnCreate opens the album list and btnDrafts the drafts; any other id opens
        // GiftAppsListActivity.
        Class<?> screen = view.getId() == R.id.btnCreate ? AlbumListActivity.class
                : view.getId() == R.id.btnDrafts ? DraftActivity.class : GiftAppsListActivity.class;
        startActivity(new Intent(this, screen));
    }
}
