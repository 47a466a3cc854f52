/*
 * A lazily created singleton that posts runnables to the main thread, to the shared worker pool,
 * or to a handler on the calling thread's looper.
 */
package com.valrelia.android.dc.utils;

import android.os.Handler;
import android.os.Looper;

import com.valrelia.android.dc.net.RealTimeThreadPool;

public class ThreadUtils {
	
	private ThreadUtils() {}
	/**
	 * The field is volatile so that double-checked locking publishes a fully constructed instance
	 * to other threads.
	 */
	private static volatile ThreadUtils sInstance;
	
	public static ThreadUtils getInstance() {
		if (null == sInstance) {
			synchronized (ThreadUtils.class) {
				if (null == sInstance) {
					sInstance = new ThreadUtils();
				}
			}
		}
		return sInstance;
	}
	
	public void postUI (Runnable runnable) {
		// A new Handler bound to the main looper is created on every call.
		Handler handler = new Handler(Looper.getMainLooper());
		post(handler, runnable);
	}
	public void postWorker (Runnable runnable) {
		RealTimeThreadPool.getInstance().execute(runnable);
	}
	
	/**
	 * This prepares a looper for the calling thread if it has none, but it never calls
	 * Looper.loop(). Runnables posted to the returned handler run only after the caller starts the
	 * loop.
	 */
	public Handler warm () {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		Handler handler = new Handler(Looper.myLooper());
		return handler;
	}
	public void post (Handler handler, Runnable target) {
		// A null handler or target is ignored without any error.
		if (null != handler && null!= target) {
			handler.post(target);
		}
	}
}
