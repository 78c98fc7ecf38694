/*
 * Hosts the settings screen: onCreate places a SettingsFragment in the settings_content container,
 * which loads R.xml.settings and hooks four of its preferences. Clicking fullscreen or location
 * logs the stored on or off value. The cache and reset entries each open a confirmation dialog
 * fragment. Confirming clears the related stores, sends a "BROADCAST_SETTINGS" local broadcast to
 * the rest of the app, and shows a completion toast.
 */
package com.solnolia.droid.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ContextThemeWrapper;

import com.solnolia.droid.R;
import com.solnolia.droid.api.ApiManager;
import com.solnolia.droid.cover.Book;
import com.solnolia.droid.cover.CoverCache;
import com.solnolia.droid.cover.ImportCache;
import com.solnolia.droid.preferences.DocumentPreferences;
import com.solnolia.droid.preferences.ExternalStorage;
import com.solnolia.droid.preferences.GeneralPreferences;
import com.solnolia.droid.preferences.LibraryPreferences;
import com.solnolia.droid.util.Logger;
import com.solnolia.droid.util.image.ImageCache;
import com.solnolia.droid.util.location.GeocodeCache;

public class SettingsActivity extends OverlayActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container, such as one the framework
        // restores after recreation, so only one settings fragment is shown.
        transaction.replace(R.id.settings_content, new SettingsFragment());
        transaction.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.Analytics.trackScreenView("Settings");
    }

    /**
     * Public and static so the framework can re-create the fragment by itself after the activity
     * is recreated.
     */
    public static final class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);

            // findPreference returns null for a key missing from R.xml.settings, so these keys
            // must match the XML.
            Preference preference = findPreference("setting_fullscreen");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    // Reads the value stored under the same key and falls back to the resource
                    // default when nothing is stored, then logs it as "on" or "off".
                    boolean actionValue = new GeneralPreferences().getBoolean(
                        "setting_fullscreen", activity.getResources().getBoolean(
                            R.bool.setting_fullscreen_default));
                    String action = actionValue ? "on" : "off";
                    Logger.Analytics.trackEvent("Settings", "Fullscreen", action);
                    // Returning true marks the click as handled.
                    return true;
                }
            });

            preference = findPreference("setting_location");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    boolean actionValue = new GeneralPreferences().getBoolean(
                        "setting_location", activity.getResources().getBoolean(
                            R.bool.setting_location_default));
                    String action = actionValue ? "on" : "off";
                    Logger.Analytics.trackEvent("Settings", "Location", action);
                    return true;
                }
            });

            preference = findPreference("app_cache");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Setup new dialog
                    FragmentTransaction transaction =
                        getFragmentManager().beginTransaction();
                    // The dialog's transaction goes on the back stack, so Back dismisses it by
                    // popping that entry; show commits the transaction under the given tag.
                    transaction.addToBackStack(null);
                    ClearCacheDialogFragment dialogFragment = new ClearCacheDialogFragment();
                    dialogFragment.show(transaction, "dialog_clear_cache");
                    return true;
                }
            });

            preference = findPreference("app_reset");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // Setup new dialog
                    FragmentTransaction transaction =
                        getFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    ResetDialogFragment dialogFragment = new ResetDialogFragment();
                    dialogFragment.show(transaction, "dialog_reset_preferences");
                    return true;
                }
            });
        }
    }

    /**
     * Confirms a reset of library and document preferences. Public and static so it can be
     * re-created after the activity is recreated.
     */
    public static final class ResetDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // The ContextThemeWrapper applies the app's alert style to the dialog.
            AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                    R.style.YomuAlertDialog));
            builder.setTitle(R.string.dialog_reset_preferences);
            builder.setMessage(R.string.reset_preferences);
            builder.setPositiveButton(R.string.dialog_reset,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Cast activity
                        SettingsActivity activity =
                            (SettingsActivity) getActivity();

                        // Reset preferences
                        String action = "reset";
                        Logger.Analytics.trackEvent("Settings", "Preferences", action);
                        // Both stores are cleared before the broadcast, so screens that react to
                        // it read the reset state.
                        LibraryPreferences.clearLibrary();
                        DocumentPreferences.clearAll();
                        activity.sendLocalBroadcast("BROADCAST_SETTINGS");
                        activity.showToast(activity.getResources().getString(
                            R.string.reset_preferences_done));

                        // Close dialog window
                        dialog.dismiss();
                    }
                });
            // Cancel only dismisses the dialog and changes nothing.
            builder.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
            return builder.create();
        }
    }

    /**
     * Confirms clearing every cache store listed in the handler below. Public and static for the
     * same re-creation reason as ResetDialogFragment.
     */
    public static final class ClearCacheDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            AlertDialog.Builder builder =
                new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
                    R.style.YomuAlertDialog));
            builder.setTitle(R.string.dialog_clear_cache);
            builder.setMessage(R.string.clear_cache);
            builder.setPositiveButton(R.string.dialog_clear,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Cast activity
                        SettingsActivity activity =
                            (SettingsActivity) getActivity();

                        // Clear cache directory
                        String action = "clear";
                        Logger.Analytics.trackEvent("Settings", "Cache", action);
                        // Each store is cleared in turn, import files, books, covers, geocodes,
                        // API data, images and external storage, and the broadcast is sent only
                        // after all of them.
                        ImportCache.clearImportDir();
                        Book.clearCache();
                        CoverCache.clearCovers();
                        GeocodeCache.clearCache();
                        ApiManager.clearCache();
                        ImageCache.clearCache();
                        ExternalStorage.clearExternalStorage();
                        activity.sendLocalBroadcast("BROADCAST_SETTINGS");
                        activity.showToast(activity.getResources().getString(
                            R.string.clear_cache_done));

                        // Close dialog window
                        dialog.dismiss();
                    }
                });
            builder.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
            return builder.create();
        }
    }
}
