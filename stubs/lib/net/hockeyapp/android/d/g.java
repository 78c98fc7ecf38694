// Stand-in for HockeyApp's feedback message (obfuscated name).
package net.hockeyapp.android.d;

public class g {
    public String text;
}
