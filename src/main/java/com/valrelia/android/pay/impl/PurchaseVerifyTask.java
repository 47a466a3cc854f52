package com.valrelia.android.pay.impl;

import android.os.AsyncTask;

import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.utils.LoadingDialogUtils;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

/**
 * Has the SDK's server check the purchase just paid and deliver its goods, then tells the
 * payment's callback: 0 once the server has accepted it, 6 when it could not be delivered. An
 * accepted purchase (or one whose order the server delivered already) is no longer kept; any
 * other stays stored for PurchaseTask.
 */
public class PurchaseVerifyTask extends AsyncTask<String, Void, Boolean> {

    private final GooglePay googlePay;
    private final Purchase purchase;
    private int bsCode;
    private String bsMessage = "";

    public PurchaseVerifyTask(GooglePay googlePay, Purchase purchase) {
        this.googlePay = googlePay;
        this.purchase = purchase;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            PendingPurchaseVerifyTask.verify(googlePay.context, purchase);
            return true;
        } catch (ValreLiaExceptionCode e) {
            LogUtils.printExceptionStackTrace(e);
            bsCode = e.mCode;
            bsMessage = e.getMessage();
        } catch (IOException | HttpException e) {
            LogUtils.printExceptionStackTrace(e);
            bsCode = ValreLiaExceptionCode.E_FAIL;
            bsMessage = String.valueOf(e.getMessage());
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean delivered) {
        LoadingDialogUtils.dismiss();
        if (delivered) {
            googlePay.callback.onCallBack(googlePay.pendingOrders, 0, 0, "delivered", 0, "", "google");
        } else {
            googlePay.callback.onCallBack(googlePay.pendingOrders, 6, bsCode, bsMessage, -9999, "", "google");
        }
    }
}
