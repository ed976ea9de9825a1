/*
 * Feeds a RecyclerView with one row a suggested app, built in code as an icon beside a name.
 * onCreateViewHolder makes the row and keeps its two views in a Holder. onBindViewHolder fills
 * them from the item at that position, loading the icon from the server set in GiftAppsConfig
 * through the image loader. setApps replaces the whole list and redraws.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Rows of suggested apps, each its icon from the server and its name; a tap opens its store page.
 */
public class GiftAppsAdapter extends RecyclerView.Adapter<GiftAppsAdapter.Holder> {
    Context context;
    ImageLoader imageLoader;
    /**
     * Starts empty, so getItemCount is 0 until setApps is called; setApps keeps the very list it
     * is given.
     */
    ArrayList<GiftAppList.Item> apps = new ArrayList<GiftAppList.Item>();

    static class Holder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        Holder(View row, ImageView icon, TextView name) {
            super(row);
            this.icon = icon;
            this.name = name;
        }
    }

    public GiftAppsAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    public void setApps(ArrayList<GiftAppList.Item> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(AppData.dpToPx(16), AppData.dpToPx(8), AppData.dpToPx(16), AppData.dpToPx(8));
        ImageView icon = new ImageView(context);
        row.addView(icon, new LinearLayout.LayoutParams(AppData.dpToPx(48), AppData.dpToPx(48)));
        TextView name = new TextView(context);
        name.setPadding(AppData.dpToPx(16), 0, 0, 0);
        name.setTextSize(18);
        row.addView(name);
        return new Holder(row, icon, name);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final GiftAppList.Item app = apps.get(position);
        holder.name.setText(app.name);
        // The icon url is the server address, then /icons/, the package name and .png, so package
        // a.b loads serverUrl + "/icons/a.b.png".
        imageLoader.displayImage(GiftAppsConfig.serverUrl + "/icons/" + app.packageName + ".png", holder.icon);
        // A new listener is set on each bind, so a recycled row opens the app it now shows and not
        // the one bound to it before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The market: uri goes to whatever app handles it; the row itself only holds the
                // package name.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packageName)));
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
