/*
 * A request for account details, sent with method code 0 to a URL that depends on debug mode, with
 * a body of the form serviceNoList=<JSON array>. buildParams turns a comma-separated id list into
 * that array and pairs each id with its locally stored version from PubsubDBHelper, or an empty
 * version when no row exists. getSingleRequestParams builds the same form for one id with an empty
 * version. jsonArrayToStringList produces such comma lists from a JSON array. parseRequestResult
 * validates the response and converts the full result into PubsubEntity objects.
 */
package com.huawei.it.w3m.im.subscription.task;

import android.text.TextUtils;

import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class GetPubSubDetailRequest extends Request<List<PubsubEntity>> {
    private static final String TAG = GetPubSubDetailRequest.class.getSimpleName();

    /**
     * Any object is accepted as the body; the static builders below return strings of the form
     * serviceNoList=[...].
     */
    public GetPubSubDetailRequest(Object params) {
        super(0, getUrl(), params);
    }

    private static final String KEY_VERSION = "systemVersion";
    private static final String KEY_JID = "serviceNodeId";
    private static final String KEY_POST = "serviceNoList";

    @Override
    public List<PubsubEntity> parseRequestResult(MPHttpResult mpHttpResult) throws MPBusinessException {
        String httpResult = PubSubRequestUtil.getHttpResult(mpHttpResult);
        List<PubsubEntity> pubsubInfoList = null;

        if (httpResult != null) {
            String notStatusResult = PubSubRequestUtil.getNotStautsResult(httpResult);
            if (notStatusResult != null) {
                // params are only logged here, and the entities are parsed from the complete
                // result, not from the status-stripped string.
                if (getParams() != null) {
                    LogTools.p(TAG, "已获取公众号详情:" + getParams());
                }
                pubsubInfoList = PubSubRequestUtil.jsonToPubSubEntityList(mpHttpResult.getResult());
            }

        }
        return pubsubInfoList;
    }


    /**
     * 结果是json数组,将其转换为a,b,...,n这样的字符串,是否给每项加单引号
     *
     * @param jsonArrayResult json数组
     * @param printHTMLSymbol 是否给每项加单引号
     * @return 逗号分隔的字符串
     */
    public static String jsonArrayToStringList(String jsonArrayResult, boolean printHTMLSymbol) {
        // Example: ["a","b"] gives "a,b", or "'a','b'" with printHTMLSymbol. Empty items are
        // skipped, and a comma is only placed between entries that were appended.
        StringBuffer followedList = new StringBuffer();
        // null is returned both for an empty array and for input that fails to parse, while an
        // array holding only empty strings yields "".
        String previousResult = null;
        try {
            JSONArray array = new JSONArray(jsonArrayResult);
            if (array.length() == 0) {
                return previousResult;
            }
            for (int i = 0; i < array.length(); i++) {
                String item = array.optString(i);
                if (!TextUtils.isEmpty(item)) {
                    if (followedList.length() > 0) {
                        followedList.append(",");
                    }
                    if (printHTMLSymbol) {
                        followedList.append("'" + item + "'");
                    } else {
                        followedList.append(item);
                    }
                }
            }
        } catch (Exception e) {
            LogTools.e(TAG, e);
            return previousResult;
        }
        return followedList.toString();
    }


    /**
     * 构建请求参数
     *
     * @param followedListResult 订阅公众号列表
     * @return 固定格式的json字符串
     */
    public static String buildParams(String followedListResult) {
        List<Map<String, String>> requestParams = new ArrayList<>();
        // Example: "a,,b" yields three maps, including one for the empty middle piece, but
        // trailing empty pieces are dropped by split. A null argument throws NullPointerException.
        String[] ids = followedListResult.split(",");
        for (String id : ids) {
            Map<String, String> idAndVersion = new HashMap<>();
            idAndVersion.put(KEY_JID, id);
            // One database lookup per id. An id with no local row gets "" as its version, and a
            // row whose version is null puts null into the map.
            PubsubEntity entity = PubsubDBHelper.getInstance().findById(id);
            if (entity == null) {
                idAndVersion.put(KEY_VERSION, "");
            } else {
                idAndVersion.put(KEY_VERSION, entity.version);
            }
            requestParams.add(idAndVersion);
        }
        // The JSON is appended unencoded after "serviceNoList=" and the whole string is then
        // trimmed.
        String params = KEY_POST + "=" + JsonUtils.parseObject2Json(requestParams);
        return params.trim();
    }

    /**
     * 构建请求参数
     *
     * @return 固定格式的json字符串
     */

    public static String getSingleRequestParams(String id) {
        List<Map<String, String>> requestParams = new ArrayList<>();
        Map<String, String> idAndVersion = new HashMap<>();
        idAndVersion.put(KEY_JID, id);
        // The version is always empty here, whatever the database holds for this id.
        idAndVersion.put(KEY_VERSION, "");
        requestParams.add(idAndVersion);
        String params = KEY_POST + "=" + JsonUtils.parseObject2Json(requestParams);
        return params.trim();
    }

    public static String getUrl() {
        StringBuffer urlStr = new StringBuffer();
        String proxy = MPUtils.getProxy();
        urlStr.append(proxy);

        // Debug mode 11 selects hxplatform_uat; 12, 13 and any other value use hxplatform with the
        // same getAllServiceNoInfo path.
        switch (Commons.getDebugMode()) {
            case 11:
                urlStr.append("/m/Service/MEAPRESTServlet?service=hxplatform_uat&services/info/serviceNoVersionService/getAllServiceNoInfo");
                break;
            case 12:
                urlStr.append("/m/Service/MEAPRESTServlet?service=hxplatform&services/info/serviceNoVersionService/getAllServiceNoInfo");
                break;
            case 13:
                urlStr.append("/m/Service/MEAPRESTServlet?service=hxplatform&services/info/serviceNoVersionService/getAllServiceNoInfo");
                break;
            default:
                urlStr.append("/m/Service/MEAPRESTServlet?service=hxplatform&services/info/serviceNoVersionService/getAllServiceNoInfo");
                break;
        }
        return urlStr.toString();
    }
}
