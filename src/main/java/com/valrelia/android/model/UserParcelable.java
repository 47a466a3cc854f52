package com.valrelia.android.model;

import org.json.JSONObject;

/**
 * An account login as stored on the device. uid is "0" when nobody is logged in; expire_in,
 * long_expire_in and last_login_time are epoch milliseconds of the server's clock.
 */
public class UserParcelable implements Cloneable {

	public String uid = "0";
	public String username;
	public String nickname;
	public String access_token;
	public String refresh_token;
	public String avatar;
	public String s_avatar;
	public String original_password;
	public String password;
	public String remember_passwrod;
	public String third_accessKey;
	public long expire_in;
	public long long_expire_in;
	public long last_login_time;
	public int platform;

	/**
	 * The login the server answered with (register, login, user info).
	 */
	public static UserParcelable fromJson(JSONObject json) {
		UserParcelable user = new UserParcelable();
		user.uid = json.optString("uid", "0");
		user.username = json.optString("username", null);
		user.nickname = json.optString("nickname", null);
		user.access_token = json.optString("access_token", null);
		user.refresh_token = json.optString("refresh_token", null);
		user.expire_in = json.optLong("expire_times");
		user.long_expire_in = json.optLong("long_expire_times");
		user.last_login_time = json.optLong("last_login_time");
		user.avatar = json.optString("avatar", null);
		user.s_avatar = json.optString("s_avatar", null);
		return user;
	}

	@Override
	public UserParcelable clone() {
		try {
			return (UserParcelable) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
