package unnamed;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import daily.tools.moviemaker.weddingvideomaker.R;
import daily.tools.moviemaker.weddingvideomaker.tovideo.utils.PreferenceManager;
import daily.tools.moviemaker.weddingvideomaker.tovideo.view.CustomTextView;

/**
 * Base of the app's screens: sets up the app's preferences before a screen uses them.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager.init(getApplicationContext());
    }

    /** Sets the toolbar's title, makes its back button go back and returns its next button. */
    protected ImageButton setupToolbar(String title) {
        ((CustomTextView) findViewById(R.id.toolbar_title)).setText(title);
        findViewById(R.id.ivBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        return (ImageButton) findViewById(R.id.ivBtnNext);
    }
}
