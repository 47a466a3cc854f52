/*
 * A three-way result callback: success with a Bundle, or failure or error with a ValreLiaError.
 */
package com.valrelia.android.callbacklistener;

import android.os.Bundle;

public interface CallbackListener {

	void onSuccess(Bundle bundle);

	void onFailed(ValreLiaError error);

	void onError(ValreLiaError error);
}
