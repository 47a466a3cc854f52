/*
 * Maps the names the SDK uses to the app's generated resource ids from com.calravik.madokagp.R,
 * grouped in nested classes by resource type, so SDK code reads ids through Res instead of the
 * app's R. Each constant holds the same number as the R field it names. The Resources object lives
 * in a public static field that stays null until init is called with a context; the ids themselves
 * need no init.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.content.res.Resources;

import com.calravik.madokagp.R;

/**
 * The SDK's view of the app's resources: ids by name, and the app's Resources once init has run.
 */
public class Res {

	/**
	 * Shared by all callers and replaced on each init; code that reads it before any init gets
	 * null.
	 */
	public static Resources resources;

	/**
	 * Takes the given context's Resources; calling it again with another context replaces the
	 * stored object.
	 */
	public static void init(Context context) {
		resources = context.getResources();
	}

	/**
	 * Ids of string resources under the same names as in R.string; each field reads its R field,
	 * so a renamed or removed resource fails the build here rather than at run time.
	 */
	public static final class string {
		/**
		 * The host comes from a string resource, so its value is set in the app's resources and
		 * not in this class.
		 */
		public static final int api_host = R.string.api_host;
		public static final int confirm = R.string.confirm;
		/**
		 * Fits LoadingDialogUtils.show and ToastUtils.showToast, which take the message as a
		 * string resource id and resolve it with getString.
		 */
		public static final int loading = R.string.loading;
		public static final int request_failed = R.string.request_failed;
		public static final int network_error = R.string.network_error;
		public static final int network_error_title = R.string.network_error_title;
		public static final int network_error_message = R.string.network_error_message;
		/**
		 * From logout_success to agreement_title the names point to single flows: logout, zone,
		 * captcha, exit, pay, order, not logged in, login, register and agreement.
		 */
		public static final int logout_success = R.string.logout_success;
		public static final int zone_not_notified = R.string.zone_not_notified;
		public static final int captcha_load_failed = R.string.captcha_load_failed;
		public static final int exit_game_message = R.string.exit_game_message;
		public static final int pay_cancelled = R.string.pay_cancelled;
		public static final int pay_failed = R.string.pay_failed;
		public static final int google_pay_not_supported = R.string.google_pay_not_supported;
		public static final int item_already_owned = R.string.item_already_owned;
		public static final int google_store_launch_failed = R.string.google_store_launch_failed;
		public static final int order_submit_error = R.string.order_submit_error;
		public static final int order_failed_code = R.string.order_failed_code;
		public static final int not_logged_in_title = R.string.not_logged_in_title;
		public static final int not_logged_in_message = R.string.not_logged_in_message;
		public static final int not_logged_in_error = R.string.not_logged_in_error;
		public static final int login_title = R.string.login_title;
		public static final int register_title = R.string.register_title;
		public static final int login_submit = R.string.login_submit;
		public static final int register_submit = R.string.register_submit;
		public static final int login_username_invalid = R.string.login_username_invalid;
		public static final int login_password_invalid = R.string.login_password_invalid;
		public static final int login_captcha_invalid = R.string.login_captcha_invalid;
		public static final int login_cancelled = R.string.login_cancelled;
		public static final int agreement_title = R.string.agreement_title;
		/**
		 * The error_ ids start here and run to the end of the group; error_unknown and
		 * error_code_prefix sit among them although they name no single error.
		 */
		public static final int error_unknown = R.string.error_unknown;
		public static final int error_code_prefix = R.string.error_code_prefix;
		public static final int error_fail = R.string.error_fail;
		public static final int error_access_key_invalid = R.string.error_access_key_invalid;
		public static final int error_api_sign_invalid = R.string.error_api_sign_invalid;
		public static final int error_account_banned = R.string.error_account_banned;
		public static final int error_credits_not_enough = R.string.error_credits_not_enough;
		public static final int error_coins_not_enough = R.string.error_coins_not_enough;
		public static final int error_lottery_not_started = R.string.error_lottery_not_started;
		public static final int error_lottery_end = R.string.error_lottery_end;
		public static final int error_card_given_away = R.string.error_card_given_away;
		public static final int error_access_denied = R.string.error_access_denied;
		public static final int error_document_not_exists = R.string.error_document_not_exists;
		public static final int error_in_maintenance = R.string.error_in_maintenance;
		public static final int error_system_error = R.string.error_system_error;
		public static final int error_server_request_frequent = R.string.error_server_request_frequent;
		public static final int error_email_format = R.string.error_email_format;
		public static final int error_email_exists = R.string.error_email_exists;
		public static final int error_game_not_activeable = R.string.error_game_not_activeable;
		public static final int error_active_count_limits = R.string.error_active_count_limits;
		public static final int error_password_leaked = R.string.error_password_leaked;
		public static final int error_invalid_activation = R.string.error_invalid_activation;
		public static final int error_used_activation = R.string.error_used_activation;
		public static final int error_activation_unnecessary = R.string.error_activation_unnecessary;
		public static final int error_fail_activation = R.string.error_fail_activation;
		public static final int error_not_matched_activation = R.string.error_not_matched_activation;
		public static final int error_send_captcha = R.string.error_send_captcha;
		public static final int error_add_pay_order = R.string.error_add_pay_order;
		public static final int error_user_not_exist = R.string.error_user_not_exist;
		public static final int error_nickname_or_pwd_too_short = R.string.error_nickname_or_pwd_too_short;
		public static final int error_nickname_too_long = R.string.error_nickname_too_long;
		public static final int error_nickname_exist = R.string.error_nickname_exist;
		public static final int error_pwd_error = R.string.error_pwd_error;
		public static final int error_index_not_exists_on_db = R.string.error_index_not_exists_on_db;
		public static final int error_index_exists = R.string.error_index_exists;
		public static final int error_filename_not_exists = R.string.error_filename_not_exists;
		public static final int error_md5 = R.string.error_md5;
		public static final int error_filesize = R.string.error_filesize;
		public static final int error_fontsize_invalid = R.string.error_fontsize_invalid;
		public static final int error_mode_invalid = R.string.error_mode_invalid;
		public static final int error_content_unallowed_keywords = R.string.error_content_unallowed_keywords;
		public static final int error_you_have_been_banned = R.string.error_you_have_been_banned;
		public static final int error_content_too_long = R.string.error_content_too_long;
		public static final int error_playtime = R.string.error_playtime;
		/**
		 * Every id in the group is a plain int, so passing one where a layout or view id is
		 * expected is not caught by the compiler.
		 */
		public static final int error_response_empty = R.string.error_response_empty;
		public static final int error_json_resolve = R.string.error_json_resolve;
		public static final int error_code_pwd_timeout = R.string.error_code_pwd_timeout;
		public static final int error_tourist_recharge_closed = R.string.error_tourist_recharge_closed;
		public static final int error_account_not_login = R.string.error_account_not_login;
		public static final int error_captcha_not_match = R.string.error_captcha_not_match;
		public static final int error_server_internal = R.string.error_server_internal;
		public static final int error_server_api = R.string.error_server_api;
		public static final int error_system_upgrade = R.string.error_system_upgrade;
		public static final int error_operation_frequency_too_high = R.string.error_operation_frequency_too_high;
		public static final int error_password_error = R.string.error_password_error;
		public static final int error_user_is_not_exists = R.string.error_user_is_not_exists;
		public static final int error_password_retried_too_many_times = R.string.error_password_retried_too_many_times;
		public static final int error_username_too_long = R.string.error_username_too_long;
		public static final int error_password_too_short = R.string.error_password_too_short;
		public static final int error_username_format = R.string.error_username_format;
		public static final int error_username_exists = R.string.error_username_exists;
		public static final int error_tel_invalid = R.string.error_tel_invalid;
		public static final int error_tel_exist = R.string.error_tel_exist;
		public static final int error_pw_not_safe = R.string.error_pw_not_safe;
		public static final int error_exist_multi_account = R.string.error_exist_multi_account;
		public static final int error_has_sent_message_captcha = R.string.error_has_sent_message_captcha;
		public static final int error_count_send_message_limited = R.string.error_count_send_message_limited;
		public static final int error_empty_message_captcha = R.string.error_empty_message_captcha;
		public static final int error_expired_message_captcha = R.string.error_expired_message_captcha;
		public static final int error_wrong_message_captcha = R.string.error_wrong_message_captcha;
		public static final int error_register_frequency_too_high = R.string.error_register_frequency_too_high;
	}

	/**
	 * Layout ids for setContentView; only the four activity_ fields are R.layout values.
	 */
	public static final class layout {
		public static final int activity_exit = R.layout.activity_exit;
		public static final int activity_foreign_pay = R.layout.activity_foreign_pay;
		public static final int activity_login = R.layout.activity_login;
		public static final int activity_agreement = R.layout.activity_agreement;
		/** ExitActivity looks its root view up under this name. */
		public static final int exit_root = R.id.exit_root;
	}

	/**
	 * View ids for findViewById; the exit_, login_ and agreement_ prefixes match the
	 * activity_exit, activity_login and activity_agreement layouts by name, and progress_layout
	 * carries no prefix.
	 */
	public static final class id {
		public static final int exit_message = R.id.exit_message;
		public static final int exit_image = R.id.exit_image;
		public static final int exit_confirm = R.id.exit_confirm;
		public static final int exit_cancel = R.id.exit_cancel;
		public static final int progress_layout = R.id.progress_layout;
		public static final int login_title = R.id.login_title;
		public static final int login_username = R.id.login_username;
		public static final int login_password = R.id.login_password;
		/**
		 * Its name pairs with the password_show drawable and with the attribute ids in Styleable.
		 */
		public static final int login_password_switch = R.id.login_password_switch;
		public static final int login_captcha_layout = R.id.login_captcha_layout;
		public static final int login_captcha = R.id.login_captcha;
		public static final int login_captcha_image = R.id.login_captcha_image;
		public static final int login_agreement = R.id.login_agreement;
		public static final int login_submit = R.id.login_submit;
		public static final int login_guest = R.id.login_guest;
		public static final int agreement_webview = R.id.agreement_webview;
		public static final int agreement_agree = R.id.agreement_agree;
	}

	/**
	 * Drawable ids, usable with Resources.getDrawable once init has set resources.
	 */
	public static final class drawable {
		public static final int dialog_icon = R.drawable.dialog_icon;
		public static final int password_show = R.drawable.password_show;
	}

	/**
	 * Holds R.attr ids, not styleable arrays, and uses upper-case names unlike the other groups;
	 * attribute ids are resolved through a theme, e.g. with Theme.resolveAttribute or
	 * obtainStyledAttributes, not through Resources directly.
	 */
	public static final class Styleable {
		public static final int SWITCH_ON = R.attr.switch_on;
		public static final int SWITCH_OFF = R.attr.switch_off;
	}
}
