/*
 * Sends a request to a caller-given URL and returns the response JSON object re-serialized as a
 * string, or null when no object was parsed.
 */
package com.huawei.it.w3m.im.subscription.task;

import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayUrlAsyncTask extends JsonObjectRequest<String> {

    public MediaPlayUrlAsyncTask(String url, Object seq) {
        super(1, url, seq);
    }

    @Override
    public String parseJsonObjectRequestResult(JSONObject jsonObj) throws JSONException {
        return jsonObj == null ? null : jsonObj.toString();
    }
}
