package com.lorvirex;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.lorvirex.analytics.domain.response.ServiceConfigResponse;
import com.lorvirex.common.http.HttpFactory;
import com.lorvirex.common.util.DebugLog;
import com.lorvirex.common.util.SPHelper;
import com.lorvirex.common.util.Util;

/**
 * Fetches the service config (with the campaigns) for the app key and keeps it through SPHelper;
 * its SendStrategy gives the send policy, delay and crash switch.
 */
public class ServiceConfigHelper {
    private static final ServiceConfigHelper instance = new ServiceConfigHelper();

    public static ServiceConfigHelper currentServiceConfig() {
        return instance;
    }

    /**
     * Asynchronous: the kept config changes when the reply arrives on the main thread.
     */
    public void initServiceConfig() {
        get("config", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                ServiceConfigResponse config = new Gson().fromJson(response, ServiceConfigResponse.class);
                SPHelper.create().setServiceConfig(new Gson().toJson(config.getData()));
            }
        });
        MarketingHelper.currentMarketing(MWConfiguration.getContext()).fetch();
    }

    /**
     * GETs a path of the SDK's server for the app key; a failure is only logged.
     */
    static void get(String path, Response.Listener<String> onReply) {
        StringRequest request = new StringRequest(Request.Method.GET,
                "http://stats.sdk.example/" + path + "?ak=" + Uri.encode(Util.getMWAppId()), onReply,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DebugLog.e(error.getMessage(), error);
                    }
                });
        HttpFactory.create(MWConfiguration.getContext()).addToRequestQueue(request);
    }

    /**
     * Answers from the kept config only: active when its e is "1". Before any config has been kept
     * the SDK counts as inactive, so nothing is sent before the server allows it; initSDK then
     * repeats its setup on each call until a kept config says active.
     */
    public boolean isMWActive(Context context) {
        return "1".equals(SPHelper.create().getServiceConfig().getE());
    }
}
