/*
 * Turns a JSON array of locations into a tree. Each element becomes one node holding its codes,
 * names and time, and its childrenList value is parsed the same way by a recursive call, so the
 * nesting depth follows the input.
 */
package com.huawei.it.w3m.im.contact.entity;

import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.util.RLUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationEntity
{
    public String ccCode;
    
    public String fatherCode;
    
    public String nameEn;
    
    public String nameZh;
    
    public String time;
    
    public ArrayList<LocationEntity> childrenList;
    
    
    
    public static ArrayList<LocationEntity> parseJsonObject(String strObject)
    {
        // Null or empty text returns null, not an empty list. Leaf nodes whose children text is
        // empty therefore get a null childrenList.
        if (TextUtils.isEmpty(strObject)) {
            return null;
        }
        ArrayList<LocationEntity> w3sLocationList = new ArrayList<LocationEntity>();
        try
        {
            JSONArray jsonArray = new JSONArray(strObject);
            for(int i=0;i<jsonArray.length();i++){
                LocationEntity vo = new LocationEntity();
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                vo.ccCode = RLUtility.checkStr(jsonObject.optString("ccCode"));
                vo.fatherCode = RLUtility.checkStr(jsonObject.optString("fatherCode"));
                vo.nameEn = RLUtility.checkStr(jsonObject.optString("nameEn"));
                vo.nameZh = RLUtility.checkStr(jsonObject.optString("nameZh"));
                vo.time = RLUtility.checkStr(jsonObject.optString("time"));
                vo.childrenList = parseJsonObject(RLUtility.checkStr(jsonObject.optString("childrenList")));
                w3sLocationList.add(vo);
            }
        }
        catch (JSONException e)
        {
            // On a parse error, the nodes read so far are kept and returned.
            e.printStackTrace();
        }
        
        
        return w3sLocationList;
    }
}
