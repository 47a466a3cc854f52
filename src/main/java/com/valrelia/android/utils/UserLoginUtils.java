/*
 * Gathers static helpers and IUtils methods used around login: input-format validators,
 * stored-session checks, license-agreement preferences, dp/px conversion and a probe for an
 * executable su binary. User and tourist records are read and written through UserStore and
 * TouristStore, and each session is judged by comparing ServerTime.getCurrentTime() with the
 * record's expire_in and long_expire_in. Agreement flags, the agreement switch and the
 * privacy-policy URL share one private preferences file, valrelia_state_agree_license, and the
 * flags are chosen by open numbers 2211, 2212 and 2213. getAppContext returns null until
 * setAppContext has run.
 */
package com.valrelia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.valrelia.android.activity.LicenseAgreementActivity;
import com.valrelia.android.api.ServerTime;
import com.valrelia.android.dynamic.IUtils;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserLoginUtils implements IUtils {

	/**
	 * Result codes of checkLoginedStatus and checkTouristLoginedStatus, from a usable token (1001)
	 * down to no usable session (1004).
	 */
	public static int STATUS_VALID = 1001;
	public static int STATUS_REFRESH_NEEDED = 1002;
	public static int STATUS_EXPIRED = 1003;
	public static int STATUS_NOT_LOGGED_IN = 1004;

	/**
	 * Set only by setAppContext, which keeps getApplicationContext() of its argument rather than
	 * the argument itself.
	 */
	private static Context appContext;
	
	/**
	 * 获取TypedArray对象的一个资源布局Id
	 * 
	 * @param typedArray
	 * @param index
	 * @param defValue
	 *            如果出异常，则返回defValue
	 */
	public static int getResourceId(TypedArray typedArray, int index,
			int defValue) {
		// getResourceId already returns defValue for an undefined attribute, so this initial value
		// only matters when the call throws.
		int identifier = defValue;
		try {
			identifier = typedArray.getResourceId(index, defValue);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		return identifier;
	}
	/**
	 * 获取Application 
	 */
	public static Context getAppContext() {
		return appContext;
	}
	
	/**
	 * 获取一个AttributeArray方便取布局中定义的属性值
	 * 
	 * @param context
	 * @param attrs
	 * @param attrId
	 */
	static public TypedArray obtainAttributeArray(Context context,
			AttributeSet attrs, int attrId) {
		// The one-element array puts attrId at index 0 of the result, so callers read it with
		// index 0.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				new int[] { attrId });
		return typedArray;
	}
	
	public static void startLicenseAgreement(Activity act, int type) {
		Intent i = new Intent(act, LicenseAgreementActivity.class);
		// The type goes out both as an extra and as the request code, so onActivityResult gets it
		// back as requestCode.
		i.putExtra("bundle_name_type_to_license", type);
		act.startActivityForResult(i, type);
	}
	public static void setAppContext(Context context) {
		appContext = context.getApplicationContext();
	}

	
	/**
	 * 2211 reads the tourist flag, 2212 the google flag and 2213 the facebook flag; any other
	 * number keeps state 0 and returns false.
	 */
	public static boolean isLicenseAgreed(Context context, int openNumber) {
		SharedPreferences pref = context.getSharedPreferences(
				"valrelia_state_agree_license", Context.MODE_PRIVATE);

		int stateOfAgree = 0;
		if (openNumber == 2211) {
			stateOfAgree = pref.getInt("valrelia_tourist_state_agree_license",
					0);
		} else if (openNumber == 2213) {
			stateOfAgree = pref.getInt("valrelia_facebook_state_agree_license",
					0);
		} else if (openNumber == 2212) {
			stateOfAgree = pref.getInt("valrelia_google_state_agree_license",
					0);
		}
		return stateOfAgree == 1;
	}

	public static boolean saveAgreementSwitch(Context context, int value,
			String url) {
		// Only 0 or 1 together with a non-empty URL is stored; anything else returns false and
		// leaves the preferences unchanged.
		if ((value != 1 && value != 0) || TextUtils.isEmpty(url)) {
			return false;
		}

		SharedPreferences pref = context.getSharedPreferences(
				"valrelia_state_agree_license", Context.MODE_PRIVATE);
		// commit() writes synchronously, so both values are persisted before true is returned.
		pref.edit().putInt("valrelia_switch_of_agreement", value)
				.putString("valrelia_switch_of_agreement_url", url).commit();
		return true;
	}

	/**
	 * Reads the fourth character of the first ls -l line, the owner-execute slot of the mode
	 * string, e.g. -rwsr-xr-x gives 's' and -rwxr-xr-x gives 'x', both counted as executable.
	 */
	public static boolean isOwnerExecutable(String path) {
		Process process = null;
		try {
			String line;
			String str = "ls -l " + path;
			process = Runtime.getRuntime().exec(str);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			// No output, or a line too short to hold the owner-execute slot, counts as not
			// executable.
			if ((line = in.readLine()) == null || line.length() < 4) {
				return false;
			}

			return line.charAt(3) == 's' || line.charAt(3) == 'x';

		} catch (IOException e) {
			return false;
		} finally {
			// Runs on every exit, including the early returns, so the child process is always
			// destroyed.
			if (process != null) {
				process.destroy();
			}
		}
	}

	public static int getAgreementSwitch(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"valrelia_state_agree_license", Context.MODE_PRIVATE);
		// Defaults to 1 when never saved, and any stored value other than 0 or 1 is also coerced
		// to 1 below.
		int value = pref.getInt("valrelia_switch_of_agreement", 1);

		if (value != 1 && value != 0) {
			value = 1;
		}

		return value;
	}

	/**
	 * Returns "1" when /system/bin/su, or failing that /system/xbin/su, exists and passes
	 * isOwnerExecutable; otherwise, or on any exception, "0".
	 */
	public static String getRootFlag() {
		String rootFlag = "0";
		try {
			// 检查系统路径中su文件是否存在
			if (new File("/system/bin/su").exists() && isOwnerExecutable("/system/bin/su")) {
				rootFlag = "1";
			} else {
				if (new File("/system/xbin/su").exists() && isOwnerExecutable("/system/xbin/su")) {
					rootFlag = "1";
				}
			}
		} catch (Exception e) {
		}
		return rootFlag;
	}

	/**
	 * 2211, 2212 and 2213 set their flag to 1 and return true; 2214 stores nothing and returns
	 * false, while any other number also stores nothing yet returns true.
	 */
	public static boolean saveLicenseAgreed(Context context, int openNumber) {
		SharedPreferences pref = context.getSharedPreferences(
				"valrelia_state_agree_license", Context.MODE_PRIVATE);

		SharedPreferences.Editor edit = pref.edit();
		if (openNumber == 2211) {
			edit.putInt("valrelia_tourist_state_agree_license", 1).commit();
			return true;
		} else if (openNumber == 2213) {
			edit.putInt("valrelia_facebook_state_agree_license", 1).commit();
			return true;
		} else if (openNumber == 2212) {
			edit.putInt("valrelia_google_state_agree_license", 1).commit();
			return true;
		} else if (openNumber == 2214) {
			return false;
		}
		return true;
	}

	
	public static String getPrivacyPolicyUrl(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"valrelia_state_agree_license", Context.MODE_PRIVATE);
		String urlOfPP = pref.getString(
				"valrelia_switch_of_agreement_url",
				"https://www.sdk-vendor.example/sdk/privacypolicy/");

		// Covers an empty string that was stored explicitly, which the getString default alone
		// would not replace.
		if (TextUtils.isEmpty(urlOfPP)) {
			urlOfPP = "https://www.sdk-vendor.example/sdk/privacypolicy/";
		}
		return urlOfPP;
	}
	@Override
	public boolean checkAccount4Bili(String account) {
		// matches() needs the whole string to fit, so 3 to 20 characters of anything but line
		// terminators pass.
		Pattern p = Pattern.compile(".{3,20}");
		Matcher m = p.matcher(account);
		return m.matches();
	}

	@Override
	public boolean checkAccountQQ(String account) {
		Pattern p = Pattern.compile("^\\d{8,11}$");
		Matcher m = p.matcher(account);
		return m.matches();
	}

	@Override
	public boolean checkCaptcha(String captcha) {

		// With matches(), e.g. "ab12" passes and "abc" or a nine-character string fails.
		Pattern p = Pattern.compile(".{4,8}$");
		Matcher m = p.matcher(captcha);
		return m.matches();
	}

	@Override
	public boolean checkEmail(String email) {
		Pattern p = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
		Matcher m = p.matcher(email);
		return m.matches();
	}

	@Override
	public boolean checkForeignPhone(String phone) {
		// Only length is checked, so up to 11 characters, even an empty string, returns true.
		if (phone.length() <= 11) {
			return true;
		}
		return false;
	}

	@Override
	public boolean checkIsLogined(Context context) {
		boolean isLogined = false;
		// Any exception while loading the stored user is swallowed and reported as not logged in.
		try {
			UserStore userStore = new UserStore(context);
			isLogined = checkIsLogined(userStore.getUser());
		} catch (Exception e) {

		}
		return isLogined;
	}

	@Override
	public boolean checkIsLogined(UserParcelable user) {
		boolean isLogined = false;
		// A null user or uid "0" fails at once; with a non-null token, platform other than 0 skips
		// expiry, while platform 0 also needs the current server time to be before expire_in.
		if (user != null && !TextUtils.equals("0", user.uid)) {
			LogUtils.d("cur:" + ServerTime.getCurrentTime() + " last:" + user.last_login_time
					+ " exp:" + user.expire_in);
			if (user.access_token != null) {
				// 如果platform不为0的话 则为第三方登陆
				if (user.platform != 0) {
					isLogined = true;
				} else {
					if (ServerTime.getCurrentTime() < user.expire_in) {
						isLogined = true;
						LogUtils.d(
								"current:" + ServerTime.getCurrentTime() + "expire_times"
										+ user.expire_in);
					}
				}
			}
		}
		return isLogined;
	}

	@Override
	public boolean checkIsTouristLogined(Context context) {
		boolean isLogined = false;
		try {

			TouristStore userStore = new TouristStore(context);
			TouristUserParceable user = userStore.getTourist();
			isLogined = checkIsTouristLogined(user);
		} catch (Exception e) {

		}
		return isLogined;
	}

	@Override
	public boolean checkIsTouristLogined(TouristUserParceable user) {
		boolean isLogined = false;
		// is_login must be true here, and checkIsTouristReToken adds the non-zero uid and expiry
		// checks, so a logged-out tourist with a still-valid token reads as not logged in.
		if (user != null && !TextUtils.isEmpty(user.access_token)
				&& !TextUtils.isEmpty(String.valueOf(user.uid))
				&& user.is_login) {
			isLogined = checkIsTouristReToken(user);
		}
		return isLogined;
	}

	@Override
	public boolean checkIsTouristReToken(Context context) {
		boolean isLogined = false;
		try {
			TouristStore userStore = new TouristStore(context);
			TouristUserParceable user = userStore.getTourist();
			isLogined = checkIsTouristReToken(user);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		return isLogined;
	}

	@Override
	public boolean checkIsTouristReToken(TouristUserParceable user) {
		boolean isLogined = false;
		if (user != null && user.uid != 0 && user.access_token != null) {
			// Strict comparison: at a current time equal to expire_in the token already counts as
			// expired.
			if (ServerTime.getCurrentTime() < user.expire_in) {
				LogUtils.d("current:" + ServerTime.getCurrentTime() + "expire_times"
						+ user.expire_in);
				isLogined = true;
			}
		}
		return isLogined;
	}

	@Override
	public int checkLoginedStatus(Context context) {

		UserStore userStore = new UserStore(context);
		UserParcelable user = userStore.getUser();
		// Platform other than 0 returns VALID without looking at token or times; otherwise, e.g.
		// expire_in 100 and long_expire_in 200, time 50 gives VALID, 150 REFRESH_NEEDED, 250
		// EXPIRED, and exactly 100 or 200 falls through to NOT_LOGGED_IN.
		if (user.platform != 0) {
			return STATUS_VALID;
		} else {
			if (user != null && !TextUtils.isEmpty(user.access_token)
					&& !TextUtils.equals(user.uid, "0")) {
				if (ServerTime.getCurrentTime() < user.expire_in) {
					return STATUS_VALID;
				} else {
					if (ServerTime.getCurrentTime() < user.long_expire_in
							&& ServerTime.getCurrentTime() > user.expire_in) {
						return STATUS_REFRESH_NEEDED;
					} else {
						if (ServerTime.getCurrentTime() > user.long_expire_in) {
							return STATUS_EXPIRED;
						}
					}
				}
			}
			return STATUS_NOT_LOGGED_IN;
		}
	}

	@Override
	public boolean checkPassword(String password) {
		Pattern p = Pattern.compile(".{6,31}");
		Matcher m = p.matcher(password);
		return m.matches();
	}

	@Override
	public boolean checkPhone(String phone) {
		Pattern p = Pattern.compile("\\d{8,11}$");
		Matcher m = p.matcher(phone);
		return m.matches();
	}

	@Override
	public int checkTouristLoginedStatus(Context context) {

		TouristStore userStore = new TouristStore(context);
		TouristUserParceable user = userStore.getTourist();

		// Same time ladder as checkLoginedStatus, with no platform shortcut and a numeric uid that
		// must be non-zero.
		if (user != null && !TextUtils.isEmpty(user.access_token)
				&& user.uid != 0) {
			if (ServerTime.getCurrentTime() < user.expire_in) {
				return STATUS_VALID;
			} else {
				if (ServerTime.getCurrentTime() < user.long_expire_in
						&& ServerTime.getCurrentTime() > user.expire_in) {
					return STATUS_REFRESH_NEEDED;
				} else {
					if (ServerTime.getCurrentTime() > user.long_expire_in) {
						return STATUS_EXPIRED;
					}
				}
			}
		}

		return STATUS_NOT_LOGGED_IN;
	}

	@Override
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds non-negative results to nearest, e.g. 3dp at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public float getRawSize(Context context, int unit, float size) {
		Resources r;
		// A null context falls back to the system display metrics.
		if (context == null) {
			r = Resources.getSystem();
		} else {
			r = context.getResources();
		}
		return TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
	}

	@Override
	public UserParcelable getUserParcelable(Context context) {
		UserParcelable user = new UserParcelable();
		UserStore store = new UserStore(context);
		try {
			String uid = store.getString("uid");
			String name = store.getString("nickname");
			// Returns null when uid or nickname is missing, or when a stored time is absent or not
			// a long, since Long.valueOf then throws and the catch below nulls the result.
			if (uid == null || uid.equals("") || TextUtils.isEmpty(name)) {
				user = null;
			} else {
				user.uid = uid;
				user.username = store.getString("username");
				user.nickname = store.getString("nickname");
				user.last_login_time = Long.valueOf(store
						.getString("last_login_time"));
				// The stored key is expire_times while the field filled is expire_in.
				user.expire_in = Long.valueOf(store.getString("expire_times"));
				user.avatar = store.getString("avatar");
				user.s_avatar = store.getString("s_avatar");
				user.original_password = store.getString("original_password");
				user.password = store.getString("password");
				user.access_token = store.getString("access_token");
				user.refresh_token = store.getString("refresh_token");
			}
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
			user = null;
		}

		return user;
	}

	@Override
	public boolean isConnectingToInternet(Context context) {

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();

			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Returns true as soon as any network reports CONNECTED, without regard to its
					// type.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void loginTourist(Context context) {

		TouristStore store = new TouristStore(context);
		TouristUserParceable user = store.getTourist();
		// Only the login flag and timestamp change; the saved token and expire_in still decide
		// checkIsTouristLogined.
		user.last_login_time = ServerTime.getCurrentTime();
		user.is_login = true;
		store.saveTourist(user);
	}

	@Override
	public void loginout(Context context) {

		loginoutUser(context);
		loginoutTourist(context);
	}

	@Override
	public void loginoutTourist(Context context) {

		TouristStore store = new TouristStore(context);
		TouristUserParceable user = store.getTourist();
		// The tourist record and its token stay; clearing is_login alone makes
		// checkIsTouristLogined return false.
		user.last_login_time = ServerTime.getCurrentTime();
		user.is_login = false;
		store.saveTourist(user);
	}

	@Override
	public void loginoutUser(Context context) {

		String original_password, username, remember_passwrod;
		UserStore userStore = new UserStore(context);
		// A fresh record replaces the stored user, dropping token, uid and times; for platform 0
		// the username, remember flag and password are carried over, and every platform keeps its
		// platform value.
		UserParcelable user = new UserParcelable();
		UserParcelable olduser = userStore.getUser();
		if (olduser.platform == 0) {
			username = olduser.username;
			remember_passwrod = olduser.remember_passwrod;
			// parseBoolean turns anything but a case-insensitive "true", null included, into
			// false, so the saved flag is "true" or "false".
			boolean t = Boolean.parseBoolean(remember_passwrod);
			original_password = olduser.password;
			user.original_password = original_password;
			// The old password goes into both password and original_password of the new record.
			user.password = original_password;
			user.remember_passwrod = String.valueOf(t);
			if (username != null && !username.equals("")) {
				user.username = username;
			}
		}
		user.platform = olduser.platform;
		new UserStore(context).saveUser(user);
	}

	@Override
	public int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same half-up rounding in reverse, e.g. 5px at density 1.5 gives 3.33 + 0.5 = 3.83, cast
		// to 3.
		return (int) (pxValue / scale + 0.5f);
	}
}
