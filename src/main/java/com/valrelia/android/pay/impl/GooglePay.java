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

public class GooglePay
  implements PayChannel
{
  private IInAppBillingService billingService;
  PayCallback callback;
  Context context;
  List<String> pendingOrders;
  private List<String> payParams;
  private ServiceConnection serviceConnection;
  boolean serviceBound = false;
  
  public GooglePay(Context paramContext)
  {
    this.context = paramContext;
  }
  
  private int parseBundleResponseCode(Bundle paramBundle)
    throws GooglePay.GooglePayException
  {
    if (paramBundle == null) {
      throw new GooglePayException(6, "BUNDLE ISN'T ASSIGNED");
    }
    Object responseCode = paramBundle.get("RESPONSE_CODE");
    int i;
    if (responseCode == null) {
      i = 0;
    } else if ((responseCode instanceof Integer)) {
      i = ((Integer)responseCode).intValue();
    } else{
      if ((responseCode instanceof Long)) {
        return (int)((Long)responseCode).longValue();
      }
      else {
        throw new GooglePayException(6, "RESPONSE CODE TYPE FROM BUNDLE IS INVALID , TYPE:" + responseCode.getClass().getName());
      }
    }
    return i;
  }
  
  /**
   * Saves the pay info and starts a GooglePayTask for it.
   */
  private void savePendingPayInfo(GooglePayInfo paramGooglePayInfo)
  {
    new GooglePayInfoStore(this.context).save(paramGooglePayInfo);
    new GooglePayTask(this.context, paramGooglePayInfo).start();
  }
  
  private void consumePurchase(final Purchase paramPurchase)
  {
    new Thread(new Runnable()
    {
      public void run()
      {
        CollectApiRequest localCollectApiRequest = new CollectApiRequest(GooglePay.this.context);
        try
        {
          int k = 0;
          String str2 = "";
          try
          {
            String token = paramPurchase.getToken();
            str2 = paramPurchase.getSku();
            if ((token == null) || (token.equals(""))) {
              throw new IabException(0, "Error consuming sku " + str2);
            }
            k = billingService.consumePurchase(3, GooglePay.this.context.getPackageName(), token);
            if (k != 0)
            {
              localCollectApiRequest.reportPayStep(paramPurchase.getmRechargeOrderNo(), paramPurchase
                .getOrderId(), paramPurchase.getToken(), 3001, "consuming_sku_failed:" + str2, k, "", "google");
              throw new IabException(k, "Error consuming sku " + str2);
            }
            LogUtils.e("GooglePay", "");
            localCollectApiRequest.reportPayStep(paramPurchase.getmRechargeOrderNo(), paramPurchase
              .getOrderId(), paramPurchase.getToken(), 3000, "consuming_sku_succeed", k, "", "google");
          }
          catch (Exception localException)
          {
            localCollectApiRequest.reportPayStep(paramPurchase.getmRechargeOrderNo(), paramPurchase.getOrderId(), paramPurchase.getToken(), 3002, "consuming_sku_failed:" + str2, -9999, localException.getMessage(), "google");
            throw new IabException(k, "Error consuming sku " + str2);
          }
          LogUtils.e("GooglePay", "");
        }
        catch (IabException localIabException)
        {
          localCollectApiRequest.reportPayStep(paramPurchase.getmRechargeOrderNo(), paramPurchase.getOrderId(), paramPurchase.getToken(), 3003, "consuming_sku_failed", -9999, localIabException.getMessage(), "google");
          localIabException.printStackTrace();
          LogUtils.e("GooglePay", "");
        }
      }
    }).start();
  }
  

  private void querySkuDetails(final String paramString)
  {
    Thread localThread = new Thread(new Runnable()
    {
      public void run()
      {
        if (!(serviceBound)) {
          return;
        }
        if (billingService == null) {
          return;
        }
        ArrayList<String> localArrayList = new ArrayList<String>();
        localArrayList.add(paramString);
        Bundle localBundle = new Bundle();
        localBundle.putStringArrayList("ITEM_ID_LIST", localArrayList);
        CollectApiRequest localCollectApiRequest = new CollectApiRequest(GooglePay.this.context);
        Bundle localBundle2;
        try
        {
          localBundle2 = billingService.getSkuDetails(3, GooglePay.this.context.getPackageName(), "inapp", localBundle);
          if (localBundle2 == null) {
            return;
          }
        }
        catch (RemoteException localRemoteException)
        {
          LogUtils.printExceptionStackTrace(localRemoteException);
          localCollectApiRequest.reportPayInfo((String)payParams.get(0), "", "", "2001");
          return;
        }
        if ((localBundle2.getInt("RESPONSE_CODE") == 0) && (localBundle2.containsKey("DETAILS_LIST")))
        {
          localCollectApiRequest.reportPayInfo((String)payParams.get(0), "", "", "1001");
          ArrayList<String> detailsList = localBundle2.getStringArrayList("DETAILS_LIST");
          if (detailsList != null)
          {
            Iterator<String> localIterator = detailsList.iterator();
            while (localIterator.hasNext()) {
              try
              {
                String str2 = localIterator.next();
                JSONObject localJSONObject = new JSONObject(str2);
                String str3 = localJSONObject.getString("price_amount_micros");
                String str1 = localJSONObject.getString("price_currency_code");
                GooglePayInfo localGooglePayInfo = new GooglePayInfo();
                localGooglePayInfo.setUid((String)payParams.get(2));
                localGooglePayInfo.setRechargeOrderNo((String)payParams.get(0));
                localGooglePayInfo.setPrice(str3);
                localGooglePayInfo.setPriceCurrencyCode(str1);
                GooglePay.this.uploadPayInfo(localGooglePayInfo);
              }
              catch (JSONException localJSONException)
              {
                LogUtils.printExceptionStackTrace(localJSONException);
                localCollectApiRequest.reportPayInfo((String)payParams.get(0), "", "", "2002");
                return;
              }
            }
            return;
          }
          localCollectApiRequest.reportPayInfo((String)payParams.get(0), "", "", "2003");
          return;
        }
        localCollectApiRequest.reportPayInfo((String)payParams.get(0), "", "", "2004");
      }
    });
    TaskQueue.getInstance().submit(localThread);
  }
  
  private Purchase parsePurchaseFromIntent(Intent paramIntent)
    throws JSONException {
	  String originalJson = paramIntent.getStringExtra("INAPP_PURCHASE_DATA");
	  String str = paramIntent.getStringExtra("INAPP_DATA_SIGNATURE");
	  LogUtils.e("GooglePay","handleActivityResult: googeldata-->" + originalJson);
	  LogUtils.e("GooglePay","handleActivityResult: dataSignature-->" + str);
	  Purchase purchase = new Purchase((String)payParams.get(0), "inapp", originalJson, str);
	  return purchase;
	
  }
  
  /**
   * Binds the Google Play billing service, the first step of a Google Play payment.
   * Once connected, owned purchases and the sku price are queried, and if billing is supported the payment is started.
   */
  private void bindBillingService()
  {
    pendingOrders = new ArrayList();
    Intent localIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    localIntent.setPackage("com.android.vending");
    List<ResolveInfo> localList = this.context.getPackageManager().queryIntentServices(localIntent, 0);
    if (localList != null && !(localList.isEmpty()))
    {
      this.serviceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
        {
          serviceBound = true;
          billingService = IInAppBillingService.Stub.asInterface(paramAnonymousIBinder);
          queryOwnedPurchases();
          querySkuDetails((String)payParams.get(1));
          String packageName = context.getPackageName();
          try
          {
            int i = billingService.isBillingSupported(3, packageName, "inapp");
            LogUtils.e("GooglePay","onServiceConnected response:" + i);
            if (i == 0)
            {
              LogUtils.e("GooglePay","onServiceConnected: 初始化成功");
              launchBuyIntent();
            }
            else
            {
              callback.onCallBack(pendingOrders, 3, 1003, "Billing_not_support", i, "", "google");
            }
            return;
          }
          catch (RemoteException localRemoteException)
          {
            LogUtils.printExceptionStackTrace(localRemoteException);
            callback.onCallBack(pendingOrders, 2, 1001, "pay_failed", -9999, localRemoteException.getMessage(), "google");
          }
          

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
          serviceBound = false;
          billingService = null;
          callback.onCallBack(pendingOrders, 2, 1001, "onServiceDisconnected", -9999, "", "google");
        }
      };
      boolean bool = this.context.bindService(localIntent, this.serviceConnection, 1);
      LogUtils.e(new StringBuilder().append("billing service start , ").append(bool ? "successfully" : "failed").toString());
      if (!bool) {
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
  
  private void storePurchaseAndVerify(Purchase paramPurchase)
  {
    new PurchaseStore(this.context).save(paramPurchase);
    new PurchaseTask(this.context, paramPurchase).start();
  }
  

  /**
   * Requests a buy intent from the billing service and, on success, launches the Google Play purchase dialog.
   */
  private void launchBuyIntent()
  {
    try
    {
      Bundle localObject = this.billingService.getBuyIntent(3, this.context.getPackageName(), (String)this.payParams.get(1), "inapp", (String)this.payParams.get(0));
      int i = parseBundleResponseCode(localObject);
      LogUtils.e("GooglePay","pay: respose-->" + i);
      if (i == 0)
      {
        new CollectApiRequest(this.context).reportPayStep((String)this.payParams.get(0), "", "", 1000, "google_pay_dialog_launch_succeed", i, "", "google");
        PendingIntent localPendingIntent = (PendingIntent)localObject.getParcelable("BUY_INTENT");
        ((Activity)this.context).startIntentSenderForResult(localPendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
        return;
      }
      if (i == 7)
      {
        queryOwnedPurchases();
        this.callback.onCallBack(new ArrayList(), 4, 1004, "billing_response_result_item_already_owned", i, "billing response result item already owned", "google");
        return;
      }
      this.callback.onCallBack(new ArrayList(), 2, 1001, "getBuyIntent_response_code_is_error", i, "", "google");
      return;
    }
    catch (RemoteException localRemoteException)
    {
      LogUtils.printExceptionStackTrace(localRemoteException);
      this.callback.onCallBack(new ArrayList(), 2, 1001, "getBuyIntent_has_exception", -9999, localRemoteException.getMessage(), "google");
      return;
    }
    catch (IntentSender.SendIntentException localSendIntentException)
    {
      LogUtils.printExceptionStackTrace(localSendIntentException);
      this.callback.onCallBack(new ArrayList(), 2, 1001, "startIntentSenderForResult_has_exception", -9999, localSendIntentException.getMessage(), "google");
      return;
    }
    catch (GooglePayException localGooglePayException)
    {
      LogUtils.printExceptionStackTrace(localGooglePayException);
      this.callback.onCallBack(new ArrayList(), 6, 1008, "google_pay_has_exception", -9999, localGooglePayException.getMessage(), "google");
    }
  }
  
  private void updatePreStorePayInfo(GooglePayInfo paramGooglePayInfo)
  {
    new GooglePayInfoStore(this.context).update(paramGooglePayInfo);
  }
  
  private void savePreStorePurchase(Purchase paramPurchase)
  {
    LogUtils.e("GooglePay","savePreStorePurchase: " + paramPurchase.getDeveloperPayload());
    new PurchaseStore(this.context).save(paramPurchase);
  }
  

  /**
   * Queries owned purchases, then stores, consumes and checks each of them.
   */
  private void queryOwnedPurchases()
  {
	  String str3;
	  String str2;
	  try {
		  Bundle localBundle = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
		  ArrayList localArrayList1 = localBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		  ArrayList localArrayList2 = localBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		  if (localArrayList1 != null) {
			  LogUtils.e("GooglePay","getPurchase: purchaseDataList size--》" + localArrayList1.size());
		  }
		  for (int i = 0; i < localArrayList1.size(); i++) {
			  str3 = (String) localArrayList1.get(i);
			  str2 = (String) localArrayList2.get(i);
			  if (!TextUtils.isEmpty(str3))
			  {
				  Purchase localPurchase = new Purchase("unKnown", "inapp", str3, str2);
				  List<Purchase> localList = loadStoredPurchases();
				  if (localList != null) {
					  Iterator<Purchase> localIterator = localList.iterator();
					  while (localIterator.hasNext()) {
						  Purchase storedPurchase = localIterator.next();
						  if (TextUtils.equals(storedPurchase.getOrderId(), localPurchase.getOrderId())) {
							  localPurchase.setmRechargeOrderNo(storedPurchase.getmRechargeOrderNo());
							  break;
						  }
					  }
				  }
				  LogUtils.e("GooglePay","getPurchase: orderId-->" + localPurchase.getOrderId());
				  LogUtils.e("GooglePay","getPurchase: mDeveloperPayload-->" + localPurchase.getDeveloperPayload());
				  LogUtils.e("GooglePay","getPurchase: mPurchaseState-->" + localPurchase.getPurchaseState());
				  savePreStorePurchase(localPurchase);
				  consumePurchase(localPurchase);
				  new PendingPurchaseVerifyTask(this, localPurchase).execute(new String[] { "" });
			  }
		  }
	  } catch (Exception localException) {
		  localException.printStackTrace();
	  }
	  return;
  }
  
  private void uploadPayInfo(final GooglePayInfo info)
  {
    LogUtils.e("GooglePay","uploadPayInfo: " + info.toString());
    savePreStorePayInfo(info);
    final CollectApiRequest localCollectApiRequest = new CollectApiRequest(this.context);
    localCollectApiRequest.reportPayInfo(info.getRechargeOrderNo(), info.getPrice(), info.getPriceCurrencyCode(), "");
    new AsyncTask()
    {
      protected Boolean requestUpload(String... paramAnonymousVarArgs)
      {
        try
        {
          boolean bool = RemoteRequests.uploadGooglePayInfo(GooglePay.this.context, info.getRechargeOrderNo(), info.getUid(), info.getPrice(), info.getPriceCurrencyCode());
          return Boolean.valueOf(bool);
        }
        catch (ValreLiaExceptionCode localValreLiaExceptionCode)
        {
          LogUtils.printExceptionStackTrace(localValreLiaExceptionCode);
          localCollectApiRequest.reportPayInfo(info.getRechargeOrderNo(), info.getPrice(), info.getPriceCurrencyCode(), "");
          if (localValreLiaExceptionCode.mCode == -100099) {
            GooglePay.this.savePendingPayInfo(info);
          }
          return null;
        }
        catch (IOException localIOException)
        {
          LogUtils.printExceptionStackTrace(localIOException);
          GooglePay.this.savePendingPayInfo(info);
          return null;
        }
        catch (HttpException localHttpException)
        {
          LogUtils.printExceptionStackTrace(localHttpException);
          GooglePay.this.savePendingPayInfo(info);
          return null;
        }
      }
      
      protected void handleUploadResult(Boolean paramAnonymousBoolean)
      {
        if ((paramAnonymousBoolean == null) || (!paramAnonymousBoolean.booleanValue()))
        {
          localCollectApiRequest.reportPayInfo(info.getRechargeOrderNo(), info.getPrice(), info.getPriceCurrencyCode(), "");
          return;
        }
        localCollectApiRequest.reportPayInfo(info.getRechargeOrderNo(), info.getPrice(), info.getPriceCurrencyCode(), "");
        updatePreStorePayInfo(info);
      }
      
      @Override
      protected Object doInBackground(Object[] paramAnonymousArrayOfObject)
      {
        return requestUpload((String[])paramAnonymousArrayOfObject);
      }
      
      @Override
      protected void onPostExecute(Object paramAnonymousObject)
      {
        handleUploadResult((Boolean)paramAnonymousObject);
      }
    }.execute(new String[] { "" });
  }
  
  private void removeStoredPurchase(Purchase paramPurchase)
  {
    new PurchaseStore(this.context).remove(paramPurchase);
  }
  
  private List<Purchase> loadStoredPurchases()
  {
    return new PurchaseStore(this.context).loadAll();
  }
  
  /**
   * Shows a loading dialog and starts the verification of the given purchase.
   */
  private void verifyPurchase(Purchase paramPurchase)
  {
    LoadingDialogUtils.show(this.context, null, Res.string.loading, true, false);
    this.pendingOrders = new ArrayList();
    LogUtils.e("GooglePay","verify: data-->" + paramPurchase.getOriginalJson());
    LogUtils.e("GooglePay","verify: sign-->" + paramPurchase.getSignature());
    new PurchaseVerifyTask(this, paramPurchase).execute(new String[] { "" });
  }
  
  public int parseIntentResponseCode(Intent paramIntent)
    throws GooglePay.GooglePayException
  {
    if (paramIntent == null) {
      throw new GooglePayException(6, "INTENT ISN'T ASSIGNED");
    }
    Object localObject = paramIntent.getExtras().get("RESPONSE_CODE");
    if (localObject == null) {
      return 0;
    }
    if ((localObject instanceof Integer)) {
      return ((Integer)localObject).intValue();
    }
    if ((localObject instanceof Long)) {
      return (int)((Long)localObject).longValue();
    }
    throw new GooglePayException(6, "RESPONSE CODE TYPE FROM INTENT IS INVALID , TYPE:" + localObject.getClass().getName());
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
        if ((this.serviceBound) &  (this.context != null)) {
            this.context.unbindService(this.serviceConnection);
            this.serviceBound = false;
        }
      }
      return;
    }
    catch (Exception localException)
    {
      LogUtils.printExceptionStackTrace(localException);
    }
  }
  
  @Override
  public void startPayment(List<String> paramList, PayCallback paramPayCallback)
  {
    this.callback = paramPayCallback;
    this.payParams = new ArrayList(paramList);
    bindBillingService();
  }
  
  public boolean handleActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    try
    {
      int i = parseIntentResponseCode(paramIntent);
      LogUtils.e("GooglePay","handleActivityResult: responseCode-->" + i);
      Purchase localPurchase = parsePurchaseFromIntent(paramIntent);
      CollectApiRequest localCollectApiRequest = new CollectApiRequest(this.context);
      localCollectApiRequest.reportPayStep((String)this.payParams.get(0), 
    		  localPurchase.getOrderId(), "", 1010, "handleActivityResult:google_pay_has_result", i, "google_purchase_time:" + localPurchase.getPurchaseTime() + ";google_purchase_state:" + localPurchase.getPurchaseState(), "google");
      if ((paramInt1 == 1001) && (paramInt2 == -1) && (i == 0))
      {
        savePreStorePurchase(localPurchase);
        localCollectApiRequest.reportPayStep((String)this.payParams.get(0), localPurchase.getOrderId(), localPurchase.getToken(), 1001, "handleActivityResult:user_has_paid_money", i, "billing_response_result_ok", "google");
        querySkuDetails(localPurchase.getSku());
        consumePurchase(localPurchase);
        verifyPurchase(localPurchase);
        return true;
      }

      if (i == 1)
      {
        this.callback.onCallBack(new ArrayList(), 1, 1002, "handleActivityResult:user_cancel_pay", i, "", "google");
        return true;
      }

      if (i == 7)
      {
        queryOwnedPurchases();
        this.callback.onCallBack(new ArrayList(), 4, 1004, "handleActivityResult:billing_response_result_item_already_owned", i, "billing_response_result_item_already_owned", "google");
        return true;
      }
      
      this.callback.onCallBack(new ArrayList(), 2, 1001, "handleActivityResult:response_error", i, "", "google");
      return true;
    }
    catch (JSONException localJSONException)
    {
      LogUtils.printExceptionStackTrace(localJSONException);
      queryOwnedPurchases();
      this.callback.onCallBack(new ArrayList(), 5, 1005, "handleActivityResult:json_parse_error", -9999, localJSONException.getMessage(), "google");
      return true;
    }
    catch (GooglePayException localGooglePayException)
    {
      LogUtils.printExceptionStackTrace(localGooglePayException);
      this.callback.onCallBack(new ArrayList(), 6, 1008, "handleActivityResult:google_pay_has_exception", -9999, localGooglePayException.getMessage(), "google");
      return true;
    }
    catch (Throwable localThrowable)
    {
      String str = "";
      if (paramIntent != null) {
        str = paramIntent.getStringExtra("INAPP_PURCHASE_DATA");
      }
      this.callback.onCallBack(new ArrayList(), 6, 1009, "handleActivityResult:google_pay_has_exception", -9999, localThrowable.getMessage() + ";purchase_data:" + str, "google");
      return true;
    }
  }
  
  public class GooglePayException extends Exception
  {
    private int errorCode=0;
    
    
    
    public GooglePayException(int paramInt)
    {
        
      this.errorCode = paramInt;
    }
    
    public GooglePayException(int paramInt, String paramString)
    {
      super(paramString);
      this.errorCode = paramInt;
    }
    
    public int getErrorCode()
    {
      return this.errorCode;
    }
  }


}
