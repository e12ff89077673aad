/*
 * Event tagged with action code "ac" that records p, t and ak strings on top of EventPojo's common
 * fields.
 */
package com.lorvirex.analytics.domain.trackEvent;

import android.text.TextUtils;

public class ActionViewEvent extends EventPojo {

    private static final long serialVersionUID = 5606052664158283845L;

    String p;
    String t;
    String ak;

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

    public String getAk() {
        return ak;
    }

    /**
     * Unlike setP and setT, this setter accepts null or empty input, so ak can be cleared after
     * being set.
     */
    public void setAk(String ak) {
        this.ak = ak;
    }

    @Override
    protected void initA() {
        setA("ac");
    }

}
