/*
 * Downloads the user's contact list from the findContactList service and replaces all locally
 * cached contacts of type ContactType.OUTLOOK with it. Each array element is parsed through
 * ContactUtils.parseJSONObjectOld, tagged ContactType.OUTLOOK and collected in reverse order. Only
 * after the whole array has been parsed are the old rows of that type deleted, the new list saved
 * and the new-friends update time stamped.
 */
package com.huawei.it.w3m.im.contact.task;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.util.SharedPreferencesUtils;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.contact.util.ContactUtils;
import com.huawei.w3.mobile.core.exception.MPBusinessException;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestOutLooktRequest extends Request<List<ContactEntity>>
{
    public RequestOutLooktRequest()
    {
        super(0, null, null);
        
        String serviceAdd = 
                MPUtils.getProxy() 
                + "/m/Service/MEAPRESTServlet?service=mcontact&"
                + "services/userbehavior/outLookContactService/findContactList";
        setRequestUrl(serviceAdd);
        
        setParams(getRequestParam());
        
        setRequestContentTypeJson();
    }

    /**
     * The body holds the account name and language; setParams receives the JSONObject itself here,
     * while the other requests in this package pass strings.
     */
    private JSONObject getRequestParam()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("w3account", Commons.getUserName());
            jsonObject.put("language", Commons.getLanguage());
        }
        catch (JSONException e)
        {
            LogTools.e("RequestOutLooktTask", e);
        }
        
        return jsonObject;
    }
    
    /** {@inheritDoc} */
    @Override
    public List<ContactEntity> parseRequestResult(MPHttpResult httpResult) throws MPBusinessException
    {
        // Any exception is logged and the list built so far is returned without touching the
        // database; examples are a null httpResult, a body that is not a JSON array, or an element
        // that is not an object.
        List<ContactEntity> resultList = new ArrayList<ContactEntity>();
        try
        {
            JSONArray jsonArray = new JSONArray(httpResult.getResult());
            int length = jsonArray.length();
            // An empty array returns an empty list and leaves the cached rows and timestamp
            // unchanged.
            if (length != 0)
            {
                for (int i = 0; i < length; i++)
                {
                    // 逆序存储
                    JSONObject jsonObject = (JSONObject) jsonArray.get(length - i - 1);
                    // 解析完成
                    ContactEntity contact = ContactUtils.parseJSONObjectOld(jsonObject, W3mApp.getInstance(), ContactEntity.class);
                    contact.contactsType = ContactType.OUTLOOK;
                    resultList.add(contact);
                }
                
                // 清空Oultook缓存数据
                ContactDBHelper.getInstance().deleteAllByType(ContactType.OUTLOOK);
                //存放在数据库
                //保存新加的联系人
                ContactDBHelper.getInstance().saveAll(resultList);
                
                SharedPreferencesUtils spUtils = SharedPreferencesUtils.getInstance();
                spUtils.setNewFriendsUpdateTime(System.currentTimeMillis());
            }
        }
        catch (Exception e)
        {
            LogTools.e("RequestOutLooktTask", e);
        }

        return resultList;
    }
    

}
