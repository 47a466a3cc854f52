/*
 * Runs on its own thread and makes up to three uploads of the info's order number, uid, price and
 * currency. A true answer removes the info from GooglePayInfoStore and ends the thread. After a
 * false answer or a logged exception, the next attempt comes five seconds later. After the third
 * failure the info stays in the store.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.os.SystemClock;

import com.valrelia.android.core.RemoteRequests;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.GooglePayInfoStore;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Sends a stored price report to the SDK's server again and drops it from the store once
 * accepted. A few attempts, with a pause between them.
 */
public class GooglePayTask extends Thread {

    private static final int ATTEMPTS = 3;
    private static final long PAUSE_MILLIS = 5000;

    private final Context context;
    private final GooglePayInfo info;

    public GooglePayTask(Context context, GooglePayInfo info) {
        this.context = context.getApplicationContext();
        this.info = info;
    }

    @Override
    public void run() {
        for (int i = 0; i < ATTEMPTS; i++) {
            // There is no pause before the first attempt, so at most two 5-second waits occur.
            if (i > 0) {
                SystemClock.sleep(PAUSE_MILLIS);
            }
            try {
                if (RemoteRequests.uploadGooglePayInfo(context, info.getRechargeOrderNo(), info.getUid(),
                        info.getPrice(), info.getPriceCurrencyCode())) {
                    new GooglePayInfoStore(context).remove(info);
                    return;
                }
            } catch (ValreLiaExceptionCode | IOException | HttpException e) {
                LogUtils.printExceptionStackTrace(e);
            }
        }
    }
}
