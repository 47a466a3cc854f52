package com.valrelia.android.utils;

import android.util.Log;

/**
 * The SDK's log: one tag, debug and error lines, and stack traces of caught exceptions.
 */
public class LogUtils {

	private static final String TAG = "ValreLia";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void printExceptionStackTrace(Exception e) {
		printThrowable(e);
	}

	public static void printThrowable(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
