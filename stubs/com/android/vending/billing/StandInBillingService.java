// Stand-in for the Google Play Store's in-app billing service, which is not on this machine (see below).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the Google Play Store's in-app billing service (the one bound with the intent
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending), which
 * is not on this machine. It answers as the store would for a buyer who pays nothing: nothing is
 * owned, and a buy flow ends unpaid ("user cancelled") unless a test's own call pays it (pay).
 * Prices are those setPrice gave. The buy flow's screen is not stood in for: getBuyIntent hands
 * back a PendingIntent for ACTION_BUY naming the purchase, and resultFor gives the data the
 * store's screen would return for it. The signature is the Base64 SHA-256 digest of the purchase
 * data (the store signs with its private key, which a stand-in does not have).
 */
public class StandInBillingService extends Service {

    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_TOKEN = "purchaseToken";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Buy flows started and not yet paid, by purchase token. */
    private final Map<String, JSONObject> started = new HashMap<String, JSONObject>();
    /** Paid purchases not yet consumed, by purchase token. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String[]> prices = new HashMap<String, String[]>();
    private int orderCount;

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            synchronized (StandInBillingService.this) {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    String[] price = prices.get(sku);
                    if (price != null) {
                        details.add(json("productId", sku, "type", type, "price_amount_micros", price[0],
                                "price_currency_code", price[1]).toString());
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            Bundle answer = new Bundle();
            synchronized (StandInBillingService.this) {
                for (JSONObject purchase : owned.values()) {
                    if (sku.equals(purchase.optString("productId"))) {
                        answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                        return answer;
                    }
                }
                String token = UUID.randomUUID().toString();
                orderCount++;
                started.put(token, json("orderId", "GPA.STANDIN-" + orderCount, "packageName", packageName,
                        "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                        "developerPayload", developerPayload, "purchaseToken", token));
                Intent buy = new Intent(ACTION_BUY).setPackage("com.android.vending").putExtra(EXTRA_TOKEN, token);
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(StandInBillingService.this,
                        orderCount, buy, PendingIntent.FLAG_IMMUTABLE));
            }
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (StandInBillingService.this) {
                for (JSONObject purchase : owned.values()) {
                    skus.add(purchase.optString("productId"));
                    data.add(purchase.toString());
                    signatures.add(sign(purchase.toString()));
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (StandInBillingService.this) {
                return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The store's price for a product, as getSkuDetails answers it. */
    public synchronized void setPrice(String sku, long priceAmountMicros, String currencyCode) {
        prices.put(sku, new String[] {String.valueOf(priceAmountMicros), currencyCode});
    }

    /** The buyer pays the purchase of this buy intent: it is owned from now on. */
    public synchronized void pay(Intent buyIntent) {
        String token = buyIntent.getStringExtra(EXTRA_TOKEN);
        JSONObject purchase = started.remove(token);
        if (purchase != null) {
            owned.put(token, purchase);
        }
    }

    /** The data the store's buy screen returns for this buy intent: the purchase once paid, else "cancelled". */
    public synchronized Intent resultFor(Intent buyIntent) {
        JSONObject purchase = owned.get(buyIntent.getStringExtra(EXTRA_TOKEN));
        Intent data = new Intent();
        if (purchase == null) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return data;
        }
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
        return data;
    }

    /** Whether a paid purchase of this product is still owned (not consumed). */
    public synchronized boolean owns(String sku) {
        for (JSONObject purchase : owned.values()) {
            if (sku.equals(purchase.optString("productId"))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    public static String sign(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
