/*
 * Error report event tagged "e" with l and ts strings; both setters skip null or empty input, so
 * an existing value cannot be cleared through them.
 */
package com.lorvirex.analytics.domain.trackEvent;

import android.text.TextUtils;

/**
 * 错误报告
 */
public class ErrorEvent extends EventPojo{

    String l;
    String ts;

    public String getL() {
        return l;
    }

    public void setL(String l) {
        if (!TextUtils.isEmpty(l)) {
            this.l = l;
        }
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        if (!TextUtils.isEmpty(ts)) {
            this.ts = ts;
        }
    }

    @Override
    protected void initA() {
        setA("e");
    }
}
