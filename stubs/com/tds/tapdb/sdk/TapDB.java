// Stand-in for the TapDB analytics SDK (not served by the registry): records the host, the init
// values and the current user's id, name, level and server in static fields. Nothing is uploaded.
package com.tds.tapdb.sdk;

import android.content.Context;

public class TapDB {
    public static String host;
    public static String clientId;
    public static String channel;
    public static String gameVersion;
    public static String user;
    public static String name;
    public static int level;
    public static String server;

    public static void setHost(String h) {
        host = h;
    }

    public static void init(Context context, String id, String ch, String version) {
        clientId = id;
        channel = ch;
        gameVersion = version;
    }

    public static void setUser(String userId) {
        user = userId;
    }

    public static void setName(String userName) {
        name = userName;
    }

    public static void setLevel(int lv) {
        level = lv;
    }

    public static void setServer(String srv) {
        server = srv;
    }
}
