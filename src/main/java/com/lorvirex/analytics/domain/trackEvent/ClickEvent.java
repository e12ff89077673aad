/*
 * Event tagged with action code "c" that carries one ak string; setAk ignores null or empty input,
 * so ak keeps its previous value.
 */
package com.lorvirex.analytics.domain.trackEvent;

import android.text.TextUtils;

public class ClickEvent extends EventPojo {

    private static final long serialVersionUID = 5606052664158283845L;

    String ak;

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
        setA("c");
    }

}
