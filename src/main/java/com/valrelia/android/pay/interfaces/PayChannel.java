package com.valrelia.android.pay.interfaces;

import java.util.List;

/**
 * A store that takes one payment. params are, in order: recharge order no, store product id, uid.
 */
public interface PayChannel {

    void startPayment(List<String> params, PayCallback callback);
}
