package com.lorvirex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.lorvirex.analytics.domain.response.Marketing;
import com.lorvirex.analytics.domain.trackEvent.ClickEvent;
import com.lorvirex.common.base.MWActivity;
import com.lorvirex.common.util.SPHelper;
import com.lorvirex.common.util.Util;

/**
 * The campaigns of the app key, kept as the server's MarketingResponse JSON through SPHelper and
 * looked up by window key (Marketing.k). A campaign's st and et are epoch seconds.
 */
public class MarketingHelper {
    private static final MarketingHelper instance = new MarketingHelper();

    public static MarketingHelper currentMarketing(Context context) {
        return instance;
    }

    void fetch() {
        ServiceConfigHelper.get("marketing", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                SPHelper.create().setMarketing(response);
            }
        });
    }

    /**
     * The campaign of the key, null for an unknown key.
     */
    Marketing find(String key) {
        for (Marketing m : SPHelper.create().getMarketing().getData()) {
            if (m.getK() != null && m.getK().equals(key)) {
                return m;
            }
        }
        return null;
    }

    /**
     * A known campaign whose st..et span holds now.
     */
    public boolean isActive(String key) {
        Marketing m = find(key);
        if (m == null) {
            return false;
        }
        try {
            long now = Util.getCurrentTimeSecond();
            return Long.parseLong(m.getSt()) <= now && now <= Long.parseLong(m.getEt());
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Records the click and opens the campaign screen.
     */
    public void click(Context context, String key) {
        ClickEvent event = new ClickEvent();
        event.setAk(key);
        event.setSt(String.valueOf(Util.getCurrentTimeSecond()));
        event.save();
        Intent intent = new Intent(context, MWActivity.class);
        intent.putExtra("WEB_VIEW_WINDOWKEY", key);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public String getImageURL(String key) {
        Marketing m = find(key);
        return m == null ? "" : m.getIu();
    }

    public String getWebviewURL(String key) {
        Marketing m = find(key);
        return m == null ? "" : m.getTu();
    }

    public String getFloatWebURL(String key) {
        Marketing m = find(key);
        return m == null ? "" : m.getFu();
    }

    /**
     * The share button shows where the campaign's ss is "1".
     */
    public boolean checkShare(String key) {
        Marketing m = find(key);
        return m != null && "1".equals(m.getSs());
    }
}
