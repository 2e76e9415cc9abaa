// Stand-in for the ByteDance AppLog SDK (not served by the registry): the game events helper, which
// turns each call into an AppLog.onEventV3 event with the given values.
package com.bytedance.applog.game;

import com.bytedance.applog.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReportHelper {

    public static void onEventRegister(String method, boolean isSuccess) {
        methodEvent("register", method, isSuccess);
    }

    public static void onEventLogin(String method, boolean isSuccess) {
        methodEvent("log_in", method, isSuccess);
    }

    private static void methodEvent(String name, String method, boolean isSuccess) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", method);
            params.put("is_success", isSuccess);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.onEventV3(name, params);
    }

    public static void onEventUpdateLevel(int level) {
        JSONObject params = new JSONObject();
        try {
            params.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.onEventV3("update_level", params);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean isSuccess, int amount) {
        JSONObject params = new JSONObject();
        try {
            params.put("content_type", type);
            params.put("content_name", name);
            params.put("content_id", id);
            params.put("content_num", num);
            params.put("payment_channel", channel);
            params.put("currency", currency);
            params.put("is_success", isSuccess);
            params.put("currency_amount", amount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppLog.onEventV3("purchase", params);
    }
}
