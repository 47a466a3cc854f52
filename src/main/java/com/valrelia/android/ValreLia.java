/*
 * Serves as the single shared entry point of an account and payment SDK. initialize builds one
 * instance, which sets up config, the API session and data collection and restarts stored purchase
 * and payment tasks. Each account or order call runs its request on a new thread through ApiClient
 * or PayClient and parses the JSON reply: a result of 1 gives onSuccess, any other result gives
 * onFailed with the server's error_code and error_msg, and an empty reply or bad JSON gives
 * onError with code 2001. notifyZone stores zone and role details in static SdkConfig fields, and
 * pay checks them before it creates an order. Network-error dialogs go through the handler kept at
 * construction.
 */
package com.valrelia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.valrelia.android.core.LoginUtils;
import com.valrelia.android.core.RemoteRequests;
import com.valrelia.android.api.ApiCollector;
import com.valrelia.android.api.CollectApiRequest;
import com.valrelia.android.api.GooglePayTask;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.PurchaseTask;
import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.dynamic.IConstant;
import com.valrelia.android.dynamic.IValreLia;
import com.valrelia.android.helper.ApiClient;
import com.valrelia.android.helper.PayClient;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserStore;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.GooglePayInfoStore;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.pay.model.PurchaseStore;
import com.valrelia.android.utils.CalravikJNIUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.PrefsUtils;
import com.valrelia.android.utils.Res;
import com.valrelia.android.utils.UserLoginUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IValreLia; instances are created only through initialize, because the constructor is
 * private.
 */
public class ValreLia implements IValreLia {

    /**
     * Set only by the first initialize call; getInstance returns null before that.
     */
    private static ValreLia instance;
    /**
     * Set by setAccountListener; the field is public, so other code can read it directly.
     */
    public AccountCallBackListener mAccountCallBack;
    /**
     * The Activity given at construction; every client, store and dialog here is built from it,
     * and it is never reassigned.
     */
    Activity context;
    /**
     * Localized request-failed text, read once in the constructor and used as the message of every
     * 2001 error.
     */
    private String errorMessage;
    /**
     * showNetworkErrorDialog posts to this handler, so the dialog is built on the handler's thread
     * instead of the worker thread that detected the problem.
     */
    private Handler handler;

    /**
     * Runs setup in this order: native library, app context, SDK constants, config, handler, API
     * client session, collector, error text, then resumption of stored purchases and payments.
     */
    @SuppressLint("NewApi")
    private ValreLia(boolean isBSSDK, Activity context, String appid, String app_secret, String app_channelId,
                     String app_targetId, Handler handler) {

        // If the native library fails to load, the Throwable is caught and ignored, and
        // construction continues.
        try {
            System.loadLibrary("komoeutils");
        } catch (Throwable cause) {
        }

        UserLoginUtils.setAppContext(context);
        SdkApi.init(context);
        // sdkConstant is read only after SdkApi.init(context) above; its name, versions and Google
        // flag are passed on to SdkConfig.init.
        IConstant sdkInfo = SdkApi.sdkConstant;
        CalravikJNIUtils.httpDnsEnterprise();
        SdkConfig.init(context, appid, app_secret, app_channelId, app_targetId, sdkInfo.getSDK_NAME(),
                sdkInfo.getSDK_Version(), sdkInfo.isGoogleSDK(), sdkInfo.getVersion());
        this.context = context;

        // A null handler is replaced by new Handler(), which binds to the calling thread's Looper,
        // so initialize must then be called on a thread that has one, such as the main thread.
        if (handler != null) {
            this.handler = handler;
        } else {
            this.handler = new Handler();
        }

        if (LoginUtils.isConnectingToInternet(this.context)) {
            LogUtils.d("");
        } else {
            LogUtils.d("");
        }

        LogUtils.d("debug:" + this + " BSGame");

        // The client is initialized, its session restored and its config synced before stored
        // purchases and payments are resumed at the end.
        ApiClient client = new ApiClient(this.context);
        client.init();
        client.restoreSession();
        client.syncConfig();

        // Collection starts once per process, because the constructor runs only on the first
        // initialize.
        ApiCollector.startCollector(context);
        // This relies on Res having been initialized; initialize calls Res.init just before
        // constructing.
        this.errorMessage = this.context.getResources().getString(Res.string.request_failed);

        // Stored work is resumed last, after config and session are in place.
        resumePurchases();
        resumePayments();
    }

    /**
     * Calls start() on a new PurchaseTask for each Purchase in PurchaseStore; if getAll returns
     * null, no tasks are started.
     */
    private void resumePurchases() {
        PurchaseStore store = new PurchaseStore(context);
        List<Purchase> ps = store.getAll();
        if (ps != null) {
            for (Purchase p : ps) {
                new PurchaseTask(context, p).start();
            }
        }
    }

    /**
     * Same as resumePurchases, but for the GooglePayInfo entries in GooglePayInfoStore, each
     * started as its own GooglePayTask.
     */
    private void resumePayments() {
        GooglePayInfoStore store = new GooglePayInfoStore(context);
        List<GooglePayInfo> ps = store.getAll();
        if (ps != null) {
            for (GooglePayInfo p : ps) {
                new GooglePayTask(context, p).start();
            }
        }
    }

    /**
     * Facebook SDK initialization.
     *
     * @param activity
     * @return true If it is successfully initialized.
     */
    public static boolean facebookInit(final Activity activity) {
        // The SDK is initialized and app events activated only when it is not already initialized.
        // Any exception is logged and swallowed, and the return value reports the SDK's state
        // afterwards, so a failed first attempt returns false.
        try {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(activity.getApplicationContext());
                AppEventsLogger.activateApp(activity);
            }
        } catch (Exception ex) {
            LogUtils.printExceptionStackTrace(ex);
        }

        return FacebookSdk.isInitialized();
    }

    /**
     * Returns null until initialize has been called.
     */
    public static ValreLia getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the instance; later calls return it unchanged and ignore all of
     * their arguments, including a different Activity or handler.
     */
    public static ValreLia initialize(boolean isBSSDK, Activity context, String app_id, String app_secret,
                                      String app_channelId, String app_targetId, Handler handler) {

        if (instance == null) {
            // Res is initialized before the constructor because the constructor reads
            // Res.string.request_failed.
            Res.init(context.getApplicationContext());
            instance = new ValreLia(isBSSDK, context, app_id, app_secret, app_channelId, app_targetId, handler);
            // Exception codes, bootstrap and Facebook setup follow construction and also run only
            // on the first call.
            ValreLiaExceptionCode.init();
            SdkBootstrap.init();
            facebookInit(context);
        }

        return instance;
    }

    /**
     * Returns the same SDK version string that the constructor passed to SdkConfig.init.
     */
    public String SdkVersion() {
        return SdkApi.sdkConstant.getSDK_Version();
    }

    /**
     * Confirming the dialog and cancelling it both call listener.onError with code 2002 and the
     * network_error text; onSuccess is never called from here.
     */
    protected void showNetworkErrorDialog(final CallbackListener listener) {
        Runnable r = new Runnable() {
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(ValreLia.this.context);
                dialog.setTitle(Res.string.network_error_title);
                dialog.setMessage(Res.string.network_error_message);
                dialog.setPositiveButton(Res.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onError(
                                new ValreLiaError(2002, ValreLia.this.context.getResources().getString(Res.string.network_error)));
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface arg0) {
                        listener.onError(
                                new ValreLiaError(2002, ValreLia.this.context.getResources().getString(Res.string.network_error)));
                    }
                });
                dialog.show();
            }
        };
        // Callers such as pay and register invoke this from worker threads, so posting hands the
        // dialog work to the handler's thread.
        this.handler.post(r);
    }

    /**
     * Sends a role-creation event with code 60300 on a new thread. If the preference
     * collectApi_create_role already holds a non-empty value, it returns at once without sending
     * anything.
     */
    @Override
    public void createRole(String roleID, String roleName) {
        String hasCreateRole = PrefsUtils.getString(context, "collectApi_create_role");
        if (!TextUtils.isEmpty(hasCreateRole)) { return; }
        new Thread() {
            @Override
            public void run() {
                CollectApiRequest collector = new CollectApiRequest(context);

                try {

                    // JSONObject.quote escapes and wraps each value, so roleID 42 with roleName
                    // a"b gives {"roleID":"42","roleName":"a\"b"}.
                    collector.collect(60300, String.format("{\"roleID\":%s,\"roleName\":%s}",
                            JSONObject.quote(roleID), JSONObject.quote(roleName)));

                } catch (ValreLiaExceptionCode e) {
                    // Collection errors are only logged; the caller gets no signal either way.
                    LogUtils.printExceptionStackTrace(e);
                }
            }
        }.start();
    }

    /**
     * On a new thread, calls listener.onExit only when the reply parses and its result is 1. An
     * empty reply, another result or a parse error calls nothing on the listener.
     */
    @Override
    @Deprecated
    public void exit(final ExitCallbackListener listener) {
        new Thread() {
            public void run() {
                ApiClient client = new ApiClient(ValreLia.this.context);
                String responseBody = client.exit();
                if (responseBody != null && !responseBody.equalsIgnoreCase("")) {
                    try {
                        JSONObject resultJson = new JSONObject(responseBody);
                        if (1 == resultJson.getInt("result")) {
                            listener.onExit();
                            return;
                        }

                    } catch (Exception e) {
                        LogUtils.printExceptionStackTrace(e);
                    }

                }

            }

        }.start();
    }

    /**
     * Returns the Activity given to the first initialize call.
     */
    public Activity getContext() {
        return this.context;
    }

    /**
     * On a worker thread, maps a result of 1 to a bundle holding the int result plus uid,
     * username, token, login-time and avatar fields. optString turns any missing field into an
     * empty string.
     */
    @Override
    public void getUserInfo(final CallbackListener listener) {
        new Thread() {
            public void run() {
                ApiClient client = new ApiClient(ValreLia.this.context);
                String responseBody = client.getUserInfo();

                if (responseBody != null && !responseBody.equalsIgnoreCase("")) {
                    try {
                        JSONObject resultJson = new JSONObject(responseBody);
                        if (1 == resultJson.getInt("result")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            bundle.putString("uid", resultJson.optString("uid"));
                            bundle.putString("username", resultJson.optString("username"));
                            bundle.putString("access_token", resultJson.optString("access_token"));
                            bundle.putString("expire_times", resultJson.optString("expire_times"));
                            bundle.putString("refresh_token", resultJson.optString("refresh_token"));
                            bundle.putString("last_login_time", resultJson.optString("last_login_time"));
                            bundle.putString("s_avatar", resultJson.optString("s_avatar"));
                            bundle.putString("avatar", resultJson.optString("avatar"));
                            listener.onSuccess(bundle);
                            return;
                        }

                        // Reached for any result other than 1. If error_code or error_msg is
                        // missing, getInt or getString throws and the catch below reports 2001
                        // instead; for example, {"result":0} ends in onError 2001.
                        listener.onFailed(new ValreLiaError(resultJson.getInt("error_code"),
                                resultJson.getString("error_msg")));

                    } catch (JSONException e) {
                        LogUtils.printExceptionStackTrace(e);
                        // Covers malformed JSON, a missing result key and missing error fields
                        // alike.
                        listener.onError(new ValreLiaError(2001, ValreLia.this.errorMessage));
                    }
                } else {
                    listener.onError(new ValreLiaError(2001, ValreLia.this.errorMessage));
                }

            }
        }.start();
    }

    /**
     * Reports the server's login state as the boolean logined in the bundle. A result of 1 without
     * a logined key throws and ends in onError 2001, not onSuccess.
     */
    @Override
    public void isLogin(final CallbackListener listener) {
        new Thread() {
            public void run() {
                ApiClient client = new ApiClient(ValreLia.this.context);
                String responseBody = client.isLogin();

                if (responseBody != null && !responseBody.equalsIgnoreCase("")) {
                    try {
                        JSONObject resultJson = new JSONObject(responseBody);
                        if (1 == resultJson.getInt("result")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            bundle.putBoolean("logined", resultJson.getBoolean("logined"));
                            listener.onSuccess(bundle);
                            return;
                        }

                        listener.onFailed(new ValreLiaError(resultJson.getInt("error_code"),
                                resultJson.getString("error_msg")));

                    } catch (JSONException e) {
                        LogUtils.printExceptionStackTrace(e);
                        listener.onError(new ValreLiaError(2001, ValreLia.this.errorMessage));
                    }
                } else {
                    listener.onError(new ValreLiaError(2001, ValreLia.this.errorMessage));
                }

            }

        }.start();
    }

    /**
     * Success returns uid, username, nickname and token fields; optString gives empty strings for
     * absent ones. Unlike getUserInfo, it returns no avatar or last-login fields.
     */
    @Override
    public void login(final CallbackListener listener) {
        Thread t = new Thread() {
            public void run() {
                ApiClient client = new ApiClient(ValreLia.this.context);

                String responseBody = client.login();

                // the response carries access and refresh tokens, so only its presence is logged
                LogUtils.e("login_response:" + (responseBody != null));
                if (responseBody != null && !responseBody.equalsIgnoreCase("")) {
                    try {
                        JSONObject resultJson = new JSONObject(responseBody);
                        if (1 == resultJson.getInt("result")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            bundle.putString("uid", resultJson.optString("uid"));
                            bundle.putString("username", resultJson.optString("username"));
                            bundle.putString("nickname", resultJson.optString("nickname"));
                            bundle.putString("access_token", resultJson.optString("access_token"));
                            bundle.putString("expire_times", resultJson.optString("expire_times"));
                            bundle.putString("refresh_token", resultJson.optString("refresh_token"));
                            listener.onSuccess(bundle);
                            return;
                        }

                        // Example: {"result":0,"error_code":5,"error_msg":"x"} calls onFailed with
                        // code 5 and message x.
                        listener.onFailed(new ValreLiaError(resultJson.getInt("error_code"),
                                resultJson.getString("error_msg")));

                    } catch (JSONException e) {
                        LogUtils.printExceptionStackTrace(e);
                        listener.onError(new ValreLiaError(2001, ValreLia.this.errorMessage));
                    }

                } else {
                    // A null or empty body from client.login is reported as a request failure with
                    // code 2001.
                    listener.onError(new ValreLiaError(2001, ValreLia.this.errorMessage));
                }

            }

        };
        t.start();
    }

    /**
     * On success, the bundle carries a localized logout tip instead of server data; the failure
     * paths match the other account calls.
     */
    @Override
    public void logout(final CallbackListener listener) {
        new Thread() {
            public void run() {
                ApiClient client = new ApiClient(ValreLia.this.context);
                String responseBody = client.logout();

                if (responseBody != null && !responseBody.equalsIgnoreCase("")) {
                    try {
                        JSONObject resultJson = new JSONObject(responseBody);
                        if (1 == resultJson.getInt("result")) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("result", 1);
                            bundle.putString("tips", ValreLia.this.context.getResources().getString(Res.string.logout_success));
                            listener.onSuccess(bundle);
                            return;
                        }
                        listener.onFailed(new ValreLiaError(resultJson.getInt("error_code"),
                                resultJson.getString("error_msg")));

                    } catch (JSONException e) {
                        LogUtils.printExceptionStackTrace(e);
                        listener.onError(new ValreLiaError(2001, ValreLia.this.errorMessage));
                    }

                } else {
                    listener.onError(new ValreLiaError(2001, ValreLia.this.errorMessage));
                }

            }

        }.start();
    }

    /**
     * Stores the zone and role in static SdkConfig fields and sends them with the current user's
     * uid and token. A regular login is checked first, so it wins over a tourist session; with
     * neither, nothing is stored or sent.
     */
    public void notifyZone(final String zoneID, final String zoneName, final String gsid, final String roleName) {
        new Thread() {
            public void run() {
                try {
                    boolean isTouristLogined = LoginUtils.checkIsTouristLogined(ValreLia.this.context);
                    boolean isLogined = LoginUtils.checkIsLogined(ValreLia.this.context);
                    UserParcelable user;
                    if (isLogined) {
                        // pay rejects orders while SdkConfig.roleName is empty, so it depends on
                        // this branch or the tourist branch having run.
                        SdkConfig.zoneId = zoneID;
                        SdkConfig.zoneName = zoneName;
                        SdkConfig.roleName = roleName;
                        SdkConfig.gsid = gsid;
                        UserStore store = new UserStore(ValreLia.this.context);
                        user = store.getUser();
                        RemoteRequests.notifyZone(ValreLia.this.context, String.valueOf(user.uid), user.access_token,
                                zoneID, zoneName, gsid, roleName);
                    } else if (isTouristLogined) {
                        SdkConfig.zoneId = zoneID;
                        SdkConfig.zoneName = zoneName;
                        SdkConfig.roleName = roleName;
                        SdkConfig.gsid = gsid;
                        TouristStore store = new TouristStore(ValreLia.this.context);
                        TouristUserParceable tourist = store.getUser();
                        RemoteRequests.notifyZone(ValreLia.this.context, String.valueOf(tourist.uid), tourist.access_token,
                                zoneID, zoneName, gsid, roleName);
                    }
                } catch (ValreLiaExceptionCode e) {
                    // Request errors are only logged, and SdkConfig keeps the values assigned
                    // before the request.
                    LogUtils.printExceptionStackTrace(e);
                }

            }
        }.start();
    }

    /**
     * Reports the pay attempt, rejects it with 8001 when no role name has been stored, and
     * otherwise creates the order on a new thread. Every callback carries extraInfo so the caller
     * can match it to its request.
     */
    @Override
    public void pay(final String productId, final String productName, final String productDesc, final String price,
                    final int priceType, final int count, final String extraInfo, final String gsId,
                    final String rolename, final String extendInfo, final OrderCallbackListener callback) {
        CollectApiRequest request = new CollectApiRequest(this.context, SdkConfig.zoneId, SdkConfig.merchantId,
                SdkConfig.appId, String.valueOf(productId), SdkConfig.targetId, SdkConfig.sdkName,
                SdkConfig.channelId, SdkConfig.sdkVersion);
        // The attempt is reported before the role check, so calls later rejected with 8001 are
        // still recorded.
        request.report(0, String.valueOf(priceType), productName, productDesc, String.valueOf(count), "", extraInfo,
                gsId, 9000, "user start pay", -9999, "", "google");

        // TextUtils.isEmpty treats null and "" alike. This error is delivered on the caller's
        // thread, while the other outcomes arrive on the worker thread.
        if (TextUtils.isEmpty(SdkConfig.roleName)) {
            callback.onError(extraInfo,
                    new ValreLiaError(8001, context.getResources().getString(Res.string.zone_not_notified)));
            return;
        }

        new Thread() {
            public void run() {
                // Only the product id, name and description are logged, not the price or extra
                // info.
                LogUtils.d("" + productId + " " + productName + " " + productDesc);

                // Connectivity is checked before contacting the server; when offline, the dialog
                // path is taken instead of onError 2001.
                if (LoginUtils.isConnectingToInternet(ValreLia.this.context)) {
                    PayClient client = new PayClient(ValreLia.this.context);
                    String responseBody = client.createOrder(productId, productName, productDesc, price,
                            priceType, count, extraInfo, gsId, rolename, extendInfo);
                    if (responseBody != null && !responseBody.equalsIgnoreCase("")) {
                        try {
                            JSONObject resultJson = new JSONObject(responseBody);
                            if (1 == resultJson.getInt("result")) {
                                // A result of 1 without bs_trade_no throws, and it is reported as
                                // onError 2001 instead of success.
                                String trade_no = resultJson.getString("bs_trade_no");
                                callback.onSuccess(extraInfo, trade_no);
                                return;
                            }
                            callback.onFailed(extraInfo, new ValreLiaError(resultJson.getInt("error_code"),
                                    resultJson.getString("error_msg")));

                        } catch (JSONException e) {
                            LogUtils.printExceptionStackTrace(e);
                            callback.onError(extraInfo, new ValreLiaError(2001, ValreLia.this.errorMessage));
                        }

                    } else {
                        callback.onError(extraInfo, new ValreLiaError(2001, ValreLia.this.errorMessage));
                    }

                } else {
                    // Adapts the dialog's CallbackListener errors to the OrderCallbackListener by
                    // adding extraInfo; onSuccess stays empty because the dialog reports only
                    // errors.
                    CallbackListener listener = new CallbackListener() {
                        public void onError(ValreLiaError error) {
                            callback.onError(extraInfo, error);
                        }

                        public void onFailed(ValreLiaError error) {
                            callback.onFailed(extraInfo, error);
                        }

                        public void onSuccess(Bundle bundle) {
                        }
                    };
                    ValreLia.this.showNetworkErrorDialog(listener);
                }

            }

        }.start();
    }


    /**
     * Checks connectivity first and shows the network dialog when offline. On success, the
     * bundle's "result" key holds the whole raw reply string, not the int 1 that the other calls
     * use.
     */
    @Override
    public void register(final CallbackListener listener) {
        new Thread() {
            public void run() {
                if (LoginUtils.isConnectingToInternet(ValreLia.this.context)) {
                    ApiClient client = new ApiClient(ValreLia.this.context);
                    String responseBody = client.register();
                    if (responseBody != null &&
                            !responseBody.equalsIgnoreCase("")) {
                        try {
                            JSONObject resultJson = new JSONObject(responseBody);
                            if (1 == resultJson.getInt("result")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("result", responseBody);
                                listener.onSuccess(bundle);
                                return;
                            }
                            listener.onFailed(new ValreLiaError(resultJson.getInt("error_code"),
                                    resultJson.getString("error_msg")));

                        } catch (JSONException e) {
                            LogUtils.printExceptionStackTrace(e);
                            listener.onError(new ValreLiaError(2001, ValreLia.this.errorMessage));
                        }
                    } else {
                        listener.onError(new ValreLiaError(2001, ValreLia.this.errorMessage));
                    }

                } else {
                    ValreLia.this.showNetworkErrorDialog(listener);
                }

            }
        }.start();
    }

    /**
     * Replaces any earlier listener; null is stored as given.
     */
    @Override
    public void setAccountListener(AccountCallBackListener mAccountCallBack) {
        this.mAccountCallBack = mAccountCallBack;
    }
}
