// Stand-in for Google Analytics' parameter helper (obfuscated name).
package com.google.android.gms.analytics;

public final class m {
    /** The indexed parameter name, e.g. "&cd3". */
    public static String a(String name, int index) {
        return name + index;
    }
}
