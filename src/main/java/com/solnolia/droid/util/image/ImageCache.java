package com.solnolia.droid.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.solnolia.droid.YomuApp;
import com.solnolia.droid.util.FileUtils;
import com.solnolia.droid.util.NetworkUtils;
import com.solnolia.droid.util.Logger.AppLog;

import java.io.File;

/**
 * Download and cache assets from the server.
 */
public final class ImageCache {

    public String url;

	private String cacheFileName;

    /**
     * Construct a disk caching image.
     *
     * @param imageUrl Original URL of the asset.
     */
	public ImageCache(final String imageUrl) {
        url = imageUrl;
        cacheFileName = imageUrl.replace("http://", "").replace("/", "_");
    }

    /**
     * Clear the local image cache directory.
     */
	public static void clearCache() {
        Context c = YomuApp.getAppContext();
		try {
            // This is the same "Images" directory under the files dir that getCacheFile writes
            // into.
            File p = new File(c.getFilesDir(), "Images");
            if (p.exists()) {
                FileUtils.deleteFile(p);
            }
		} catch (Exception e) {
			// Failures are logged and swallowed, so callers are never told the clear did not
			// happen.
			AppLog.logError("CacheImage", "clear", e);
		}
	}

    /**
     * Get the (possibly pre-existing) file where the asset will be saved.
     *
     * @return The file.
     */
	public final File getCacheFile() {
        File dir = YomuApp.getAppContext().getFilesDir();
        File imgDir = new File(dir, "Images");
        // The directory is created on demand so a download can write the returned file. The result
        // of mkdirs is ignored.
        if(!imgDir.isDirectory()){
            imgDir.mkdirs();
        }
        return new File(imgDir, cacheFileName);
    }

    /**
     * Load the asset from disk cache if it exists.
     * @return The decoded bitmap, or null if there was no cached version.
     */
	public final Bitmap getBitmap() {
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(getCacheFile().getAbsolutePath());
	}

	/**
	 * Inner class, so it reads and writes its enclosing ImageCache's file. The URL fetched is
	 * params[0], not the url field.
	 */
	public final class DownloadTask extends AsyncTask<String, Integer, Boolean> {
		
		private LoadListener listener;

		public DownloadTask(LoadListener listener) {
			super();
			this.listener = listener;
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				File cachedFile = getCacheFile();
				Boolean success = true;
				// An existing file counts as a hit and is never downloaded again, even if it is
				// stale.
				if (!cachedFile.exists()) {
					success = NetworkUtils.downloadToFile(params[0], cachedFile);
				}
				return success;
			} catch (Exception e) {
				AppLog.logError("CacheTask", "background", e);
			}
			// Any exception yields false, and the listener is still called in onPostExecute.
			return false;
		}
		
	    @Override
	    protected void onPostExecute(final Boolean success) {
	    	// Decoded after the task finishes; the listener gets whatever is on disk, possibly
	    	// null, along with the success flag.
	    	Bitmap cachedBitMap = getBitmap();
	        listener.onImageLoaded(cachedBitMap, success);
	    }
	}

	public abstract static class LoadListener {
		public abstract void onImageLoaded(Bitmap img, boolean success);
	}

}
