/*
 * Fetches the departments the user manages, decrypts them into entities and reconciles them with
 * the stored set while holding OrganizationInitializer.LOCK. When the new set of department codes
 * is empty or differs from the stored one, the department table is emptied and the stored
 * organization update time is set to null. After a non-empty response, the managed-department
 * table is replaced by the new list. Any exception during parsing or reconciling is logged and
 * makes the method return null.
 */
package com.huawei.it.w3m.im.contact.organization;

import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.entity.DeptOfManagementEntity;
import com.huawei.it.w3m.im.contact.organization.db.DeptDBHelper;
import com.huawei.it.w3m.im.contact.organization.db.DeptOfManagementDBHelper;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理的部门数据
 */

public class DeptOfManagementRequest extends Request<List<DeptOfManagementEntity>> {

    public DeptOfManagementRequest(Object id) {
        super(0, null, id);
        setRequestUrl(getRequestUrl());
    }

    public String getRequestUrl() {
        return MPUtils.getProxy()
                + "/m/Service/MEAPRESTServlet?service=mcontactaes&" +
                "services/userbehavior/personalOrg/listUserDeptInfo";
    }

    @Override
    public List<DeptOfManagementEntity> parseRequestResult(MPHttpResult httpResult) throws MPBusinessException {
        // The result is null when the response or its body is missing or an exception occurs; it
        // is an empty list when the array parses but has no usable rows.
        List<DeptOfManagementEntity> list = null;
        if(httpResult == null){
            LogTools.d("organization", " DeptOfManagementRequest httpResult is null ");
        }else{
            String result = httpResult.getResult();
            if(TextUtils.isEmpty(result)){
                LogTools.d("organization", " DeptOfManagementRequest httpResult.getResult() is null ");
            }else{
                try{
                    JSONObject allJobj = new JSONObject(result);
                    String encryptResult = allJobj.optString("result");
                    String content = Utils.decrypt(encryptResult);
                    // The decrypted content must be a JSON array; a decryption or parse failure
                    // falls into the catch block.
                    JSONArray array = new JSONArray(content);
                    list = new ArrayList<DeptOfManagementEntity>();
                    List<String> deptCodes = new ArrayList<String>();
                    for(int i = 0; i < array.length(); i++){
                        JSONObject obj = array.getJSONObject(i);
                        if(obj != null){
                            DeptOfManagementEntity dept = new DeptOfManagementEntity();
                            dept.deptCode = obj.optString("deptCode");
                            // Rows without a deptCode are left out of both the stored list and the
                            // code comparison.
                            if(TextUtils.isEmpty(dept.deptCode)){
                                LogTools.d("organization" , " DeptOfManagementRequest deptCode is empty ... ");
                                continue;
                            }

                            dept.deptName = obj.optString("deptName");
                            dept.deptType = obj.optString("deptType");
                            dept.deptManager = obj.optString("deptManager");
                            // optInt yields 0 when deptLevel is missing or not numeric.
                            dept.level = obj.optInt("deptLevel");

                            list.add(dept);
                            deptCodes.add(dept.deptCode);
                        }
                    }

                    // Reconciliation runs under OrganizationInitializer.LOCK, so it is serialized
                    // with any other code synchronized on that object.
                    synchronized (OrganizationInitializer.LOCK){
                        // 处理这些被取出来的数据
                        handlerResult(list, deptCodes);
                    }
                }catch(Exception e){
                    LogTools.d("organization" , " DeptOfManagementRequest. an error occured when parse the result " + e.toString(), e);
                    list = null;
                }
            }
        }

        return list;
    }

    private void handlerResult(List<DeptOfManagementEntity> list , List<String> deptCodes){
        // An empty response clears both tables and sets the stored update time to null.
        if(list == null || list.isEmpty()){
            LogTools.d("organization" , " DeptOfManagementRequest result is null , delete all data - ooo ");
            DeptOfManagementDBHelper.getInstance().deleteAll();
            DeptDBHelper.getInstance().deleteAll();
            SharedPreferencesUtils.getInstance().setOrganizationLastUpdateTime(null);
            return;
        }

        List<String> deptOfManagements = DeptOfManagementDBHelper.getInstance().findAllDeptCodes();
        // A changed set of codes empties the department table and sets the update time to null.
        boolean equal = compareList(deptOfManagements, deptCodes);
        if(!equal){
            LogTools.d("organization" , " DeptOfManagementRequest dept of managements changed , delete all data and reload - ooo ");
            DeptDBHelper.getInstance().deleteAll();
            SharedPreferencesUtils.getInstance().setOrganizationLastUpdateTime(null);
        }

        // The managed table is replaced on every non-empty response, whether or not the codes
        // changed.
        DeptOfManagementDBHelper.getInstance().deleteAll();
        DeptOfManagementDBHelper.getInstance().saveAll(list);
    }

    /**
     * Order is ignored, so [A, B] and [B, A] are equal; an empty or null stored list, as on a
     * first run, counts as changed. Equal sizes are required, and then every old code must appear
     * in the new list.
     */
    private boolean compareList(List<String> oldData, List<String> newData){
        if(oldData == null || oldData.isEmpty()
                || newData == null || newData.isEmpty() || oldData.size() != newData.size()){
            return false;
        }

        for (String code : oldData){
            if (!newData.contains(code)) {
                return false;
            }
        }

        return true;
    }
}
