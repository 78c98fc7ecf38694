/*
 * Configuration settings store; reset clears it and refills it with defaults from the
 * configuration XML.
 */
package com.solnolia.droid.preferences;

public final class ConfigurationPreferences extends SettingsStore
{
	public ConfigurationPreferences() {
		super("com.solnolia.droid.configuration");
	}
	
	public void reset() {
		super.resetToDefaults();
	}
}
