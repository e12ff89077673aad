/*
 * Holds one marketing activity, as delivered in MarketingResponse's data list: thirteen string
 * fields plus a Style. Every string starts as an empty string, so its getter returns null only
 * after its setter was given null. Five getters (iu, tu, au, su, fu) pass the stored text through
 * Util.decode on each call, while every setter stores its input unchanged, so the decoded form is
 * never cached.
 */
package com.lorvirex.analytics.domain.response;

import com.lorvirex.common.util.Util;

/**
 * 具体营销活动的实例
 */
public class Marketing {
    String k = "";
    String ak = "";
    String iu = "";
    String tu = "";
    String t = "";
    String dc = "";
    String dt = "";
    String st = "";
    String et = "";
    String au = "";
    String su = "";
    String ss = "";
    String fu = "";

    Style sy;

    public String getK() {
        return k;
    }

    public void setK(String k) {
        this.k = k;
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    /**
     * Decoding happens on each read rather than in setIu, so the field keeps exactly what the
     * setter received.
     */
    public String getIu() {
        return Util.decode(iu);
    }

    public void setIu(String iu) {
        this.iu = iu;
    }

    public String getTu() {
        return Util.decode(tu);
    }

    public void setTu(String tu) {
        this.tu = tu;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public String getEt() {
        return et;
    }

    public void setEt(String et) {
        this.et = et;
    }

    public String getAu() {
        return Util.decode(au);
    }

    public void setAu(String au) {
        this.au = au;
    }

    public String getSu() {
        return Util.decode(su);
    }

    public void setSu(String su) {
        this.su = su;
    }

    public String getSs() {
        return ss;
    }

    public void setSs(String ss) {
        this.ss = ss;
    }

    public String getDt() {
        return dt;
    }

    public void setDt(String dt) {
        this.dt = dt;
    }

    public String getFu() {
        return Util.decode(fu);
    }

    public void setFu(String fu) {
        this.fu = fu;
    }

    public Style getSy() {
        // A missing style yields a fresh default Style that is not stored back, so changes made to
        // it are lost and each call returns a different object.
        return sy == null ? new Style() : sy;
    }

    public void setSy(Style sy) {
        this.sy = sy;
    }
}
