package jp.syvoto;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.teltara.helper.CBSDataSDKHelper;
import com.valrelia.android.ValreLia;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.syvoto.treasuredata.TreasureDataHelper;

/**
 * The app's start. It initializes the SDK, the data collector and the analytics, and hands its
 * lifecycle to the collector. The game engine that would own the GL thread is not part of this
 * app: runOnGLThread runs tasks on one thread of this activity's own that stands in for it.
 */
public class AppActivity extends Activity {

	public static final String APP_ID = "1334";
	public static final String APP_SECRET = "test";
	public static final String CHANNEL_ID = "1";
	public static final String TARGET_ID = "1";

	private static AppActivity sContext = null;
	private final ExecutorService glThread = Executors.newSingleThreadExecutor();

	public static Context getContext() {
		return sContext;
	}

	public void runOnGLThread(Runnable task) {
		glThread.execute(task);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		ValreLia.initialize(false, this, APP_ID, APP_SECRET, CHANNEL_ID, TARGET_ID, null);
		CBSDataSDKHelper.init(this);
		new TreasureDataHelper();
		TreasureDataHelper.initialize();
		TreasureDataHelper.registerDateChangeReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CBSDataSDKHelper.appOnline(this);
	}

	@Override
	protected void onPause() {
		CBSDataSDKHelper.appOffline(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		CBSDataSDKHelper.appDestroy(this);
		glThread.shutdown();
		super.onDestroy();
	}
}
