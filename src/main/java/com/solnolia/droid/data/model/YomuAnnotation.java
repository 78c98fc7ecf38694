/*
 * Maps one annotation to a row of the Annotation table, with id columns linking it to a document,
 * an AnnotationState row and an AnnotationCoord row. The nested state and coord objects are kept
 * in fields separate from their relation ids, so replacing an object through its setter does not
 * change the stored id. Reading from a cursor fills only the ids. modelValues writes every scalar
 * field and the three ids, and modelValues(cursor) restores the same column set.
 */
package com.solnolia.droid.data.model;

import android.content.ContentValues;
import android.database.Cursor;

public class YomuAnnotation extends Model {
    private static final long serialVersionUID = 2626798065921577298L;

    public static final String TBL = "Annotation";

    private static final String COL_TEXT = "text";
    private static final String COL_ANNOTATION = "annotation";
    private static final String COL_TYPE = "type";
    private static final String COL_CREATED = "created";
    private static final String COL_MODIFIED = "modified";

    public static final String REL_DOCUMENT_ID = "document_id";
    public static final String REL_STATE_ID = "state_id";
    public static final String REL_COORD_ID = "coord_id";

    /**
     * The relation columns are plain INTEGERs with no foreign key, so the schema does not check
     * that the linked rows exist.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TBL + "("
            + Model.KEY_ID + " INTEGER PRIMARY KEY,"
            + COL_IDENT + " TEXT,"
            + COL_TEXT + " TEXT,"
            + COL_ANNOTATION + " TEXT,"
            + COL_TYPE + " TEXT,"
            + COL_CREATED + " INTEGER,"
            + COL_MODIFIED + " INTEGER,"
            + REL_DOCUMENT_ID + " INTEGER,"
            + REL_STATE_ID + " INTEGER,"
            + REL_COORD_ID + " INTEGER)";

    private String ident;
    private String text;
    private String annotation;
    private String type;
    private long created, modified;
    private long document_id;
    private YomuAnnotationState annotation_state;
    private long annotation_state_id;
    private YomuAnnotationCoord annotation_coord;
    private long annotation_coord_id;

    public YomuAnnotation() {
        super();

        // Each new annotation gets a random UUID string, and YomuDocument matches annotations by
        // this value, ignoring case.
        this.ident = super.uuid();
        this.text = "";
        this.annotation = "";
        this.type = "";
        this.created = super.stamp();
        // Both times come from a single stamp call, so a new annotation starts with modified equal
        // to created.
        this.modified = this.created;
        // Stays 0 until YomuDocument.annotationAdd copies the owning document's row id in.
        this.document_id = 0;
        this.annotation_state = new YomuAnnotationState();
        // The fresh state still has dbID -1, so this relation id is -1 until relationStateId sets
        // it.
        this.annotation_state_id = this.annotation_state.dbID();
        this.annotation_coord = new YomuAnnotationCoord();
        // As with the state id, this starts at -1 until relationCoordId sets it.
        this.annotation_coord_id = this.annotation_coord.dbID();
    }

    /**
     * Only the row id is set; the strings and nested objects stay null until modelValues(cursor)
     * or the setters fill them.
     */
    public YomuAnnotation(long id) {
        super(id);
    }

	@Override
    public ContentValues modelValues() {
		ContentValues values = new ContentValues();

        values.put(COL_IDENT, this.getIdent());
        values.put(COL_TEXT, this.getText());
        values.put(COL_ANNOTATION, this.getAnnotation());
        values.put(COL_TYPE, this.getType());
        values.put(COL_CREATED, this.getCreated());
        values.put(COL_MODIFIED, this.getModified());
        // Only the ids of the linked rows are written; the nested state and coord objects are not
        // part of this row.
        values.put(REL_DOCUMENT_ID, this.relationDocumentId());
        values.put(REL_STATE_ID, this.relationStateId());
        values.put(REL_COORD_ID, this.relationCoordId());

        return values;
	}

    @Override
    public void modelValues(final Cursor cursor) {
        // Sets dbID from KEY_ID first; the cursor must already be on a row that has every column
        // named below.
        super.modelValues(cursor);

        this.setIdent(cursor.getString(cursor.getColumnIndex(COL_IDENT)));
        this.setText(cursor.getString(cursor.getColumnIndex(COL_TEXT)));
        this.setAnnotation(cursor.getString(cursor.getColumnIndex(COL_ANNOTATION)));
        this.setType(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
        this.setCreated(cursor.getLong(cursor.getColumnIndex(COL_CREATED)));
        this.setModified(cursor.getLong(cursor.getColumnIndex(COL_MODIFIED)));
        this.relationDocumentId(cursor.getLong(cursor.getColumnIndex(REL_DOCUMENT_ID)));
        // Only the ids are restored; getAnnotationState and getAnnotationCoord still return
        // whatever object was held before.
        this.relationStateId(cursor.getLong(cursor.getColumnIndex(REL_STATE_ID)));
        this.relationCoordId(cursor.getLong(cursor.getColumnIndex(REL_COORD_ID)));
    }

    public String getIdent() {
        return this.ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAnnotation() {
        return this.annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getCreated() {
        return this.created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getModified() {
        return this.modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public YomuAnnotationState getAnnotationState() {
        return this.annotation_state;
    }

    public void setAnnotationState(YomuAnnotationState annotation_state) {
        this.annotation_state = annotation_state;
    }

    public YomuAnnotationCoord getAnnotationCoord() {
        return this.annotation_coord;
    }

    public void setAnnotationCoord(YomuAnnotationCoord annotation_coord) {
        this.annotation_coord = annotation_coord;
    }

    public long relationDocumentId() {
        return this.document_id;
    }

    public void relationDocumentId(long id) {
        this.document_id = id;
    }

    public long relationStateId() {
        return this.annotation_state_id;
    }

    public void relationStateId(long id) {
        this.annotation_state_id = id;
    }

    public long relationCoordId() {
        return this.annotation_coord_id;
    }

    public void relationCoordId(long id) {
        this.annotation_coord_id = id;
    }
}
