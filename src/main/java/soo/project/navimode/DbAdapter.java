/*
 * Keeps one Bluetooth address per row in a single-column SQLite table. open must run before
 * fetchWidget, createBook or deleteBook, since they all use mDb, which only open sets. No unique
 * constraint exists, so calling createBook twice with one address stores two rows, and deleteBook
 * removes every matching row.
 */
package soo.project.navimode;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// Addresses of the paired devices unchecked in the devices tab: NaviService ignores them
public class DbAdapter {
	private static final String DATABASE_NAME = "navimode.db";
	private static final String DATABASE_TABLE = "device";
	private static final String KEY_ADDRESS = "address";
	private static final int DATABASE_VERSION = 1;

	private final DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + DATABASE_TABLE + " (" + KEY_ADDRESS + " TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DbAdapter(Context context) {
		mDbHelper = new DatabaseHelper(context);
	}

	public void open() {
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close() {
		mDbHelper.close();
	}

	public Cursor fetchWidget(String address) {
		// The caller owns and must close the returned cursor; any row in it means the address is
		// stored.
		return mDb.query(DATABASE_TABLE, null, KEY_ADDRESS + "=?", new String[] {address}, null, null, null);
	}

	public void createBook(String address) {
		ContentValues values = new ContentValues();
		values.put(KEY_ADDRESS, address);
		mDb.insert(DATABASE_TABLE, null, values);
	}

	public void deleteBook(String address) {
		mDb.delete(DATABASE_TABLE, KEY_ADDRESS + "=?", new String[] {address});
	}
}
