/*
 * Shows the update screen with the version name in its title and reports the user's choice to the
 * caller as the activity result. Users without pro see the upgrade panel in place of the review
 * panel about three times in four. The notes button hides the content layout, shows the release
 * layout and places a ReleaseFragment in a back-stack transaction. The fragment reports back
 * through onDismiss and onFragmentChange, which pop that transaction and swap the layouts back.
 * The upgrade and review buttons finish with RESULT_OK and a boolean extra naming the choice.
 */
package com.solnolia.droid.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solnolia.droid.R;
import com.solnolia.droid.activity.fragment.AnimatedFragment;
import com.solnolia.droid.activity.fragment.ReleaseFragment;
import com.solnolia.droid.preferences.PurchasePreferences;
import com.solnolia.droid.util.DeviceUtils;
import com.solnolia.droid.util.Logger;

import java.util.Locale;

public class UpdateActivity extends OverlayActivity
    implements AnimatedFragment.FragmentCallbacks {
    private LinearLayout contentLayout;
    private RelativeLayout releaseLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // Set title with version name
        setTitle(String.format(Locale.US, "%s %s", getTitle(),
            DeviceUtils.getVersionName()));

        // Get layouts
        contentLayout = findViewById(R.id.update_content);
        releaseLayout = findViewById(R.id.update_release);

        if (!PurchasePreferences.isPro()) {
            // Choose to display review or promo (75% upgrade)
            if (Math.random() < 0.75) {
                LinearLayout review = (LinearLayout) findViewById(R.id.update_review);
                LinearLayout upgrade = (LinearLayout) findViewById(R.id.update_upgrade);
                review.setVisibility(View.GONE);
                upgrade.setVisibility(View.VISIBLE);
            }
        }

        // Setup listeners
        Button notesButton = findViewById(R.id.update_action);
        notesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Setup new release fragment
                ReleaseFragment releaseFragment = new ReleaseFragment();
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                // Swap content layouts
                contentLayout.setVisibility(View.GONE);
                releaseLayout.setVisibility(View.VISIBLE);

                // Add fragment view to back stack
                transaction.replace(R.id.update_release, releaseFragment);
                // Putting the replace on the back stack lets onDismiss and onPause undo it with
                // popBackStack.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        Button upgradeButton = findViewById(R.id.upgrade_action);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Log analytics
                Logger.Analytics.trackEvent("Update", "Upgrade");

                // Set result
                Intent resultIntent = new Intent();
                resultIntent.putExtra("EXTRA_UPGRADE", true);
                // RESULT_OK with EXTRA_UPGRADE tells the caller which button was pressed; leaving
                // by Back sets no result here.
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        Button reviewButton = findViewById(R.id.review_action);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Log analytics
                Logger.Analytics.trackEvent("Update", "Review");

                // Set result
                Intent resultIntent = new Intent();
                // Same pattern as the upgrade button, but with EXTRA_REVIEW.
                resultIntent.putExtra("EXTRA_REVIEW", true);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.Analytics.trackScreenView("Update");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If the release notes are open when the screen pauses, the fragment transaction is popped
        // so the notes do not stay open.
        if (releaseLayout.getVisibility() == View.VISIBLE) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Called by the release fragment; popping its transaction removes it from the release
     * container.
     */
    @Override
    public final void onDismiss() {
        // Return to update screen
        getFragmentManager().popBackStack();
    }

    /**
     * Counts the return to the update screen as a new screen view, then restores the content
     * layout that the notes button hid.
     */
    @Override
    public final void onFragmentChange(final String tag) {
        // Record update screen if resuming
        Logger.Analytics.trackScreenView("Update");
        // Swap content layouts
        contentLayout.setVisibility(View.VISIBLE);
        releaseLayout.setVisibility(View.GONE);
    }
}
