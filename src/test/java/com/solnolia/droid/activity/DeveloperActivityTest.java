/*
 * Drives DeveloperActivity's preference entries by calling each entry's click listener directly
 * and then draining the main looper. The tests check the effects on the library grid, the
 * database, the preference stores, cache files, the purchase state, and the screens the library
 * opens on its next start. The activity is built in a field initializer, so each test gets a new
 * one, created after the previous test's app caches were dropped.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.GridView;

import com.solnolia.droid.AppTest;
import com.solnolia.droid.R;
import com.solnolia.droid.TestBooks;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.cover.ImportCache;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.preferences.DocumentPreferences;
import com.solnolia.droid.preferences.GeneralPreferences;
import com.solnolia.droid.preferences.LibraryPreferences;
import com.solnolia.droid.preferences.PurchasePreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

public class DeveloperActivityTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DeveloperActivity activity = Robolectric.buildActivity(DeveloperActivity.class).setup().get();

    /**
     * Finds the preference in the fragment hosted in develop_content and calls its listener, which
     * must report the click as handled. Idling then runs whatever the listener posted, before the
     * caller checks.
     */
    private void click(String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.develop_content);
        Preference preference = fragment.findPreference(key);
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the oldest started intent. If nothing was started, this throws a NullPointerException
     * and fails the test.
     */
    private String nextStarted() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void resetDataEmptiesTheLibraryAndItsPreferences() throws Exception {
        YomuDocument document = YomuApp.getDataCache().importDocument(TestBooks.epub(app.getCacheDir(), "Alice", "Lewis Carroll"));
        new DocumentPreferences(document.getIdent()).putInt("reader_chapter", 1);
        new LibraryPreferences().setPosition("library_sort", 1);
        // The library is opened before the reset, so the test sees that its grid, already on
        // screen, empties too.
        GridView grid = Robolectric.buildActivity(LibraryActivity.class).setup().get().findViewById(R.id.library_grid);
        assertEquals(1, grid.getAdapter().getCount());

        click("reset_data");

        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(0, YomuApp.getDataCache().databaseHelper.countModels(new YomuDocument(), null, null));
        assertEquals(0, new LibraryPreferences().getPosition("library_sort"));
        // -1 is a default that was never stored, so getting it back proves the chapter key is
        // gone.
        assertEquals(-1, new DocumentPreferences(document.getIdent()).getInt("reader_chapter", -1));
        // The recreated tables take a new import.
        YomuApp.getDataCache().importDocument(TestBooks.epub(app.getCacheDir(), "Alice", "Lewis Carroll"));
        assertEquals(1, YomuApp.getDataCache().databaseHelper.countModels(new YomuDocument(), null, null));
    }

    @Test
    public void resetsClearCachePreferencesSettingsAndPurchases() throws Exception {
        // A pending import file and a file in the external cache stand for the two places
        // reset_cache must empty. createNewFile returns false for a file that already exists, so
        // these asserts also show both files start out absent.
        File pending = new File(ImportCache.getImportDir(), "import-1.epub");
        assertTrue(pending.createNewFile());
        File external = new File(app.getExternalCacheDir(), "export.zip");
        assertTrue(external.createNewFile());
        click("reset_cache");
        assertFalse(pending.exists());
        assertFalse(external.exists());

        // The folder is set to something other than root, to see reset_preferences restore the
        // root folder.
        new LibraryPreferences().setFolder("archive");
        click("reset_preferences");
        assertEquals("root", new LibraryPreferences().getRootFolder());

        new GeneralPreferences().putBoolean("setting_fullscreen", true);
        click("reset_settings");
        assertFalse(new GeneralPreferences().getBoolean("setting_fullscreen", false));

        // The list is taken before the click, so it collects the broadcast sent by the reset;
        // exactly one is expected.
        List<Intent> purchase = ScreenTest.receive("BROADCAST_PURCHASE");
        click("reset_purchases");
        assertFalse(PurchasePreferences.isPro());
        assertEquals(1, purchase.size());
    }

    @Test
    public void launchesTheScreensAndSetsTheFlagsForTheNextLibraryStart() {
        // The install and update screens are started for a result with request codes 0 and 1, the
        // same codes the library uses in FirstLaunchTest.
        click("launch_install");
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InstallActivity.class.getName(), install.intent.getComponent().getClassName());
        assertEquals(0, install.requestCode);
        click("launch_update");
        ShadowActivity.IntentForResult update = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UpdateActivity.class.getName(), update.intent.getComponent().getClassName());
        assertEquals(1, update.requestCode);
        click("launch_purchase");
        assertEquals(PurchaseActivity.class.getName(), nextStarted());

        // The first library start uses up the install screen, so the later starts open only what
        // the flags ask for.
        FirstLaunchTest.startLibrary();
        click("flag_install");
        assertEquals(InstallActivity.class.getName(), FirstLaunchTest.startLibrary().intent.getComponent().getClassName());
        click("flag_update");
        assertEquals(UpdateActivity.class.getName(), FirstLaunchTest.startLibrary().intent.getComponent().getClassName());
    }

    @Test
    public void configurationIsEditedInItsOwnFileAndReloadedToItsDefaults() {
        // configuration_edit only starts SettingsActivity2; the test then builds that activity
        // itself to change its switch.
        click("configuration_edit");
        assertEquals(SettingsActivity2.class.getName(), nextStarted());
        SettingsActivity2 settings = Robolectric.buildActivity(SettingsActivity2.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((SwitchPreference) fragment.findPreference("configuration_update_silent")).setChecked(true);
        // Checking the switch writes straight into the install tracker, the store that edit screen
        // works on.
        assertTrue(YomuApp.getInstallTracker().getBoolean("configuration_update_silent", false));

        click("configuration_reload");
        // After the reload the value reads false even with true as the caller's default.
        assertFalse(YomuApp.getInstallTracker().getBoolean("configuration_update_silent", true));
    }
}
