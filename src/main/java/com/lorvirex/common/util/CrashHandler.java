package com.lorvirex.common.util;

import android.util.Log;

import com.lorvirex.EventManager;
import com.lorvirex.analytics.domain.trackEvent.ErrorEvent;

/**
 * The default uncaught-exception handler while the SDK runs: records the error, saves the batch
 * through EventManager.saveCrash, then hands the exception on to the handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler previous;

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Installs once: while this is the default handler a repeated call changes nothing, so it never
     * hands on to itself.
     */
    public synchronized void init() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            ErrorEvent event = new ErrorEvent();
            event.setL(Log.getStackTraceString(ex));
            event.setTs(String.valueOf(Util.getCurrentTimeSecond()));
            event.save();
            EventManager.create().saveCrash();
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        }
    }
}
