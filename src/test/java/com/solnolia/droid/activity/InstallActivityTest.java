/*
 * Robolectric tests for the screen that fetches a set of books and imports the checked ones into
 * the library. Each test gets a fresh screen built in field initializers. library() reads the
 * stored documents back as "title / author" strings, so results can be checked with contains. One
 * test downloads the checked books and checks the import broadcast, the result and the delayed
 * close; the other removes the network and expects a warning and an empty library.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.data.YomuDataManager;
import com.solnolia.droid.data.model.YomuDocument;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class InstallActivityTest extends ScreenTest {
    /**
     * JUnit builds a new test instance for every test, so each test starts with its own screen and
     * list.
     */
    private final InstallActivity activity = Robolectric.buildActivity(InstallActivity.class).setup().get();
    private final ListView list = activity.findViewById(R.id.install_list);

    private static List<String> library() throws Exception {
        YomuDataManager data = YomuApp.getDataCache();
        List<String> books = new ArrayList<>();
        // Every stored document is loaded and flattened to "title / author", so the asserts need
        // not know the import order.
        for (YomuDocument document : data.loadDocuments(data.databaseHelper.queryModels(YomuDocument.class, null, null)))
            books.add(document.getTitle() + " / " + document.getAuthor());
        return books;
    }

    @Test
    public void downloadsTheCheckedBooksIntoTheLibrary() throws Exception {
        List<Intent> imported = receive("BROADCAST_IMPORTED");
        assertEquals(4, list.getAdapter().getCount());
        // Builds row 1 directly from the adapter; books start checked, so this asserts the
        // default.
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(((CheckBox) row.findViewById(R.id.list_item_checkbox)).isChecked());

        // Unchecking Sherlock Holmes leaves it out.
        list.performItemClick(row, 1, 1);
        activity.findViewById(R.id.install_download).performClick();
        // The checks below need the downloads and imports to have finished.
        idle();

        List<String> books = library();
        assertEquals(3, books.size());
        assertTrue(books.contains("Alice in Wonderland / Lewis Carroll"));
        assertTrue(books.contains("Tokyo Zero / Marc Horne"));
        // One broadcast for the whole batch, not one per book.
        assertEquals(1, imported.size());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("RESULT_INSTALL", false));
        // The result is set as soon as the imports finish, but the screen closes only after a
        // delay, so the clock is moved on one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkWarnsAndFetchesNothing() throws Exception {
        // A null active network makes the device look offline before the download button is
        // pressed.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.install_download).performClick();
        idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.install_warning).getVisibility());
        // Nothing may be imported when the screen is offline.
        assertTrue(library().isEmpty());
    }
}
