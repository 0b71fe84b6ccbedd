/*
 * Stand-in for the host framework: a request whose answer is a JSON object. The body is parsed
 * into an org.json.JSONObject (no body gives null) and handed to parseJsonObjectRequestResult.
 */
package com.huawei.w3.mobile.core.http.tool;

import org.json.JSONException;
import org.json.JSONObject;

import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;

public abstract class JsonObjectRequest<T> extends Request<T> {

    public JsonObjectRequest(int method, String url, Object params) {
        super(method, url, params);
    }

    public abstract T parseJsonObjectRequestResult(JSONObject jsonResult) throws JSONException;

    @Override
    public T parseRequestResult(MPHttpResult httpResult) throws MPBusinessException {
        String body = httpResult.getResult();
        try {
            return parseJsonObjectRequestResult(body == null ? null : new JSONObject(body));
        } catch (JSONException e) {
            throw new MPBusinessException("not a JSON object answer: " + e.getMessage(), e);
        }
    }
}
