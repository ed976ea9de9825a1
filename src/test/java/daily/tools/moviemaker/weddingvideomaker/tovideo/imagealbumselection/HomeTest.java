/*
 * Launches the app as the launcher would and saves the rendered home screen as target/home.png, at
 * the screen size and density set in @Config. It then clicks the create, drafts and apps buttons
 * and checks that each starts its own screen. Last, it checks that the home screen has written a
 * theme image into the app's Themes folder.
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.imagealbumselection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import daily.tools.moviemaker.weddingvideomaker.AppTestCase;
import daily.tools.moviemaker.weddingvideomaker.R;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.AlbumListActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.DraftActivity;
import daily.tools.moviemaker.weddingvideomaker.tovideo.activity.GiftAppsListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Also the start command: it launches the app as the launcher does and writes target/home.png. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest extends AppTestCase {

    @Test
    public void launcherOpensHomeWhoseThreeWaysOnOpenTheirScreens() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("daily.tools.moviemaker.weddingvideomaker");
        // The launcher activity is taken from the launch intent resolved through the package
        // manager, not named in the test.
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        File png = new File("target/home.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(png);
        draw(home.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot of the home screen: " + png);

        int[] buttons = {R.id.btnCreate, R.id.btnDrafts, R.id.btnApps};
        Class<?>[] screens = {AlbumListActivity.class, DraftActivity.class, GiftAppsListActivity.class};
        for (int i = 0; i < 3; i++) {
            // getNextStartedActivity takes the started intent off the queue, so each pass sees
            // only the screen its own button opened.
            assertTrue(home.findViewById(buttons[i]).performClick());
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // This file is expected to be present after home has been set up.
        assertTrue(new File(app + "/Themes/n_Wedding_1.png").exists());
    }
}
