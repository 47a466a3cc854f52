package com.fast.android.dns.util;

import java.util.Locale;

public class UrlHostParser {

    /**
     * Strips an http(s) scheme and everything from the first path slash on; null gives "".
     */
    public static String extractHost(String s) {
        if (s == null)
            return "";

        s = s.trim();
        // The lowercased copy is used only for the prefix test; substrings are taken from s, so
        // the host keeps its case.
        String tg = s.toLowerCase(Locale.getDefault());
        int li;
        if (tg.startsWith("http://")) {
            li = s.indexOf("/", 8);
            if (li > 7)
                s = s.substring(7, li);
            else
                s = s.substring(7);
        } else if (tg.startsWith("https://")) {
            li = s.indexOf("/", 9);
            if (li > 8)
                s = s.substring(8, li);
            else
                s = s.substring(8);
        } else if (s.indexOf("/", 1) > 1) {
            s = s.substring(0, s.indexOf("/", 1));
        }
        return s;
    }
}
