/*
 * Keeps one JSON entry per recharge order no in a private preferences file, holding the uid, order
 * no, price, currency code and an accepted flag. save and update both go through put and differ
 * only in that flag, so a later call for the same order replaces the earlier entry. getAll parses
 * every stored value, drops entries flagged accepted and rebuilds the rest as GooglePayInfo
 * objects. remove, getAll and put are synchronized on the store, and each write uses commit, which
 * returns only after the write is done.
 */
package com.valrelia.android.pay.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrelia.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Price reports (one per recharge order no) kept across runs. A saved report is pending until
 * the server has accepted it: update marks it accepted, and getAll lists the pending ones, which
 * GooglePayTask sends again at start.
 */
public class GooglePayInfoStore {

    private static final String PREFS = "valrelia_google_pay_info";

    private final SharedPreferences prefs;

    public GooglePayInfoStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void save(GooglePayInfo info) {
        put(info, false);
    }

    public void update(GooglePayInfo info) {
        // The entry stays in the file with accepted set to true instead of being deleted, so
        // getAll leaves it out from then on.
        put(info, true);
    }

    public synchronized void remove(GooglePayInfo info) {
        prefs.edit().remove(info.getRechargeOrderNo()).commit();
    }

    public synchronized List<GooglePayInfo> getAll() {
        List<GooglePayInfo> pending = new ArrayList<GooglePayInfo>();
        for (Object value : prefs.getAll().values()) {
            try {
                // A value that is not JSON object text is logged and skipped, not returned.
                JSONObject entry = new JSONObject(String.valueOf(value));
                // optBoolean gives false when the key is missing, so an entry without the flag
                // counts as pending.
                if (entry.optBoolean("accepted")) {
                    continue;
                }
                GooglePayInfo info = new GooglePayInfo();
                info.setUid(entry.optString("uid"));
                info.setRechargeOrderNo(entry.optString("recharge_order_no"));
                info.setPrice(entry.optString("price"));
                info.setPriceCurrencyCode(entry.optString("price_currency_code"));
                pending.add(info);
            } catch (JSONException e) {
                LogUtils.printExceptionStackTrace(e);
            }
        }
        return pending;
    }

    private synchronized void put(GooglePayInfo info, boolean accepted) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("uid", info.getUid());
            entry.put("recharge_order_no", info.getRechargeOrderNo());
            entry.put("price", info.getPrice());
            entry.put("price_currency_code", info.getPriceCurrencyCode());
            entry.put("accepted", accepted);
            prefs.edit().putString(info.getRechargeOrderNo(), entry.toString()).commit();
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }
}
