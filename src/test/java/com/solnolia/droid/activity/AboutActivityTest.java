/*
 * Checks AboutActivity's four parts in one pass: the version label, the logo opening the site
 * link, the recommend button sharing a promo image written to the external cache, and the feedback
 * dialog whose second item builds a bug-report mail. Every click is checked through the shadow's
 * queue of started intents; each read returns the oldest intent and removes it.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.solnolia.droid.AppTest;
import com.solnolia.droid.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

public class AboutActivityTest extends AppTest {

    /**
     * setup runs create, start, postCreate, resume and visible, so the views are laid out and can
     * be clicked.
     */
    private static AboutActivity start() {
        return Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    @Test
    public void showsVersionOpensSiteRecommendsAndBuildsFeedbackMail() {
        AboutActivity activity = start();
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.about_version)).getText().toString());

        activity.findViewById(R.id.about_logo).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(activity.getString(R.string.link_site), site.getDataString());

        activity.findViewById(R.id.about_recommend).performClick();
        // The share intent is wrapped in a chooser; the real share intent is the chooser's
        // EXTRA_INTENT extra.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        File promo = new File(activity.getExternalCacheDir(), "yomu.png");
        // A non-empty file shows the picture was written before the share was sent.
        assertTrue(promo.length() > 0);
        assertEquals(Uri.fromFile(promo), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(activity.getString(R.string.recommend_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I read my e-books with Reader: http://www.bookapp.example/", share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.about_feedback).performClick();
        // The feedback dialog appears only after the main looper has run; item 1 is the bug-report
        // choice, as the subject asserted below shows.
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@bookapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Reader 1.0 bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.feedback_bug_message)));
    }
}
