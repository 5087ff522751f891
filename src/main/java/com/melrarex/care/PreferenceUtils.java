/*
 * Reads and writes small settings in one private SharedPreferences file named "props", opening it
 * on every call. Setters use apply, so a value is readable at once while the disk write happens in
 * the background. The long and int getters default to 0, which makes a never-recorded check time
 * count as long ago.
 */
package com.melrarex.care;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
	private static final String PROPS = "props";
	public static final String COUNTRY_KEY = "country";
	public static final String FIRST_START = "first";
	public static final String VERSION_KEY = "version";
	public static final String LAST_CHECK_TIME ="last_check";
	
	public static String getProperty(Context context,String key,String defalut)
	{
		SharedPreferences prefs = context.getSharedPreferences(PROPS, Context.MODE_PRIVATE);
		// Returns the caller's default when the key was never written.
		return prefs.getString(key, defalut);
	}
	public static void setProperty(Context context,String key,String val)
	{
		SharedPreferences prefs = context.getSharedPreferences(PROPS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putString(key, val).apply();
	}
	
	public static void setProperty(Context context,String key,int val)
	{
		SharedPreferences prefs = context.getSharedPreferences(PROPS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putInt(key, val).apply();
	}
	
	public static void setProperty(Context context,String key,long val)
	{
		SharedPreferences prefs = context.getSharedPreferences(PROPS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		edt.putLong(key, val).apply();
	}
	
	public static long getLongProperty(Context context,String key)
	{
		SharedPreferences prefs = context.getSharedPreferences(PROPS, Context.MODE_PRIVATE);
		// A key written with a different type makes SharedPreferences throw ClassCastException, so
		// each key must keep one type.
		return prefs.getLong(key, 0);
	}
	
	public static int getIntProperty(Context context,String key)
	{
		SharedPreferences prefs = context.getSharedPreferences(PROPS, Context.MODE_PRIVATE);
		return prefs.getInt(key, 0);
	}
}
