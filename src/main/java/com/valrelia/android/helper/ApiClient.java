package com.valrelia.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.TextUtils;

import com.valrelia.android.activity.ExitActivity;
import com.valrelia.android.activity.LoginActivity;
import com.valrelia.android.api.ServerTime;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.core.LoginUtils;
import com.valrelia.android.core.RemoteRequests;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserStore;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.UserLoginUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's account calls, each answering with the JSON text ValreLia reads: "result" (1 on
 * success) and, otherwise, "error_code" and "error_msg". Calls that need a screen start it with
 * this process's pid as "CallingPid" and wait on the pid's lock until the screen has put its
 * answer in resultMap and notified the lock. Calls that wait must not run on the main thread.
 */
public class ApiClient {

    public static final Map<Integer, String> resultMap = new ConcurrentHashMap<>();
    public static final Map<Integer, Integer> waitLocks = new ConcurrentHashMap<>();

    private final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    /**
     * Registers this process's lock: an Integer object of its own, so no other code that happens
     * to hold the same boxed value synchronizes on it.
     */
    @SuppressWarnings({"deprecation", "removal"})
    public void init() {
        int pid = Process.myPid();
        waitLocks.putIfAbsent(pid, new Integer(pid));
    }

    /**
     * A screen's answer for the caller with this pid: it goes into resultMap before the waiter is
     * woken.
     */
    public static void answer(int pid, String result) {
        resultMap.put(pid, result);
        Integer lock = waitLocks.get(pid);
        if (lock != null) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Puts the stored login's token back into SdkConfig. A login past its long expiry can no
     * longer be refreshed, so it is logged out on the device.
     */
    public void restoreSession() {
        UserLoginUtils utils = new UserLoginUtils();
        if (utils.checkLoginedStatus(context) == UserLoginUtils.STATUS_EXPIRED) {
            utils.loginoutUser(context);
        }
        if (utils.checkTouristLoginedStatus(context) == UserLoginUtils.STATUS_EXPIRED) {
            utils.loginoutTourist(context);
        }
        int status = utils.checkLoginedStatus(context);
        TouristUserParceable tourist = new TouristStore(context).getTourist();
        if (status == UserLoginUtils.STATUS_VALID || status == UserLoginUtils.STATUS_REFRESH_NEEDED) {
            SdkConfig.sdkToken = new UserStore(context).getUser().access_token;
        } else if (tourist.is_login && tourist.access_token != null) {
            SdkConfig.sdkToken = tourist.access_token;
        }
    }

    /**
     * Fetches the server's config on a thread of its own, so the app's start doesn't wait for it:
     * the agreement switch and url, the ids, and last the server's time (ServerTime.ready then
     * tells the config is in).
     */
    public void syncConfig() {
        new Thread("valrelia-sync-config") {
            @Override
            public void run() {
                try {
                    JSONObject config = RemoteRequests.getConfig(context);
                    UserLoginUtils.saveAgreementSwitch(context, config.optInt("agreement_switch", 1),
                            config.optString("agreement_url"));
                    SdkConfig.merchantId = config.optString("merchant_id");
                    SdkConfig.gameId = config.optString("game_id");
                    SdkConfig.serverId = config.optString("server_id");
                    ServerTime.set(config.getLong("server_time"));
                } catch (ValreLiaExceptionCode | JSONException e) {
                    LogUtils.printExceptionStackTrace(e);
                }
            }
        }.start();
    }

    public String login() {
        return showLoginScreen(LoginActivity.MODE_LOGIN);
    }

    public String register() {
        return showLoginScreen(LoginActivity.MODE_REGISTER);
    }

    private String showLoginScreen(String mode) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_MODE, mode);
        return waitForScreen(intent);
    }

    /**
     * Logs the stored login out on the server, then on the device. A token the server no longer
     * accepts is as good as logged out; any other server failure keeps the login and is answered.
     */
    public String logout() {
        String uid = null;
        String token = null;
        if (LoginUtils.checkIsLogined(context)) {
            UserParcelable user = new UserStore(context).getUser();
            uid = user.uid;
            token = user.access_token;
        } else if (LoginUtils.checkIsTouristLogined(context)) {
            TouristUserParceable tourist = new TouristStore(context).getTourist();
            uid = String.valueOf(tourist.uid);
            token = tourist.access_token;
        }
        if (token != null) {
            try {
                RemoteRequests.logout(context, uid, token);
            } catch (ValreLiaExceptionCode e) {
                if (e.mCode != ValreLiaExceptionCode.E_ACCESS_KEY_INVALID) {
                    return error(e.mCode, ValreLiaExceptionCode.getErrorMessage(e));
                }
            }
        }
        new UserLoginUtils().loginout(context);
        SdkConfig.sdkToken = null;
        return result(new JSONObject());
    }

    public String isLogin() {
        boolean logined = LoginUtils.checkIsLogined(context) || LoginUtils.checkIsTouristLogined(context);
        try {
            return result(new JSONObject().put("logined", logined));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stored login refreshed from the server: the account if one is logged in, else the guest.
     */
    public String getUserInfo() {
        try {
            if (LoginUtils.checkIsLogined(context)) {
                UserStore store = new UserStore(context);
                UserParcelable stored = store.getUser();
                JSONObject json = RemoteRequests.getUserInfo(context, stored.uid, stored.access_token);
                UserParcelable user = stored.clone();
                user.username = json.optString("username", stored.username);
                user.nickname = json.optString("nickname", stored.nickname);
                user.access_token = json.optString("access_token", stored.access_token);
                user.refresh_token = json.optString("refresh_token", stored.refresh_token);
                user.expire_in = json.optLong("expire_times", stored.expire_in);
                user.long_expire_in = json.optLong("long_expire_times", stored.long_expire_in);
                user.last_login_time = json.optLong("last_login_time", stored.last_login_time);
                user.avatar = json.optString("avatar", stored.avatar);
                user.s_avatar = json.optString("s_avatar", stored.s_avatar);
                store.saveUser(user);
                return userInfo(user.uid, user.username, user.access_token, user.expire_in, user.refresh_token,
                        user.last_login_time, user.s_avatar, user.avatar);
            }
            if (LoginUtils.checkIsTouristLogined(context)) {
                TouristStore store = new TouristStore(context);
                TouristUserParceable stored = store.getTourist();
                JSONObject json = RemoteRequests.getUserInfo(context, String.valueOf(stored.uid), stored.access_token);
                TouristUserParceable tourist = stored.clone();
                tourist.nickname = json.optString("nickname", stored.nickname);
                tourist.access_token = json.optString("access_token", stored.access_token);
                tourist.refresh_token = json.optString("refresh_token", stored.refresh_token);
                tourist.expire_in = json.optLong("expire_times", stored.expire_in);
                tourist.long_expire_in = json.optLong("long_expire_times", stored.long_expire_in);
                tourist.last_login_time = json.optLong("last_login_time", stored.last_login_time);
                tourist.avatar = json.optString("avatar", stored.avatar);
                tourist.s_avatar = json.optString("s_avatar", stored.s_avatar);
                store.saveTourist(tourist);
                return userInfo(String.valueOf(tourist.uid), tourist.nickname, tourist.access_token,
                        tourist.expire_in, tourist.refresh_token, tourist.last_login_time, tourist.s_avatar,
                        tourist.avatar);
            }
            return error(ValreLiaExceptionCode.E_ACCOUNT_IS_NOT_LOGIN,
                    ValreLiaExceptionCode.getErrorMessage(ValreLiaExceptionCode.E_ACCOUNT_IS_NOT_LOGIN));
        } catch (ValreLiaExceptionCode e) {
            return error(e.mCode, ValreLiaExceptionCode.getErrorMessage(e));
        }
    }

    private String userInfo(String uid, String username, String accessToken, long expireTimes,
            String refreshToken, long lastLoginTime, String sAvatar, String avatar) {
        try {
            return result(new JSONObject().put("uid", uid).put("username", username)
                    .put("access_token", accessToken).put("expire_times", expireTimes)
                    .put("refresh_token", refreshToken).put("last_login_time", lastLoginTime)
                    .put("s_avatar", sAvatar).put("avatar", avatar));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The exit dialog's answer, or null when it told nothing (cancel).
     */
    public String exit() {
        Intent intent = new Intent(context, ExitActivity.class);
        intent.putExtra("intent", "gameout");
        return waitForScreen(intent);
    }

    /**
     * Starts the screen for this process and waits until it notifies the pid's lock; its answer
     * (null if it put none) is taken out of resultMap.
     */
    String waitForScreen(Intent intent) {
        int pid = Process.myPid();
        init();
        Integer lock = waitLocks.get(pid);
        synchronized (lock) {
            resultMap.remove(pid);
            intent.putExtra("CallingPid", pid);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            try {
                lock.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return resultMap.remove(pid);
    }

    private static String result(JSONObject json) {
        try {
            return json.put("result", 1).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("result", 0).put("error_code", code).put("error_msg", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
