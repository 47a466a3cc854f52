/*
 * An order result callback; every outcome carries extraInfo, success also gives bsTradeNo and the
 * others a ValreLiaError.
 */
package com.valrelia.android.callbacklistener;

public interface OrderCallbackListener {

	void onSuccess(String extraInfo, String bsTradeNo);

	void onFailed(String extraInfo, ValreLiaError error);

	void onError(String extraInfo, ValreLiaError error);
}
