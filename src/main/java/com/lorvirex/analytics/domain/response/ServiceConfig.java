/*
 * Groups the base service settings: three strings that start empty, plus Style, SharePlatform and
 * SendStrategy objects. The three object getters never return null. When a field is unset, they
 * build a fresh default instance without storing it, so edits to that instance are not kept and
 * repeated calls return different objects.
 */
package com.lorvirex.analytics.domain.response;

/**
 * 所有控制服务的基础配置
 */
public class ServiceConfig {
    String e = "";
    String ss = "";
    String lbs = "";
    Style sy;
    SharePlatform sp;
    SendStrategy st;

    public String getE() {
        return e;
    }

    public void setE(String e) {
        this.e = e;
    }

    public String getSs() {
        return ss;
    }

    public void setSs(String ss) {
        this.ss = ss;
    }

    public String getLbs() {
        return lbs;
    }

    public void setLbs(String lbs) {
        this.lbs = lbs;
    }

    public Style getSy() {
        return sy == null ? new Style() : sy;
    }

    public void setSy(Style sy) {
        this.sy = sy;
    }

    public SharePlatform getSp() {
        return sp == null ? new SharePlatform() : sp;
    }

    public void setSp(SharePlatform sp) {
        this.sp = sp;
    }

    public SendStrategy getSt() {
        return st == null ? new SendStrategy() : st;
    }

    public void setSt(SendStrategy st) {
        this.st = st;
    }
}
