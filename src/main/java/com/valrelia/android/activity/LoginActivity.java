/*
 * Collects credentials and checks them on the device, then runs the login, register or guest
 * request on a new thread so the network call stays off the main thread. On success the returned
 * record is saved in UserStore or TouristStore, the other kind of login is cleared,
 * SdkConfig.sdkToken is set and a result JSON is posted back to the main thread. A
 * ValreLiaExceptionCode becomes a toast and the buttons are enabled again. Each reply to ApiClient
 * goes through answer(), whose answered flag lets a screen reply at most once, whether it ends by
 * success, by back or by being finished.
 */
package com.valrelia.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.core.RemoteRequests;
import com.valrelia.android.helper.ApiClient;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.UserStore;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.Res;
import com.valrelia.android.utils.ToastUtils;
import com.valrelia.android.utils.UserLoginUtils;
import com.valrelia.android.widget.SwitchImg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen, in login or register mode (EXTRA_MODE). It answers the caller waiting in
 * ApiClient (CallingPid) once: the stored login on success, a failure when the user goes back.
 * A bad field or a server error is shown as a toast and the screen stays.
 */
public class LoginActivity extends BaseActivity {

	public static final String EXTRA_MODE = "mode";
	public static final String MODE_LOGIN = "login";
	public static final String MODE_REGISTER = "register";
	/**
	 * error_code of the answer when the user leaves the screen without logging in.
	 */
	public static final int E_LOGIN_CANCELLED = 3002;
	/**
	 * The guest agreement's type, also its request code.
	 */
	private static final int AGREEMENT_TOURIST = 2211;

	/**
	 * Shared by the form checks and by both background threads for their logout calls.
	 */
	private final UserLoginUtils utils = new UserLoginUtils();
	/**
	 * Zero when the intent has no extras, and answer() then still calls ApiClient with pid 0.
	 */
	private int callingPid;
	/**
	 * False, which means login mode, when EXTRA_MODE is missing or is anything but "register".
	 */
	private boolean registerMode;
	/**
	 * Set by the first answer, so a later onDestroy or a late worker thread cannot send a second
	 * one.
	 */
	private boolean answered;
	private EditText usernameView;
	private EditText passwordView;
	private EditText captchaView;
	private ImageView captchaImage;
	private Button submitButton;
	private Button guestButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Res.layout.activity_login);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			callingPid = extras.getInt("CallingPid");
			registerMode = MODE_REGISTER.equals(extras.getString(EXTRA_MODE));
		}
		usernameView = (EditText) findViewById(Res.id.login_username);
		passwordView = (EditText) findViewById(Res.id.login_password);
		captchaView = (EditText) findViewById(Res.id.login_captcha);
		captchaImage = (ImageView) findViewById(Res.id.login_captcha_image);
		submitButton = (Button) findViewById(Res.id.login_submit);
		guestButton = (Button) findViewById(Res.id.login_guest);
		TextView titleView = (TextView) findViewById(Res.id.login_title);
		TextView agreementView = (TextView) findViewById(Res.id.login_agreement);
		View captchaLayout = findViewById(Res.id.login_captcha_layout);

		SwitchImg passwordSwitch = (SwitchImg) findViewById(Res.id.login_password_switch);
		passwordSwitch.setOnStatusChangeListener(new SwitchImg.OnStatusChangeListener() {
			@Override
			public void onStatusChange(View v, int status) {
				passwordView.setTransformationMethod(status == SwitchImg.SHOW
						? HideReturnsTransformationMethod.getInstance()
						: PasswordTransformationMethod.getInstance());
				// Puts the cursor back at the end of the text after the switch.
				passwordView.setSelection(passwordView.getText().length());
			}
		});

		if (registerMode) {
			titleView.setText(Res.string.register_title);
			submitButton.setText(Res.string.register_submit);
			// Guest login exists only in login mode; register mode shows the captcha and the
			// agreement link instead.
			guestButton.setVisibility(View.GONE);
			captchaImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doGetCaptcha(captchaImage);
				}
			});
			agreementView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAgreement();
				}
			});
			// Fetches the first captcha at once; each tap on the image fetches a new one.
			doGetCaptcha(captchaImage);
		} else {
			titleView.setText(Res.string.login_title);
			submitButton.setText(Res.string.login_submit);
			captchaLayout.setVisibility(View.GONE);
			agreementView.setVisibility(View.GONE);
			guestButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The agreement is asked for only when the switch is 1 and the guest type is
					// not yet agreed; its result comes back through onActivityResult with request
					// code AGREEMENT_TOURIST.
					if (UserLoginUtils.getAgreementSwitch(mContext) == 1
							&& !UserLoginUtils.isLicenseAgreed(mContext, AGREEMENT_TOURIST)) {
						UserLoginUtils.startLicenseAgreement(LoginActivity.this, AGREEMENT_TOURIST);
					} else {
						guestLogin();
					}
				}
			});
		}
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		// Username and captcha are trimmed, but the password is taken as typed, so spaces in it
		// count.
		final String username = usernameView.getText().toString().trim();
		final String password = passwordView.getText().toString();
		final String captcha = captchaView.getText().toString().trim();
		if (!utils.checkAccount4Bili(username)) {
			ToastUtils.showToast(this, Res.string.login_username_invalid);
			return;
		}
		if (!utils.checkPassword(password)) {
			ToastUtils.showToast(this, Res.string.login_password_invalid);
			return;
		}
		// The captcha is checked only in register mode; in login mode its field is hidden and not
		// sent.
		if (registerMode && !utils.checkCaptcha(captcha)) {
			ToastUtils.showToast(this, Res.string.login_captcha_invalid);
			return;
		}
		// Both buttons stay disabled until showServerError enables them again or the screen
		// finishes, so one tap starts one request.
		setBusy(true);
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject json = registerMode
							? RemoteRequests.register(mContext, username, password, captcha)
							: RemoteRequests.login(mContext, username, password);
					UserParcelable user = UserParcelable.fromJson(json);
					// These three fields are set from the form after fromJson, replacing whatever
					// it filled in, and they are saved with the record.
					user.password = password;
					user.original_password = password;
					user.remember_passwrod = "true";
					new UserStore(mContext).saveUser(user);
					// one login is stored at a time
					utils.loginoutTourist(mContext);
					// Set on the worker thread before the answer is posted to the main thread.
					SdkConfig.sdkToken = user.access_token;
					answerOnUiThread(loginResult(user.uid, user.username, user.nickname, user.access_token,
							user.expire_in, user.refresh_token));
				} catch (ValreLiaExceptionCode e) {
					showServerError(e);
				}
			}
		}.start();
	}

	private void guestLogin() {
		setBusy(true);
		new Thread() {
			@Override
			public void run() {
				try {
					TouristUserParceable tourist = TouristUserParceable.fromJson(RemoteRequests.loginTourist(mContext));
					tourist.is_login = true;
					new TouristStore(mContext).saveTourist(tourist);
					// The mirror of submit(): a guest login clears the stored account login.
					utils.loginoutUser(mContext);
					SdkConfig.sdkToken = tourist.access_token;
					// A guest has no username, so its nickname fills both the username and
					// nickname slots, and its numeric uid becomes a string to match the account
					// result.
					answerOnUiThread(loginResult(String.valueOf(tourist.uid), tourist.nickname, tourist.nickname,
							tourist.access_token, tourist.expire_in, tourist.refresh_token));
				} catch (ValreLiaExceptionCode e) {
					showServerError(e);
				}
			}
		}.start();
	}

	/**
	 * Called on the worker thread; the toast, the button state and the captcha view are touched
	 * only inside runOnUiThread.
	 */
	private void showServerError(final ValreLiaExceptionCode e) {
		LogUtils.printExceptionStackTrace(e);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtils.showToast(mContext, ValreLiaExceptionCode.getErrorMessage(e));
				setBusy(false);
				if (registerMode) {
					// a captcha is good for one try
					doGetCaptcha(captchaImage);
				}
			}
		});
	}

	private void setBusy(boolean busy) {
		submitButton.setEnabled(!busy);
		guestButton.setEnabled(!busy);
	}

	/**
	 * Builds the success answer, for example
	 * {"result":1,"uid":"42","username":...,"expire_times":...}, with expire_times passed on
	 * unchanged from the record.
	 */
	private JSONObject loginResult(String uid, String username, String nickname, String accessToken,
			long expireTimes, String refreshToken) {
		try {
			return new JSONObject().put("result", 1).put("uid", uid).put("username", username)
					.put("nickname", nickname).put("access_token", accessToken)
					.put("expire_times", expireTimes).put("refresh_token", refreshToken);
		} catch (JSONException e) {
			// JSONObject.put throws only for a null name or a non-finite number, and neither
			// occurs here.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Keeps answer() and finish() on the main thread, where the answered flag is also read and
	 * set, so its check and set cannot race.
	 */
	private void answerOnUiThread(final JSONObject result) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sendResult(result);
			}
		});
	}

	/**
	 * The guest agreement agreed: the guest login goes on. Back on it leaves this screen as it is.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, including back on the agreement page, does nothing here.
		if (requestCode == AGREEMENT_TOURIST && resultCode == RESULT_OK) {
			guestLogin();
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called; sendResult answers and then finishes the screen itself.
		sendResult(cancelled());
	}

	/**
	 * A screen closed another way than by an answer still wakes its caller, with a failure (not
	 * when it is only recreated, e.g. on rotation).
	 */
	@Override
	protected void onDestroy() {
		if (!answered && isFinishing()) {
			// Reached when the screen was finished without sendResult; after sendResult, answered
			// is already true.
			answer(cancelled());
		}
		super.onDestroy();
	}

	/**
	 * The failure answer: result 0, error_code 3002 and the localized cancel message.
	 */
	private JSONObject cancelled() {
		try {
			return new JSONObject().put("result", 0).put("error_code", E_LOGIN_CANCELLED)
					.put("error_msg", getString(Res.string.login_cancelled));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void sendResult(JSONObject result) {
		answer(result);
		// Answering before finish means onDestroy finds answered set and does not send a second,
		// cancelled answer.
		finish();
	}

	/**
	 * Only the first answer counts.
	 */
	private void answer(JSONObject result) {
		if (answered) {
			return;
		}
		answered = true;
		// The JSON goes to ApiClient as a string, keyed by the pid read from the intent.
		ApiClient.answer(callingPid, result.toString());
	}
}
