package unnamed;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.veltefen.maker.VideoMakerActivity;

import daily.tools.moviemaker.weddingvideomaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The theme frames in the app folder's Themes, "None" first; a theme is drawn over every slide.
 */
public class ThemeMenu {
    HorizontalScrollView view;

    public ThemeMenu(Context context, final VideoMakerActivity activity) {
        LinearLayout row = new LinearLayout(context);
        File[] themes = getThemesFolder(context).listFiles();
        // listFiles returns null when the folder is missing or can't be read; the empty array
        // leaves only the None button.
        if (themes == null) {
            themes = new File[0];
        }
        // Files sort by path, which within one folder means by name, so n_Wedding_1 comes before
        // n_Wedding_2.
        Arrays.sort(themes);
        for (int i = -1; i < themes.length; i++) {
            final String themePath = i == -1 ? null : "file://" + themes[i].getAbsolutePath();
            Button button = new Button(context);
            // The label drops .png, so n_Wedding_2.png shows as n_Wedding_2.
            button.setText(i == -1 ? "None" : themes[i].getName().replace(".png", ""));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppData.themePath = themePath;
                    activity.refreshPager();
                }
            });
            row.addView(button);
        }
        view = new HorizontalScrollView(context);
        view.addView(row);
    }

    static File getThemesFolder(Context context) {
        return new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_folder_name) + "/Themes");
    }

    /** Puts the themes that the app ships in assets into the Themes folder when they are missing there. */
    public static void installThemes(Context context) {
        File folder = getThemesFolder(context);
        // mkdirs returns false when the folder already exists, which is expected after the first
        // run, so its result does not matter here.
        folder.mkdirs();
        try {
            for (String name : context.getAssets().list("themes")) {
                File file = new File(folder, name);
                // A file already in the folder with the asset's name is kept, never overwritten.
                if (!file.exists()) {
                    InputStream in = context.getAssets().open("themes/" + name);
                    FileOutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int count;
                    // read returns -1 at the end of the asset, which ends the copy.
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    out.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            // An IOException stops the copy of the assets not yet reached; themes copied before it
            // stay in the folder.
            e.printStackTrace();
        }
    }

    public View getView() {
        return view;
    }
}
