/*
 * Reflection helpers over an object's own declared fields, not inherited ones. They validate
 * fields marked NeedField, turn fields marked RequestParamsField into a URL-encoded query string
 * or a map, and copy getter values from one object onto another object's setters. A last helper
 * reads the first line of an asset. Field values for serialisation and copying are read through
 * public getters named "get" plus the capitalised field name. Reflection failures on any single
 * field are logged and that field is skipped. The class is a lazily created singleton.
 */
package com.valrelia.android.dc.utils;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.dc.domain.interfaces.NeedField;
import com.valrelia.android.dc.domain.interfaces.RequestParamsField;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.valrelia.android.utils.LogUtils;

public class CommonTools {
    private static volatile CommonTools instance;
    private CommonTools() {}

    /**
     * Double-checked locking. The volatile instance makes the object fully constructed before
     * other threads see it.
     */
    public static CommonTools getInstance() {
        if(instance == null) {
            synchronized (CommonTools.class) {
                if(instance == null) {
                    instance = new CommonTools();
                }
            }
        }
        return instance;
    }

    /**
     * Returns a message naming the first field that fails, in getDeclaredFields order, or an empty
     * string when all pass. isNeed 1 requires non-null; isNeed 2 also requires a non-empty
     * toString; any other value is not checked. For example, a null field with isNeed 2 yields its
     * name followed by the null message.
     */
    public String checkIntegrity(Object object) {
        if (object == null) {
            throw new NullPointerException("傳入對象為NULL");
        }
        Field declaredFields[] = object.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            field.setAccessible(true);
            //判断字段是否有注解，忽略没有注解的字段
            if (!field.isAnnotationPresent(NeedField.class)) {
                continue;
            }
            //获取字段的所有注解
            Annotation annotation = field.getAnnotation(NeedField.class);
            try {
                // If reading isNeed or the field fails, the error is logged and the field counts
                // as passing.
                Method method = NeedField.class.getMethod("isNeed");
                int isNeed = (int) method.invoke(annotation);
                if (isNeed == 1) {
                    if (field.get(object) != null) {
                        continue;
                    } else {
                        return field.getName() + "字段不能為空";
                    }
                } else if (isNeed == 2) {
                    if(field.get(object) == null) {
                        return field.getName() + "字段不能為空";
                    }
                    if(TextUtils.isEmpty(field.get(object).toString())) {
                        return field.getName() + "字段不能為空字符";
                    }
                }
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }
        }
        return "";
    }

    /**
     * Builds "name=value" pairs joined by "&", using getter values encoded by the one-argument
     * URLEncoder.encode (platform default charset). For example, a = "x y" and b = 3 give
     * "a=x+y&b=3". Pair order follows getDeclaredFields, which is not guaranteed. A null value
     * throws at toString and that field is dropped. A field without a matching public getter is
     * dropped too.
     */
    public String catRequestParams(Object object) {
        StringBuilder catParams = new StringBuilder();
        if (object == null) {
            throw new NullPointerException("傳入對象為NULL");
        }

        Field declaredFields[] = object.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            field.setAccessible(true);

            //判断字段是否有注解，忽略没有注解的字段
            if (!field.isAnnotationPresent(RequestParamsField.class)) {
                continue;
            }

            //获取字段的所有注解
            Annotation annotation = field.getAnnotation(RequestParamsField.class);
            try {
                Method isParamsMethod = RequestParamsField.class.getMethod("isParams");
                boolean isParams = (boolean) isParamsMethod.invoke(annotation);
                if (isParams) {
                    String fieldName = field.getName();
                    String firstLetter = fieldName.substring(0, 1).toUpperCase(Locale.getDefault());
                    String getFieldName = "get" + firstLetter + fieldName.substring(1);
                    Method getFieldMethod = object.getClass().getMethod(getFieldName);
                    Object params = getFieldMethod.invoke(object);
                    catParams.append(fieldName).append('=').append(URLEncoder.encode(params.toString())).append('&');
                }
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }
        }
        if (catParams.length() > 0) {
            // Removes the trailing "&" left by the last pair. An object with no selected fields
            // returns an empty string.
            catParams.delete(catParams.length() - 1, catParams.length());
        }
        return catParams.toString();
    }

    /**
     * Same field selection as catRequestParams, but values are stored raw, with null values kept
     * as null. Key order is not preserved since this is a HashMap.
     */
    public Map<String, Object> params2BodyMap(Object object) {
        if(object == null) {
            throw new NullPointerException("傳入對象為NULL");
        }

        Map<String, Object> hashMap = new HashMap<>();
        Field declaredFields[] = object.getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            field.setAccessible(true);
            //判断字段是否有注解，忽略没有注解的字段
            if (!field.isAnnotationPresent(RequestParamsField.class)) {
                continue;
            }
            //获取字段注解的类型
            Annotation annotation = field.getAnnotation(RequestParamsField.class);
            try {
                Method isParamsMethod = RequestParamsField.class.getMethod("isParams");
                boolean isParams = (boolean) isParamsMethod.invoke(annotation);
                if(isParams) {
                    String fieldName = field.getName();
                    String firstLetter = fieldName.substring(0, 1).toUpperCase(Locale.getDefault());
                    String getFieldName = "get" + firstLetter + fieldName.substring(1);
                    Method getFieldMethod = object.getClass().getMethod(getFieldName);
                    Object params = getFieldMethod.invoke(object);
                hashMap.put(fieldName, params);
                }
            } catch (Exception e) {
                LogUtils.printExceptionStackTrace(e);
            }
        }
        return hashMap;
    }

    /**
     * For each non-synthetic field declared on the parent's runtime class, calls the parent's
     * getter and the child's setter taking exactly that field type. Synthetic fields, such as an
     * inner class's outer-instance reference, are skipped. Fields missing either method are logged
     * and left unchanged on the child. A null argument throws.
     */
    public void copyParentObject(Object childInstance, Object parentInstance) {
        if (childInstance != null && parentInstance != null) {
            Field[] declaredFields = parentInstance.getClass().getDeclaredFields();
            for (Field parentField : declaredFields) {
                if (!parentField.isSynthetic()) {
                    String fieldName = parentField.getName();
                    String firstLetter = fieldName.substring(0, 1).toUpperCase(Locale.getDefault());
                    String getFieldName = "get" + firstLetter + fieldName.substring(1);
                    String setFieldName = "set" + firstLetter + fieldName.substring(1);
                    try {
                        Method getFieldMethod = parentInstance.getClass().getMethod(getFieldName);
                        Object value = getFieldMethod.invoke(parentInstance);
                        Method setFieldMethod = childInstance.getClass().getMethod(setFieldName, parentField.getType());
                        setFieldMethod.invoke(childInstance, value);
                    } catch (Exception e) {
                        LogUtils.printExceptionStackTrace(e);
                    }
                }
            }

        } else {
            throw new NullPointerException("參數不能為空");
        }
    }

    /**
     * Returns only the first line of the asset, decoded with the platform default charset. An
     * empty file or any error gives an empty string.
     */
    public String readAssets(Context context, String fileName) {
        String result = "";
        try {
            InputStream inputStream = context.getAssets().open(fileName);
            InputStreamReader inputReader = new InputStreamReader(inputStream, Charset.defaultCharset());
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = bufReader.readLine();
            if (line != null) {
                result = line;
            }
            inputReader.close();
        } catch (Throwable t) {
            LogUtils.printThrowable(t);
        }
        return result;
    }

}
