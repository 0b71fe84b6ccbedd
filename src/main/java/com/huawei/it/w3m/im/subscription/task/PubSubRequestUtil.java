/*
 * Shared helpers that turn subscription-service responses into entities and back. getHttpResult,
 * getNotStautsResult and getHasStatusResult unwrap a raw response and return null for errors or an
 * empty "[]" array. The jsonTo... methods then parse the remaining text into lists, calling
 * parsePubSubEntity or parseWhiteListEntity for each array element. Each list parser returns an
 * empty list rather than null when the text is not a JSON array.
 */
package com.huawei.it.w3m.im.subscription.task;

import android.text.TextUtils;

import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.entity.WhiteListEntity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.PubsubMessage;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the util class for subscription request
 */
public class PubSubRequestUtil {

    /**
     * Keys of the status envelope read by getHasStatusResult.
     */
    private static final String KEY_STATUS = "status";

    private static final String KEY_STATUS_SUCCESS = "success";

    private static final String KEY_RESULT = "result";

    public static final String TAG = PubSubRequestUtil.class.getSimpleName();
    
    /**
     * parseTableObject
     *
     * @param jsonObject jsonObject
     * @return PubsubEntity
     */
    public static PubsubEntity parsePubSubEntity(JSONObject jsonObject) {
        PubsubEntity pubSubTable = new PubsubEntity();
        if (jsonObject == null) {
            return null;
        }
        pubSubTable.nodeType = jsonObject.optString("nodeType");
        pubSubTable.setPubsubName(jsonObject.optString("nodeName"));
        pubSubTable.setPubsubNameEn(jsonObject.optString("nodeNameEn"));
        pubSubTable.version = jsonObject.optString("systemVersion");
        pubSubTable.description = jsonObject.optString("description");
        pubSubTable.descriptionEn = jsonObject.optString("descriptionEn");
        pubSubTable.pubsubId = jsonObject.optString("nodeID");
        pubSubTable.isOfficial = jsonObject.optInt("isOfficial") == 0;
        pubSubTable.menuText = jsonObject.optString("menu");
        pubSubTable.required = jsonObject.optInt("isRequired") == 1;
        pubSubTable.timeOutAfterGetNames = jsonObject.optString("timeOutAfterGetNames");
        pubSubTable.timeOut1ForWaiting = jsonObject.optString("timeOut1ForWaiting");
        pubSubTable.timeOut2ForWaiting = jsonObject.optString("timeOut2ForWaiting");
        pubSubTable.timeOut1ForChat = jsonObject.optString("timeOut1ForChat");
        pubSubTable.timeOut2ForChat = jsonObject.optString("timeOut2ForChat");

        String temp = jsonObject.optString("nodeIcon");
        if (!TextUtils.isEmpty(temp) && temp.length() > 0) {
            temp = decode(temp);
            pubSubTable.iconUrl = temp;
        }

        temp = jsonObject.optString("qrcodeBigUrl");
        if (!TextUtils.isEmpty(temp) && temp.length() > 0) {
            temp = decode(temp);
            pubSubTable.qrcodeBigUrl = temp;
        }
        temp = jsonObject.optString("qrcodeSmallUrl");
        if (!TextUtils.isEmpty(temp) && temp.length() > 0) {
            temp = decode(temp);
            pubSubTable.qrcodeSmallUrl = temp;
        }
        return pubSubTable;
    }

    /**
     * parseWhiteListTable
     *
     * @param jsonObject jsonObject
     * @return WhiteListEntity
     */
    public static WhiteListEntity parseWhiteListEntity(JSONObject jsonObject) {
        WhiteListEntity whitelistEntity = new WhiteListEntity();
        if (jsonObject == null) {
            return null;
        }
        whitelistEntity.id = jsonObject.optInt("id");
        whitelistEntity.setUrl(jsonObject.optString("url"));
        String temp = jsonObject.optString("status");
        whitelistEntity.state = temp == null? false : temp.equals("1");
        return whitelistEntity;
    }

    /**
     * pubSubTableToJson
     *
     * @param pubsubEntity pubSubTable
     * @return String
     */
    public static String pubSubEntityToJson(PubsubEntity pubsubEntity) {
        if (pubsubEntity == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nodeName", pubsubEntity.getPubsubName());
            jsonObject.put("systemVersion", pubsubEntity.version);
            jsonObject.put("description", pubsubEntity.getDescription());
            jsonObject.put("nodeID", pubsubEntity.pubsubId);
            jsonObject.put("isOfficial", pubsubEntity.isOfficial);
            jsonObject.put("menu", pubsubEntity.menuText);
            jsonObject.put("isRequired", pubsubEntity.required);
            jsonObject.put("nodeIcon", pubsubEntity.iconUrl);
            jsonObject.put("qrcodeBigUrl", pubsubEntity.qrcodeBigUrl);
            jsonObject.put("qrcodeSmallUrl", pubsubEntity.qrcodeSmallUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Decodes percent escapes and turns "+" into a space. It returns null only if UTF-8 were
     * unsupported, which the Java platform rules out. A malformed escape such as "%G1" throws
     * IllegalArgumentException, which is not caught here.
     */
    private static String decode(String src) {
        String temp = null;

        try {
            temp = URLDecoder.decode(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore this exception
        }

        return temp;
    }

    /**
     * Text that is not a JSON array is logged and yields an empty list; elements that are not
     * objects are skipped.
     */
    public static List<PubsubEntity> jsonToPubSubEntityList(String result) {
        List<PubsubEntity> list = new ArrayList<PubsubEntity>();
        JSONArray objects = null;
        try {
            objects = new JSONArray(result);
        } catch (JSONException e) {
            LogTools.e("UpdatePubSubFollowedListOnLineRequest", e);
        }
        if (objects != null && objects.length() != 0) {
            for (int i = 0; i < objects.length(); i++) {
                JSONObject optJSONObject = objects.optJSONObject(i);
                if (optJSONObject != null) {
                    PubsubEntity pubsubEntity = parsePubSubEntity(optJSONObject);
                    if (pubsubEntity != null) {
                        list.add(pubsubEntity);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns the body only when the result has one and no error is set; an error is logged. A
     * null body returns null before the error is checked, so that error is not logged.
     */
    public static String getHttpResult(MPHttpResult httpResult) {
        String result = null;
        // 请求结果为空，返回null.
        if (httpResult == null || httpResult.getResult() == null) {
            return result;
        }

        // 请求出错
        if (httpResult.getError() != null) {
            LogTools.e(TAG, httpResult.getError());
        } else {
            result = httpResult.getResult();
        }

        return result;
    }


    /**
     * Only the exact text "[]" counts as empty; whitespace such as "[ ]" passes through unchanged.
     */
    public static String getNotStautsResult(String strResult) {
        if(strResult == null || "[]".equals(strResult)) {
            return null;
        } else {
            return strResult;
        }
    }

    /**
     * Expects an envelope like {"status":"success","result":...}. status is compared ignoring
     * case, and result is returned as text, so {"status":"Success","result":[{"a":1}]} gives the
     * text [{"a":1}]. Any other status, an empty "[]" result or unparsable text gives null, and a
     * missing result gives "".
     */
    public static String getHasStatusResult(String strResult) {
        if(strResult == null) {
            return null;
        } else {
            try {
                JSONObject json = new JSONObject(strResult);
                String status = json.optString(KEY_STATUS);
                if(status == null) {
                    return null;
                }else if(status.equalsIgnoreCase(KEY_STATUS_SUCCESS)) {
                    String result = json.optString(KEY_RESULT);
                    if("[]".equals(result))
                        return null;
                    else
                        return result;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * Parses an array of nodes, each with a nodeId and a pubsubItems array, into one flat list of
     * messages tagged with their node id. A JSONException stops parsing and returns the messages
     * collected so far. An element that is not an object throws ClassCastException, which is not
     * caught.
     */
    public static List<PubsubMessage> jsonToPubSubMessageList(String result) {
        List<PubsubMessage> msgList = new ArrayList<PubsubMessage>();

        try {
            JSONArray JArray = new JSONArray(result);
            for (int i = 0; i < JArray.length(); i++) {
                // Each node brings its own id and items; a node without items adds none.
                String nodeId = null;
                JSONArray jsonArray = null;

                JSONObject jsonObj = (JSONObject) JArray.get(i);
                if (jsonObj != null) {
                    if (jsonObj.has("nodeId")) {
                        nodeId = jsonObj.getString("nodeId");
                    }
                    if (jsonObj.has("pubsubItems")) {
                        jsonArray = jsonObj.getJSONArray("pubsubItems");
                    }
                }
                
                if(jsonArray != null) {
                    for (int k = 0 ; k< jsonArray.length(); k++) {
                        PubsubMessage msg = new PubsubMessage();
                        msg.setNodeId(nodeId);
                        JSONObject jsonObject = (JSONObject)jsonArray.get(k);
                        if (jsonObject.has("id")) {
                            String msgId = jsonObject.getString("id");
                            msg.setId(msgId);
                        }

                        if (jsonObject.has("payload")) {
                            String content = jsonObject.getString("payload");
                            // The JSON object is cut from the first "{" to the last "}" of the
                            // payload, and at least one character must lie between them. For
                            // example, "x{}y" gives indexEnd - indexStart = 1 and is skipped,
                            // leaving content unset.
                            int indexStart = content.indexOf("{");
                            int indexEnd = content.lastIndexOf("}");
                            if(indexStart != -1 && indexEnd != -1 && indexEnd - indexStart > 1) {
                                content = content.substring(indexStart, indexEnd + 1);
                                JSONObject obj = new JSONObject(content);
                                // A missing CreateTime gives 0, the epoch. The send time is also
                                // written into the object as offlinetime before its text becomes
                                // the content.
                                long createTime = obj.optLong("CreateTime");
                                msg.setSendTime(new Date(createTime));
                                obj.put("offlinetime", msg.getSendTime());
                                msg.setContent(obj.toString());
                            }
                            
                        }
                        
                        // creationDate, when present, overrides the send time taken from the
                        // payload. It is set after the content was built, so offlinetime keeps the
                        // payload value.
                        if (jsonObject.has("creationDate")) {
                            msg.setSendTime(new Date(jsonObject.getLong("creationDate")));
                        }
                        msgList.add(msg);
                    }
                }
            }
        } catch (JSONException e) {
            LogTools.e(TAG, e.getMessage());
        }
        return msgList;
    }

    /**
     * Same pattern as jsonToPubSubEntityList: invalid text gives an empty list and non-object
     * elements are skipped.
     */
    public static List<WhiteListEntity> jsonToWhiteList(String result) {
        List<WhiteListEntity> list = new ArrayList<WhiteListEntity>();
        JSONArray objects = null;
        try {
            objects = new JSONArray(result);
        } catch (JSONException e) {
            LogTools.e("jsonToWhiteList", e);
        }
        if (objects != null && objects.length() != 0) {
            for (int i = 0; i < objects.length(); i++) {
                JSONObject optJSONObject = objects.optJSONObject(i);
                if (optJSONObject != null) {
                    WhiteListEntity whiteListEntity = parseWhiteListEntity(optJSONObject);
                    if (whiteListEntity != null) {
                        list.add(whiteListEntity);
                    }
                }
            }
        }
        return list;
    }
}
