/*
 * Holds six string settings used by Marketing and ServiceConfig, whose getSy methods fall back to
 * a new instance of this class when none is set.
 */
package com.lorvirex.analytics.domain.response;

import java.io.Serializable;

public class Style implements Serializable {
    private static final long serialVersionUID = -6481298374424613854L;
    /**
     * Because all six fields start as empty strings, a getter returns null only if its setter was
     * given null.
     */
    String nv = "";
    String fc = "";
    String fcp = "";
    String ly = "";
    String bg = "";
    String sh = "";

    public String getNv() {
        return nv;
    }

    public void setNv(String nv) {
        this.nv = nv;
    }

    public String getFc() {
        return fc;
    }

    public void setFc(String fc) {
        this.fc = fc;
    }

    public String getFcp() {
        return fcp;
    }

    public void setFcp(String fcp) {
        this.fcp = fcp;
    }

    public String getLy() {
        return ly;
    }

    public void setLy(String ly) {
        this.ly = ly;
    }

    public String getBg() {
        return bg;
    }

    public void setBg(String bg) {
        this.bg = bg;
    }

    public String getSh() {
        return sh;
    }

    public void setSh(String sh) {
        this.sh = sh;
    }
}
