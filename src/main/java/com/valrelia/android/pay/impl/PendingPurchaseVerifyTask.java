package com.valrelia.android.pay.impl;

import android.content.Context;
import android.os.AsyncTask;

import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.core.RemoteRequests;
import com.valrelia.android.helper.PayClient;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.pay.model.PurchaseStore;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Has the SDK's server check a purchase the store still held from an earlier payment. Nobody
 * waits for it: an accepted purchase (or one whose order the
 * server has delivered already) is no longer kept, any other stays stored for PurchaseTask.
 */
public class PendingPurchaseVerifyTask extends AsyncTask<String, Void, Void> {

    private final GooglePay googlePay;
    private final Purchase purchase;

    public PendingPurchaseVerifyTask(GooglePay googlePay, Purchase purchase) {
        this.googlePay = googlePay;
        this.purchase = purchase;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            verify(googlePay.context, purchase);
        } catch (ValreLiaExceptionCode | IOException | HttpException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return null;
    }

    /**
     * Has the server check the purchase (it delivers the goods if it hasn't yet). An accepted
     * purchase, or one whose order the server has delivered already, is no longer kept.
     */
    public static void verify(Context context, Purchase purchase)
            throws ValreLiaExceptionCode, IOException, HttpException {
        try {
            RemoteRequests.verifyPurchase(context, purchase.getmRechargeOrderNo(), PayClient.loginUid(context),
                    purchase.getOriginalJson(), purchase.getSignature());
            new PurchaseStore(context).remove(purchase);
        } catch (ValreLiaExceptionCode e) {
            if (e.mCode == ValreLiaExceptionCode.E_INDEX_IS_EXISTS) {
                new PurchaseStore(context).remove(purchase);
            }
            throw e;
        }
    }
}
