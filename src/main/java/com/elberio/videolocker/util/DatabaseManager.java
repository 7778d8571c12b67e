/*
 * Stores locked-video records, the login password and recovery questions in the SQLite database
 * "videolocker_db". Each public method opens the database, does one query or change and closes it
 * again, so no connection is held between calls. Most errors are logged or swallowed, and the
 * caller then gets the default result: null, an empty list or false. RECOVERY_DATA holds both the
 * question and answer rows and one row whose question is 'RECOVERY_EMAIL', so the queries below
 * filter on that value to keep the two apart.
 */
package com.elberio.videolocker.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.elberio.videolocker.model.KeyValue;
import com.elberio.videolocker.model.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

	private DatabaseHelper helper;
	public static DatabaseManager instance;

	public DatabaseManager(Context context) {
		helper = new DatabaseHelper(context);
	}

	/**
	 * The first Context given is kept for good; because the constructor is public, other instances
	 * can still be created beside this one.
	 */
	public static DatabaseManager getInstance(Context context) {
		if (instance == null)
			instance = new DatabaseManager(context);
		return instance;
	}

	public SQLiteDatabase getDatabase(boolean readOnly) {
		return readOnly ? helper.getReadableDatabase() : helper.getWritableDatabase();
	}

	public void clearRecoveryQuestions() {
		try {
			SQLiteDatabase db = getDatabase(false);
			// Removes only the question rows; the recovery email row is left in place.
			db.delete("RECOVERY_DATA", "question!='RECOVERY_EMAIL'", null);
			db.close();
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}
	}

	public void insertRow(ContentValues values, String tableName) {
		try {
			SQLiteDatabase db = getDatabase(false);
			db.insert(tableName, null, values);
			db.close();
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}
	}

	/**
	 * Deleting before inserting keeps at most one email row. There is no try block here, so
	 * database errors reach the caller.
	 */
	public void saveRecoveryEmail(String email) {
		SQLiteDatabase db = getDatabase(false);
		db.delete("RECOVERY_DATA", "question='RECOVERY_EMAIL'", null);
		ContentValues values = new ContentValues();
		values.put("question", "RECOVERY_EMAIL");
		values.put("answer", email);
		db.insert("RECOVERY_DATA", null, values);
		db.close();
	}

	/**
	 * Moves a single file to another folder by its file_id, whereas renameFolder moves every row
	 * of a folder.
	 */
	public void updateFolderName(String newFolderName, String fileId) {
		try {
			SQLiteDatabase db = getDatabase(false);
			ContentValues values = new ContentValues();
			values.put("folder_name", newFolderName);
			db.update("LOCKED_TABLE", values, "file_id = ?",
					new String[] { String.valueOf(fileId) });
			db.close();
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}
	}

	public String getPassword() {
		String password = null;
		try {
			SQLiteDatabase db = getDatabase(true);
			// Only the first row whose pw_date is not 'PATTERN' is read; null is returned when
			// there is none or the query fails.
			Cursor cursor = db.rawQuery("select * from LOGIN_DATA where pw_date!='PATTERN'", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				password = cursor.getString(cursor.getColumnIndex("pw"));
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}
		return password;
	}

	public List<VideoItem> getLockedFiles(String folderName) {
		List<VideoItem> items = new ArrayList<VideoItem>();
		try {
			VideoItem item = null;
			SQLiteDatabase db = getDatabase(true);
			// String.valueOf turns a null folder name into the text "null", so a null argument
			// matches rows stored under that literal name.
			Cursor cursor = db.rawQuery("select * from LOCKED_TABLE where folder_name = ?",
					new String[] { String.valueOf(folderName) });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					item = new VideoItem();
					item.setPath(cursor.getString(cursor.getColumnIndex("file_id")));
					item.setName(cursor.getString(cursor.getColumnIndex("file_name")));
					item.setDateAdded(cursor.getString(cursor.getColumnIndex("folder_name")));
					// The thumbnail column ends up in the item's size field, and
					// ThumbnailLoader.loadLockedThumbnail reads it back through getSize().
					item.setSize(cursor.getString(cursor.getColumnIndex("thumbnail")));
					item.setThumbnail(cursor.getString(cursor.getColumnIndex("duration")));
					item.setDuration(cursor.getString(cursor.getColumnIndex("file_size")));
					// Rows with an empty file_name are skipped, so the list can be shorter than
					// the row count.
					if (!TextUtils.isEmpty(item.getName()))
						items.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}
		return items;
	}

	public void renameFolder(String newFolderName, String oldFolderName) {
		try {
			SQLiteDatabase db = getDatabase(false);
			ContentValues values = new ContentValues();
			values.put("folder_name", newFolderName);
			db.update("LOCKED_TABLE", values, "folder_name = ?",
					new String[] { String.valueOf(oldFolderName) });
			db.close();
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}
	}

	public List<KeyValue> getRecoveryItems() {
		List<KeyValue> items = new ArrayList<KeyValue>();
		try {
			KeyValue item;
			SQLiteDatabase db = getDatabase(true);
			// Returns every question row in table order; RecoveryDialog uses only the first three.
			Cursor cursor = db.rawQuery("select * from RECOVERY_DATA where question!='RECOVERY_EMAIL'", null);
			if (cursor.moveToFirst()) {
				do {
					item = new KeyValue();
					item.setKey(cursor.getString(cursor.getColumnIndex("question")));
					item.setValue(cursor.getString(cursor.getColumnIndex("answer")));
					items.add(item);
				} 
				while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
		} catch (Exception e) {}
		return items;
	}

	public void clearTable(String tableName) {
		try {
			SQLiteDatabase db = getDatabase(false);
			db.delete(tableName, null, null);
			db.close();
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}
	}

	/**
	 * Returns null when no email row exists or the query fails.
	 */
	public KeyValue getRecoveryEmail() {
		KeyValue item = null;
		try {
			SQLiteDatabase db = getDatabase(true);
			Cursor cursor = db.rawQuery("select * from RECOVERY_DATA where question='RECOVERY_EMAIL'", null);
			if (cursor.moveToFirst()) {
				item = new KeyValue();
				item.setKey(cursor.getString(cursor.getColumnIndex("question")));
				item.setValue(cursor.getString(cursor.getColumnIndex("answer")));
			}
			cursor.close();
			db.close();
		} catch (Exception e) {}
		return item;
	}

	public void deleteFolder(String folderName) {
		try {
			SQLiteDatabase database = getDatabase(false);
			database.delete("LOCKED_TABLE", "folder_name = ?",
					new String[] { String.valueOf(folderName) });
			database.close();
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}
	}

	public void deleteFile(String fileId) {
		try {
			SQLiteDatabase database = getDatabase(false);
			database.delete("LOCKED_TABLE", "file_id = ?",
					new String[] { String.valueOf(fileId) });
			database.close();
		} catch (Exception e) {
			Log.e("DB", e.toString());
		}
	}

	public boolean hasRecoveryData() {
		boolean hasData = false;
		try {
			SQLiteDatabase database = getDatabase(false);
			// count(*) includes the email row, so an email saved without any questions still
			// returns true.
			Cursor cursor = database.rawQuery("select count(*) from RECOVERY_DATA", null);
			if (cursor.moveToFirst()) {
				if (cursor.getInt(0) > 0) {
					hasData = true;
				}
			}
			cursor.close();
			database.close();
		} catch (Exception ex) {}
		return hasData;
	}

	class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// Schema version 1; onCreate runs only when the database file does not yet exist, so
			// later schema changes would need onUpgrade.
			super(context, "videolocker_db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table if not exists LOCKED_TABLE (file_id text, folder_name text, file_name text, thumbnail text, duration text, file_size text);");
			db.execSQL("create table if not exists LOGIN_DATA (pw text, pw_date text);");
			db.execSQL("create table if not exists RECOVERY_DATA (question text, answer text);");
			// Migration runs just once, right after the tables are created on first use.
			migrateLegacyData(db);
		}

		/**
		 * Copies every LOCKED_TABLE row from the older database file, if one exists, into the new
		 * table in one transaction. Any failure is ignored, leaving the new table empty or partly
		 * filled, and the old file is opened read-only and closed in the finally block.
		 */
		void migrateLegacyData(SQLiteDatabase newDb) {
			SQLiteDatabase oldDb = null;
			try {
				File idbFile = AppUtils.getIdbFile();

				if (idbFile.exists()) {
					ContentValues values;

					oldDb = SQLiteDatabase.openDatabase(idbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
					Cursor cursor = oldDb.rawQuery("select * from LOCKED_TABLE", null);
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						newDb.beginTransaction();
						do {
							values = new ContentValues();
							values.put("file_id", cursor.getString(cursor.getColumnIndex("file_id")));
							values.put("file_name", cursor.getString(cursor.getColumnIndex("file_name")));
							values.put("folder_name", cursor.getString(cursor.getColumnIndex("folder_name")));
							values.put("thumbnail", cursor.getString(cursor.getColumnIndex("thumbnail")));
							values.put("duration", cursor.getString(cursor.getColumnIndex("duration")));
							values.put("file_size", cursor.getString(cursor.getColumnIndex("file_size")));
							newDb.insert("LOCKED_TABLE", null, values);
						} while (cursor.moveToNext());
						newDb.setTransactionSuccessful();
						newDb.endTransaction();
					}
					cursor.close();
				}
			} catch (Exception e) {
			} finally {
				if (oldDb != null && oldDb.isOpen()) {
					oldDb.close();
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
	}

}
