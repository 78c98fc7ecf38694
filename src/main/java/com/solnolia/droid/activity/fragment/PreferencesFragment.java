/*
 * Edits a document's settings through a preference screen while keeping them in a per-document
 * DocumentPreferences store. onCreate copies each stored value, or its resource default, into the
 * screen's shared preferences and widgets. It then runs the change handler once per key to write
 * the values back and fill list summaries. Afterwards each change copies the changed value into
 * the document store, records an analytics event and sends BROADCAST_PREFERENCES. The ready flag
 * keeps that initial pass silent.
 */
package com.solnolia.droid.activity.fragment;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.activity.BaseActivity;
import com.solnolia.droid.preferences.DocumentPreferences;
import com.solnolia.droid.util.Logger.Analytics;
import com.solnolia.droid.util.Logger;

import java.util.ArrayList;

public final class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * False throughout onCreate, so the initial handler calls neither track events nor broadcast.
     */
    private boolean ready;
    private DocumentPreferences settings;
    private ArrayList<Preference> preferenceList;
    /**
     * Each key needs a bool or string resource named the key plus "_default", looked up by name in
     * onCreate.
     */
    private String[] preferenceKeys = {"preference_yomu", "preference_theme", "preference_size", "preference_align",
            "preference_paging", "preference_mode"};


    @SuppressWarnings("deprecation")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ARG_IDENT selects which document's settings are read and written.
        String ident = getArguments().getString("ARG_IDENT");
        settings = new DocumentPreferences(ident);

        addPreferencesFromResource(R.xml.preferences);

        Resources r = getResources();
        String packageName = YomuApp.getAppContext().getPackageName();

        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences prefs = preferenceManager.getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        for (String key : preferenceKeys) {
            Preference preference = preferenceManager.findPreference(key);
            String defaultKey = key + "_default";
            // A key whose preference is neither a switch nor a list, or is absent from the screen,
            // is skipped.
            if (preference instanceof SwitchPreference) {
                SwitchPreference booleanPreference = (SwitchPreference) preference;
                // settings is read with the resource default as its fallback, so a value already
                // stored for the document is kept.
                boolean value = settings.getBoolean(key, r.getBoolean(r.getIdentifier(defaultKey, "bool", packageName)));
                editor.putBoolean(key, value);
                booleanPreference.setChecked(value);
            }
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                String value = settings.getString(key, r.getString(r.getIdentifier(defaultKey, "string", packageName)));
                editor.putString(key, value);
                listPreference.setValue(value);
            }
        }

        // The values are committed before the listener is registered, so these writes do not call
        // the handler.
        editor.commit();

        preferenceList = new ArrayList<Preference>();
        for (String key : preferenceKeys) {
            preferenceList.add(preferenceManager.findPreference(key));
            // Calling the handler directly mirrors each value back into settings and rewrites list
            // summaries while ready is still false.
            onSharedPreferenceChanged(prefs, key);
        }

        prefs.registerOnSharedPreferenceChangeListener(this);

        ready = true;
    }

    @Override
    public final void onStart() {
        super.onStart();

        Analytics.trackScreenView("Preferences");
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onResume() {
        super.onResume();

        // Registered again after onPause removed it.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onPause() {
        super.onPause();

        // Unregistering under the same lock as the handler keeps it from being removed while a
        // change is being copied.
        synchronized (this) {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        synchronized (this) {
            try {
                if (settings != null) {

                    if (preferenceList != null) {
                        // One editor collects the value for the matching key and is committed
                        // once, even when no preference matched.
                        SharedPreferences.Editor editor = settings.edit();
                        for (Preference preference : preferenceList) {

                            if (preference != null && preference.getKey().equals(key)) {

                                if (preference instanceof SwitchPreference) {
                                    SwitchPreference booleanPreference = (SwitchPreference) preference;

                                    if (booleanPreference != null) {
                                        boolean value = booleanPreference.isChecked();
                                        editor.putBoolean(key, value);

                                        // Switch changes are tracked as "on" or "off", and list
                                        // changes with the chosen value.
                                        if (ready) {
                                            Analytics.trackEvent("Preference", key, value ? "on" : "off");
                                        }
                                    }
                                }

                                if (preference instanceof ListPreference) {
                                    ListPreference listPreference = (ListPreference) preference;
                                    if (listPreference != null) {
                                        String summary = listPreference.getSummary().toString();
                                        String entry = listPreference.getEntry().toString();
                                        String value = listPreference.getValue();

                                        if (summary != null && entry != null && value != null) {
                                            editor.putString(key, value);

                                            // Every parenthesized part of the summary is replaced
                                            // by the current entry, so a summary of "Size
                                            // (Medium)" with entry "Large" becomes "Size (Large)";
                                            // a summary without parentheses is left as it is.
                                            String replace = summary.replaceAll("\\((.*?)\\)", "(" + entry + ")");
                                            listPreference.setSummary(replace);

                                            if (ready) {
                                                Analytics.trackEvent("Preference", key, value);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        editor.commit();

                        // Only changes after setup are broadcast, and only while an activity is
                        // attached.
                        if (ready) {
                            BaseActivity activity = (BaseActivity) getActivity();
                            if (activity != null) {
                                activity.sendLocalBroadcast("BROADCAST_PREFERENCES");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while copying is logged and the change is otherwise ignored.
                Logger.AppLog.logError("PreferencesFragment", "changed", e);
            }
        }
    }
}
