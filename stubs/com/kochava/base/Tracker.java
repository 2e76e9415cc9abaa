// Stand-in for the Kochava tracker SDK (not served by the registry): keeps the configuration given
// to configure() and records every event sent after it in the public list SENT_EVENTS; events sent
// before configure (or with an empty app guid) are dropped. Nothing is uploaded.
package com.kochava.base;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tracker {

    /** Events sent while configured, oldest first. */
    public static final List<Event> SENT_EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    private static Configuration sConfiguration;

    public static void configure(Configuration configuration) {
        if (configuration == null || TextUtils.isEmpty(configuration.appGuid)) {
            return;
        }
        sConfiguration = configuration;
    }

    public static void sendEvent(Event event) {
        if (sConfiguration == null) {
            return;
        }
        SENT_EVENTS.add(event);
    }

    public static class Configuration {
        public final Context context;
        public String appGuid;

        public Configuration(Context context) {
            this.context = context;
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }
    }

    public static class Event {
        public final int type;
        public String level;
        public double price;
        public String currency;
        public String name;

        public Event(int type) {
            this.type = type;
        }

        public Event setLevel(String level) {
            this.level = level;
            return this;
        }

        public Event setPrice(double price) {
            this.price = price;
            return this;
        }

        public Event setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public Event setName(String name) {
            this.name = name;
            return this;
        }
    }
}
