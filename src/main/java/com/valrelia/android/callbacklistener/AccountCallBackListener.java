/*
 * A callback for when the stored login's token is no longer accepted.
 */
package com.valrelia.android.callbacklistener;

public interface AccountCallBackListener {

	void onAccountInvalid();
}
