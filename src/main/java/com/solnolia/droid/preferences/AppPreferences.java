/*
 * Preference store backed by the app's main named SharedPreferences file.
 */
package com.solnolia.droid.preferences;

public final class AppPreferences extends SettingsStore
{
	public AppPreferences() {
		super("com.solnolia.droid");
	}
}
