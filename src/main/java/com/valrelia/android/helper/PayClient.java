package com.valrelia.android.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valrelia.android.activity.ForeignPayActivity;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.core.LoginUtils;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.UserStore;
import com.valrelia.android.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one payment through ForeignPayActivity and waits, on this process's lock in ApiClient,
 * for the result text the screen puts in ApiClient.resultMap. Must not run on the main thread.
 */
public class PayClient {

    private final Context context;

    public PayClient(Context context) {
        this.context = context;
    }

    public String createOrder(String productId, String productName, String productDesc, String price,
                              int priceType, int count, String extraInfo, String gsId, String rolename,
                              String extendInfo) {
        PayRequest request = new PayRequest();
        request.out_trade_no = productId;
        request.item_name = productName;
        request.item_desc = productDesc;
        request.extension_info = extendInfo;
        request.money = price;
        request.game_money = count;
        request.role = rolename;
        request.version = SdkConfig.sdkVersion;
        request.uid = loginUid(context);
        request.username = touristOnly(context) ? new TouristStore(context).getTourist().nickname
                : new UserStore(context).getUser().username;

        Intent intent = new Intent(context, ForeignPayActivity.class);
        intent.putExtra("request", request);
        intent.putExtra("appId", SdkConfig.appId);
        intent.putExtra("channel", SdkConfig.channel);
        intent.putExtra("serverId", SdkConfig.serverId);
        intent.putExtra("merchantId", SdkConfig.merchantId);
        intent.putExtra("key", SdkConfig.key);
        intent.putExtra("appKey", SdkConfig.appKey);
        return new ApiClient(context).waitForScreen(intent);
    }

    /**
     * The uid of the stored login that pays: the account's, or the tourist's when only a tourist
     * is logged in ("0" when nobody is).
     */
    public static String loginUid(Context context) {
        if (touristOnly(context)) {
            return String.valueOf(new TouristStore(context).getTourist().uid);
        }
        return new UserStore(context).getUser().uid;
    }

    private static boolean touristOnly(Context context) {
        return !LoginUtils.checkIsLogined(context) && LoginUtils.checkIsTouristLogined(context);
    }

    /**
     * Answers the caller named by the extras' CallingPid that the server refused the order
     * because recharge is closed to tourists (-15), and wakes it.
     */
    public static void notifyResult(Context context, Bundle extras) {
        int pid = extras.getInt("CallingPid");
        try {
            JSONObject result = new JSONObject();
            result.put("result", -1);
            result.put("error_code", ValreLiaExceptionCode.E_TOURIST_RECHARGE_CLOSED);
            result.put("error_msg", ValreLiaExceptionCode.getErrorMessage(ValreLiaExceptionCode.E_TOURIST_RECHARGE_CLOSED));
            ApiClient.answer(pid, result.toString());
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }
}
