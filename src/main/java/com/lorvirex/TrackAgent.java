package com.lorvirex;

import android.content.Context;

import com.lorvirex.analytics.domain.trackEvent.ActionViewEvent;
import com.lorvirex.analytics.domain.trackEvent.AppLaunchEvent;
import com.lorvirex.analytics.domain.trackEvent.PageTrackingEvent;
import com.lorvirex.common.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the SDK's own events into the batch: launch ("st"), campaign impression ("ac", ak = the
 * window key) and the campaign screen's page view ("pv", p = the screen, t = the window key, st..et
 * = resume..pause). Times are epoch seconds.
 */
public class TrackAgent {
    private static final TrackAgent instance = new TrackAgent();
    private final Map<String, String> resumeTimes = new HashMap<String, String>();

    public static TrackAgent currentEvent() {
        return instance;
    }

    public void launchEvent() {
        AppLaunchEvent event = new AppLaunchEvent();
        event.setSt(now());
        event.save();
    }

    public void onImpression(String windowKey) {
        ActionViewEvent event = new ActionViewEvent();
        event.setAk(windowKey);
        event.setSt(now());
        event.save();
    }

    public synchronized void onWebviewResume(Context context, String windowKey) {
        resumeTimes.put(windowKey, now());
    }

    public synchronized void onWebviewPause(Context context, String windowKey) {
        PageTrackingEvent event = new PageTrackingEvent();
        event.setP(context.getClass().getName());
        event.setT(windowKey);
        event.setSt(resumeTimes.remove(windowKey));
        event.setEt(now());
        event.save();
    }

    private static String now() {
        return String.valueOf(Util.getCurrentTimeSecond());
    }
}
