/*
 * Builds one JSON object of OS, model, package, app version and SDK version at init, then hands
 * out copies of it stamped with the first-send flag; the network label is worked out fresh from
 * the active connection on every call.
 */
package com.lorvirex.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.gson.JsonObject;
import com.lorvirex.MagicWindowSDK;

/**
 * Device and app facts sent with every batch, and the network label of each event.
 */
public class DeviceInfoUtils {
    /**
     * Empty until initDeviceInfo runs, so an earlier getDeviceInfo returns only ft.
     */
    private static JsonObject deviceInfo = new JsonObject();

    public static void initDeviceInfo(Context context) {
        JsonObject info = new JsonObject();
        info.addProperty("os", "android");
        info.addProperty("ov", Build.VERSION.RELEASE);
        info.addProperty("mo", Build.MODEL);
        info.addProperty("pk", context.getPackageName());
        try {
            // If the package lookup throws, the error is logged and av is left out; the other keys
            // are still set.
            info.addProperty("av", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            DebugLog.e(e.getMessage(), e);
        }
        info.addProperty("sv", MagicWindowSDK.getMagicWindowSDKVersion());
        // The shared object is replaced only after it is fully filled, never edited in place.
        deviceInfo = info;
    }

    /**
     * A copy of what initDeviceInfo gathered, with ft = whether no batch of this install went out
     * yet.
     */
    public static JsonObject getDeviceInfo() {
        // deepCopy keeps the ft added below out of the shared object, so repeated calls never
        // write into it.
        JsonObject info = deviceInfo.deepCopy();
        // true until setFirstTag stores false under the same key.
        info.addProperty("ft", SPHelper.create().prefs().getBoolean("first", true));
        return info;
    }

    /**
     * Marks that a batch of this install went out.
     */
    public static void setFirstTag() {
        SPHelper.create().prefs().edit().putBoolean("first", false).apply();
    }

    /**
     * wifi, 2g, 3g, 4g, 5g or unknown (also without a context or the network-state permission).
     */
    public static String getNetGeneration(Context context) {
        NetworkInfo info;
        try {
            // A null context or a missing network-state permission throws here and ends in
            // unknown.
            info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Exception e) {
            return "unknown";
        }
        if (info == null || !info.isConnected()) {
            return "unknown";
        }
        // Wi-Fi is checked by type before any mobile subtype is looked at.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Mobile subtypes map to generations, e.g. NETWORK_TYPE_LTE gives 4g and
        // NETWORK_TYPE_HSPAP gives 3g; a subtype not listed gives unknown.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "unknown";
        }
    }
}
