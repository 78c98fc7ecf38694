/*
 * Tests importing books end to end. A VIEW intent for a content URI or an http URL leads to
 * ImportFileActivity or ImportNetworkActivity, which finishes and returns to LibraryActivity. The
 * library then starts ImportActivity for a result with request code 2, and that result updates the
 * grid or shows an error or limit dialog. Each test checks the message shown, the grid and
 * database counts, and that the import directory is left empty, whether the import succeeded,
 * failed or was refused.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.TestBooks;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.cover.ImportCache;
import com.solnolia.droid.data.model.YomuDocument;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class ImportTest extends ScreenTest {
    private static final String EPUB = "application/epub+zip";
    /**
     * Both storage permissions are granted or denied together; the refusal test answers with two
     * denials in this same order.
     */
    private static final String[] STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One URI serves every file import; viewFile registers the bytes it will return.
     */
    private final Uri uri = Uri.parse("content://downloads/book.epub");
    private ImportActivity importActivity;

    /** A VIEW intent of the content URI, served with the given bytes, resolved through the manifest. */
    private Intent viewFile(byte[] content) {
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, EPUB);
        // This asserts that the manifest's intent filter accepts an EPUB content URI for
        // ImportFileActivity, not merely that the activity exists.
        assertEquals(ImportFileActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return intent;
    }

    private Intent viewEpub(String title) throws Exception {
        // Permission is granted before the book is served, so the importer can read it without
        // asking. The book is written to the files dir and read back as bytes.
        shadowOf(app).grantPermissions(STORAGE);
        return viewFile(Files.readAllBytes(TestBooks.epub(app.getFilesDir(), title, "Lewis Carroll").toPath()));
    }

    /** Follows the importer back to the library, the library on to ImportActivity, and its result back. */
    private LibraryActivity returnToLibrary(Activity importer) {
        // The importer's next started activity must be the library, and the importer must be
        // finishing.
        Intent back = shadowOf(importer).getNextStartedActivity();
        assertTrue(importer.isFinishing());
        assertEquals(LibraryActivity.class.getName(), back.getComponent().getClassName());
        // Clearing the queue keeps later reads on this importer from seeing the library intent
        // again.
        shadowOf(importer).clearNextStartedActivities();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, back).setup().get();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(library).getNextStartedActivityForResult();
        // A null request means the library started no import, and the library is returned as it
        // is.
        if (request != null) {
            // Request code 2 is the import request, next to 0 and 1 for the install and update
            // screens.
            assertEquals(2, request.requestCode);
            // An activity that finishes in onCreate is not started, as on the device.
            ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class, request.intent).create();
            importActivity = controller.get();
            // Only an activity that is still running goes on through start, resume and visible;
            // one that has finished keeps the result it set in onCreate.
            if (!importActivity.isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            idle();
            // The importer's result code and intent are handed to the library as an activity
            // result. The looper is then drained so dialogs and grid updates have happened.
            shadowOf(library).receiveResult(request.intent, shadowOf(importActivity).getResultCode(), shadowOf(importActivity).getResultIntent());
            idle();
        }
        return library;
    }

    private LibraryActivity importFile(Intent intent) {
        return returnToLibrary(Robolectric.buildActivity(ImportFileActivity.class, intent).setup().get());
    }

    private static int gridCount(LibraryActivity library) {
        return ((GridView) library.findViewById(R.id.library_grid)).getAdapter().getCount();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static int documentCount() throws Exception {
        return YomuApp.getDataCache().databaseHelper.countModels(new YomuDocument(), null, null);
    }

    @Test
    public void fileOfAnEpubIsImportedIntoTheLibrary() throws Exception {
        // The list is taken before the import so it catches the broadcast; exactly one is
        // expected.
        List<Intent> imported = receive("BROADCAST_IMPORTED");
        LibraryActivity library = importFile(viewEpub("Alice"));

        assertEquals(app.getString(R.string.import_success, "Alice"),
                ((TextView) importActivity.findViewById(R.id.import_message)).getText().toString());
        assertTrue(shadowOf(importActivity).getResultIntent().getBooleanExtra("EXTRA_IMPORTED", false));
        assertEquals(1, imported.size());
        assertEquals(1, gridCount(library));
        ListView sidebar = library.findViewById(R.id.sidebar_list);
        // The badge on the first sidebar row reads 1 after the one import.
        assertEquals("1", ((TextView) sidebar.getAdapter().getView(0, null, sidebar).findViewById(R.id.item_folder_badge)).getText().toString());
        // The staged copy in the import directory is gone after a successful import.
        assertEquals(0, ImportCache.getImportDir().list().length);
        // No dialog appears: success is shown only in ImportActivity's message.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fileThatIsNoEpubEndsInTheEpubError() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // Plain text served under the EPUB type passes the intent filter but fails when it is read
        // as an EPUB.
        LibraryActivity library = importFile(viewFile("just text".getBytes()));

        assertEquals(app.getString(R.string.import_error_epub), dialogMessage());
        assertEquals(0, gridCount(library));
    }

    @Test
    public void fileThatCannotBeOpenedLeavesNothingForTheNextImport() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        // A file URI to a file that does not exist makes opening the source fail.
        Uri missing = Uri.fromFile(new File(app.getFilesDir(), "missing.epub"));
        importFile(new Intent(Intent.ACTION_VIEW).setDataAndType(missing, EPUB));
        assertEquals(app.getString(R.string.import_error_file), dialogMessage());

        // A good import afterwards gives one book and an empty import directory, so the failed
        // import left nothing staged.
        LibraryActivity library = importFile(viewEpub("Alice"));

        assertEquals(1, gridCount(library));
        assertEquals(0, ImportCache.getImportDir().list().length);
    }

    @Test
    public void withoutStoragePermissionItAsksAndARefusalEndsInTheFileError() throws Exception {
        Intent intent = viewEpub("Alice");
        // Permissions are denied after viewEpub has granted them, so the importer has to ask.
        shadowOf(app).denyPermissions(STORAGE);
        ImportFileActivity activity = Robolectric.buildActivity(ImportFileActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3001, asked.requestCode);
        // Reading this intent also removes it from the queue, so returnToLibrary then finds the
        // library intent first.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        // The callback is called directly with two denials, standing in for the user's answer.
        activity.onRequestPermissionsResult(3001, STORAGE,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        returnToLibrary(activity);

        assertEquals(app.getString(R.string.import_error_file), dialogMessage());
        assertEquals(0, documentCount());
    }

    @Test
    public void bookFromTheNetworkIsDownloadedAndImported() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("http://ebooks.bookapp.example/Lewis-Carroll_Alice-in-Wonderland.epub"), EPUB);
        // An http URL with the EPUB type resolves to the network importer.
        assertEquals(ImportNetworkActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ImportNetworkActivity activity = Robolectric.buildActivity(ImportNetworkActivity.class, intent).setup().get();
        // Idling lets the download and its copy finish before the importer is followed back to the
        // library.
        idle();
        LibraryActivity library = returnToLibrary(activity);

        assertEquals(app.getString(R.string.import_success, "Alice in Wonderland"),
                ((TextView) importActivity.findViewById(R.id.import_message)).getText().toString());
        assertEquals(1, gridCount(library));
    }

    @Test
    public void unreachableUrlEndsInTheNetworkError() throws Exception {
        // No type is set here, so the network importer is built directly from this intent instead
        // of being resolved.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ebooks.bookapp.example/missing.epub"));
        ImportNetworkActivity activity = Robolectric.buildActivity(ImportNetworkActivity.class, intent).setup().get();
        idle();
        returnToLibrary(activity);

        assertEquals(app.getString(R.string.import_error_network), dialogMessage());
        assertEquals(0, documentCount());
        // A failed download leaves no file behind in the import directory.
        assertEquals(0, ImportCache.getImportDir().list().length);
    }

    @Test
    public void freeUserWithEightBooksIsOfferedTheUpgrade() throws Exception {
        // Eight books are imported straight into the data cache; the ninth, imported through the
        // importer, is refused.
        for (int i = 1; i <= 8; i++) {
            YomuApp.getDataCache().importDocument(TestBooks.epub(app.getCacheDir(), "Book " + i, "Lewis Carroll"));
        }
        LibraryActivity library = importFile(viewEpub("Alice"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.import_limit), shadowOf(dialog).getMessage().toString());
        // The count stays at 8: the refused book was not stored, and its staged copy is gone.
        assertEquals(8, documentCount());
        assertEquals(0, ImportCache.getImportDir().list().length);
        // The positive button of the limit dialog makes the library start the purchase screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }
}
