/*
 * Wraps the app's SQLite file with helpers that paste caller-given SQL fragments into INSERT,
 * UPDATE, DELETE and SELECT statements; callers quote values themselves.
 */
package com.aldalio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database of favourites (prefers), notes (options) and notifications. Each call opens
 * the database again, so the helper goes on working after close().
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	public DataBaseHelper(Context context) {
		super(context, "games_release.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No keys or unique constraints, so inserting the same game_id twice keeps two rows.
		db.execSQL("CREATE TABLE prefers (game_id INTEGER)");
		db.execSQL("CREATE TABLE options (game_id INTEGER, note TEXT)");
		db.execSQL("CREATE TABLE notifications (game_id INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The fields of the rows matching where (all rows when null), already on the first row. */
	public Cursor RsLookup(String[] fields, String table, String where) {
		Cursor cursor = getReadableDatabase().query(table, fields, where, null, null, null, null);
		// On an empty result the cursor stays before the first row, so callers check getCount()
		// before reading, as Game_List.gameIds does.
		cursor.moveToFirst();
		return cursor;
	}

	public void insert(String table, String fields, String values) {
		getWritableDatabase().execSQL("INSERT INTO " + table + " (" + fields + ") VALUES (" + values + ")");
	}

	public void update(String table, String set, String where) {
		// where is appended right after WHERE with no space, so it must begin with one, as in "
		// game_id=7".
		getWritableDatabase().execSQL("UPDATE " + table + " SET " + set + " WHERE" + where);
	}

	/** condition starts with " AND ", as in " AND game_id=7". */
	public void delete(String table, String condition) {
		// WHERE 1=1 lets condition be empty, which deletes every row, or any chain of " AND ..."
		// clauses.
		getWritableDatabase().execSQL("DELETE FROM " + table + " WHERE 1=1" + condition);
	}
}
