/*
 * Shows the documents of one folder in a grid, with a side drawer for choosing folders and opening
 * other screens. loadData reads the current folder from LibraryPreferences, loads that folder's
 * documents and the stored sort order, and sortDocuments then sorts the shared documents list in
 * place and tells DocumentAdapter to redraw. A long press or the manage item starts a contextual
 * action mode, and the chosen document is kept in selectedDocument. The edit, send and export
 * actions and the delete and folder dialogs all read that field, and it is cleared when the mode
 * ends or the document is deleted or moved. Local broadcasts, sidebar callbacks and results from
 * the editor and import screens all end in reload.
 */
package com.solnolia.droid.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.activity.fragment.FragmentListener;
import com.solnolia.droid.activity.fragment.SidebarFragment;
import com.solnolia.droid.cover.CoverCache;
import com.solnolia.droid.cover.DocumentExporter;
import com.solnolia.droid.data.YomuDataManager;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.data.model.YomuFolder;
import com.solnolia.droid.preferences.AppPreferences;
import com.solnolia.droid.preferences.LibraryPreferences;
import com.solnolia.droid.util.Logger.Analytics;
import com.solnolia.droid.util.Logger.AppLog;
import com.solnolia.droid.util.logging.Hockey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Receives grid clicks and long presses itself, and takes sidebar callbacks through
 * FragmentListener once onCreate sets itself as the sidebar's listener.
 */
public class LibraryActivity extends BaseActivity implements
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		FragmentListener {

	private GridView gridView;
	private DocumentAdapter adapter;
	private YomuFolder folder;
	/**
	 * Read directly by DocumentAdapter. loadData replaces it and sortDocuments reorders it in
	 * place, so each change must be followed by notifyDataSetChanged.
	 */
	private List<YomuDocument> documents;

	private DrawerToggle drawerToggle;
	private SidebarFragment sidebarFragment;
	private DrawerLayout drawerLayout;

	/**
	 * Left package-private so SortDialog can read its ordinal as the checked row; that ordinal is
	 * also what setSortOrder stores.
	 */
	SortOrder sortOrder;
	/**
	 * True between entering manage mode and the action mode being destroyed; setManageMode uses it
	 * to ignore repeated requests.
	 */
	private boolean manageMode;
	/**
	 * Set only when manage mode starts; updateActionMode does nothing while it is null.
	 */
	private ActionMode actionMode;
	/**
	 * The document the contextual actions and dialogs work on; null until a cell is picked, and
	 * reset after delete, move or leaving manage mode.
	 */
	private YomuDocument selectedDocument;

	private LibraryPreferences libraryPrefs;
	/**
	 * Holds one-shot launch flags, which handleIntentExtras reads and then removes.
	 */
	private AppPreferences flagStore;

	/**
	 * Declaration order matters: ordinals 0, 1 and 2 are stored under "library_sort" and used as
	 * row indexes in SortDialog.
	 */
	public enum SortOrder { TITLE, AUTHOR, IMPORTED }

	/**
	 * Ties the drawer to the home button. On each open or close it retitles the activity and
	 * rebuilds the options menu, so onPrepareOptionsMenu can hide manage and sort while the drawer
	 * is open.
	 */
	private final class DrawerToggle extends ActionBarDrawerToggle {

		public DrawerToggle(final Activity activity, final DrawerLayout drawerLayout) {
			super(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
		}

		@Override
		public void onDrawerOpened(final View view) {
			super.onDrawerOpened(view);
			Analytics.trackEvent("Library", "Sidebar", "opened");
			updateTitle();
			invalidateOptionsMenu();
		}

		@Override
		public void onDrawerClosed(final View view) {
			super.onDrawerClosed(view);
			Analytics.trackEvent("Library", "Sidebar", "closed");
			updateTitle();
			invalidateOptionsMenu();
		}

	}

	/**
	 * Builds and handles the contextual bar of manage mode. Its items act on selectedDocument, and
	 * closing the bar ends manage mode.
	 */
	private final class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
			final MenuInflater inflater = actionMode.getMenuInflater();
			inflater.inflate(R.menu.library_cab_manage, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			// With nothing picked yet, the document actions stay disabled; selectDocument enables
			// them later through updateActionMode.
			if (selectedDocument == null) {
				menu.findItem(R.id.context_edit).setEnabled(false);
				menu.findItem(R.id.context_folder).setEnabled(false);
				menu.findItem(R.id.context_delete).setEnabled(false);
				menu.setGroupEnabled(R.id.library_cab_more, false);
			}
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem menuItem) {
			final int menuId = menuItem.getItemId();
			switch (menuId) {
			// Folder and delete only open dialogs, which read selectedDocument from the activity
			// themselves when built and when clicked.
			case (R.id.context_edit):
				documentEdit(selectedDocument);
				return true;
			case (R.id.context_folder):
				final FragmentManager fm1 = getFragmentManager();
				final FragmentTransaction ft1 = fm1.beginTransaction();
				ft1.addToBackStack(null);
				final FolderDialog dialog1 = new FolderDialog();
				dialog1.show(ft1, FolderDialog.TAG);
				return true;
			case (R.id.context_delete):
				final FragmentManager fm2 = getFragmentManager();
				final FragmentTransaction ft2 = fm2.beginTransaction();
				ft2.addToBackStack(null);
				final DeleteDialog dialog2 = new DeleteDialog();
				dialog2.show(ft2, DeleteDialog.TAG);
				return true;
			case (R.id.context_send):
				documentSend(selectedDocument);
				return true;
			case (R.id.context_export):
				documentExport(selectedDocument);
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(final ActionMode actionMode) {
			// Runs when the bar is closed, so leaving through back or done also clears the
			// selection and refreshes the grid.
			setManageMode(false);
		}
	}

	/**
	 * Shows the picked document's title and author in the bar and switches the document actions on
	 * or off. The dialogs call it with empty strings and false after a delete or move, which keeps
	 * the bar open with nothing selected.
	 */
	private void updateActionMode(final String title, final String subtitle, final boolean enabled) {
		if (actionMode != null) {
			actionMode.setTitle(title);
			actionMode.setSubtitle(subtitle);
			final Menu menu = actionMode.getMenu();
			menu.findItem(R.id.context_edit).setEnabled(enabled);
			menu.findItem(R.id.context_folder).setEnabled(enabled);
			menu.findItem(R.id.context_delete).setEnabled(enabled);
			menu.setGroupEnabled(R.id.library_cab_more, enabled);
		}
	}

	/**
	 * Serves cells from the activity's documents list, filling each with author, title and a
	 * library-sized cover.
	 */
	private final class DocumentAdapter extends BaseAdapter {
		private Context context;
		
		public DocumentAdapter(final Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return documents.size();
		}

		@Override
		public Object getItem(final int position) {
			return documents.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// The document's database id is the item id; onItemClick passes it to the reader.
			return documents.get(position).dbID();
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			// A new cell is inflated only when there is no recycled view; its subviews are found
			// once and kept in a ViewHolder stored as the view's tag.
			if (view == null) {
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.cell_library, parent, false);
				holder = new ViewHolder();
				holder.cover = view.findViewById(R.id.library_cell_cover);
				holder.authorView = view.findViewById(R.id.library_cell_author);
				holder.titleView = view.findViewById(R.id.library_cell_title);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
			}

			final YomuDocument document = documents.get(position);
			holder.authorView.setText(document.getAuthor());
			holder.titleView.setText(document.getTitle());
			// A recycled cell is cleared first so it does not show the previous document's cover
			// while this one loads.
			holder.cover.setImageBitmap(null);
			holder.coverLoaded = false;
			// Records which document the cell now shows, so the cover callback can tell whether
			// its result still belongs here.
			holder.document = document;

			final CoverCache coverCache = new CoverCache(document);
			final ViewHolder viewHolder = holder;
			final CoverCache.CoverCallback coverCallback = new CoverCache.CoverCallback() {
				@Override
				public void onCoverReady(Bitmap bitmap) {
					// Only the first bitmap delivered after this bind is drawn; coverLoaded was
					// reset to false just above, so later deliveries for the same bind are
					// ignored, and so is a task of a document the cell no longer shows.
					if (!viewHolder.coverLoaded && viewHolder.document == document) {
						viewHolder.cover.setImageBitmap(bitmap);
						viewHolder.cover.postInvalidate();
						viewHolder.coverLoaded = true;
					}
				}
			};
			try {
				// A cached cover is loaded at once and passed through the same callback. Otherwise
				// a CacheTask is started with that callback, which drops its bitmap if the cell
				// has been rebound in the meantime.
				if (coverCache.hasCover(CoverCache.CoverType.LIBRARY)) {
					coverCallback.onCoverReady(CoverCache.CoverType.LIBRARY.loadBitmap(coverCache.document.getIdent()));
				}
				else {
					coverCache.new CacheTask(coverCallback).execute(new CoverCache.CoverType[] { CoverCache.CoverType.LIBRARY });
				}
			}
			catch (Exception ex) {
				// A cover failure only logs, so the cell keeps its text with an empty cover.
				AppLog.logError("Cover", "library", ex);
			}

			return view;
		}

		/**
		 * Per-cell views plus the bind state checked by the cover callback.
		 */
		private final class ViewHolder {
			public ImageView cover;
			public TextView authorView;
			public TextView titleView;
			public boolean coverLoaded;
			public YomuDocument document;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: preferences must exist before loadData reads them, and the adapter
		// is created after documents is loaded. Sorting waits for onStart.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		drawerLayout = findViewById(R.id.library_layout);
		drawerToggle = new DrawerToggle(this, drawerLayout);
		drawerLayout.setDrawerListener(drawerToggle);

		final FragmentManager fm = getFragmentManager();
		sidebarFragment = (SidebarFragment) fm.findFragmentById(R.id.library_sidebar);
		// Routes the sidebar's folder and menu callbacks to onFragmentChange, onDismissCode and
		// onDismiss.
		sidebarFragment.listener = this;

		gridView = findViewById(R.id.library_grid);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		flagStore = new AppPreferences();
		libraryPrefs = new LibraryPreferences();
		loadData();

		adapter = new DocumentAdapter(this);
		gridView.setAdapter(adapter);

		manageMode = false;

		// Both receivers are registered for the whole lifetime of the activity and unregistered in
		// onDestroy.
		super.registerLocalReceiver(importedReceiver, "BROADCAST_IMPORTED");
		super.registerLocalReceiver(settingsReceiver, "BROADCAST_SETTINGS");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the toggle's indicator in line with the drawer state after any state restore.
		drawerToggle.syncState();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Each time the activity becomes visible, the title is refreshed, the list re-sorted and
		// the grid redrawn before pending intent extras are handled.
		sortDocuments();
		handleIntentExtras();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.trackScreenView("Library");
		Hockey.checkForUpdates(this);
	}

	@Override
	protected void onDestroy() {
		// Receivers are removed before the base class tears down.
		super.unregisterLocalReceiver(importedReceiver);
		super.unregisterLocalReceiver(settingsReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// handleIntentExtras reads getIntent(), so the new intent must replace the stored one
		// first.
		setIntent(intent);
		handleIntentExtras();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Request codes match the startActivityForResult calls in this class: 0 install, 1 update,
		// 2 import, 5 editor. Code 0 has no case, so the install screen's result is ignored.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// The update screen's two extras are checked separately, so both the purchase
				// screen and the store page can be opened.
				if (data.getBooleanExtra("EXTRA_UPGRADE", false)) {
					final Intent intent = new Intent(this, PurchaseActivity.class);
					startActivity(intent);
				}
				if (data.getBooleanExtra("EXTRA_REVIEW", false)) {
					final String packageName = YomuApp.getAppContext().getPackageName();
					final Intent rateIntent = new Intent(Intent.ACTION_VIEW);
					rateIntent.setData(Uri.parse("market://details?id=" + packageName));
					startActivity(rateIntent);
				}
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				// A limited import shows the upgrade dialog, a failed one shows an error, and a
				// successful one needs nothing here.
				if (data.getBooleanExtra("EXTRA_LIMITED", false)) {
					final FragmentManager fm = getFragmentManager();
					final FragmentTransaction ft = fm.beginTransaction();
					ft.addToBackStack(null);
					final ImportLimitDialog dialog = new ImportLimitDialog();
					dialog.show(ft, ImportLimitDialog.TAG);
				}
				else if (!data.getBooleanExtra("EXTRA_IMPORTED", false)) {
					super.showErrorDialog(R.string.import_error_epub);
				}
			}
			break;
		case 5:
			if (resultCode == RESULT_OK) {
				// The selection is saved before reload and cleared afterwards. If the reloaded
				// document comes back null, selectDocument ignores it and nothing stays selected.
				YomuDocument editDocument = selectedDocument;
				try {
					reload();
					selectedDocument = null;
					if (editDocument != null) {
						// Reloaded by database id so the bar shows the edited title and author.
						editDocument = YomuApp.getDataCache().loadDocument(editDocument.dbID());
						selectDocument(editDocument);
						
						// The saved toast is posted 480 ms later instead of right away.
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								showToastFromResource(R.string.message_saved);
							}
						}, 480L);
					}
				}
				catch (Exception ex) {
					AppLog.logError("LibraryActivity", "onDocumentEdited", ex);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.library, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// While the drawer is open, manage and sort are hidden; DrawerToggle invalidates the menu
		// on each open and close so this runs again.
		final boolean drawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
		menu.findItem(R.id.action_manage).setVisible(!drawerOpen);
		menu.findItem(R.id.action_sort).setVisible(!drawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		// The drawer toggle is asked first, so the home button opens and closes the drawer before
		// other items are matched.
		if (drawerToggle.onOptionsItemSelected(item)) {
			handled = true;
		}

		if (!handled) {
			switch (item.getItemId()) {
			case R.id.action_import:
				final Intent intent = new Intent(this, ResourcesActivity.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.action_manage:
				setManageMode(true);
				handled = true;
				break;
			case R.id.action_sort:
				final FragmentManager fm = getFragmentManager();
				final FragmentTransaction ft = fm.beginTransaction();
				ft.addToBackStack(null);
				final SortDialog dialog = new SortDialog();
				dialog.show(ft, SortDialog.TAG);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}

		return handled;
	}

	@Override
	public final void onFragmentChange(String ident) {
		drawerLayout.closeDrawers();
		boolean changed = libraryPrefs.setFolder(ident);
		if (changed) {
			// Wait for drawer to close
			final LibraryActivity library = this;
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// reload picks up the new folder through loadData, which reads it back from
					// the preference just set.
					reload();
					library.sendLocalBroadcast("BROADCAST_FOLDER");
					Analytics.trackEvent("Library", "Library", folder.getIdent());
				}
			}, 210L);
		}
	}

	@Override
	public final void onDismissCode(final int code) {
		drawerLayout.closeDrawers();
		final LibraryActivity library = this;
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = null;
				switch (code) {
				case R.id.menu_settings:
					intent = new Intent(library, SettingsActivity.class);
					startActivity(intent);
					break;
				case R.id.menu_help:
					intent = new Intent(library, HelpActivity.class);
					startActivity(intent);
					break;
				case R.id.menu_about:
					intent = new Intent(library, AboutActivity.class);
					startActivity(intent);
					break;
				case R.id.menu_develop:
					intent = new Intent(library, DeveloperActivity.class);
					startActivity(intent);
					break;
				}
			}
		}, 210L);
	}

	@Override
	public final void onDismiss() {
		drawerLayout.closeDrawers();
		final LibraryActivity library = this;
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final Intent intent = new Intent(library, PurchaseActivity.class);
				startActivity(intent);	
			}
		}, 210L);
	}

	/**
	 * Both receivers just reload, which re-reads the folder, documents and sort order.
	 */
	private final BaseActivity.LocalReceiver importedReceiver = new BaseActivity.LocalReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
	};

	private final BaseActivity.LocalReceiver settingsReceiver = new BaseActivity.LocalReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			reload();
		}
	};

	/**
	 * Loads the folder named by the stored preference, then the documents whose folder_id column
	 * equals that folder's database id. If anything throws, the error is logged and folder,
	 * documents and sortOrder keep their earlier values.
	 */
	private void loadData() {
		try {
			final YomuDataManager dataManager = YomuApp.getDataCache();
			final String initFolder = libraryPrefs.getRootFolder();
			folder = dataManager.loadFolder(initFolder);
			documents = dataManager.loadDocuments(
					dataManager.databaseHelper.queryModels(YomuDocument.class, "folder_id", String.valueOf(folder.dbID())));

			// Stored positions map to enum ordinals; a position other than 0, 1 or 2 leaves
			// sortOrder as it was.
			switch (libraryPrefs.getPosition("library_sort")) {
			case 0:
				sortOrder = SortOrder.TITLE;
				break;
			case 1:
				sortOrder = SortOrder.AUTHOR;
				break;
			case 2:
				sortOrder = SortOrder.IMPORTED;
				break;
			}
		}
		catch (Exception ex) {
			AppLog.logError("LibraryActivity", "data", ex);
		}
	}

	/**
	 * loadData alone would leave the grid stale; sortDocuments also retitles, sorts and notifies
	 * the adapter.
	 */
	public final void reload() {
		loadData();
		sortDocuments();
	}

	/**
	 * Called from onStart, reload, leaving manage mode and setSortOrder. It needs adapter to
	 * exist, which onCreate ensures before onStart.
	 */
	private void sortDocuments() {
		updateTitle();
		switch (sortOrder) {
		case TITLE:
			Collections.sort(documents, new YomuDocument.TitleComparator());
			break;
		case AUTHOR:
			Collections.sort(documents, new YomuDocument.AuthorComparator());
			break;
		case IMPORTED:
			Collections.sort(documents, new YomuDocument.ImportedComparator());
			break;
		}

		adapter.notifyDataSetChanged();
	}

	private void updateTitle() {
		// The app name is shown while the drawer is open or in the root folder; otherwise the
		// folder's name is shown. For example, closing the drawer inside a folder named Poems
		// makes the title Poems.
		if (drawerLayout.isDrawerOpen(GravityCompat.START) || folder.dbID() == YomuFolder.Folder.ROOT.dbid()) {
			setTitle(R.string.app_name);
		}
		else {
			setTitle(folder.getName());
		}
	}

	/**
	 * Import extras take priority over the launch flags. Both paths post their work to a Handler,
	 * so new screens start after the current lifecycle callback returns.
	 */
	private void handleIntentExtras() {
		final Bundle extras = getIntent().getExtras();

		if ((extras != null) && extras.getBoolean("EXTRA_IMPORT")) {
			final boolean isAvailable = extras.getBoolean("EXTRA_IMPORT_AVAILABLE");
			final String importSource = extras.getString("EXTRA_IMPORT_SOURCE", "unknown");

			// The extras are removed so a later onStart with the same intent does not run the
			// import again.
			getIntent().removeExtra("EXTRA_IMPORT");
			getIntent().removeExtra("EXTRA_IMPORT_AVAILABLE");
			getIntent().removeExtra("EXTRA_IMPORT_SOURCE");

			final LibraryActivity library = this;
			final Handler handler = new Handler();
			handler.post(new Runnable() {
				public void run() {
					if (isAvailable) {
						final Intent importIntent = new Intent(library, ImportActivity.class);
						startActivityForResult(importIntent, 2);
					}
					else {
						// Only a source equal to "network", ignoring case, gets the network
						// message; any other source, including the default "unknown", gets the
						// file message.
						final int message = importSource.equalsIgnoreCase("network")
								? R.string.import_error_network
								: R.string.import_error_file;
						library.showErrorDialog(message);
					}
				}
			});
		}
		else {
			final String LAUNCH_INSTALL = "launch_install";
			final String LAUNCH_UPDATE = "launch_update";

			// The install flag wins over the update flag. Each flag is removed before its screen
			// is scheduled, so it takes effect once.
			if (flagStore.getBoolean(LAUNCH_INSTALL, false)) {
				flagStore.remove(LAUNCH_INSTALL);
				final LibraryActivity library = this;
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						final Intent intent = new Intent(library, InstallActivity.class);
						startActivityForResult(intent, 0);
					}
				}, 600);
			}
			else if (flagStore.getBoolean(LAUNCH_UPDATE, false)) {
				flagStore.remove(LAUNCH_UPDATE);

				// If the key is absent, the default of true keeps the update silent, so the update
				// screen opens only when the tracker holds false.
				final boolean isSilent = YomuApp.getInstallTracker().getBoolean("configuration_update_silent", true);
				if (!isSilent) {
					final LibraryActivity library = this;
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							final Intent intent = new Intent(library, UpdateActivity.class);
							startActivityForResult(intent, 1);
						}
					}, 600);
				}
			}
		}
	}

	private void setManageMode(final boolean enabled) {
		// Repeated requests for the current state do nothing, so a long press during manage mode
		// does not start a second action mode.
		if (manageMode != enabled) {
			manageMode = enabled;
			if (manageMode) {
				Analytics.trackEvent("Library", "Manage");
				final ActionModeCallback actionCallback = new ActionModeCallback();
				actionMode = startActionMode(actionCallback);
			}
			else {
				// Leaving manage mode drops the selection and re-sorts, which also redraws the
				// grid.
				selectedDocument = null;
				sortDocuments();
			}
		}
	}

	public final void setSortOrder(SortOrder sort) {
		sortOrder = sort;
		Analytics.trackEvent("Library", "Sorting", sort.name());
		// Stored under the same key loadData reads, so the choice survives reloads and restarts.
		libraryPrefs.setPosition("library_sort", sortOrder.ordinal());
		sortDocuments();
	}

	private void selectDocument(YomuDocument document) {
		// A null document is ignored, leaving any earlier selection and the bar as they were.
		if (document != null) {
			selectedDocument = document;
			updateActionMode(document.getTitle(), document.getAuthor(), true);
		}
	}

	private void documentSend(final YomuDocument document) {
		boolean sent = false;
		try {
			final Resources resources = getResources();
			if (document != null) {
				Analytics.trackEvent("Library", "Send");
				// Reloaded by database id before building the intent. A null document, a null
				// intent or an exception all end in the error toast.
				final YomuDocument doc = YomuApp.getDataCache().loadDocument(document.dbID());
				final Intent intent = DocumentExporter.createSendIntent(doc);
				if (intent != null) {
					startActivity(Intent.createChooser(intent, resources.getString(R.string.send_chooser)));
					sent = true;
				}
			}
			if (!sent) {
				AppLog.logWarning("Library", "send", "Could not send document.");
				showToast(resources.getString(R.string.message_error));
			}
		}
		catch (Exception ex) {
			AppLog.logError("Library", "send", ex);
			showToastFromResource(R.string.message_error);
		}
	}

	private void documentExport(final YomuDocument document) {
		boolean exported = false;
		try {
			final Resources resources = getResources();
			if (document != null) {
				Analytics.trackEvent("Library", "Export");
				final YomuDocument doc = YomuApp.getDataCache().loadDocument(document.dbID());
				
				// The zip's File is shared through createSendIntent; if that returns null, the
				// error toast is shown.
				final File export = DocumentExporter.exportZip(doc);
				final Intent intent = createSendIntent(export);
				if (intent != null) {
					startActivity(Intent.createChooser(intent, resources.getString(R.string.export_chooser)));
					exported = true;
				}
			}
			if (!exported) {
				AppLog.logWarning("Library", "send", "Could not export document.");
				showToast(resources.getString(R.string.message_error));
			}
		}
		catch (Exception ex) {
			AppLog.logError("Library", "export", ex);
			showToastFromResource(R.string.message_error);
		}
	}
	
	/**
	 * Returns null for a null or missing file; otherwise an ACTION_SEND intent of type
	 * application/zip with the file URI as EXTRA_STREAM.
	 */
	private Intent createSendIntent(File file) {
		Intent intent = null;
		
		if (file != null && file.exists()) {
			final Uri uri = Uri.fromFile(file);
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/zip");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		
		return intent;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// In manage mode a click only selects; outside it, the click opens the reader with the
		// item's database id.
		if (manageMode) {
			final YomuDocument document = (YomuDocument) adapter.getItem(position);
			selectDocument(document);
			view.setSelected(true);
		}
		else {
			final Intent reader = new Intent(this, ReaderActivity.class);
			reader.putExtra("EXTRA_DOCUMENT", id);
			startActivity(reader);
			overridePendingTransition(R.anim.reader_enter, R.anim.library_exit);
		}
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Enters manage mode if needed and selects the pressed document. Returning true marks the
		// long press as handled.
		setManageMode(true);
		final YomuDocument document = (YomuDocument) adapter.getItem(position);
		selectDocument(document);
		view.setSelected(true);
		return true;
	}

	private void documentEdit(final YomuDocument document) {
		if (document != null) {
			try {
				Analytics.trackEvent("Library", "Edit");
				final Intent editor = new Intent(this, EditorActivity.class);
				editor.putExtra("EXTRA_DOCUMENT", document.dbID());
				// Request code 5 makes onActivityResult reload the list and reselect the edited
				// document.
				startActivityForResult(editor, 5);
			}
			catch (Exception ex) {
				AppLog.logError("LibraryActivity", "documentEdit", ex);
			}
		}
	}

	/**
	 * Static so the framework can recreate it; it reaches the activity's state through
	 * getActivity().
	 */
	public static final class DeleteDialog extends DialogFragment {
		public static final String TAG = "dialog_document_delete";

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder =
					new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.YomuAlertDialog));
			builder.setTitle(R.string.dialog_document_delete);

			final LibraryActivity activity = (LibraryActivity) getActivity();
			// A recreated activity has no selected document, so the restored dialog is dismissed.
			if (activity.selectedDocument == null) {
				dismiss();
				return builder.create();
			}
			final String message = String.format(Locale.US, YomuApp.getStringById(R.string.document_delete),
					activity.selectedDocument.getTitle());
			builder.setMessage(message);

			builder.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int i) {
					// The activity and its selection are read again at click time, and nothing is
					// deleted if the selection is already null.
					final LibraryActivity activity = (LibraryActivity) getActivity();
					final YomuDocument document = activity.selectedDocument;
					if (document != null) {
						try {
							Analytics.trackEvent("Library", "Delete");
							// After deleting, the selection is cleared, the bar is blanked, the
							// list is reloaded and other screens are told documents changed.
							YomuApp.getDataCache().deleteDocument(document);
							activity.selectedDocument = null;
							activity.updateActionMode("", "", false);
							activity.reload();
							activity.sendLocalBroadcast("BROADCAST_DOCUMENTS");
						}
						catch (Exception ex) {
							AppLog.logError("LibraryActivity", "documentDelete", ex);
						}
					}
					dialogInterface.dismiss();
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int i) {
					dialogInterface.dismiss();
				}
			});
			return builder.create();
		}
	}

	/**
	 * Lists all folders from loadFolders(false) and preselects the one shown now; picking another
	 * one moves the selected document there.
	 */
	public static final class FolderDialog extends DialogFragment {
		public static final String TAG = "dialog_document_folder";

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder =
					new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.YomuAlertDialog));
			builder.setTitle(R.string.dialog_document_folder);

			try {
				final List<YomuFolder> folders = YomuApp.getDataCache().loadFolders(false);
				final LibraryActivity activity = (LibraryActivity) getActivity();
				final String docFolder = activity.libraryPrefs.getRootFolder();
				int choice = 0;

				final List<String> folderNames = new ArrayList<String>();
				for (int i = 0; i < folders.size(); i++) {
					final YomuFolder folder = folders.get(i);
					folderNames.add(folder.getName());
					// The row to check is the last folder whose ident equals the shown folder, or
					// 0 if none does. For example, with folders A, B and C while viewing B, choice
					// becomes 1.
					choice = docFolder.equals(folder.getIdent()) ? i : choice;
				}

				builder.setSingleChoiceItems(folderNames.toArray(new String[folderNames.size()]), choice,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int index) {
						final LibraryActivity activity = (LibraryActivity) getActivity();
						final YomuFolder folder = folders.get(index);
						final YomuDocument document = activity.selectedDocument;
						if (document != null) {
							try {
								final String currentFolder = activity.libraryPrefs.getRootFolder();
								// Picking the folder already shown only dismisses. Otherwise the
								// document's folder id is saved and the list reloaded, so the
								// moved document leaves the grid because loadData loads only the
								// current folder.
								if (!currentFolder.equals(folder.getIdent())) {
									Analytics.trackEvent("Library", "Folder", folder.getIdent());
									final YomuDataManager dataManager = YomuApp.getDataCache();
									document.relationFolderId(folder.dbID());
									dataManager.saveDocument(document);
									activity.selectedDocument = null;
									activity.updateActionMode("", "", false);
									activity.reload();
									activity.sendLocalBroadcast("BROADCAST_DOCUMENTS");
								}
							}
							catch (Exception ex) {
								AppLog.logError("LibraryActivity", "documentFolder", ex);
							}
						}
						dialogInterface.dismiss();
					}
				});

			}
			catch (Exception ex) {
				// If the folders cannot be loaded, the dialog shows only its title and cancel
				// button.
				AppLog.logError("LibraryActivity", "DialogDocumentFolder", ex);
			}
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			});
			return builder.create();
		}
	}

	public static final class SortDialog extends DialogFragment {
		public static final String TAG = "dialog_library_sort";

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder =
					new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.YomuAlertDialog));
			builder.setTitle(R.string.dialog_library_sort);
			final LibraryActivity libraryActivity = (LibraryActivity) getActivity();
			// Rows of R.array.library_sort are taken in SortOrder's declaration order, so the
			// current ordinal is the checked row.
			builder.setSingleChoiceItems(R.array.library_sort, libraryActivity.sortOrder.ordinal(),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int item) {
					final LibraryActivity libraryActivity = (LibraryActivity) getActivity();
					// A row index outside 0 to 2 changes nothing before the dialog closes.
					switch (item) {
					case 0:
						libraryActivity.setSortOrder(SortOrder.TITLE);
						break;
					case 1:
						libraryActivity.setSortOrder(SortOrder.AUTHOR);
						break;
					case 2:
						libraryActivity.setSortOrder(SortOrder.IMPORTED);
						break;
					}
					dialogInterface.dismiss();
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int i) {
					dialogInterface.dismiss();
				}
			});
			return builder.create();
		}
	}

	/**
	 * Shown from onActivityResult when the import screen reports a limit; the upgrade button opens
	 * the purchase screen.
	 */
	public static final class ImportLimitDialog extends DialogFragment {
		public static final String TAG = "dialog_import_limit";

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder =
					new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.YomuAlertDialog));
			builder.setTitle(R.string.dialog_import_limit);
			builder.setMessage(R.string.import_limit);
			builder.setPositiveButton(R.string.dialog_upgrade, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int i) {
					final Intent intent = new Intent(getActivity(), PurchaseActivity.class);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialogInterface, final int i) {
					dialogInterface.dismiss();
				}
			});
			return builder.create();
		}
	}

}
