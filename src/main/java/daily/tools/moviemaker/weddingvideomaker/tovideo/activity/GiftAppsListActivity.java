/*
 * Lists suggested apps that are not installed on the device. onCreate prepares the image loader,
 * toolbar and RecyclerView with its adapter, then, when a network is available, shows a blocking
 * dialog and runs LoadAppsTask; otherwise it only shows a toast and the list stays empty. The task
 * fills GiftAppsConfig, builds appList from the loaded entries minus installed packages, and on
 * the UI thread dismisses the dialog and gives the list to the adapter. onDestroy dismisses the
 * dialog, cancels the task and releases the loader.
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import daily.tools.moviemaker.weddingvideomaker.R;
import daily.tools.moviemaker.weddingvideomaker.tovideo.view.CustomTextView;

import java.util.ArrayList;

import unnamed.AppData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import unnamed.GiftAppList;
import unnamed.GiftAppsAdapter;
import unnamed.GiftAppsConfig;
import unnamed.GiftAppsLoader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;

public class GiftAppsListActivity extends Activity {
    Context context;
    GiftAppsAdapter appsAdapter;
    ImageLoader imageLoader;
    ProgressDialog progressDialog;
    CustomTextView titleText;
    RecyclerView recyclerView;
    /**
     * Replaced on each fetch on the worker thread and read afterwards in onAppsLoaded on the UI
     * thread.
     */
    ArrayList<GiftAppList.Item> appList;
    ImageButton backButton;
    ImageButton nextButton;
    /**
     * Kept so onDestroy can cancel a load still in progress.
     */
    LoadAppsTask loadAppsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_giftapps_list);
        context = this;
        // Runs before initRecyclerView because the adapter is built with imageLoader.
        initImageLoader();
        initToolbar();
        initRecyclerView();
        if (AppData.isNetworkAvailable(context)) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            loadAppsTask = new LoadAppsTask();
            loadAppsTask.execute();
        } else{
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(context, "Please Connect to Internet...", Toast.LENGTH_SHORT).show();
        }
    }
    public class LoadAppsTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected void onPreExecute() {
            try {
                // The fixed fallback name is used only if getPackageName throws.
                GiftAppsConfig.packageName = context.getPackageName();
            } catch (Exception e) {
                GiftAppsConfig.packageName = "com.Weddingvideo.maker";
            }
        }

        /**
         * Returns false only when loadApps gave null; an array where every app is installed still
         * returns true with an empty appList.
         */
        public Boolean fetchApps(Void... voids) {
            GiftAppsLoader loader = new GiftAppsLoader();
            GiftAppsConfig.apps = loader.loadApps();
            appList = new ArrayList<>();

            boolean success = false;
            if (GiftAppsConfig.apps == null) {
                success = false;
            } else {
                // each entry is "packageName,name"; installed apps are skipped
                for (int i = 0; i < GiftAppsConfig.apps.length; i++) {
                    // Each entry needs a comma: part 0 is checked as the package and part 1
                    // becomes the item name.
                    String[] currentApp = GiftAppsConfig.apps[i].split(",");
                    if(!isPackageInstalled(currentApp[0]))
                        appList.add(new GiftAppList.Item(currentApp[1],currentApp[0],i));
                }
                success = true;

            }
            return success;
        }


        protected void onAppsLoaded(Boolean result) {
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            // The adapter is updated only for a non-empty result, so a failed or empty load leaves
            // the list as it was.
            if (result && appList.size()>0) {
                appsAdapter.setApps(appList);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onAppsLoaded(result);
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            return fetchApps(voids);
        }


    }
    View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };
    private void initToolbar(){
        titleText = (CustomTextView) findViewById(R.id.toolbar_title);
        titleText.setText("Apps Suggestion");
        backButton = (ImageButton) findViewById(R.id.ivBtnBack);
        backButton.setOnClickListener(backListener);
        nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
        nextButton.setVisibility(View.GONE);
    }

    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws for a package that is not installed, and any exception here is
            // treated as not installed.
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }
    private void initRecyclerView(){
        recyclerView= (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context)
        {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                // Lays out 300 extra pixels beyond the visible area so nearby rows, and their
                // images, are prepared before they scroll into view.
                return 300;
            }
        });
        appsAdapter = new GiftAppsAdapter(context,imageLoader);
        recyclerView.setAdapter(appsAdapter);
    }
    private void initImageLoader(){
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
    protected void onDestroy() {
        super.onDestroy();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The dialog goes with its window, and a task still loading never reports to a gone screen.
        if (progressDialog != null)
            progressDialog.dismiss();
        if (loadAppsTask != null)
            loadAppsTask.cancel(true);
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.stop();
        }
    }

    @Override
    public void onBackPressed() {
        // Calls onDestroy directly, so its cleanup steps run here and again when the system
        // destroys the activity after finish.
        onDestroy();
        finish();
    }
}
