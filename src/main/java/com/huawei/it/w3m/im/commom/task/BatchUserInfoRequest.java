/*
 * Builds JSON request bodies that look up HR contact records by account list or by employee-number
 * list, and parses the server's reply into ContactEntity objects. A caller builds a body with one
 * of the static helpers and passes it to the constructor. The framework then calls
 * parseJsonObjectRequestResult with the response. The URL is the MPUtils proxy prefix joined with
 * a fixed service path.
 */
package com.huawei.it.w3m.im.commom.task;

import android.text.TextUtils;

import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.util.ContactUtils;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchUserInfoRequest extends JsonObjectRequest<List<ContactEntity>> {

    private static final String REQUEST_URL =
            "/m/Service/MEAPRESTServlet?service=mcontact&services/userbehavior/employeeInfoService/findHrUserList";
    private static final String JSON_LIST = "list";
    private static final String JSON_ACCOUNT_LIST = "w3accountList";
    private static final String JSON_EMPLOYE_NUMBER_LIST = "employeeNumberList";
    private static final String JSON_LANGUAGE = "language";
    private static final String JSON_LAST_UPDATE_DATA = "lastUpdateDate";
    private static final String TAG = "BatchUserInfoRequest";

    /**
     * The params object is the request body, usually a string from one of the static helpers; the
     * URL is set here rather than passed to super.
     */
    public BatchUserInfoRequest(Object params) {
        super(0, null, params);
        setRequestUrl(getRequestUrl());
        setRequestContentTypeJson();
    }

    /**
     * A null response yields null, not an empty list, so callers must handle both.
     */
    @Override
    public List<ContactEntity> parseJsonObjectRequestResult(JSONObject jsonObjcet) throws JSONException {
        List<ContactEntity> contactVOs = null;
        if (jsonObjcet != null) {
            contactVOs = parseJson(jsonObjcet);
        }

        return contactVOs;
    }

    /**
     * 获取请求URL
     */
    public String getRequestUrl() {
        return MPUtils.getProxy() + REQUEST_URL;
    }

    /**
     * Expects a top-level "list" array; org.json's getJSONArray throws JSONException when the key
     * is absent or not an array.
     */
    private List<ContactEntity> parseJson(JSONObject jsonObject) throws JSONException {
        ArrayList<ContactEntity> result = new ArrayList<ContactEntity>();
        JSONArray jsonArray = jsonObject.getJSONArray(JSON_LIST);
        if (jsonArray == null) {
            throw new JSONException("request net error");
        }
        int size = jsonArray.length();
        if (size == 0) {
            return result;
        }
        for (int i = 0; i < size; i++) {
            jsonObject = jsonArray.getJSONObject(i);
            // Entries that ContactUtils returns as null are dropped, so the result can be shorter
            // than the array.
            ContactEntity contactVO = ContactUtils.parseJsonObject(jsonObject, ContactEntity.class);
            if (contactVO != null) {
                result.add(contactVO);
            }
        }
        return result;
    }

    /**
     * @param list w3AcountList
     * @return 请求参数
     */
    public static String getRequestMsgParams(List<String> list) {
        // Same as getRequestUpdateParams: both delegate to getParams, which edits the passed list
        // in place.
        return getParams(list);
    }

    /**
     * @param list w3AcountList
     * @return 请求参数
     */
    public static String getRequestUpdateParams(List<String> list) {
        return getParams(list);
    }

    /**
     * @param list employeId
     * @return 请求参数
     */
    public static String getRequestMsgParamsByEmployeeId(List<String> list) {
        // Produces employeeNumberList, lastUpdateDate and language fields; unlike getParams it
        // does not rewrite the entries.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray(list);
            jsonObject.put(JSON_EMPLOYE_NUMBER_LIST, jsonArray);
            jsonObject.put(JSON_LAST_UPDATE_DATA, "");
            jsonObject.put(JSON_LANGUAGE, Commons.getLanguage());
        } catch (JSONException e) {
            // On a JSON error the exception is logged and the fields added so far are still
            // returned.
            LogTools.e(TAG, e);
        }
        return jsonObject.toString();
    }

    private static String getParams(List<String> list) {
        // A null list returns null instead of a JSON body.
        if (list == null) {
            return null;
        }
        // Rewrites the caller's list in place. An account longer than three characters whose
        // characters 1 to 3 are "000" loses its first "000": "a000123" becomes "a123", while
        // "a0123" is kept. Null and empty entries are skipped.
        for (int i = 0; i < list.size(); i++) {
            String account = list.get(i);
            if (!TextUtils.isEmpty(account) && account.length() > 3) {
                if (account.substring(1, 4).equals("000")) {
                    account = account.replaceFirst("000", "");
                    list.set(i, account);
                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray(list);
            jsonObject.put(JSON_ACCOUNT_LIST, jsonArray);
            jsonObject.put(JSON_LANGUAGE, Commons.getLanguage());
        } catch (JSONException e) {
            LogTools.e(TAG, e);
        }
        return jsonObject.toString();
    }
}
