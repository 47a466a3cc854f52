/*
 * Reads and writes the guest record through one private SharedPreferences file; PayClient reads it
 * through getTourist for the guest's uid and nickname. load builds a fresh object from the stored
 * strings on each call. save clears the file first, while putField changes one key and leaves the
 * rest. Both write through UserStore.put, so a null value removes its key.
 */
package com.valrelia.android.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored guest (tourist) login, one SharedPreferences file holding every field as a string
 * (times as decimal milliseconds). Saving replaces the whole record.
 */
public class TouristStore {

	/**
	 * Renaming this file loses every guest saved under the old name.
	 */
	private static final String PREFS_NAME = "valrelia_tourist";

	private final SharedPreferences prefs;

	public TouristStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored guest; uid 0 and not logged in when none is stored. Never null.
	 */
	public TouristUserParceable load() {
		TouristUserParceable user = new TouristUserParceable();
		user.uid = getLong("uid");
		// A null field was saved as an absent key, so it reads back as null.
		user.access_token = prefs.getString("access_token", null);
		user.refresh_token = prefs.getString("refresh_token", null);
		user.nickname = prefs.getString("nickname", null);
		user.avatar = prefs.getString("avatar", null);
		user.s_avatar = prefs.getString("s_avatar", null);
		user.expire_in = getLong("expire_times");
		user.long_expire_in = getLong("long_expire_times");
		user.last_login_time = getLong("last_login_time");
		// An absent key, or any text other than "true" (ignoring case), reads as false.
		user.is_login = Boolean.parseBoolean(prefs.getString("is_login", "false"));
		return user;
	}

	public TouristUserParceable getUser() {
		return load();
	}

	public TouristUserParceable getTourist() {
		return load();
	}

	public void save(TouristUserParceable user) {
		// Clearing first means a field now null is removed instead of keeping its old value.
		SharedPreferences.Editor editor = prefs.edit().clear();
		UserStore.put(editor, "uid", String.valueOf(user.uid));
		UserStore.put(editor, "access_token", user.access_token);
		UserStore.put(editor, "refresh_token", user.refresh_token);
		UserStore.put(editor, "nickname", user.nickname);
		UserStore.put(editor, "avatar", user.avatar);
		UserStore.put(editor, "s_avatar", user.s_avatar);
		UserStore.put(editor, "expire_times", String.valueOf(user.expire_in));
		UserStore.put(editor, "long_expire_times", String.valueOf(user.long_expire_in));
		UserStore.put(editor, "last_login_time", String.valueOf(user.last_login_time));
		UserStore.put(editor, "is_login", String.valueOf(user.is_login));
		// commit writes synchronously, so the record is on disk once save returns.
		editor.commit();
	}

	public void saveTourist(TouristUserParceable user) {
		save(user);
	}

	/**
	 * Does not clear the file, so only this key changes; a null value removes it.
	 */
	public void putField(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		UserStore.put(editor, key, value);
		editor.commit();
	}

	/**
	 * An absent key parses "0"; text that is not a number, such as "abc", also gives 0 instead of
	 * throwing.
	 */
	private long getLong(String key) {
		try {
			return Long.parseLong(prefs.getString(key, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
