/*
 * put and get share one private file, so a key read back holds the text that put wrote.
 */
package com.valrelia.android.dc.utils;

import android.content.Context;

/**
 * The collector's SharedPreferences: values are stored and read back as text.
 */
public class SPUtils {

    private static final String FILE_NAME = "calravik_dc";

    public static void put(Context context, String key, Object value) {
        // commit writes before returning, on the calling thread; a null value is stored as the
        // text "null".
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(key, String.valueOf(value)).commit();
    }

    public static Object get(Context context, String key, Object defaultValue) {
        // defaultValue must be a String or null because it is cast; values always come back as
        // String, e.g. put(context, "n", 5) then get gives "5".
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, (String) defaultValue);
    }
}
