/*
 * Robolectric tests of ResourcesActivity's list, which is built from the server's links and the
 * installed storage apps. The tests use the inherited server fixture and idle() of ScreenTest. One
 * test fakes installed packages, then checks the rows, the images, the cache and what each click
 * starts. The other makes the server fail with no cache.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.util.image.ImageCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class ResourcesActivityTest extends ScreenTest {

    private ResourcesActivity start() {
        // Idling after setup lets the list load before a test inspects it.
        ResourcesActivity activity = Robolectric.buildActivity(ResourcesActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsLinksThenInstalledStorageAppsAndOpensThem() {
        // Dropbox is installed with a launcher activity, Box without one; Drive is not installed.
        ComponentName dropbox = new ComponentName("com.dropbox.android", "com.dropbox.android.Main");
        // Dropbox gets an activity with a MAIN and LAUNCHER filter, so it can be started. Box is
        // only added as a package, so it has nothing to launch.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(dropbox);
        packages.addIntentFilterForActivity(dropbox, launcher);
        packages.addPackage("com.box.android");

        ResourcesActivity activity = start();
        ListView list = activity.findViewById(R.id.resources_list);
        // Drive is not installed, so only two app rows appear.
        assertEquals(6 + 1, list.getAdapter().getCount()); // three links, spacer, two apps, footer
        View[] rows = new View[6];
        for (int i = 0; i < 6; i++)
            rows[i] = list.getAdapter().getView(i, null, list);
        idle();
        assertEquals("Reader Selection", text(rows[0], R.id.list_item_title));
        assertEquals("Classic Books", text(rows[1], R.id.list_item_title));
        assertEquals("www.bookapp.example/stories", text(rows[2], R.id.list_item_subtitle));
        assertEquals("Dropbox", text(rows[4], R.id.list_item_title));
        assertEquals("Box", text(rows[5], R.id.list_item_title));
        // Box's row hides its subtitle.
        assertEquals(View.GONE, rows[5].findViewById(R.id.list_item_subtitle).getVisibility());
        // The link images are downloaded into the image cache and shown.
        assertTrue(new ImageCache("http://www.bookapp.example/images/classics.png").getCacheFile().exists());
        assertNotNull(((BitmapDrawable) ((ImageView) rows[1].findViewById(R.id.list_item_image)).getDrawable()).getBitmap());

        // The Classics link opens its URL, Dropbox starts its launcher activity, and Box, having
        // none, only shows the not-found toast.
        list.performItemClick(rows[1], 1, 4);
        assertEquals("http://www.bookapp.example/classics/", shadowOf(activity).getNextStartedActivity().getDataString());
        list.performItemClick(rows[4], 4, 1);
        assertEquals(dropbox, shadowOf(activity).getNextStartedActivity().getComponent());
        list.performItemClick(rows[5], 5, 2);
        assertEquals(activity.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverFailureWithoutCacheShowsWarning() {
        // With invalid JSON from the server and nothing cached, the list cannot load and the
        // backend warning is shown.
        server.invalidJson = true;
        TextView warning = start().findViewById(R.id.resources_warning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(warning.getContext().getString(R.string.message_backend), warning.getText().toString());
    }
}
