/*
 * Builds a label above a seek bar that sets 1 to 10 seconds a photo. On each change, the listener
 * multiplies the seconds by the number of selected images to get the total. It passes both values
 * to the activity's setDurations, then rewrites the label and bar through this class's own
 * setDurations.
 */
package unnamed;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltefen.maker.VideoMakerActivity;

/**
 * Seconds a photo, from 1 to 10; a change sets the durations of the maker screen.
 */
public class TimeMenu {
    LinearLayout view;
    TextView label;
    SeekBar seekBar;

    public TimeMenu(final VideoMakerActivity activity) {
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        label = new TextView(activity);
        seekBar = new SeekBar(activity);
        // Progress 0 to 9 stands for 1 to 10 seconds, which is why the code adds 1 on read and
        // subtracts 1 on write.
        seekBar.setMax(9);
        view.addView(label);
        view.addView(seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Progress 2 gives 3 s; with three images the total is 9 s.
                float seconds = progress + 1;
                float total = seconds * AppData.selectedImages.size();
                activity.setDurations(seconds, total, 0);
                setDurations(seconds, total);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    public View getView() {
        return view;
    }

    public void setDurations(float secondsPerImage, float totalSeconds) {
        // The cast applies to totalSeconds before the multiply, so fractions are dropped: 7.5 s
        // becomes 7000 ms.
        label.setText(secondsPerImage + " s a photo, " + VideoMakerActivity.formatTime((long) totalSeconds * 1000L) + " in all");
        // Rounding maps 2.6 s to progress 2; setting the progress it already has does not call the
        // listener again.
        seekBar.setProgress(Math.round(secondsPerImage) - 1);
    }
}
