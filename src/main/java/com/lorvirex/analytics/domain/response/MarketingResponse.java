/*
 * Wraps a list of Marketing entries under the status and message inherited from HttpResponse.
 */
package com.lorvirex.analytics.domain.response;

import java.util.ArrayList;
import java.util.List;

/**
 * 营销返回结果的结构
 */
public class MarketingResponse extends HttpResponse {

    private static final long serialVersionUID = 2340673181407646880L;
    
    private List<Marketing> data = new ArrayList<Marketing>();

    public List<Marketing> getData() {
        // After setData(null), each call hands back a new empty list, so anything added to it is
        // discarded.
        return data == null ? new ArrayList<>() : data;
    }

    public void setData(List<Marketing> data) {
        this.data = data;
    }

}
