package com.solnolia.droid.util.logging;

import net.hockeyapp.android.CrashManagerListener;

public final class CrashConfig$1 extends CrashManagerListener {

    @Override
    public final boolean shouldAutoUploadCrashes() {
        return true;
    }

}
