/*
 * Opens an editor for the separate shared-preferences file com.solnolia.droid.configuration inside
 * the overlay window. onCreate puts a SettingsFragment into the activity's root content view, and
 * that fragment loads the configuration preference XML.
 */
package com.solnolia.droid.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.solnolia.droid.R;

public class SettingsActivity2 extends OverlayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(android.R.id.content, new SettingsFragment());
        transaction.commit();
    }

    public static final class SettingsFragment extends PreferenceFragment {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // This must run before addPreferencesFromResource so the loaded entries read and write
            // this file rather than the default preferences.
            getPreferenceManager().setSharedPreferencesName("com.solnolia.droid.configuration");
            addPreferencesFromResource(R.xml.configuration);
        }
    }

}
