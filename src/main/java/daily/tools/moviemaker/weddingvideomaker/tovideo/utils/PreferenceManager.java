/*
 * Static getters and setters over one private SharedPreferences file named "settings". init must
 * run before any getter or setter, since until then the preferences field is null. Setters use
 * apply, so the value is visible to later reads at once while the write to disk goes on in the
 * background.
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import unnamed.AppData;

/**
 * The app's settings, kept in SharedPreferences. init runs when a screen starts.
 */
public class PreferenceManager {
    /**
     * Null until init; BaseActivity.onCreate sets it for every screen derived from it.
     */
    static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static int getAlbumOpenedFlag() {
        return preferences.getInt("album_opened", 0);
    }

    public static void setAlbumOpenedFlag(int flag) {
        // apply writes to disk asynchronously, and later reads see the new value at once.
        preferences.edit().putInt("album_opened", flag).apply();
    }

    public static int getImageIdCounter() {
        return preferences.getInt("image_id", 0);
    }

    public static void setImageIdCounter(int counter) {
        preferences.edit().putInt("image_id", counter).apply();
    }

    public static boolean isAudioAdded() {
        return preferences.getBoolean("audio_added", false);
    }

    public static void setAudioAdded(boolean added) {
        preferences.edit().putBoolean("audio_added", added).apply();
    }

    public static String getOrientation() {
        // Holds "portrait" until something stores another value.
        return preferences.getString("orientation", "portrait");
    }

    /** Side of the square slides and video frames, in pixels; the screen width by default. */
    public static int getFrameSize() {
        return preferences.getInt("frame_size", AppData.getScreenWidth());
    }

    public static void setSaveState(int state) {
        preferences.edit().putInt("save_state", state).apply();
    }
}
