/*
 * Robolectric tests for the screen that shows one imported book's details, contents, annotations
 * and per-book preferences across four tabs, plus the HTML export of its annotations. Before each
 * test a small EPUB is written and imported. Tests then write settings into that book's
 * DocumentPreferences and launch the screen through open(), because the screen reads those
 * settings while it is being created. Results the screen returns on closing are read back through
 * result(). The export tests call DocumentExporter directly and read the file it points to.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolia.droid.AppTest;
import com.solnolia.droid.R;
import com.solnolia.droid.TestBooks;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.cover.DocumentExporter;
import com.solnolia.droid.data.model.YomuAnnotation;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.preferences.DocumentPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class InformationActivityTest extends AppTest {

    /**
     * Application context, used to write test files and to resolve the strings and colours that
     * the assertions compare against.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set fresh in importBook for each test; the markup test replaces it with a second book so
     * that annotate() works on that book.
     */
    private YomuDocument document;
    /**
     * Keyed by the book's ident, so values put here before open() are the ones the screen shows,
     * and the screen's own writes can be read back here.
     */
    private DocumentPreferences preferences;

    @Before
    public void importBook() throws Exception {
        // The cover is built by an AsyncTask: inline, it is ready when the main looper has run.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Two contents entries in the first file: chapter and spine indexes differ after it.
        File epub = TestBooks.write(new File(app.getCacheDir(), "Alice.epub"), "<dc:title>Alice</dc:title>"
                        + "<dc:creator>Lewis Carroll</dc:creator><dc:date>1865</dc:date><dc:publisher>Test Press</dc:publisher>"
                        + "<dc:description>A small test book.</dc:description>",
                "<itemref idref='chap1'/><itemref idref='chap2'/>", TestBooks.navPoint("Chapter One", "chap1.xhtml")
                        + TestBooks.navPoint("Part A", "chap1.xhtml#a") + TestBooks.navPoint("Chapter Two", "chap2.xhtml"));
        // Importing gives the book a database id, which open() passes as the EXTRA_DOCUMENT extra.
        document = YomuApp.getDataCache().importDocument(epub);
        preferences = new DocumentPreferences(document.getIdent());
    }

    private ActivityController<InformationActivity> open(int tab) {
        // A negative tab skips the write, so the screen reopens on whatever tab it stored itself;
        // the reopen test depends on this.
        if (tab >= 0)
            preferences.putInt("information_tab", tab);
        Intent intent = new Intent(app, InformationActivity.class).putExtra("EXTRA_DOCUMENT", document.dbID());
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before the looper is drained.
        ActivityController<InformationActivity> controller = Robolectric.buildActivity(InformationActivity.class, intent).setup();
        // Draining the main looper delivers posted work, such as the inline cover task's result,
        // before any assertion reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Throws ClassCastException if the id resolves to a view that is not a TextView, which also
     * fails the test.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Fails unless the screen is closing with RESULT_OK, so callers assert that tapping a row both
     * returned a value and closed the screen.
     */
    private static Intent result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void fourTabsAndTheScreenReopensOnTheTabLastShown() {
        ActivityController<InformationActivity> controller = open(0);
        ViewGroup tabs = controller.get().findViewById(R.id.information_tabs);
        int[] titles = { R.string.document_title, R.string.contents_title, R.string.annotations_title, R.string.preferences_title };
        assertEquals(4, tabs.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(app.getString(titles[i]), text(tabs.getChildAt(i)));

        // Tab headers are the children of information_tabs in the same order as the titles array,
        // so child 2 is the annotations tab.
        tabs.getChildAt(2).performClick();
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.information_content)).getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
        // Destroying the first instance makes sure the second open() sees only the tab the screen
        // persisted, not any state held in memory.
        controller.pause().stop().destroy();

        InformationActivity again = open(-1).get();
        assertEquals(2, ((ViewPager) again.findViewById(R.id.information_content)).getCurrentItem());
        assertTrue(((ViewGroup) again.findViewById(R.id.information_tabs)).getChildAt(2).isSelected());
    }

    @Test
    public void withoutItsDocumentTheScreenClosesAndItsRestoredTabsStayBlank() throws Exception {
        // With no EXTRA_DOCUMENT extra the screen must finish straight away instead of showing
        // empty tabs.
        assertTrue(Robolectric.buildActivity(InformationActivity.class).setup().get().isFinishing());

        // Tabs 0 to 2 are made, and restored when the screen is recreated.
        ActivityController<InformationActivity> controller = open(1);
        // Deleting the book after the tabs exist means the recreated instance restores its
        // fragments but can no longer load the book, and it must still finish.
        YomuApp.getDataCache().deleteDocument(document);
        assertTrue(controller.recreate().get().isFinishing());
    }

    @Test
    public void documentTabShowsMetadataAndCover() {
        InformationActivity activity = open(0).get();
        assertEquals("Alice", text(activity.findViewById(R.id.document_title)));
        assertEquals("Lewis Carroll", text(activity.findViewById(R.id.document_author)));
        assertEquals("1865", text(activity.findViewById(R.id.document_date)));
        assertEquals("Test Press", text(activity.findViewById(R.id.document_publisher)));
        assertEquals("A small test book.", text(activity.findViewById(R.id.document_description)));
        // The cast fails if the cover view holds anything other than a bitmap, so a placeholder
        // drawable would fail this test too.
        assertNotNull(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.document_cover)).getDrawable()).getBitmap());
    }

    @Test
    public void contentsTabListsTheChaptersMarksTheLastReadAndReturnsTheTappedOne() {
        // Index 2 is the third contents entry, "Chapter Two", so only the third row should carry
        // the selected background.
        preferences.putInt("reader_chapter", 2);
        InformationActivity activity = open(1).get();
        ListView list = activity.findViewById(R.id.contents_list);
        String[] titles = { "Chapter One", "Part A", "Chapter Two" };
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i)));
            // Every other row must have a ColorDrawable of colour 0; a row with no ColorDrawable
            // background throws a ClassCastException here.
            assertEquals(i == 2 ? app.getColor(R.color.selected) : 0, ((ColorDrawable) list.getChildAt(i).getBackground()).getColor());
        }

        // "Part A" is contents entry 1 even though it sits in spine item 0, so the value returned
        // is the contents index, not the spine index.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(1, result(activity).getIntExtra("RESULT_CHAPTER", -1));
    }

    /**
     * Adds the annotation to the document in memory only; callers must call saveDocument before
     * the screen or the exporter can see it, and saving gives it the dbID that is asserted later.
     */
    private YomuAnnotation annotate(int spine, String type, String text, String note) {
        YomuAnnotation annotation = new YomuAnnotation();
        annotation.setType(type);
        annotation.setText(text);
        annotation.setAnnotation(note);
        annotation.getAnnotationState().setSpine(spine);
        document.annotationAdd(annotation);
        return annotation;
    }

    @Test
    public void annotationsTabListsThemUnderTheirChapterAndReturnsTheTappedOne() throws Exception {
        // Annotations are added in reverse spine order, yet the list shows spine 0 first: header,
        // note, header, highlight, which is four rows.
        annotate(1, "highlight", "The pool of tears.", "");
        YomuAnnotation note = annotate(0, "note", "Down the rabbit hole.", "A rabbit!");
        YomuApp.getDataCache().saveDocument(document);

        InformationActivity activity = open(2).get();
        ListView list = activity.findViewById(R.id.annotations_list);
        assertEquals(4, list.getChildCount());
        assertEquals("Chapter One", text(list.getChildAt(0).findViewById(R.id.list_section_title)));
        assertEquals("Down the rabbit hole.", text(list.getChildAt(1).findViewById(R.id.annotations_item_text)));
        assertEquals("A rabbit!", text(list.getChildAt(1).findViewById(R.id.annotations_item_annotation)));
        // The second spine's title is that of its first chapter, not of chapter 1 ("Part A").
        assertEquals("Chapter Two", text(list.getChildAt(2).findViewById(R.id.list_section_title)));
        // The highlight's note is empty, so its annotation field is hidden rather than shown
        // blank.
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.annotations_item_annotation).getVisibility());

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // The returned extra is the tapped annotation's database id, and row 1 holds the note, not
        // the section header.
        assertEquals(note.dbID(), result(activity).getLongExtra("RESULT_ANNOTATION", -1));
    }

    @Test
    public void theExportTitlesAnnotationsByTheFirstChapterOfTheirSpineToo() throws Exception {
        annotate(1, "highlight", "The pool of tears.", "");
        YomuApp.getDataCache().saveDocument(document);

        // The send intent carries the exported HTML file as EXTRA_STREAM; its path is read
        // straight from disk.
        Uri html = DocumentExporter.createSendIntent(document).getParcelableExtra(Intent.EXTRA_STREAM);
        // Spine 1 has no contents entry of its own beyond "Chapter Two", so the export heading
        // must use it, as the annotations tab does.
        assertTrue(new String(Files.readAllBytes(Paths.get(html.getPath()))).contains(">Chapter Two</h4>"));
    }

    @Test
    public void theExportEscapesMarkupInTheDetailsAndChapterTitles() throws Exception {
        File epub = TestBooks.write(new File(app.getCacheDir(), "Marks.epub"), "<dc:title>Marks</dc:title>",
                "<itemref idref='chap1'/>", TestBooks.navPoint("One &amp;lt;i&amp;gt;", "chap1.xhtml"));
        // The second book replaces the field so that annotate() attaches to it and not to the one
        // from importBook.
        document = YomuApp.getDataCache().importDocument(epub);
        document.setAuthor("Ann <b>Bold</b>");
        document.setPublisher("<script>x()</script>");
        annotate(0, "highlight", "Down the rabbit hole.", "");
        YomuApp.getDataCache().saveDocument(document);

        Uri uri = DocumentExporter.createSendIntent(document).getParcelableExtra(Intent.EXTRA_STREAM);
        String html = new String(Files.readAllBytes(Paths.get(uri.getPath())));
        // The author and publisher set here contain tags, and the export must write them as
        // escaped text.
        assertTrue(html.contains(">Ann &lt;b&gt;Bold&lt;/b&gt;</h2>"));
        assertTrue(html.contains("&lt;script&gt;x()&lt;/script&gt;<br/>"));
        assertTrue(html.contains(">One &lt;i&gt;</h4>"));
        // No raw tag from the details may survive anywhere in the file.
        assertFalse(html.contains("<b>") || html.contains("<script>"));
    }

    @Test
    public void annotationsTabWithNoneSaysSoWithTheTitle() {
        InformationActivity activity = open(2).get();
        // With no annotations the list is hidden and a message naming the book's title takes its
        // place.
        assertEquals(View.GONE, activity.findViewById(R.id.annotations_list).getVisibility());
        assertEquals(app.getString(R.string.annotations_empty, "Alice"), text(activity.findViewById(R.id.annotations_empty)));
    }

    @Test
    public void preferencesTabShowsTheDocumentsPreferencesAndWritesAChangeBack() {
        // Stored before launch, so the size summary must show the stored value rather than a
        // default.
        preferences.putString("preference_size", "large");
        // The screen is left and shown again before the change.
        InformationActivity activity = open(3).pause().resume().get();
        // Each tab's fragment is added under the tag "tab" plus its index, so index 3 is the
        // preferences fragment.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("tab3");
        ListPreference size = (ListPreference) fragment.findPreference("preference_size");
        ListPreference mode = (ListPreference) fragment.findPreference("preference_mode");
        assertEquals("Size (Large)", size.getSummary().toString());
        // Mode and the yomu switch were never stored, so these values come from the screen's
        // defaults.
        assertEquals("Mode (Day)", mode.getSummary().toString());
        assertTrue(((SwitchPreference) fragment.findPreference("preference_yomu")).isChecked());
        // Listening starts before the change, so only broadcasts caused by the change below are
        // counted.
        List<Intent> broadcasts = ScreenTest.receive("BROADCAST_PREFERENCES");

        mode.setValue("night");
        // Runs the main looper so the write-back and the broadcast posted by the change are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("night", preferences.getString("preference_mode", null));
        assertEquals("Mode (Night)", mode.getSummary().toString());
        // Exactly one broadcast: after the pause and resume above, a single change must still be
        // handled only once.
        assertEquals(1, broadcasts.size());
    }
}
