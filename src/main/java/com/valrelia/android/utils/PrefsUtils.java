package com.valrelia.android.utils;

import android.content.Context;

/**
 * Text values the SDK keeps between runs (report cache, activation and role flags).
 */
public class PrefsUtils {

	private static final String PREFS_NAME = "valrelia_prefs";

	public static String getString(Context context, String key) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void putString(Context context, String key, String value) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
