/*
 * Holds a document's file bytes as one BLOB row of the DocumentData table;
 * YomuDocument.loadDocumentFile loads one by its data id when no bytes are held.
 */
package com.solnolia.droid.data.model;

import android.content.ContentValues;
import android.database.Cursor;

public class YomuDocumentData extends Model {
    private static final long serialVersionUID = -8113185503022262028L;
    
    public static final String TBL = "DocumentData";

    private static final String COL_FILE = "file";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TBL + "("
            + Model.KEY_ID + " INTEGER PRIMARY KEY,"
            + COL_FILE + " BLOB)";

    /**
     * Null means no bytes are held, which is what makes YomuDocument fetch them from the database.
     */
    private byte[] file;

    public YomuDocumentData() {
        super();
    }

    public YomuDocumentData(long id) {
        super(id);
    }

	@Override
    public ContentValues modelValues() {
		ContentValues values = new ContentValues();

        // The whole byte array goes into a single value, so the full file is written in one row.
        values.put(COL_FILE, this.getFile());

        return values;
	}

    @Override
    public void modelValues(final Cursor cursor) {
        super.modelValues(cursor);

        this.setFile(cursor.getBlob(cursor.getColumnIndex(COL_FILE)));
    }

    public byte[] getFile() {
        return this.file;
    }

    public void setFile(byte[] file) {
        this.file = file;
    }
}
