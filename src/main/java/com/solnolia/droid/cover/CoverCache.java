/*
 * Builds and serves cached PNG covers for one document in three renditions, stored under an
 * internal "Cover" directory and named from the document's ident. fetchDocumentCover hands back
 * the document rendition at once when its file exists. Otherwise it runs a CacheTask, which
 * decodes the document's cover bytes, writes all three files and then passes the requested bitmap
 * to the callback on the main thread. Static helpers resize covers for export or creation and
 * delete cached files.
 */
package com.solnolia.droid.cover;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.util.FileUtils;
import com.solnolia.droid.util.ImageUtils;
import com.solnolia.droid.util.Logger;
import com.solnolia.droid.data.model.YomuDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Locale;

@SuppressWarnings("unused")
public final class CoverCache
{
	/**
	 * Supplies the ident that names the cache files and the cover bytes that the background task
	 * decodes.
	 */
	public YomuDocument document;
	
    public CoverCache(YomuDocument document) {
        this.document = document;
    }

    public enum CoverType
    {
        ORIGINAL, LIBRARY, DOCUMENT;

        /**
         * Maps a rendition to its file: for ident "x", ORIGINAL is x.png, LIBRARY is x_library.png
         * and DOCUMENT is x_document.png, all in the cover directory, which this call creates if
         * it is absent.
         */
        public final File fileFor(String ident) {
            File file = null;
            switch (this) {
                case ORIGINAL:
                    file = new File(getCoverDirectory(), ident + ".png");
                    break;
                case LIBRARY:
                    file = new File(getCoverDirectory(), ident + "_library.png");
                    break;
                case DOCUMENT:
                    file = new File(getCoverDirectory(), ident + "_document.png");
                    break;
            }
            return file;
        }

        /**
         * BitmapFactory yields null when the file is missing or cannot be decoded.
         */
        public final Bitmap loadBitmap(String ident) {
            return BitmapFactory.decodeFile(fileFor(ident).getAbsolutePath());
        }
    }

    /**
     * Only checks that the file exists, so an empty file still counts as present.
     */
    public final boolean hasCover(CoverType coverType) {
        return coverType.fileFor(document.getIdent()).exists();
    }

    /**
     * When the document rendition is already on disk, the callback runs synchronously on the
     * calling thread; otherwise the task's onPostExecute calls it later. An exception here is
     * logged and the callback is not called.
     */
    public final void fetchDocumentCover(CoverCallback callback) {
        try {
            if (hasCover(CoverType.DOCUMENT)) {
                callback.onCoverReady(CoverType.DOCUMENT.loadBitmap(document.getIdent()));
            } else {
                new CacheTask(callback).execute(new CoverType[]{CoverType.DOCUMENT});
            }
        } catch (Exception ex) {
            Logger.AppLog.logError("Cover", "document", ex);
        }
    }

    /**
     * Resolves the "Cover" folder in the app's internal files directory and creates it on any call
     * where it is missing; the mkdirs result is not checked.
     */
    public static File getCoverDirectory() {
        File f = new File(YomuApp.getAppContext().getFilesDir(), "Cover");
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        return f;
    }

    /**
     * Returns PNG bytes of the document's cover, resized to cover_original_width, or null after
     * logging if loading, decoding or encoding throws.
     */
    public static byte[] exportCover(YomuDocument document) {
        try {
            Resources resources = YomuApp.getAppContext().getResources();
            byte[] array = document.loadDocumentCover();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeByteArray(array, 0, array.length, options);
            // Width relative to three quarters of the height: a 600x800 source gives 600/600 =
            // 1.0, and a 300x800 source gives 0.5.
            double original = options.outWidth / (options.outHeight * 0.75);

            // The target height is cover_original_height divided by that ratio, so the 300x800
            // example gets twice that height while the width stays fixed.
            Bitmap bitmap = ImageUtils.resizeBytesToBitmap(array,
                    (int) (resources.getDimension(R.dimen.cover_original_width)),
                    (int) ((1.0 / original) * resources.getDimension(R.dimen.cover_original_height)));
            return ImageUtils.bitmapToPngBytes(bitmap);
        } catch (Exception ex) {
            Logger.AppLog.logError("Cover", "export", ex);
            return null;
        }
    }
	
	/**
	 * Scales the decoded image so its width equals cover_original_width while keeping the aspect
	 * ratio: a 1000x1500 image with a 200 px dimension gives ratio 0.2 and 200x300. Returns null
	 * after logging on any failure.
	 */
	public static Bitmap createCover(Uri imageUri) {
		try {
            Resources resources = YomuApp.getAppContext().getResources();

            Bitmap bitmap = ImageUtils.decodeUri(imageUri);
            final double width = bitmap.getWidth();
            final double height = bitmap.getHeight();

            double scaleRatio = resources.getDimension(R.dimen.cover_original_width) / width;
            int newWidth = (int) (width * scaleRatio);
            int newHeight = (int) (height * scaleRatio);

            return ImageUtils.resizeBitmap(bitmap, newWidth, newHeight);
        } catch (Exception ex) {
            Logger.AppLog.logError("Cover", "create", ex);
            return null;
        }
    }
	
	/**
	 * Drops every cached rendition of every document; the next getCoverDirectory call recreates
	 * the folder.
	 */
	public static void clearCovers() {
		try {
			File f = new File(YomuApp.getAppContext().getFilesDir(), "Cover");
			if (f.exists()) {
				FileUtils.deleteFile(f);
			}
		} catch (Exception ex) {
			Logger.AppLog.logError("Cover", "clear", ex);
		}
	}

	/**
	 * Removes each of the three renditions of one ident only if it exists; CacheTask also calls
	 * this to undo a failed build.
	 */
	public static void clearCover(String ident) {
		try {
			File imageFile = CoverType.ORIGINAL.fileFor(ident);
			if (imageFile.exists()) {
				FileUtils.deleteFile(imageFile);
			}
			imageFile = CoverType.LIBRARY.fileFor(ident);
			if (imageFile.exists()) {
				FileUtils.deleteFile(imageFile);
			}
			imageFile = CoverType.DOCUMENT.fileFor(ident);
			if (imageFile.exists()) {
				FileUtils.deleteFile(imageFile);
			}
		} catch (Exception ex) {
			Logger.AppLog.logError("Cover", "clear " + ident, ex);
		}
	}
	
	public static abstract class CoverCallback
	{
		/**
		 * The bitmap may be null when the cached file could not be decoded.
		 */
		public abstract void onCoverReady(Bitmap bmp);
	}

    /**
     * As a non-static inner class it reads the enclosing cache's document; it is started with a
     * one-element CoverType array naming the rendition to deliver.
     */
    public final class CacheTask extends AsyncTask
    {
        private CoverCallback callback;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs on the main thread
         * after doInBackground returns.
         */
        private CoverType coverType;

        public CacheTask(CoverCallback callback) {
            this.callback = callback;
        }

        @Override
        protected final Object doInBackground(Object[] array) {
            return cacheCover((CoverType[]) array);
        }

        /**
         * Returns true when the rendition already existed or all files were written, and false
         * after logging and deleting the renditions on any exception.
         */
        private Boolean cacheCover(CoverType... coverType) {
            try {
                this.coverType = coverType[0];

                // The wanted rendition marks the cache as built, so later tasks skip the work. A
                // failure after this point clears all three files.
                File original = CoverType.ORIGINAL.fileFor(document.getIdent());
                if (!this.coverType.fileFor(document.getIdent()).exists()) {
                    original.createNewFile();

                    File library = CoverType.LIBRARY.fileFor(document.getIdent());
                    File doc = CoverType.DOCUMENT.fileFor(document.getIdent());

                    Resources resources = YomuApp.getAppContext().getResources();
                    byte[] array = document.loadDocumentCover();
                    // With no cover bytes, the bundled transparent drawable is stored as all three
                    // renditions, so the next request finds a cached file.
                    if (array == null) {
                        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.transparent);
                        ImageUtils.saveBitmapAsPng(bitmap, original);
                        ImageUtils.saveBitmapAsPng(bitmap, library);
                        ImageUtils.saveBitmapAsPng(bitmap, doc);
                        return true;
                    }

                    ByteArrayInputStream arrayStream = new ByteArrayInputStream(array);

                    try {
                        ImageUtils.saveBitmapAsPng(BitmapFactory.decodeStream(arrayStream), original);
                    } catch (Exception ex) {
                        // A decode or write failure is rethrown with the target path, and the
                        // outer catch logs it and clears the files.
                        throw new ImageUtils.ImageException(String.format(Locale.US,
                                "Could not convert data to png <%s>.", original.getPath()));
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;

                    // A bounds-only decode reads the size of the PNG just written without
                    // allocating pixels.
                    BitmapFactory.decodeFile(original.getAbsolutePath(), options);
                    // Same ratio as exportCover: a 450x800 source gives 450/600 = 0.75.
                    double original_ratio = options.outWidth / (options.outHeight * 0.75);

                    // The library and document renditions keep their configured heights and scale
                    // the configured widths by that ratio, so 0.75 gives three quarters of each
                    // width. Each is resized from a fresh stream over the original bytes.
                    ImageUtils.writeResizedPng(new ByteArrayInputStream(array), library,
                            (int) (resources.getDimension(R.dimen.cover_library_width) * original_ratio),
                            (int) resources.getDimension(R.dimen.cover_library_height));

                    ImageUtils.writeResizedPng(new ByteArrayInputStream(array), doc,
                            (int) (resources.getDimension(R.dimen.cover_document_width) * original_ratio),
                            (int) resources.getDimension(R.dimen.cover_document_height));
                }

                // Also reached when the rendition already existed. Then nothing is rewritten.
                return true;
            } catch (Exception ex) {
                Logger.AppLog.logError("CacheTask", "background", ex);
                CoverCache.clearCover(document.getIdent());
                return false;
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Loads the requested rendition even after a failure; by then the file has been
            // removed and the decode gives null.
            Bitmap bmp = coverType.loadBitmap(document.getIdent());
            callback.onCoverReady(bmp);
        }
    };
}
