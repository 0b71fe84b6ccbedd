/*
 * An HTTP request for the public accounts the current user follows. The constructor passes method
 * code 0, a URL chosen by debug mode and a JSON body, and marks the body as JSON.
 * parseRequestResult checks the response through PubSubRequestUtil and returns the raw result
 * string, or null when that check yields null.
 */
package com.huawei.it.w3m.im.subscription.task;

import com.huawei.it.w3m.im.commom.util.LanguageUtil;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import org.json.JSONObject;

public class GetFollowedPubSubListRequest extends Request<String> {
    private static final String TAG = GetFollowedPubSubListRequest.class.getSimpleName();

    public GetFollowedPubSubListRequest(String userName) {
        // getUrl and buildParams are static because they run as super-constructor arguments,
        // before any instance method may be called.
        super(0, getUrl(), buildParams(userName));
        setRequestContentTypeJson();
    }

    @Override
    public String parseRequestResult(MPHttpResult result) throws MPBusinessException {
        String params = PubSubRequestUtil.getHttpResult(result);
        // The helper's output is only tested for null; the value returned is the complete result
        // string.
        if (params == null) {
            return null;
        }
        return result.getResult();
    }

    /**
     * The userName argument is not read; w3User comes from Commons.getUserName(). Any exception
     * while filling the JSON is logged and produces an empty body, not null.
     */
    private static String buildParams(String userName) {
        JSONObject object = new JSONObject();
        try {
            object.put("w3User", Commons.getUserName());
            object.put("needBusinessNode", "1");
            object.put("resource", "w3mobile");
            object.put("language", LanguageUtil.getLanguage());
        } catch (Exception e) {
            LogTools.e(TAG, e);
            return "";
        }
        LogTools.d(TAG, "请求所关注的公众号的参数" + "    " + object.toString());
        return object.toString().trim();
    }

    private static String getUrl() {
        String url = MPUtils.getProxy();
        // Debug mode 11 selects the hxplatform_uat service; 12, 13 and every other value use
        // hxplatform with the same findSaved path.
        switch (Commons.getDebugMode()) {
            case 11:
                url += "/m/Service/MEAPRESTServlet?service=hxplatform_uat&services/customer/clientServiceNoService/findSaved";
                break;
            case 12:
                url += "/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/findSaved";
                break;
            case 13:
                url += "/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/findSaved";
                break;
            default:
                url += "/m/Service/MEAPRESTServlet?service=hxplatform&services/customer/clientServiceNoService/findSaved";
                break;
        }
        return url;
    }

}
