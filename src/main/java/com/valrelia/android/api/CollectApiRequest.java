package com.valrelia.android.api;

import android.content.Context;
import android.os.Looper;

import com.valrelia.android.core.RemoteRequests;
import com.valrelia.android.helper.PayClient;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.utils.JsonUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.PrefsUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpException;

/**
 * Sends the SDK's reports to the server (RemoteRequests.report). A report is one map of params:
 * the ids given to the constructor, an event number, the server time (ts) and the report's own
 * fields. One that can't be sent (no connection, or an HTTP error status) is added to the
 * collectApi_params_cache list, which ApiCollector's thread sends later through
 * collect(Context, Map); one the server refuses is only logged. Reports made on the main thread
 * are sent from a background thread.
 */
public class CollectApiRequest {

    private static final int EVENT_ACTIVATE = 60100;
    private static final int EVENT_CREATE_ROLE = 60300;
    private static final int EVENT_PAY = 60400;
    private static final int EVENT_PAY_STEP = 60401;
    private static final int EVENT_PAY_INFO = 60402;
    private static final int EVENT_PAY_RESULT = 60403;
    private static final int EVENT_ACTION = 60500;

    private static final String CACHE_KEY = "collectApi_params_cache";
    private static final Object cacheLock = new Object();
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    private final Context context;
    private final Map<String, String> ids = new LinkedHashMap<>();

    /** Ids from SdkConfig and the stored login. */
    public CollectApiRequest(Context context) {
        this(context, SdkConfig.serverId, SdkConfig.merchantId, SdkConfig.appId, PayClient.loginUid(context),
                SdkConfig.sdkToken, SdkConfig.sdkVersion, SdkConfig.channel, SdkConfig.version);
    }

    /**
     * The callers fill the slots differently (ValreLia.pay: zone, product id, target id, sdk name;
     * ForeignPayActivity: server id, uid, sdk token, version), so they are sent as given.
     */
    public CollectApiRequest(Context context, String zoneOrServerId, String merchantId, String appId,
                             String uidOrProductId, String targetOrToken, String sdkNameOrVersion, String channel,
                             String version) {
        this.context = context.getApplicationContext();
        ids.put("server_id", zoneOrServerId);
        ids.put("merchant_id", merchantId);
        ids.put("app_id", appId);
        ids.put("uid", uidOrProductId);
        ids.put("token", targetOrToken);
        ids.put("sdk", sdkNameOrVersion);
        ids.put("channel", channel);
        ids.put("version", version);
    }

    /** A payment log entry, such as ValreLia.pay's "user start pay". */
    public void report(int status, String money, String userName, String role, String gameMoney, String bsTradeNo,
                       String outTradeNo, String itemName, int bsCode, String bsMessage, int thirdCode,
                       String thirdMessage, String channel) {
        post(payLog(EVENT_PAY, status, money, userName, role, gameMoney, bsTradeNo, outTradeNo, itemName, bsCode,
                bsMessage, thirdCode, thirdMessage, channel));
    }

    /** An action's outcome, such as ForeignPayActivity's order refused for a tourist. */
    public void report(String type, String closed, String tourist, String action, String label) {
        post(params(EVENT_ACTION, "type", type, "closed", closed, "tourist", tourist, "action", action,
                "label", label));
    }

    public void reportPayStep(String rechargeOrderNo, String orderId, String token, int bsCode, String bsMessage,
                              int thirdCode, String thirdMessage, String channel) {
        post(params(EVENT_PAY_STEP, "recharge_order_no", rechargeOrderNo, "order_id", orderId,
                "purchase_token", token, "bs_code", String.valueOf(bsCode), "bs_message", bsMessage,
                "third_code", String.valueOf(thirdCode), "third_message", thirdMessage, "pay_channel", channel));
    }

    public void reportPayInfo(String rechargeOrderNo, String price, String currency, String code) {
        post(params(EVENT_PAY_INFO, "recharge_order_no", rechargeOrderNo, "price", price, "currency", currency,
                "result_code", code));
    }

    /** A payment's end: status 0 paid, 1 failed. */
    public void logPayResult(int status, String money, String userName, String role, String gameMoney,
                             String bsTradeNo, String outTradeNo, String itemName, int bsCode, String bsMessage,
                             int thirdCode, String thirdMessage, String channel) {
        post(payLog(EVENT_PAY_RESULT, status, money, userName, role, gameMoney, bsTradeNo, outTradeNo, itemName,
                bsCode, bsMessage, thirdCode, thirdMessage, channel));
    }

    /** Reports the device's activation (after RemoteRequests.prepareActivation) and stores that it was accepted. */
    public void activate() throws ValreLiaExceptionCode, IOException, HttpException {
        RemoteRequests.report(context, params(EVENT_ACTIVATE, "device_id", RemoteRequests.deviceId(context)));
        PrefsUtils.putString(context, "collectApi_activate", String.valueOf(ServerTime.now()));
    }

    /** Sends params made earlier (ApiCollector's cached reports), caching them again if that fails. */
    public void collect(Context context, Map<String, String> params) {
        post(new LinkedHashMap<>(params));
    }

    /** Sends an event with its JSON data (60300: a created role); a report that can't be sent is cached. */
    public void collect(int event, String json) throws ValreLiaExceptionCode {
        Map<String, String> params = params(event, "data", json);
        try {
            send(params);
        } catch (IOException | HttpException e) {
            cache(params);
            throw new ValreLiaExceptionCode(ValreLiaExceptionCode.E_FAIL, String.valueOf(e.getMessage()));
        }
    }

    private Map<String, String> payLog(int event, int status, String money, String userName, String role,
                                       String gameMoney, String bsTradeNo, String outTradeNo, String itemName,
                                       int bsCode, String bsMessage, int thirdCode, String thirdMessage,
                                       String channel) {
        return params(event, "status", String.valueOf(status), "money", money, "user_name", userName, "role", role,
                "game_money", gameMoney, "bs_trade_no", bsTradeNo, "out_trade_no", outTradeNo, "item_name", itemName,
                "bs_code", String.valueOf(bsCode), "bs_message", bsMessage, "third_code", String.valueOf(thirdCode),
                "third_message", thirdMessage, "pay_channel", channel);
    }

    private Map<String, String> params(int event, String... keyValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, String> id : ids.entrySet()) {
            params.put(id.getKey(), id.getValue() == null ? "" : id.getValue());
        }
        params.put("event", String.valueOf(event));
        params.put("ts", String.valueOf(ServerTime.now()));
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        return params;
    }

    private void post(final Map<String, String> params) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            deliver(params);
            return;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                deliver(params);
            }
        });
    }

    private void deliver(Map<String, String> params) {
        try {
            send(params);
        } catch (IOException | HttpException e) {
            LogUtils.printExceptionStackTrace(e);
            cache(params);
        } catch (ValreLiaExceptionCode e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    /** Once the server accepted a created role, it is not reported again. */
    private void send(Map<String, String> params) throws ValreLiaExceptionCode, IOException, HttpException {
        RemoteRequests.report(context, params);
        if (String.valueOf(EVENT_CREATE_ROLE).equals(params.get("event"))) {
            PrefsUtils.putString(context, "collectApi_create_role", params.get("data"));
        }
    }

    @SuppressWarnings("unchecked")
    private void cache(Map<String, String> params) {
        synchronized (cacheLock) {
            Object stored = JsonUtils.decode(PrefsUtils.getString(context, CACHE_KEY));
            LinkedList<Object> list = stored instanceof LinkedList ? (LinkedList<Object>) stored
                    : new LinkedList<Object>();
            list.add(params);
            PrefsUtils.putString(context, CACHE_KEY, JsonUtils.encode(list));
        }
    }
}
