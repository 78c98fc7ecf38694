/*
 * Copies the file named by the launching intent's uri into a temp import file and then opens
 * LibraryActivity with extras giving the result; it shows no UI of its own. onCreate passes the
 * uri to importFile, which either asks for storage permissions or copies right away. A permission
 * answer comes back in onRequestPermissionsResult, which calls importFile again with the stored
 * pendingUri. Every path ends in returnToLibrary, which starts the library and finishes this
 * activity.
 */
package com.solnolia.droid.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.solnolia.droid.cover.ImportCache;
import com.solnolia.droid.util.FileUtils;
import com.solnolia.droid.util.IntArrays;
import com.solnolia.droid.util.Logger;

import java.io.File;
import java.io.InputStream;

/**
 * Import activity, asks for necessary permissions, loads file and then displays
 * {@link LibraryActivity}. No UI.
 */
public class ImportFileActivity extends SimpleActivity {

	private final String logTag = ImportFileActivity.class.getSimpleName();
	/**
	 * Kept as a field because the permission answer arrives later in a separate callback, which
	 * needs the uri to retry the import.
	 */
	private Uri pendingUri;

	// #############################################
	// ########## Lifecycle
	// #############################################

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check uri
		pendingUri = getIntent().getData();
		if (pendingUri != null) {
			// clear intent data
			getIntent().setData(null);
			importFile(pendingUri);
		} else {
			// With no uri there is nothing to copy, so the library opens with nothing available.
			returnToLibrary(false);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			// 3001 is the request code passed in importFile; answers to any other code are
			// ignored.
			case 3001:
				if (IntArrays.isSuccess(grantResults)) {
					// permissions successfully granted - proceed with import
					importFile(pendingUri);
				} else {
					// A refusal does not ask again; it returns to the library with no import.
					returnToLibrary(false);
				}
				break;
		}
	}

	// #############################################
	// ########## Importing
	// #############################################

	private void importFile(final Uri uri) {
		// check permissions for >= api 23 (Marshmallow)
		boolean permissionsGranted = true;
		// Below API 23 storage permissions are granted at install time, so the flag stays true and
		// copying starts at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean readStorage = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			boolean writeStorage = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			// Both permissions are needed; if either one is missing, both are requested together.
			permissionsGranted = readStorage && writeStorage;
		}

		if (!permissionsGranted) {
			// request permissions
			Logger.AppLog.logWarning(logTag, "importFile", "Storage permission missing.");
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			}, 3001);
		} else {
			// create temp import file
			boolean availableImport = false;
			try {
				// The source is opened first, so a file that can't be opened leaves no temp file.
				InputStream inputStream = getContentResolver().openInputStream(uri);
				File tempImportFile = ImportCache.createTempImportFile();
				// availableImport becomes true only if the copy reports success; an exception
				// while opening, creating or copying leaves it false.
				availableImport = FileUtils.copyStreamToFile(inputStream, tempImportFile);
			} catch (Exception e) {
				Logger.AppLog.logError(logTag, "importFile", e);
			}
			returnToLibrary(availableImport);
		}
	}

	private void returnToLibrary(boolean importAvailable) {
		// message
		Logger.Analytics.trackEvent("Import", "File", importAvailable ? "available" : "nothing");
		// return
		Intent intent = new Intent(this, LibraryActivity.class);
		intent.putExtra("EXTRA_IMPORT", true);
		intent.putExtra("EXTRA_IMPORT_SOURCE", "file");
		intent.putExtra("EXTRA_IMPORT_AVAILABLE", importAvailable);
		startActivity(intent);
		// Finishing removes this activity, so going back from the library does not land here.
		finish();
	}

}
