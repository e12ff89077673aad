package com.lorvirex;

import android.content.Context;

/**
 * Built by the host app before MagicWindowSDK.initSDK; keeps the application context that every
 * part of the SDK reads through getContext().
 */
public class MWConfiguration {

    private static Context context;

    public MWConfiguration(Context context) {
        MWConfiguration.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
