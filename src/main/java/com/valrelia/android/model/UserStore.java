package com.valrelia.android.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored account login, one SharedPreferences file holding every field as a string (times as
 * decimal milliseconds). A null field is stored as an absent key. Saving replaces the whole record.
 */
public class UserStore {

	private static final String PREFS_NAME = "valrelia_user";

	private final SharedPreferences prefs;

	public UserStore(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored login; uid "0" and empty fields when nobody is stored. Never null.
	 */
	public UserParcelable load() {
		UserParcelable user = new UserParcelable();
		user.uid = prefs.getString("uid", "0");
		user.username = getString("username");
		user.nickname = getString("nickname");
		user.access_token = getString("access_token");
		user.refresh_token = getString("refresh_token");
		user.avatar = getString("avatar");
		user.s_avatar = getString("s_avatar");
		user.original_password = getString("original_password");
		user.password = getString("password");
		user.remember_passwrod = getString("remember_passwrod");
		user.third_accessKey = getString("third_accessKey");
		user.expire_in = getLong("expire_times");
		user.long_expire_in = getLong("long_expire_times");
		user.last_login_time = getLong("last_login_time");
		user.platform = (int) getLong("platform");
		return user;
	}

	public UserParcelable getUser() {
		return load();
	}

	public void save(UserParcelable user) {
		SharedPreferences.Editor editor = prefs.edit().clear();
		put(editor, "uid", user.uid == null ? "0" : user.uid);
		put(editor, "username", user.username);
		put(editor, "nickname", user.nickname);
		put(editor, "access_token", user.access_token);
		put(editor, "refresh_token", user.refresh_token);
		put(editor, "avatar", user.avatar);
		put(editor, "s_avatar", user.s_avatar);
		put(editor, "original_password", user.original_password);
		put(editor, "password", user.password);
		put(editor, "remember_passwrod", user.remember_passwrod);
		put(editor, "third_accessKey", user.third_accessKey);
		put(editor, "expire_times", String.valueOf(user.expire_in));
		put(editor, "long_expire_times", String.valueOf(user.long_expire_in));
		put(editor, "last_login_time", String.valueOf(user.last_login_time));
		put(editor, "platform", String.valueOf(user.platform));
		editor.commit();
	}

	public void saveUser(UserParcelable user) {
		save(user);
	}

	/**
	 * The stored text of a field, or null when it is not stored.
	 */
	public String getString(String key) {
		return prefs.getString(key, null);
	}

	private long getLong(String key) {
		try {
			return Long.parseLong(prefs.getString(key, "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static void put(SharedPreferences.Editor editor, String key, String value) {
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
	}
}
