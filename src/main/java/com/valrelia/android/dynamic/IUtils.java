/*
 * Declares the checks and helpers that LoginUtils forwards to and UserLoginUtils implements. Text
 * checks take a string and answer whether it passes, and login checks come in pairs that read
 * either the stored login through a Context or a user object they are given.
 */
package com.valrelia.android.dynamic;

import android.content.Context;

import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;

/**
 * The SDK's input checks, login state rules and unit helpers.
 */
public interface IUtils {
	boolean checkAccount4Bili(String account);
	boolean checkAccountQQ(String account);
	boolean checkCaptcha(String captcha);
	boolean checkEmail(String email);
	boolean checkForeignPhone(String phone);
	boolean checkIsLogined(Context context);
	boolean checkIsLogined(UserParcelable user);
	boolean checkIsTouristLogined(Context context);
	boolean checkIsTouristLogined(TouristUserParceable user);
	boolean checkIsTouristReToken(Context context);
	boolean checkIsTouristReToken(TouristUserParceable user);
	/**
	 * Answers a status code, which ApiClient compares with UserLoginUtils constants such as
	 * STATUS_EXPIRED, instead of yes or no.
	 */
	int checkLoginedStatus(Context context);
	boolean checkPassword(String password);
	boolean checkPhone(String phone);
	int checkTouristLoginedStatus(Context context);
	/**
	 * dip2px and px2dip convert between density-independent pixels and pixels for the Context's
	 * screen and return an int.
	 */
	int dip2px(Context context, float dpValue);
	float getRawSize(Context context, int unit, float size);
	UserParcelable getUserParcelable(Context context);
	boolean isConnectingToInternet(Context context);
	void loginTourist(Context context);
	void loginout(Context context);
	void loginoutTourist(Context context);
	void loginoutUser(Context context);
	int px2dip(Context context, float pxValue);
}
