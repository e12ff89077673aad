/*
 * Base of the server replies: a serializable status and message string that the typed response
 * classes extend with their own data.
 */
package com.lorvirex.analytics.domain.response;

import java.io.Serializable;

public class HttpResponse implements Serializable {

    private static final long serialVersionUID = -3702816065647184358L;

    public String status;

    public String msg;

}
