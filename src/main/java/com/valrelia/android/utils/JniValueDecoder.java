/*
 * Turns a tagged string into a decoded value through one native call.
 */
package com.valrelia.android.utils;

public class JniValueDecoder {
	
	// 最后一位是密钥序号，其余部分去掉 '-' 后交给本地方法解码
	public static String decodeWithKey(String value) {
		String res = "";
		if(value != null && value.length() >= 2) {
			String encodedValue = value.substring(0, value.length() - 1);
			// A non-digit final character throws NumberFormatException here.
			int keyIndex = Integer.parseInt(value.substring(value.length() - 1));
			res = CalravikJNIUtils.getValue(encodedValue.replace("-", ""), keyIndex);
		}
		return res;
	}
}
