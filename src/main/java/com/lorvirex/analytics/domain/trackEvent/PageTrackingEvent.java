/*
 * Page-visit event tagged "pv" that records p, t and pp strings. Each setter skips null or empty
 * input, so a field keeps its earlier value or stays null.
 */
package com.lorvirex.analytics.domain.trackEvent;

import android.text.TextUtils;

/**
 * 用于记录用户访问页面的事件
 */
public class PageTrackingEvent extends EventPojo {

    private static final long serialVersionUID = 5606052664158283845L;

    String p;
    String t;

    public String getP() {
        return p;
    }

    public void setP(String p) {
        if (!TextUtils.isEmpty(p)) {
            this.p = p;
        }
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        if (!TextUtils.isEmpty(t)) {
            this.t = t;
        }
    }

    /**
     * Like p and t, this field starts null and is replaced only by non-empty text.
     */
    String pp;

    public String getPp() {
        return pp;
    }

    public void setPp(String pp) {
        if (!TextUtils.isEmpty(pp)) {
            this.pp = pp;
        }
    }

    @Override
    protected void initA() {
        setA("pv");
    }

}
