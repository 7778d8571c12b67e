/*
 * Keeps a few app flags (first run, a counter, rated) in a private SharedPreferences file named
 * after the package plus "_pref". One lazily built instance is shared, and every setter writes
 * synchronously with commit(). Getters fall back to true for first run, 0 for the count and false
 * for rated.
 */
package com.elberio.videolocker.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

	private static SharedPreferences preferences;
	private static String firstRunKey = "first", countKey = "count";
	private static AppPreferences instance = null;
	
	public static AppPreferences getInstance(Context context) {
		if (instance == null) 
			instance = new AppPreferences(context);
		return instance;
	}
	
	/**
	 * The static preferences field is set here, so only the first Context passed to getInstance
	 * decides which file is used.
	 */
	private AppPreferences(Context context) {
		preferences = context.getSharedPreferences(context.getPackageName() + "_pref",
				Context.MODE_PRIVATE);
	}

	public void setCount(int count) {
		preferences.edit().putInt(countKey, count).commit();
	}
	
	public void setFirstRun(boolean b) {
		preferences.edit().putBoolean(firstRunKey, b).commit();
	}
	
	public boolean isFirstRun() {
		return preferences.getBoolean(firstRunKey, true);
	}

	public int getCount() {
		return preferences.getInt(countKey, 0);
	}
	
	public void setRated(boolean rated) {
		preferences.edit().putBoolean("rated", rated).commit();
	}
	
	public boolean isRated() {
		return preferences.getBoolean("rated", false);
	}
	
}
