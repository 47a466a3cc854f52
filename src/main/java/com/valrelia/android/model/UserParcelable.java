package com.valrelia.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * An account login as stored on the device. uid is "0" when nobody is logged in; expire_in,
 * long_expire_in and last_login_time are epoch milliseconds of the server's clock.
 */
public class UserParcelable implements Parcelable, Cloneable {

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

	public UserParcelable() {
	}

	protected UserParcelable(Parcel in) {
		uid = in.readString();
		username = in.readString();
		nickname = in.readString();
		access_token = in.readString();
		refresh_token = in.readString();
		avatar = in.readString();
		s_avatar = in.readString();
		original_password = in.readString();
		password = in.readString();
		remember_passwrod = in.readString();
		third_accessKey = in.readString();
		expire_in = in.readLong();
		long_expire_in = in.readLong();
		last_login_time = in.readLong();
		platform = in.readInt();
	}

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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uid);
		dest.writeString(username);
		dest.writeString(nickname);
		dest.writeString(access_token);
		dest.writeString(refresh_token);
		dest.writeString(avatar);
		dest.writeString(s_avatar);
		dest.writeString(original_password);
		dest.writeString(password);
		dest.writeString(remember_passwrod);
		dest.writeString(third_accessKey);
		dest.writeLong(expire_in);
		dest.writeLong(long_expire_in);
		dest.writeLong(last_login_time);
		dest.writeInt(platform);
	}

	public static final Creator<UserParcelable> CREATOR = new Creator<UserParcelable>() {
		@Override
		public UserParcelable createFromParcel(Parcel in) {
			return new UserParcelable(in);
		}

		@Override
		public UserParcelable[] newArray(int size) {
			return new UserParcelable[size];
		}
	};
}
