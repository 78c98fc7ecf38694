/*
 * Locates the app-specific external cache and files directories and empties them. Both directories
 * come from Context calls in StorageLocation, which can return null when external storage is
 * unavailable. clearExternalStorage checks for null, existence and content before deleting a
 * directory's contents, and it logs rather than throws, so an error on the cache directory skips
 * the files directory.
 */
package com.solnolia.droid.preferences;

import android.content.Context;

import com.solnolia.droid.YomuApp;
import com.solnolia.droid.util.FileUtils;
import com.solnolia.droid.util.Logger;

import java.io.File;

public final class ExternalStorage
{
	public static File fileIn(StorageLocation location, String path) {
		// When the directory is null, java.io.File treats path as a pathname on its own.
		return new File(location.directory(), path);
	}
	
	public static void clearExternalStorage() {
		try {
			File f = StorageLocation.CACHE.directory();
			if (f != null && f.exists() && f.list().length > 0) {
				FileUtils.deleteDirectoryContents(f);
			}			
			f = StorageLocation.FILES.directory();
			if (f != null && f.exists() && f.list().length > 0) {
				FileUtils.deleteDirectoryContents(f);
			}			
		} catch (Exception ex) {
			Logger.AppLog.logError("ExternalStorage", "clear", ex);
		}
	}
	
	public static enum StorageLocation
    {
        CACHE, FILES;

        public File directory() {
        	Context context = YomuApp.getAppContext();
            File dir = null;
            switch (this) {
            case CACHE:
                dir = context.getExternalCacheDir();
                break;
            case FILES:	                
            	dir = context.getExternalFilesDir(null);
                break;
            }
            return dir;
        }
    }
}
