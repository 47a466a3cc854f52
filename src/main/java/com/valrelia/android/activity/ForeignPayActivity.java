/*
 * Runs one in-app payment for a request passed in the intent extras and reports the outcome to the
 * waiting caller through ApiClient.resultMap and ApiClient.waitLocks, keyed by CallingPid.
 * onCreate copies the request and SDK settings and rejects a request whose uid differs from the
 * locally stored user. checkLoginState then either ends with a not-logged-in error or resolves the
 * user, builds the pay channel and submits the order. The order call runs in an AsyncTask, and the
 * numbers it returns feed startPay. The channel's callback ends in onSuccess or onFailure, which,
 * like the error paths, finish through finishWithResult.
 */
package com.valrelia.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.valrelia.android.api.CollectApiRequest;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.core.LoginUtils;
import com.valrelia.android.core.RemoteRequests;
import com.valrelia.android.helper.ApiClient;
import com.valrelia.android.helper.PayClient;
import com.valrelia.android.helper.PayRequest;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserStore;
import com.valrelia.android.pay.impl.DefaultPayChannel;
import com.valrelia.android.pay.impl.GooglePay;
import com.valrelia.android.pay.interfaces.PayCallback;
import com.valrelia.android.pay.interfaces.PayChannel;
import com.valrelia.android.utils.LoadingDialogUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.Res;
import com.valrelia.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ForeignPayActivity extends Activity {

	/**
	 * This field is only assigned here. Its value 0 equals PAY_TYPE_GOOGLEPLAY, so
	 * createPayChannel picks GooglePay.
	 */
	private int payType = 0;
	public static final int RQF_CODE = 128;

	private Context context;
	public static final int RQF_PAY = 1;
	public static final int RQF_LOGIN = 2;

	private int callingPid;
	private PayRequest payRequest;
	private String outTradeNo;
	private String bsTradeNo;
	private String serverId = "";
	private String merchantId = "";
	private String appId = "";
	private String uid = "";
	private String version = "";
	private String channel = "";
	private String gameId = "";
	private String sdkToken = "";
	private String loginUid = "";

	private String money = "0";
	private String userName = "";
	private String role = "";
	private String gameMoney = "0";
	private String itemName = "";

	private String accessToken = "";

	private CollectApiRequest payLogger;
	private LinearLayout progressLayout;
	private Bundle extras;

	private PayChannel payChannel;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler();

	private PayChannel createPayChannel(int payType) {
		if (payType == PAY_TYPE_GOOGLEPLAY) {
			return new GooglePay(this);
		} else {
			return new DefaultPayChannel();
		}
	}

	/**
	 * Shows toastMsg at once and reports the failure 2000 ms later on the main looper. This keeps
	 * the toast on screen before finishWithResult closes the activity.
	 */
	private void failWithDelay(final int toastMsg, final int resMsg, final int bscode, final String bsMessage,
			final int thirdcode, final String thirdMessage, final String channel) {
		ToastUtils.showToast(context, toastMsg);
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onFailure(getString(resMsg), bscode, bsMessage, thirdcode, thirdMessage, channel);
			}
		}, 2000);
	}

	/**
	 * Maps the channel's result code to an outcome. 0 succeeds and 1 is a cancel. 3 (Google Pay
	 * unsupported), 4 (item already owned) and 7 (store failed to start) fail after a toast and a
	 * delay. 2, 5, 6 and any other code fail at once with pay_failed, and 5 and 6 differ only in
	 * the log text.
	 */
	private void startPay(List<String> arg) {
		payChannel.startPayment(arg, new PayCallback() {

			@Override
			public void onCallBack(List<String> call, int payResultCode, int bscode, String message, int thirdcode,
					String thirdMessage, String channelName) {
				if (payResultCode == 0) {
					LogUtils.e(TAG, "onCallBack: 支付完成");
					onSuccess(bscode, message, thirdcode, thirdMessage, channelName);
				} else if (payResultCode == 1) {
					LogUtils.e(TAG, "onCallBack: 支付取消");
					onFailure(getString(Res.string.pay_cancelled), bscode, message, thirdcode, thirdMessage, channelName);
				} else if (payResultCode == 2) {
					LogUtils.e(TAG, "onCallBack: 支付失敗");
					onFailure(getString(Res.string.pay_failed), bscode, message, thirdcode, thirdMessage, channelName);
				} else if (payResultCode == 3) {
					LogUtils.e(TAG, "onCallBack: 支付失敗，不支持google pay");
					failWithDelay(Res.string.google_pay_not_supported, Res.string.pay_failed, bscode, message, thirdcode,
							thirdMessage, channelName);
				} else if (payResultCode == 4) {
					LogUtils.e(TAG, "onCallBack: 支付失敗，此商品已擁有");
					failWithDelay(Res.string.item_already_owned, Res.string.pay_failed, bscode, message, thirdcode,
							thirdMessage, channelName);
				} else if (payResultCode == 5) {
					LogUtils.e(TAG, "onCallBack: 支付失敗，json解析發生錯誤");
					onFailure(getString(Res.string.pay_failed), bscode, message, thirdcode, thirdMessage, channelName);
				} else if (payResultCode == 6) {
					LogUtils.e(TAG, "onCallBack: 支付失敗，发货失敗");
					onFailure(getString(Res.string.pay_failed), bscode, message, thirdcode, thirdMessage, channelName);
				} else if (payResultCode == 7) {
					LogUtils.e(TAG, "onCallBack: 支付失敗，谷歌商店啟動失敗");
					failWithDelay(Res.string.google_store_launch_failed, Res.string.pay_failed, bscode, message,
							thirdcode, thirdMessage, channelName);
				} else {
					LogUtils.e(TAG, "onCallBack: 支付失敗");
					onFailure(getString(Res.string.pay_failed), bscode, message, thirdcode, thirdMessage, channelName);
				}

			}

		});
	}

	/**
	 * Normal login and tourist login are both checked. Only when neither holds does a
	 * non-cancelable dialog appear, and its OK button stores error 3001 for the caller and
	 * finishes.
	 */
	private void checkLoginState() {
		if (!LoginUtils.checkIsLogined(ForeignPayActivity.this) && !LoginUtils.checkIsTouristLogined(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(Res.drawable.dialog_icon);
			builder.setTitle(Res.string.not_logged_in_title);
			builder.setMessage(Res.string.not_logged_in_message);
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String message = getResources().getString(Res.string.not_logged_in_error);
					ApiClient.resultMap.put(callingPid,
							"{result:-1,error_code:3001,error_msg:" + message + "}");
					finishWithResult();
				}
			});
			builder.show();
		} else {
			resolveUserAndChannel();
		}
	}

	/**
	 * loginUid starts as the request's uid and is replaced by the stored user's uid unless that
	 * uid is "0" for a normal user or 0 for a tourist. The stored access token is sent with the
	 * order.
	 */
	private void resolveUserAndChannel() {
		boolean normalLogin = LoginUtils.checkIsLogined(ForeignPayActivity.this);
		boolean touristLogin = LoginUtils.checkIsTouristLogined(this);
		if (normalLogin) {
			loginUid = String.valueOf(payRequest.uid);
			UserParcelable user = new UserStore(ForeignPayActivity.this).getUser();
			if (user != null && !TextUtils.equals("0", user.uid)) {
				loginUid = String.valueOf(user.uid);
			}
			accessToken = user.access_token;
		} else if (touristLogin) {
			loginUid = String.valueOf(payRequest.uid);
			TouristUserParceable user = new TouristStore(ForeignPayActivity.this).getUser();
			if (user != null && user.uid != 0) {
				loginUid = String.valueOf(user.uid);
			}
			accessToken = user.access_token;
		}
		// The channel must exist before submitOrder, because the order result is handed to
		// startPay, which calls payChannel.
		payChannel = createPayChannel(payType);
		submitOrder();
	}

	private void submitOrder() {
		new AsyncTask<String, String, String[]>() {
			int errorCode = 0;
			String errorMessage = "";
			boolean isTourist = false;

			protected String[] doRequest(String... params) {
				String[] arg = null; // 回傳 0: bs_trade_no 1:商品id 2:儲值訂單號
				try {
					arg = RemoteRequests.submitPayOrder(ForeignPayActivity.this, uid, loginUid, accessToken,
							userName, role, appId, serverId, channel, merchantId,
							money, gameMoney, outTradeNo, itemName, payRequest.item_desc, payRequest.extension_info,
							google);
				} catch (final ValreLiaExceptionCode e) {
					// On any error arg stays null, so onOrderReady only dismisses the dialog. The
					// outcome is settled by the runnable posted below.
					LoadingDialogUtils.dismiss();
					LogUtils.printExceptionStackTrace(e);

					errorCode = e.mCode;
					errorMessage = "{result:-1,error_code:" + e.mCode + ",error_msg:" + e.getMessage() + "}";
					// A closed tourist recharge ends through PayClient.notifyResult with the
					// extras and finishes directly, without writing resultMap. The report call
					// runs whenever isTourist is false, which is its initial value.
					if (e.mCode == ValreLiaExceptionCode.E_TOURIST_RECHARGE_CLOSED) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (!isTourist) {
									new CollectApiRequest(ForeignPayActivity.this).report("1", "1", "0", "doPaySubmit",
											"resTourist");
								}
								PayClient.notifyResult(ForeignPayActivity.this, extras);
								finish();
							}
						});
					} else {
						// Any other error stores code 2001 for the caller, finishes through
						// finishWithResult, and toasts the order_failed_code text followed by the
						// numeric code, for example 5003.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (isTourist) {
									new CollectApiRequest(ForeignPayActivity.this).report("1", "0", "1", "doPaySubmit",
											"resTourist");
								}
								String retError = "{result:-1,error_code:2001,error_msg:"
										+ getResources().getString(Res.string.order_submit_error) + "}";
								ApiClient.resultMap.put(callingPid, retError);
								finishWithResult();
								ToastUtils.showToast(ForeignPayActivity.this,
										getString(Res.string.order_failed_code) + errorCode);
							}
						});
					}
				}
				return arg;
			}

			protected void onOrderReady(String[] result) {
				LoadingDialogUtils.dismiss();
				// At least the trade number and the product id are needed. A null array, as after
				// a failed request, starts no payment.
				if (result != null && result.length >= 2) {
					LogUtils.e(TAG, "onPostExecute: arg0-->" + result[0]);
					LogUtils.e(TAG, "onPostExecute: arg1-->" + result[1]);
					// bsTradeNo is kept so that onSuccess and onFailure can report it.
					bsTradeNo = result[0];
					String productId = result[1];
					// Positions matter: recharge order no first, then product id, then uid.
					List<String> arg = new ArrayList<String>();
					String rechargeOrderNo = result[2];
					arg.add(rechargeOrderNo);
					arg.add(productId);
					arg.add(loginUid);
					startPay(arg);
				}
			}

			@Override
			protected String[] doInBackground(String... params) {
				return doRequest(params);
			}

			@Override
			protected void onPostExecute(String[] result) {
				onOrderReady(result);
			}

		}.execute("");
	}

	/**
	 * The Google Play connection is released first. Then every thread waiting on the caller's lock
	 * is woken, and payChannel is cleared so that later onActivityResult calls are not forwarded.
	 * A missing lock makes synchronized throw, which is logged, and the activity still finishes.
	 * Callers store their result in resultMap before calling this.
	 */
	protected void finishWithResult() {
		if(payChannel instanceof GooglePay){
			((GooglePay)payChannel).disconnect();
		}
		Integer notifyLock = ApiClient.waitLocks.get(callingPid);
		try {
			synchronized (notifyLock) {
				notifyLock.notifyAll();
			}
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}
		payChannel = null;
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results to GooglePay, so that a flow it started with this activity
		// receives its result.
		if(payChannel instanceof GooglePay){
			((GooglePay)payChannel).handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.layout.activity_foreign_pay);
		progressLayout = (LinearLayout) findViewById(Res.id.progress_layout);
		progressLayout.setVisibility(View.GONE);
		extras = getIntent().getExtras();
		// Read without a null check, so the intent must carry extras. CallingPid keys every result
		// this activity writes.
		callingPid = extras.getInt("CallingPid");
		LogUtils.d("callingpid:" + callingPid);
		LoadingDialogUtils.show(this, null, Res.string.loading, true, false);
		context = this;
		try {
			// Overwrites the shared static SdkConfig values with this request's settings, so SDK
			// code that later reads SdkConfig sees them.
			SdkConfig.appId = extras.getString("appId");
			SdkConfig.channel = extras.getString("channel");
			SdkConfig.serverId = extras.getString("serverId");
			SdkConfig.merchantId = extras.getString("merchantId");
			SdkConfig.key = extras.getString("key");
			SdkConfig.appKey = extras.getString("appKey");
			// Clears any earlier answer for this pid, so the caller cannot read a previous run's
			// result.
			ApiClient.resultMap.remove(Integer.valueOf(this.callingPid));
			payRequest = (PayRequest) extras.getParcelable("request");
			outTradeNo = payRequest.out_trade_no;
			serverId = extras.getString("serverId");
			merchantId = extras.getString("merchantId");
			appId = extras.getString("appId");
			uid = String.valueOf(payRequest.uid);
			version = payRequest.version;
			channel = extras.getString("channel");

			gameId = SdkConfig.gameId;
			sdkToken = SdkConfig.sdkToken;
			money = String.valueOf(payRequest.money);
			userName = payRequest.username;
			role = payRequest.role;
			gameMoney = String.valueOf(payRequest.game_money);
			itemName = payRequest.item_name;
			// payLogger is used by onSuccess and onFailure to record the result.
			payLogger = new CollectApiRequest(this, serverId, merchantId, appId, uid, sdkToken, version, channel,
					gameId);
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		// If a tourist is logged in, the stored tourist user's uid is taken; otherwise the stored
		// normal user's uid is taken. A uid of 0 or "0" counts as no user and leaves localUid
		// empty.
		String localUid = "";
		if (LoginUtils.checkIsTouristLogined(context)) {
			TouristUserParceable user = new TouristStore(context).getUser();
			if (user != null && user.uid != 0) {
				localUid = String.valueOf(user.uid);
			}

		} else {
			UserParcelable user = new UserStore(context).getUser();
			if (user != null && !"0".equals(user.uid)) {
				localUid = user.uid;
			}
		}
		// A stored uid that differs from the request's uid aborts before any login check or order.
		// For example, local "123" against request uid 456 fails with code 7005 and third code
		// -9999. An empty localUid skips the check.
		if (!TextUtils.isEmpty(localUid) && !TextUtils.equals(localUid, String.valueOf(payRequest.uid))) {
			ToastUtils.showToast(this, "訂單失敗，請清除背景程式及遊戲緩存後，重啟遊戲重試。");
			onFailure("訂單失敗，請清除背景程式及遊戲緩存後，重啟遊戲重試。", 7005,
					"pay uid is different to localUid", -9999, "", google);
			return;
		}
		checkLoginState();

	}

	/*
	 * 支付失败的事件，包括用户取消
	 * 
	 * @param reason 原因
	 * 
	 * @param bscode bservice code
	 * 
	 * @param bsMessage bservice message
	 * 
	 * @param thirdcode 第三方code
	 * 
	 * @param thirdMessage 第三方message
	 * 
	 * @param channel 支付渠道
	 */
	public boolean onFailure(String reason, int bscode, String bsMessage, int thirdcode, String thirdMessage,
			String channel) {
		// Every failure reaches the caller as error_code 1000 with the reason text. The detailed
		// codes go only to payLogger, with status 1.
		String retValue = "{result:-1,error_code:1000,error_msg:" + reason + "}";
		ApiClient.resultMap.put(this.callingPid, retValue);
		payLogger.logPayResult(1, money, userName, role, gameMoney, bsTradeNo, outTradeNo, itemName, bscode, bsMessage,
				thirdcode, thirdMessage, channel);
		finishWithResult();
		return true;
	}

	/*
	 * 支付成功的事件
	 * 
	 * @param bscode bservice code
	 * 
	 * @param bsMessage bservice message
	 * 
	 * @param thirdcode 第三方code
	 * 
	 * @param thirdMessage 第三方message
	 * 
	 * @param channel 支付渠道
	 */
	public boolean onSuccess(int bscode, String bsMessage, int thirdcode, String thirdMessage, String channel) {

		// With out_trade_no A1 and bs_trade_no B2, the caller receives
		// {result:1,out_trade_no:A1,bs_trade_no:B2}, and payLogger records status 0.
		String retValue = "{result:1,out_trade_no:" + outTradeNo + ",bs_trade_no:" + bsTradeNo + "}";
		ApiClient.resultMap.put(this.callingPid, retValue);
		payLogger.logPayResult(0, money, userName, role, gameMoney, bsTradeNo, outTradeNo, itemName, bscode, bsMessage,
				thirdcode, thirdMessage, channel);
		finishWithResult();
		return true;
	}

	private static final int PAY_TYPE_GOOGLEPLAY = 0;
	private static final String google = "google";
	private static final String TAG = "ForeignPayActivity";

}
