/*
 * Plays the file or uri in extra "videourl" full-screen with standard media controls.
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import daily.tools.moviemaker.weddingvideomaker.R;

import unnamed.BaseActivity;

/**
 * Plays the video in extra "videourl", with media controls.
 */
public class VideoViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        setupToolbar("My Video").setVisibility(View.GONE);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("videourl"));
        // Playback starts at once, without waiting for a tap.
        videoView.start();
    }
}
