// Stand-in for HockeyApp's crash manager listener (obfuscated name); the app's
// util/logging/CrashConfig$1 extends it.
package net.hockeyapp.android;

public abstract class c_2 {
    /** Whether crashes are sent without asking the user. */
    public boolean a() {
        return false;
    }
}
