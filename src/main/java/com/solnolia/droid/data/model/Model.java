/*
 * Base for the persisted models in this package. It holds the row id read from the shared KEY_ID
 * column, while each subclass turns its own fields into ContentValues and reads them back from a
 * Cursor after calling this class's reader. uuid and stamp give constructors a fresh identifier
 * and the current time in milliseconds.
 */
package com.solnolia.droid.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.UUID;

public abstract class Model implements Serializable {
    private static final long serialVersionUID = 3365800095219422148L;

	public static final String KEY_ID = "id";
	public static final String COL_IDENT = "ident";
	public static final String COL_SORT = "sort";
	public static final String FLD_TBL = "TBL";

    public static final String DB_NAME = "yomu";
    public static final int    DB_VERSION = 1;

    private long db_id;

    public Model() {
        // -1 stays until a row id is set through dbID or read from a cursor.
        this.db_id = -1;
    }

    public Model(long db_id) {
        this.db_id = db_id;
    }

    public final long dbID() {
        return this.db_id;
    }

    public final void dbID(long db_id) {
        this.db_id = db_id;
    }

	public abstract ContentValues modelValues();

    public void modelValues(final Cursor cursor) {
        this.dbID(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
    }

    public String uuid() {
        return UUID.randomUUID().toString();
    }

    public long stamp() {
        return System.currentTimeMillis();
    }
}
