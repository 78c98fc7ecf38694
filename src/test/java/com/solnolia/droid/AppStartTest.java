/*
 * Checks YomuApp's start-up handling under Robolectric in three cases: the first start, a start
 * after the stored version is lowered, and a relaunch at the same version. The later cases call
 * onCreate again on the application instance Robolectric built.
 */
package com.solnolia.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnolia.droid.cover.ImportCache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class AppStartTest extends AppTest {

    private YomuApp app() {
        return (YomuApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartRecordsVersionSetsInstallFlagAndAppliesConfiguration() {
        // Robolectric builds YomuApp from the manifest and runs onCreate once: the first start.
        assertEquals(1, YomuApp.getPreferences().getInt("VERSION", -1));
        assertTrue(YomuApp.getPreferences().getBoolean("launch_install", false));
        assertFalse(YomuApp.getPreferences().getBoolean("launch_update", false));
        // The default of xml/configuration is written to the configuration file.
        assertTrue(app().getSharedPreferences("com.solnolia.droid.configuration", 0).contains("configuration_update_silent"));
        // The default passed is true, so this passes only if false was stored.
        assertFalse(YomuApp.getInstallTracker().getBoolean("configuration_update_silent", true));
    }

    @Test
    public void startAfterAnUpgradeSetsUpdateFlagAndClearsCaches() throws Exception {
        // A stored version below the running one makes the next onCreate treat this start as an
        // upgrade.
        YomuApp.getPreferences().putInt("VERSION", 0);
        File cached = new File(new File(app().getFilesDir(), "EPub"), "old");
        // mkdirs creates both EPub and old and returns false if they already exist, which fails
        // the test early.
        assertTrue(cached.mkdirs());

        app().onCreate();

        assertTrue(YomuApp.getPreferences().getBoolean("launch_update", false));
        assertFalse(cached.exists());
    }

    @Test
    public void plainRelaunchClearsImportFolder() throws Exception {
        File pending = new File(ImportCache.getImportDir(), "import-1.epub");
        // createNewFile returns false if the file is already there, so the test starts from a file
        // this start has not seen.
        assertTrue(pending.createNewFile());

        app().onCreate();

        assertFalse(pending.exists());
        assertFalse(YomuApp.getPreferences().getBoolean("launch_update", false));
    }
}
