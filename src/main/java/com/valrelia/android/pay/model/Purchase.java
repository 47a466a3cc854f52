/*
 * Parses the store's purchase JSON once, in the constructor, and keeps its fields next to the raw
 * text and signature for the getters. Only the recharge order no can change after construction.
 */
package com.valrelia.android.pay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store purchase: the store's purchase JSON and its signature, and the recharge order no
 * the SDK's server gave the order it pays.
 */
public class Purchase {

    private String mRechargeOrderNo;
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * Throws JSONException when json is text that isn't a JSON object; null json gives empty
     * strings and zeros for every parsed field.
     */
    public Purchase(String rechargeOrderNo, String itemType, String json, String signature) throws JSONException {
        // The store's answer to a cancelled or failed buy carries no purchase data: no fields then.
        JSONObject o = json == null ? new JSONObject() : new JSONObject(json);
        mRechargeOrderNo = rechargeOrderNo;
        mItemType = itemType;
        // The raw text is kept as given, null included, so PurchaseStore can store it and later
        // build a Purchase with the same parsed fields from it.
        mOriginalJson = json;
        mSignature = signature;
        // Missing keys give empty strings here and zero for the time and state.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // PurchaseStore files each purchase under this token.
        mToken = o.optString("purchaseToken");
    }

    public String getmRechargeOrderNo() {
        return mRechargeOrderNo;
    }

    public void setmRechargeOrderNo(String rechargeOrderNo) {
        mRechargeOrderNo = rechargeOrderNo;
    }

    /**
     * Package-private because PurchaseStore reads it when saving.
     */
    String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
