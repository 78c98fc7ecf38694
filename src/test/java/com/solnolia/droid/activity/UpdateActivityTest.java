package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.solnolia.droid.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateActivityTest extends ScreenTest {

    private static UpdateActivity start() {
        return Robolectric.buildActivity(UpdateActivity.class).setup().get();
    }

    @Test
    public void titleCarriesVersionAndReleaseNotesLoadFromServer() {
        UpdateActivity activity = start();
        assertEquals("What's new in 1.0", activity.getTitle().toString());

        activity.findViewById(R.id.update_action).performClick();
        // The request ran inline during the click; idling runs its posted result, after which
        // update_content must be gone and the notes loaded.
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.update_content).getVisibility());
        String html = shadowOf((WebView) activity.findViewById(R.id.release_web)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<body class=\"api_release\">"));
        assertTrue(html.contains("<h2>Reader 1.0</h2><ul style=\"padding-left: 5%\"><li>"));
    }

    @Test
    public void upgradeAndReviewFinishWithTheirExtra() {
        for (int id : new int[] { R.id.upgrade_action, R.id.review_action }) {
            // A new activity on each pass, since the click finishes the one before.
            UpdateActivity activity = start();
            activity.findViewById(id).performClick();
            assertTrue(activity.isFinishing());
            assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra(
                    id == R.id.upgrade_action ? "EXTRA_UPGRADE" : "EXTRA_REVIEW", false));
        }
    }
}
