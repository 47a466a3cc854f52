/*
 * Base thread for session work that writes refreshed login data back to local stores and reports
 * an invalid account to the app. Each instance wraps either a registered user or a tourist,
 * depending on the constructor. The user constructor sets userStore and userCache, and the tourist
 * constructor sets touristStore, so a subclass may only call the save methods that match. Stores
 * are loaded, updated field by field and saved again, and account-invalid notices are posted to
 * the main thread.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valrelia.android.ValreLia;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserCache;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserStore;

/**
 * Abstract base class for threads which store login info locally
 * and notify the application when the account becomes invalid.
 */
public abstract class UserSessionTask extends Thread {

    protected CollectApiRequest taskHelper;
    protected Context context;
    protected Handler handler;
    /**
     * Starts true and is cleared only by deactivate, and only while the thread is alive.
     */
    public boolean running = true;
    /**
     * 60000 ms, that is one minute.
     */
    public final long timeoutMillis = 60000;
    protected String channel = "1";
    protected UserStore userStore;
    protected UserCache userCache;
    protected TouristStore touristStore;
    protected UserParcelable currentUser;
    protected TouristUserParceable touristUser;

    public UserSessionTask(Context context, UserParcelable user) {
        this.context = context;
        // Held as a clone; its uid is what saveUserLogin and updateUser compare the stored user
        // against.
        currentUser = user.clone();
        userStore = new UserStore(context);
        userCache = new UserCache(context);
        // Bound to the main looper, so notifyAccountInvalid runs the callback on the UI thread
        // whichever thread calls it.
        handler = new Handler(Looper.getMainLooper());
    }


    public UserSessionTask(Context context, TouristUserParceable tourist) {
        this.context = context;
        touristUser = tourist.clone();
        touristStore = new TouristStore(context);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Does nothing when no account callback is registered; the posted Runnable reads the callback
     * again when it runs.
     */
    public void notifyAccountInvalid() {
        if(handler != null && ValreLia.getInstance().mAccountCallBack != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ValreLia.getInstance().mAccountCallBack.onAccountInvalid();
                }
            });
        }
    }
    /**
     * Needs the tourist constructor, since touristStore is set only there. Tokens and expiry come
     * from item, the login time from ServerTime.now(), and is_login becomes true. Profile fields
     * from auth are written as single fields and also onto the object saved at the end.
     */
    protected void saveTouristLogin(TouristUserParceable item, ValreLiaAuth auth) {
        TouristUserParceable tourist = touristStore.load();
        tourist.access_token = item.access_token;
        tourist.refresh_token = item.refresh_token;
        tourist.expire_in = item.expire_in;
        tourist.last_login_time = ServerTime.now();
        tourist.is_login = true;

        if (auth != null) {
            touristStore.putField("nickname", auth.nickname);
            touristStore.putField("avatar", auth.avatar);
            touristStore.putField("s_avatar", auth.sAvatar);
            tourist.nickname = auth.nickname;
            tourist.avatar = auth.avatar;
            tourist.s_avatar = auth.sAvatar;
        }
        touristStore.save(tourist);
    }
    /**
     * Needs the user constructor, since userStore and currentUser are set only there.
     */
    protected void saveUserLogin(UserParcelable item, ValreLiaAuth auth) {

        UserParcelable userParcelable = userStore.load();
        // If the stored uid differs from this session's uid, another account is now stored, and
        // nothing is written, so this task cannot overwrite that account's tokens.
        if (!TextUtils.equals(userParcelable.uid, currentUser.uid)) {
            return;
        }
        userParcelable.access_token = item.access_token;
        userParcelable.refresh_token = item.refresh_token;
        userParcelable.third_accessKey = item.third_accessKey;
        userParcelable.expire_in = item.expire_in;
        userParcelable.last_login_time = ServerTime.now();
        if (auth != null) {
            userParcelable.nickname = auth.nickname;
            userParcelable.avatar = auth.avatar;
            userParcelable.s_avatar = auth.sAvatar;
        }

        userStore.save(userParcelable);
    }


    /**
     * Only clears running so the loop can stop. It does not interrupt the thread, and a thread
     * that has already ended is left as is.
     */
    public void deactivate() {
        if (isAlive()) running = false;
    }


    /**
     * Unlike saveUserLogin, tokens, expiry and avatars come from auth, which must not be null,
     * while uid and username come from item. A null username or nickname keeps the stored value,
     * but null avatars overwrite it.
     */
    public void updateUser(UserParcelable item, ValreLiaAuth auth) {
        UserParcelable userParcelable = userStore.load();
        if (!TextUtils.equals(userParcelable.uid, currentUser.uid)) {
            return;
        }

        userParcelable.uid = item.uid;
        if (item.username != null) {
            userParcelable.username = item.username;
        }
        if (auth.nickname != null) {
            userParcelable.nickname = auth.nickname;
        }
        userParcelable.access_token = auth.accessToken;
        userParcelable.refresh_token = auth.refreshToken;
        userParcelable.expire_in = auth.expiresIn;
        userParcelable.long_expire_in = auth.longExpiresIn;

        userParcelable.avatar = auth.avatar;
        userParcelable.s_avatar = auth.sAvatar;

        userParcelable.last_login_time = ServerTime.now();

        userStore.save(userParcelable);
    }
}
