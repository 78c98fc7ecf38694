package com.solnolia.droid.util.logging;

import net.hockeyapp.android.c_2;

public final class CrashConfig$1 extends c_2 {

    @Override
    public final boolean a() {
        return true;
    }

}
