package com.valrelia.android.utils;

import com.valrelia.android.dc.utils.MiscHelper;
import java.io.File;

/**
 * Caches the first valid serial for the process lifetime; synchronized so concurrent callers share
 * one lookup and one cached value.
 */
public class DeviceSerial {

	private static String cachedSerial = null;

	// 序列号String
	public synchronized static String getDeviceSerial() {
		String serial = null;

		// 获取缓存
		if (cachedSerial != null) {
			serial = cachedSerial;
		} else {

			// 尝试从配置文件中读取设备序列号
			String serialno = MiscHelper
					.fileGetLine(new File("/sys/class/android_usb/android0/iSerial"));

			// fileGetLine gives the sysfs value trimmed, or "" when the file can't be read.
			if (isValidSerial(serialno)) {
				serial = serialno;
				cachedSerial = serial;
			} else {
				// ro.serialno 序列号
				// ro.boot.serialno 序列号
				// gsm.device.sn IMEI
				// gsm.baseband.imei IMEI
				// gsm.sim.imei IMEI
				// persist.radio.device.imei IMEI （移动）
				// ro.aliyun.clouduuid UUID
				// ril.barcode
				// 依次获取系统序列号
				String[] systemProperty = { "ro.serialno", "ro.boot.serialno",
						"gsm.device.sn", "gsm.baseband.imei",
						"gsm.sim.imei", "persist.radio.device.imei",
						"ro.aliyun.clouduuid", "ril.barcode" };
				// Array order is priority: the first valid property wins. If none is valid, null
				// is returned and the cache stays null, so the next call retries.
				for (String item : systemProperty) {
					serialno = MiscHelper.getprop(item);

					if (serialno == null || serialno.length() == 0) {
						continue;
					}

					serialno = serialno.trim();
					if (isValidSerial(serialno)) {
						serial = serialno;
						cachedSerial = serial;
						break;
					}
				}
			}
		}
		return serial;
	}

	/**
	 * 序列号验证
	 * 
	 * <pre>
	 * 验证内容：
	 * 1. 长度不为0
	 * 2. 不能全是重复的字符，比如 '0000000' 或者 '1111111'
	 * </pre>
	 */

	private static boolean isValidSerial(String serial) {

		boolean isValid = false;

		// 验证长度和序列号
		if (serial != null && serial.length() != 0) {

			// 验证序列号
			// 1. 长度不为0
			// 2. 不能全是重复的字符，比如 '0000000' 或者 '1111111'
			char firstChar = serial.charAt(0);
			boolean hasOtherChar = false;
			// A one-character serial never enters the loop and is rejected; "0000" is rejected,
			// "0001" accepted.
			for (int i = 1; i < serial.length(); i++) {
				if (firstChar != serial.charAt(i)) {
					hasOtherChar = true;
					break;
				}
			}

			// 验证完成
			if (hasOtherChar) {
				isValid = true;
			}
		}

		// 是否有效符合
		return isValid;
	}
}
