// Stand-in for HockeyApp's crash manager: there is no HockeyApp server, so no crash report is
// looked for or sent; it keeps the listener it is registered with.
package net.hockeyapp.android;

import android.content.Context;

public final class CrashManager {
    public static c_2 listener;

    public static void register(Context context, c_2 crashListener) {
        listener = crashListener;
    }
}
