/*
 * Imports EPUBs built by TestBooks through the app's data manager. It checks what the import
 * stores and what delete removes. It also checks that a cover fetch finishes a build that stopped
 * after its marker file, and that a file which is no EPUB is refused with nothing stored.
 */
package com.solnolia.droid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.solnolia.droid.AppTest;
import com.solnolia.droid.TestBooks;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.cover.Book;
import com.solnolia.droid.cover.CoverCache;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.preferences.DocumentPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

public class DocumentImportTest extends AppTest {

    private int documentCount() throws Exception {
        return YomuApp.getDataCache().databaseHelper.countModels(new YomuDocument(), null, null);
    }

    @Test
    public void importStoresTheBookAndDeleteRemovesIt() throws Exception {
        YomuDataManager data = YomuApp.getDataCache();
        File epub = TestBooks.epub(RuntimeEnvironment.getApplication().getCacheDir(), "Alice", "Lewis Carroll");

        YomuDocument imported = data.importDocument(epub);

        // Reloaded by id, so the checks read what was stored rather than the object the import
        // returned.
        YomuDocument loaded = data.loadDocument(imported.dbID());
        assertEquals("Alice", loaded.getTitle());
        assertEquals("Lewis Carroll", loaded.getAuthor());
        assertEquals("Carroll, Lewis", loaded.getAuthorFA());
        assertEquals("1865", loaded.getDate());
        assertEquals("Test Press", loaded.getPublisher());
        assertEquals("epub", loaded.getType());
        assertEquals("en", loaded.getDocumentMeta().getLanguage());
        assertEquals(0, loaded.relationFolderId());
        byte[] cover = loaded.loadDocumentCover();
        // decodeByteArray gives null for bytes it cannot decode, so this shows the stored cover is
        // an image.
        assertNotNull(BitmapFactory.decodeByteArray(cover, 0, cover.length));
        // The stored file keeps every byte of the source.
        assertEquals(epub.length(), loaded.loadDocumentFile().length);

        File workDir = new File(Book.getEpubDir(), loaded.getIdent());
        // A preference and the work folder the import made give delete something to remove.
        new DocumentPreferences(loaded.getIdent()).putInt("reader_chapter", 1);
        assertTrue(workDir.isDirectory());

        assertTrue(data.deleteDocument(loaded));

        assertEquals(0, documentCount());
        assertFalse(workDir.exists());
        // The -1 default comes back, so the key was removed.
        assertEquals(-1, new DocumentPreferences(loaded.getIdent()).getInt("reader_chapter", -1));
    }

    @Test
    public void aCoverBuildCutShortAfterItsMarkerIsDoneOnTheNextFetch() throws Exception {
        // This is not a ScreenTest, so the inline executor is set here for the fetch's background
        // work.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        YomuDocument document = YomuApp.getDataCache().importDocument(
                TestBooks.epub(RuntimeEnvironment.getApplication().getCacheDir(), "Alice", "Lewis Carroll"));
        // An empty ORIGINAL file plays a build cut short right after writing its marker; the fetch
        // must go on and write a DOCUMENT cover with content.
        assertTrue(CoverCache.CoverType.ORIGINAL.fileFor(document.getIdent()).createNewFile());

        new CoverCache(document).fetchDocumentCover(new CoverCache.CoverCallback() {
            @Override
            public void onCoverReady(Bitmap bmp) {
            }
        });
        // Runs what the fetch posted; the callback is empty because only the file is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CoverCache.CoverType.DOCUMENT.fileFor(document.getIdent()).length() > 0);
    }

    @Test
    public void aFileThatIsNoEpubIsRefusedAndNothingStored() throws Exception {
        // The name ends in .epub but the content is plain text, so the refusal must come from the
        // content.
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.epub");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("just text".getBytes());
        }
        try {
            YomuApp.getDataCache().importDocument(text);
            fail();
        } catch (YomuDataManager.DataException expected) {
        }
        assertEquals(0, documentCount());
    }
}
