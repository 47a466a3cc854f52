/*
 * Finds a serial-style device id. It tries the USB gadget's iSerial file first, then the listed
 * system properties in order, and the first valid value wins. Only a success is cached, and null
 * means nothing qualified.
 */
package com.valrelia.android.dc.utils;

import java.io.File;

public class UsbId {
    private static String sUsbId=null;
    /**
     * An id is valid if it is non-empty and its characters are not all the same. For example,
     * "0000" fails and "0001" passes. Unlike the MAC check, there is no length rule.
     */
    private static boolean isValidId(final String s) {
        if (s==null||s.length()==0)
            return false;
        char ch = s.charAt(0);
        for (int i=1; i<s.length(); i++) {
            if (ch!=s.charAt(i))
                return true;
        }   
        return false;
    }

    public static synchronized String getMyUsbId() {
        if (sUsbId!=null)
            return sUsbId;
        String serial = MiscHelper.fileGetLine(new File("/sys/class/android_usb/android0/iSerial"));
        if (isValidId(serial)) {
            sUsbId = serial;
            return sUsbId;
        }
        
        String [] names = new String[]{ 
            "ro.serialno",
            "ro.boot.serialno",
            "",
            "gsm.baseband.imei",
            "gsm.sim.imei",
            "persist.radio.device.imei",
            "ro.aliyun.clouduuid",
            "ril.barcode"
        };
        // Earlier names take precedence, so reordering this array changes which id is returned.
        for (final String n : names) {
            String s = MiscHelper.getprop(n);
            if (s.length()!=0) {
                s = s.trim();
                if (isValidId(s)) {
                    sUsbId = s;
                    return sUsbId;
                }
                
            }
        }
        // Null is not cached, so each call after a failure repeats the whole search.
        return null;
    }
}
