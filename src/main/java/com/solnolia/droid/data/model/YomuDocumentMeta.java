/*
 * Maps one row of the DocumentMeta table, holding identifier, language and rights text, to and
 * from Android ContentValues and Cursor. modelValues() packs the three columns for writing, and
 * modelValues(Cursor) first lets the base Model read its own fields, then fills the three strings
 * by column name.
 */
package com.solnolia.droid.data.model;

import android.content.ContentValues;
import android.database.Cursor;

public class YomuDocumentMeta extends Model {
  private static final long serialVersionUID = 7373361329808867524L;
  
  private static final String COL_IDENTIFIER   = "identifier";
  private static final String COL_LANGUAGE     = "language";
  private static final String COL_RIGHTS       = "rights";
  
  public static final String TBL = "DocumentMeta";
  /**
   * The id column is declared here, but modelValues() does not put it, so the values it builds
   * carry only the three text columns.
   */
  public static final String SQL_CREATE_TABLE ="CREATE TABLE "+TBL+"("+
      "id INTEGER PRIMARY KEY,"+
      COL_IDENTIFIER+" TEXT,"+
      COL_LANGUAGE+" TEXT,"+
      COL_RIGHTS+" TEXT)";
  
  private String identifier;
  private String language;
  private String rights;
  
  public YomuDocumentMeta(){
    super();
    this.identifier = "";
    this.language   = "";
    this.rights     = "";
  }
  
  /**
   * Unlike the no-argument constructor, this leaves the three strings null until setters or
   * modelValues(Cursor) fill them.
   */
  public YomuDocumentMeta(long id){
    super(id);
  }
  
  @Override
  public ContentValues modelValues(){
    ContentValues cv = new ContentValues();
    cv.put(COL_IDENTIFIER, this.getIdentifier());
    cv.put(COL_LANGUAGE, this.getLanguage());
    cv.put(COL_RIGHTS, this.getRights());
    return cv;
  }
  
  @Override
  public void modelValues(Cursor c){
    super.modelValues(c);
    this.setIdentifier(c.getString(c.getColumnIndex(COL_IDENTIFIER)));
    this.setLanguage(c.getString(c.getColumnIndex(COL_LANGUAGE)));
    this.setRights(c.getString(c.getColumnIndex(COL_RIGHTS)));
  }
  
  public String getIdentifier() {
    return identifier;
  }
  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }
  public String getLanguage() {
    return language;
  }
  public void setLanguage(String language) {
    this.language = language;
  }
  public String getRights() {
    return rights;
  }
  public void setRights(String rights) {
    this.rights = rights;
  }

}
