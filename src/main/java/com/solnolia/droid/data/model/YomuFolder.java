/*
 * Represents a row of the Folder table and converts it to and from ContentValues and a Cursor. New
 * folders get a fresh uuid() as ident and sort 0. The nested Folder enum fixes the ident, title,
 * sort and database id of two built-in folders, ROOT and ARCHIVE, which the Folder constructor
 * turns into models. SortComparator orders folders by sort.
 */
package com.solnolia.droid.data.model;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;

import com.solnolia.droid.R;
import com.solnolia.droid.YomuApp;

import java.util.Comparator;

public class YomuFolder extends Model {
  private static final long serialVersionUID = -5673069704335326255L;
  
  private static final String COL_NAME = "name";
  
  public static final String TBL = "Folder";
  public static final String SQL_CREATE_TABLE ="CREATE TABLE "+TBL+"("+
      "id INTEGER PRIMARY KEY,"+
      "ident TEXT,"+
      COL_NAME+" TEXT,"+
      "sort INTEGER)";
  
  private String ident;
  private String name;
  private long sort;
  
  /**
   * Held only in memory: neither modelValues method reads or writes it, so it stays 0 until
   * setDocumentCount is called.
   */
  private long document_count;
  
  public static enum Folder {
    ROOT,
    ARCHIVE; 
  
    public final int sort(){
      switch(this){
        // This large value puts the archive after folders with smaller sort values, such as root
        // at 0, under SortComparator.
        case ARCHIVE: return 999999999;
        default:      return 0;
      }
    }
    
    public final String ident(){
      switch(this){
        case ARCHIVE: return "archive";
        default:      return "root";
      }
    }
    
    /**
     * Reads localised strings through YomuApp.getAppContext(), so it depends on that returning a
     * usable context.
     */
    public final String title(){
      Resources res = YomuApp.getAppContext().getResources();
      switch(this){
        case ARCHIVE: return res.getString(R.string.folder_archive);
        default:      return res.getString(R.string.folder_root);
      }
    }
    
    public final long dbid(){
      switch(this){
        case ARCHIVE: return 999999999;
        default:      return 0;
      }
    }
  }
  
  public YomuFolder(){
    super();
    this.ident = super.uuid();
    this.name  = "";
    this.sort  = 0;
  }
  
  public YomuFolder(long id){
    super(id);
  }
  
  /**
   * Uses the enum's dbid as the row id, so ROOT maps to id 0 and ARCHIVE to 999999999.
   */
  public YomuFolder(Folder folder){
    super(folder.dbid());
    this.name = folder.title();
    this.sort = folder.sort();
    this.ident = folder.ident();
  }
  
  @Override
  public ContentValues modelValues(){
    ContentValues cv = new ContentValues();
    cv.put("ident", this.getIdent());
    cv.put(COL_NAME, this.getName());
    cv.put("sort", this.getSort());
    return cv;
  }
  
  @Override
  public void modelValues(Cursor c){
    super.modelValues(c);
    this.setIdent(c.getString(c.getColumnIndex("ident")));
    this.setName(c.getString(c.getColumnIndex(COL_NAME)));
    this.setSort(c.getLong(c.getColumnIndex("sort")));
  }

  public String getIdent() {
    return ident;
  }

  public void setIdent(String ident) {
    this.ident = ident;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getSort() {
    return sort;
  }

  public void setSort(long sort) {
    this.sort = sort;
  }

  public long getDocumentCount() {
    return document_count;
  }

  public void setDocumentCount(long document_count) {
    this.document_count = document_count;
  }
  
  static public class SortComparator implements Comparator<YomuFolder>{
    @Override
    public int compare(YomuFolder f1, YomuFolder f2){
      // Negative when f1 sorts first; for example, root (0) against archive (999999999) gives
      // -999999999, so root comes before archive.
      return (int)(f1.getSort() - f2.getSort());
    }
  }
}
