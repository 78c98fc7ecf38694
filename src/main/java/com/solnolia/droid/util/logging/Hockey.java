/*
 * Registers HockeyApp's crash manager for the given activity, with CrashConfig as its settings;
 * nothing here checks for app updates.
 */
package com.solnolia.droid.util.logging;

import android.app.Activity;

import net.hockeyapp.android.CrashManager;

/**
 * Crash reports through HockeyApp, looked for each time the library shows.
 */
public final class Hockey {

    public static void checkForUpdates(Activity activity) {
        // CrashConfig lets the reports of earlier crashes go without asking the user.
        CrashManager.register(activity, new CrashConfig());
    }
}
