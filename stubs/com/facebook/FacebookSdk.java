// Stand-in for the Facebook Android SDK's FacebookSdk (com.facebook.android:facebook-core), which
// this project does not have: it only remembers that the SDK was initialized, and with which app.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
