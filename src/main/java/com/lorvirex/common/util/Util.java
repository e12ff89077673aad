package com.lorvirex.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorvirex.MWConfiguration;

import java.net.URLDecoder;

public class Util {

    public static long getCurrentTimeSecond() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * URL-decodes as UTF-8; null, "" and text that is not valid percent-encoding come back as given.
     */
    public static String decode(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * The app key: the host app's manifest meta-data "MW_APPKEY"; "" when it gives none.
     */
    public static String getMWAppId() {
        Context context = MWConfiguration.getContext();
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object key = metaData == null ? null : metaData.get("MW_APPKEY");
            return key == null ? "" : key.toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
