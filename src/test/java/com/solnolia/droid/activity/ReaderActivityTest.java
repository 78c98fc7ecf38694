/*
 * Robolectric tests that drive ReaderActivity over a freshly imported test epub, with a shadow web
 * view that records every script instead of running it. Each test calls open(), then plays the
 * page's part. loadPage answers the reader's load calls in the order it sends them, until the
 * reader shows its page. annotate and tap call the registered JavaScript interface as a selection
 * or a click on the page would. Assertions read the scripts sent, the annotations stored through
 * the data cache, the document preferences and the started intents. AsyncTask work waits on a
 * paused executor until a test calls runAll.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solnolia.droid.AppTest;
import com.solnolia.droid.R;
import com.solnolia.droid.TestBooks;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.activity.fragment.NoteFragment;
import com.solnolia.droid.cover.Book;
import com.solnolia.droid.data.model.YomuAnnotation;
import com.solnolia.droid.data.model.YomuAnnotationState;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.preferences.DocumentPreferences;
import com.solnolia.droid.preferences.GeneralPreferences;
import com.solnolia.droid.util.location.GeocodeCache;
import com.solnolia.droid.view.ReaderWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Registers ShadowPage for every WebView, so open() can extract the reader's web view as a
 * ShadowPage.
 */
@Config(shadows = ReaderActivityTest.ShadowPage.class)
public class ReaderActivityTest extends AppTest {

    /** Robolectric's web view runs no script: this one keeps each script and its callback, which the test answers as the page would. */
    @Implements(WebView.class)
    public static class ShadowPage extends ShadowWebView {
        /**
         * The two lists run in parallel: callbacks.get(i) belongs to scripts.get(i) and is null
         * when the reader wants no result.
         */
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Super is never called, so no script runs; the script and its callback wait until the
            // test answers them.
            scripts.add(script);
            callbacks.add(callback);
        }
    }

    /**
     * The offsets 9 to 20 span eleven characters, the length of "rabbit hole".
     */
    private static final String SELECTION = "{\"text\":\"rabbit hole\",\"start_xpath\":\"/html[1]/body[1]/p[1]\","
            + "\"start_offset\":\"9\",\"end_xpath\":\"/html[1]/body[1]/p[1]\",\"end_offset\":\"20\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds queued tasks until runAll, so a test can check the state before and after background
     * work.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private YomuDocument document;
    private DocumentPreferences preferences;
    private ActivityController<ReaderActivity> controller;
    private ReaderActivity reader;
    private ReaderWebView webView;
    private ShadowPage page;

    @Before
    public void importBook() throws Exception {
        // Set before the import and before the activity starts, so every AsyncTask the reader or a
        // note starts lands in this queue.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The title and author given here reappear in the share text that
        // anAnnotationsActionsCopyShareSearchAndDelete expects.
        document = YomuApp.getDataCache().importDocument(TestBooks.epub(app.getCacheDir(), "Alice", "Lewis Carroll"));
        // Preferences are keyed by the document's ident, and tests write them before open() so the
        // reader picks them up when it starts.
        preferences = new DocumentPreferences(document.getIdent());
    }

    @After
    public void close() {
        // Every test must call open() first, because controller is only assigned there.
        controller.pause().stop().destroy();
    }

    private void idle() {
        // Advancing the clock by a second also runs main-thread tasks that were posted with delays
        // up to that long, not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void open() {
        Intent intent = new Intent(app, ReaderActivity.class).putExtra("EXTRA_DOCUMENT", document.dbID());
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        reader = controller.get();
        webView = reader.findViewById(R.id.reader_web);
        page = Shadow.extract(webView);
        // Runs the background work the reader queued while starting, then idles so the results it
        // posts to the main thread are delivered.
        background.runAll();
        idle();
    }

    private String script(String call) {
        // Searches from the newest script, so a repeated call yields its latest form; null means
        // the call was never sent, which tests assert with assertNull.
        for (int i = page.scripts.size() - 1; i >= 0; i--)
            if (page.scripts.get(i).contains("RDR." + call))
                return page.scripts.get(i);
        return null;
    }

    /** Answers the latest call of the page that waits for a result. */
    private void answer(String call, String result) {
        // Takes the newest matching script that has a callback. Answering may make the reader
        // evaluate further scripts, which are appended to the same lists during idle().
        for (int i = page.scripts.size() - 1; i >= 0; i--) {
            if (page.scripts.get(i).contains("RDR." + call) && page.callbacks.get(i) != null) {
                page.callbacks.get(i).onReceiveValue(result);
                idle();
                return;
            }
        }
        // A call the reader never made, for example after a change to its load sequence, fails the
        // test here.
        fail("not called: " + call);
    }

    /** Loads the chapter the reader asks for as the web view would, measures it as pages of the screen, and returns its text. */
    private String loadPage(int pages) throws Exception {
        // The answers follow the reader's own sequence: unload, page finished, css, refresh, then
        // one size query. Each answer idles so that the reader can send its next script.
        answer("unload()", "null");
        ShadowWebView.LoadDataWithBaseURL loaded = page.getLastLoadDataWithBaseURL();
        // The shadow never calls the client, so the test reports the page finished with the base
        // URL of the last loadDataWithBaseURL.
        page.getWebViewClient().onPageFinished(webView, loaded.baseUrl);
        answer("css(", "true");
        answer("refresh(", "true");
        float gutter = reader.getResources().getDimension(R.dimen.reader_gutter);
        float width = ReflectionHelpers.getField(reader, "screenWidth");
        float height = ReflectionHelpers.getField(reader, "screenHeight");
        // A doc_height query means scroll paging and gets pages screen heights. Otherwise the
        // width is pages columns of (width minus gutter) plus one gutter: width 480, gutter 40 and
        // 3 pages give 3 * 440 + 40 = 1360.
        if (page.scripts.get(page.scripts.size() - 1).contains("doc_height()"))
            answer("doc_height()", String.valueOf((int) (pages * height)));
        else
            answer("doc_width()", String.valueOf((int) (pages * (int) (width - gutter) + gutter)));
        // The reader shows the page from its own thread once the measurement is in.
        for (int i = 0; i < 500 && reader.wrapper.getVisibility() != View.VISIBLE; i++) {
            // Up to 500 rounds of 10 ms, about five seconds, because the reader's thread runs for
            // real and not on the looper.
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.VISIBLE, reader.wrapper.getVisibility());
        // Returns the chapter markup the reader passed to loadDataWithBaseURL.
        return loaded.data;
    }

    private ReaderActivity.ReaderJsInterface js() {
        // "Reader" is the name under which the activity added its interface to the web view.
        return (ReaderActivity.ReaderJsInterface) page.getJavascriptInterface("Reader");
    }

    private YomuAnnotation annotate(String type) {
        // Relies on the new annotation being appended at the end of the reader's in-memory list.
        js().annotate(type, "rabbit hole", SELECTION);
        idle();
        return reader.document.getAnnotations().get(reader.document.getAnnotations().size() - 1);
    }

    /** Taps an annotation on the page: its action mode. */
    private ActionMode tap(YomuAnnotation annotation) {
        idle();
        // Same path as a click on a marked annotation in the page; the resulting action mode is
        // read from the decor view by reflection.
        js().annotation(annotation.getIdent());
        idle();
        return ReflectionHelpers.getField(reader.getWindow().getDecorView(), "mPrimaryActionMode");
    }

    private void editNote(YomuAnnotation annotation) {
        tap(annotation).getMenu().performIdentifierAction(R.id.context_edit, 0);
        idle();
    }

    private YomuAnnotation stored(YomuAnnotation annotation) throws Exception {
        // Reads the database, not the reader's memory, so assertions see what was saved; a deleted
        // annotation gives null.
        for (YomuAnnotation a : YomuApp.getDataCache().loadAnnotations(document.dbID()))
            if (a.getIdent().equals(annotation.getIdent()))
                return a;
        return null;
    }

    private NoteFragment note() {
        // Null whenever the note fragment is not attached.
        return (NoteFragment) reader.getFragmentManager().findFragmentById(R.id.reader_note);
    }

    private String noteText(int id) {
        return ((TextView) note().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void opensTheSavedChapterWithItsAnnotationsAndStyles() throws Exception {
        // Both annotations share one selection; only second is moved to spine 1.
        YomuAnnotation first = new YomuAnnotation(), second = new YomuAnnotation();
        for (YomuAnnotation annotation : new YomuAnnotation[] { first, second }) {
            annotation.setType("highlight");
            annotation.getAnnotationState().setSelection(SELECTION);
            document.annotationAdd(annotation);
        }
        second.getAnnotationState().setSpine(1);
        YomuApp.getDataCache().saveDocument(document);
        // The saved chapter 1 is the second spine item, so only second's annotation script should
        // reach the page.
        preferences.putInt("reader_chapter", 1);
        preferences.putString("preference_mode", "night");
        // Clearing the cache forces the reader to parse the book again, which writes the
        // ecache.xml checked below.
        Book.clearCache();

        open();

        assertTrue(new File(new File(Book.getEpubDir(), document.getIdent()), "ecache.xml").isFile());
        String chapter = loadPage(3);
        assertTrue(chapter.contains("The pool of tears"));
        assertEquals(reader.book.baseUri, page.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page.scripts.stream().anyMatch(s -> s.contains("var RDR")));
        assertTrue(script("css('").contains("yomu-annotation"));
        assertNotNull(script("annotation('" + second.getIdent() + "','highlight','{"));
        assertNull(script("annotation('" + first.getIdent()));
        // The refresh classes include the night mode stored before opening.
        assertTrue(script("refresh(").contains("'mobile yomu serif medium left page night')"));
    }

    @Test
    public void pagesThroughChaptersAndLinksAndKeepsThePlace() throws Exception {
        preferences.putInt("reader_chapter", 1);
        open();
        loadPage(3);
        assertEquals(3, reader.navigator.getPages());
        assertEquals(reader.navigator.getChapter(), 1);

        // The link of the second chapter to the first.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, reader.book.baseUri + "chap1.xhtml"));
        assertTrue(loadPage(1).contains("Down the rabbit hole"));
        assertEquals(0, reader.navigator.getChapter());

        reader.navigator.nextButton.performClick();
        assertTrue(loadPage(2).contains("The pool of tears"));
        reader.container.goToPage(1);
        // Position is page over pages: page 1 of 2 gives 0.5.
        assertEquals(0.5f, reader.navigator.getPosition(), 1e-6);
        // Stopping the activity saves chapter and position; the reopen below turns 0.5 of 2 pages
        // back into page 1.
        controller.pause().stop().destroy();
        assertEquals(1, preferences.getInt("reader_chapter", -1));
        assertEquals(0.5f, preferences.getFloat("reader_position"), 1e-6);

        open();
        assertTrue(loadPage(2).contains("The pool of tears"));
        assertEquals(1, reader.navigator.getPage());
        assertEquals(1, reader.container.page);
        reader.navigator.previousButton.performClick();
        assertTrue(loadPage(1).contains("Down the rabbit hole"));
    }

    @Test
    public void pagingPastTheEndsOpensTheNeighbouringChapterBackAtItsEnd() throws Exception {
        open();
        loadPage(2);
        // With 2 pages only 0 and 1 exist, so page 2 opens the next chapter and page -1 opens the
        // previous one at its last page, here 1.
        reader.container.goToPage(2);
        assertTrue(loadPage(3).contains("The pool of tears"));
        reader.container.goToPage(-1);
        assertTrue(loadPage(2).contains("Down the rabbit hole"));
        assertEquals(1, reader.container.page);
    }

    @Test
    public void pagingBackOnTheFirstPageLeavesTheNextChapterToOpenAtItsStart() throws Exception {
        open();
        loadPage(2);
        // There is no chapter before the first; the check below shows that the next chapter still
        // opens at page 0.
        reader.container.goToPage(-1);
        reader.navigator.nextButton.performClick();
        assertTrue(loadPage(3).contains("The pool of tears"));
        assertEquals(0, reader.container.page);
    }

    @Test
    public void theTopBarHidesWhileThePageScrollsDownAndShowsWhenItScrollsUp() throws Exception {
        preferences.putString("preference_paging", "scroll");
        open();
        loadPage(3);
        // Explicit hide and show are checked first, so the scroll checks below start from a
        // visible bar.
        reader.navbar.setShown(false, false);
        idle();
        assertEquals(View.INVISIBLE, reader.navbar.getVisibility());
        reader.navbar.setShown(true, false);
        idle();
        assertEquals(View.VISIBLE, reader.navbar.getVisibility());

        // Two scrolls downward hide the bar; one scroll back up shows it again.
        webView.scrollTo(0, 100);
        webView.scrollTo(0, 200);
        idle();
        assertEquals(View.INVISIBLE, reader.navbar.getVisibility());
        webView.scrollTo(0, 100);
        idle();
        assertEquals(View.VISIBLE, reader.navbar.getVisibility());
    }

    @Test
    public void aTapOnTheNavigatorMeasuredAtANewSizeOpensTheChapterUnderIt() throws Exception {
        preferences.putInt("reader_chapter", 1);
        open();
        loadPage(1);
        // Four times the track, measured but not yet laid out: the tap halfway into the first chapter.
        int inset = (int) reader.getResources().getDimension(R.dimen.navigator_inset);
        // The track is the width inside both insets, made four times as wide.
        int track = 4 * (reader.navigator.getWidth() - 2 * inset);
        // Measured but not laid out, so getWidth still reports the old size and the reader has to
        // use the measured width.
        reader.navigator.measure(View.MeasureSpec.makeMeasureSpec(track + 2 * inset, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(reader.navigator.getHeight(), View.MeasureSpec.EXACTLY));
        // Half of chapter 0's share of the book length, scaled to the track. For example, with a
        // 4000 px track and chapter 0 being 100 of 400, x = inset + 4000 * 100 / 800 = inset +
        // 500.
        float x = inset + track * reader.book.getChapter(0).length / (2f * reader.book.totalLength);
        // The bottom row of the navigator.
        float y = reader.navigator.getHeight() - 1;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
            reader.navigator.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        assertTrue(loadPage(1).contains("Down the rabbit hole"));
    }

    @Test
    public void selectionBecomesAnAnnotationAndANoteIsEdited() throws Exception {
        open();
        loadPage(2);
        reader.container.goToPage(1);
        // The highlight item should make the reader ask the page to annotate and then deselect.
        ActionMode selection = webView.startActionMode(null);
        selection.getMenu().performIdentifierAction(R.id.context_highlight, 0);
        idle();
        assertNotNull(script("annotate('highlight')"));
        assertNotNull(script("deselect()"));

        // The page answers with the selection.
        YomuAnnotation highlight = annotate("highlight");
        YomuAnnotationState state = stored(highlight).getAnnotationState();
        assertEquals(0, state.getChapter());
        assertEquals(0, state.getSpine());
        // The reader was on page 1 of 2 when the selection was made, hence 0.5.
        assertEquals(0.5f, state.getPosition(), 1e-6);
        assertEquals(SELECTION, state.getSelection());
        assertEquals("yomu-annotation", state.getStyle());
        assertNotNull(script("annotation('" + highlight.getIdent() + "','highlight','{"));
        // A highlight opens no note; a note does, prefilled with the selected text.
        assertNull(note());

        YomuAnnotation noted = annotate("note");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.reader_note).getVisibility());
        assertEquals("rabbit hole", noteText(R.id.note_text));

        List<Intent> broadcasts = ScreenTest.receive("BROADCAST_ANNOTATIONS");
        ((EditText) note().getView().findViewById(R.id.note_annotation)).setText(" Late! ");
        note().getView().findViewById(R.id.note_close).performClick();
        idle();
        assertNull(note());
        // Surrounding spaces are trimmed from the note before it is stored.
        assertEquals("Late!", stored(noted).getAnnotation());
        assertEquals(1, broadcasts.size());

        // A note on the highlight makes it a note; emptying the note makes it a highlight again.
        editNote(highlight);
        ((EditText) note().getView().findViewById(R.id.note_annotation)).setText("Tea");
        // onDismiss closes the note just as the close button does.
        reader.onDismiss();
        idle();
        assertEquals("note", stored(highlight).getType());
        editNote(noted);
        ((EditText) note().getView().findViewById(R.id.note_annotation)).setText("");
        reader.onDismiss();
        idle();
        assertEquals("highlight", stored(noted).getType());
    }

    @Test
    public void aNoteKeepsTheFirstAccuratePlaceAndShowsItsAddress() throws Exception {
        // Location is turned on and permitted, so the reader records a place for new annotations.
        new GeneralPreferences().putBoolean("setting_location", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        loadPage(1);
        YomuAnnotation highlight = annotate("highlight");

        LocationManager locations = (LocationManager) reader.getSystemService(Context.LOCATION_SERVICE);
        // Latitude 48 + accuracy / 1000 marks each fix: 48.5, 48.02 and 48.005. The 20 m fix is
        // stored and the later 5 m fix does not replace it.
        for (float accuracy : new float[] { 500, 20, 5 }) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(48.0 + accuracy / 1000);
            location.setLongitude(11.0);
            location.setAccuracy(accuracy);
            shadowOf(locations).simulateLocation(location);
            idle();
        }
        assertEquals(20f, stored(highlight).getAnnotationCoord().getAccuracy(), 0);
        assertEquals(48.02, stored(highlight).getAnnotationCoord().getLatitude(), 1e-9);

        // No address for the place.
        editNote(highlight);
        // The geocoder has no result set, so the note shows the unavailable text.
        background.runAll();
        idle();
        assertEquals(app.getString(R.string.note_location_unavailable), noteText(R.id.note_location));
        reader.onDismiss();
        idle();

        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Marienplatz 1");
        address.setLocality("Munich");
        address.setCountryName("Germany");
        editNote(highlight);
        // The geocoder inside the GeocodeCache task is reached by reflection so that its shadow
        // can return the address before the task runs.
        GeocodeCache geocoder = ReflectionHelpers.getField(note(), "geocoder");
        shadowOf((android.location.Geocoder) ReflectionHelpers.getField(geocoder.geocodeTask, "geocoder"))
                .setFromLocation(Collections.singletonList(address));
        background.runAll();
        idle();
        // The address line, locality and country name are joined with ", ".
        assertEquals("Marienplatz 1, Munich, Germany", noteText(R.id.note_location));
        reader.onDismiss();
        idle();

        // Next time from the cache, without a lookup.
        editNote(highlight);
        // No queued task shows that the address came from the cache.
        assertFalse(background.hasQueuedTasks());
        assertEquals("Marienplatz 1, Munich, Germany", noteText(R.id.note_location));
    }

    @Test
    public void aPlaceThatArrivesWhileTheNoteIsOpenIsKeptWhenItCloses() throws Exception {
        new GeneralPreferences().putBoolean("setting_location", true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        loadPage(1);
        YomuAnnotation noted = annotate("note");

        // The fix arrives while the note is open, and dismissing it saves both the text and the
        // place.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.1);
        location.setLongitude(11.5);
        location.setAccuracy(5);
        shadowOf((LocationManager) reader.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
        ((EditText) note().getView().findViewById(R.id.note_annotation)).setText("Late!");
        reader.onDismiss();
        idle();

        assertEquals("Late!", stored(noted).getAnnotation());
        assertEquals(5f, stored(noted).getAnnotationCoord().getAccuracy(), 0);
        assertEquals(48.1, stored(noted).getAnnotationCoord().getLatitude(), 1e-9);
    }

    @Test
    public void backClosesOnlyTheNoteAndANoteThatCannotLoadClosesItself() throws Exception {
        open();
        loadPage(1);
        YomuAnnotation noted = annotate("note");
        // With a note open, back closes only the note and leaves the activity running.
        reader.onBackPressed();
        idle();
        assertNull(note());
        assertFalse(reader.isFinishing());

        // Deleted meanwhile: the note can't load its annotation.
        YomuApp.getDataCache().deleteAnnotation(stored(noted));
        editNote(noted);
        assertNull(note());
        assertEquals(View.GONE, reader.findViewById(R.id.reader_note).getVisibility());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void anAnnotationsActionsCopyShareSearchAndDelete() throws Exception {
        open();
        loadPage(1);
        YomuAnnotation highlight = annotate("highlight");
        // Extra spaces and a newline in the in-memory text are collapsed to "rabbit hole" by copy.
        highlight.setText(" rabbit\n hole ");

        ActionMode mode = tap(highlight);
        // The title is the annotation type, capitalised.
        assertEquals("Highlight", mode.getTitle());
        mode.getMenu().performIdentifierAction(R.id.context_copy, 0);
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("rabbit hole", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.context_copy_done), ShadowToast.getTextOfLatestToast());

        tap(highlight).getMenu().performIdentifierAction(R.id.context_share, 0);
        // Share starts a chooser; the shared text is the quote, the author and the title.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("\"rabbit hole\" - Lewis Carroll, Alice", share.getStringExtra(Intent.EXTRA_TEXT));

        tap(highlight).getMenu().performIdentifierAction(R.id.context_search, 0);
        // The space in the search query is encoded as %20.
        assertEquals("http://www.google.com/#q=rabbit%20hole", shadowOf(reader).getNextStartedActivity().getDataString());

        // Delete removes the annotation from the page, the database and the reader's list.
        tap(highlight).getMenu().performIdentifierAction(R.id.context_delete, 0);
        assertNotNull(script("deannotate('" + highlight.getIdent() + "')"));
        assertNull(stored(highlight));
        assertTrue(reader.document.getAnnotations().isEmpty());
    }

    @Test
    public void informationOpensChaptersAndAnnotationsAndPreferencesReload() throws Exception {
        open();
        loadPage(1);
        YomuAnnotation highlight = annotate("highlight");
        // Set in memory so that opening this annotation lands at half of its chapter.
        highlight.getAnnotationState().setPosition(0.5f);

        reader.navbar.infoButton.performClick();
        Intent information = shadowOf(reader).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), information.getComponent().getClassName());
        assertEquals(document.dbID(), information.getLongExtra("EXTRA_DOCUMENT", -1));

        // RESULT_CHAPTER opens chapter 1. RESULT_ANNOTATION opens the annotation's chapter 0 at
        // 0.5, which is page 1 of 2.
        shadowOf(reader).receiveResult(information, Activity.RESULT_OK, new Intent().putExtra("RESULT_CHAPTER", 1));
        assertTrue(loadPage(1).contains("The pool of tears"));
        shadowOf(reader).receiveResult(information, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_ANNOTATION", highlight.dbID()));
        assertTrue(loadPage(2).contains("Down the rabbit hole"));
        assertEquals(1, reader.navigator.getPage());

        preferences.putString("preference_mode", "night");
        preferences.putString("preference_paging", "scroll");
        // The broadcast makes the reader apply night mode to its background and reload in scroll
        // paging, which then measures with doc_height.
        reader.sendLocalBroadcast("BROADCAST_PREFERENCES");
        idle();
        assertEquals(0xFF151515, ((ColorDrawable) reader.findViewById(R.id.reader_layout).getBackground()).getColor());
        loadPage(2);
        assertTrue(script("refresh(").contains("scroll night')"));
        assertNotNull(script("doc_height()"));
    }
}
