package jp.syvoto.treasuredata;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Marks a login event as needed when the date changes, so the active user of a new day is logged.
 */
public class DateChangedReceiver extends BroadcastReceiver {

	/**
	 * Registers on the application context, so the receiver outlives the activity that asked for it.
	 */
	public static void registerDateChangeReceiver(Activity activity) {
		activity.getApplicationContext().registerReceiver(new DateChangedReceiver(),
				new IntentFilter(Intent.ACTION_DATE_CHANGED));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_DATE_CHANGED.equals(intent.getAction())) {
			TreasureDataHelper.needAddLoginEvent();
		}
	}
}
