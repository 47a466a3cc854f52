package com.valrelia.android.model;

import org.json.JSONObject;

/**
 * A guest (tourist) login as stored on the device. uid is 0 when there is none; is_login tells
 * whether the guest is logged in now. Times are epoch milliseconds of the server's clock.
 */
public class TouristUserParceable implements Cloneable {

	public long uid;
	public String access_token;
	public String refresh_token;
	public String nickname;
	public String avatar;
	public String s_avatar;
	public long expire_in;
	public long long_expire_in;
	public long last_login_time;
	public boolean is_login;

	/**
	 * The guest login the server answered with; is_login is left false.
	 */
	public static TouristUserParceable fromJson(JSONObject json) {
		TouristUserParceable user = new TouristUserParceable();
		user.uid = json.optLong("uid");
		user.access_token = json.optString("access_token", null);
		user.refresh_token = json.optString("refresh_token", null);
		user.nickname = json.optString("nickname", null);
		user.avatar = json.optString("avatar", null);
		user.s_avatar = json.optString("s_avatar", null);
		user.expire_in = json.optLong("expire_times");
		user.long_expire_in = json.optLong("long_expire_times");
		user.last_login_time = json.optLong("last_login_time");
		return user;
	}

	@Override
	public TouristUserParceable clone() {
		try {
			return (TouristUserParceable) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
