/*
 * Builds and parses the white-list request. buildParams turns a last-update time into the JSON
 * body, and getUrl derives the address from the proxy host and the debug mode. parseRequestResult
 * turns the response into WhiteListEntity objects through PubSubRequestUtil. A null result means
 * the call failed or returned an empty array.
 */
package com.huawei.it.w3m.im.subscription.task;

import com.huawei.it.w3m.im.subscription.entity.WhiteListEntity;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: 查询白名单
 */

public class GetWhiteListRequest extends Request<List<WhiteListEntity>>{
    // 最后更新时间
    public static String KEY_LASTUPDATETIME  = "lastUpdateDate";

    /**
     * The URL is computed once here, so a later change of proxy or debug mode does not affect an
     * existing request.
     */
    public GetWhiteListRequest(Object params) {
        super(0, getUrl(), params);
        setRequestContentTypeJson();
    }

    /**
     * (non-Javadoc)
     *
     * @see Request#parseRequestResult(MPHttpResult)
     */
    @Override
    public List<WhiteListEntity> parseRequestResult(MPHttpResult httpResult)
            throws MPBusinessException {
        String result = PubSubRequestUtil.getHttpResult(httpResult);
        // getHttpResult yields null for a missing body or an error, and getNotStautsResult yields
        // null for the exact text "[]", so both cases return null rather than an empty list.
        if ((result != null) && (PubSubRequestUtil.getNotStautsResult(result)) != null) {
            return PubSubRequestUtil.jsonToWhiteList(httpResult.getResult());
        }
        return null;
    }

    /**
     * <br>
     * Description 得到白名单列表接口地址
     */
    public static String getUrl() {
        StringBuffer url = new StringBuffer();
        String host = MPUtils.getProxy();
        url.append(host);
        // Debug modes 11, 12 and 13 all append the same path; any other mode returns the proxy
        // host alone.
        switch (Commons.getDebugMode()) {
            case 11:
                url.append("/m/Service/MEAPRESTServlet?service=mcontact&")
                        .append("services/userbehavior/safeBrowserConfig/listBrowserByLastDate");
                break;
            case 12:
                url.append("/m/Service/MEAPRESTServlet?service=mcontact&")
                        .append("services/userbehavior/safeBrowserConfig/listBrowserByLastDate");
                break;
            case 13:
                url.append("/m/Service/MEAPRESTServlet?service=mcontact&")
                        .append("services/userbehavior/safeBrowserConfig/listBrowserByLastDate");
                break;
            default:
                break;
        }
        return url.toString();
    }

    /**
     * If lastUpdateTime is null, org.json drops the key and the body is "{}"; null is returned
     * only when put throws.
     */
    public static String buildParams(String lastUpdateTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_LASTUPDATETIME, lastUpdateTime);
        } catch (JSONException e) {
            return null;
        }
        return jsonObject.toString();
    }



}
