// Stand-in for the Facebook Android SDK's AppEventsLogger (com.facebook.android:facebook-core),
// which this project does not have: activateApp only checks that the SDK was initialized first, as
// the real one requires; nothing is sent anywhere.
package com.facebook.appevents;

import android.content.Context;

import com.facebook.FacebookSdk;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized, call sdkInitialize first");
        }
    }
}
