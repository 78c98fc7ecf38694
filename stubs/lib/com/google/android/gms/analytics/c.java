// Stand-in for Google Analytics' client (obfuscated name): it hands out the stand-in tracker g;
// nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class c {
    private static c instance;

    /** Dry run flag. */
    public boolean e;
    /** The client's logger settings. */
    public final f f = new f();

    /**
     * The context is never read here, unlike in Analytics.
     */
    public static synchronized c a(Context context) {
        if (instance == null)
            instance = new c();
        return instance;
    }

    /** A new tracker. */
    public g b() {
        return new g();
    }

    public static final class f {
        public f c() {
            return this;
        }

        public void b() {
        }
    }
}
