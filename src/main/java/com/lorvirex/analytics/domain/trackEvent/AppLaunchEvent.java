/*
 * Event with no fields of its own, tagged with action code "st".
 */
package com.lorvirex.analytics.domain.trackEvent;

public class AppLaunchEvent extends EventPojo {

    private static final long serialVersionUID = -1031654746093446996L;

    @Override
    protected void initA() {
        this.setA("st");
    }
}
