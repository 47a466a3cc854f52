/*
 * Records app lifecycle analytics (install, login, resume, suspend, session start and end) through
 * the Treasure Data SDK into one table. The constructor fills the static fields from the current
 * AppActivity, the build config and the native device name, so it must run before initialize() and
 * every other static method, since all of them read those fields. The underscore methods post to
 * the GL thread and call native methods, while the plain methods post to the UI thread and call
 * the SDK. Two static flags let callers mark whether a login or resume event is still pending.
 */
package jp.syvoto.treasuredata;

import android.text.TextUtils;

import com.calravik.madokagp.BuildConfig;
import com.treasuredata.android.TDCallback;
import com.treasuredata.android.TreasureData;

import java.util.HashMap;
import java.util.Map;

import jp.syvoto.AppActivity;
import jp.syvoto.bridge.NativeBridge;

public class TreasureDataHelper {

	private static final String TAG = TreasureDataHelper.class.getSimpleName();

	/**
	 * Null until the constructor runs; it serves both as the SDK's Context and as the target for
	 * posting Runnables, so any static call made earlier throws NullPointerException.
	 */
	private static AppActivity sAppActivity = null;

	private static String TD_API_KEY = null;
	private static String TD_DATABASE = null;
	private static final String TD_APP_ACTIVE_USER_TABLE = "app_active_user_log";

	/**
	 * Device name read once in the constructor and copied into every event under the "model" key.
	 */
	private static String mModel = null;

	/**
	 * Only set, cleared and read through the accessors below; nothing in this class acts on them.
	 */
	private static boolean isNeedAddLoginEvent = false;
	private static boolean isNeedAddResumeEvent = false;

	/**
	 * Writes static state, so each new instance overwrites the shared fields; the cast throws
	 * ClassCastException if getContext() returns anything other than an AppActivity.
	 */
	public TreasureDataHelper() {
		sAppActivity = (AppActivity) AppActivity.getContext();

		TD_API_KEY = BuildConfig.TD_API_KEY;
		TD_DATABASE = BuildConfig.TD_DATABASE;

		mModel = NativeBridge.getDeviceName();
	}

	/**
	 * The endpoint is set before the shared instance is created, and every sharedInstance() call
	 * below depends on initializeSharedInstance having run first.
	 */
	public static void initialize() {
		// ETLのエンドポイントを変更する
		TreasureData
				.initializeApiEndpoint("https://in.treasuredata.com");
		// これでこれ以降、すべてのイベントはAPIキーに結び付けられる
		TreasureData.initializeSharedInstance(sAppActivity, TD_API_KEY);

		// セッションの有効時間をセット(ミリ秒単位)
		// 有効時間内にイベントが発生した場合は同じセッションとみなす
		TreasureData.setSessionTimeoutMilli(1 * 60 * 1000);

		// Logging is on for every flavor except "product"; TextUtils.equals tolerates a null
		// flavor and then returns false, which also enables logging.
		if (!TextUtils.equals(BuildConfig.FLAVOR, "product")) {
			TreasureData.enableLogging();
		}

		// UUIDは自動で付与する
		TreasureData.sharedInstance().enableAutoAppendUniqId();
		// 端末情報を自動で付与する
		TreasureData.sharedInstance().enableAutoAppendModelInformation();
		// アプリ情報を自動で付与する
		TreasureData.sharedInstance().enableAutoAppendAppInformation();
		// デバイスの言語、場所など付与する
		TreasureData.sharedInstance().enableAutoAppendLocaleInformation();
		// イベントがサーバにアップロードされた時刻を付与する
		TreasureData.sharedInstance().enableServerSideUploadTimestamp(
				"server_upload_time");
		// 自動的にrecord_uuid（ランダムに生成される一意なID）を付与する
		TreasureData.sharedInstance().enableAutoAppendRecordUUID();
		// アップロードがエラーまたは一時的な失敗した場合のリトライを有効化する
		TreasureData.sharedInstance().enableAutoRetryUploading();
	}

	public static void registerDateChangeReceiver() {
		DateChangedReceiver.registerDateChangeReceiver(sAppActivity);
	}

	public static void needAddLoginEvent() {
		isNeedAddLoginEvent = true;
	}

	public static void unNeedAddLoginEvent() {
		isNeedAddLoginEvent = false;
	}

	public static boolean isNeedAddLoginEvent() {
		return isNeedAddLoginEvent;
	}

	public static void needAddResumeEvent() {
		isNeedAddResumeEvent = true;
	}

	public static void unNeedAddResumeEvent() {
		isNeedAddResumeEvent = false;
	}

	public static boolean isNeedAddResumeEvent() {
		return isNeedAddResumeEvent;
	}

	/**
	 * Fire and forget: posts the native callStartSession to the GL thread and returns at once,
	 * with no result; the other underscore methods follow the same pattern.
	 */
	public static void _startSession() {
		sAppActivity.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				callStartSession();
			}
		});
	}

	public static void _endSession() {
		sAppActivity.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				callEndSession();
			}
		});
	}

	public static void _addInstallEvent() {
		sAppActivity.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				callAddInstallEvent();
			}
		});
	}

	public static void _addLoginEvent() {
		sAppActivity.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				callAddLoginEvent();
			}
		});
	}

	public static void _addResumeEvent() {
		sAppActivity.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				callAddResumeEvent();
			}
		});
	}

	public static void _addSuspendEvent() {
		sAppActivity.runOnGLThread(new Runnable() {

			@Override
			public void run() {
				callAddSuspendEvent();
			}
		});
	}

	/**
	 * The SDK session call is posted to the UI thread; events within the one-minute timeout set in
	 * initialize() (1 * 60 * 1000 = 60000 ms) count as the same session.
	 */
	public static void startSession() {
		sAppActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TreasureData.startSession(sAppActivity);
			}
		});
	}

	public static void endSession() {
		sAppActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TreasureData.endSession(sAppActivity);
			}
		});
	}

	/**
	 * Runs only while the SDK reports a first run, and clears that flag only after both the add
	 * and the upload succeed. If either step fails the error is ignored, the flag stays set, and
	 * the next call records install again.
	 */
	public static void addInstallEvent(final String guid) {
		sAppActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (TreasureData.sharedInstance().isFirstRun(sAppActivity)) {
					Map<String, Object> event = new HashMap<String, Object>();
					event.put("event", "install");
					event.put("sns_user_id", guid);
					event.put("model", mModel);
					event.put("td_ip", "td_ip");
					TreasureData.sharedInstance().addEventWithCallback(
							TD_DATABASE, TD_APP_ACTIVE_USER_TABLE, event,
							new TDCallback() {

								@Override
								public void onSuccess() {
									TreasureData
											.sharedInstance()
											.uploadEventsWithCallback(
													new TDCallback() {

														@Override
														public void onSuccess() {
															TreasureData
																	.sharedInstance()
																	.clearFirstRun(
																			sAppActivity);
														}

														@Override
														public void onError(
																String errorCode,
																Exception e) {
														}
													});
								}

								@Override
								public void onError(String errorCode,
										Exception e) {
								}
							});
				}
			}
		});
	}

	/**
	 * Upload runs only when the add succeeds; add errors are dropped silently. A null guid is
	 * stored as is, since HashMap accepts null values.
	 */
	public static void addLoginEvent(final String guid) {
		sAppActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> event = new HashMap<String, Object>();
				event.put("event", "login");
				event.put("sns_user_id", guid);
				event.put("model", mModel);
				event.put("td_ip", "td_ip");
				TreasureData.sharedInstance().addEventWithCallback(TD_DATABASE,
						TD_APP_ACTIVE_USER_TABLE, event, new TDCallback() {

							@Override
							public void onSuccess() {
								TreasureData.sharedInstance().uploadEvents();

							}

							@Override
							public void onError(String errorCode, Exception e) {
							}
						});
			}
		});
	}

	/**
	 * Same flow as addLoginEvent with the event value "resume".
	 */
	public static void addResumeEvent(final String guid) {
		sAppActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> event = new HashMap<String, Object>();
				event.put("event", "resume");
				event.put("sns_user_id", guid);
				event.put("model", mModel);
				event.put("td_ip", "td_ip");
				TreasureData.sharedInstance().addEventWithCallback(TD_DATABASE,
						TD_APP_ACTIVE_USER_TABLE, event, new TDCallback() {

							@Override
							public void onSuccess() {
								TreasureData.sharedInstance().uploadEvents();

							}

							@Override
							public void onError(String errorCode, Exception e) {
							}
						});
			}
		});
	}

	/**
	 * Same flow as addLoginEvent with the event value "suspend".
	 */
	public static void addSuspendEvent(final String guid) {
			sAppActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Map<String, Object> event = new HashMap<String, Object>();
					event.put("event", "suspend");
					event.put("sns_user_id", guid);
					event.put("model", mModel);
					event.put("td_ip", "td_ip");
					TreasureData.sharedInstance().addEventWithCallback(
							TD_DATABASE, TD_APP_ACTIVE_USER_TABLE, event,
							new TDCallback() {

								@Override
								public void onSuccess() {
									TreasureData.sharedInstance()
											.uploadEvents();
								}

								@Override
								public void onError(String errorCode,
										Exception e) {
								}
							});
				}
			});
	}

	/**
	 * Implemented in a native library; calling any of these before that library is loaded throws
	 * UnsatisfiedLinkError on the GL thread.
	 */
	private static native void callStartSession();

	private static native void callEndSession();

	private static native void callAddInstallEvent();

	private static native void callAddLoginEvent();

	private static native void callAddResumeEvent();

	private static native void callAddSuspendEvent();
}
