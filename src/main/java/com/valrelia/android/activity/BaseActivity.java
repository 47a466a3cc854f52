/*
 * Base activity for the SDK's screens. It loads a remote image or a captcha into an ImageView in
 * the background, swallows touch-downs that land outside the window, and opens the agreement
 * screen. Each loader runs an AsyncTask that fetches a Bitmap through RemoteRequests on a worker
 * thread and keeps the target view in a task field. The image is then set on the main thread in
 * onPostExecute. Subclasses use the public mContext field, which points at the activity itself.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.core.RemoteRequests;
import com.valrelia.android.utils.ImageUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.Res;
import com.valrelia.android.utils.ToastUtils;

public class BaseActivity extends FragmentActivity {
	public Context mContext = this;
	public Animation anim_from_right;
	public Animation anim_to_left;
	public final String STATUS_RESET_PWD = "1";
	public final String STATUS_NO_RESET_PWD = "";

	/**
	 * A point counts as outside when it lies more than the scaled window touch slop beyond an edge
	 * of the decor view. For example, with a slop of 16 and a width of 720, x = -20 or x = 740 is
	 * outside, while x = -10 is not.
	 */
	private boolean isOutsideWindow(Activity context, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
		View decorView = context.getWindow().getDecorView();
		return (x < -slop) || (y < -slop)
				|| (x > (decorView.getWidth() + slop))
				|| (y > (decorView.getHeight() + slop));
	}

	/**
	 * Fetches imageUrl on a worker thread and shows the result. If the fetch gives no bitmap,
	 * failedImageId is shown instead, and 0 means the view is left unchanged.
	 */
	protected void loadImage(ImageView imgView, String imageUrl,
			final int failedImageId) {
		new AsyncTask<View, String, Bitmap>() {
			private ImageView imageView;

			@Override
			protected Bitmap doInBackground(View... params) {
				return decodeImage(params);
			}

			protected Bitmap decodeImage(View... params) {
				Bitmap bm = null;
				// The view is captured in the background step so that onPostExecute can reach it.
				// It is the single argument passed to execute.
				imageView = (ImageView) params[0];
				try {
					bm = RemoteRequests.fetchImage(mContext, imageUrl);
				} catch (ValreLiaExceptionCode e) {
					int errCode = e.mCode;
					String errorMessage = "";
					String message = e.getMessage();
					if (e.mCode != ValreLiaExceptionCode.E_FAIL) {
						errorMessage = ValreLiaExceptionCode
								.getErrorMessage(errCode);
					}
					LogUtils.printExceptionStackTrace(e);
				}
				return bm;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				showMessage(values);
			}

			protected void showMessage(String... values) {
				if (values != null) {
					ToastUtils.showToastMessage(mContext, values[0]);
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				showBitmap(result);
			}

			private void showBitmap(Bitmap result) {
				if (result != null) {
					ImageUtils.setBitmap(imageView, result);
				} else if (failedImageId != 0) {
					imageView.setImageResource(failedImageId);
				}
			}

		}.execute(imgView);
	}

	public void doGetCaptcha(ImageView imgView) {
		new AsyncTask<View, String, Bitmap>() {
			private ImageView imageView;

			@Override
			protected Bitmap doInBackground(View... params) {
				return fetchCaptcha(params);
			}

			protected Bitmap fetchCaptcha(View... params) {
				Bitmap bm = null;
				imageView = (ImageView) params[0];
				try {
					bm = RemoteRequests.getCaptcha(mContext);
				} catch (ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
					int errCode = e.mCode;
					String message = e.getMessage();
					// For E_FAIL the exception's own message is kept. Any other code is replaced
					// by the text that getErrorMessage maps it to.
					String errorMessage = message;
					if (e.mCode != ValreLiaExceptionCode.E_FAIL) {
						errorMessage = ValreLiaExceptionCode
								.getErrorMessage(errCode);
					}
					String errMsg = getString(Res.string.captcha_load_failed) + errorMessage;
					// publishProgress moves the message to the main thread, where onProgressUpdate
					// shows it as a toast made of the captcha_load_failed text followed by the
					// error text.
					publishProgress(errMsg);
				}
				return bm;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				showMessage(values);
			}

			protected void showMessage(String... values) {
				if (values != null) {
					ToastUtils.showToastMessage(mContext, values[0]);
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				showBitmap(result);
			}

			private void showBitmap(Bitmap result) {
				ImageUtils.setBitmap(imageView, result);
			}

		}.execute(imgView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consume touches that start outside the window
		if (event.getAction() == MotionEvent.ACTION_DOWN && isOutsideWindow(this, event)) {
			// Returning true marks the touch-down as handled, so super's handling is skipped for
			// it.
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 跳轉到協議內容頁
	 */
	public void showAgreement() {
		startActivity(new Intent(mContext, ValreLiaAgreementActivity.class));
	}

}
