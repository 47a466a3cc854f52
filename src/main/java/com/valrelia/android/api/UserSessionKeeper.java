package com.valrelia.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.core.RemoteRequests;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserStore;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.UserLoginUtils;

import org.json.JSONObject;

/**
 * Keeps the stored login alive: when it starts and then every timeoutMillis, while running, it has
 * the server refresh the token of the login stored at that moment (so a login made later is picked
 * up) and saves the new one. When the server no longer accepts the token, that login is cleared on
 * the device and the game's AccountCallBackListener is told. An interrupt ends the current wait early.
 */
public class UserSessionKeeper extends UserSessionTask {

    private static final UserLoginUtils utils = new UserLoginUtils();

    public UserSessionKeeper(Context context, UserParcelable user) {
        super(context, user);
        setName("valrelia-session-keeper");
        setDaemon(true);
    }

    public UserSessionKeeper(Context context, TouristUserParceable tourist) {
        super(context, tourist);
        setName("valrelia-session-keeper");
        setDaemon(true);
    }

    /**
     * A task for the login stored now: the account while its token is valid or refreshable, else
     * such a guest, else the empty account record (uid "0"), for which a round does nothing.
     */
    public static UserSessionKeeper forStoredLogin(Context context) {
        int status = utils.checkLoginedStatus(context);
        if (status == UserLoginUtils.STATUS_VALID || status == UserLoginUtils.STATUS_REFRESH_NEEDED) {
            return new UserSessionKeeper(context, new UserStore(context).getUser());
        }
        TouristUserParceable tourist = new TouristStore(context).getTourist();
        int touristStatus = utils.checkTouristLoginedStatus(context);
        if (tourist.is_login && (touristStatus == UserLoginUtils.STATUS_VALID
                || touristStatus == UserLoginUtils.STATUS_REFRESH_NEEDED)) {
            return new UserSessionKeeper(context, tourist);
        }
        return new UserSessionKeeper(context, new UserStore(context).getUser());
    }

    @Override
    public void run() {
        while (running) {
            forStoredLogin(context).refresh();
            pause(timeoutMillis);
        }
    }

    private void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // the wait is over
        }
    }

    /**
     * One refresh of this task's login. A failure other than a rejected token (no network, server
     * down) leaves the login as it is for the next round.
     */
    void refresh() {
        try {
            if (currentUser != null) {
                if (TextUtils.equals("0", currentUser.uid) || currentUser.access_token == null) {
                    return;
                }
                JSONObject json = RemoteRequests.refreshToken(context, currentUser.uid, currentUser.access_token);
                UserParcelable item = currentUser.clone();
                item.username = json.optString("username", currentUser.username);
                updateUser(item, new ValreLiaAuth(json));
            } else if (touristUser != null && touristUser.uid != 0 && touristUser.access_token != null) {
                JSONObject json = RemoteRequests.refreshToken(context, String.valueOf(touristUser.uid),
                        touristUser.access_token);
                if (isStoredTourist()) {
                    saveTouristLogin(TouristUserParceable.fromJson(json), new ValreLiaAuth(json));
                }
            }
        } catch (ValreLiaExceptionCode e) {
            if (e.mCode != ValreLiaExceptionCode.E_ACCESS_KEY_INVALID) {
                LogUtils.printExceptionStackTrace(e);
                return;
            }
            if (currentUser != null) {
                if (TextUtils.equals(userStore.load().uid, currentUser.uid)) {
                    utils.loginoutUser(context);
                }
            } else if (isStoredTourist()) {
                utils.loginoutTourist(context);
            }
            notifyAccountInvalid();
        }
    }

    private boolean isStoredTourist() {
        TouristUserParceable stored = touristStore.load();
        return stored.is_login && stored.uid == touristUser.uid;
    }
}
