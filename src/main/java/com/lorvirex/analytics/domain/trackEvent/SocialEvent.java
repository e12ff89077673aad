/*
 * Social event tagged "sh" with p, sa, ts and ak strings. All four setters skip null or empty
 * input, so once a field holds text it can only be replaced by other non-empty text, never
 * cleared.
 */
package com.lorvirex.analytics.domain.trackEvent;

import android.text.TextUtils;

/**
 * 记录社交事件
 */
public class SocialEvent extends EventPojo {

    String p;
    String sa;
    String ts;
    String ak;

    public String getP() {
        return p;
    }

    public void setP(String p) {
        if (!TextUtils.isEmpty(p)) {
            this.p = p;
        }
    }

    public String getSa() {
        return sa;
    }

    public void setSa(String sa) {
        if (!TextUtils.isEmpty(sa)) {
            this.sa = sa;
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

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        if (!TextUtils.isEmpty(ak)) {
            this.ak = ak;
        }
    }

    @Override
    protected void initA() {
        setA("sh");
    }

}
