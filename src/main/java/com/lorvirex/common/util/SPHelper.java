package com.lorvirex.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lorvirex.MWConfiguration;
import com.lorvirex.analytics.domain.response.MarketingResponse;
import com.lorvirex.analytics.domain.response.SendStrategy;
import com.lorvirex.analytics.domain.response.ServiceConfig;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * The SDK's SharedPreferences in MWConfiguration's context: the service config and campaigns as
 * JSON, send times, the install id and the user profile. Looked up on each call, so it always
 * follows the current context.
 */
public class SPHelper {
    private static final SPHelper instance = new SPHelper();
    private final Gson gson = new Gson();
    private String configJson, marketingJson;
    private ServiceConfig config;
    private MarketingResponse marketing;

    public static SPHelper create() {
        return instance;
    }

    SharedPreferences prefs() {
        return MWConfiguration.getContext().getSharedPreferences("mw_sdk", Context.MODE_PRIVATE);
    }

    public void setServiceConfig(String json) {
        prefs().edit().putString("config", json).apply();
    }

    /**
     * The kept config, or a new empty one (no field set, so the SDK counts as inactive) before any.
     */
    public synchronized ServiceConfig getServiceConfig() {
        String json = prefs().getString("config", null);
        if (json == null) {
            return new ServiceConfig();
        }
        if (!json.equals(configJson)) {
            config = gson.fromJson(json, ServiceConfig.class);
            configJson = json;
        }
        return config;
    }

    public void setMarketing(String json) {
        prefs().edit().putString("marketing", json).apply();
    }

    public synchronized MarketingResponse getMarketing() {
        String json = prefs().getString("marketing", null);
        if (json == null) {
            return new MarketingResponse();
        }
        if (!json.equals(marketingJson)) {
            marketing = gson.fromJson(json, MarketingResponse.class);
            marketingJson = json;
        }
        return marketing;
    }

    private SendStrategy sendStrategy() {
        return getServiceConfig().getSt();
    }

    public boolean isSendPolicyEqual(int policy) {
        return sendStrategy().getP() == policy;
    }

    /**
     * In seconds.
     */
    public int getSendDelay() {
        return sendStrategy().getD();
    }

    public boolean getCrashOnOff() {
        return sendStrategy().getC() == 1;
    }

    public long getLastSendTime() {
        return prefs().getLong("last_send_time", 0);
    }

    public void setLastSendTime(long seconds) {
        prefs().edit().putLong("last_send_time", seconds).apply();
    }

    public void setSessionTime() {
        prefs().edit().putLong("session_time", System.currentTimeMillis()).apply();
    }

    /**
     * The id of this install: the MD5 of a random UUID, made once and kept.
     */
    public synchronized String getUserMd5() {
        String uid = prefs().getString("uid", null);
        if (uid == null) {
            try {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(UUID.randomUUID().toString().getBytes());
                uid = String.format("%032x", new BigInteger(1, md5));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            prefs().edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void setUserProfile(String profile) {
        prefs().edit().putString("profile", profile).apply();
    }

    /**
     * The profile last given to EventManager.sendUserProfileMsg, "{}" before any.
     */
    public String getUserProfile() {
        return prefs().getString("profile", "{}");
    }
}
