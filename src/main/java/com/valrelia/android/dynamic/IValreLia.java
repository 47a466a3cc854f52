/*
 * The calls a game makes on the SDK. Most return nothing and report back through the listener they
 * are passed; createRole takes only the role's id and name, and setAccountListener hands over an
 * AccountCallBackListener.
 */
package com.valrelia.android.dynamic;

import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.OrderCallbackListener;

/**
 * The calls a game makes on the SDK.
 */
public interface IValreLia {

	void createRole(String roleID, String roleName);

	void exit(ExitCallbackListener listener);

	void getUserInfo(CallbackListener listener);

	void isLogin(CallbackListener listener);

	void login(CallbackListener listener);

	void logout(CallbackListener listener);

	void pay(String productId, String productName, String productDesc, String price, int priceType, int count,
			String extraInfo, String gsId, String rolename, String extendInfo, OrderCallbackListener callback);

	void register(CallbackListener listener);

	void setAccountListener(AccountCallBackListener listener);
}
