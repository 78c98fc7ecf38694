package com.solnolia.droid.util.Logger;

import android.util.Log;

/**
 * Developer's logging unit.
 * Sends warnings and exceptions to Analytics.
 */
public final class AppLog {

    public static void logInfo(String message) {
        // All info messages share the tag "Yomu".
        Log.println(Log.INFO, "Yomu", message);
    }

    public static void logWarning(String objectName, String operation, String reason) {
        // The tag joins object and operation, e.g. "ImageCache - clear".
        Log.w(objectName + " - " + operation, reason);
        Analytics.trackWarning(objectName, operation, reason);
    }

    public static void logError(String objectName, String operation, Exception e) {
        // getMessage can be null, and "unknown" keeps the log and analytics text non-null.
        String message = (e.getMessage() != null ? e.getMessage() : "unknown");
        Log.e(objectName + " - " + operation, message);
        Analytics.trackException(objectName, operation, message);
    }
}
