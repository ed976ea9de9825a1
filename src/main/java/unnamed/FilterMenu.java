/*
 * Builds a horizontal scrolling row with a None button followed by one button a name in
 * BitmapFilter.NAMES. A tap stores its index in the shared AppData.filterIndex and calls
 * refreshPager on the activity; ImagePagerAdapter reads that field when it loads each slide.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.veltefen.maker.VideoMakerActivity;

/**
 * The colour filters to choose from, "None" first.
 */
public class FilterMenu {
    HorizontalScrollView view;

    public FilterMenu(final VideoMakerActivity activity) {
        LinearLayout row = new LinearLayout(activity);
        // Starting at -1 makes the first button None, and -1 is the value the pager takes as no
        // filter; any other i is an index into NAMES.
        for (int i = -1; i < BitmapFilter.NAMES.length; i++) {
            final int filterIndex = i;
            Button button = new Button(activity);
            button.setText(i == -1 ? "None" : BitmapFilter.NAMES[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppData.filterIndex = filterIndex;
                    activity.refreshPager();
                }
            });
            row.addView(button);
        }
        view = new HorizontalScrollView(activity);
        view.addView(row);
    }

    public View getView() {
        return view;
    }
}
