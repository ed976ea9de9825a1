/*
 * Lets the user pick images from one album, chosen by the "bucketid" extra, on a ViewPager and
 * shows the running selected count in the toolbar through the static updateTitle. Back recomputes
 * that album's selectedCount and closes the screen. Next shows a blocking dialog and, if an
 * interstitial ad is loaded, waits for it to close. It then starts LoadImagesTask, which copies
 * every entry with order >= 0 from albumList, folderList, extraImageList and addedImageList into
 * the database and AppData.selectedImages. SortAlbumTask then sorts that list and opens
 * SelectImageActivity, while canStart blocks a second start while this runs.
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import daily.tools.moviemaker.weddingvideomaker.R;
import daily.tools.moviemaker.weddingvideomaker.tovideo.utils.PreferenceManager;
import daily.tools.moviemaker.weddingvideomaker.tovideo.view.CustomTextView;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;

import unnamed.AdListener;
import unnamed.AdRequest;
import unnamed.AlbumPagerAdapter;
import unnamed.AppData;
import unnamed.BaseActivity;
import unnamed.DatabaseHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import unnamed.ImageData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import unnamed.InterstitialAd;

public class DisplayAlbumActivity extends BaseActivity{
    AlbumPagerAdapter pagerAdapter;
    ImageLoader imageLoader;
    int maxSelection = 1,bucketId;
    ViewPager viewPager;
    /**
     * Static so updateTitle can be called without an instance; it is null until initViews assigns
     * it, so updateTitle must not run before then.
     */
    static CustomTextView toolbarTitle;
    ImageButton backButton, nextButton;
    Context context;
    LinearLayout parentLayout;
    InterstitialAd interstitialAd;
    /**
     * Read from the "instaidx" extra and handed on unchanged to SelectImageActivity.
     */
    int instaIndex=0;
    /**
     * True while a start may begin; set false once LoadImagesTask is launched and set true again
     * only when that task finds no selected image.
     */
    Boolean canStart = true;

    public static void updateTitle() {
        toolbarTitle.setText("Photos ("+AppData.selectedImageCount+")");
    }

    /**
     * Builds a new interstitial each call; onAdClosed calls it again so a fresh ad is loading
     * after one has been shown.
     */
    private void loadAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.inst_placement));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    private void initViews()
    {
        toolbarTitle= (CustomTextView) findViewById(R.id.toolbar_title);
        // Works only because toolbarTitle was assigned on the line above.
        updateTitle();
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backListener);
        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setOnClickListener(startListener);
    }

    private void setupViewPager(){
       viewPager = (ViewPager) findViewById(R.id.viewpager);
       // The adapter receives the image loader, so initImageLoader has to have run first;
       // maxSelection is 1 unless changed before this call.
       pagerAdapter = new AlbumPagerAdapter(getSupportFragmentManager(), maxSelection, this, imageLoader, bucketId);
       viewPager.setAdapter(pagerAdapter);
       viewPager.setCurrentItem(0);
    }
    // stores how many images of the current album are selected, then closes the screen
    private void finishWithSelection(){
        // Set to 1 the first time any album is closed and left at 1 afterwards.
        if(PreferenceManager.getAlbumOpenedFlag()==0)
        {
            PreferenceManager.setAlbumOpenedFlag(1);
        }
        // Counts images whose order is 0 or more; orders -1, 0, -1, 2, 1 give a count of 3.
        int count=0;
                int sz = AppData.albumList.get(bucketId).images.size();
                for (int j = 0; j < sz; j++) {
                    if (AppData.albumList.get(bucketId).images.get(j).order >= 0)
                        count++;
                }

                AppData.albumList.get(bucketId).selectedCount=count;

        // Stops pending loads and drops cached bitmaps of the shared loader before the screen
        // closes.
        if(imageLoader != null){
            imageLoader.clearMemoryCache();
            imageLoader.stop();
        }
        setResult(RESULT_OK);
        finish();
    }

    private void animateParentIn()
    {
        // Starts one screen width to the left and slides to 0 over 300 ms after a 300 ms delay.
        parentLayout.setTranslationX(-AppData.getScreenWidth());
        parentLayout.animate().translationX(0f).setDuration(300).setStartDelay(300);
    }
    private void initImageLoader()
    {
        // Weak memory cache, memory and disk caching, RGB_565 bitmaps at 2 bytes per pixel instead
        // of 4, and a 400 ms fade-in.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder().
                        cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                        .displayer(new FadeInBitmapDisplayer(400)).build())
                .build();
        // getInstance returns the process-wide singleton, so stopping or clearing it here also
        // affects other screens using it.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }
    @Override
    public void onBackPressed() {
        finishWithSelection();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_display_album );
        loadAd();
        context=this;
        Intent i = getIntent();
        // Falls back to album 0 when the extra is missing.
        bucketId = i.getIntExtra("bucketid",0);
        instaIndex=i.getIntExtra("instaidx",0);
        parentLayout=(LinearLayout)findViewById(R.id.llParentView);
        animateParentIn();
        initViews();
        // Order matters: initViews before this for the title, and this before setupViewPager
        // because the adapter gets imageLoader.
        initImageLoader();
        setupViewPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(imageLoader != null){
            imageLoader.clearMemoryCache();
            imageLoader.stop();
            // Nulled so onResume knows to build the loader again.
            imageLoader = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // fails when the album list is gone, e.g. after the process was restarted
            String name=AppData.albumList.get(bucketId).name;
            // Rebuilds the loader when onDestroy has released it.
            if(imageLoader == null)
                initImageLoader();
        }catch(Exception e){

            // Any failure above sends the user back to AlbumListActivity; CLEAR_TOP removes
            // activities stacked above an existing instance of it.
            Intent intent=new Intent(context, AlbumListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }
    }

    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finishWithSelection();
        }
    };
/**
 * Shared by the start listener and both tasks; SortAlbumTask dismisses it, or LoadImagesTask does
 * when nothing is selected.
 */
ProgressDialog progressDialog =null;
    View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(canStart){
                 progressDialog=new ProgressDialog(context);
                 progressDialog.setMessage("Preparing...");
                 progressDialog.setCancelable(false);
                 progressDialog.show();
                 // With a loaded ad the work is deferred to onAdClosed, so it starts only after
                 // the ad is dismissed; otherwise it starts at once.
                 if(interstitialAd.isLoaded()){
                     interstitialAd.setAdListener(new AdListener(){
                         @Override
                         public void onAdClosed() {
                             super.onAdClosed();
                             // Queues the next ad before starting the copy.
                             loadAd();
                             new LoadImagesTask().execute();
                             canStart=false;
                         }
                     });
                     interstitialAd.show();
                 } else{
                     new LoadImagesTask().execute();
                     canStart=false;
                 }


            }
        }
    };

    /**
     * Opens the database on the UI thread in onPreExecute, copies the selection on a worker
     * thread, then decides in onPostExecute whether to sort and continue or report an empty
     * selection.
     */
    class LoadImagesTask extends AsyncTask<Void, Void, String> {
        DatabaseHelper db = null;
        @Override
        protected void onPreExecute() {
            try {
                db = new DatabaseHelper(context);
                // On IOException the stack trace is printed and the task continues with whatever
                // db holds.
                db.createDatabase();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // Any entry with order >= 0 counts as selected, and that order is copied into
                // ImageData.order.
                int sz = AppData.albumList.size();
                for (int i = 0; i < sz; i++) {
                    int sz1 = AppData.albumList.get(i).images.size();
                    for(int j=0;j<sz1;j++){
                        int r = AppData.albumList.get(i).images.get(j).order;
                        if(r >= 0){
                            ImageData d1 = new ImageData();
                            // Ids come from a persistent counter raised once per copied image;
                            // with the counter at 10 and three selected images they get 10, 11, 12
                            // and the counter is left at 13.
                            d1.id = PreferenceManager.getImageIdCounter();
                            PreferenceManager.setImageIdCounter(d1.id+1);
                            // Album images keep their source id and are marked not external; the
                            // other sources store imageId -1.
                            d1.imageId = AppData.albumList.get(i).images.get(j).id;
                            d1.path = AppData.albumList.get(i).images.get(j).uri.toString();
                            d1.index = -1;
                            d1.isExternal = false;
                            d1.order = r;
                            d1.fromAddedList=false;
                            db.insertImage(d1);
                            AppData.selectedImages.add(d1);

                        }
                    }
                }
                int sz2 = AppData.folderList.size();
                for (int i = 0; i < sz2; i++) {
                    int sz1 = AppData.folderList.get(i).items.size();
                    for(int j=0;j<sz1;j++){
                        int r = AppData.folderList.get(i).items.get(j).order;
                        if(r >= 0){

                            ImageData d1 = new ImageData();
                            d1.id = PreferenceManager.getImageIdCounter();
                            PreferenceManager.setImageIdCounter( d1.id+1);
                            d1.imageId = -1;
                            d1.path = AppData.folderList.get(i).items.get(j).uri.toString();
                            d1.index = -1;
                            d1.isExternal = true;
                            d1.order = r;
                            d1.fromAddedList=false;
                            db.insertImage(d1);
                            AppData.selectedImages.add(d1);

                            // Folder items are reset to unselected right after copying so a later
                            // run does not copy them again.
                            AppData.folderList.get(i).items.get(j).order = -1;
                            AppData.folderList.get(i).selectedCount = 0;
                        }
                    }
                }



                int sz4 = AppData.extraImageList.size();
                for (int i = 0; i< sz4; i++) {

                    int r=AppData.extraImageList.get(i).order;
                    if(r >= 0){

                        ImageData d1 = new ImageData();
                        d1.id = PreferenceManager.getImageIdCounter();
                        PreferenceManager.setImageIdCounter( d1.id+1);
                        d1.imageId = -1;
                        d1.path = AppData.extraImageList.get(i).path;
                        d1.index = -1;
                        d1.isExternal = true;
                        d1.order = r;
                        d1.fromAddedList=false;
                        // Extra images are reset the same way; album and added-list entries are
                        // not reset here, since onPostExecute clears those lists.
                        AppData.extraImageList.get(i).order=-1;

                                    db.insertImage(d1);
                                    AppData.selectedImages.add(d1);


                    }
                }


                int sz3 = AppData.addedImageList.size();
                for (int i = 0; i< sz3; i++) {

                    int r=AppData.addedImageList.get(i).order;
                    if(r >= 0){

                        ImageData d1 = new ImageData();
                        d1.id = PreferenceManager.getImageIdCounter();
                        PreferenceManager.setImageIdCounter(d1.id+1);
                        d1.imageId = -1;
                        d1.path = AppData.addedImageList.get(i).path;
                        d1.index = -1;
                        d1.isExternal = false;
                        d1.order = r;
                        // Only this source sets fromAddedList to true.
                        d1.fromAddedList=true;
                        db.insertImage(d1);
                        AppData.selectedImages.add(d1);

                    }
                }

            }
            catch (ArrayIndexOutOfBoundsException e){
            }
                // If an ArrayIndexOutOfBoundsException stops a loop, the remaining entries are
                // skipped but images already inserted stay in the database and in selectedImages.
                return null;
            }


        protected void onPostExecute(String result) {
            // selectedImages is only appended to here, so its size also includes entries added
            // before this run.
            if(AppData.selectedImages.size() > 0){
                // Clears the album, added, preview and thumbnail lists once something was copied;
                // folderList and extraImageList stay but their orders were already reset.
                if(AppData.albumList.size()>0)
                    AppData.albumList.clear();
                if(AppData.addedImageList.size()>0)
                    AppData.addedImageList.clear();
                if(AppData.previewList.size()>0)
                    AppData.previewList.clear();
                if(AppData.thumbnailList.size()>0)
                    AppData.thumbnailList.clear();
                if(db!=null)
                    db.close();

                new SortAlbumTask().execute();
            }else{
                if(db!=null)
                    db.close();
                 if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
                Toast.makeText(context, "Select At Least One Image", Toast.LENGTH_SHORT).show();
                // Lets the user press Next again after selecting images.
                canStart=true;
            }
        }
    }
    /**
     * Sorts selectedImages on a worker thread, then dismisses the dialog and opens
     * SelectImageActivity.
     */
    class SortAlbumTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            Collections.sort(AppData.selectedImages, new Comparator<ImageData>() {
                @Override
                public int compare(ImageData d1, ImageData d2) {
                    // Ascending by getSortIndex; sort indexes 3, 1, 2 end up as 1, 2, 3.
                    return (Integer.valueOf(d1.getSortIndex()).compareTo(Integer.valueOf(d2.getSortIndex())));
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
             if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
            // This activity is not finished here; CLEAR_TOP with NEW_TASK decides which activities
            // stay below the new screen.
            Intent i= new Intent(DisplayAlbumActivity.this,SelectImageActivity.class);
            i.putExtra("instaidx",instaIndex);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

}
