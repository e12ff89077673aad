package com.lorvirex.analytics.domain.trackEvent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorvirex.common.util.DeviceInfoUtils;
import com.lorvirex.common.util.SPHelper;
import com.lorvirex.common.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The one batch of events of this process: EventPojo.save() adds to it, EventManager posts its
 * JSON and clears it.
 */
public class EventsProxy {
    private static final EventsProxy instance = new EventsProxy();
    private final List<EventPojo> events = new ArrayList<EventPojo>();
    private final Gson gson = new Gson();

    public static EventsProxy create() {
        return instance;
    }

    public synchronized void addEvent(EventPojo event) {
        events.add(event);
    }

    /**
     * {"ak": app key, "uid": install id, "d": device info, "es": [events]}, or "" when there are
     * no events.
     */
    public synchronized String getJsonString() {
        if (events.isEmpty()) {
            return "";
        }
        JsonObject batch = new JsonObject();
        batch.addProperty("ak", Util.getMWAppId());
        batch.addProperty("uid", SPHelper.create().getUserMd5());
        batch.add("d", DeviceInfoUtils.getDeviceInfo());
        batch.add("es", gson.toJsonTree(events));
        return batch.toString();
    }

    public synchronized void clearEvents() {
        events.clear();
    }
}
