/*
 * Builds SettingsActivity, taps its preference rows by list position and checks what each row
 * leaves behind. The two switches write GeneralPreferences. Clear cache and reset each open a
 * dialog; its positive button empties caches or preferences and sends one BROADCAST_SETTINGS local
 * broadcast. tap() and confirm() both idle the main looper, so work posted by the row or dialog
 * has run before the asserts.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.solnolia.droid.R;
import com.solnolia.droid.TestBooks;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.api.ApiManager;
import com.solnolia.droid.cover.Book;
import com.solnolia.droid.cover.CoverCache;
import com.solnolia.droid.cover.ImportCache;
import com.solnolia.droid.preferences.DocumentPreferences;
import com.solnolia.droid.preferences.GeneralPreferences;
import com.solnolia.droid.preferences.LibraryPreferences;
import com.solnolia.droid.util.image.ImageCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class SettingsActivityTest extends ScreenTest {
    private final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    /** Taps the row at the position of xml/settings: the two switches, clear cache, reset. */
    private void tap(int position) {
        PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.settings_content)).getPreferenceScreen();
        screen.onItemClick(null, null, position, 0);
        idle();
    }

    private static void confirm() {
        // Clicks the positive button of the most recent dialog, so it must follow the tap that
        // opened one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void switchesWriteGeneralPreferences() {
        // One tap each must leave both switches on, so the test expects them off in a fresh app.
        tap(0);
        tap(1);
        assertTrue(new GeneralPreferences().getBoolean("setting_fullscreen", false));
        assertTrue(new GeneralPreferences().getBoolean("setting_location", false));
    }

    @Test
    public void clearCacheAsksThenEmptiesEveryCacheAndBroadcasts() throws Exception {
        // One empty file in each place the clear must reach: imports, unpacked books, covers, the
        // help endpoint's cache, the image cache and the external cache folder.
        List<File> files = List.of(new File(ImportCache.getImportDir(), "import-1.epub"), new File(Book.getEpubDir(), "a"),
                new File(CoverCache.getCoverDirectory(), "a.png"), ApiManager.Endpoint.HELP.cacheFile(),
                new ImageCache("http://x/i.png").getCacheFile(), new File(activity.getExternalCacheDir(), "yomu.png"));
        // createNewFile gives false for a file that already exists and throws if its folder is
        // missing, so each folder must already exist and hold no such file.
        for (File file : files)
            assertTrue(file.createNewFile());
        activity.getSharedPreferences("com.solnolia.droid.geocache", 0).edit().putString("address_1-2", "{}").commit();
        // Registered before the tap, since only later broadcasts are collected.
        List<?> broadcasts = receive("BROADCAST_SETTINGS");

        tap(2);
        confirm();

        for (File file : files)
            assertFalse(file.getPath(), file.exists());
        assertTrue(activity.getSharedPreferences("com.solnolia.droid.geocache", 0).getAll().isEmpty());
        assertEquals(1, broadcasts.size());
        assertEquals(activity.getString(R.string.clear_cache_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetClearsLibraryAndDocumentPreferencesAndBroadcasts() throws Exception {
        String ident = YomuApp.getDataCache().importDocument(
                TestBooks.epub(activity.getCacheDir(), "Alice", "Lewis Carroll")).getIdent();
        new DocumentPreferences(ident).putInt("reader_chapter", 3);
        new LibraryPreferences().setFolder("archive");
        List<?> broadcasts = receive("BROADCAST_SETTINGS");

        tap(3);
        confirm();

        assertEquals(0, new DocumentPreferences(ident).getInt("reader_chapter", 0));
        // The folder was set to "archive" before the reset; afterwards the root folder must read
        // "root".
        assertEquals("root", new LibraryPreferences().getRootFolder());
        assertEquals(1, broadcasts.size());
    }
}
