/*
 * Stores purchase flags in a dedicated preference file; isPro reads a fresh instance on each call
 * and returns true if any of three product keys is set.
 */
package com.solnolia.droid.preferences;

public final class PurchasePreferences extends SettingsStore {

    public PurchasePreferences() {
        super("com.solnolia.droid.purchases");
    }

    public static boolean isPro() {
        PurchasePreferences prefs = new PurchasePreferences();
        return prefs.getBoolean("android.test.purchased", false) ||
                prefs.getBoolean("com.solnolia.droid.pro", false) ||
                prefs.getBoolean("com.solnolia.droid.pro.karma", false);
    }
}
