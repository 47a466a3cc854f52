/*
 * Carries a numeric error code, with an optional message and replacement config, and turns codes
 * into user-facing text. Codes are public constants; init fills CODE_MAP with a string resource id
 * for most of them. The two getErrorMessage methods look codes up there and fall back to message
 * text when a code has no entry. Until init has run the map is empty, so every lookup falls back.
 * lastMessage is static, so the fallback in getErrorMessage(int) reflects whichever exception was
 * last built with a message, on any thread.
 */
package com.valrelia.android.api;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.valrelia.android.utils.Res;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ValreLiaExceptionCode extends Exception {
	/**
	 * S_OK has no entry in CODE_MAP, nor do E_REQUEST_ERROR, E_SERVER_CONFIG_ERROR and
	 * E_CODE_TOKEN_ERROR, so these four always reach the fallback text.
	 */
	public static final int S_OK = 0;
	public static final int E_FAIL = -1;

	public static final int E_ACCESS_KEY_INVALID = -2;
	public static final int E_API_SIGN_INVALID = -3;
	public static final int E_JSON_RESOLVE_ERROR = -10001;
	public static final int E_RESPONSE_EMPTY = -10002;

	public static final int E_TOURIST_RECHARGE_CLOSED = -15;
	public static final int E_IN_MAINTENANCE = -444;
	public static final int E_EMAIL_FORMAT_ERROR = -621;
	public static final int E_ACTIVE_COUNT_TRIGGLE_LIMITS = -624;
	public static final int E_PASSWORD_IS_LEAKED = -628;

	public static final int E_ACCOUNT_IS_NOT_LOGIN = -101;
	public static final int E_ACCOUNT_IS_BANNDED = -102;
	public static final int E_CREDITS_IS_NOT_ENOUGH = -103;
	public static final int E_COINS_IS_NOT_ENOUGH = -104;
	public static final int E_CAPTCHA_IS_NOT_MATCH = -105;

	public static final int E_LOTTERY_IS_NOT_STARTED = -201;
	public static final int E_LOTTERY_IS_END= -202;
	public static final int E_CARD_IS_GIVEN_AWAY= -203;

	public static final int E_ACCESS_DENIED = -403;
	public static final int E_DOCUMENT_IS_NOT_EXISTS = -404;
	
	public static final int E_REQUEST_ERROR = -400;
	

	public static final int E_SERVER_INTERNAL_ERROR = -500;
	public static final int E_SYSTEM_ERROR = -501;
	public static final int E_SERVER_API_ERROR = -502;
	public static final int E_SERVER_REQUESET_FREQUENT = -503;

	/**
	 * Has the same value as E_FAIL, so a lookup of -1 yields the error_fail text whichever of the
	 * two constants built the exception.
	 */
	public static final int E_APPLICATION_NOT_EXISTS_OR_IS_BANNDED = -1;

	public static final int E_GAME_NOT_ACTIVEABLE = 500001;
	public static final int E_PASSWORD_ERROR = 500002;
	public static final int E_USER_IS_NOT_EXISTS = 500003;
	public static final int E_PASSWORD_RETRIED_TOO_MANY_TIMES = 500004;
	public static final int E_USERNAME_TOO_LONG = 500005;
	public static final int E_PASSWORD_TOO_SHORT = 500006;
	public static final int E_USERNAME_FORMAT_ERROR = 500007;
	public static final int E_USERNAME_EXISTS = 500008;
	public static final int E_EMAIL_EXISTS = 500009;
	public static final int E_INVALD_ACTIVATION = 500010;
	public static final int E_USED_ACTIVATION = 500011;
	public static final int E_ACTIVATION_UNNECESSARY = 500012;
	public static final int E_FAIL_ACTIVATION = 500013;
	public static final int E_NOT_MATCHED_ACTIVATION= 500014;
	public static final int E_TEL_INVALID = 500015;
	public static final int E_TEL_EXIST= 500016;
	public static final int E_SEND_CAPATCHA_ERROR= 500017;
	public static final int E_ADD_PAY_ORDER_ERROR= 500018;
	public static final int E_USER_NOT_EXIST= 500019;
	/**
	 * From here some codes are Integer or non-final int fields rather than constants; CODE_MAP.put
	 * autoboxes them, and init uses the values they hold when it runs.
	 */
	public static Integer E_NICKNAME_OR_PWD_TOO_SHORT = 500020;
	public static Integer E_NICKNAME_TOO_LONG= 500021;
	public static Integer E_NICKNAME_EXIST= 500022;
	public static Integer E_PWD_ERROR= 500023;
	public static int E_CODE_PW_NOT_SAFE = 500024;
	public static int E_EXSIT_MULTI_ACCOUNT = 500025;

	public static final int E_SERVER_CONFIG_ERROR= 600000;
	
	public static int E_REGISTER_FREQUENCY_TOO_HIGH = 800000;
	
	public static final int E_CODE_TOKEN_ERROR = 900000;
	/**
	 * A negative code listed among positive ones; init maps it like any other.
	 */
	public static int E_CODE_PWD_TIMEOUT = -662;
	public static int E_SYSTEM_UPGRADE = -1000;
	public static int E_OPREATION_FREQUENCY_TOO_HIGH = 100002;

	public static int E_HAS_SENT_MESSAGE_CAPTCHA = 700000;
	public static int E_COUNT_SEND_MESSAGE_LIMITED = 700001;
	public static int E_EMPTY_MESSAGE_CAPTCHA = 700002;
	public static int E_EXPRIED_MESSAGE_CAPTCHA = 700003;
	public static int E_WRONG_MESSAGE_CAPTCHA = 700004;

	

	/**
	 * The range -1001 to -1011 is contiguous, and every code in it has an entry in init.
	 */
	public static final int E_INDEX_IS_NOT_EXISTS_ON_DB = -1001;
	public static final int E_INDEX_IS_EXISTS = -1002;
	public static final int E_FILENAME_IS_NOT_EXISTS = -1003;
	public static final int E_MD5_ERROR = -1004;
	public static final int E_FILESIZE_RROR = -1005;
	public static final int E_FONTSIZE_INVALID = -1006;
	public static final int E_MODE_INVALID = -1007;
	public static final int E_CONTENT_HAVE_CONTAIN_UNALLOW_KEYWORDS = -1008;
	public static final int E_YOU_HAVE_BEEN_BANNED = -1009;
	public static final int E_CONTENT_IS_TOO_LONG = -1010;
	public static final int E_PLAYTIME_ERROR = -1011;

	/**
	 * Stays -1, the value of E_FAIL, for exceptions built only from a message or a cause, so once
	 * init has run those map to the error_fail text.
	 */
	public int mCode = -1;
	/**
	 * Set only by the three-argument constructor; null for all others.
	 */
	public JSONObject newConfig;
	private static final long serialVersionUID = 6062542950042876578L;
	/**
	 * Written by the two constructors that take both a code and a message, and read only by
	 * getErrorMessage(int).
	 */
	private static String lastMessage;
	
	/**
	 * Keys are error codes and values are string resource ids from Res.string; the annotation
	 * silences the lint hint that prefers SparseArray.
	 */
	@SuppressLint("UseSparseArrays")
	public static final Map<Integer, Integer> CODE_MAP = new HashMap<>();
	
	public ValreLiaExceptionCode(int mCode) {
		this.mCode = mCode;
	}
	
	/**
	 * Leaves mCode at -1 and does not change lastMessage.
	 */
	public ValreLiaExceptionCode(String detailMessage) {
		super(detailMessage);
	}
	
	public ValreLiaExceptionCode(Throwable throwable) {
		super(throwable);
	}
	
	/**
	 * Also records message as lastMessage, replacing any earlier one.
	 */
	public ValreLiaExceptionCode(int code, String message) {
		super(message);
		mCode = code;
		lastMessage = message;
	}

	public ValreLiaExceptionCode(int code, String message, JSONObject newConfig) {
		super(message);
		mCode = code;
		lastMessage = message;
		this.newConfig = newConfig;
	}

	/**
	 * Resolves a code in three steps: the mapped resource string, else the last recorded message,
	 * else the literal "unknown error". Example: after new ValreLiaExceptionCode(123, "quota")
	 * with 123 unmapped, getErrorMessage(123) returns "quota". Any other unmapped code also
	 * returns "quota" until a newer message replaces it.
	 */
	public static String getErrorMessage(int code) {
		int id;
		if (CODE_MAP.containsKey(code)) {
			id = CODE_MAP.get(code);
			return Res.resources.getString(id);
		} else if (!TextUtils.isEmpty(lastMessage) && !TextUtils.equals("invalid response", lastMessage)) {
			// Reached only when lastMessage is neither empty nor exactly "invalid response";
			// either of those gives "unknown error" instead.
			return lastMessage;
		} else {
            return "unknown error";
        }
	}

	/**
	 * Unlike the int overload, this one ignores lastMessage and uses the exception's own code and
	 * message.
	 */
	public static String getErrorMessage(ValreLiaExceptionCode exception) {
		// A null exception gets the generic error_unknown string.
		if (exception == null)
			return Res.resources.getString(Res.string.error_unknown);

		if (CODE_MAP.containsKey(exception.mCode)) {
			int resId = CODE_MAP.get(exception.mCode);
			return Res.resources.getString(resId);
		} else {
            // For an unmapped code, the error_code_prefix string is followed directly by the code
            // and the message, with no separator. Example: code 123 with message "quota" gives the
            // prefix then "123quota".
            return Res.resources.getString(Res.string.error_code_prefix) + exception.mCode + exception.getMessage();
        }
	}
	
	/**
	 * Must run before either getErrorMessage can return mapped text. Calling it again rewrites the
	 * same entries with the same ids, and it reads only resource ids, not Res.resources.
	 */
	public static void init() {
		// This entry also serves E_APPLICATION_NOT_EXISTS_OR_IS_BANNDED, which shares the value
		// -1.
		CODE_MAP.put(E_FAIL, Res.string.error_fail);

		CODE_MAP.put(E_ACCESS_KEY_INVALID, Res.string.error_access_key_invalid);
		CODE_MAP.put(E_API_SIGN_INVALID, Res.string.error_api_sign_invalid);
		
		CODE_MAP.put(E_ACCOUNT_IS_BANNDED, Res.string.error_account_banned);
		CODE_MAP.put(E_CREDITS_IS_NOT_ENOUGH, Res.string.error_credits_not_enough);
		CODE_MAP.put(E_COINS_IS_NOT_ENOUGH, Res.string.error_coins_not_enough);
		
		
		CODE_MAP.put(E_LOTTERY_IS_NOT_STARTED, Res.string.error_lottery_not_started);
		CODE_MAP.put(E_LOTTERY_IS_END, Res.string.error_lottery_end);
		CODE_MAP.put(E_CARD_IS_GIVEN_AWAY, Res.string.error_card_given_away);
		
		CODE_MAP.put(E_ACCESS_DENIED, Res.string.error_access_denied);
		CODE_MAP.put(E_DOCUMENT_IS_NOT_EXISTS, Res.string.error_document_not_exists);
		
		
		CODE_MAP.put(E_IN_MAINTENANCE, Res.string.error_in_maintenance);
		CODE_MAP.put(E_SYSTEM_ERROR, Res.string.error_system_error);
		CODE_MAP.put(E_SERVER_REQUESET_FREQUENT, Res.string.error_server_request_frequent);
		
		CODE_MAP.put(E_EMAIL_FORMAT_ERROR, Res.string.error_email_format);
		CODE_MAP.put(E_EMAIL_EXISTS, Res.string.error_email_exists);
		CODE_MAP.put(E_GAME_NOT_ACTIVEABLE, Res.string.error_game_not_activeable);
		CODE_MAP.put(E_ACTIVE_COUNT_TRIGGLE_LIMITS, Res.string.error_active_count_limits);
		
		CODE_MAP.put(E_PASSWORD_IS_LEAKED, Res.string.error_password_leaked);
		CODE_MAP.put(E_INVALD_ACTIVATION, Res.string.error_invalid_activation);
		CODE_MAP.put(E_USED_ACTIVATION, Res.string.error_used_activation);
		CODE_MAP.put(E_ACTIVATION_UNNECESSARY, Res.string.error_activation_unnecessary);
		CODE_MAP.put(E_FAIL_ACTIVATION, Res.string.error_fail_activation);
		CODE_MAP.put(E_NOT_MATCHED_ACTIVATION, Res.string.error_not_matched_activation);
		CODE_MAP.put(E_SEND_CAPATCHA_ERROR, Res.string.error_send_captcha);
		CODE_MAP.put(E_ADD_PAY_ORDER_ERROR, Res.string.error_add_pay_order);
		CODE_MAP.put(E_USER_NOT_EXIST, Res.string.error_user_not_exist);
		CODE_MAP.put(E_NICKNAME_OR_PWD_TOO_SHORT, Res.string.error_nickname_or_pwd_too_short);
		CODE_MAP.put(E_NICKNAME_TOO_LONG, Res.string.error_nickname_too_long);
		CODE_MAP.put(E_NICKNAME_EXIST, Res.string.error_nickname_exist);
		CODE_MAP.put(E_PWD_ERROR, Res.string.error_pwd_error);
		CODE_MAP.put(E_INDEX_IS_NOT_EXISTS_ON_DB, Res.string.error_index_not_exists_on_db);
		CODE_MAP.put(E_INDEX_IS_EXISTS, Res.string.error_index_exists);
		CODE_MAP.put(E_FILENAME_IS_NOT_EXISTS, Res.string.error_filename_not_exists);
		CODE_MAP.put(E_MD5_ERROR, Res.string.error_md5);
		CODE_MAP.put(E_FILESIZE_RROR, Res.string.error_filesize);
		CODE_MAP.put(E_FONTSIZE_INVALID, Res.string.error_fontsize_invalid);
		CODE_MAP.put(E_MODE_INVALID, Res.string.error_mode_invalid);
		CODE_MAP.put(E_CONTENT_HAVE_CONTAIN_UNALLOW_KEYWORDS, Res.string.error_content_unallowed_keywords);
		CODE_MAP.put(E_YOU_HAVE_BEEN_BANNED, Res.string.error_you_have_been_banned);
		CODE_MAP.put(E_CONTENT_IS_TOO_LONG, Res.string.error_content_too_long);
		CODE_MAP.put(E_PLAYTIME_ERROR, Res.string.error_playtime);
		CODE_MAP.put(E_RESPONSE_EMPTY, Res.string.error_response_empty);
		CODE_MAP.put(E_JSON_RESOLVE_ERROR, Res.string.error_json_resolve);
		CODE_MAP.put(E_CODE_PWD_TIMEOUT, Res.string.error_code_pwd_timeout);
		CODE_MAP.put(E_TOURIST_RECHARGE_CLOSED, Res.string.error_tourist_recharge_closed);
		CODE_MAP.put(E_ACCOUNT_IS_NOT_LOGIN, Res.string.error_account_not_login);
		CODE_MAP.put(E_CAPTCHA_IS_NOT_MATCH, Res.string.error_captcha_not_match);
		CODE_MAP.put(E_SERVER_INTERNAL_ERROR, Res.string.error_server_internal);
		CODE_MAP.put(E_SERVER_API_ERROR, Res.string.error_server_api);
		CODE_MAP.put(E_SYSTEM_UPGRADE, Res.string.error_system_upgrade);
		CODE_MAP.put(E_OPREATION_FREQUENCY_TOO_HIGH, Res.string.error_operation_frequency_too_high);
		CODE_MAP.put(E_PASSWORD_ERROR, Res.string.error_password_error);
		CODE_MAP.put(E_USER_IS_NOT_EXISTS, Res.string.error_user_is_not_exists);
		CODE_MAP.put(E_PASSWORD_RETRIED_TOO_MANY_TIMES, Res.string.error_password_retried_too_many_times);
		CODE_MAP.put(E_USERNAME_TOO_LONG, Res.string.error_username_too_long);
		CODE_MAP.put(E_PASSWORD_TOO_SHORT, Res.string.error_password_too_short);
		CODE_MAP.put(E_USERNAME_FORMAT_ERROR, Res.string.error_username_format);
		CODE_MAP.put(E_USERNAME_EXISTS, Res.string.error_username_exists);

		CODE_MAP.put(E_TEL_INVALID, Res.string.error_tel_invalid);
		CODE_MAP.put(E_TEL_EXIST, Res.string.error_tel_exist);

		CODE_MAP.put(E_CODE_PW_NOT_SAFE, Res.string.error_pw_not_safe);

		CODE_MAP.put(E_EXSIT_MULTI_ACCOUNT, Res.string.error_exist_multi_account);
		CODE_MAP.put(E_HAS_SENT_MESSAGE_CAPTCHA, Res.string.error_has_sent_message_captcha);
		CODE_MAP.put(E_COUNT_SEND_MESSAGE_LIMITED, Res.string.error_count_send_message_limited);
		CODE_MAP.put(E_EMPTY_MESSAGE_CAPTCHA, Res.string.error_empty_message_captcha);
		CODE_MAP.put(E_EXPRIED_MESSAGE_CAPTCHA, Res.string.error_expired_message_captcha);
		CODE_MAP.put(E_WRONG_MESSAGE_CAPTCHA, Res.string.error_wrong_message_captcha);

		// Last entry; any code added above needs its own put here, or it falls back to message
		// text.
		CODE_MAP.put(E_REGISTER_FREQUENCY_TOO_HIGH, Res.string.error_register_frequency_too_high);
	}
}
