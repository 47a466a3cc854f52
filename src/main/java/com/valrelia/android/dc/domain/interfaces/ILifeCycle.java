package com.valrelia.android.dc.domain.interfaces;

import android.app.Activity;

/**
 * The host activity's lifecycle as the collector follows it.
 */
public interface ILifeCycle {

    void appOnline(Activity activity);

    void appOffline(Activity activity);

    void appDestroy(Activity activity);
}
