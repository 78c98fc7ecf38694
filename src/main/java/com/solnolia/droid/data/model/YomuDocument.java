/*
 * Maps a document to a row of the Document table and gathers what belongs to it: file bytes, cover
 * image and meta as separately linked rows, plus an in-memory list of annotations. Each linked
 * object and its relation id are separate fields, and modelValues writes only scalars and ids. The
 * file and cover bytes are fetched on demand through the app's data manager. The annotation
 * helpers look up, filter, sort, add and remove entries in the list, and three public comparators
 * order documents.
 */
package com.solnolia.droid.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.solnolia.droid.YomuApp;
import com.solnolia.droid.data.YomuDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class YomuDocument extends Model {

    private static final long serialVersionUID = -5443219456562580455L;

    public static final String TBL = "Document";

    private static final String COL_TITLE = "title";
    private static final String COL_AUTHOR = "author";
    private static final String COL_AUTHOR_FA = "author_fa";
    private static final String COL_DATE = "date";
    private static final String COL_PUBLISHER = "publisher";
    private static final String COL_SOURCE = "source";
    private static final String COL_DESCRIPTION = "description";
    private static final String COL_TYPE = "type";
    private static final String COL_IMPORTED = "imported";

    public static final String REL_DATA_ID = "data_id";
    public static final String REL_COVER_ID = "cover_id";
    public static final String REL_META_ID = "meta_id";
    public static final String REL_FOLDER_ID = "folder_id";

    /**
     * The sort column name comes from Model; the four relation columns are plain INTEGERs with no
     * foreign key.
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE " + TBL + "("
            + Model.KEY_ID + " INTEGER PRIMARY KEY,"
            + COL_IDENT + " TEXT,"
            + COL_TITLE + " TEXT,"
            + COL_AUTHOR + " TEXT,"
            + COL_AUTHOR_FA + " TEXT,"
            + COL_DATE + " TEXT,"
            + COL_PUBLISHER + " TEXT,"
            + COL_SOURCE + " TEXT,"
            + COL_DESCRIPTION + " TEXT,"
            + COL_TYPE + " TEXT,"
            + COL_IMPORTED + " INTEGER,"
            + COL_SORT + " INTEGER,"
            + REL_DATA_ID + " INTEGER,"
            + REL_COVER_ID + " INTEGER,"
            + REL_META_ID + " INTEGER,"
            + REL_FOLDER_ID + " INTEGER)";

    private String ident;
    private String title, author, author_fa, date, publisher, source, description, type;
    private long imported, sort;
    private YomuDocumentData document_data;
    private long document_data_id;
    private YomuDocumentCover document_cover;
    private long document_cover_id;
    private YomuDocumentMeta document_meta;
    private long document_meta_id;
    private List<YomuAnnotation> document_annotations;
    private long document_folder_id;

    public YomuDocument() {
        super();

        // Each new document gets a random UUID string, which is stored in the ident column.
        this.ident = super.uuid();
        this.title = "";
        this.author = "";
        this.author_fa = "";
        this.date = "";
        this.publisher = "";
        this.source = "";
        this.description = "";
        this.type = "";
        // Import time in milliseconds, which ImportedComparator uses to order documents.
        this.imported = super.stamp();
        this.sort = 0;
        this.document_data = new YomuDocumentData();
        // The new child objects still have dbID -1, so the data, cover and meta relation ids all
        // start at -1, while the folder id starts at 0.
        this.document_data_id = this.document_data.dbID();
        this.document_cover = new YomuDocumentCover();
        this.document_cover_id = this.document_cover.dbID();
        this.document_meta = new YomuDocumentMeta();
        this.document_meta_id = this.document_meta.dbID();
        // Both constructors create this list, so the annotation helpers can iterate it unless
        // setAnnotations has replaced it with null.
        this.document_annotations = new ArrayList<YomuAnnotation>();
        this.document_folder_id = 0;
    }

    /**
     * Sets only the row id and the empty annotation list; the text fields and linked objects stay
     * null until modelValues(cursor) or the setters fill them.
     */
    public YomuDocument(long id) {
        super(id);

        this.document_annotations = new ArrayList<YomuAnnotation>();
    }

	@Override
    public ContentValues modelValues() {
		ContentValues values = new ContentValues();

        // KEY_ID is not put here, so the row id travels only through dbID; the annotations and
        // linked objects are not part of this row either.
        values.put(COL_IDENT, this.getIdent());
        values.put(COL_TITLE, this.getTitle());
        values.put(COL_AUTHOR, this.getAuthor());
        values.put(COL_AUTHOR_FA, this.getAuthorFA());
        values.put(COL_DATE, this.getDate());
        values.put(COL_PUBLISHER, this.getPublisher());
        values.put(COL_SOURCE, this.getSource());
        values.put(COL_DESCRIPTION, this.getDescription());
        values.put(COL_TYPE, this.getType());
        values.put(COL_IMPORTED, this.getImported());
        values.put(COL_SORT, this.getSort());
        values.put(REL_DATA_ID, this.relationDataId());
        values.put(REL_COVER_ID, this.relationCoverId());
        values.put(REL_META_ID, this.relationMetaId());
        values.put(REL_FOLDER_ID, this.relationFolderId());

        return values;
	}

    @Override
    public void modelValues(final Cursor cursor) {
        // Sets dbID first; the cursor must be on a row holding every column read below.
        super.modelValues(cursor);

        this.setIdent(cursor.getString(cursor.getColumnIndex(COL_IDENT)));
        this.setTitle(cursor.getString(cursor.getColumnIndex(COL_TITLE)));
        this.setAuthor(cursor.getString(cursor.getColumnIndex(COL_AUTHOR)));
        this.setAuthorFA(cursor.getString(cursor.getColumnIndex(COL_AUTHOR_FA)));
        this.setDate(cursor.getString(cursor.getColumnIndex(COL_DATE)));
        this.setPublisher(cursor.getString(cursor.getColumnIndex(COL_PUBLISHER)));
        this.setSource(cursor.getString(cursor.getColumnIndex(COL_SOURCE)));
        this.setDescription(cursor.getString(cursor.getColumnIndex(COL_DESCRIPTION)));
        this.setType(cursor.getString(cursor.getColumnIndex(COL_TYPE)));
        this.setImported(cursor.getLong(cursor.getColumnIndex(COL_IMPORTED)));
        this.setSort(cursor.getLong(cursor.getColumnIndex(COL_SORT)));
        this.relationDataId(cursor.getLong(cursor.getColumnIndex(REL_DATA_ID)));
        this.relationCoverId(cursor.getLong(cursor.getColumnIndex(REL_COVER_ID)));
        this.relationMetaId(cursor.getLong(cursor.getColumnIndex(REL_META_ID)));
        this.relationFolderId(cursor.getLong(cursor.getColumnIndex(REL_FOLDER_ID)));
    }

    public String getIdent() {
        return this.ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return this.author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorFA() {
        return this.author_fa;
    }

    public void setAuthorFA(String author_fa) {
        this.author_fa = author_fa;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPublisher() {
        return this.publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getImported() {
        return this.imported;
    }

    public void setImported(long imported) {
        this.imported = imported;
    }

    public long getSort() {
        return this.sort;
    }

    public void setSort(long sort) {
        this.sort = sort;
    }

    public YomuDocumentData getDocumentData() {
        return this.document_data;
    }

    public void setDocumentData(YomuDocumentData document_data) {
        this.document_data = document_data;
    }

    public YomuDocumentCover getDocumentCover() {
        return this.document_cover;
    }

    public void setDocumentCover(YomuDocumentCover document_cover) {
        this.document_cover = document_cover;
    }

    public YomuDocumentMeta getDocumentMeta() {
        return this.document_meta;
    }

    public void setDocumentMeta(YomuDocumentMeta document_meta) {
        this.document_meta = document_meta;
    }

    public long relationDataId() {
        return this.document_data_id;
    }

    public void relationDataId(long id) {
        this.document_data_id = id;
    }

    public long relationCoverId() {
        return this.document_cover_id;
    }

    public void relationCoverId(long id) {
        this.document_cover_id = id;
    }

    public long relationMetaId() {
        return this.document_meta_id;
    }

    public void relationMetaId(long id) {
        this.document_meta_id = id;
    }

    public long relationFolderId() {
        return this.document_folder_id;
    }

    public void relationFolderId(long id) {
        this.document_folder_id = id;
    }

    /**
     * Returns the held list itself, so changes the caller makes also change this document's
     * annotations.
     */
    public List<YomuAnnotation> getAnnotations() {
        return this.document_annotations;
    }

    public List<YomuAnnotation> getAnnotationsSorted() {
        // Sorts the held list in place and returns it, so later getAnnotations calls also see the
        // new order.
        Collections.sort(this.document_annotations, new AnnotationComparator());
        return this.document_annotations;
    }

    /**
     * Builds a new list of the annotations whose state has this spine, in the same order as the
     * held list; the list is empty when none match.
     */
    public List<YomuAnnotation> getAnnotations(int spine) {
        List<YomuAnnotation> result = new ArrayList<YomuAnnotation>();
        for(YomuAnnotation annotation : this.document_annotations) {
            if(annotation.getAnnotationState().getSpine() == spine)
                result.add(annotation);
        }
        return result;
    }

    public YomuAnnotation getAnnotation(String ident) {
        for(YomuAnnotation annotation : this.document_annotations) {
            // Ident matching ignores case and the first match wins; returns null when no
            // annotation matches.
            if(annotation.getIdent().equalsIgnoreCase(ident)) return annotation;
        }
        return null;
    }

    public YomuAnnotation getAnnotation(long db_id) {
        for(YomuAnnotation annotation : this.document_annotations) {
            // Matches on row id. An annotation made by the no-argument constructor still has -1
            // here, so looking up -1 returns the first such annotation.
            if(annotation.dbID() == db_id) return annotation;
        }
        return null;
    }

    public void setAnnotations(List<YomuAnnotation> annotations) {
        this.document_annotations = annotations;
    }

    public void annotationAdd(YomuAnnotation annotation) {
        // Stamps the annotation with this document's row id before adding it; this is -1 if the
        // document came from the no-argument constructor and has no id yet. There is no duplicate
        // check, so adding an ident already in the list gives two entries.
        annotation.relationDocumentId(this.dbID());
        this.document_annotations.add(annotation);
    }

    public void annotationRemove(YomuAnnotation annotation) {
        for(YomuAnnotation existing : this.document_annotations) {
            // Removes the first entry whose ident matches, ignoring case, and returns at once.
            // Continuing the loop after the list changed would make the ArrayList iterator throw
            // ConcurrentModificationException. Nothing happens when no ident matches.
            if(existing.getIdent().equalsIgnoreCase(annotation.getIdent())) {
                this.document_annotations.remove(existing);
                return;
            }
        }
    }

    /**
     * Fetches only when no bytes are held. The replacement object carries the stored data id and
     * is filled by databaseHelper.loadModelById. Its bytes are what gets returned.
     */
    public byte[] loadDocumentFile() throws YomuDataManager.DataException {
        // An empty array is not null, so it is returned as held without a fetch.
        if(this.document_data.getFile() == null) {
            YomuDataManager dm = YomuApp.getDataCache();
            long file_id = this.relationDataId();

            YomuDocumentData file = new YomuDocumentData(file_id);
            dm.databaseHelper.loadModelById(file);
            // The held object is replaced only after the load returns; if loading throws, the
            // previous object stays.
            this.setDocumentData(file);
        }
        return this.document_data.getFile();
    }

    public byte[] loadDocumentCover() throws YomuDataManager.DataException {
        // Follows the same steps as loadDocumentFile. It fetches only when the held cover has no
        // image, builds a cover with the stored cover id and lets the data manager's database
        // helper fill it. It then keeps that cover and returns its image.
        if(this.document_cover.getImage() == null) {
            YomuDataManager dm = YomuApp.getDataCache();
            long cover_id = this.relationCoverId();

            YomuDocumentCover cover = new YomuDocumentCover(cover_id);
            dm.databaseHelper.loadModelById(cover);
            // The new cover is kept only once the load has returned, so a failed load leaves the
            // old cover in place.
            this.setDocumentCover(cover);
        }
        return this.document_cover.getImage();
    }

    public static class TitleComparator implements Comparator<YomuDocument> {
        @Override
        public int compare(YomuDocument document_1, YomuDocument document_2) {
            // Uses plain String.compareTo, so ordering is case-sensitive by UTF-16 code unit and
            // 'Z' sorts before 'a'; AuthorComparator behaves the same on authors.
            return document_1.getTitle().compareTo(document_2.getTitle());
        }
    }

    public static class AuthorComparator implements Comparator<YomuDocument> {
        @Override
        public int compare(YomuDocument document_1, YomuDocument document_2) {
            return document_1.getAuthor().compareTo(document_2.getAuthor());
        }
    }

    public static class ImportedComparator implements Comparator<YomuDocument> {
        @Override
        public int compare(YomuDocument document_1, YomuDocument document_2) {
            // The arguments are swapped so newer imports come first: a document imported at 200
            // sorts before one imported at 100.
            return Long.compare(document_2.getImported(), document_1.getImported());
        }
    }

    private class AnnotationComparator implements Comparator<YomuAnnotation> {
        @Override
        public int compare(YomuAnnotation annotation_1, YomuAnnotation annotation_2) {
            YomuAnnotationState state_1 = annotation_1.getAnnotationState();
            YomuAnnotationState state_2 = annotation_2.getAnnotationState();

            // Each state is folded into one int key: spine*10000 + section*1000 + position*100,
            // truncated. For spine 2, section 3 and position 0.5 the key is 20000 + 3000 + 50 =
            // 23050.
            int value_1 = state_1.getSpine() * 10000 +
                          state_1.getSection() * 1000 +
                          ((int)(state_1.getPosition() * 100.0f));

            int value_2 = state_2.getSpine() * 10000 +
                          state_2.getSection() * 1000 +
                          ((int)(state_2.getPosition() * 100.0f));

            // A negative difference puts annotation_1 first, so annotations run in ascending key
            // order.
            return value_1 - value_2;
        }
    }
}
