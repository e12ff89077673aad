/*
 * Event tagged "u" that holds a string map; setPs ignores null, so the map stored before is kept.
 */
package com.lorvirex.analytics.domain.trackEvent;

import java.util.Map;

public class CustomEvent extends EventPojo {
    Map<String, String> ps;

    public Map<String, String> getPs() {
        return ps;
    }

    public void setPs(Map<String, String> ps) {
        if (ps != null) {
            this.ps = ps;
        }
    }

    @Override
    protected void initA(){
        setA("u");
    }
}
