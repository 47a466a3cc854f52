/*
 * Carries an error code and its text; toString joins them with a colon, so code 5 and message
 * "timeout" print as 5:timeout.
 */
package com.valrelia.android.callbacklistener;

public class ValreLiaError {

	public int code;
	public String message;

	public ValreLiaError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return code + ":" + message;
	}
}
