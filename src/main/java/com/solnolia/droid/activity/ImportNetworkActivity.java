package com.solnolia.droid.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.solnolia.droid.R;
import com.solnolia.droid.cover.ImportCache;
import com.solnolia.droid.util.Logger;
import com.solnolia.droid.util.NetworkUtils;

import java.io.File;

/**
 * Import activity, downloads the file from the intent uri and then displays
 * {@link LibraryActivity}.
 */
public class ImportNetworkActivity extends SimpleActivity {

	private DownloadTask downloadTask;

	// #############################################
	// ########## Lifecycle
	// #############################################

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// show layout
		setContentView(R.layout.activity_import);
		final TextView messageTextView = findViewById(R.id.import_message);
		messageTextView.setText(R.string.import_download);

		// send import broadcast
		super.sendLocalBroadcast("BROADCAST_IMPORT");
	}

	@Override
	protected void onStart() {
		super.onStart();

		// check uri
		final Uri pendingUri = getIntent().getData();
		// Runs in onStart, so it repeats on every return to this activity. The data is cleared
		// below, so a repeat finds no uri and, unless the download is still running, goes back
		// to the library with nothing available.
		if (pendingUri != null) {
			// clear intent data
			getIntent().setData(null);
			downloadTask = new DownloadTask();
			downloadTask.execute(pendingUri);
		} else if (downloadTask == null) {
			returnToLibrary(false);
		}
	}

	protected final void returnToLibrary(final boolean importAvailable) {
		// message
		Logger.Analytics.trackEvent("Import", "Network", importAvailable ? "available" : "nothing");
		// return
		Intent intent = new Intent(this, LibraryActivity.class);
		intent.putExtra("EXTRA_IMPORT", true);
		intent.putExtra("EXTRA_IMPORT_SOURCE", "network");
		intent.putExtra("EXTRA_IMPORT_AVAILABLE", importAvailable);
		startActivity(intent);
		finish();
	}

	// #############################################
	// ########## Internal classes
	// #############################################

	private final class DownloadTask extends AsyncTask<Uri, Integer, Boolean> {

		@Override
		protected final Boolean doInBackground(final Uri... params) {
			return download(params);
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			// Runs on the UI thread after the download, whether it succeeded or not.
			returnToLibrary(result);
		}

		/**
		 * Runs on the background thread and uses only the first uri. Without network it returns
		 * false before any temp file is created; any exception also yields false.
		 */
		private Boolean download(final Uri... params) {
			try {
				if (!NetworkUtils.isNetworkAvailable()) {
					return false;
				}

				File tempImportFile = ImportCache.createTempImportFile();
				return NetworkUtils.downloadUrlToFile(NetworkUtils.uriToUrl(params[0]), tempImportFile);
			} catch (Exception e) {
				Logger.AppLog.logError("DownloadTask", "background", e);
				return false;
			}
		}
	}
}
