/*
 * Fetches the searchable list of subscription accounts and maps it to PubsubEntity objects. The
 * caller builds the body with getSearchParamsByJSON, and the URL comes from PubSubUtil. While
 * parsing, an account takes its subscribed flag from the local database when a stored entity with
 * the same id exists, so the local state wins over the server's.
 */
package com.huawei.it.w3m.im.subscription.task;

import android.content.Context;

import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.subscription.common.PubSubUtil;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description: Search Pubsub 搜索服务号列表请求任务。
 *
 */
public class PubSubPullToRefreshRequest extends JsonObjectRequest<List<PubsubEntity>> {
    private static final String TAG = PubSubPullToRefreshRequest.class.getName();

    /**
     * The URL passed to super is empty and is replaced on the next line, because getRequestUrl is
     * an instance method and Java does not allow calling one inside the super argument list.
     */
    public PubSubPullToRefreshRequest(Context mContext, Object seq) {
        super(0, "", seq);
        setRequestUrl(getRequestUrl(mContext));
    }

    @Override
    public List<PubsubEntity> parseJsonObjectRequestResult(JSONObject jsonResult) throws JSONException {
        return parseRequestResult(jsonResult);
    }

    /**
     * 获取服务号搜索请求地址
     * @return
     */
    public String getRequestUrl(Context mContext) {
        return PubSubUtil.getSearchPubSubListUrl(mContext);
    }

    /**
     * Never returns null: a null response, or one without "result", gives an empty list. The
     * accounts sit in result.result, an array nested inside the outer result object. A
     * JSONException stops the loop but keeps the entities already added.
     */
    private List<PubsubEntity> parseRequestResult(JSONObject jsonResult) {
        List<PubsubEntity> resultList = new ArrayList<PubsubEntity>();
        if (jsonResult != null
                && jsonResult.has("result")) {
            try {
                JSONObject resultJo = jsonResult.getJSONObject("result");
                //总页数
                if (resultJo.has("pageVO")) {
                    JSONObject pageVOJo = resultJo.getJSONObject("pageVO");
                    if (pageVOJo.has("totalPages")) {
                        pageVOJo.getInt("totalPages");
                    }
                }
                if (resultJo.has("result")) {
                    JSONArray jsonArray = resultJo.getJSONArray("result");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = jsonArray.getJSONObject(i);
                        PubsubEntity pubSubVO = new PubsubEntity();
                        pubSubVO.pubsubId = Utils.getValueByKey(jo, "nodeID");
                        pubSubVO.setPubsubName(Utils.getValueByKey(jo, "nodeName"));
                        pubSubVO.iconUrl = Utils.getValueByKey(jo, "nodeIcon");
                        // The server's isSubscribe of "1" is only a default; the database lookup
                        // below overrides it for ids already stored.
                        pubSubVO.isSubscribed = "1".equals(Utils.getValueByKey(jo,
                                "isSubscribe"));
                        if(null != pubSubVO.pubsubId){
                           PubsubEntity pubsubEntity = PubsubDBHelper.getInstance().findById(pubSubVO.pubsubId);
                            if(null != pubsubEntity){
                                pubSubVO.isSubscribed = pubsubEntity.isSubscribed;
                            }
                        }

                        pubSubVO.isTop = "1".equals(Utils.getValueByKey(jo, "isTop"));
                        pubSubVO.required = "1".equals(Utils.getValueByKey(jo, "isRequired"));
                        pubSubVO.qrcodeBigUrl = Utils.getValueByKey(jo, "qrcodeBigUrl");
                        pubSubVO.qrcodeSmallUrl = Utils.getValueByKey(jo, "qrcodeSmallUrl");
                        pubSubVO.description = Utils.getValueByKey(jo, "description");
                        pubSubVO.descriptionEn = Utils.getValueByKey(jo, "descriptionEn");
                        // isOfficial becomes true when the field is "0", the same rule
                        // parsePubSubEntity applies.
                        pubSubVO.isOfficial = "0".equals(Utils.getValueByKey(jo, "isOfficial"));
                        resultList.add(pubSubVO);
                    }
                }
            }catch (JSONException e){
                LogTools.e(TAG, e.getMessage(), e);
            }
        }
        return resultList;
    }

    /**
     * 构造服务号搜索请求参数
     *
     * @return
     */
    public static String getSearchParamsByJSON(String searchKey, int currentPage) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("w3User", Commons.getUserName());
            jsonObject.put("pageCurr", "" + currentPage);
            jsonObject.put("pageSize", "15");
            jsonObject.put("serviceNoName", searchKey);
            jsonObject.put("netType", PubSubUtil.getUserType());
            jsonObject.put("resource", "w3mobile");
            String curLanguage = Commons.getLanguage();
            if(curLanguage.equals(Locale.CHINESE.toString()))
                jsonObject.put("language", "cn");
            else {
                jsonObject.put("language", "en");
            }

        } catch (JSONException e) {
            LogTools.e(TAG, e.getMessage(), e);
        }

        return jsonObject.toString();
    }
}
