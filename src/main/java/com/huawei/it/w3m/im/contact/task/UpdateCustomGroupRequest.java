/*
 * Fetches the members of one custom group, keyed by a department code, and replaces that code's
 * rows in the local colleague database with them. The constructor sets the URL and a JSON body
 * holding the code. When a response arrives, parseJsonObjectRequestResult decrypts its "result"
 * field, turns the "information" array into colleagues and stores them. It then records the
 * version, the fetch time and the code in the list of loaded departments.
 */
package com.huawei.it.w3m.im.contact.task;

import android.text.TextUtils;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.entity.ColleagueEntity;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.contact.organization.OrganizationInitializer;
import com.huawei.it.w3m.im.contact.organization.db.ColleagueDBHelper;
import com.huawei.it.w3m.im.contact.util.ContactUtils;
import com.huawei.it.w3m.im.contact.util.EntityConvertor;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  custom group organization List
 * 
 */
public class UpdateCustomGroupRequest extends JsonObjectRequest<List<ColleagueEntity>> {
    /**
     * Set once in the constructor. It is stamped on every saved colleague and keys the deleted
     * rows and the stored last-update time.
     */
    private final String deptCode;

    public UpdateCustomGroupRequest(String departmentCode) {
        super(0, null, null);
        setRequestUrl(getRequestUrl());
        deptCode = departmentCode;
        // deptCode must be assigned before this line because the body is built from it. A null
        // code gives the body "{}", because JSONObject.put with a null value removes the key.
        setParams(getRequestParam(deptCode));
        setRequestContentTypeJson();
    }

    @Override
    public List<ColleagueEntity> parseJsonObjectRequestResult(JSONObject jsonRes) throws JSONException {
        // Stays null when the response is null, in which case nothing is saved and no version is
        // recorded.
        List<ColleagueEntity> list = null;
        if (jsonRes != null) {
            String result = jsonRes.optString("result");

            // Decrypt data
            String jsonString = Utils.decrypt(result);
            // Throws JSONException if the decrypted text is not a JSON object, which skips both
            // the saving and the version steps below.
            JSONObject jsonObject = new JSONObject(jsonString);

            // parsing
            List<ContactEntity> rs = parseResult(jsonObject, ContactType.DEPARTMENT);
            List<ContactEntity> contactList = EntityConvertor.getInstance(W3mApp.getInstance()).convert2ContactVOList(rs, ContactType.DEPARTMENT);
            list = ContactUtils.convertContact(contactList);
            // Save to local
            saveDepartmentToLocal(list);
            // upgrade version number
            updateVersionAndTime(jsonRes);
        }

        return list;
    }

    /**
     * Saving department organization structure data to local database
     * 
     * @param list
     */
    public void saveDepartmentToLocal(List<ColleagueEntity> list) {
        // A null or empty list leaves the stored rows for this code untouched rather than clearing
        // them.
        if (list != null && !list.isEmpty()) {
            for (ColleagueEntity colleagueVO : list) {
                colleagueVO.departmentCode = deptCode;
            }
            // Old rows are deleted only after every entity carries deptCode, so a result of 3
            // colleagues leaves exactly those 3 rows under the code.
            ColleagueDBHelper.getInstance().deleteAllByCode(deptCode);
            ColleagueDBHelper.getInstance().saveAll(list);
        }
    }

    /**
     * update version and dateTime
     * @param jsonRes
     */
    public void updateVersionAndTime(JSONObject jsonRes) {
        // The code is added on every call, even when jsonRes is null, unless it is already in
        // the list, so the same code appears only once.
        List<String> loadedDept = OrganizationInitializer.getInstance().loadedDept;
        if (!loadedDept.contains(deptCode)) {
            loadedDept.add(deptCode);
        }
        if (jsonRes != null) {
            // version number
            String version = jsonRes.optString("version");
            SharedPreferencesUtils sharedPreferencesUtils = SharedPreferencesUtils.getInstance();
            // The version setting has no code key, while the time below is kept per code. A
            // missing "version" field stores an empty string.
            sharedPreferencesUtils.setDepartmentVersion(version);
            // last request time
            sharedPreferencesUtils.setDepartmentLastUpdateTime(deptCode, System.currentTimeMillis());
        }
    }

    /**
     * @param departmentCode
     * @return
     */
    private String getRequestParam(String departmentCode) {
        JSONObject jsStr = new JSONObject();
        try {
            jsStr.put("deptCode", departmentCode);
        } catch (JSONException e) {
            LogTools.e(LOG_TAG, e);
        }
        return jsStr.toString();
    }

    /**
     * @param jsonObject
     * @param contactType
     * @return
     * @throws JSONException
     */
    private List<ContactEntity> parseResult(JSONObject jsonObject, String contactType) throws JSONException {

        // A missing "information" field gives an empty string, which new JSONArray rejects with a
        // JSONException.
        String information = jsonObject.optString("information");

        List<ContactEntity> resultList = new ArrayList<ContactEntity>();
        JSONArray array = new JSONArray(information);
        int length = array.length();
        if (0 != length) {
            for (int i = 0; i < length; i++) {
                JSONObject object = array.optJSONObject(i);
                ContactEntity entity = ContactUtils.parseUserJsonObject(object);
                // The type is set on every entity, but only those with a non-empty contactsId are
                // kept, so 5 items of which 2 lack an id yield 3 entities.
                entity.contactsType = contactType;
                if (!TextUtils.isEmpty(entity.contactsId)) {
                    resultList.add(entity);
                }
            }
        }
        return resultList;
    }

    /**
     * get requestUrl
     * @return
     */
    public String getRequestUrl() {
        return MPUtils.getProxy() + "/m/Service/MEAPRESTServlet?" + "service=mcontactaes&" + "services/userbehavior/personalOrg/listPersonalOrgUserInfo";
    }
}
