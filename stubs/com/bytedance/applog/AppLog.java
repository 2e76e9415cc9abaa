// Stand-in for the ByteDance AppLog SDK (not served by the registry): keeps the init config, the
// user unique id and the resumed page, records every event (name, params, user id) in the public
// list EVENTS, and hands each event to the config's logger as one line. Nothing is uploaded.
package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppLog {

    /** One recorded event. */
    public static class Event {
        public final String name;
        public final JSONObject params;
        public final String userUniqueId;

        Event(String name, JSONObject params, String userUniqueId) {
            this.name = name;
            this.params = params;
            this.userUniqueId = userUniqueId;
        }
    }

    /** Every event sent through onEventV3, oldest first. */
    public static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    private static InitConfig sConfig;
    private static String sUserUniqueId;
    private static String sResumedPage;

    public static void init(Context context, InitConfig config) {
        sConfig = config;
        log("init appId=" + config.appId + " channel=" + config.channel);
    }

    public static void onResume(Activity activity) {
        sResumedPage = activity.getClass().getName();
        log("onResume " + sResumedPage);
    }

    public static void onPause(Activity activity) {
        log("onPause " + activity.getClass().getName());
        sResumedPage = null;
    }

    public static void setUserUniqueID(String id) {
        sUserUniqueId = id;
        log("setUserUniqueID " + id);
    }

    public static void onEventV3(String event, JSONObject params) {
        EVENTS.add(new Event(event, params, sUserUniqueId));
        log("onEventV3 " + event + " " + params);
    }

    private static void log(String line) {
        if (sConfig != null && sConfig.logger != null) {
            sConfig.logger.log(line, null);
        }
    }
}
