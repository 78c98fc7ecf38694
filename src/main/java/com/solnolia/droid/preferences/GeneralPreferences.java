package com.solnolia.droid.preferences;

// Backed by the application's default shared preferences.
public final class GeneralPreferences extends SettingsStore
{
}
