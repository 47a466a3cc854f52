/*
 * Defines the success status code, the "code" and "data" keys of callback results, and the
 * callback type names for init, account and pay events, plus a native callback method. That method
 * can only be called once a native library providing it has been loaded.
 */
package com.valrelia.android;

public class CValreLiaCallBack {
	/**
	 * 成功状态码
	 */
	public final static int StatusCode_Success = 10010;
	/**
	 * <pre>
	 * 回调结果键key，参见下面数据类型：
	 *      "code"：代表callback的int类型数据;
	 *      "data"：代表json类型的String数据;
	 * </pre>
	 */
	public final static String CODE = "code";// 代表callback的int类型数据
	public final static String DATA = "data";// 代表json类型的String数据

	/**
	 * 初始化
	 */
	public final static String CALLBACKTYPE_Init = "Init";

	/**
	 * 账户相关
	 */
	public final static String CALLBACKTYPE_AccountInvalid = "AccountInvalid";
	/**
	 * The account type names, like the others, equal their suffix; for example CALLBACKTYPE_Login
	 * is "Login".
	 */
	public final static String CALLBACKTYPE_GetUserInfo = "GetUserInfo";
	public final static String CALLBACKTYPE_IsLogin = "IsLogin";
	public final static String CALLBACKTYPE_Login = "Login";
	public final static String CALLBACKTYPE_Logout = "Logout";
	public final static String CALLBACKTYPE_Register = "Register";
	public final static String CALLBACKTYPE_UserCenter = "UserCenter";

	/**
	 * 支付
	 */
	public final static String CALLBACKTYPE_Pay = "Pay";


	/**
	 * 回调函数
	 * 
	 * @param callbackName
	 * @param callbackType
	 * @param issettype
	 */
	public static native void callback(String callbackName, int callbackType, String issettype);
}
