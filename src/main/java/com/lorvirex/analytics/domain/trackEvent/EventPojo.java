/*
 * Base of the tracked events: each subclass fixes its action code a in initA, and every event
 * carries start, end and network strings. The constructor runs initA and then records the device's
 * network generation. save hands the finished object to EventsProxy. Every setter here ignores
 * null or empty input.
 */
package com.lorvirex.analytics.domain.trackEvent;

import android.text.TextUtils;

import com.lorvirex.MWConfiguration;
import com.lorvirex.common.util.DeviceInfoUtils;

import java.io.Serializable;

public abstract class EventPojo implements Serializable {
    private static final long serialVersionUID = -7126610474128228403L;

    String a;
    String st;
    String et;
    String nw;

    public EventPojo() {
        // This call runs before any subclass constructor body, so overrides should only call setA
        // and must not rely on subclass state.
        initA(); // 子类相关
        // If the lookup returns null or empty, setNw leaves nw null.
        setNw(DeviceInfoUtils.getNetGeneration(MWConfiguration.getContext()));
    }

    public String getA() {
        return a;
    }

    public void setA(String a) {
        if (!TextUtils.isEmpty(a)) {
            this.a = a;
        }
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        if (!TextUtils.isEmpty(st)) {
            this.st = st;
        }
    }

    public String getEt() {
        return et;
    }

    public void setEt(String et) {
        if (!TextUtils.isEmpty(et)) {
            this.et = et;
        }
    }

    public String getNw() {
        return nw;
    }

    public void setNw(String nw) {
        if (!TextUtils.isEmpty(nw)) {
            this.nw = nw;
        }
    }

    public void save() {
        EventsProxy.create().addEvent(this);
    }

    protected abstract void initA();
}
