/*
 * Holds where an annotation sits in a document as one row of the AnnotationState table: chapter,
 * spine and section numbers, a fractional position, the selected text and a style string.
 * YomuDocument filters annotations by spine and sorts them by a key built from spine, section and
 * position, so those three fields decide the order of annotations. Reading and writing follow the
 * same ContentValues and Cursor pattern as the other models.
 */
package com.solnolia.droid.data.model;

import android.content.ContentValues;
import android.database.Cursor;

public class YomuAnnotationState extends Model {
    private static final long serialVersionUID = -2801940489567911146L;

    public static final String TBL = "AnnotationState";

    private static final String COL_CHAPTER = "chapter";
    private static final String COL_SPINE = "spine";
    private static final String COL_SECTION = "section";
    private static final String COL_POSITION = "position";
    private static final String COL_SELECTION = "selection";
    private static final String COL_STYLE = "style";

    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TBL + "("
            + Model.KEY_ID + " INTEGER PRIMARY KEY,"
            + COL_CHAPTER + " INTEGER,"
            + COL_SPINE + " INTEGER,"
            + COL_SECTION + " INTEGER,"
            + COL_POSITION + " REAL,"
            + COL_SELECTION + " TEXT,"
            + COL_STYLE + " TEXT)";

    private int chapter, spine, section;
    private float position;
    private String selection, style;

    public YomuAnnotationState() {
        super();

        // Every numeric field starts at -1 and both strings start empty. A new state therefore
        // gets the sort key -10000 - 1000 - 100 = -11100 in YomuDocument's annotation order. That
        // places it before any state whose spine, section and position are all 0 or more.
        this.chapter = -1;
        this.spine = -1;
        this.section = -1;
        this.position = -1;
        this.selection = "";
        this.style = "";
    }

    public YomuAnnotationState(long id) {
        // Only the row id is set; selection and style stay null and the numbers stay 0 until
        // modelValues(cursor) runs.
        super(id);
    }

    @Override
	public ContentValues modelValues() {
		ContentValues values = new ContentValues();

        values.put(COL_CHAPTER, this.getChapter());
        values.put(COL_SPINE, this.getSpine());
        values.put(COL_SECTION, this.getSection());
        // The float position is stored in a REAL column and read back with getFloat.
        values.put(COL_POSITION, this.getPosition());
        values.put(COL_SELECTION, this.getSelection());
        values.put(COL_STYLE, this.getStyle());

        return values;
	}

    @Override
    public void modelValues(final Cursor cursor) {
        super.modelValues(cursor);

        this.setChapter(cursor.getInt(cursor.getColumnIndex(COL_CHAPTER)));
        this.setSpine(cursor.getInt(cursor.getColumnIndex(COL_SPINE)));
        this.setSection(cursor.getInt(cursor.getColumnIndex(COL_SECTION)));
        this.setPosition(cursor.getFloat(cursor.getColumnIndex(COL_POSITION)));
        this.setSelection(cursor.getString(cursor.getColumnIndex(COL_SELECTION)));
        this.setStyle(cursor.getString(cursor.getColumnIndex(COL_STYLE)));
    }

    public int getChapter() {
        return this.chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getSpine() {
        return this.spine;
    }

    public void setSpine(int spine) {
        this.spine = spine;
    }

    public int getSection() {
        return this.section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public float getPosition() {
        return this.position;
    }

    public void setPosition(float position) {
        this.position = position;
    }

    public String getSelection() {
        return this.selection;
    }

    public void setSelection(String selection) {
        this.selection = selection;
    }

    public String getStyle() {
        return this.style;
    }

    public void setStyle(String style) {
        this.style = style;
    }
}
