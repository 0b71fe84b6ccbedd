/*
 * Fetches the contact details for one batch id and turns the reply into a list of ContactEntity.
 * parseJsonObjectRequestResult returns null when there is no reply or when the reply mentions
 * "threadRunning". Otherwise parseData reads the "list" array through
 * ContactUtils.parseJsonObject, and removeFriend then drops entries with a repeated contactsId
 * from that same list, so the first entry for each id is kept in server order.
 */
package com.huawei.it.w3m.im.contact.task;

import android.content.Context;

import com.huawei.it.w3m.im.commom.util.RLUtility;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.contact.util.ContactUtils;
import com.huawei.w3.mobile.core.http.tool.JsonObjectRequest;
import com.huawei.w3.mobile.core.utility.MPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestContactsListTask extends JsonObjectRequest<List<ContactEntity>>
{
    /**
     * Kept as text so the body carries it as a JSON string; for example, 42 is sent as "42".
     */
    private String batchId;
    
    /**
     * @param mContext
     * @param batchId
     */
    public RequestContactsListTask(Context mContext, int batchId)
    {
        super(0, null, null);
        this.batchId = String.valueOf(batchId);
        
        String requestUrl = MPUtils.getProxy()
                + "/m/Service/MEAPRESTServlet?service=mcontact&"
                + "services/userbehavior/employeeInfoService/findBatchHWUserInfoList";
        setRequestUrl(requestUrl);
        
        setParams(getRequestParams(mContext));
        
        setRequestContentTypeJson();
    }
    
    private String getRequestParams(Context context)
    {
        
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("language", RLUtility.getRequestLang(context));
            jsonObject.put("batchId", batchId);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jsonObject.toString().trim();
    }
    
    /** {@inheritDoc} */
    @Override
    public List<ContactEntity> parseJsonObjectRequestResult(JSONObject commonResultJson) throws JSONException
    {
      List<ContactEntity> contacts = null;
        // This is a substring test on the whole serialized reply, so "threadRunning" anywhere, as
        // a key or inside any value, gives null; a reply that simply has no contacts gives an
        // empty list instead.
        if (commonResultJson == null || commonResultJson.toString().contains("threadRunning"))
        {
            return contacts;
        }
        else
        {
            contacts = parseData(commonResultJson);
        }
        
        // parseData never returns null, so this size check is the only guard before deduplication.
        if(contacts.size() != 0)
        {
            removeFriend(contacts);
        }
        
        return contacts;
    }
    
    /**
     * A missing "list" key or an empty array gives an empty list; a "list" that is not an array is
     * printed and also gives an empty list.
     */
    private List<ContactEntity> parseData(JSONObject jsonObject)
    {
        List<ContactEntity> result = new ArrayList<ContactEntity>();
        ContactEntity contactVO;
        
        // 联系人接口数据
        JSONArray jsonArray = null;
        if (jsonObject.has("list"))
        {
            try
            {
                jsonArray = jsonObject.getJSONArray("list");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
                
                return result;
            }
            
            int size = jsonArray.length();
            
            if (size != 0)
            {
                for (int i = 0; i < size; i++)
                {
                    JSONObject objectContact = null;
                    
                    try
                    {
                        // If an element is not an object, objectContact stays null and is still
                        // handed to ContactUtils.parseJsonObject; only non-null results are kept.
                        objectContact = jsonArray.getJSONObject(i);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    
                    contactVO = ContactUtils.parseJsonObject(objectContact);
                    if (contactVO != null)
                    {
                        result.add(contactVO);
                    }
                }
            }
        }
        
        return result;
    }
    
    private void removeFriend(List<ContactEntity> newContacts)
    {
    	// Deduplicates in place through the iterator, so the caller's list is the one that
    	// shrinks. Example: ids [a, b, a] become [a, b].
    	Map<String, Object> noRepeatContacts = new HashMap<String, Object>();
        ContactEntity mContactEntity;
        String account;
        
        // 去除重复的联系人
        for (Iterator<ContactEntity> iterator = newContacts.iterator(); iterator.hasNext();)
        {
            mContactEntity = (ContactEntity) iterator.next();
            
            account = mContactEntity.contactsId;
            // HashMap accepts a null key, so repeated null contactsId values are collapsed the
            // same way.
            if (noRepeatContacts.get(account) != null)
            {
                iterator.remove();
            }
            else
            {
                noRepeatContacts.put(account, mContactEntity);
            }
        }
        
        int keysize = noRepeatContacts.size();
        String[] args = noRepeatContacts.keySet().toArray(new String[keysize + 1]);
        args[keysize] = ContactType.CONTACT;
        StringBuilder selection = new StringBuilder("contacts_id");
        selection.append(" in(");
        for (int j = 0; j < keysize; j++)
        {
            selection.append("?,");
        }
        selection.deleteCharAt(selection.length() - 1);
        selection.append(") and ").append("contacts_type").append(" =?");
    }
}
