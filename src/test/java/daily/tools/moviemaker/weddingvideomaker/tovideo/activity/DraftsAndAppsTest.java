/*
 * Checks the drafts grid, built from DatabaseHelper rows, and the suggested-apps list, loaded over
 * HTTP. serve() starts a local server that answers each path with the matching file under
 * stubs/giftapps and counts every request in requests. It then points GiftAppsConfig.serverUrl at
 * that server, and stop() shuts it down after each test. Thumbnails and the app list arrive in the
 * background, so assertions wait through idleUntil.
 */
package daily.tools.moviemaker.weddingvideomaker.tovideo.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import daily.tools.moviemaker.weddingvideomaker.AppTestCase;
import daily.tools.moviemaker.weddingvideomaker.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.DatabaseHelper;
import unnamed.GiftAppsConfig;
import unnamed.ImageData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class DraftsAndAppsTest extends AppTestCase {
    HttpServer server;
    AtomicInteger requests = new AtomicInteger();

    /**
     * Each call builds a new DraftActivity, so its grid shows the database as it is at that
     * moment; the grid is the fragment frame's first child.
     */
    GridView drafts() {
        DraftActivity screen = Robolectric.buildActivity(DraftActivity.class).setup().get();
        return (GridView) ((ViewGroup) screen.findViewById(R.id.framefragment)).getChildAt(0);
    }

    @Test
    public void myDraftsShowsTheStoredPhotosAsThumbnails() throws Exception {
        assertEquals(0, drafts().getCount());
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 2; i++) {
            ImageData image = new ImageData();
            image.id = i;
            image.path = "file://" + jpeg(storage + "/DCIM/" + i + ".jpg", 0xFF00FF00, 200);
            db.insertImage(image);
        }
        db.close();
        final GridView grid = drafts();
        assertEquals(2, grid.getCount());
        // The cell count is known at once, but thumbnails load later, so the test waits until the
        // second cell has a drawable.
        idleUntil(() -> grid.getChildCount() == 2 && ((ImageView) grid.getChildAt(1)).getDrawable() != null);
        // After recreate the frame must still hold exactly one child, so the grid is not added a
        // second time.
        ViewGroup frame = (ViewGroup) Robolectric.buildActivity(DraftActivity.class).setup().recreate().get().findViewById(R.id.framefragment);
        assertEquals(1, frame.getChildCount());
        final GridView recreated = (GridView) frame.getChildAt(0);
        idleUntil(() -> recreated.getChildCount() == 2 && ((ImageView) recreated.getChildAt(1)).getDrawable() != null);
    }

    /** The stand-in server, stubs/giftapps, served on a loopback port. */
    void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for serverUrl.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The request path maps onto a file under stubs/giftapps, relative to the working
            // directory.
            File file = new File("stubs/giftapps" + exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpServer that no body follows, so a missing file gets a
            // bodiless 404, and an empty file a bodiless 200.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        GiftAppsConfig.serverUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void appsSuggestionListsTheServedAppsThatAreNotInstalledAndOpensTheirStorePage() throws Exception {
        serve();
        // Destroying the screen while it is still loading must close the loading dialog it opened.
        ActivityController<GiftAppsListActivity> left = Robolectric.buildActivity(GiftAppsListActivity.class).create();
        Dialog loading = ShadowDialog.getLatestDialog();
        left.destroy();
        assertFalse(loading.isShowing());
        // This package is marked installed, so the list below is expected to hold only two apps,
        // Photo Collage and Card Maker.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.slideshow";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        GiftAppsListActivity screen = Robolectric.buildActivity(GiftAppsListActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        // Each row's child 0 is the icon and child 1 the name; the wait ends once the second row's
        // icon has loaded.
        idleUntil(() -> list.getChildCount() == 2 && ((ImageView) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).getDrawable() != null);
        assertEquals("Photo Collage", ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals("Card Maker", ((TextView) ((ViewGroup) list.getChildAt(1)).getChildAt(1)).getText().toString());
        list.getChildAt(1).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.cardmaker", store.getDataString());
    }

    @Test
    public void withoutNetworkAppsSuggestionAsksForItAndRequestsNothing() throws Exception {
        serve();
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(GiftAppsListActivity.class).setup();
        assertEquals("Please Connect to Internet...", ShadowToast.getTextOfLatestToast());
        // The sleep gives a background request time to reach the server before the counter is
        // checked for zero.
        Thread.sleep(200);
        assertEquals(0, requests.get());
    }
}
