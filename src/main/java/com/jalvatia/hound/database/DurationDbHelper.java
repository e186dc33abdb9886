/*
 * Creates the durationDB database at schema version 1 with the single duration_tb table that
 * DurationDao reads and writes; a version change drops and recreates that table.
 */
package com.jalvatia.hound.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DurationDbHelper extends SQLiteOpenHelper {
	
	final DurationDao owner;
	
	DurationDbHelper(DurationDao owner, Context context) {
		super(context, "durationDB", null, 1);
		this.owner = owner;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE duration_tb (_id INTEGER DEFAULT '1' NOT NULL PRIMARY KEY AUTOINCREMENT,"
				+ "start LONG NOT NULL,"
				+ "end LONG NOT NULL,"
				+ "interval LONG NOT NULL,"
				+ "online INTEGER NOT NULL"
				+ ");";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Rebuilds rather than migrates, so every stored span is lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS duration_tb");
		onCreate(db);
	}
}
