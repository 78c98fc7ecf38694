// Stand-in for Google Play services' availability check (obfuscated name): Play services are
// always reported available, so Analytics creates its stand-in tracker.
package com.google.android.gms.common;

import android.content.Context;

public final class e {
    /** Returns 0, "available". */
    public static int a(Context context) {
        // The context is never read here.
        return 0;
    }
}
