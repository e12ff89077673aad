/*
 * Carries a ServiceConfig under the inherited status and message; getData substitutes a new,
 * unstored ServiceConfig when none was set, so callers need no null check.
 */
package com.lorvirex.analytics.domain.response;

/**
 * 服务配置返回结果的结构
 */
public class ServiceConfigResponse extends HttpResponse {

    private static final long serialVersionUID = 3160947839998811007L;
    private ServiceConfig data;

    public ServiceConfig getData() {
        return data == null ? new ServiceConfig() : data;
    }

    public void setData(ServiceConfig data) {
        this.data = data;
    }
}
