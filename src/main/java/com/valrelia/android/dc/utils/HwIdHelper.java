/*
 * Builds one hardware identifier string from four sources joined by '|': the Wi-Fi MAC, the
 * Bluetooth MAC, the eMMC id from MmcId and a serial-style id from UsbId. Each of the three
 * getters stores its first non-null result in a static field under the class lock, so later calls
 * skip the lookups. When the joined string holds any data, getHwId chain-XORs its bytes and
 * returns them Base64 encoded.
 */
package com.valrelia.android.dc.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Locale;

public class HwIdHelper {

	/**
	 * Holds the cached MAC. A null value means no lookup has happened yet or the last lookup gave
	 * null.
	 */
	private static String            sWifiMac = null;
	private static String            sMmcId = null;
	private static String            sUsbId = null;
	
    @SuppressLint("HardwareIds")
	private static synchronized String getWifiMacAddr(final Context ctx) {
        try {
            if (sWifiMac!=null)
                return sWifiMac;
            // getprop never returns null (it falls back to ""), so this length test cannot throw.
            sWifiMac = MiscHelper.getprop("wlan.lge.wifimac");
            if (sWifiMac.length()>0)
                return sWifiMac;
            
            // This returns and caches the empty property value. Because "" is not null, later
            // calls return "" without trying WifiManager, even if they pass a context.
            if (ctx==null)
                return sWifiMac;
            
            WifiManager wifiMan = (WifiManager)ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMan==null)
                return sWifiMac;
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            if (wifiInfo==null)
                return sWifiMac;
            sWifiMac = wifiInfo.getMacAddress();
        } catch (Exception e) { 
        }
        // Any exception is swallowed, and whatever value was last assigned is returned.
        return sWifiMac;
    }
    
    private static synchronized String getMmcId() {
        if (sMmcId!=null)
            return sMmcId;
        sMmcId = MmcId.getMyMmcId(); 
        return sMmcId;
    }

    private static synchronized String getUsbId() {
        if (sUsbId!=null)
            return sUsbId;
        sUsbId = UsbId.getMyUsbId();
        return sUsbId;
    }

    /**
     * A MAC counts only if it has exactly 12 characters that are not all the same. For example,
     * "000000000000" fails and "a1b2c3d4e5f6" passes. A 17-character colon-separated form fails
     * the length test.
     */
    private static boolean isValidMac(final String mac) {
        if (mac==null || mac.length()!=12)
            return false;
        char ch = mac.charAt(0);
        for (int i=1; i<mac.length(); i++) {
            if (ch!=mac.charAt(i))
                return true;
        }   
        return false;
    }
    
    public static String getHwId(final Context ctx) {
        StringBuilder id = new StringBuilder();
        String wifiMac = getWifiMacAddr(ctx);
        if (wifiMac!=null) {
        	wifiMac = wifiMac.replaceAll("", "").toLowerCase(Locale.getDefault());
            if (isValidMac(wifiMac))
                id.append(wifiMac);
        }
        // The separator is always appended, so each field keeps its position even when a source is
        // missing.
        id.append('|');
        
        // add BT mac
        String btMac = MiscHelper.getprop("persist.service.bdroid.bdaddr");
        if (btMac.length()>0) {
        	btMac = btMac.replaceAll("", "").toLowerCase(Locale.getDefault());
            if (isValidMac(btMac))
                id.append(btMac);
        }
        id.append('|');
        
        // add eMMC's CID
        String mmcId = getMmcId();
        if (mmcId!=null)
            id.append(mmcId.toLowerCase(Locale.getDefault()));
        id.append('|');

        // add UsbId
        String usbId = getUsbId();
        if (usbId!=null)
            id.append(usbId.toLowerCase(Locale.getDefault()));
        
        // The three separators make the minimum length 3, so this branch is taken only when all
        // four sources are empty, and "|||" is returned as it is.
        if (id.length()<4)
            return id.toString();
        
        // chain-XOR the bytes, seeded with the length, then Base64 encode
        byte[] b = id.toString().getBytes(Charset.defaultCharset()); 
        // The first byte is XORed with the low byte of the array length. For example, a 40-byte id
        // has b[0] ^ 40.
        b[0] = (byte)(b[0] ^ ((byte)(b.length&0xff)));
        for(int i=1; i<b.length; i++) {
            // Each byte is XORed with the previous byte after that byte has already been
            // transformed. The original is recovered as out[i] ^ out[i-1], starting from the end.
            b[i] = (byte) ((b[i]^b[i-1])&0xff);
        }
        try {
        	// Android's Base64.DEFAULT flag adds line terminators to the output.
        	return new String(Base64.encode(b,Base64.DEFAULT),Charset.defaultCharset());
        } catch (Exception e) { 
        	// If encoding fails, the plain joined string is returned.
        	return id.toString();
        }
    }

   
}
