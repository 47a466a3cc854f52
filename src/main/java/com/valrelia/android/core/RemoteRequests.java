/*
 * Every server call runs through one chain. fields turns key/value pairs into an ordered map, post
 * puts the common fields in front and builds the form, fetch runs it on the shared client and
 * turns down any non-2xx status, and json or image reads the body. request wraps that chain for
 * calls that fold network and HTTP failures into E_FAIL, while the purchase, activation and report
 * calls use the chain directly and let IOException and HttpException reach their caller. Each call
 * blocks the calling thread until the answer arrives or a timeout passes. captchaKey ties
 * getCaptcha to the register that follows it.
 */
package com.valrelia.android.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.valrelia.android.api.ServerTime;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.utils.DeviceSerial;
import com.valrelia.android.utils.PrefsUtils;
import com.valrelia.android.utils.Res;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK server's calls. Each is a form-encoded POST to host + "/api/<name>" carrying the game's
 * app_id, channel_id, sdk_version and the server time (ts) besides its own fields. The server
 * answers JSON, {"code":0,...} or {"code":<error>,"message":"..."}; captchas and images come back
 * as the picture. A server error becomes ValreLiaExceptionCode with the server's code; an HTTP
 * status other than 2xx becomes HttpException, and a failed connection IOException, where the
 * call declares them, else ValreLiaExceptionCode(-1, the failure's text).
 */
public class RemoteRequests {

    /**
     * One client serves all calls, so they share its connection pool; a call fails with an
     * IOException if connecting takes over 10 s or a read waits over 15 s.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    /** Names this client to the server's captcha check: the captcha shown is the one register sends. */
    private static final String captchaKey = UUID.randomUUID().toString();

    /**
     * A non-empty valrelia.api.host system property wins over the api_host string resource; post
     * uses the result as a prefix and appends "/api/" and the call's name.
     */
    public static String host(Context context) {
        String host = System.getProperty("valrelia.api.host");
        return TextUtils.isEmpty(host) ? context.getString(Res.string.api_host) : host;
    }

    public static JSONObject getConfig(Context context) throws ValreLiaExceptionCode {
        return request(context, "config");
    }

    /**
     * The key is made once per process, so a captcha fetched before the app restarts no longer
     * matches a register sent from the new process. Network and HTTP failures become E_FAIL here,
     * and image() reports a JSON error body with the server's own code.
     */
    public static Bitmap getCaptcha(Context context) throws ValreLiaExceptionCode {
        try {
            return image(post(context, "captcha", fields("captcha_key", captchaKey)));
        } catch (IOException | HttpException e) {
            throw new ValreLiaExceptionCode(ValreLiaExceptionCode.E_FAIL, String.valueOf(e.getMessage()));
        }
    }

    /**
     * A plain GET of any url, without the common fields and without host; a malformed url makes
     * Request.Builder throw IllegalArgumentException, which ends up in E_FAIL with the network
     * failures.
     */
    public static Bitmap fetchImage(Context context, String url) throws ValreLiaExceptionCode {
        try {
            return image(fetch(new Request.Builder().url(url).build()));
        } catch (IOException | HttpException | IllegalArgumentException e) {
            throw new ValreLiaExceptionCode(ValreLiaExceptionCode.E_FAIL, String.valueOf(e.getMessage()));
        }
    }

    public static JSONObject register(Context context, String username, String password, String captcha)
            throws ValreLiaExceptionCode {
        return request(context, "register", "username", username, "password", password, "captcha", captcha,
                "captcha_key", captchaKey);
    }

    public static JSONObject login(Context context, String username, String password) throws ValreLiaExceptionCode {
        return request(context, "login", "username", username, "password", password);
    }

    public static JSONObject loginTourist(Context context) throws ValreLiaExceptionCode {
        // The guest is identified only by deviceId, so it follows that method's fallbacks.
        return request(context, "login_tourist", "device_id", deviceId(context));
    }

    public static void logout(Context context, String uid, String accessToken) throws ValreLiaExceptionCode {
        request(context, "logout", "uid", uid, "access_token", accessToken);
    }

    public static JSONObject getUserInfo(Context context, String uid, String accessToken) throws ValreLiaExceptionCode {
        return request(context, "user_info", "uid", uid, "access_token", accessToken);
    }

    public static JSONObject refreshToken(Context context, String uid, String accessToken) throws ValreLiaExceptionCode {
        return request(context, "refresh", "uid", uid, "access_token", accessToken);
    }

    public static void notifyZone(Context context, String uid, String accessToken, String zoneId, String zoneName,
                                  String gsid, String roleName) throws ValreLiaExceptionCode {
        request(context, "notify_zone", "uid", uid, "access_token", accessToken, "zone_id", zoneId,
                "zone_name", zoneName, "gsid", gsid, "role_name", roleName);
    }

    /** Returns {bs_trade_no, product id (the store sku), recharge order no}. */
    public static String[] submitPayOrder(Context context, String uid, String loginUid, String accessToken,
                                          String userName, String role, String appId, String serverId,
                                          String channel, String merchantId, String money, String gameMoney,
                                          String outTradeNo, String itemName, String itemDesc,
                                          String extensionInfo, String payChannel) throws ValreLiaExceptionCode {
        // app_id here is the caller's and replaces SdkConfig.appId in post, because a call's own
        // fields are put after the common ones.
        JSONObject json = request(context, "pay_order", "uid", uid, "login_uid", loginUid,
                "access_token", accessToken, "username", userName, "role", role, "app_id", appId,
                "server_id", serverId, "channel", channel, "merchant_id", merchantId, "money", money,
                "game_money", gameMoney, "out_trade_no", outTradeNo, "item_name", itemName, "item_desc", itemDesc,
                "extension_info", extensionInfo, "pay_channel", payChannel);
        // optString gives "" for a key the answer lacks, so each of the three entries is a String
        // and never null.
        return new String[]{json.optString("bs_trade_no"), json.optString("product_id"),
                json.optString("recharge_order_no")};
    }

    /** The server checks the purchase against the order it created and delivers it (once). */
    public static JSONObject verifyPurchase(Context context, String rechargeOrderNo, String uid, String purchaseData,
                                            String signature) throws ValreLiaExceptionCode, IOException, HttpException {
        // Unlike request(), this call and the next three let IOException and HttpException
        // through, so a caller can tell a lost connection or a bad HTTP status apart from a server
        // refusal that carries its own code.
        return json(post(context, "verify_purchase", fields("recharge_order_no", rechargeOrderNo, "uid", uid,
                "purchase_data", purchaseData, "signature", signature)));
    }

    public static boolean uploadGooglePayInfo(Context context, String rechargeOrderNo, String uid, String price,
                                              String currency) throws ValreLiaExceptionCode, IOException, HttpException {
        // false when the answer has no "recorded" key or it is not true; a server error code still
        // throws.
        return json(post(context, "pay_info", fields("recharge_order_no", rechargeOrderNo, "uid", uid,
                "price", price, "currency", currency))).optBoolean("recorded");
    }

    /** Registers this device's activation of the game with the server. */
    public static void prepareActivation(Context context) throws ValreLiaExceptionCode, IOException, HttpException {
        // Only the answer's code is checked; none of its other fields are read.
        json(post(context, "activate", fields("device_id", deviceId(context), "model", Build.MODEL)));
    }

    /** Sends one report (CollectApiRequest's params) to the server's report endpoint. */
    public static JSONObject report(Context context, Map<String, String> params)
            throws ValreLiaExceptionCode, IOException, HttpException {
        // params go after the common fields, so a key such as app_id in them replaces SdkConfig's
        // value.
        return json(post(context, "collect", params));
    }

    /** ANDROID_ID, else the device serial, else an id made once for this install. */
    public static String deviceId(Context context) {
        // ANDROID_ID can come back null or empty, hence the two fallbacks below.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            id = DeviceSerial.getDeviceSerial();
        }
        if (TextUtils.isEmpty(id)) {
            // The uuid is saved on first use, so later calls, in this process or later ones,
            // return the same id.
            id = PrefsUtils.getString(context, "device_uuid");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                PrefsUtils.putString(context, "device_uuid", id);
            }
        }
        return id;
    }

    /**
     * keyValues must alternate key and value; an odd count throws ArrayIndexOutOfBoundsException
     * on the last key. A repeated key keeps its first position with the last value, e.g.
     * ("a","1","b","2","a","3") gives {a=3, b=2}.
     */
    private static Map<String, String> fields(String... keyValues) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put(keyValues[i], keyValues[i + 1]);
        }
        return fields;
    }

    /**
     * Folds IOException and HttpException into E_FAIL, using String.valueOf so a null message
     * becomes "null"; errors thrown by json() pass on as they are.
     */
    private static JSONObject request(Context context, String name, String... keyValues) throws ValreLiaExceptionCode {
        try {
            return json(post(context, name, fields(keyValues)));
        } catch (IOException | HttpException e) {
            throw new ValreLiaExceptionCode(ValreLiaExceptionCode.E_FAIL, String.valueOf(e.getMessage()));
        }
    }

    private static Response post(Context context, String name, Map<String, String> params)
            throws IOException, HttpException {
        // The common fields come first and params are added after them, so a call's own key
        // replaces a common one. For example, login sends app_id, channel_id, sdk_version, ts,
        // username, password, in that order.
        Map<String, String> all = fields("app_id", SdkConfig.appId, "channel_id", SdkConfig.channelId,
                "sdk_version", SdkConfig.sdkVersion, "ts", String.valueOf(ServerTime.now()));
        all.putAll(params);
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> field : all.entrySet()) {
            // A null value is sent as an empty field rather than left out.
            form.add(field.getKey(), field.getValue() == null ? "" : field.getValue());
        }
        return fetch(new Request.Builder().url(host(context) + "/api/" + name).post(form.build()).build());
    }

    /** The answer of a 2xx status, its body read; any other status is an HttpException. */
    private static Response fetch(Request request) throws IOException, HttpException {
        // isSuccessful accepts 200 to 299 only.
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            // Closed here because the caller never gets this response; code() can still be read
            // after closing, e.g. a 404 on login gives "HTTP 404 from /api/login".
            response.close();
            throw new HttpException("HTTP " + response.code() + " from " + request.url().encodedPath());
        }
        return response;
    }

    private static JSONObject json(Response response) throws ValreLiaExceptionCode, IOException {
        String text;
        // try-with-resources closes the body once it is read; a null body counts as empty text.
        try (ResponseBody body = response.body()) {
            text = body == null ? "" : new String(body.bytes(), StandardCharsets.UTF_8);
        }
        // Blank text, whitespace only included, is E_RESPONSE_EMPTY rather than a JSON error.
        if (text.trim().isEmpty()) {
            throw new ValreLiaExceptionCode(ValreLiaExceptionCode.E_RESPONSE_EMPTY, "empty response");
        }
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new ValreLiaExceptionCode(ValreLiaExceptionCode.E_JSON_RESOLVE_ERROR, "invalid response");
        }
        // An answer with no "code", or one that is not a number, falls back to
        // E_JSON_RESOLVE_ERROR and so is never taken as success; a missing "message" becomes "".
        int code = json.optInt("code", ValreLiaExceptionCode.E_JSON_RESOLVE_ERROR);
        if (code != ValreLiaExceptionCode.S_OK) {
            throw new ValreLiaExceptionCode(code, json.optString("message"));
        }
        return json;
    }

    /** The picture the answer holds; a JSON answer is the server's error. */
    private static Bitmap image(Response response) throws ValreLiaExceptionCode, IOException {
        ResponseBody body = response.body();
        // Checks only the subtype, so application/json and text/json both count. json() then
        // throws the server's error, and a JSON answer with a success code still ends at the throw
        // below, since it holds no picture.
        if (body != null && body.contentType() != null && "json".equals(body.contentType().subtype())) {
            json(response);
            throw new ValreLiaExceptionCode(ValreLiaExceptionCode.E_RESPONSE_EMPTY, "no picture in the response");
        }
        byte[] bytes;
        // The body is closed after reading, even when decoding fails afterwards.
        try (ResponseBody picture = body) {
            bytes = picture == null ? new byte[0] : picture.bytes();
        }
        // decodeByteArray returns null for bytes it cannot decode, an empty array included, and
        // that becomes E_RESPONSE_EMPTY.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new ValreLiaExceptionCode(ValreLiaExceptionCode.E_RESPONSE_EMPTY, "no picture in the response");
        }
        return bitmap;
    }
}
