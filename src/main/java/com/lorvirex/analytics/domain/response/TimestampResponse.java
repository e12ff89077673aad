/*
 * Carries a Timestamp under the inherited status and message; getData returns a new Timestamp, not
 * stored, when data is unset.
 */
package com.lorvirex.analytics.domain.response;

/**
 * 关于时间戳查询的返回结果
 */
public class TimestampResponse extends HttpResponse {

    private static final long serialVersionUID = 7383686922493403025L;
    
    private Timestamp data;

    public Timestamp getData() {
        return data == null ? new Timestamp() : data;
    }

    public void setData(Timestamp data) {
        this.data = data;
    }
}
