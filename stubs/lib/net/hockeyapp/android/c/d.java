// Stand-in for HockeyApp's SDK setup (obfuscated name): it only keeps the context; nothing is
// sent anywhere.
package net.hockeyapp.android.c;

import android.content.Context;

public final class d {
    public static Context context;

    public static void a(Context appContext) {
        context = appContext;
    }
}
