package com.valrelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A guest (tourist) login as stored on the device. uid is 0 when there is none; is_login tells
 * whether the guest is logged in now. Times are epoch milliseconds of the server's clock.
 */
public class TouristUserParceable implements Parcelable, Cloneable {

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

	public TouristUserParceable() {
	}

	protected TouristUserParceable(Parcel in) {
		uid = in.readLong();
		access_token = in.readString();
		refresh_token = in.readString();
		nickname = in.readString();
		avatar = in.readString();
		s_avatar = in.readString();
		expire_in = in.readLong();
		long_expire_in = in.readLong();
		last_login_time = in.readLong();
		is_login = in.readInt() != 0;
	}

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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(uid);
		dest.writeString(access_token);
		dest.writeString(refresh_token);
		dest.writeString(nickname);
		dest.writeString(avatar);
		dest.writeString(s_avatar);
		dest.writeLong(expire_in);
		dest.writeLong(long_expire_in);
		dest.writeLong(last_login_time);
		dest.writeInt(is_login ? 1 : 0);
	}

	public static final Creator<TouristUserParceable> CREATOR = new Creator<TouristUserParceable>() {
		@Override
		public TouristUserParceable createFromParcel(Parcel in) {
			return new TouristUserParceable(in);
		}

		@Override
		public TouristUserParceable[] newArray(int size) {
			return new TouristUserParceable[size];
		}
	};
}
