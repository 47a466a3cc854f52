package com.valrelia.android.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One loading dialog at a time. Calls may come from any thread; the dialog is handled on the
 * main thread.
 */
public class LoadingDialogUtils {

	private static ProgressDialog dialog;

	/**
	 * The arguments are those of ProgressDialog.show, with the message as a string resource.
	 */
	public static void show(final Context context, final CharSequence title, final int messageResId,
			final boolean indeterminate, final boolean cancelable) {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				close(dialog);
				dialog = ProgressDialog.show(context, title, context.getString(messageResId), indeterminate,
						cancelable);
			}
		});
	}

	/**
	 * Does nothing when no dialog shows.
	 */
	public static void dismiss() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				close(dialog);
				dialog = null;
			}
		});
	}

	private static void close(ProgressDialog current) {
		if (current == null || !current.isShowing()) {
			return;
		}
		try {
			current.dismiss();
		} catch (IllegalArgumentException e) {
			// The activity that showed it has already left its window.
			LogUtils.printExceptionStackTrace(e);
		}
	}

	private static void runOnMainThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}

}
