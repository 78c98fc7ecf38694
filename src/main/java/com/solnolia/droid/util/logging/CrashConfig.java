/*
 * Tells the HockeyApp crash manager to upload crash reports automatically.
 */
package com.solnolia.droid.util.logging;

import net.hockeyapp.android.CrashManagerListener;

public final class CrashConfig extends CrashManagerListener {

    @Override
    public final boolean shouldAutoUploadCrashes() {
        return true;
    }

}
