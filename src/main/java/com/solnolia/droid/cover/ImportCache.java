/*
 * Keeps EPUB files waiting for import in an Import folder under the app cache directory.
 * getImportDir creates that folder on demand, createTempImportFile places uniquely named
 * import-*.epub files in it, and clearImportDir deletes the whole folder, which the next
 * getImportDir call recreates.
 */
package com.solnolia.droid.cover;

import android.content.Context;

import com.solnolia.droid.YomuApp;
import com.solnolia.droid.util.FileUtils;
import com.solnolia.droid.util.Logger.AppLog;

import java.io.File;

/**
 * This class manages a folder which is used as cache for
 * documents which should be imported.
 */
public final class ImportCache {

    /**
     * Returns the directory for EPUB import.
     */
    public static File getImportDir() {

        final Context context = YomuApp.getAppContext();
        final File importDir = new File(context.getCacheDir(), "Import");

        // directory exists?
        if (!importDir.isDirectory()) {
            // Created on demand, so callers can write into the returned directory without checking
            // for it first.
            importDir.mkdirs();
        }
        return importDir;
    }

    /**
     * Creates a temporary file in import directory.
     * 
     * @return May return <code>null</code> on error.
     */
    public static File createTempImportFile() {

        File importFile = null;

        // create file in import directory
        try {
            // createTempFile picks a unique name between the prefix and suffix, so concurrent
            // imports do not collide; failures are logged and give null.
            importFile = File.createTempFile(
                        "import-",
                        ".epub",
                        getImportDir());
        } catch (Exception e) {
            AppLog.logError("Import", "tmp", e);
            return null;
        }
        return importFile;
    }

    /**
     * Clear import directory.
     */
    public static void clearImportDir() {

        try {
            final Context context = YomuApp.getAppContext();
            // Builds the path directly instead of calling getImportDir, so clearing does not first
            // create the folder it is about to delete.
            final File importDir = new File(context.getCacheDir(), "Import");

            // directory exists?
            if (importDir.exists()) {
                // Removes the folder together with any leftover import files; failures are only
                // logged.
                FileUtils.deleteFile(importDir);
            }
        } catch (Exception e) {
            AppLog.logError("Import", "clear", e);
        }
        return;
    }

}
