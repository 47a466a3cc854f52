package com.valrelia.android.api;

/**
 * The server's clock in milliseconds, the unit of the server's expire_times. It follows the
 * device clock until the server's time is known, then keeps the offset to it.
 */
public class ServerTime {

	public static volatile boolean ready = false;
	private static volatile long offset = 0;

	public static void set(long serverTimeMillis) {
		offset = serverTimeMillis - System.currentTimeMillis();
		ready = true;
	}

	public static long now() {
		return System.currentTimeMillis() + offset;
	}

	public static long getCurrentTime() {
		return now();
	}
}
