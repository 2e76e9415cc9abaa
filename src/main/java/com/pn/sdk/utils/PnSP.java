/*
 * Stores typed values in the application's private "pnsdk" SharedPreferences file. put dispatches
 * on the value's runtime type and applies the change; get chooses the typed getter from the
 * default's type; getUniversal returns whatever type is stored. A key must be read with the type
 * it was written with, or get falls back to the default.
 */
package com.pn.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pn.sdk.application.PnApplication;

/**
 * 应用的 SharedPreferences（文件 "pnsdk"）
 */
public class PnSP {
    private static final String TAG = "PnSDK PnSP";
    private static final String FILE_NAME = "pnsdk";

    private static SharedPreferences getSP() {
        return PnApplication.mPnApplication.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 按类型保存；value 为 null 时删除 key；其他对象保存 toString()
     */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = getSP().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory map at once and writes to disk in the background, so a
        // following get already sees the new value.
        editor.apply();
    }

    /**
     * 取 defaultObject 类型的值；defaultObject 为 null 时取 String
     */
    public static Object get(String key, Object defaultObject) {
        SharedPreferences sp = getSP();
        try {
            // A null default means a String read whose result may itself be null.
            if (defaultObject == null) {
                return sp.getString(key, null);
            } else if (defaultObject instanceof String) {
                return sp.getString(key, (String) defaultObject);
            } else if (defaultObject instanceof Integer) {
                return sp.getInt(key, (Integer) defaultObject);
            } else if (defaultObject instanceof Long) {
                return sp.getLong(key, (Long) defaultObject);
            } else if (defaultObject instanceof Float) {
                return sp.getFloat(key, (Float) defaultObject);
            } else if (defaultObject instanceof Boolean) {
                return sp.getBoolean(key, (Boolean) defaultObject);
            }
            // Any other default type, e.g. a Double, is read as the toString form that put stored.
            // When nothing is stored, the default object itself comes back, so the result may be a
            // String or the default's own type.
            String value = sp.getString(key, null);
            return value == null ? defaultObject : value;
        } catch (ClassCastException e) {
            // Example: after put("n", 5), get("n", "") calls getString on an int, which throws
            // ClassCastException, so "" is returned.
            PnLog.e(TAG, "get(" + key + ") stored type differs: " + e.getMessage());
            return defaultObject;
        }
    }

    /**
     * 取 key 下保存的任意类型的值，不存在时返回 defaultObject
     */
    public static Object getUniversal(String key, Object defaultObject) {
        // The value keeps its stored type, e.g. an Integer for a key written with an int, and null
        // when absent is replaced by the default.
        Object value = getSP().getAll().get(key);
        return value == null ? defaultObject : value;
    }
}
