package com.valrelia.android.utils;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns lists and maps (such as the cached report params, a LinkedList of Map<String, String>)
 * into JSON text and back. Decoded arrays are LinkedLists, objects LinkedHashMaps, and other
 * values their text.
 */
public class JsonUtils {

	public static String encode(Object value) {
		try {
			return String.valueOf(toJson(value));
		} catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
			return "";
		}
	}

	/**
	 * Empty or absent text gives an empty list; text that isn't JSON gives null.
	 */
	public static Object decode(String text) {
		if (TextUtils.isEmpty(text)) {
			return new LinkedList<Object>();
		}
		try {
			return fromJson(new JSONTokener(text).nextValue());
		} catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
			return null;
		}
	}

	private static Object toJson(Object value) throws JSONException {
		if (value instanceof Map) {
			JSONObject object = new JSONObject();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
			}
			return object;
		}
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value) {
				array.put(toJson(item));
			}
			return array;
		}
		return value == null ? JSONObject.NULL : value;
	}

	private static Object fromJson(Object json) throws JSONException {
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			LinkedList<Object> list = new LinkedList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJson(array.get(i)));
			}
			return list;
		}
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, fromJson(object.get(key)));
			}
			return map;
		}
		return json == JSONObject.NULL ? null : String.valueOf(json);
	}
}
