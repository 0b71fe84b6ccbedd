/*
 * Sends a praise request for a news article and ignores the server's reply body.
 */
package com.huawei.it.w3m.im.subscription.task;

import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;

public class W3PubsubNewsDeatailsPraiseTask extends Request<String> {
    
    public W3PubsubNewsDeatailsPraiseTask(String url, Object params) {
        super(0, url, params);
        setRequestContentTypeJson();
    }

    /**
     * Every response parses to "ok", regardless of its content.
     */
    @Override
    public String parseRequestResult(MPHttpResult httpResult) throws MPBusinessException {
        // 不处理返回
        return "ok";
    }
}
