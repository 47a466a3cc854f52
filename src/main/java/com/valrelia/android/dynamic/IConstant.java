package com.valrelia.android.dynamic;

/**
 * What the SDK says of itself: its name, version, and whether it is the Google Play build.
 */
public interface IConstant {

	String getSDK_NAME();

	String getSDK_Version();

	boolean isGoogleSDK();

	String getVersion();
}
