/*
 * Downloads the department records changed since a given date, decrypts the response and writes
 * the records into the department database in batches of 50 instead of returning them. The
 * constructor sends the date as the only parameter, and an empty date marks a first load. That
 * first-load flag makes parsing drop rows whose state is "0" and makes saving use rawSaveAll
 * instead of saveAll. Once the rows are written, the server's lastUpdateDate goes into shared
 * preferences. The parse method returns null whenever it returns normally, so callers read the
 * result from the database.
 */
package com.huawei.it.w3m.im.contact.organization;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.entity.DeptEntity;
import com.huawei.it.w3m.im.contact.organization.db.DeptDBHelper;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 部门数据的请求
 */

public class DeptDetailRequest extends JsonObjectRequest<List<DeptEntity>>{

    /**
     * True when the request was built with a null or empty date; parsing and saving both branch on
     * it.
     */
    private final boolean first;

    /**
     * The URL is passed to super as null and set afterwards from getRequestUrl.
     */
    public DeptDetailRequest(String lastDate) {
        super(0, null, buildParam(lastDate));
        this.first = TextUtils.isEmpty(lastDate);
        setRequestUrl(getRequestUrl());
    }

    public String getRequestUrl() {
        return MPUtils.getProxy()
                + "/m/Service/MEAPRESTServlet?service=mcontactaes&" +
                "services/userbehavior/personalOrg/listDeptInfo";
    }

    @Override
    public List<DeptEntity> parseJsonObjectRequestResult(JSONObject jsonObject) throws JSONException {
        // 分批取出，每次处理50条数据
        LogTools.d("organization" , " DeptDetailRequest get request data , start parse data ");
        // A null response saves nothing and leaves the stored update time unchanged.
        if (jsonObject != null) {
            String encryptResult = jsonObject.optString("result");
            String content = Utils.decrypt(encryptResult);
            com.alibaba.fastjson.JSONObject jObj = com.alibaba.fastjson.JSONObject.parseObject(content);
            // The date is read before the rows but stored only after every batch has been saved.
            String updateTime = jObj.getString("lastUpdateDate");

            JSONArray jsonArray = jObj.getJSONArray("list");
            if (jsonArray != null && jsonArray.size() > 0) {
                int length = jsonArray.size();
                List<DeptEntity> list = new ArrayList<DeptEntity>();
                LogTools.d("organization" , " DeptDetailRequest delete old data , parse new data length : " + length);
                for(int i = 0; i < length; i++){
                    com.alibaba.fastjson.JSONObject obj = jsonArray.getJSONObject(i);
                    if(obj != null){
                        String deptCode = obj.getString("deptCode");
                        if(!TextUtils.isEmpty(deptCode)) {
                            String state = obj.getString("state");
                            // Only a first load skips rows with state "0"; later loads keep them
                            // and store the state on the entity.
                            if (first && "0".equals(state)) {
                                continue;
                            }

                            DeptEntity dept = new DeptEntity();
                            dept.deptCode = deptCode;
                            dept.deptName = obj.getString("deptName");
                            dept.managerAccount = obj.getString("managerAccount");
                            dept.managerName = obj.getString("managerName");
                            dept.higherDeptCode = obj.getString("higherDeptCode");
                            // castToInt turns a missing value or the text "null" into 0; text that
                            // is not a number makes Integer.parseInt throw NumberFormatException
                            // out of this method.
                            dept.level = castToInt(obj.getString("deptLevel"));
                            dept.workmatesCount = castToInt(obj.getString("workmatesCount"));
                            dept.childDeptCount = castToInt(obj.getString("childDeptCount"));
                            dept.state = state;

                            list.add(dept);

                            // Flushing at 50 bounds the list size; for example, 120 rows are saved
                            // as 50, then 50, and the last 20 are saved after the loop.
                            if (list.size() >= 50) {
                                save2Db(list);
                                list.clear();
                            }
                        }
                    }
                }
                // Writes the remainder, which can be empty: with exactly 100 rows, this call gets
                // a list of size 0.
                save2Db(list);
            }
            // The server's lastUpdateDate is stored only after every row of this response is
            // written, so a failed response is downloaded again from the old date.
            if (!TextUtils.isEmpty(updateTime)) {
                saveUpdateTime(updateTime);
            }
        }

        // 数据已分批写入数据库，返回null
        return null;
    }

    /**
     * Maps null, "" and "null" to 0 and parses any other string, so "3" gives 3; Integer values
     * pass through and other Numbers are truncated by intValue.
     */
    private Integer castToInt(Object value){
        Integer integer;
        int defaultValue = 0;
        if(value == null){
            integer = defaultValue;
        }else if(value instanceof String){
            String strVal = (String) value;
            if(strVal.length() == 0 || "null".equals(strVal)){
                integer = defaultValue;
            }else{
                integer = Integer.parseInt(strVal);
            }
        }else if(value instanceof Integer){
            integer = (Integer) value;
        }else if(value instanceof Number){
            integer = ((Number) value).intValue();
        }else{
            integer = defaultValue;
        }
        return integer;
    }

    /**
     * Chooses the DeptDBHelper call by the first-load flag, so a single request uses one save
     * method for all of its batches.
     */
    private void save2Db(List<DeptEntity> list){
        if(first){
            DeptDBHelper.getInstance().rawSaveAll(list);
        }else{
            DeptDBHelper.getInstance().saveAll(list);
        }

        LogTools.d("organization" , " DeptDetailRequest save part data . size = " + list.size());
    }

    private void saveUpdateTime(String time){
        LogTools.d("organization" , " DeptDetailRequest saveUpdateTime = " + time);
        SharedPreferencesUtils.getInstance().setOrganizationLastUpdateTime(time);
    }

    /**
     * Builds the only request parameter; its value is null or empty on a first load.
     */
    private static Map<String, String> buildParam(String lastUpdate) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("lastUpdateDate", lastUpdate);

        LogTools.d("organization" , " DeptDetailRequest buildParam = " + lastUpdate);
        return params;
    }
}
