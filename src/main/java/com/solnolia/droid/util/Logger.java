/*
 * Writes messages to Android's log and mirrors warnings and errors to Analytics. Analytics holds
 * one tracker, set by init. Every track method checks it first and does nothing while it is null,
 * so calls made before init, or after init left it unset, are dropped without error.
 */
package com.solnolia.droid.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;
import com.google.android.gms.analytics.m;
import com.google.android.gms.common.e;

/**
 * Holds the app's logging units.
 */
public final class Logger {

    /**
     * Developer's logging unit.
     * Sends warnings and exceptions to Analytics.
     */
    public static final class AppLog {

        public static void logInfo(String message) {
            // All info messages share the tag "Yomu".
            Log.println(Log.INFO, "Yomu", message);
        }

        public static void logWarning(String objectName, String operation, String reason) {
            // The tag joins object and operation, e.g. "ImageCache - clear".
            Log.w(objectName + " - " + operation, reason);
            // The local log line is always written; the Analytics hit only when a tracker exists.
            Analytics.trackWarning(objectName, operation, reason);
        }

        public static void logError(String objectName, String operation, Exception e) {
            // getMessage can be null, and "unknown" keeps the log and analytics text non-null.
            String message = (e.getMessage() != null ? e.getMessage() : "unknown");
            Log.e(objectName + " - " + operation, message);
            // Only the message text is sent, not the stack trace.
            Analytics.trackException(objectName, operation, message);
        }
    }

    /**
     * Send user behavior data to Analytics.
     */
    public static class Analytics {

    	private static final String TAG = Analytics.class.getSimpleName();
        /**
         * Null until init creates it. Every track method is a no-op while it is null.
         */
        private static g tracker;

        /**
         * Must run before tracking starts. Calling it again replaces the tracker.
         */
        public static void init(Context context) {
            // The tracker is created only when e.a(context) returns 0; otherwise tracking stays
            // disabled.
            if (e.a(context) == 0) {
                com.google.android.gms.analytics.c client = com.google.android.gms.analytics.c.a(context);
                client.e = false;
                if (client.e) {
                    client.f.c().b();
                }
                // An init that skips this line leaves any earlier tracker in place.
                tracker = client.b();
            }
        }

        public static void trackScreen(String name) {
            if (tracker != null) {
                d.f sv = new d.f();
                sv.a(m.a("&cd", 3), name);
                tracker.a(sv.a());
            }
        }

        public static void trackScreenView(String screenName) {
            if (tracker != null) {
                // Unlike trackScreen, the name is set on the tracker under "&cd" before the hit is
                // built and sent.
                tracker.a("&cd", screenName);
                tracker.a((new d.a()).a());
            }
        }

        public static void trackEvent(String category, String action, String label) {
            if (tracker != null) {
                d.b eb = new d.b().a(category).b(action);
                // The label goes into the event hit as the "&el" field.
                eb.a("&el", label);
                tracker.a(eb.a());
            }
        }

        public static void trackEvent(String category, String action) {
            if (tracker != null) {
                // Same as the labelled overload, without the "&el" field.
                tracker.a((new d.b()).a(category).b(action).a());
            }

        }

        /**
         * Sends two hits sharing transactionId. For price 2.99, "&tr" and "&ip" are "2.99", "&tt" and
         * "&ts" are "0.0", and "&iq" is "1".
         */
        public static void trackPurchase(String itemName, String transactionId, String itemCode, double price) {
            if (tracker != null) {
                d.g pb = new d.g();
                pb.a("&ti", transactionId);
                pb.a("&ta", "Google Play");
                // Double.toString may use exponent form, e.g. 0.0001 becomes "1.0E-4". Currency is
                // always "USD".
                pb.a("&tr", Double.toString(price));
                pb.a("&tt", Double.toString(0.0));
                pb.a("&ts", Double.toString(0.0));
                pb.a("&cu", "USD");
                tracker.a(pb.a());
                d.e eb = new d.e();
                eb.a("&ti", transactionId);
                eb.a("&in", itemName);
                eb.a("&ic", itemCode);
                eb.a("&iv", "Google Play");
                eb.a("&ip", Double.toString(price));
                // Quantity is always one item per purchase.
                eb.a("&iq", Long.toString(1L));
                eb.a("&cu", "USD");
                tracker.a(eb.a());
            }
        }

        public static void trackWarning(String objectName, String operation, String reason) {
            if (tracker != null) {
                // Warning and exception hits differ only in the marker, e.g. "ImageCache - clear
                // (EXCEPTION): unknown".
                tracker.a((new d.c()).a(objectName + " - " + operation + " (WARNING): " + reason).a(false).a());
            }
        }

        public static void trackException(String objectName, String operation, String reason) {
            if (tracker != null) {
                tracker.a((new d.c()).a(objectName + " - " + operation + " (EXCEPTION): " + reason).a(false).a());
            }
        }

    }
}
