/*
 * Shows the user's drafts: it sets up the shared image loader, places a DraftFragment built with
 * this activity and that loader into the framefragment container, and configures the toolbar. The
 * title is centred and reads "My Drafts", the back button delegates to onBackPressed and the next
 * button is removed.
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import daily.tools.moviemaker.weddingvideomaker.R;
import daily.tools.moviemaker.weddingvideomaker.tovideo.view.CustomTextView;

import unnamed.BaseActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import unnamed.DraftFragment;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import android.support.v4.app.FragmentTransaction;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

public class DraftActivity extends BaseActivity {

    CustomTextView titleText;
    ImageLoader imageLoader;
    ImageButton backButton;
    ImageButton nextButton;

    private void initImageLoader()
    {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().
                        cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(400)).build())
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft);
        // Must run before the fragment is built, since the fragment receives imageLoader in its
        // constructor.
        initImageLoader();
        DraftFragment fragment=new DraftFragment(this,imageLoader);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.framefragment, fragment);
        ft.commit();

        titleText = (CustomTextView) findViewById(R.id.toolbar_title);
        titleText.setText("My Drafts");
        // The cast needs the title's layout params to be Toolbar.LayoutParams, that is a Toolbar
        // parent; otherwise it throws ClassCastException.
        Toolbar.LayoutParams params = (Toolbar.LayoutParams) titleText.getLayoutParams();
        params.gravity = Gravity.CENTER;
        titleText.setLayoutParams(params);

        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backListener);

        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        // GONE also frees the space the button would take in the toolbar.
        nextButton.setVisibility(View.GONE);
    }

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

}
