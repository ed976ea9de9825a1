/*
 * Drives the maker screen end to end under Robolectric. open writes three one-colour slides of
 * frame size into the app's QyzxcTmp folder, adds them to AppData.selectedImages and sets up
 * VideoMakerActivity. Tests press its buttons, pick sub-menu entries through choose, and hand
 * results from picker screens back with receiveResult, then check views, shared AppData fields and
 * files. page and preview read back drawn bitmaps, and playUntil advances the main looper clock.
 * The save tests run the ffmpeg and ffprobe command-line tools to make a song and inspect the
 * encoded video.
 */
package com.veltefen.maker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import daily.tools.moviemaker.weddingvideomaker.AppTestCase;
import daily.tools.moviemaker.weddingvideomaker.R;
import daily.tools.moviemaker.weddingvideomaker.images.editpack.PhotoEditorActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.AudioSelectActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.SelectImageActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.StickerActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.VideoViewActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.imagealbumselection.MainActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.utils.PreferenceManager;
import daily.tools.moviemaker.weddingvideomaker.video.sticker.SingleFingerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.AppData;
import unnamed.ImageData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MakerTest extends AppTestCase {
    /**
     * Red, green and blue with full alpha, one a slide, so a sampled pixel tells which slide is
     * drawn.
     */
    static final int[] COLOURS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
    ActivityController<VideoMakerActivity> controller;
    VideoMakerActivity maker;

    /** Three slides as SelectImageActivity writes them, the app's themes installed, then the maker screen. */
    void open() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 3; i++) {
            ImageData image = new ImageData();
            image.path = "file://" + jpeg(app + "/QyzxcTmp/" + i + ".jpg", COLOURS[i], PreferenceManager.getFrameSize());
            AppData.selectedImages.add(image);
        }
        // setup takes the activity through create, start and resume and makes it visible, so the
        // pager and menus exist when open returns.
        controller = Robolectric.buildActivity(VideoMakerActivity.class).setup();
        maker = controller.get();
    }

    void click(int id) {
        // performClick returns false when no click listener is set, so a button that does nothing
        // fails here.
        assertTrue(maker.findViewById(id).performClick());
    }

    /** The button of the open sub-menu with that text. */
    void choose(String text) {
        // Searches the whole window from the root, so the first touchable Button anywhere with
        // that exact text is the one clicked.
        for (View v : maker.subMenu.getRootView().getTouchables()) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
                v.performClick();
                return;
            }
        }
        // The message is the text that was not found.
        throw new AssertionError(text);
    }

    /** The slide of the page on screen, once the pager is laid out. */
    Bitmap page() throws Exception {
        // Runs the posted layout and load work so the pager's children have their positions.
        shadowOf(Looper.getMainLooper()).idle();
        View page = maker.pager.getChildAt(0);
        // The pager also keeps neighbouring pages as children, so the current page is found as the
        // child whose left edge equals the scroll offset.
        for (int i = 1; page.getLeft() != maker.pager.getScrollX(); i++) {
            page = maker.pager.getChildAt(i);
        }
        final ImageView slide = (ImageView) ((ViewGroup) page).getChildAt(0);
        // The slide is loaded asynchronously, so this waits until a drawable has been set.
        idleUntil(() -> slide.getDrawable() != null);
        return ((BitmapDrawable) slide.getDrawable()).getBitmap();
    }

    @Test
    public void opensWithItsSlidesTimeAndDefaultTheme() throws Exception {
        open();
        assertEquals("Preview (3)", ((TextView) maker.findViewById(R.id.toolbar_title)).getText().toString());
        // 00:06 for three slides is 2 s a photo by default.
        assertEquals("00:06", maker.seekTimeText.getText().toString());
        assertEquals(3, maker.pager.getAdapter().getCount());
        assertTrue(AppData.themePath.endsWith("/Themes/n_Wedding_1.png"));
        // Pixel 100,100 of the first page must still be slide 0's red with the default theme over
        // it.
        assertTrue(near(page().getPixel(100, 100), Color.RED));
    }

    @Test
    public void previewShowsTheSlidesInTurnWhileTheSeekBarMovesAndStopEndsIt() throws Exception {
        open();
        ShadowChoreographer.setPaused(true);
        click(R.id.ivbtn_preview);
        assertTrue(maker.isPlaying);
        // The seek bar leaving 0 shows the slideshow's clock has started moving.
        playUntil(() -> maker.previewLayout.getVisibility() == View.VISIBLE && maker.seekBar.getProgress() > 0);
        assertTrue(near(preview().getPixel(100, 100), COLOURS[0]));
        // Slide 1 comes up once slide 0's seconds have passed on the looper clock.
        playUntil(() -> maker.currentSlide == 1);
        assertTrue(near(preview().getPixel(100, 100), COLOURS[1]));
        click(R.id.ivbtn_preview);
        assertFalse(maker.isPlaying);
        assertEquals(View.GONE, maker.previewLayout.getVisibility());
    }

    @Test
    public void timeSetsTheSecondsOfEachPhotoAndTheTotal() throws Exception {
        open();
        click(R.id.ivbtn_preview_time);
        ((SeekBar) ((ViewGroup) maker.subMenu.getChildAt(0)).getChildAt(1)).setProgress(2);
        // 3 s times three slides is 9 s, and the bar's maximum is that total in milliseconds.
        assertEquals("00:09", maker.seekTimeText.getText().toString());
        assertEquals(3f, maker.secondsPerImage, 0);
        assertEquals(9000, maker.seekBar.getMax());
    }

    @Test
    public void musicIsChosenFromTheDeviceSongsAndRemoved() throws Exception {
        open();
        String song = storage + "/Music/song.mp3";
        songs.addRow(new Object[]{"First Dance", song});
        // The media player shadow has to be given the file's length, here 60 s, for a duration to
        // be reported.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(R.id.ivbtn_preview_music);
        choose("Choose Music");
        // Robolectric starts no second activity, so the picker is built from the same intent and
        // its result is fed back by hand.
        Intent pick = shadowOf(maker).getNextStartedActivityForResult().intent;
        AudioSelectActivity songsScreen = Robolectric.buildActivity(AudioSelectActivity.class, pick).setup().get();
        ListView list = (ListView) ((ViewGroup) songsScreen.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(0);
        shadowOf(maker).receiveResult(pick, shadowOf(songsScreen).getResultCode(), shadowOf(songsScreen).getResultIntent());
        // The song's length arrives after the result is delivered, so the test waits for the 60000
        // ms given above.
        idleUntil(() -> maker.mediaDuration == 60000);
        // The first child of the music menu's layout is the song name label, checked before and
        // after Remove.
        TextView name = (TextView) ((ViewGroup) maker.subMenu.getChildAt(0)).getChildAt(0);
        assertEquals("First Dance", name.getText().toString());
        assertEquals(song, maker.audioPath);
        assertTrue(PreferenceManager.isAudioAdded());
        choose("Remove");
        assertNull(maker.audioPath);
        assertFalse(PreferenceManager.isAudioAdded());
        assertEquals("No music", name.getText().toString());
    }

    @Test
    public void filterAndThemeChangeThePagerAndThePreview() throws Exception {
        open();
        click(R.id.ivbtn_preview_filter);
        choose("Grey");
        int grey = page().getPixel(100, 100);
        // Grey is index 0 of BitmapFilter.NAMES, because None is the -1 button and is not in that
        // array.
        assertEquals(0, AppData.filterIndex);
        assertTrue(near(grey, Color.rgb(77, 77, 77)));
        click(R.id.ivbtn_preview_theme);
        choose("None");
        assertNull(AppData.themePath);
        // With no theme a page holds only the slide and the Edit button.
        assertEquals(2, ((ViewGroup) maker.pager.getChildAt(0)).getChildCount());
        choose("n_Wedding_2");
        assertTrue(AppData.themePath.endsWith("Themes/n_Wedding_2.png"));
        click(R.id.ivbtn_preview);
        // The preview draws the theme in a view of its own, so starting it must show the chosen
        // theme there.
        idleUntil(() -> maker.previewThemeView.getDrawable() != null);
    }

    @Test
    public void aStickerFromTheAssetsIsPlacedWithItsControlsAndMoves() throws Exception {
        open();
        click(R.id.ivbtn_preview_sticker);
        Intent pick = shadowOf(maker).getNextStartedActivityForResult().intent;
        StickerActivity stickers = Robolectric.buildActivity(StickerActivity.class, pick).setup().get();
        GridView grid = (GridView) ((ViewGroup) stickers.findViewById(android.R.id.content)).getChildAt(0);
        grid.performItemClick(null, 0, 0);
        assertEquals("assets://stickers/circle.png", shadowOf(stickers).getResultIntent().getStringExtra("sticker"));
        shadowOf(maker).receiveResult(pick, Activity.RESULT_OK, shadowOf(stickers).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        SingleFingerView sticker = (SingleFingerView) maker.stickerLayout.getChildAt(0);
        float x = sticker.getImageX();
        // Samples the image's lower right corner, where the sticker's handle must draw in this
        // blue.
        int handle = draw(sticker).getPixel((int) x + sticker.getImageWidth(), (int) sticker.getImageY() + sticker.getImageHeight());
        assertEquals(0xFF1E88E5, handle);
        // Dragging from inside the image by 30 and 20 must move its x by exactly 30.
        drag(sticker, sticker.getImageX() + 10, sticker.getImageY() + 10, 30, 20);
        assertEquals(x + 30, sticker.getImageX(), 0.01);
    }

    @Test
    public void editingASlideRotatesItsFileAndThePagerComesBackToIt() throws Exception {
        open();
        Bitmap halves = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        // The default Paint is opaque black, so the left half is red and the right half black. A
        // clockwise quarter turn brings the red half to the top: pixel 150,10 red, 150,190 black.
        new Canvas(halves).drawRect(100, 0, 200, 200, new Paint());
        FileOutputStream out = new FileOutputStream(app + "/QyzxcTmp/1.jpg");
        halves.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        maker.pager.setCurrentItem(1);
        ((Button) ((ViewGroup) maker.pager.getChildAt(1)).getChildAt(2)).performClick();
        Intent edit = shadowOf(maker).getNextStartedActivityForResult().intent;
        assertEquals(1, edit.getIntExtra("position", -1));
        // Moving away before the result checks that the maker brings the pager back to the edited
        // position by itself.
        maker.pager.setCurrentItem(0);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, edit).setup().get();
        editor.findViewById(R.id.btnRotate).performClick();
        editor.findViewById(R.id.ivBtnNext).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result is delivered between pause and resume, the order Android uses when a started
        // activity returns.
        controller.pause();
        shadowOf(maker).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        controller.resume();
        assertEquals(1, maker.pager.getCurrentItem());
        assertTrue(near(BitmapFactory.decodeFile(app + "/QyzxcTmp/1.jpg").getPixel(150, 10), Color.RED));
        assertTrue(near(page().getPixel(150, 10), Color.RED));
        assertTrue(near(page().getPixel(150, 190), Color.BLACK));
    }

    @Test
    public void backEndsThePreviewThenTheSubMenuThenLeavesAndMinimizeTogglesTheEditMenu() throws Exception {
        open();
        click(R.id.ivbtn_minimize);
        assertEquals(View.GONE, maker.editMenu.getVisibility());
        click(R.id.ivbtn_minimize);
        assertEquals(View.VISIBLE, maker.editMenu.getVisibility());

        click(R.id.ivbtn_preview_time);
        click(R.id.ivbtn_preview);
        maker.onBackPressed();
        assertFalse(maker.isPlaying);
        click(R.id.ivbtn_preview_time);
        assertEquals(View.VISIBLE, maker.subMenu.getVisibility());
        maker.onBackPressed();
        assertEquals(View.GONE, maker.subMenu.getVisibility());
        assertEquals(View.VISIBLE, maker.editMenu.getVisibility());
        assertNull(shadowOf(maker).getNextStartedActivity());
        maker.onBackPressed();
        assertEquals(SelectImageActivity.class.getName(), shadowOf(maker).getNextStartedActivity().getComponent().getClassName());
        // Leaving deletes the slide folder and clears AppData.themePath.
        assertFalse(new File(app + "/QyzxcTmp").exists());
        assertNull(AppData.themePath);
    }

    /** Waits while the slideshow's clock runs on. */
    static void playUntil(Callable<Boolean> condition) throws Exception {
        idleUntil(() -> {
            // Each round advances the main looper clock by 50 ms, runs what came due, then tests
            // the condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    Bitmap preview() {
        return ((BitmapDrawable) maker.previewImage.getDrawable()).getBitmap();
    }

    /** Runs a command of Debian's ffmpeg package and returns what it printed. */
    static String run(String... command) throws Exception {
        // Error output is merged into the same stream, so one loop reads everything and the
        // process can't stall on an unread second pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder out = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            out.append(line).append('\n');
        }
        // The exit code is not checked; callers judge the run by its printed output or the files
        // it made.
        process.waitFor();
        return out.toString();
    }

    /** A 20 s song, as a real file and as the media player sees it. */
    String song() throws Exception {
        String song = storage + "/Music/song.m4a";
        new File(song).getParentFile().mkdirs();
        // The lavfi sine source makes 20 s of a 440 Hz tone encoded as AAC; -y overwrites any
        // earlier file.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=20", "-c:a", "aac", song);
        // The media player shadow is given the same 20000 ms length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(20000, 0));
        return song;
    }

    void save(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edStoryName)).setText(name);
        dialog.findViewById(R.id.tvSave).performClick();
    }

    @Test
    public void saveRendersTheFramesAndEncodesTheVideoWithItsMusicThenOpensThePlayer() throws Exception {
        open();
        click(R.id.ivbtn_preview_filter);
        choose("Cool");
        String song = song();
        maker.playAudio(song, "Song");
        click(R.id.ivbtn_preview_sticker);
        Intent pick = shadowOf(maker).getNextStartedActivityForResult().intent;
        // The sticker result is built directly with the square asset instead of going through the
        // picker screen.
        shadowOf(maker).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("sticker", "assets://stickers/square.png"));
        idleUntil(() -> maker.mediaDuration == 20000 && maker.stickerLayout.getChildAt(0).getWidth() > 0);
        // Moves the placed sticker 40 px to the right before saving.
        drag(maker.stickerLayout.getChildAt(0), 160, 160, 40, 0);

        click(R.id.ivBtnNext);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((EditText) dialog.findViewById(R.id.edStoryName)).getText().toString().startsWith("Wedding Video "));
        // An empty name is refused with a toast and the same dialog stays open for the second
        // save.
        save(dialog, "");
        assertEquals("Please Enter Story Name.", ShadowToast.getTextOfLatestToast());
        save(dialog, "Our Day");
        // Waits until encoding has posted the player's launch, then removes that callback so the
        // checks run without it.
        idleUntil(() -> maker.handler.hasCallbacks(maker.launchVideoRunnable));
        maker.handler.removeCallbacks(maker.launchVideoRunnable);

        String video = app + "/Our Day.mp4";
        assertEquals(video, maker.outputPath);
        String probe = run("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width:format=duration", "-of", "csv=p=0", video);
        // ffprobe prints one csv line a stream, video then audio, and the format duration last.
        // The video must be H.264 as wide as the frame size, followed by AAC.
        assertTrue(probe, probe.startsWith("h264," + PreferenceManager.getFrameSize() + "\naac\n"));
        double seconds = Double.parseDouble(probe.substring(probe.lastIndexOf("aac\n") + 4).trim());
        // Three slides of 2 s make 6 s, so a length from 6 to 8 s passes.
        assertTrue(probe, seconds >= 6 && seconds <= 8);
        assertFalse(new File(app + "/QyzxcTmp").exists());
        // The rendered frames, named like frame_00001.jpg in the app folder, must be gone after
        // encoding.
        assertFalse(new File(app + "/frame_00001.jpg").exists());
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, new Intent().putExtra("videourl", video)).setup().get();
        assertEquals(video, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());

        String frame = storage + "/frame.png";
        // -ss 1 seeks one second in, inside slide 0's 2 s, and -frames:v 1 saves a single frame.
        run("ffmpeg", "-v", "error", "-y", "-ss", "1", "-i", video, "-frames:v", "1", frame);
        Bitmap first = BitmapFactory.decodeFile(frame);
        assertTrue(near(first.getPixel(8, 160), Color.rgb(170, 184, 76)));
        assertTrue(near(first.getPixel(80, 160), Color.rgb(204, 0, 10)));
        assertTrue(near(first.getPixel(250, 160), 0xFF2196F3));
    }

    /** Then a frame whose file can't be made is passed over once, and the video is made once. */
    @Test
    public void anExistingNameIsRefused() throws Exception {
        open();
        new File(app + "/Taken.mp4").createNewFile();
        // A folder with this name blocks the file of frame 2 from being written.
        new File(app + "/frame_00002.jpg").mkdirs();
        click(R.id.ivBtnNext);
        save(ShadowDialog.getLatestDialog(), "Taken");
        assertEquals("Story Name Already Exist.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        save(ShadowDialog.getLatestDialog(), "Ours");
        idleUntil(() -> maker.handler.hasCallbacks(maker.launchVideoRunnable));
        assertEquals(3, maker.framesWritten);
    }

    /** The song covers the video from its start offset: -shortest; it does not: the video keeps its length. */
    @Test
    public void theSongIsCutToTheVideoOnlyWhenItIsLonger() throws Exception {
        open();
        maker.playAudio(song(), "Song");
        maker.framesFolder = app;
        maker.outputPath = app + "/args.mp4";
        // A start offset of 15000 ms must appear as -ss 15.
        maker.setPlaybackPosition(15000);
        // The video is three slides of 2 s, which is 6 s. From 15 s, a 21000 ms song has 6 s left,
        // enough to cover the video, so -shortest is added. A 20000 ms song has only 5 s left, so
        // it is not.
        for (int duration : new int[]{21000, 20000}) {
            maker.mediaDuration = duration;
            VideoMakerActivity.VideoEncodeTask task = maker.new VideoEncodeTask();
            task.buildVideo();
            List<String> args = Arrays.asList(task.ffmpegArgs);
            assertEquals("15", args.get(args.indexOf("-ss") + 1));
            assertEquals(duration == 21000, args.contains("-shortest"));
        }
    }
}
