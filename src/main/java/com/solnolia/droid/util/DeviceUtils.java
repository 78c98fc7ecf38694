/*
 * Wraps Android system services in static helpers that all take their context from YomuApp: a
 * package lookup, a mail intent, clipboard copy, and reads of the app's data directory, version
 * code and version name. Apart from the intent builder, the helpers report failure through a
 * fallback value such as false, -1, an empty string or an empty path instead of throwing.
 */
package com.solnolia.droid.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solnolia.droid.YomuApp;
import com.solnolia.droid.util.Logger.AppLog;

import java.io.File;

/**
 * This class provides OS specific functionalities.
 */
public final class DeviceUtils {

    /**
     * Checks if a specific package is installed
     * on this device.
     */
    public static boolean isPackageInstalled(
                final String name) {

        final Context context = YomuApp.getAppContext();
        final PackageManager pm = context.getPackageManager();
        try {
            // Presence is decided only by whether this lookup throws; the returned info is
            // discarded.
            pm.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
            return true;

        } catch (PackageManager.NameNotFoundException e) {
            // Only a missing package maps to false; other exceptions from the lookup propagate to
            // the caller.
            return false;
        }
    }

    /**
     * Creates an {@link Intent} to send an email.
     */
    public static Intent createEmailIntent(
                final String email,
                final String subject,
                final String text) {

        final Intent intent = new Intent(Intent.ACTION_SEND);
        final String[] address = { email };
        // The message/rfc822 type limits the chooser to mail apps, and EXTRA_EMAIL takes an array
        // of recipients, hence the one-element wrapper.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, address);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Copies given <code>text</code> to clipboard. Returns
     * <code>false</code> on any error.
     */
    public static boolean copyToClipboard(
                final String label,
                final String text) {

        try {
            final Context context = YomuApp.getAppContext();

            // Copy to clipboard
            final ClipboardManager clipboard =
                        (ClipboardManager) context.getSystemService(
                        Context.CLIPBOARD_SERVICE);
            final ClipData clip = ClipData.newPlainText(label, text);
            // A failed service lookup or clipboard call, including a null service, is caught and
            // reported as false.
            clipboard.setPrimaryClip(clip);
            return true;
        } catch (Exception e) {
            AppLog.logError("DroidUtils", "clipboard", e);
            return false;
        }
    }

    /**
     * Returns the application data directory or
     * an empty folder.
     */
    public static File getAppDataDir() {

        final Context context = YomuApp.getAppContext();
        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        String dirName = "";
        try {
            // On failure dirName stays empty, so the returned File has an empty path instead of
            // being null.
            dirName = packageManager.getPackageInfo(packageName, 0).applicationInfo.dataDir;
        } catch (Exception e) {
            AppLog.logError("DroidUtils", "dir", e);
        }
        return new File(dirName);
    }

    /**
     * Retrieve current app's version code.
     * 
     * @return -1 on any error.
     */
    public static int getVersionCode() {

        try {
            final Context context = YomuApp.getAppContext();
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
            // Exceptions give -1 without logging, unlike getAppDataDir.
            return info.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Retrieve current app's version name.
     * 
     * @return An empty String on any error.
     */
    public static String getVersionName() {

        try {
            final Context context = YomuApp.getAppContext();
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
            // Failures give an empty string, also without logging.
            return info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

}
