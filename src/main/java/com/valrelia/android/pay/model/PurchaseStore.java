/*
 * Stores each purchase as a JSON entry in a private preferences file, keyed by its purchase token
 * and holding the recharge order no, item type, raw purchase JSON and signature. loadAll rebuilds
 * Purchase objects from those four values, so the parsed fields come from the raw JSON again each
 * time. save, remove and loadAll are synchronized on the store; getAll only calls loadAll.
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
 * Purchases the store has taken payment for and the SDK's server has not yet accepted, kept
 * across runs so they can be checked again (PurchaseTask). One entry per purchase token.
 */
public class PurchaseStore {

    private static final String PREFS = "valrelia_purchases";

    private final SharedPreferences prefs;

    public PurchaseStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized void save(Purchase purchase) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("recharge_order_no", purchase.getmRechargeOrderNo());
            entry.put("item_type", purchase.getItemType());
            entry.put("json", purchase.getOriginalJson());
            entry.put("signature", purchase.getSignature());
            // A second save with the same token replaces the first entry; commit returns after the
            // write.
            prefs.edit().putString(purchase.getToken(), entry.toString()).commit();
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    public synchronized void remove(Purchase purchase) {
        prefs.edit().remove(purchase.getToken()).commit();
    }

    public List<Purchase> getAll() {
        return loadAll();
    }

    public synchronized List<Purchase> loadAll() {
        List<Purchase> purchases = new ArrayList<Purchase>();
        for (Object value : prefs.getAll().values()) {
            try {
                JSONObject entry = new JSONObject(String.valueOf(value));
                // getString throws when the json key is absent, as after saving a purchase whose
                // JSON was null, since org.json drops null values on put; such an entry is logged
                // and left out.
                purchases.add(new Purchase(entry.optString("recharge_order_no"), entry.optString("item_type"),
                        entry.getString("json"), entry.optString("signature")));
            } catch (JSONException e) {
                LogUtils.printExceptionStackTrace(e);
            }
        }
        return purchases;
    }
}
