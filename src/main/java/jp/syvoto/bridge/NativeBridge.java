package jp.syvoto.bridge;

import android.os.Build;

public class NativeBridge {

	/**
	 * The device's manufacturer and model, e.g. "Google Pixel 8".
	 */
	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
