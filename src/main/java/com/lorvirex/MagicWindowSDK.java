/*
 * Sets up device info, service config and the crash handler, then queues a resend of stored
 * events. isFirst is cleared only when the config reports active, so a call made while inactive
 * repeats the setup next time.
 */
package com.lorvirex;

import android.content.Context;

import com.lorvirex.common.util.DebugLog;
import com.lorvirex.common.util.DeviceInfoUtils;

public class MagicWindowSDK {

    public volatile static boolean isFirst = true;

    /**
     * The lock keeps two threads from both seeing isFirst as true.
     */
    public synchronized static void initSDK(MWConfiguration configuration) {
        Context context = MWConfiguration.getContext();
        DebugLog.e("init sdk before sdkdev init SDK = " + Thread.currentThread().getName() + "id +" + Thread.currentThread().getId());
        if (isFirst) {
            DebugLog.e("init sdk after");
            DeviceInfoUtils.initDeviceInfo(context);
            ServiceConfigHelper.currentServiceConfig().initServiceConfig();
            EventManager.create().onError();
            if (ServiceConfigHelper.currentServiceConfig().isMWActive(context)) {
                EventManager.create().uploadMsgDB();
                isFirst = false;
            }
        }
    }

    public static String getMagicWindowSDKVersion() {
        return "3.0";
    }
}
