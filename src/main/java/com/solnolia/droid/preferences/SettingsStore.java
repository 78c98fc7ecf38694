/*
 * Base for the app's preference stores, each wrapping one SharedPreferences file opened in private
 * mode, or the default shared preferences when built without a name. Every put, remove and clear
 * commits synchronously and ignores the commit result, so the value is written when the call
 * returns. edit hands out a raw editor, which the caller must commit or apply itself.
 * resetToDefaults clears the store and then writes defaults from R.xml.configuration, and
 * deleteFile removes the backing XML from the app data directory.
 */
package com.solnolia.droid.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.util.DeviceUtils;
import com.solnolia.droid.util.Logger;

import java.io.File;

@SuppressWarnings("unused")
public abstract class SettingsStore {

    /**
     * Besides opening the preferences, the name locates the file that resetToDefaults and
     * deleteFile work on.
     */
    protected final String fileName;
    protected final SharedPreferences prefs;

    public SettingsStore(String fileName) {
        this.fileName = fileName;
        prefs = YomuApp.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public SettingsStore() {
        this.fileName = "";
        prefs = PreferenceManager.getDefaultSharedPreferences(YomuApp.getAppContext());
    }

    public final SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public final void clear() {
        prefs.edit().clear().commit();
    }

    public final void resetToDefaults() {
        clear();
        // Runs after clear, so every key in the configuration XML takes its default; readAgain set
        // to true makes the XML be read even if defaults were applied before.
        PreferenceManager.setDefaultValues(YomuApp.getAppContext(), fileName, Context.MODE_PRIVATE, R.xml.configuration, true);
    }

    public final void remove(String key) {
        prefs.edit().remove(key).commit();
    }

    public final void deleteFile() {
        try {
            File appDataDir = DeviceUtils.getAppDataDir();
            if (appDataDir.exists()) {
                // Follows the shared_prefs/<name>.xml layout under the app data directory; any
                // failure, including a null directory, is logged.
                File file = new File(appDataDir, "shared_prefs/" + fileName + ".xml");
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception ex) {
            Logger.AppLog.logError("Preferences", "delete " + fileName, ex);
        }
    }

    public final void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public final String getString(String key, String valueDefault) {
        return prefs.getString(key, valueDefault);
    }

    public final void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public final boolean getBoolean(String key, boolean valueDefault) {
        return prefs.getBoolean(key, valueDefault);
    }

    public final void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public final int getInt(String key, int valueDefault) {
        return prefs.getInt(key, valueDefault);
    }

    public final float getFloat(String key) {
        // A missing key reads as 0.
        return prefs.getFloat(key, 0f);
    }
}
