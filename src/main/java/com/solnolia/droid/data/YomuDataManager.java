package com.solnolia.droid.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;
import com.solnolia.droid.cover.Book;
import com.solnolia.droid.cover.CoverCache;
import com.solnolia.droid.preferences.DocumentPreferences;
import com.solnolia.droid.preferences.LibraryPreferences;
import com.solnolia.droid.util.FileUtils;
import com.solnolia.droid.util.ImageUtils;
import com.solnolia.droid.util.Logger.AppLog;
import com.solnolia.droid.util.Logger.Analytics;
import com.solnolia.droid.data.model.Model;
import com.solnolia.droid.data.model.YomuAnnotation;
import com.solnolia.droid.data.model.YomuAnnotationCoord;
import com.solnolia.droid.data.model.YomuAnnotationState;
import com.solnolia.droid.data.model.YomuDocument;
import com.solnolia.droid.data.model.YomuDocumentCover;
import com.solnolia.droid.data.model.YomuDocumentData;
import com.solnolia.droid.data.model.YomuDocumentMeta;
import com.solnolia.droid.data.model.YomuFolder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Document and library data manager for database access and document files.
 */
public final class YomuDataManager {
	public DatabaseHelper databaseHelper;

	public YomuDataManager(Context context) {
		this.databaseHelper = new DatabaseHelper(context);
	}

	/**
	 * Imports a new document.
	 * @param file document file
	 */
	public final YomuDocument importDocument(File file) throws DataException {
		YomuDocument document;
		try {
			document = new YomuDocument();
			document.getDocumentData()
					.setFile(FileUtils.readBytes(file));
			Book book = new Book(document, true);
			// set document properties
			document.setType(YomuApp.getStringById(R.string.type_epub));
			LibraryPreferences libraryPreferences = new LibraryPreferences();
			YomuFolder rootFolder = loadFolder(libraryPreferences.getRootFolder());
			document.relationFolderId(rootFolder.dbID());
			document.setTitle(book.title);
			document.setAuthor(book.creator);
			document.setAuthorFA(book.creatorFileAs);
			document.setDate(book.date);
			document.setPublisher(book.publisher);
			document.setSource(book.source);
			document.setDescription(book.description);
			YomuDocumentMeta documentMeta = document.getDocumentMeta();
			documentMeta.setIdentifier(book.identifier);
			documentMeta.setLanguage(book.language);
			documentMeta.setRights(book.rights);
			// load cover image
			String documentPath = document.getIdent();
			File bookPath = Book.getEpubDir();
			// The cover file is looked up in a directory named by the document ident under the
			// book base directory, with the name book.cover.
			File cover = new File(new File(bookPath, documentPath), book.cover);
			if (cover.exists() && cover.isFile()) {
				YomuDocumentCover documentCover = document.getDocumentCover();
				// If the cover cannot be converted, only the error is logged and the document is
				// still saved with no image.
				try {
					documentCover.setImage(ImageUtils.toPngBytes(cover));
				} catch (Exception e) {
					AppLog.logError("YomuDataManager", "managerDocumentImport", e);
				}
			}
			// save document to database
			saveDocument(document);
			// track import event
			Analytics.trackEvent("EBook", String.format(Locale.US, "%s (%s)", document.getTitle(), document.getAuthor()));
		} catch (Exception e) {
			AppLog.logError("YomuDataManager", "managerDocumentImport", e);
			// The caller gets only the file name; the underlying exception is in the log.
			throw new DataException("Could not import file <" + file.getName() + ">.");
		}
		return document;
	}

	/**
	 * Deletes an existing document from the database and file system.
	 * @param document document to delete
	 */
	public final boolean deleteDocument(YomuDocument document) throws DataException {
		try {
			// delete document from disk
			String key = document.getIdent();
			// A failure to delete the files is logged and ignored, so the cover cache, preferences
			// and database rows are still removed.
			try {
				File docDir = new File(Book.getEpubDir(), key);
				if (docDir.exists()) {
					FileUtils.deleteFile(docDir);
				}
			} catch (Exception e) {
				AppLog.logError("EPub", "clear " + key, e);
			}
			// delete cover from cache
			CoverCache.clearCover(document.getIdent());
			// delete document preferences
			final DocumentPreferences documentPreferences = new DocumentPreferences(document.getIdent());
			documentPreferences.clear();
			// delete database entries
			return deleteDocumentRows(document);
		} catch (Exception e) {
			AppLog.logError("YomuDataManager", "managerDocumentDelete", e);
			// The message carries the title and database id of the document that could not be
			// deleted.
			throw new DataException("Could not delete document <" + document.getTitle() + "> (" + document.dbID() + ").");
		}
	}

	/**
	 * Inserts and updates document and all related data using a transaction.
	 * @param document document
	 */
	public final long saveDocument(YomuDocument document) throws DataException {
		try {
			// begin database transaction
			SQLiteDatabase database = databaseHelper.getWritableDatabase();
			database.beginTransaction();
			// get values
			boolean hasCover = true;
			// save data to database
			// note: relation data should not be overwritten after insert
			if (document.relationDataId() < 0) {
				YomuDocumentData documentData = document.getDocumentData();
				document.relationDataId(databaseHelper.saveModel(documentData));
			}
			long relationCoverId = document.relationCoverId();
			YomuDocumentCover documentCover = document.getDocumentCover();
			if (documentCover.getImage() == null) {
				hasCover = false;
			}
			// A cover row is inserted once even when there is no image, so every saved document
			// points at a cover row. Later it is rewritten only when an image is present; a null
			// image never replaces a stored one.
			if (relationCoverId < 0 || hasCover) {
				document.relationCoverId(databaseHelper.saveModel(documentCover));
				if (hasCover) {
					// The cached cover for this ident is dropped so the new image is read on the
					// next request.
					CoverCache.clearCover(document.getIdent());
				}
			}
			YomuDocumentMeta documentMeta = document.getDocumentMeta();
			document.relationMetaId(databaseHelper.saveModel(documentMeta));
			// Annotations are saved with useTransaction false so they join the transaction begun
			// above; state and coord rows are written in the same commit or rollback as the
			// document.
			for (YomuAnnotation annotation : document.getAnnotations()) {
				saveAnnotation(annotation, false);
			}
			// The document row is written last because it stores data_id, cover_id and meta_id, so
			// the three related rows must be saved first for their ids to be in place.
			long documentId = databaseHelper.saveModel(document);
			// finish database transaction
			databaseHelper.finishTransaction(true);
			return documentId;
		} catch (Exception e) {
			// abort database transaction
			databaseHelper.finishTransaction(false);
			AppLog.logError("YomuDataManager", "yomuDocumentSave", e);
			throw new DataException(e.getMessage());
		}
	}

	/**
	 * Loads document and all related data from the database.
	 * @param key document database id
	 * @return YomuDocument
	 */
	public final YomuDocument loadDocument(long key) throws DataException {
		YomuDocument document = new YomuDocument(key);
		databaseHelper.loadModelById(document);
		// load document data
		document.setDocumentData(new YomuDocumentData(document.relationDataId()));
		// load document cover
		document.setDocumentCover(new YomuDocumentCover(document.relationCoverId()));
		// load document meta
		YomuDocumentMeta documentMeta = new YomuDocumentMeta(document.relationMetaId());
		databaseHelper.loadModelById(documentMeta);
		document.setDocumentMeta(documentMeta);
		// load annotations
		document.setAnnotations(loadAnnotations(document.dbID()));
		return document;
	}

	/**
	 * Deletes a document and all related data using a transaction.
	 * @param document YomuDocument
	 */
	private boolean deleteDocumentRows(YomuDocument document) throws DataException {
		try {
			// begin database transaction
			SQLiteDatabase database = databaseHelper.getWritableDatabase();
			database.beginTransaction();
			// delete related data
			YomuDocumentData documentData = document.getDocumentData();
			int deletedData = databaseHelper.deleteModel(documentData);
			// delete related cover
			YomuDocumentCover documentCover = document.getDocumentCover();
			int deletedCover = databaseHelper.deleteModel(documentCover);
			// delete related meta
			YomuDocumentMeta documentMeta = document.getDocumentMeta();
			int deletedMeta = databaseHelper.deleteModel(documentMeta);
			// delete related annotations
			for (YomuAnnotation annotation : document.getAnnotations()) {
				// delete related state
				YomuAnnotationState annotationState = annotation.getAnnotationState();
				databaseHelper.deleteModel(annotationState);
				// delete related coord
				YomuAnnotationCoord annotationCoord = annotation.getAnnotationCoord();
				databaseHelper.deleteModel(annotationCoord);
				// delete annotation
				databaseHelper.deleteModel(annotation);
			}
			// delete document
			int deletedDoc = databaseHelper.deleteModel(document);
			// finish database transaction
			databaseHelper.finishTransaction(true);
			// The transaction is committed whatever the counts; success is false if the data,
			// cover, meta or document row deleted nothing. Annotation deletes do not affect the
			// result.
			boolean success = true;
			// update success
			if (deletedData <= 0) {
				success = false;
			}
			if (deletedCover <= 0) {
				success = false;
			}
			if (deletedMeta <= 0) {
				success = false;
			}
			if (deletedDoc <= 0) {
				success = false;
			}
			return success;
		} catch (Exception e) {
			// abort database transaction
			databaseHelper.finishTransaction(false);
			AppLog.logError("YomuDataManager", "yomuDocumentSave", e);
			throw new DataException(e.getMessage());
		}
	}

	/**
	 * Loads documents and all related data from the database.
	 * @param models document models
	 * @return List<YomuDocument>
	 */
	public final List<YomuDocument> loadDocuments(List<Model> models) throws DataException {
		List<YomuDocument> documents = new ArrayList<YomuDocument>();
		for (Model model : models) {
			// Every model in the list must be a YomuDocument, or this cast throws.
			YomuDocument document = (YomuDocument) model;
			// load document data
			document.setDocumentData(new YomuDocumentData(document.relationDataId()));
			// load document cover
			document.setDocumentCover(new YomuDocumentCover(document.relationCoverId()));
			// load document meta
			YomuDocumentMeta documentMeta = new YomuDocumentMeta(document.relationMetaId());
			databaseHelper.loadModelById(documentMeta);
			document.setDocumentMeta(documentMeta);
			// load annotations
			document.setAnnotations(loadAnnotations(document.dbID()));
			documents.add(document);
		}
		return documents;
	}

	/**
	 * Loads annotations and related data for a document.
	 * @param key document database id
	 * @return List<YomuAnnotation>
	 */
	public final List<YomuAnnotation> loadAnnotations(long key) throws DataException {
		List<Model> models = databaseHelper.queryModels(YomuAnnotation.class, "document_id", String.valueOf(key));
		List<YomuAnnotation> annotations = new ArrayList<YomuAnnotation>();
		for (Model model : models) {
			YomuAnnotation annotation = (YomuAnnotation) model;
			// load annotation state
			annotation.setAnnotationState(loadAnnotationState(annotation.relationStateId()));
			// load annotation coord
			annotation.setAnnotationCoord(loadAnnotationCoord(annotation.relationCoordId()));
			annotations.add(annotation);
		}
		return annotations;
	}

	/**
	 * Inserts and updates annotation and all related data using a transaction.
	 * @param annotation YomuAnnotation
	 */
	public final long saveAnnotation(YomuAnnotation annotation, boolean useTransaction) throws DataException {
		try {
			// begin database transaction
			SQLiteDatabase database = null;
			// When useTransaction is false the caller must already hold a transaction, as
			// saveDocument does.
			if (useTransaction) {
				database = databaseHelper.getWritableDatabase();
				database.beginTransaction();
			}
			// save data to database
			YomuAnnotationState annotationState = annotation.getAnnotationState();
			// State and coord are saved first so their row ids are stored in the annotation row.
			annotation.relationStateId(databaseHelper.saveModel(annotationState));
			YomuAnnotationCoord annotationCoord = annotation.getAnnotationCoord();
			annotation.relationCoordId(databaseHelper.saveModel(annotationCoord));
			long annotationId = databaseHelper.saveModel(annotation);
			// finish database transaction
			if (useTransaction) {
				databaseHelper.finishTransaction(true);
			}
			return annotationId;
		} catch (Exception e) {
			// abort database transaction
			if (useTransaction) {
				databaseHelper.finishTransaction(false);
			}
			AppLog.logError("YomuDataManager", "yomuAnnotationSave", e);
			throw new DataException(e.getMessage());
		}
	}

	/**
	 * Loads an yomu annotation state from the database.
	 * @param key row id
	 * @return YomuAnnotationState
	 */
	public final YomuAnnotationState loadAnnotationState(long key) throws DataException {
		YomuAnnotationState model = new YomuAnnotationState(key);
		databaseHelper.loadModelById(model);
		return model;
	}

	/**
	 * Loads an yomu annotation coord from the database.
	 * @param key row id
	 * @return YomuAnnotationCoord
	 */
	public final YomuAnnotationCoord loadAnnotationCoord(long key) throws DataException {
		YomuAnnotationCoord model = new YomuAnnotationCoord(key);
		databaseHelper.loadModelById(model);
		return model;
	}

	/**
	 * Deletes annotation and all related data using a transaction.
	 * @param annotation YomuAnnotation
	 */
	public final boolean deleteAnnotation(YomuAnnotation annotation) throws DataException {
		try {
			// begin database transaction
			SQLiteDatabase database = databaseHelper.getWritableDatabase();
			database.beginTransaction();
			// delete related data
			YomuAnnotationState annotationState = annotation.getAnnotationState();
			int deletedState = databaseHelper.deleteModel(annotationState);
			YomuAnnotationCoord annotationCoord = annotation.getAnnotationCoord();
			int deletedCoord = databaseHelper.deleteModel(annotationCoord);
			// delete model
			int deleted = databaseHelper.deleteModel(annotation);
			// finish database transaction
			databaseHelper.finishTransaction(true);
			// True only if state, coord and annotation each deleted at least one row.
			boolean success = true;
			if (deletedState <= 0) {
				success = false;
			}
			if (deletedCoord <= 0) {
				success = false;
			}
			if (deleted <= 0) {
				success = false;
			}
			return success;
		} catch (Exception e) {
			// abort database transaction
			databaseHelper.finishTransaction(false);
			AppLog.logError("YomuDataManager", "yomuAnnotationDelete", e);
			throw new DataException(e.getMessage());
		}
	}

	/**
	 * Loads an yomu folder from the database.
	 * @param key folder ident
	 * @return YomuFolder
	 */
	public final YomuFolder loadFolder(String key) throws DataException {
		YomuFolder folder;
		// Root and archive are built from the folder enum and never read from the database; any
		// other key is looked up by its ident column.
		if (key.equals(YomuFolder.Folder.ROOT.ident())) {
			folder = new YomuFolder(YomuFolder.Folder.ROOT);
		} else if (key.equals(YomuFolder.Folder.ARCHIVE.ident())) {
			folder = new YomuFolder(YomuFolder.Folder.ARCHIVE);
		} else {
			folder = new YomuFolder();
			databaseHelper.loadModelWhere(folder, "ident", key);
		}
		return folder;
	}

	/**
	 * Loads a list of all yomu folders from the database.
	 * @return List<YomuFolder>
	 */
	public final List<YomuFolder> loadFolders(boolean withCount) throws DataException {
		List<Model> models = databaseHelper.queryModels(YomuFolder.class, null, null);
		List<YomuFolder> folders = new ArrayList<YomuFolder>();
		// add root folder
		YomuFolder rootFolder = new YomuFolder(YomuFolder.Folder.ROOT);
		// Root is added first and archive last, but the sort below sets the final order.
		folders.add(rootFolder);
		// add others
		for (Model model : models) {
			YomuFolder folder = (YomuFolder) model;
			folders.add(folder);
		}
		// add archive folder
		YomuFolder archiveFolder = new YomuFolder(YomuFolder.Folder.ARCHIVE);
		folders.add(archiveFolder);
		// add document count
		if (withCount) {
			// This document instance serves only to locate the document table for counting.
			YomuDocument document = new YomuDocument();
			for (YomuFolder folder : folders) {
				// Each folder's count is the number of documents whose folder_id matches that
				// folder's id.
				int documentCount = databaseHelper.countModels(document, "folder_id", String.valueOf(folder.dbID()));
				folder.setDocumentCount(documentCount);
			}
		}
		// sort
		Collections.sort(folders, new YomuFolder.SortComparator());
		return folders;
	}

	/**
	 * Data access exception.
	 */
	public static final class DataException extends Exception {
		public DataException() {
		}

		public DataException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Database helper.
	 */
	public static final class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// Database file "yomu" at schema version 1; onCreate builds the tables the first time
			// it is opened.
			super(context, Model.DB_NAME, null, Model.DB_VERSION);
		}

		/**
		 * Creates database.
		 */
		@Override
		public final void onCreate(SQLiteDatabase database) {
			createTables(database);
		}

		/**
		 * Database upgrade; no migration is performed.
		 */
		@Override
		public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		}

		/**
		 * Creates database tables.
		 */
		public static void createTables(SQLiteDatabase database) {
			String sql;
			// Relation columns such as data_id, cover_id, meta_id and folder_id are plain integers
			// with no foreign keys, so related rows must be deleted explicitly as
			// deleteDocumentRows does.
			sql = "CREATE TABLE Document(id INTEGER PRIMARY KEY,ident TEXT,title TEXT,author TEXT,author_fa TEXT,date TEXT,publisher TEXT,source TEXT,description TEXT,type TEXT,imported INTEGER,sort INTEGER,data_id INTEGER,cover_id INTEGER,meta_id INTEGER,folder_id INTEGER)";
			database.execSQL(sql);
			sql = "CREATE TABLE DocumentData(id INTEGER PRIMARY KEY,file BLOB)";
			database.execSQL(sql);
			sql = "CREATE TABLE DocumentCover(id INTEGER PRIMARY KEY,image BLOB)";
			database.execSQL(sql);
			sql = "CREATE TABLE DocumentMeta(id INTEGER PRIMARY KEY,identifier TEXT,language TEXT,rights TEXT)";
			database.execSQL(sql);
			sql = "CREATE TABLE Annotation(id INTEGER PRIMARY KEY,ident TEXT,text TEXT,annotation TEXT,type TEXT,created INTEGER,modified INTEGER,document_id INTEGER,state_id INTEGER,coord_id INTEGER)";
			database.execSQL(sql);
			sql = "CREATE TABLE AnnotationState(id INTEGER PRIMARY KEY,chapter INTEGER,spine INTEGER,section INTEGER,position REAL,selection TEXT,style TEXT)";
			database.execSQL(sql);
			sql = "CREATE TABLE AnnotationCoord(id INTEGER PRIMARY KEY,latitude REAL,longitude REAL,accuracy REAL)";
			database.execSQL(sql);
			sql = "CREATE TABLE Folder(id INTEGER PRIMARY KEY,ident TEXT,name TEXT,sort INTEGER)";
			database.execSQL(sql);
		}

		/**
		 * Removes database tables.
		 */
		public static void dropTables(SQLiteDatabase database) {
			String sql;
			// IF EXISTS lets this run even when some tables are absent.
			sql = "DROP TABLE IF EXISTS Document";
			database.execSQL(sql);
			sql = "DROP TABLE IF EXISTS DocumentData";
			database.execSQL(sql);
			sql = "DROP TABLE IF EXISTS DocumentCover";
			database.execSQL(sql);
			sql = "DROP TABLE IF EXISTS DocumentMeta";
			database.execSQL(sql);
			sql = "DROP TABLE IF EXISTS Annotation";
			database.execSQL(sql);
			sql = "DROP TABLE IF EXISTS AnnotationState";
			database.execSQL(sql);
			sql = "DROP TABLE IF EXISTS AnnotationCoord";
			database.execSQL(sql);
			sql = "DROP TABLE IF EXISTS Folder";
			database.execSQL(sql);
		}

		/**
		 * Ends database transaction.
		 * @param commit true: success; false: failure
		 */
		public final void finishTransaction(boolean commit) {
			// SQLiteOpenHelper hands back the same open database each time, so this ends the
			// transaction the caller began. Each beginTransaction needs exactly one
			// finishTransaction call; without setTransactionSuccessful the changes are rolled
			// back.
			SQLiteDatabase database = getWritableDatabase();
			if (commit) {
				database.setTransactionSuccessful();
			}
			database.endTransaction();
		}

		/**
		 * Inserts or updates model using current transaction.
		 * @param model model
		 */
		public final long saveModel(Model model) throws DataException {
			long dbID;
			// An id of zero or below means the model has no row yet, so it is inserted; any
			// positive id is updated in place.
			if (model.dbID() <= 0) {
				dbID = insertModel(model);
			} else {
				dbID = updateModel(model);
			}
			return dbID;
		}

		/**
		 * Update model using current transaction.
		 * @param model Model
		 */
		private long updateModel(Model model) throws DataException {
			Class<?> modelClass = model.getClass();
			try {
				if (model.dbID() > 0) {
					SQLiteDatabase database = getWritableDatabase();
					// update table
					Field tblField = modelClass.getField("TBL");
					String tbl = (String) tblField.get(null);
					String[] whereArgs = {String.valueOf(model.dbID())};
					int rows = database.update(tbl, model.modelValues(), "id = ?", whereArgs);
					// Zero updated rows means no row has this id; the exception is caught below
					// and rethrown with the general update message.
					if (rows <= 0) {
						throw new DataException("Model rows not updated.");
					}
				} else {
					throw new DataException("Unsaved model can not be updated.");
				}
			} catch (Exception e) {
				AppLog.logError("YomuDatabase", "update", e);
				throw new DataException("Error updating model.");
			}
			return model.dbID();
		}

		/**
		 * Inserts model using current transaction.
		 * @param model Model
		 */
		private long insertModel(Model model) throws DataException {
			long dbID;
			Class<?> modelClass = model.getClass();
			try {
				SQLiteDatabase database = getWritableDatabase();
				// insert table
				Field tblField = modelClass.getField("TBL");
				String tbl = (String) tblField.get(null);
				dbID = database.insertOrThrow(tbl, null, model.modelValues());
				// The new row id is written back to the model, so the next saveModel on the same
				// object updates instead of inserting again.
				model.dbID(dbID);
			} catch (Exception e) {
				AppLog.logError("YomuDatabase", "insert", e);
				throw new DataException("Error inserting model.");
			}
			return dbID;
		}

		/**
		 * Loads model by database id.
		 * @param model Model
		 */
		public final Model loadModelById(Model model) throws DataException {
			return loadModelWhere(model, "id", String.valueOf(model.dbID()));
		}

		/**
		 * Loads the model by conditional where statement.
		 * @param model Model
		 * @param selection where statement
		 * @param selectionArgs selection arguments
		 */
		public final Model loadModelWhere(Model model, String selection, String selectionArgs) throws DataException {
			Class<?> modelClass = model.getClass();
			try {
				SQLiteDatabase database = getReadableDatabase();
				// get table
				Field tblField = modelClass.getField("TBL");
				String tbl = (String) tblField.get(null);
				// query table
				String whereClause = selection + " = ?";
				String[] whereArgs;
				if (selectionArgs != null) {
					whereArgs = new String[] {selectionArgs};
				} else {
					whereArgs = null;
				}
				Cursor cursor = database.query(tbl, null, whereClause, whereArgs, null, null, null);
				if (cursor != null) {
					// The model is filled from the first matching row only.
					cursor.moveToFirst();
					model.modelValues(cursor);
					cursor.close();
				}
			} catch (Exception e) {
				AppLog.logError("YomuDatabase", "load", e);
				throw new DataException("Error loading model.");
			}
			return model;
		}

		/**
		 * Loads the models by conditional where statement.
		 * @param modelClass Class of the models
		 * @param selection where statement
		 * @param selectionArgs selection arguments
		 */
		public final List<Model> queryModels(Class<?> modelClass, String selection, String selectionArgs) throws DataException {
			List<Model> models = new ArrayList<Model>();
			try {
				SQLiteDatabase database = getReadableDatabase();
				// get table
				Field tblField = modelClass.getField("TBL");
				String tbl = (String) tblField.get(null);
				// query table
				String whereClause;
				// A null selection drops the where clause, so the whole table is returned.
				if (selection != null) {
					whereClause = selection + " = ?";
				} else {
					whereClause = null;
				}
				String[] whereArgs;
				if (selectionArgs != null) {
					whereArgs = new String[] {selectionArgs};
				} else {
					whereArgs = null;
				}
				Cursor cursor = database.query(tbl, null, whereClause, whereArgs, null, null, null);
				if (cursor != null) {
					// The model class needs a public constructor taking a long. Each row gets a
					// new instance built with id 0 and then filled from the current cursor row.
					Constructor<?> modelConstructor = modelClass.getConstructor(long.class);
					// With no matching rows the loop is skipped and an empty list is returned.
					if (cursor.moveToFirst()) {
						do {
							Model model = (Model) modelConstructor.newInstance(0);
							model.modelValues(cursor);
							models.add(model);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			} catch (Exception e) {
				AppLog.logError("YomuDatabase", "load", e);
				throw new DataException("Error loading models.");
			}
			return models;
		}

		/**
		 * Deletes model from the database.
		 * @param model model to delete
		 */
		public final int deleteModel(Model model) throws DataException {
			return deleteModelWhere(model, "id", String.valueOf(model.dbID()));
		}

		/**
		 * Deletes models from the database.
		 * @param model model to delete
		 * @param selection where statement
		 * @param selectionArgs selection arguments
		 */
		private int deleteModelWhere(Model model, String selection, String selectionArgs) throws DataException {
			int deleted;
			Class<?> modelClass = model.getClass();
			try {
				SQLiteDatabase database = getWritableDatabase();
				// get table
				Field tblField = modelClass.getField("TBL");
				String tbl = (String) tblField.get(null);
				// delete from table
				String whereClause = selection + " = ?";
				String[] whereArgs;
				if (selectionArgs != null) {
					whereArgs = new String[] {selectionArgs};
				} else {
					whereArgs = null;
				}
				deleted = database.delete(tbl, whereClause, whereArgs);
			} catch (Exception e) {
				AppLog.logError("YomuDatabase", "delete", e);
				throw new DataException("Error deleting model.");
			}
			return deleted;
		}

		/**
		 * Counts models from the database.
		 * @param model model to count
		 * @param selection where statement
		 * @param selectionArgs selection arguments
		 */
		public final int countModels(Model model, String selection, String selectionArgs) throws DataException {
			int count;
			Class<?> modelClass = model.getClass();
			try {
				SQLiteDatabase database = getReadableDatabase();
				// get table
				Field tblField = modelClass.getField("TBL");
				String tbl = (String) tblField.get(null);
				// query table
				String whereClause;
				if (selection != null) {
					whereClause = selection + " = ?";
				} else {
					whereClause = null;
				}
				String[] whereArgs;
				if (selectionArgs != null) {
					whereArgs = new String[] {selectionArgs};
				} else {
					whereArgs = null;
				}
				Cursor cursor = database.query(tbl, null, whereClause, whereArgs, null, null, null);
				if (cursor != null) {
					// The count is the number of rows the full query returns; -1 is returned when
					// no cursor comes back.
					count = cursor.getCount();
					cursor.close();
				} else {
					count = -1;
				}
			} catch (Exception e) {
				AppLog.logError("YomuDatabase", "delete", e);
				throw new DataException("Error querying database.");
			}
			return count;
		}
	}
}
