/*
 * Robolectric tests for the library screen: its grid of books, sorting, the sidebar of folders and
 * menus, and the manage mode that edits, moves, sends, exports and deletes a selected book. Books
 * are imported through book(), whose import time feeds the date sort. AsyncTasks run inline, so
 * cover loads finish whenever the main looper is drained. Helpers read the grid's adapter directly
 * rather than its laid-out children, and they read the private action mode by reflection.
 */
package com.solnolia.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnolia.droid.AppTest;
import com.solnolia.droid.R;
import com.solnolia.droid.TestBooks;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.cover.CoverCache;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.data.model.YomuFolder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

public class LibraryActivityTest extends AppTest {

    @Before
    public void runTasksAtOnce() {
        // With the inline executor, a cover task finishes as soon as the looper runs its posted
        // result, so no real waiting is needed.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /**
     * The imported value overrides the import time and is saved, so each test can set a date order
     * that differs from the title and author orders.
     */
    private static YomuDocument book(String title, String author, long imported) throws Exception {
        YomuDocument document = YomuApp.getDataCache().importDocument(
                TestBooks.epub(RuntimeEnvironment.getApplication().getCacheDir(), title, author));
        document.setImported(imported);
        YomuApp.getDataCache().saveDocument(document);
        return document;
    }

    private static LibraryActivity start() {
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Duration.ZERO runs only the work already due and leaves the clock where it is.
        idle(Duration.ZERO);
        return activity;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static GridView grid(Activity activity) {
        return activity.findViewById(R.id.library_grid);
    }

    /**
     * Passing null as the convertView makes the adapter inflate a new cell each call, unattached
     * to the grid's own children.
     */
    private static View cell(Activity activity, int position) {
        return grid(activity).getAdapter().getView(position, null, grid(activity));
    }

    /**
     * Titles in adapter order, joined with spaces, so a whole ordering can be checked with one
     * string.
     */
    private static String titles(Activity activity) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid(activity).getAdapter().getCount(); i++)
            titles.append(((YomuDocument) grid(activity).getAdapter().getItem(i)).getTitle()).append(' ');
        return titles.toString().trim();
    }

    private static AlertDialog dialog() {
        // Dialogs appear through posted work, so the looper is drained before the latest dialog is
        // read.
        idle(Duration.ZERO);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static ActionMode actionMode(LibraryActivity activity) throws Exception {
        // Reads the private field by name; renaming the field in LibraryActivity breaks these
        // tests at runtime, not at compile time.
        Field field = LibraryActivity.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(activity);
    }

    @Test
    public void showsTheRootFolderBooksWithTitleAuthorAndCover() throws Exception {
        book("Alice", "Lewis Carroll", 1);

        LibraryActivity activity = start();

        assertEquals("Reader", activity.getTitle().toString());
        assertEquals(1, grid(activity).getAdapter().getCount());
        View cell = cell(activity, 0);
        // The cover is bound by a task, so the looper must run before the image view holds a
        // bitmap.
        idle(Duration.ZERO);
        assertEquals("Alice", ((TextView) cell.findViewById(R.id.library_cell_title)).getText().toString());
        assertEquals("Lewis Carroll", ((TextView) cell.findViewById(R.id.library_cell_author)).getText().toString());
        assertTrue(((ImageView) cell.findViewById(R.id.library_cell_cover)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aRecycledCellShowsTheCoverOfItsNewBook() throws Exception {
        YomuDocument alice = book("Alice", "Lewis Carroll", 1);
        YomuDocument holmes = book("Holmes", "Arthur Conan Doyle", 2);
        LibraryActivity activity = start();
        // Clearing both covers makes each of the bindings below load its cover anew.
        CoverCache.clearCover(alice.getIdent());
        CoverCache.clearCover(holmes.getIdent());

        // Alice's cover task is still to report when the cell is bound to Holmes.
        View cell = cell(activity, 0);
        // Rebinds the same cell to Holmes before either load has reported, so the stale result for
        // Alice must not end up in the cell.
        grid(activity).getAdapter().getView(1, cell, grid(activity));
        idle(Duration.ZERO);
        Bitmap cover = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.library_cell_cover)).getDrawable()).getBitmap();
        // The bitmap must be the one decoded from Holmes's library cover file.
        assertEquals(CoverCache.CoverType.LIBRARY.fileFor(holmes.getIdent()).getAbsolutePath(), shadowOf(cover).getCreatedFromPath());
    }

    @Test
    public void theSortDialogOrdersTheGridAndKeepsTheChoicePerFolder() throws Exception {
        // Values are chosen so each sort gives a different order: by title Alpha Beta Gamma, by
        // author Abe Bea Cyd gives Gamma Alpha Beta, and by import time newest first, 3 2 1, gives
        // Beta Gamma Alpha.
        book("Beta", "Cyd", 3);
        book("Alpha", "Bea", 1);
        book("Gamma", "Abe", 2);
        LibraryActivity activity = start();
        assertEquals("Alpha Beta Gamma", titles(activity));

        shadowOf(activity).clickMenuItem(R.id.action_sort);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Gamma Alpha Beta", titles(activity));
        idle(Duration.ZERO);
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("Beta Gamma Alpha", titles(activity));

        // A fresh screen starts with the date order, so the choice was stored, not only held in
        // memory.
        assertEquals("Beta Gamma Alpha", titles(start()));
        // The archive folder has no stored choice, so its order falls back to the first ordinal.
        activity.onFragmentChange("archive");
        idle(Duration.ofSeconds(1));
        assertEquals(0, activity.sortOrder.ordinal());
    }

    @Test
    public void theSidebarListsFoldersAndMenusAndSwitchesFolder() throws Exception {
        YomuFolder poems = new YomuFolder();
        poems.setName("Poems");
        // Saving and then reloading the folder yields the stored copy, whose dbID the book is
        // linked to.
        YomuApp.getDataCache().databaseHelper.saveModel(poems);
        poems = YomuApp.getDataCache().loadFolder(poems.getIdent());
        YomuDocument moved = book("Odes", "Keats", 1);
        moved.relationFolderId(poems.dbID());
        YomuApp.getDataCache().saveDocument(moved);
        book("Alice", "Lewis Carroll", 2);
        LibraryActivity activity = start();

        ListView sidebar = activity.findViewById(R.id.sidebar_list);
        // The first three rows use the folder layout and the rest the menu layout, which the loop
        // below picks by index.
        String[] titles = { "Library", "Poems", "Archive", "Help", "About", "Settings", "Develop" };
        assertEquals(titles.length, sidebar.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = sidebar.getAdapter().getView(i, null, sidebar);
            TextView title = row.findViewById(i < 3 ? R.id.item_folder_title : R.id.item_menu_title);
            assertEquals(titles[i], title.getText().toString());
        }
        View poemsRow = sidebar.getAdapter().getView(1, null, sidebar);
        // The badge counts the books in Poems; only Odes was moved there.
        assertEquals("1", ((TextView) poemsRow.findViewById(R.id.item_folder_badge)).getText().toString());

        sidebar.performItemClick(poemsRow, 1, 1);
        // Switching folder is checked after the clock has moved one second.
        idle(Duration.ofSeconds(1));
        assertEquals("Odes", titles(activity));
        assertEquals("Poems", activity.getTitle().toString());

        // Row 6 is "Develop", which starts the developer screen.
        sidebar.performItemClick(sidebar.getAdapter().getView(6, null, sidebar), 6, 6);
        idle(Duration.ofSeconds(1));
        assertEquals(DeveloperActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The purchase bar is shown in the sidebar, and tapping its action starts the purchase
        // screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sidebar_purchase).getVisibility());
        activity.findViewById(R.id.purchase_action).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void manageModeEditsAndMovesTheSelectedBook() throws Exception {
        YomuDocument alice = book("Alice", "Lewis Carroll", 1);
        book("Holmes", "Arthur Conan Doyle", 2);
        LibraryActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_manage);
        Menu menu = actionMode(activity).getMenu();
        // Manage mode starts with nothing selected, so actions that need a book are disabled.
        assertFalse(menu.findItem(R.id.context_edit).isEnabled());
        assertFalse(menu.findItem(R.id.context_send).isEnabled());

        // Selecting a book by long click enables all five actions for it.
        activity.onItemLongClick(grid(activity), cell(activity, 0), 0, alice.dbID());
        for (int id : new int[] { R.id.context_edit, R.id.context_folder, R.id.context_delete, R.id.context_send, R.id.context_export })
            assertTrue(menu.findItem(id).isEnabled());

        menu.performIdentifierAction(R.id.context_edit, 0);
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(alice.dbID(), editor.getLongExtra("EXTRA_DOCUMENT", -1));
        // Handing RESULT_OK back, as the editor does after saving, makes the screen show the saved
        // toast.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent());
        idle(Duration.ofSeconds(1));
        assertEquals("Saved.", ShadowToast.getTextOfLatestToast());

        menu.performIdentifierAction(R.id.context_folder, 0);
        // Choosing the second folder in the dialog moves Alice out of the root folder, so only
        // Holmes remains in the grid.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Holmes", titles(activity));
        assertEquals(999999999, YomuApp.getDataCache().loadDocument(alice.dbID()).relationFolderId());
    }

    @Test
    public void manageModeDeletesSendsAndExportsTheSelectedBook() throws Exception {
        YomuDocument alice = book("Alice", "Lewis Carroll", 1);
        LibraryActivity activity = start();
        activity.onItemLongClick(grid(activity), cell(activity, 0), 0, alice.dbID());
        Menu menu = actionMode(activity).getMenu();

        menu.performIdentifierAction(R.id.context_send, 0);
        // The started activity is a chooser, and the actual send intent is carried in its
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", send.getType());
        assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());

        menu.performIdentifierAction(R.id.context_export, 0);
        Intent export = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", export.getType());
        assertTrue(new File(((Uri) export.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).isFile());

        menu.performIdentifierAction(R.id.context_delete, 0);
        AlertDialog delete = dialog();
        assertNotNull(delete);
        // Confirming deletes the book from the grid and from the database.
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertEquals(0, grid(activity).getAdapter().getCount());
        assertEquals(0, YomuApp.getDataCache().databaseHelper.countModels(new YomuDocument(), null, null));
    }

    @Test
    public void theDeleteDialogIsDroppedWhenTheScreenIsRecreated() throws Exception {
        YomuDocument alice = book("Alice", "Lewis Carroll", 1);
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class).setup();
        controller.get().onItemLongClick(grid(controller.get()), cell(controller.get(), 0), 0, alice.dbID());
        // The delete dialog is opened and then left unanswered while the screen is recreated.
        actionMode(controller.get()).getMenu().performIdentifierAction(R.id.context_delete, 0);
        assertNotNull(dialog());

        controller.recreate();
        idle(Duration.ZERO);
        // After recreation the dialog must not come back, and the book must not have been deleted.
        assertNull(controller.get().getFragmentManager().findFragmentByTag(LibraryActivity.DeleteDialog.TAG));
        assertEquals(1, grid(controller.get()).getAdapter().getCount());
    }
}
