/*
 * Converts images between files, content URIs, byte arrays and Bitmaps, encoding any output as
 * PNG, and turns failures into ImageException. toPngBytes decodes a file, writes it as PNG through
 * saveBitmapAsPng to a fixed cache file and reads that back with readFileBytes. writeResizedPng
 * and resizeBytesToBitmap decode first and then pass through resizeBitmap. toPngBytes and
 * decodeUri need the application context from YomuApp.
 */
package com.solnolia.droid.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;

import com.solnolia.droid.YomuApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public final class ImageUtils {

    public static final class ImageException extends Exception {
        public ImageException() {
        }

        public ImageException(String message) {
            super(message);
        }

    }

    /**
     * Reads the whole file in 1024-byte chunks into memory; an empty file gives an empty array.
     */
    private static byte[] readFileBytes(File file) throws ImageException {
        try {
            InputStream inputStream = new FileInputStream(file);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            int read = 0;
            byte[] buffer = new byte[1024];
            while ((read = inputStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, read);
            }

            byte[] data = byteArrayOutputStream.toByteArray();

            inputStream.close();
            byteArrayOutputStream.close();

            return data;
        } catch (Exception exception) {
            throw new ImageException(String.format(Locale.US, "Could not convert image <%s> to bytes.", file.getPath()));
        }
    }

    /**
     * Each call uses the same cache file, image.png, deleting it before writing and after reading,
     * so calls that overlap share one file. When decodeFile cannot decode the image it returns
     * null, compress then fails inside saveBitmapAsPng, and the outer catch replaces every inner
     * message with its own.
     */
    public static byte[] toPngBytes(File imageFile) throws ImageException {
        try {
            File pngFile = new File(YomuApp.getAppContext().getCacheDir(), "image.png");

            if (pngFile.exists()) {
                pngFile.delete();
            }

            try {
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
                saveBitmapAsPng(bitmap, pngFile);
            } catch (Exception exception) {
                throw new ImageException(String.format(Locale.US, "Could not convert image <%s> to png <%s>.",
                        imageFile.getPath(), pngFile.getPath()));
            }

            byte[] data = readFileBytes(pngFile);

            pngFile.delete();

            return data;
        } catch (Exception exception) {
            throw new ImageException(String.format(Locale.US, "Could not convert image <%s> to png bytes.", imageFile.getPath()));
        }
    }

    /**
     * extractThumbnail scales and crops around the centre to exactly width by height. A 400x300
     * source asked for 100x100 is scaled to about 133x100 and loses about 16 pixels on each side.
     * data is closed only when every step succeeds.
     */
    public static void writeResizedPng(InputStream data, File destination, int width, int height) throws ImageException {
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(data);
            bitmap = resizeBitmap(bitmap, width, height);
            saveBitmapAsPng(bitmap, destination);
            data.close();
        } catch (Exception exception) {
            throw new ImageException(String.format(Locale.US, "Could not convert data to png <%s>.", destination.getPath()));
        }
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect on the output.
     */
    public static void saveBitmapAsPng(Bitmap bitmap, File destination) throws ImageException {
        try {
            FileOutputStream out = new FileOutputStream(destination);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception exception) {
            throw new ImageException(String.format(Locale.US, "Could not convert bitmap to png <%s>.", destination.getPath()));
        }
    }

    public static byte[] bitmapToPngBytes(Bitmap bitmap) throws ImageException {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        } catch (Exception exception) {
            throw new ImageException("Could not convert image  to bytes.");
        }
    }

    /**
     * BitmapFactory returns null for data it cannot decode instead of throwing, so this method can
     * return null.
     */
    public static Bitmap decodeUri(Uri uri) throws ImageException {
        try {
            InputStream inputStream = YomuApp.getAppContext().getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            return bitmap;
        } catch (Exception exception) {
            throw new ImageException(String.format(Locale.US, "Could not decode file <%s> into bitmap.", uri.getPath()));
        }
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) throws ImageException {
        try {
            return ThumbnailUtils.extractThumbnail(bitmap, width, height);
        } catch (Exception exception) {
            throw new ImageException("Could not resize image.");
        }
    }

    public static Bitmap resizeBytesToBitmap(byte[] data, int width, int height) throws ImageException {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
            return resizeBitmap(bitmap, width, height);
        } catch (Exception exception) {
            throw new ImageException("Could not resize image.");
        }
    }

}
