/*
 * Holds a document's cover image bytes as one BLOB row of the DocumentCover table;
 * YomuDocument.loadDocumentCover fills one through its cover id when no image is held.
 */
package com.solnolia.droid.data.model;

import android.content.ContentValues;
import android.database.Cursor;

public class YomuDocumentCover extends Model {
    private static final long serialVersionUID = -4082316860115230048L;
    
    public static final String TBL = "DocumentCover";

    private static final String COL_IMAGE = "image";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TBL + "("
            + Model.KEY_ID + " INTEGER PRIMARY KEY,"
            + COL_IMAGE + " BLOB)";

    /**
     * Stays null until it is set or read from a cursor, and YomuDocument treats null as not yet
     * loaded.
     */
    private byte[] image;

    public YomuDocumentCover() {
        super();
    }

    public YomuDocumentCover(long id) {
        super(id);
    }

	@Override
    public ContentValues modelValues() {
		ContentValues values = new ContentValues();

        values.put(COL_IMAGE, this.getImage());

        return values;
	}

    @Override
    public void modelValues(final Cursor cursor) {
        super.modelValues(cursor);

        this.setImage(cursor.getBlob(cursor.getColumnIndex(COL_IMAGE)));
    }

    public byte[] getImage() {
        return this.image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }
}
