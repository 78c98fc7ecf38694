// Stand-in for HockeyApp's feedback response (obfuscated name).
package net.hockeyapp.android.e;

public class d {
}
