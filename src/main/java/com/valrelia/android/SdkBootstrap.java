package com.valrelia.android;

import com.valrelia.android.api.UserSessionKeeper;

/**
 * What starts once the ValreLia instance exists: the session keeper.
 */
public class SdkBootstrap {

    private static UserSessionKeeper keeper;

    public static synchronized void init() {
        if (keeper != null) {
            keeper.deactivate();
            keeper.interrupt();
        }
        keeper = UserSessionKeeper.forStoredLogin(ValreLia.getInstance().getContext().getApplicationContext());
        keeper.start();
    }
}
