/*
 * Gives each document its own preference file, named by appending the document ident. clearAll
 * loads every document from the database and empties its file; the first exception is logged and
 * ends the loop, so later documents are left untouched.
 */
package com.solnolia.droid.preferences;

import com.solnolia.droid.YomuApp;
import com.solnolia.droid.data.YomuDataManager;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.util.Logger;

public final class DocumentPreferences extends SettingsStore
{	
	public DocumentPreferences(String ident) {
		super("com.solnolia.droid.document_" + ident);		
	}
	
	public static void clearAll() {
		try {
			YomuDataManager dataManager = YomuApp.getDataCache();
			for (YomuDocument document : dataManager.loadDocuments(dataManager.databaseHelper.queryModels(YomuDocument.class, null, null))) {			
				new DocumentPreferences(document.getIdent()).clear();
			}
		} catch (Exception ex) {
			Logger.AppLog.logError("DocumentPreferences", "clear", ex);
		}
	}
}
