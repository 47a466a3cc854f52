package com.valrelia.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}

	public static void showToast(Context context, String message) {
		show(context, message, Toast.LENGTH_SHORT);
	}

	/**
	 * For messages that carry an error text: shown for the long duration.
	 */
	public static void showToastMessage(Context context, String message) {
		show(context, message, Toast.LENGTH_LONG);
	}

	/**
	 * A toast must be made on a looper thread, so a call from another thread is posted to the
	 * main thread.
	 */
	private static void show(final Context context, final String message, final int duration) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, message, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, duration).show();
				}
			});
		}
	}

}
