/*
 * Holds a latitude, longitude and accuracy as one row of the AnnotationCoord table, the row that
 * an annotation's coord_id points at. It converts to ContentValues and back from a Cursor in the
 * same way as the other models, with no state beyond the three numbers.
 */
package com.solnolia.droid.data.model;

import android.content.ContentValues;
import android.database.Cursor;

public class YomuAnnotationCoord extends Model {
    private static final long serialVersionUID = -6963261904016874727L;

    public static final String TBL = "AnnotationCoord";

    private static final String COL_LATITUDE = "latitude";
    private static final String COL_LONGITUDE = "longitude";
    private static final String COL_ACCURACY = "accuracy";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TBL + "("
            + Model.KEY_ID + " INTEGER PRIMARY KEY,"
            + COL_LATITUDE + " REAL,"
            + COL_LONGITUDE + " REAL,"
            + COL_ACCURACY + " REAL)";

    private double latitude, longitude;
    private float accuracy;

    public YomuAnnotationCoord() {
        super();

        this.latitude = 0;
        this.longitude = 0;
        // Accuracy starts at -1 while latitude and longitude start at 0.
        this.accuracy = -1;
    }

    public YomuAnnotationCoord(long id) {
        // Leaves all three numbers at 0 until a cursor or the setters fill them.
        super(id);
    }

	@Override
	public ContentValues modelValues() {
		ContentValues values = new ContentValues();

        values.put(COL_LATITUDE, this.getLatitude());
        values.put(COL_LONGITUDE, this.getLongitude());
        values.put(COL_ACCURACY, this.getAccuracy());

        return values;
	}

    @Override
    public void modelValues(final Cursor cursor) {
        super.modelValues(cursor);

        // Each value is found by column name, so the order of these calls does not matter; the
        // float accuracy comes back through its REAL column.
        this.setAccuracy(cursor.getFloat(cursor.getColumnIndex(COL_ACCURACY)));
        this.setLatitude(cursor.getDouble(cursor.getColumnIndex(COL_LATITUDE)));
        this.setLongitude(cursor.getDouble(cursor.getColumnIndex(COL_LONGITUDE)));
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return this.accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }
}
