package com.welrimex.rpgdrfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings (dice types per row, sound on or off), kept in its default
 * SharedPreferences so that they outlive a restart.
 */
public class BlankPreferences {

	private static SharedPreferences get(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue){
		return get(context).getBoolean(key, defaultValue);
	}

	public static void setBoolean(Context context, String key, boolean value){
		get(context).edit().putBoolean(key, value).apply();
	}

	public static int getInt(Context context, String key, int defaultValue){
		return get(context).getInt(key, defaultValue);
	}

	public static void setInt(Context context, String key, int value){
		get(context).edit().putInt(key, value).apply();
	}

}
