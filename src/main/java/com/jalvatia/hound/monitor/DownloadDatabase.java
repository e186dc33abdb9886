package com.jalvatia.hound.monitor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvatia.hound.database.Logger;

public class DownloadDatabase extends SQLiteOpenHelper {
	public static final String CONFIG_TABLE_NAME = "hound_config";
	public static final String SUBCONFIG_TABLE_NAME = "hound_subConfig";
	public static final String STATISTIC_TABLE_NAME = "hound_statistic";
	public static final String ADTYPE_TABLE_NAME = "hound_adType";
	
	public static final String CONFIG_FIELD_ID = "_id";
	public static final String CONFIG_FIELD_FILENAME = "filename";
	public static final String CONFIG_FIELD_FILEPATH = "filepath";
	public static final String CONFIG_FIELD_URL = "url";
	public static final String CONFIG_FIELD_STATUS = "status";
	public static final String CONFIG_FIELD_NOTIFICATIONID = "notificationId";
	public static final String CONFIG_FIELD_LAST_NETTYPE = "lastnettype";
	public static final String CONFIG_FIELD_PACKAGE_NAME = "packagename";
	public static final String CONFIG_FIELD_TOTALSIZE = "totalsize";	
	public static final String CONFIG_FIELD_SECTION_START = "start";
	public static final String CONFIG_FIELD_SECTION_END = "end";
	public static final String CONFIG_FIELD_DOWNLOAD_SIZE = "downloaded";
	public static final String CONFIG_FIELD_TARGET_FILENAME = "target";
	public static final String CONFIG_FIELD_MULTITHREAD = "multithread";
	public static final String CONFIG_FIELD_SECTIONID = "sid";
	public static final String CONFIG_FIELD_ADTYPE = "adtype";
	private static DownloadDatabase instance = null;
	
	private DownloadDatabase(Context context) {
		// onUpgrade() runs when this version number is raised
		super(context, "hound_dlconfig.db", null, 4);
	}
	
	public static DownloadDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadDatabase(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.i("ArchiveDownloadDatabase", "onCreate");
		db.execSQL("CREATE TABLE " + CONFIG_TABLE_NAME + " (" +
				CONFIG_FIELD_ID + " INTEGER PRIMARY KEY," +
				CONFIG_FIELD_FILENAME + " TEXT," +
				CONFIG_FIELD_FILEPATH + " TEXT," +
				CONFIG_FIELD_URL + " TEXT," +
				CONFIG_FIELD_TOTALSIZE + " INTEGER," +
				CONFIG_FIELD_STATUS + " INTEGER," +
				CONFIG_FIELD_LAST_NETTYPE + " INTEGER);");
		
		db.execSQL("CREATE TABLE " + STATISTIC_TABLE_NAME + " (" + 
				CONFIG_FIELD_ID + " INTEGER PRIMARY KEY," +
				CONFIG_FIELD_FILENAME + " TEXT," +
				CONFIG_FIELD_PACKAGE_NAME + " TEXT," +
				CONFIG_FIELD_STATUS + " INTEGER," +
				CONFIG_FIELD_URL + " TEXT," +
				CONFIG_FIELD_NOTIFICATIONID + " INTEGER);");
		
		db.execSQL("CREATE TABLE " + SUBCONFIG_TABLE_NAME + " (" +
				CONFIG_FIELD_ID + " INTEGER PRIMARY KEY," +
				CONFIG_FIELD_FILENAME + " TEXT," +
				CONFIG_FIELD_FILEPATH + " TEXT," +
				CONFIG_FIELD_URL + " TEXT," +
				CONFIG_FIELD_TARGET_FILENAME + " TEXT," +
				CONFIG_FIELD_SECTIONID + " INTEGER," +
				CONFIG_FIELD_SECTION_START + " INTEGER," +
				CONFIG_FIELD_SECTION_END + " INTEGER," +
				CONFIG_FIELD_DOWNLOAD_SIZE + " INTEGER," +
				CONFIG_FIELD_STATUS + " INTEGER," +
				CONFIG_FIELD_LAST_NETTYPE + " INTEGER);");
		db.execSQL("CREATE TABLE " + ADTYPE_TABLE_NAME + " (" +
				CONFIG_FIELD_ID + " INTEGER PRIMARY KEY," +
				CONFIG_FIELD_FILENAME + " TEXT," +
				CONFIG_FIELD_ADTYPE + " INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.i("ArchiveDownloadDatabase", "onUpgrade");
		db.execSQL("DROP TABLE IF EXISTS " + CONFIG_TABLE_NAME );
		db.execSQL("DROP TABLE IF EXISTS " + STATISTIC_TABLE_NAME );
		db.execSQL("DROP TABLE IF EXISTS " + SUBCONFIG_TABLE_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + ADTYPE_TABLE_NAME);
		onCreate(db);	
	}
	
	public long insert(String tableName, String nullColumnHack, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();		
		return db.insert(tableName, nullColumnHack, values);
	}
	
	public int delete(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		return db.delete(table, whereClause, whereArgs);
	}
	
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();		
		return db.update(table, values, whereClause, whereArgs);
	}
	
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
		SQLiteDatabase db = getWritableDatabase();
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}
	
	public DownloadInfo[] query() {
		SQLiteDatabase db = this.getWritableDatabase();
		DownloadInfo[] config = null;
		try {
			Cursor cursor = db.query(CONFIG_TABLE_NAME, new String[]{"*"}, 
					null, null, null, null, CONFIG_FIELD_ID + " ASC");
			if (cursor == null) {
				return null;
			}
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			config = new DownloadInfo[cursor.getCount()];
			int i = 0;
			while(cursor.moveToNext()) {
				config[i] = new DownloadInfo();
				config[i].setFilename(cursor.getString(
						cursor.getColumnIndexOrThrow(CONFIG_FIELD_FILENAME)));
				config[i].setFilePath(cursor.getString(
						cursor.getColumnIndexOrThrow(CONFIG_FIELD_FILEPATH)));
				config[i].setDownloadUrl(cursor.getString(
						cursor.getColumnIndexOrThrow(CONFIG_FIELD_URL)));
				config[i].setDownloadStatus(cursor.getInt(
						cursor.getColumnIndexOrThrow(CONFIG_FIELD_STATUS)));
				config[i].setLastNetType(cursor.getInt(
						cursor.getColumnIndexOrThrow(CONFIG_FIELD_LAST_NETTYPE)));
				i++;
			}
			cursor.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return config;
	}
}
