/*
 * Opens and creates the app's SQLite database file and holds the static helpers that other code
 * uses with it: turning dates into sortable UTC text and back, stripping accents for searching,
 * and prefix-matching tag suggestions. SQLiteOpenHelper calls onCreate once, when it first opens a
 * database file that does not yet exist, and onCreate builds all six tables in that call. The
 * static helpers take an already open SQLiteDatabase or plain values and share no state beyond the
 * constant names and the date pattern.
 */
package com.renrotor.barometer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The app's SQLite database: items, their tags and full-text index, the current order and the
 * widgets' items.
 */
public class CurrentDatabase extends SQLiteOpenHelper {

	// Change this to reflect new versions of the database
	public final static int DB_VERSION = 1;
	public final static String DATABASE_NAME = "barometer.db";

	/**
	 * UTC with milliseconds, so the text sorts as time does.
	 */
	private final static String SQLITE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Kept so exists() can resolve the file path without opening the database.
	 */
	private Context _context;

	public CurrentDatabase(Context context) {
		super(context, DATABASE_NAME, null, DB_VERSION);
		_context = context;
	}

	/**
	 * @return true if the database file has already been created.
	 */
	boolean exists() {
		// Checks the file on disk instead of opening the helper, so calling it never creates the
		// database.
		return _context.getDatabasePath(DATABASE_NAME).exists();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dates are TEXT columns, so SQLite compares them as strings; that matches time order only
		// because SQLITE_DATE_FORMAT is fixed-width UTC.
		db.execSQL("CREATE TABLE ITEMS (_id INTEGER PRIMARY KEY, name TEXT, icon TEXT, has_external_picture INTEGER, by_default INTEGER, price REAL, units_sold INTEGER, temporal_position INTEGER, last_sold_date TEXT, is_new INTEGER);");
		// The FTS3 table has no constraint tying it to ITEMS, so any code that writes an item must
		// also write its row here, or search falls out of step.
		db.execSQL("CREATE VIRTUAL TABLE ITEMS_FTS USING fts3 (_id, name, tags);");
		db.execSQL("CREATE TABLE TAGS (_id INTEGER PRIMARY KEY, tag TEXT);");
		// No key or uniqueness constraint, so whether a pair appears once depends only on the code
		// that inserts it.
		db.execSQL("CREATE TABLE REL_ITEM_TAG (item_id INTEGER, tag_id INTEGER);");
		// position is the INTEGER PRIMARY KEY, so when it is left out SQLite assigns one above the
		// current largest and newer entries get higher positions.
		db.execSQL("CREATE TABLE CURRENT_ORDER (position INTEGER PRIMARY KEY, item_id INTEGER, units INTEGER, date TEXT);");
		db.execSQL("CREATE TABLE WIDGET_ADD (_id INTEGER PRIMARY KEY, item_id INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Builds a fresh formatter on every call because a SimpleDateFormat keeps mutable state while
	 * it works. UTC keeps the text independent of the device zone: a Date of 999 ms ends in
	 * 00:00:00.999 and one of 1000 ms ends in 00:00:01.000, so the later one sorts after.
	 */
	private static SimpleDateFormat sqliteDateFormatter() {
		SimpleDateFormat formatter = new SimpleDateFormat(SQLITE_DATE_FORMAT);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter;
	}

	static String convertJavaToSQLiteDate(Date date) {
		return sqliteDateFormatter().format(date);
	}

	/**
	 * Returns null when the text is not a date in that form.
	 */
	static Date convertSQLiteToJavaDate(String date) {
		try {
			// DateFormat.parse reads from the start of the string and ignores any trailing text
			// after a match.
			return sqliteDateFormatter().parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Takes the diacritics off, so "café" becomes "cafe".
	 */
	static String removeAccents(String text) {
		// NFD splits a letter such as "ü" into "u" plus a combining mark, and the regex then
		// deletes runs of those marks. Letters that have no decomposition are left unchanged.
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Existing tags starting with the typed text, all of them for null, sorted. The tag text is
	 * column 0.
	 */
	static Cursor getTagSuggestions(SQLiteDatabase db, CharSequence constraint) {
		// A null constraint becomes "", so the pattern is just "%" and matches every tag. The
		// typed text is not escaped, so any % or _ in it act as LIKE wildcards, and SQLite's LIKE
		// ignores case for ASCII letters.
		String prefix = (constraint == null) ? "" : constraint.toString();
		return db.rawQuery("SELECT tag, _id FROM TAGS WHERE tag LIKE ? ORDER BY tag", new String[] { prefix + "%" });
	}
}
