package com.valrelia.android;

import android.content.Context;

import com.valrelia.android.dynamic.IConstant;
import com.valrelia.android.dynamic.SdkConstant;

/**
 * Creates what the SDK says of itself before SdkConfig is set up.
 */
public class SdkApi {

    public static IConstant sdkConstant;

    public static void init(Context context) {
        if (sdkConstant == null) {
            sdkConstant = new SdkConstant();
        }
    }
}
