/*
 * Imports every file in the import folder into the document store on a background task and reports
 * the outcome to the caller. A non-pro user who already holds eight or more documents gets the
 * import folder cleared and a result with EXTRA_LIMITED set. Otherwise each onStart shows a
 * spinner and runs ImportTask. ImportTask imports the files one by one, always clears the folder,
 * and returns the title of the last document. A title leads to a success message, a local
 * broadcast and a delayed finish; null finishes at once with EXTRA_IMPORTED false.
 */
package com.solnolia.droid.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.cover.ImportCache;
import com.solnolia.droid.data.YomuDataManager;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.preferences.PurchasePreferences;
import com.solnolia.droid.util.Logger;

import java.io.File;
import java.util.Locale;

/**
 * Activity for importing documents from the import folder.
 */
public class ImportActivity extends SimpleActivity {

  private ProgressBar progressBar;
  private ImageView iconView;
  private TextView messageView;

  /**
   * Steps for the import process.
   */
  static final class ImportStep {
    /**
     * Values read by showState; any value other than SUCCESS or FAILURE shows the spinner.
     */
    public static final int PROGRESS = 1;
    public static final int SUCCESS = 2;
    public static final int FAILURE = 3;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Check if non-PRO user has reached the limit of 8 documents in the collection
    if (!PurchasePreferences.isPro()) {
      try {
        final YomuDataManager dataManager = YomuApp.getDataCache();

        YomuDocument dummy = new YomuDocument();
        // A blank YomuDocument tells countModels which model to count; no filter is passed.
        final long count = dataManager.databaseHelper.countModels(dummy, null, null);
        // With 8 stored documents the import is refused; with 7 it goes ahead, so the limit check
        // allows at most one import run past seven.
        if (count >= 8) {
          ImportCache.clearImportDir();

          // Not PRO and at the limit
          Intent intent = new Intent();
          intent.putExtra("EXTRA_LIMITED", true);
          intent.putExtra("EXTRA_IMPORTED", false);
          setResult(RESULT_OK, intent);

          // finish() does not return from onCreate, so the layout and views below are still set.
          finish();
        }
      } catch (Exception e) {
        // If counting fails, the error is logged and the import proceeds as if the user were under
        // the limit.
        Logger.AppLog.logError("ImportActivity", "create", e);
      }
    }

    setContentView(R.layout.activity_import);
    progressBar = findViewById(R.id.import_progress);
    iconView = findViewById(R.id.import_icon);
    messageView = findViewById(R.id.import_message);
  }

  @Override protected void onStart() {
    super.onStart();

    // Import documents in the background
    showState(ImportStep.PROGRESS, getString(R.string.import_progress));
    // A new task starts on each onStart, so coming back to this screen runs another import pass
    // over the folder.
    new ImportTask().execute();
  }

  @Override protected void onResume() {
    super.onResume();
    Logger.Analytics.trackScreenView("Import");
  }

  /**
   * Show current step in the import process.
   */
  private void showState(final int importStep, final String message) {
    // Both views are hidden first, so exactly one of icon or spinner ends up visible.
    iconView.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);

    // Show message result or loading spinner
    switch (importStep) {
      case ImportStep.SUCCESS:
        iconView.setImageResource(R.drawable.icn_note_success);
        iconView.setVisibility(View.VISIBLE);
        break;
      case ImportStep.FAILURE:
        iconView.setImageResource(R.drawable.icn_note_error);
        iconView.setVisibility(View.VISIBLE);
        break;
      default:
        progressBar.setVisibility(View.VISIBLE);
        break;
    }

    messageView.setText(message);
  }

  /**
   * Helper task to import documents from the import folder.
   */
  private final class ImportTask extends AsyncTask<Void, Void, String> {
    @Override protected final String doInBackground(Void... params) {
      // Runs off the main thread; the result is handed to onPostExecute on the main thread.
      return importFiles();
    }
    @Override protected final void onPostExecute(String title) {
      if (title != null) {
        // The imported title is formatted into the success message.
        showState(ImportStep.SUCCESS, String.format(Locale.US, getString(R.string.import_success), title));
        sendLocalBroadcast("BROADCAST_IMPORTED");
        Intent intent = new Intent();
        intent.putExtra("EXTRA_IMPORTED", true);
        setResult(RESULT_OK, intent);
        // The success state stays on screen until finishAfterDelay ends the activity.
        finishAfterDelay(1800);
      } else {
        // No documents imported
        Intent intent = new Intent();
        intent.putExtra("EXTRA_IMPORTED", false);
        setResult(RESULT_OK, intent);
        finish();
      }
    }
    private String importFiles() {
      // Overwritten for each file, so only the last document's title is returned. An empty folder
      // returns null.
      String result = null;
      try {
        final YomuDataManager dataManager = YomuApp.getDataCache();
        final File[] files = ImportCache.getImportDir().listFiles();
        for (File importFile : files) {
          final YomuDocument document = dataManager.importDocument(importFile);
          result = document.getTitle();
        }
      } catch (Exception e) {
        Logger.AppLog.logError("ImportTask",  "background", e);
        // Any exception discards the title, even if earlier files were already imported, so the
        // caller sees EXTRA_IMPORTED false.
        result = null;
      } finally {
        // Runs in finally, so the folder is emptied on success and on failure alike, and failed
        // files are not retried.
        ImportCache.clearImportDir();
      }
      return result;
    }
  }
}
