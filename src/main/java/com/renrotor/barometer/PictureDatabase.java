package com.renrotor.barometer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Methods related to the SQLite database that stores big picture pictures.
 */
abstract class PictureDatabase {
	
	// Change this to reflect new versions of the database
	public final static int DB_VERSION = 1;
	
	/**
	 * This file lives in the app's external files directory, not the default database directory.
	 */
	public final static String PICTURE_DATABASE = "picture.db";
	
	public final static String PICTURES_TN = "PICTURES";

	/**
	 * get the path for the picture database. If there is no hope to access
	 * external resources, returns null.
	 * @return picture database path.
	 */
	private static File getDatabasePath() {
		File file = null;
		File dir = null;
		if(Compatibility.minAPILevel(Compatibility.FROYO)) {
			// From API 8, getExternalFilesDir(null) is called by reflection; new Object[1] passes
			// that single null argument. Older levels build the same path by hand.
			Compatibility.Method m = Compatibility.getMethod(Context.class.getCanonicalName(), "getExternalFilesDir", new Class[] { String.class });
			// getExternalFilesDir(null)
			dir = (File) m.invoke(BarometerApp.getContext(), new Object[1]);
		}
		else {
			dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + BarometerApp.getContext().getPackageName() + "/files");
		}
		if(dir != null) {
			// The directory must exist before SQLite can create the file. A null directory makes
			// the method return null.
			if(!dir.isDirectory()) dir.mkdirs();
			file = new File(dir, PICTURE_DATABASE);
		}
		
		return file;
	}
	
	/**
	 * Deletes the picture database.
	 */
	static void delete() {
		File db = getDatabasePath();
		if(db != null && db.exists())
			db.delete();
	}
	
	/**
	 * Use this method to determine if the system is able to use the picture 
	 *   database. Can be called an unlimited number of times.
	 * @return true if ok
	 */
	static boolean isDatabaseAccesible() {
		File d = getDatabasePath();
		if(d == null) return false;
		
		boolean res = false;
		
		SQLiteDatabase p = null;
		try {
			// An existing file counts as accessible if it is readable. Otherwise creating it is
			// tried. Any Throwable yields false.
			if(d.exists()) {
				res = d.canRead();
			}
			else {
				p = open();
				if(p != null) res = true;
			}
		} 
		catch (Throwable th){  /*nothing*/ }
		
		if(p != null) p.close();
		
		return res;
	}

	/**
	 * Synchronized so two callers cannot create the file at once. Returns null when there is no
	 * path or SQLite fails.
	 */
	static synchronized SQLiteDatabase open() {
		File d = getDatabasePath();
		SQLiteDatabase p = null;
		
		if(d == null) return p;
		
		try {
			if(d.exists()) {
				p = SQLiteDatabase.openOrCreateDatabase(d, null);
				// Only a stored version lower than DB_VERSION triggers onUpgrade.
				if(DB_VERSION > p.getVersion()) {
					onUpgrade(p, p.getVersion(), DB_VERSION);
					p.setVersion(DB_VERSION);
				}
			}
			else {
				p = SQLiteDatabase.openOrCreateDatabase(d, null);
				p.setVersion(DB_VERSION);
				onCreate(p);
			}

		} catch (SQLiteException e) {
			if(p != null) p.close();
			p = null;
		}
	
		return p;
		
	}
	
	private static void onCreate(SQLiteDatabase p) {
		p.execSQL("CREATE TABLE " + PICTURES_TN + "(_id INTEGER PRIMARY KEY, picture BLOB, big_picture BLOB );");			
	}

	private static void onUpgrade(SQLiteDatabase p, int oldVersion, int newVersion) {
	}

	/**
	 * Saves a picture in the pictures database.
	 * @param id the item id.
	 * @param normalBitmap the picture for the item.
	 * @param bigBitmap the high resolution picture for the item.
	 * @return false if the pictures database can't be opened.
	 */
	static boolean savePicture(long id, Bitmap normalBitmap, Bitmap bigBitmap) {
		// Deleting then inserting inside one transaction replaces the item's row. The database is
		// always closed in the finally block.
		SQLiteDatabase p = open();
		if(p == null) return false;
		p.beginTransaction();
		try {
		    ByteArrayOutputStream out = new ByteArrayOutputStream();
		    // PNG is lossless, so the quality argument 100 is ignored.
		    normalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	
		    ByteArrayOutputStream out_big = new ByteArrayOutputStream();
		    bigBitmap.compress(Bitmap.CompressFormat.PNG, 100, out_big);
	
		    ContentValues cv = new ContentValues();
		    cv.put("_id", id);
		    cv.put("picture", out.toByteArray());
		    cv.put("big_picture", out_big.toByteArray());
		    
		    p.delete(PICTURES_TN, "_id=" + String.valueOf(id), null);
		    p.insert(PICTURES_TN, null, cv);
		
		    p.setTransactionSuccessful();
		}
		finally {
			p.endTransaction();
			p.close();
		}
		return true;
	}

    /**
     * Load a picture.
     * @param id the item id.
     * @param big_picture true if the high resolution picture is desired.
     * @return the picture.
     */
    public static Bitmap loadPicture(long id, boolean big_picture) {
    	Bitmap bm = null;
    	
    	String columnName = big_picture ? "big_picture" : "picture";

    	SQLiteDatabase p = open();
    	if(p != null) {
		    Cursor c = p.query(PICTURES_TN, new String[] {columnName}, "_id=" + String.valueOf(id), null, null, null, null);
	    	
	    	
		    // A fresh cursor is already after the last row only when there are no rows.
		    if(c.isAfterLast()) {
		    	c.close();
		    	p.close();
		    	
		    	return bm;
		    }
		    else {
			    c.moveToFirst();
			    byte[] pic = c.getBlob(c.getColumnIndex(columnName));
			    bm = BitmapFactory.decodeByteArray(pic, 0, pic.length);
			    c.close();
			    p.close();
		    }
    	}
    	return bm;
	}

    /**
     * Deletes an item's image from the database.
     * @param id the item id.
     */
	static void deletePicture(long id) {
		SQLiteDatabase p = open();
		if(p == null) return;
		p.delete(PICTURES_TN, "_id=" + String.valueOf(id), null);
		p.close();
	}
}
