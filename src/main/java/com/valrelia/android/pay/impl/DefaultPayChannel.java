package com.valrelia.android.pay.impl;

import com.valrelia.android.pay.interfaces.PayCallback;
import com.valrelia.android.pay.interfaces.PayChannel;

import java.util.List;

/**
 * The channel for any pay type other than Google Play: no such store is supported.
 */
public class DefaultPayChannel implements PayChannel {

    @Override
    public void startPayment(List<String> params, PayCallback callback) {
        callback.onCallBack(params, 3, 1003, "not supported", -9999, "", "default");
    }
}
