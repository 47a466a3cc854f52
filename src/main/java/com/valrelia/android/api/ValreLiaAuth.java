package com.valrelia.android.api;

import org.json.JSONObject;

/**
 * The profile and token part of a user JSON the server answered with. expiresIn and
 * longExpiresIn are the epoch milliseconds at which the token expires and can no longer be
 * refreshed.
 */
public class ValreLiaAuth {

    public String nickname;
    public String avatar;
    public String sAvatar;
    public String accessToken;
    public String refreshToken;
    public long expiresIn;
    public long longExpiresIn;

    public ValreLiaAuth(JSONObject user) {
        nickname = user.optString("nickname", null);
        avatar = user.optString("avatar", null);
        sAvatar = user.optString("s_avatar", null);
        accessToken = user.optString("access_token", null);
        refreshToken = user.optString("refresh_token", null);
        expiresIn = user.optLong("expire_times");
        longExpiresIn = user.optLong("long_expire_times");
    }
}
