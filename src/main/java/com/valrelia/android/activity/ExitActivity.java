/*
 * Confirm-to-exit screen that reports its outcome through ApiClient's shared maps, keyed by the
 * caller's pid. When the extra "intent" is "gameout", the confirm button and the back key store
 * result 1 with an exit message. The cancel button stores nothing. Each path then wakes the
 * caller's lock and finishes.
 */
package com.valrelia.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrelia.android.helper.ApiClient;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.Res;
import com.valrelia.android.widget.RoundImageViewByXfermode;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitActivity extends BaseActivity {
	private View rootView;
	private TextView messageView;
	private int callingPid;
	private Bundle extras;
	private Context activityContext;
	private RoundImageViewByXfermode roundImageView;
	private Button confirmButton;
	private Button cancelButton;
	
	/**
	 * The result is put in resultMap before notifyAll, so a thread woken on the lock finds it
	 * there. A null result skips the put, which is how cancel leaves no answer. If no lock is
	 * registered for the pid, synchronizing on null throws, the exception is printed, and the
	 * activity still finishes.
	 */
	protected void sendResult(JSONObject result) {
		if (result != null) {
			ApiClient.resultMap.put(callingPid, result.toString());
		}
		Integer notifyLock = ApiClient.waitLocks.get(callingPid);
		try {
			synchronized (notifyLock) {
				notifyLock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		finish();
	}

	@Override
	public void onBackPressed() {
		JSONObject result = new JSONObject();
		try {
			result.put("result", 1);
			result.put("message", "用戶退出遊戲");
		} catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
		}
		sendResult(result);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.layout.activity_exit);
		activityContext = this;
		rootView = findViewById(Res.layout.exit_root);
		messageView = (TextView) findViewById(Res.id.exit_message);
		extras = getIntent().getExtras();

		if (extras != null) {
			try {
				// callingPid keys both ApiClient maps. If reading it fails, it stays 0.
				callingPid = extras.getInt("CallingPid");
			} catch (Exception ex) {
				LogUtils.printExceptionStackTrace(ex);
			}
			if (extras.getString("intent").equals("gameout")) {
				messageView.setText(Res.string.exit_game_message);
				roundImageView = (RoundImageViewByXfermode) findViewById(Res.id.exit_image);
				confirmButton = (Button) findViewById(Res.id.exit_confirm);
				cancelButton = (Button) findViewById(Res.id.exit_cancel);
				confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						JSONObject result = new JSONObject();
						try {
							result.put("result", 1);
							result.put("message", "用戶退出遊戲");
						} catch (JSONException e) {
							LogUtils.printExceptionStackTrace(e);
						}
						sendResult(result);
					}
				});
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendResult(null);
					}
				});
			}
		}
	}

}
