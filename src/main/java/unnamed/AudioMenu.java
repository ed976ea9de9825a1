/*
 * Builds the maker screen's music panel in code: the song's name, a seek bar for where in the song
 * the video starts, and Choose and Remove buttons. Every action is passed to the owning
 * VideoMakerActivity. The activity reports a chosen song back through setAudio, which updates the
 * name and the bar.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltefen.maker.VideoMakerActivity;

/**
 * The song of the video: its name, where in it the video starts, a way to choose another and
 * a way to remove it.
 */
public class AudioMenu {
    LinearLayout view;
    TextView nameText;
    SeekBar positionBar;

    public AudioMenu(final VideoMakerActivity activity) {
        view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        nameText = new TextView(activity);
        nameText.setText("No music");
        positionBar = new SeekBar(activity);
        positionBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Runs on every change, including those from setProgress in setAudio and Remove,
                // so the activity's position also follows changes made in code.
                activity.setPlaybackPosition(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        Button choose = new Button(activity);
        choose.setText("Choose Music");
        choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes -1 as the index to pickAudio.
                activity.pickAudio(-1);
            }
        });
        Button remove = new Button(activity);
        remove.setText("Remove");
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.resetAudio();
                nameText.setText("No music");
                // Setting 0 also reaches onProgressChanged, so the activity hears position 0 too.
                positionBar.setProgress(0);
            }
        });
        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(choose);
        buttons.addView(remove);
        view.addView(nameText);
        view.addView(positionBar);
        view.addView(buttons);
    }

    public View getView() {
        return view;
    }

    public void setAudio(String path, String name, int position, int duration) {
        nameText.setText(name);
        // The maximum is set before the progress; SeekBar clamps progress to its maximum, so the
        // other order could cut a position beyond the old maximum.
        positionBar.setMax(duration);
        positionBar.setProgress(position);
    }
}
