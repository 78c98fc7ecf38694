/*
 * Checks which screen LibraryActivity opens for a result when it starts: the install screen on the
 * very first start, nothing once the silent-update flag is set in the install tracker, the update
 * screen once after a simulated update, and what the update screen's result leads to.
 * DeveloperActivityTest reuses startLibrary.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solnolia.droid.AppTest;
import com.solnolia.droid.YomuApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class FirstLaunchTest extends AppTest {

    /** Starts the library as the launcher does and returns what it opens for a result within 600 ms. */
    static ShadowActivity.IntentForResult startLibrary() {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // 600 ms of looper time lets a delayed start of the screen fire. With a shorter idle, no
        // screen would have started yet, and the test could not tell that null from no screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return shadowOf(library).getNextStartedActivityForResult();
    }

    /** Runs the app's start again after an update from version 0. */
    private static void update() {
        // Storing version 0 and running the Application's onCreate again makes the app find an
        // older installed version, as it would after an update.
        YomuApp.getPreferences().putInt("VERSION", 0);
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Test
    public void installScreenOpensOnceOnTheFirstStartAndTheUpdateScreenOnceAfterAnUpdate() {
        ShadowActivity.IntentForResult install = startLibrary();
        assertEquals(InstallActivity.class.getName(), install.intent.getComponent().getClassName());
        assertEquals(0, install.requestCode);
        // The second start returns null, because the install screen is shown only once.
        assertNull(startLibrary());

        update();
        YomuApp.getInstallTracker().putBoolean("configuration_update_silent", true);
        assertNull(startLibrary());

        // A second simulated update now opens the update screen, once.
        update();
        ShadowActivity.IntentForResult screen = startLibrary();
        assertEquals(UpdateActivity.class.getName(), screen.intent.getComponent().getClassName());
        assertEquals(1, screen.requestCode);
        assertNull(startLibrary());
    }

    @Test
    public void updateScreenResultOpensThePurchaseScreenOrTheStoreLink() {
        // The first start uses up the install screen, so the library started after the update
        // opens the update screen.
        startLibrary();
        update();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent request = shadowOf(library).getNextStartedActivityForResult().intent;

        // Both results answer the same request: EXTRA_UPGRADE leads to the purchase screen, and
        // EXTRA_REVIEW leads to a store view of the app's own package.
        shadowOf(library).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("EXTRA_UPGRADE", true));
        assertEquals(PurchaseActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
        shadowOf(library).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("EXTRA_REVIEW", true));
        Intent store = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.solnolia.droid", store.getDataString());
    }
}
