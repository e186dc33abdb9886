/*
 * Keeps timed spans (start, end, interval, online flag) in the duration_tb SQLite table through
 * one lazily created DurationDao. Each data method calls open(), which gets or reopens the
 * writable database from DurationDbHelper and waits while other threads hold its lock. It then
 * does one operation and closes the helper in finally. Failures are printed and become a sentinel
 * return (-1, false, null or 0) rather than an exception.
 */
package com.jalvatia.hound.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared access point to duration_tb. Each query method opens the database itself and
 * closes the helper in finally, so no connection stays open between calls. The query methods are
 * synchronized, so one call's close cannot shut the database under another call.
 */
public class DurationDao {

	private SQLiteOpenHelper helper;
	private SQLiteDatabase database;
	private static DurationDao instance = null;

	/**
	 * Creates the one instance lazily under the class lock; the context is used only on the first
	 * call, and later calls get the existing DAO whatever context they pass.
	 */
	public static synchronized DurationDao getInstance(Context context) {
		if (null == instance) {
			instance = new DurationDao();
			instance.createHelper(context);
		}
		return instance;
	}

	private void createHelper(Context context) {
		helper = new DurationDbHelper(this, context);
	}

	/**
	 * Always waits at least 500 ms, then polls every 1500 ms while another thread holds the lock.
	 * An error is printed and thrown as an SQLException, so the returned DAO holds an open database.
	 */
	public DurationDao open() throws android.database.SQLException {
		try {
			if (database == null) {
				database = helper.getWritableDatabase();
			}
			// Locks on the DAO itself, so the synchronized data methods can re-enter it, while
			// open() calls from other threads wait through the sleep and reopen.
			synchronized (this) {
				Thread.sleep(500);
				while (database != null && database.isDbLockedByOtherThreads()) {
					Thread.sleep(1500);
				}
				// After close(), helper.close() has closed the database but left this field
				// non-null, so the database is reopened here rather than in the null check above.
				if (!database.isOpen()) {
					database = helper.getWritableDatabase();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new android.database.SQLException("duration database not opened", ex);
		}
		return this;
	}

	public void close() {
		try {
			if (helper != null) {
				helper.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 when open() or the insert fails.
	 */
	public synchronized long insertDurationTb(long start, long end, long interval, int online) {
		try {
			this.open();
			ContentValues initialValues = new ContentValues();
			initialValues.clear();
			initialValues.put("start", start);
			initialValues.put("end", end);
			initialValues.put("interval", interval);
			initialValues.put("online", online);
			return database.insert("duration_tb", null, initialValues);
		} catch (android.database.SQLException sqlEx) {
			sqlEx.printStackTrace();
		} finally {
			this.close();
		}
		return -1;
	}
	
	public synchronized boolean updateDurationTb(long _id, long end, long interval) {
		try {
			this.open();
			ContentValues initialValues = new ContentValues();
			initialValues.clear();
			initialValues.put("end", end);
			initialValues.put("interval", interval);
			// The id is joined into the where clause as a number; the result is true only when at
			// least one row changed, so an unknown id gives false.
			return database.update("duration_tb", initialValues, "_id=" + _id, null) > 0;
		} catch (android.database.SQLException sqlEx) {
			sqlEx.printStackTrace();
		} finally {
			this.close();
		}
		return false;
	}

	/**
	 * Returns one JSON object per row in query order, with start, end and interval as decimal
	 * strings under s, e and i, and online as an int under o. An empty table gives an empty array
	 * and any exception gives null; a row 1000, 4000, 3000, 1 becomes
	 * {"s":"1000","e":"4000","i":"3000","o":1}.
	 */
	public synchronized JSONArray queryDurationTb() {
		Cursor cursor = null;
		JSONArray durations = new JSONArray();
		try {
			this.open();
			cursor = database.query("duration_tb", new String[] { "start", "end", "interval", "online" }, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndex = -1;
				while (!cursor.isAfterLast()) {
					JSONObject duration = new JSONObject();
					columnIndex = cursor.getColumnIndexOrThrow("start");
					if (columnIndex != -1) {
						duration.put("s", Long.toString(cursor.getLong(columnIndex)));
					}
					columnIndex = cursor.getColumnIndexOrThrow("end");
					if (columnIndex != -1) {
						duration.put("e",  Long.toString(cursor.getLong(columnIndex)));
					}
					columnIndex = cursor.getColumnIndexOrThrow("interval");
					if (columnIndex != -1) {
						duration.put("i", Long.toString(cursor.getLong(columnIndex)));
					}
					columnIndex = cursor.getColumnIndexOrThrow("online");
					if (columnIndex != -1) {
						duration.put("o",  cursor.getInt(columnIndex));
					}
					durations.put(duration);
					cursor.moveToNext();
				}
			} 
			return durations;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return null;
	}

	/**
	 * Walks every row in ascending _id order and keeps the last one seen, so ids 3, 7, 9 give 9;
	 * an empty table or any error gives -1.
	 */
	public synchronized long queryLastDuration() {
		Cursor cursor = null;
		try {
			this.open();
			cursor = database.query("duration_tb", new String[] { "_id"}, null, null, null, null, "_id asc");
			long lastId = -1;
			int columnIndex = -1;
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					columnIndex = cursor.getColumnIndexOrThrow("_id");
					if (columnIndex != -1) {
						lastId = cursor.getLong(columnIndex);
					}
					cursor.moveToNext();
				}
			}
			return lastId;
		} catch (android.database.SQLException sqlEx) {
			sqlEx.printStackTrace();
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return -1;
	}

	/**
	 * Counts rows by loading every column of the table into a cursor; -1 means no cursor or an
	 * error, which callers can tell apart from an empty table's 0.
	 */
	public synchronized int queryDurationCount() {
		Cursor cursor = null;
		try {
			this.open();
			cursor = database.query("duration_tb", null, null, null, null, null, null);
			if (cursor == null) {
				return -1; 
			}
			return cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return -1;
	}

	/**
	 * Deletes every row of duration_tb and returns how many were removed; both an empty table and
	 * a failure give 0.
	 */
	public synchronized long deleteContactTb() {
		try {
			this.open();
			return database.delete("duration_tb", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			this.close();
		}
		return 0;
	}
}
