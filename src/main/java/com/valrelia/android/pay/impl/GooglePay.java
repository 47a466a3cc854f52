/*
 * Runs Google Play in-app purchases through the bound IInAppBillingService and reports every
 * outcome to a PayCallback. startPayment stores the caller's parameters and callback, then binds
 * the service. Once connected, the code reprocesses purchases already owned, queues a price lookup
 * for the sku, checks billing support and opens the buy dialog with request code 1001. The host
 * Activity must pass its result to handleActivityResult, which stores the purchase, consumes it on
 * a worker thread and starts server verification. billingService and serviceBound are written by
 * the connection callbacks and read by worker threads, and payParams must be set by startPayment
 * before any of these paths run.
 */
package com.valrelia.android.pay.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.valrelia.android.api.CollectApiRequest;
import com.valrelia.android.api.GooglePayTask;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.PurchaseTask;
import com.valrelia.android.core.RemoteRequests;
import com.valrelia.android.pay.interfaces.PayCallback;
import com.valrelia.android.pay.interfaces.PayChannel;
import com.valrelia.android.pay.model.GooglePayInfo;
import com.valrelia.android.pay.model.GooglePayInfoStore;
import com.valrelia.android.pay.model.IabException;
import com.valrelia.android.pay.model.Purchase;
import com.valrelia.android.pay.model.PurchaseStore;
import com.valrelia.android.pay.utils.TaskQueue;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.LoadingDialogUtils;
import com.valrelia.android.utils.Res;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one payment flow at a time: startPayment overwrites callback and payParams, so a second
 * call replaces the first flow's listener and order data.
 */
public class GooglePay
  implements PayChannel
{
  /**
   * Null until onServiceConnected runs, and null again after onServiceDisconnected.
   */
  private IInAppBillingService billingService;
  PayCallback callback;
  Context context;
  /**
   * Replaced with a new empty list by bindBillingService and verifyPurchase and passed to the
   * callback; no code in this class adds entries to it.
   */
  List<String> pendingOrders;
  /**
   * Copy of the startPayment list: index 0 is the recharge order number (also sent as developer
   * payload), index 1 the sku, index 2 the uid.
   */
  private List<String> payParams;
  private ServiceConnection serviceConnection;
  /**
   * Set only by the connection callbacks and disconnect; querySkuDetails returns without doing
   * anything while it is false.
   */
  boolean serviceBound = false;
  
  public GooglePay(Context context)
  {
    this.context = context;
  }
  
  /**
   * A missing RESPONSE_CODE counts as 0 (success), an Integer is returned as is and a Long is
   * narrowed to int; a null bundle or any other value type throws GooglePayException with code 6.
   */
  private int parseBundleResponseCode(Bundle bundle)
    throws GooglePay.GooglePayException
  {
    if (bundle == null) {
      throw new GooglePayException(6, "BUNDLE ISN'T ASSIGNED");
    }
    Object responseCode = bundle.get("RESPONSE_CODE");
    int code;
    if (responseCode == null) {
      code = 0;
    } else if ((responseCode instanceof Integer)) {
      code = ((Integer)responseCode).intValue();
    } else{
      if ((responseCode instanceof Long)) {
        return (int)((Long)responseCode).longValue();
      }
      else {
        throw new GooglePayException(6, "RESPONSE CODE TYPE FROM BUNDLE IS INVALID , TYPE:" + responseCode.getClass().getName());
      }
    }
    return code;
  }
  
  /**
   * Saves the pay info and starts a GooglePayTask for it.
   */
  private void savePendingPayInfo(GooglePayInfo info)
  {
    new GooglePayInfoStore(this.context).save(info);
    new GooglePayTask(this.context, info).start();
  }
  
  /**
   * Consuming runs on a new thread because the billing call blocks; the outcome goes only to the
   * step reports and never to the callback.
   */
  private void consumePurchase(final Purchase purchase)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        CollectApiRequest collectApiRequest = new CollectApiRequest(GooglePay.this.context);
        try
        {
          int response = 0;
          String sku = "";
          try
          {
            String token = purchase.getToken();
            sku = purchase.getSku();
            // An empty token is rejected before the service is called, so the service never sees a
            // blank token.
            if ((token == null) || (token.equals(""))) {
              throw new IabException(0, "Error consuming sku " + sku);
            }
            response = billingService.consumePurchase(3, GooglePay.this.context.getPackageName(), token);
            // A non-zero result reports step 3001 and throws; that throw, like any other exception
            // in this block, reaches the catch below, which reports 3002 and rethrows to the outer
            // handler, which reports 3003.
            if (response != 0)
            {
              collectApiRequest.reportPayStep(purchase.getmRechargeOrderNo(), purchase
                .getOrderId(), purchase.getToken(), 3001, "consuming_sku_failed:" + sku, response, "", "google");
              throw new IabException(response, "Error consuming sku " + sku);
            }
            LogUtils.e("GooglePay", "");
            collectApiRequest.reportPayStep(purchase.getmRechargeOrderNo(), purchase
              .getOrderId(), purchase.getToken(), 3000, "consuming_sku_succeed", response, "", "google");
          }
          catch (Exception e)
          {
            collectApiRequest.reportPayStep(purchase.getmRechargeOrderNo(), purchase.getOrderId(), purchase.getToken(), 3002, "consuming_sku_failed:" + sku, -9999, e.getMessage(), "google");
            throw new IabException(response, "Error consuming sku " + sku);
          }
          LogUtils.e("GooglePay", "");
        }
        catch (IabException e)
        {
          collectApiRequest.reportPayStep(purchase.getmRechargeOrderNo(), purchase.getOrderId(), purchase.getToken(), 3003, "consuming_sku_failed", -9999, e.getMessage(), "google");
          e.printStackTrace();
          LogUtils.e("GooglePay", "");
        }
      }
    }).start();
  }
  

  /**
   * The lookup is queued on TaskQueue and uploads the sku's price so the server knows the amount
   * and currency paid for the recharge order.
   */
  private void querySkuDetails(final String sku)
  {
    Thread task = new Thread(new Runnable()
    {
      public void run()
      {
        // With no bound service the task ends silently with no report.
        if (!(serviceBound)) {
          return;
        }
        if (billingService == null) {
          return;
        }
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(sku);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        CollectApiRequest collectApiRequest = new CollectApiRequest(GooglePay.this.context);
        Bundle skuDetails;
        try
        {
          // Item type "inapp" matches the type used for buying and for getPurchases.
          skuDetails = billingService.getSkuDetails(3, GooglePay.this.context.getPackageName(), "inapp", querySkus);
          if (skuDetails == null) {
            return;
          }
        }
        catch (RemoteException e)
        {
          LogUtils.printExceptionStackTrace(e);
          collectApiRequest.reportPayInfo(payParams.get(0), "", "", "2001");
          return;
        }
        // Bundle.getInt returns 0 for a missing key, so a bundle without RESPONSE_CODE but with
        // DETAILS_LIST is treated as success; failure cases report 2001 for a remote error, 2002
        // for bad JSON, 2003 for a null list and 2004 for any other response.
        if ((skuDetails.getInt("RESPONSE_CODE") == 0) && (skuDetails.containsKey("DETAILS_LIST")))
        {
          collectApiRequest.reportPayInfo(payParams.get(0), "", "", "1001");
          ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
          if (detailsList != null)
          {
            Iterator<String> iterator = detailsList.iterator();
            while (iterator.hasNext()) {
              try
              {
                String detail = iterator.next();
                JSONObject detailJson = new JSONObject(detail);
                // price_amount_micros is the price times one million, so a price of 0.99 arrives
                // as "990000"; the string is stored unchanged.
                String price = detailJson.getString("price_amount_micros");
                String currencyCode = detailJson.getString("price_currency_code");
                GooglePayInfo info = new GooglePayInfo();
                info.setUid(payParams.get(2));
                info.setRechargeOrderNo(payParams.get(0));
                info.setPrice(price);
                info.setPriceCurrencyCode(currencyCode);
                // Each entry in the list starts its own upload with the same order number and uid.
                GooglePay.this.uploadPayInfo(info);
              }
              catch (JSONException e)
              {
                LogUtils.printExceptionStackTrace(e);
                collectApiRequest.reportPayInfo(payParams.get(0), "", "", "2002");
                // A malformed entry ends the loop, so later entries in the list are not uploaded.
                return;
              }
            }
            return;
          }
          collectApiRequest.reportPayInfo(payParams.get(0), "", "", "2003");
          return;
        }
        collectApiRequest.reportPayInfo(payParams.get(0), "", "", "2004");
      }
    });
    TaskQueue.getInstance().submit(task);
  }
  
  /**
   * The Purchase takes its recharge order number from payParams, so this only works for the
   * payment that startPayment set up; JSON errors from the data propagate to handleActivityResult.
   */
  private Purchase parsePurchaseFromIntent(Intent intent)
    throws JSONException {
	  String originalJson = intent.getStringExtra("INAPP_PURCHASE_DATA");
	  String signature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
	  LogUtils.e("GooglePay","handleActivityResult: googeldata-->" + originalJson);
	  LogUtils.e("GooglePay","handleActivityResult: dataSignature-->" + signature);
	  return new Purchase(payParams.get(0), "inapp", originalJson, signature);
	
  }
  
  /**
   * Binds the Google Play billing service, the first step of a Google Play payment.
   * Once connected, owned purchases and the sku price are queried, and if billing is supported the payment is started.
   */
  private void bindBillingService()
  {
    // Each bind starts with a fresh empty list, which the callbacks below pass on.
    pendingOrders = new ArrayList<String>();
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    intent.setPackage("com.android.vending");
    // Binding is attempted only when the Play Store package exposes the billing service; otherwise
    // the callback gets status 3 with "google_play_service_error".
    List<ResolveInfo> services = this.context.getPackageManager().queryIntentServices(intent, 0);
    if (services != null && !(services.isEmpty()))
    {
      this.serviceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
          // serviceBound is set before any query so that the queued price lookup sees a bound
          // service.
          serviceBound = true;
          billingService = IInAppBillingService.Stub.asInterface(service);
          // Owned purchases are consumed before buying, because Play refuses to sell an item that
          // is still owned and unconsumed (response 7).
          queryOwnedPurchases();
          querySkuDetails(payParams.get(1));
          String packageName = context.getPackageName();
          try
          {
            int response = billingService.isBillingSupported(3, packageName, "inapp");
            LogUtils.e("GooglePay","onServiceConnected response:" + response);
            if (response == 0)
            {
              LogUtils.e("GooglePay","onServiceConnected: 初始化成功");
              // The buy dialog opens only after billing for "inapp" items is confirmed with
              // response 0.
              launchBuyIntent();
            }
            else
            {
              callback.onCallBack(pendingOrders, 3, 1003, "Billing_not_support", response, "", "google");
            }
            return;
          }
          catch (RemoteException e)
          {
            LogUtils.printExceptionStackTrace(e);
            callback.onCallBack(pendingOrders, 2, 1001, "pay_failed", -9999, e.getMessage(), "google");
          }
          

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          serviceBound = false;
          billingService = null;
          // Losing the service reports status 2 and clears the binder, so later billing calls in
          // this class cannot use the dead connection.
          callback.onCallBack(pendingOrders, 2, 1001, "onServiceDisconnected", -9999, "", "google");
        }
      };
      // A false result means no connection will arrive, so the callback gets status 7 straight
      // away.
      boolean bound = this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      LogUtils.e("billing service start , " + (bound ? "successfully" : "failed"));
      if (!bound) {
        this.callback.onCallBack(this.pendingOrders, 7, 1007, "google_pay_launch_failed", -9999, "", "google");
      }
      return;
    }
    this.callback.onCallBack(this.pendingOrders, 3, 1003, "google_play_service_error", -9999, "", "google");
  }
  
  private void savePreStorePayInfo(GooglePayInfo payinfo)
  {
    LogUtils.e("GooglePay","savePreStorePayInfo: " + payinfo.getRechargeOrderNo());
    new GooglePayInfoStore(this.context).save(payinfo);
  }
  
  /**
   * Saves the purchase locally first, then starts a PurchaseTask for it.
   */
  private void storePurchaseAndVerify(Purchase purchase)
  {
    new PurchaseStore(this.context).save(purchase);
    new PurchaseTask(this.context, purchase).start();
  }
  

  /**
   * Requests a buy intent from the billing service and, on success, launches the Google Play purchase dialog.
   */
  private void launchBuyIntent()
  {
    try
    {
      // payParams.get(0) is passed as developer payload, so the purchase that comes back carries
      // the recharge order number.
      Bundle buyIntentBundle = this.billingService.getBuyIntent(3, this.context.getPackageName(), this.payParams.get(1), "inapp", this.payParams.get(0));
      int response = parseBundleResponseCode(buyIntentBundle);
      LogUtils.e("GooglePay","pay: respose-->" + response);
      if (response == 0)
      {
        new CollectApiRequest(this.context).reportPayStep(this.payParams.get(0), "", "", 1000, "google_pay_dialog_launch_succeed", response, "", "google");
        PendingIntent pendingIntent = (PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT");
        ((Activity)this.context).startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
        return;
      }
      // Response 7 means the sku is still owned: owned purchases are reprocessed so they get
      // consumed, and the caller gets status 4.
      if (response == 7)
      {
        queryOwnedPurchases();
        this.callback.onCallBack(new ArrayList<String>(), 4, 1004, "billing_response_result_item_already_owned", response, "billing response result item already owned", "google");
        return;
      }
      this.callback.onCallBack(new ArrayList<String>(), 2, 1001, "getBuyIntent_response_code_is_error", response, "", "google");
      return;
    }
    catch (RemoteException e)
    {
      LogUtils.printExceptionStackTrace(e);
      this.callback.onCallBack(new ArrayList<String>(), 2, 1001, "getBuyIntent_has_exception", -9999, e.getMessage(), "google");
      return;
    }
    catch (IntentSender.SendIntentException e)
    {
      LogUtils.printExceptionStackTrace(e);
      this.callback.onCallBack(new ArrayList<String>(), 2, 1001, "startIntentSenderForResult_has_exception", -9999, e.getMessage(), "google");
      return;
    }
    catch (GooglePayException e)
    {
      LogUtils.printExceptionStackTrace(e);
      this.callback.onCallBack(new ArrayList<String>(), 6, 1008, "google_pay_has_exception", -9999, e.getMessage(), "google");
    }
  }
  
  private void updatePreStorePayInfo(GooglePayInfo info)
  {
    new GooglePayInfoStore(this.context).update(info);
  }
  
  private void savePreStorePurchase(Purchase purchase)
  {
    LogUtils.e("GooglePay","savePreStorePurchase: " + purchase.getDeveloperPayload());
    new PurchaseStore(this.context).save(purchase);
  }
  

  /**
   * Queries owned purchases, then stores, consumes and checks each of them.
   */
  private void queryOwnedPurchases()
  {
	  String purchaseData;
	  String signature;
	  try {
		  // A null continuation token asks for the first page of owned items, and only that page
		  // is read.
		  Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
		  ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		  ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		  if (purchaseDataList != null) {
			  LogUtils.e("GooglePay","getPurchase: purchaseDataList size--》" + purchaseDataList.size());
		  }
		  // The data and signature lists are matched by index: entry i of one belongs to entry i
		  // of the other.
		  for (int i = 0; i < purchaseDataList.size(); i++) {
			  purchaseData = purchaseDataList.get(i);
			  signature = signatureList.get(i);
			  if (!TextUtils.isEmpty(purchaseData))
			  {
				  // "unKnown" stands as the recharge order number until a stored purchase with the
				  // same orderId supplies the real one.
				  Purchase purchase = new Purchase("unKnown", "inapp", purchaseData, signature);
				  List<Purchase> storedPurchases = loadStoredPurchases();
				  if (storedPurchases != null) {
					  Iterator<Purchase> iterator = storedPurchases.iterator();
					  while (iterator.hasNext()) {
						  Purchase storedPurchase = iterator.next();
						  if (TextUtils.equals(storedPurchase.getOrderId(), purchase.getOrderId())) {
							  purchase.setmRechargeOrderNo(storedPurchase.getmRechargeOrderNo());
							  break;
						  }
					  }
				  }
				  LogUtils.e("GooglePay","getPurchase: orderId-->" + purchase.getOrderId());
				  LogUtils.e("GooglePay","getPurchase: mDeveloperPayload-->" + purchase.getDeveloperPayload());
				  LogUtils.e("GooglePay","getPurchase: mPurchaseState-->" + purchase.getPurchaseState());
				  // Each owned purchase is saved, consumed on its own thread and verified by its
				  // own task, so consumption and verification run at the same time.
				  savePreStorePurchase(purchase);
				  consumePurchase(purchase);
				  new PendingPurchaseVerifyTask(this, purchase).execute("");
			  }
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
  }
  
  /**
   * The price record is saved locally and reported before the upload, and the upload then runs on
   * an AsyncTask.
   */
  private void uploadPayInfo(final GooglePayInfo info)
  {
    LogUtils.e("GooglePay","uploadPayInfo: " + info.toString());
    savePreStorePayInfo(info);
    final CollectApiRequest collectApiRequest = new CollectApiRequest(this.context);
    collectApiRequest.reportPayInfo(info.getRechargeOrderNo(), info.getPrice(), info.getPriceCurrencyCode(), "");
    new AsyncTask()
    {
      protected Boolean requestUpload(String... params)
      {
        try
        {
          // A null return from any catch below counts as a failed upload in handleUploadResult.
          return RemoteRequests.uploadGooglePayInfo(GooglePay.this.context, info.getRechargeOrderNo(), info.getUid(), info.getPrice(), info.getPriceCurrencyCode());
        }
        catch (ValreLiaExceptionCode e)
        {
          LogUtils.printExceptionStackTrace(e);
          collectApiRequest.reportPayInfo(info.getRechargeOrderNo(), info.getPrice(), info.getPriceCurrencyCode(), "");
          // Among API errors only code -100099 keeps the info for a later retry; network and HTTP
          // errors always keep it.
          if (e.mCode == -100099) {
            GooglePay.this.savePendingPayInfo(info);
          }
          return null;
        }
        catch (IOException e)
        {
          LogUtils.printExceptionStackTrace(e);
          GooglePay.this.savePendingPayInfo(info);
          return null;
        }
        catch (HttpException e)
        {
          LogUtils.printExceptionStackTrace(e);
          GooglePay.this.savePendingPayInfo(info);
          return null;
        }
      }
      
      protected void handleUploadResult(Boolean uploaded)
      {
        // A null or false result only reports; the stored record is updated only after a true
        // result.
        if ((uploaded == null) || (!uploaded))
        {
          collectApiRequest.reportPayInfo(info.getRechargeOrderNo(), info.getPrice(), info.getPriceCurrencyCode(), "");
          return;
        }
        collectApiRequest.reportPayInfo(info.getRechargeOrderNo(), info.getPrice(), info.getPriceCurrencyCode(), "");
        updatePreStorePayInfo(info);
      }
      
      @Override
      protected Object doInBackground(Object[] params)
      {
        // The raw AsyncTask hands its work to the typed helpers above: doInBackground runs
        // requestUpload and onPostExecute runs handleUploadResult.
        return requestUpload((String[])params);
      }
      
      @Override
      protected void onPostExecute(Object result)
      {
        handleUploadResult((Boolean)result);
      }
    }.execute(new String[] { "" });
  }
  
  private void removeStoredPurchase(Purchase purchase)
  {
    new PurchaseStore(this.context).remove(purchase);
  }
  
  private List<Purchase> loadStoredPurchases()
  {
    return new PurchaseStore(this.context).loadAll();
  }
  
  /**
   * Shows a loading dialog and starts the verification of the given purchase.
   */
  private void verifyPurchase(Purchase purchase)
  {
    // The loading dialog opens before the task starts; the verification runs in
    // PurchaseVerifyTask, which is given this instance.
    LoadingDialogUtils.show(this.context, null, Res.string.loading, true, false);
    this.pendingOrders = new ArrayList<String>();
    LogUtils.e("GooglePay","verify: data-->" + purchase.getOriginalJson());
    LogUtils.e("GooglePay","verify: sign-->" + purchase.getSignature());
    new PurchaseVerifyTask(this, purchase).execute("");
  }
  
  /**
   * Uses the same rules as parseBundleResponseCode: a missing code is 0, Integer and Long are
   * accepted, and a null intent or other type throws code 6.
   */
  public int parseIntentResponseCode(Intent intent)
    throws GooglePay.GooglePayException
  {
    if (intent == null) {
      throw new GooglePayException(6, "INTENT ISN'T ASSIGNED");
    }
    Object responseCode = intent.getExtras().get("RESPONSE_CODE");
    if (responseCode == null) {
      return 0;
    }
    if ((responseCode instanceof Integer)) {
      return ((Integer)responseCode).intValue();
    }
    if ((responseCode instanceof Long)) {
      return (int)((Long)responseCode).longValue();
    }
    throw new GooglePayException(6, "RESPONSE CODE TYPE FROM INTENT IS INVALID , TYPE:" + responseCode.getClass().getName());
  }
  
  /**
   * End google pay service connection.
   */
  public void disconnect()
  {
    try
    {
      if (this.serviceConnection != null)
      {
    	LogUtils.e("GooglePay","disconnect: 斷開service連接");
        // Unbinds only while bound and then clears the flag, so a second call does nothing;
        // Android does not call onServiceDisconnected for an explicit unbind, so the callback is
        // not notified.
        if (this.serviceBound && this.context != null) {
            this.context.unbindService(this.serviceConnection);
            this.serviceBound = false;
        }
      }
    }
    catch (Exception e)
    {
      LogUtils.printExceptionStackTrace(e);
    }
  }
  
  @Override
  public void startPayment(List<String> params, PayCallback callback)
  {
    // Both fields must be set before binding, because the connection callbacks read them.
    this.callback = callback;
    this.payParams = new ArrayList<String>(params);
    bindBillingService();
  }
  
  /**
   * Always returns true, even for other request codes; the response code and purchase are parsed
   * before any check, and step 1010 is reported for every result that parses.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    try
    {
      int response = parseIntentResponseCode(data);
      LogUtils.e("GooglePay","handleActivityResult: responseCode-->" + response);
      Purchase purchase = parsePurchaseFromIntent(data);
      CollectApiRequest collectApiRequest = new CollectApiRequest(this.context);
      collectApiRequest.reportPayStep(this.payParams.get(0), 
    		  purchase.getOrderId(), "", 1010, "handleActivityResult:google_pay_has_result", response, "google_purchase_time:" + purchase.getPurchaseTime() + ";google_purchase_state:" + purchase.getPurchaseState(), "google");
      // Success needs all three: request code 1001, RESULT_OK and response 0; the price lookup,
      // consuming and verification then run at the same time.
      if ((requestCode == 1001) && (resultCode == Activity.RESULT_OK) && (response == 0))
      {
        savePreStorePurchase(purchase);
        collectApiRequest.reportPayStep(this.payParams.get(0), purchase.getOrderId(), purchase.getToken(), 1001, "handleActivityResult:user_has_paid_money", response, "billing_response_result_ok", "google");
        querySkuDetails(purchase.getSku());
        consumePurchase(purchase);
        verifyPurchase(purchase);
        return true;
      }

      // Response 1 means the user cancelled (status 1, code 1002), whatever the request code.
      if (response == 1)
      {
        this.callback.onCallBack(new ArrayList<String>(), 1, 1002, "handleActivityResult:user_cancel_pay", response, "", "google");
        return true;
      }

      // Already owned: owned items are reprocessed so they can be consumed, then status 4 is
      // reported.
      if (response == 7)
      {
        queryOwnedPurchases();
        this.callback.onCallBack(new ArrayList<String>(), 4, 1004, "handleActivityResult:billing_response_result_item_already_owned", response, "billing_response_result_item_already_owned", "google");
        return true;
      }
      
      this.callback.onCallBack(new ArrayList<String>(), 2, 1001, "handleActivityResult:response_error", response, "", "google");
      return true;
    }
    catch (JSONException e)
    {
      LogUtils.printExceptionStackTrace(e);
      // When the purchase JSON cannot be parsed, owned purchases are queried so that a paid item
      // is still saved, consumed and verified.
      queryOwnedPurchases();
      this.callback.onCallBack(new ArrayList<String>(), 5, 1005, "handleActivityResult:json_parse_error", -9999, e.getMessage(), "google");
      return true;
    }
    catch (GooglePayException e)
    {
      LogUtils.printExceptionStackTrace(e);
      this.callback.onCallBack(new ArrayList<String>(), 6, 1008, "handleActivityResult:google_pay_has_exception", -9999, e.getMessage(), "google");
      return true;
    }
    catch (Throwable t)
    {
      String purchaseData = "";
      if (data != null) {
        purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
      }
      // Any other error reports status 6 with code 1009 and adds the raw purchase data from the
      // intent to the message.
      this.callback.onCallBack(new ArrayList<String>(), 6, 1009, "handleActivityResult:google_pay_has_exception", -9999, t.getMessage() + ";purchase_data:" + purchaseData, "google");
      return true;
    }
  }
  
  /**
   * An inner class, so each instance is tied to a GooglePay object; the code here always throws it
   * with error code 6.
   */
  public class GooglePayException extends Exception
  {
    private int errorCode=0;
    
    
    
    public GooglePayException(int errorCode)
    {
        
      this.errorCode = errorCode;
    }
    
    public GooglePayException(int errorCode, String message)
    {
      super(message);
      this.errorCode = errorCode;
    }
    
    public int getErrorCode()
    {
      return this.errorCode;
    }
  }


}
