/*
 * Gathers build, telephony and display details into a fresh JSONObject on every call. getVal
 * rebuilds the whole object and returns a single key's value as a string. A missing key or any
 * error yields an empty string.
 */
package com.valrelia.android.dc.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.URLEncoder;

import org.json.JSONObject;

import com.valrelia.android.utils.LogUtils;

public class DeviceInfo {

	private Context mContext;

	public DeviceInfo(Context c){
		mContext = c;
	}
	public String getVal(String key){
		String s = "";
		try {
			JSONObject info = getDeviceInfo();
			// JSONObject.getString coerces non-string values, so the integer under "sdk" comes
			// back as its decimal text.
			s = info.getString(key);
		}catch (Exception e){

		}
		return s;
	}
	public JSONObject getDeviceInfo(){
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		JSONObject json = new JSONObject();
		try {
			json.put("brand", Build.BRAND);
			json.put("model", Build.MODEL);
			json.put("sdk", Build.VERSION.SDK_INT);
			json.put("release", Build.VERSION.RELEASE);
			// Without a TelephonyManager the telephony keys are absent, and getVal returns "" for
			// them.
			if(tm != null) {
				json.put("NetworkCountryIso", tm.getNetworkCountryIso());
				json.put("NetworkOperator", tm.getNetworkOperator());
				// Only the network operator name is URL-encoded; the SIM operator name is stored
				// as returned.
				json.put("NetworkOperatorName", URLEncoder.encode(tm.getNetworkOperatorName(),"UTF-8"));
				json.put("NetworkType", String.valueOf(tm.getNetworkType()));
				json.put("PhoneType", String.valueOf(tm.getPhoneType()));
				json.put("SimCountryIso", tm.getSimCountryIso());
				json.put("SimOperator", tm.getSimOperator());
				json.put("SimOperatorName", tm.getSimOperatorName());
				json.put("SimState", ""+tm.getSimState());
			}
			String ProvidersName = "UNKNOW";
			// The key ends with a space, so lookups through getVal must pass that exact string.
			json.put("ProvidersName ", ProvidersName);
			DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
			if(displayMetrics != null) {
				int width = displayMetrics.widthPixels;
				int height = displayMetrics.heightPixels;
				// The smaller dimension comes first, so orientation does not change the value. For
				// example, 2340 by 1080 pixels at 440 dpi gives "1080*2340*440".
				json.put("Display", Math.min(width, height) + "*" + Math.max(width, height)+"*"+displayMetrics.densityDpi);
			}
		} catch ( Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		// The whole object is logged on every call, including each getVal.
		LogUtils.d("head:"+json.toString());
		return json;
	}

	private String translateNullValue(String s){
		return s == null?"":s;
	}
}
