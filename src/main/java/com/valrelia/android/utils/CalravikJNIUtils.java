package com.valrelia.android.utils;

/**
 * Calls into the native library that ValreLia loads. The library is not part of this project, so
 * getValue is only declared, and httpDnsEnterprise carries on without it.
 */
public class CalravikJNIUtils {

	public static native String getValue(String value, int key);

	private static native void nativeHttpDnsEnterprise();

	/**
	 * Called on every start; when the native library is absent it only logs.
	 */
	public static void httpDnsEnterprise() {
		try {
			nativeHttpDnsEnterprise();
		} catch (Throwable e) {
			LogUtils.d("httpDnsEnterprise unavailable: " + e);
		}
	}
}
