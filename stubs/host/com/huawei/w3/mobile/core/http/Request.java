/*
 * Stand-in for the host framework: one HTTP request to the gateway. Method 0 is a POST carrying
 * the params as body, 1 a GET whose parameters are in the URL. Sent by MPHttpManager, which calls
 * parseRequestResult on a worker thread.
 */
package com.huawei.w3.mobile.core.http;

import java.net.HttpURLConnection;

import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.request.RequestHeader;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;

public abstract class Request<T> {

    protected final String LOG_TAG = getClass().getSimpleName();

    final int method;

    String requestUrl;

    private Object params;

    boolean contentTypeJson;

    RequestHeader headers;

    /** Raised by MPHttpManager.cancel; a send delivers its answer only if it saw the same value. */
    volatile int cancelCount;

    /** The connection of the send in progress, so that cancel can break it. */
    volatile HttpURLConnection connection;

    public Request(int method, String url, Object params) {
        this.method = method;
        this.requestUrl = url;
        this.params = params;
    }

    public abstract T parseRequestResult(MPHttpResult httpResult) throws MPBusinessException;

    public void setRequestUrl(String url) {
        this.requestUrl = url;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    /** Sends the body as application/json. */
    public void setRequestContentTypeJson() {
        this.contentTypeJson = true;
    }

    public void setHeaders(RequestHeader headers) {
        this.headers = headers;
    }
}
