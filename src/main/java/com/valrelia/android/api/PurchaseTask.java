package com.valrelia.android.api;

import android.content.Context;
import android.os.SystemClock;

import com.valrelia.android.pay.impl.PendingPurchaseVerifyTask;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Has the SDK's server check a stored purchase again (it delivers the goods if it hasn't yet) and
 * drops it from the store once accepted (or once the server tells it delivered the order already).
 * A few attempts, with a pause between them.
 */
public class PurchaseTask extends Thread {

    private static final int ATTEMPTS = 3;
    private static final long PAUSE_MILLIS = 5000;

    private final Context context;
    private final Purchase purchase;

    public PurchaseTask(Context context, Purchase purchase) {
        this.context = context.getApplicationContext();
        this.purchase = purchase;
    }

    @Override
    public void run() {
        for (int i = 0; i < ATTEMPTS; i++) {
            if (i > 0) {
                SystemClock.sleep(PAUSE_MILLIS);
            }
            try {
                PendingPurchaseVerifyTask.verify(context, purchase);
                return;
            } catch (ValreLiaExceptionCode e) {
                LogUtils.printExceptionStackTrace(e);
                if (e.mCode == ValreLiaExceptionCode.E_INDEX_IS_EXISTS) {
                    // The server has delivered this order already: nothing is left to check.
                    return;
                }
            } catch (IOException | HttpException e) {
                LogUtils.printExceptionStackTrace(e);
            }
        }
    }
}
