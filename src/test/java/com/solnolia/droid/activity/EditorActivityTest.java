/*
 * Tests EditorActivity on one imported test book: its fields and cover are filled from the stored
 * document, save writes only when something changed and sets the result, cancel finishes the
 * editor, and a picked image replaces the stored cover. The book is imported before each test,
 * with AsyncTask work set to run inline. open passes the document's database id as EXTRA_DOCUMENT
 * and idles the looper; stored reloads the row, so the asserts read the database rather than the
 * editor's copy.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.solnolia.droid.AppTest;
import com.solnolia.droid.R;
import com.solnolia.droid.TestBooks;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.data.model.YomuDocument;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.time.Duration;

public class EditorActivityTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private YomuDocument document;

    @Before
    public void importBook() throws Exception {
        // The cover is built by an AsyncTask: inline, it is ready when the main looper has run.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        document = YomuApp.getDataCache().importDocument(TestBooks.epub(app.getCacheDir(), "Alice", "Lewis Carroll"));
    }

    private EditorActivity open() {
        Intent intent = new Intent(app, EditorActivity.class).putExtra("EXTRA_DOCUMENT", document.dbID());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    private YomuDocument stored() throws Exception {
        return YomuApp.getDataCache().loadDocument(document.dbID());
    }

    @Test
    public void fieldsShowTheDocumentAndSaveWritesAChange() throws Exception {
        EditorActivity editor = open();
        // The two arrays pair up by index. The source field is expected to be empty because the
        // test book has no source metadata. The author field shows the aut creator, not the edt
        // creator listed before it, and the file-as field holds the "Last, First" form that
        // TestBooks builds.
        int[] fields = { R.id.editor_author, R.id.editor_author_fa, R.id.editor_title, R.id.editor_date,
                R.id.editor_publisher, R.id.editor_source, R.id.editor_description };
        String[] values = { "Lewis Carroll", "Carroll, Lewis", "Alice", "1865", "Test Press", "", "A small test book." };
        for (int i = 0; i < fields.length; i++)
            assertEquals(values[i], ((EditText) editor.findViewById(fields[i])).getText().toString());
        // A BitmapDrawable holding a bitmap shows the cover task has finished and set the image.
        assertNotNull(((BitmapDrawable) ((ImageView) editor.findViewById(R.id.editor_cover)).getDrawable()).getBitmap());

        ((EditText) editor.findViewById(R.id.editor_publisher)).setText("Macmillan");
        // clickMenuItem goes through the activity's options-item handling, as a tap on the menu
        // would.
        shadowOf(editor).clickMenuItem(R.id.action_save);

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The value is read from the reloaded row, not from the editor's field.
        assertEquals("Macmillan", stored().getPublisher());
    }

    @Test
    public void saveWithoutAChangeWritesNothingAndCancelFinishes() throws Exception {
        EditorActivity editor = open();
        // Changed behind the editor's back: a save of the editor's copy would undo it.
        document.setTitle("Changed elsewhere");
        YomuApp.getDataCache().saveDocument(document);

        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertTrue(editor.isFinishing());
        // With no change in the editor the result is RESULT_CANCELED, and the title written
        // elsewhere survives.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals("Changed elsewhere", stored().getTitle());

        // A new editor is opened, because the first one has finished.
        editor = open();
        shadowOf(editor).clickMenuItem(R.id.action_cancel);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aPickedImageBecomesTheStoredCover() throws Exception {
        EditorActivity editor = open();
        editor.findViewById(R.id.editor_cover).performClick();
        // The image picker is started for a result inside a chooser; the GET_CONTENT request is
        // the chooser's EXTRA_INTENT.
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        Intent request = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());

        Uri image = Uri.parse("content://pictures/cover.png");
        // The content resolver is set to serve the cover bytes for this URI, so the editor reads a
        // real PNG.
        shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(TestBooks.COVER));
        // The result is delivered for the chooser intent, the one the editor started.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        // 200 ms of looper time lets the picked image load before save. Save then counts the cover
        // as a change, which is why the result is RESULT_OK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(editor).clickMenuItem(R.id.action_save);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        byte[] cover = stored().loadDocumentCover();
        // The 2x2 picture, scaled to the width of an original cover.
        assertEquals((int) app.getResources().getDimension(R.dimen.cover_original_width),
                BitmapFactory.decodeByteArray(cover, 0, cover.length).getWidth());
    }
}
