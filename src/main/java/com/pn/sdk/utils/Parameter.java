/*
 * String-to-string map whose add is plain put, so a repeated key keeps its last value.
 */
package com.pn.sdk.utils;

import java.util.HashMap;

/**
 * 参数表，new JSONObject(parameter) 转成json
 */
public class Parameter extends HashMap<String, String> {

    public void add(String key, String value) {
        put(key, value);
    }
}
