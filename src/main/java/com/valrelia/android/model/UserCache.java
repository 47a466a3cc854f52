package com.valrelia.android.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device's cache of account data kept beside the stored login (its own SharedPreferences
 * file). A session task opens it for the account it keeps; nothing is read from it yet.
 */
public class UserCache {

	private static final String PREFS_NAME = "valrelia_user_cache";

	private final SharedPreferences prefs;

	public UserCache(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
