/*
 * Small device and process helpers, where failures become "" or false instead of exceptions.
 * getprop reads system properties through reflection, isMeService checks whether the process
 * command line contains ':', and two checks report whether certain ROM properties are set. It also
 * has max and min over mixed varargs and a reader that returns a file's trimmed first line.
 */
package com.valrelia.android.dc.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

import com.valrelia.android.utils.LogUtils;

public class MiscHelper {

	/**
	 * SystemProperties is a hidden platform class, so it is reached through reflection. The result
	 * is trimmed and is "" on null or on any exception, which is why callers test the length
	 * rather than null.
	 */
	public static String getprop(final String name) {
		try {
	        Class<?> systemProperties = Class.forName("android.os.SystemProperties");
	        Method get = systemProperties.getMethod("get", String.class);
	        String value = (String) get.invoke(null, name);
	        return value==null ? "" : value.trim();
        } catch (Exception e) { 
        	return "";
        }
    }
	
    @SuppressWarnings("nls")
	public static boolean isMeService() {
        // /proc/<pid>/cmdline holds the process name. Android names secondary processes in the
        // form "package:name".
        final int pid = android.os.Process.myPid();
        StringBuilder cmdline = new StringBuilder();
        InputStream fis = null;
        try {
            fis = new FileInputStream("/proc/" + pid + "/cmdline");
            int r;
            while ((r=fis.read())>=0) {
                // Each byte is cast straight to a char, and the trailing NUL bytes are appended
                // too. Neither affects the ':' search below.
                cmdline.append((char)r);
            }
        } catch (Throwable e) { 
            LogUtils.printThrowable(e);
        } finally {
            if (fis!=null) {
                try { fis.close(); } catch (Throwable e) { LogUtils.printThrowable(e); }
            }
        }
        // If the read failed, cmdline is empty and the result is false.
        if (cmdline.indexOf(":", 0)!=-1)
            return true;
        return false;
    }
    
	@SuppressWarnings("nls")
	public static boolean isCyanogenMod() {
        final String test = MiscHelper.getprop("ro.cm.version");
        if (test.length()>0)
            return true;
        return false;
    }

    @SuppressWarnings("nls")
	public static boolean isMIUI() {
        final String test = MiscHelper.getprop("");
        if (test.length()>0)
            return true;
        return false;
    }

    /**
     * Only Integer arguments count. With none, the result is Integer.MIN_VALUE: for example,
     * max("a", 3L) gives MIN_VALUE because a Long is not an Integer.
     */
    public static int max(final Object ... s) {
        int tmp = Integer.MIN_VALUE;
        for (final Object x : s) {
            if (x instanceof Integer) {
                if ( (Integer)x> tmp) {
                    tmp = (Integer)x;
                }
            }
        }
        return tmp;
    }
    
    /**
     * This mirrors max. It ignores non-Integer arguments and returns Integer.MAX_VALUE when none
     * are given.
     */
    public static int min(final Object ... s) {
        int tmp = Integer.MAX_VALUE;
        for (final Object x : s) {
            if (x instanceof Integer) {
                if ( (Integer)x< tmp) {
                    tmp = (Integer)x;
                }
            }
        }
        return tmp;
    }
    
    /**
     * Returns the first line trimmed. It returns "" for an empty file, a missing file or a read
     * error, so callers test the length.
     */
    public static String fileGetLine(final File f) {
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = new FileInputStream(f.getAbsolutePath());
            br = new BufferedReader(new InputStreamReader(is,Charset.defaultCharset()));
            String s = br.readLine();
            if (s==null)
                return "";
            return s.trim();
        } catch (FileNotFoundException e) {
            LogUtils.printExceptionStackTrace(e);
            return "";
        } catch (IOException e) {
            LogUtils.printExceptionStackTrace(e);
            return "";
        } finally {
            // The reader is closed before the underlying stream, and each close error is logged
            // separately.
            if (br!=null) {
                try { br.close(); } 
                catch (IOException e) { LogUtils.printExceptionStackTrace(e); }
            }
            if (is!=null) {
                try { is.close(); 
                }
                catch (IOException e) { LogUtils.printExceptionStackTrace(e); }
            }
        }
    }
 

}
