package com.valrelia.android.pay.interfaces;

import java.util.List;

/**
 * A channel's answer: payResultCode 0 paid and delivered, 1 cancelled, 2 failed, 3 store not
 * supported, 4 item already owned, 5 purchase data unreadable, 6 delivery failed, 7 store could
 * not be started; then the SDK's code and message, the store's code and message, the channel name.
 */
public interface PayCallback {

    void onCallBack(List<String> params, int payResultCode, int bsCode, String bsMessage, int thirdCode,
                    String thirdMessage, String channelName);
}
