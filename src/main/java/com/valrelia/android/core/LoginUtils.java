/*
 * Static front for the login checks: one UserLoginUtils, made when the class loads, answers every
 * call, and each call passes its own Context instead of one being held here.
 */
package com.valrelia.android.core;

import android.content.Context;

import com.valrelia.android.dynamic.IUtils;
import com.valrelia.android.utils.UserLoginUtils;

/**
 * The login checks the SDK's classes call statically, handed on to UserLoginUtils.
 */
public class LoginUtils {

    /**
     * Typed as IUtils, so only the interface's methods can be reached through it.
     */
    private static final IUtils utils = new UserLoginUtils();

    public static boolean checkIsLogined(Context context) {
        return utils.checkIsLogined(context);
    }

    public static boolean checkIsTouristLogined(Context context) {
        return utils.checkIsTouristLogined(context);
    }

    public static boolean isConnectingToInternet(Context context) {
        return utils.isConnectingToInternet(context);
    }
}
