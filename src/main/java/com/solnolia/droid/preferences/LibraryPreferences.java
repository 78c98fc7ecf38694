/*
 * Remembers the library's current folder and a list position for each folder and sort order.
 * Positions are keyed by folder ident, an underscore and the sort name, so changing the folder
 * switches which saved positions getPosition and setPosition see.
 */
package com.solnolia.droid.preferences;

import com.solnolia.droid.data.model.YomuFolder;

public final class LibraryPreferences extends SettingsStore
{	
	public LibraryPreferences() {
		super("com.solnolia.droid.library");		
	}
	
	public String getRootFolder() {
		return super.getString("folder", YomuFolder.Folder.ROOT.ident());
	}
	
	public boolean setFolder(String folder) {
		String oldFolder = getRootFolder();
		super.putString("folder", folder);
		// True only when the stored folder actually changes.
		return !oldFolder.equals(folder);
	}
	
	public int getPosition(String sort) {
		// For example, folder "a" and sort "title" read key "a_title"; an unknown key gives
		// position 0.
		return super.getInt(getRootFolder() + "_" + sort, 0);
	}
	
	public void setPosition(String sort, int position) {
		super.putInt(getRootFolder() + "_" + sort, position);
	}

	public static void clearLibrary() {
		new LibraryPreferences().clear();
	}
}
