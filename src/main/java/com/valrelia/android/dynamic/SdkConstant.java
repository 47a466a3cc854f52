package com.valrelia.android.dynamic;

/**
 * The SDK's own name and version (not the app's: the app's version is BuildConfig.VERSION_NAME).
 */
public class SdkConstant implements IConstant {

	private static final String SDK_NAME = "valrelia";
	private static final String SDK_VERSION = "2.3.0";
	private static final String SDK_BUILD = "230";

	@Override
	public String getSDK_NAME() {
		return SDK_NAME;
	}

	@Override
	public String getSDK_Version() {
		return SDK_VERSION;
	}

	@Override
	public boolean isGoogleSDK() {
		return true;
	}

	@Override
	public String getVersion() {
		return SDK_BUILD;
	}
}
