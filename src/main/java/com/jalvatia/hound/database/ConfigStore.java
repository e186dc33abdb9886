/*
 * Wraps one private SharedPreferences file with typed string, int and long getters and setters.
 * Each save opens its own editor and commits synchronously, so the value is written when the call
 * returns.
 */
package com.jalvatia.hound.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class ConfigStore {



	private SharedPreferences prefs;
	
	/**
	 * The one-argument form uses a fixed file name. Every instance built this way, as in
	 * DeviceInfo and UserAgentLoader, shares the same keys, such as "ua".
	 */
	public ConfigStore(Context context) {
		prefs = context.getSharedPreferences("jalvatia", Context.MODE_PRIVATE);
	}

	public ConfigStore(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	public void saveStringConfig(String key, String value) {
		Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void saveIntConfig(String key, int value) {
		Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void saveLongConfig(String key, long value) {
		Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public String getStringConfig(String key, String defValue) {
		return prefs.getString(key, defValue);
	}
	
	public int getIntConfig(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}
	
	public long getLongConfig(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}
}
