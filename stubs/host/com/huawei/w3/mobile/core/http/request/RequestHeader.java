/*
 * Stand-in for the host framework: extra HTTP headers of one request.
 */
package com.huawei.w3.mobile.core.http.request;

import java.util.HashMap;

public class RequestHeader {

    private HashMap<String, String> properties = new HashMap<String, String>();

    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }
}
