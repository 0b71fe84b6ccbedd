/*
 * Exposes contact and subscription operations as a bundle service that other modules call by
 * method name with JSON strings or arrays, and it works through the local contact and subscription
 * databases. Phone lookup checks the local contact table first and passes to the contacts bundle's
 * network search only when nothing matches locally. The save methods parse JSON into
 * ContactEntity, mark each one as ContactType.OTHER and write it through ContactDBHelper.
 * getContactFromNet blocks on an HTTP batch user-info request and caches the first returned
 * contact. imqr turns a scanned service code into an activity launch.
 */
package com.huawei.it.w3m.im.commom.util;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.commom.task.BatchUserInfoRequest;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.it.w3m.im.subscription.db.PubsubDBHelper;
import com.huawei.it.w3m.im.subscription.entity.PubsubEntity;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.it.w3m.im.subscription.ui.W3PubSubDetailsActivity;
import com.huawei.w3.mobile.core.core.parser.json.JsonUtils;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.osgi.framework.BundleAccess;
import com.huawei.w3.osgi.framework.IBundleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMBundleService implements IBundleService
{

    /**
     * Log tag taken from the class name.
     */
    private static String TAG = IMBundleService.class.getSimpleName();

    /**
     * Status strings written into the "code" field of each JSON object that
     * findContactViaYellowPages returns.
     */
    public static final String CODE_SUCCESS = "100";

    public static final String CODE_DUPLICATE = "101";

    public static final String CODE_TIMEOUT = "102";

    public static final String CODE_BENISINESS_ERROR = "103";

    public static final String CODE_LOGIN_ERROR = "104";

    public static final String CODE_PARAMETER_ERROR = "105";

    /**
     * 查询联系人电话
     * 
     * @param key
     *            查询的号码
     * @param time
     *            网络查询的超时时间
     * @return 联系人json数组：号码为空时元素code为105；本地查到多个时元素code为101；
     *         本地查到一个时返回该联系人，code为100；本地未查到时从网络查询
     */
    public JSONArray findContactViaYellowPages(String key, String time)
    {
        // The same array is passed along and filled in place, so the caller receives whatever was
        // added before any JSONException.
        JSONArray resultOK = new JSONArray();
        try
        {
            // An empty key skips the database and returns a single element carrying only code 105.
            if (TextUtils.isEmpty(key))
            {
                resultOK = addToResult(null, null, null, CODE_PARAMETER_ERROR, resultOK);
            }
            else
            {
                // A stored number matches if it ends with the key or contains the key followed
                // directly by "/", so numbers inside a slash-joined list also match. For example,
                // key 1234 matches 5551234 and 5551234/888 but not 12345.
                String sql = "select distinct contacts_id " + ",name " + ", department from " + "t_contacts" + " where "
                        + "language_type" + " = ? and ( " + "mobile_phones" + " like ? or " + "tele_phones" + " like ? or "
                        + "mobile_phones" + " like ? or " + "tele_phones" + " like ? )";

                // The first argument limits rows to the current language, so contacts saved under
                // another language are not found.
                Cursor cursor = ContactDBHelper.getInstance().rawQuery(sql, Commons.getLanguage(), "%" + key, "%" + key, "%" + key + "/%", "%" + key + "/%");
                try
                {

                if (cursor != null && cursor.getCount() > 0)
                {
                    // Two or more distinct matches give one element with code 101 and no contact
                    // fields, so the caller cannot tell which contact owns the number.
                    if (cursor.getCount() > 1)
                    {
                        resultOK = addToResult(null, null, null, CODE_DUPLICATE, resultOK);
                    }
                    else
                    {
                        // This branch is reached only with exactly one row, so the loop adds a
                        // single contact object with code 100.
                        while (cursor.moveToNext())
                        {
                            JSONObject jsonTemp = new JSONObject();
                            jsonTemp.put("account", cursor.getString(cursor.getColumnIndex("contacts_id")));
                            jsonTemp.put("name", cursor.getString(cursor.getColumnIndex("name")));
                            jsonTemp.put("department", cursor.getString(cursor.getColumnIndex("department")));
                            jsonTemp.put("code", CODE_SUCCESS);
                            resultOK.put(jsonTemp);
                        }
                    }
                }
                else
                {
                    // With no local match, the contacts bundle is called synchronously with the
                    // key, the still-empty array and the timeout, and its return value becomes the
                    // result.
                    resultOK = (JSONArray) BundleAccess.getInstance().callServiceSync(
                            "com.huawei.it.w3m.contacts", "getContactsFromNet", new Object[] { key, resultOK, time });
                }
                }
                finally
                {
                    // The cursor is closed in finally so it is released even when building the
                    // JSON throws.
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
        }
        catch (JSONException e)
        {
            LogTools.w(TAG, "findContactViaYellowPages error : " + e.toString());
        }
        return resultOK;

    }

    /**
     * Appends one object to resultOK and returns that same array; empty account, name or
     * department values are left out, while code is always written.
     */
    private JSONArray addToResult(String account, String name, String department, String code, JSONArray resultOK)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            if (!TextUtils.isEmpty(account))
            {
                jsonObject.put("account", account);
            }
            if (!TextUtils.isEmpty(name))
            {
                jsonObject.put("name", name);
            }
            if (!TextUtils.isEmpty(department))
            {
                jsonObject.put("department", department);
            }
            jsonObject.put("code", code);
            resultOK.put(jsonObject);
        }
        catch (JSONException e)
        {
            LogTools.i(TAG, e.toString());
        }
        return resultOK;
    }

    /**
     * 保存联系人
     * 
     * @param contactJson
     *            json字符串的联系人信息
     * @return 是否保存成功
     */
    public boolean saveContact(String contactJson)
    {
        if (TextUtils.isEmpty(contactJson))
        {
            LogTools.d("tag", "save , json is empty");
            return false;
        }
        // Input that fails to parse, or that has no contactsId, is refused, because contactsId is
        // the key the stored record needs.
        ContactEntity entity = (ContactEntity) JsonUtils.parseJson2Object(contactJson, ContactEntity.class);

        if (entity == null || TextUtils.isEmpty(entity.contactsId))
        {
            LogTools.d(TAG, "save , contactEntity is null or contactsId is null when parse json to object : " + contactJson);
            return false;
        }

        // Every contact saved through this service is tagged OTHER and stamped with the current
        // language, which findContactViaYellowPages later filters on.
        entity.contactsType = ContactType.OTHER;
        entity.languageType = Commons.getLanguage();
        LogTools.d(TAG, "save , start save : " + entity.contactsId);
        return ContactDBHelper.getInstance().save(entity);
    }

    /**
     * 将联系人集合保存到DB中
     * 
     * @param list
     *            json字符串的联系人信息集合
     * @return 是否保存成功
     */
    public boolean saveAllContacts(List<String> list)
    {
        if (list == null || list.isEmpty())
        {
            LogTools.d(TAG, "saveAll , list is null or empty ");
            return false;
        }
        List<ContactEntity> mList = new ArrayList<ContactEntity>();
        // Invalid entries are skipped rather than aborting the batch; for example ["", valid]
        // saves only the valid one.
        for (String json : list)
        {
            if (TextUtils.isEmpty(json))
            {
                LogTools.d(TAG, "saveAll , json is null or empty when iterator list ");
                continue;
            }
            ContactEntity entity = (ContactEntity) JsonUtils.parseJson2Object(json, ContactEntity.class);
            if (entity == null || TextUtils.isEmpty(entity.contactsId))
            {
                LogTools.d(TAG, "saveAll , entity is null or contactsId is null when parse json to object ");
                continue;
            }
            entity.contactsType = ContactType.OTHER;
            entity.languageType = Commons.getLanguage();
            mList.add(entity);
        }
        // Returns false when no entry survived parsing, without touching the database.
        if (!mList.isEmpty())
        {
            return ContactDBHelper.getInstance().saveAll(mList);
        }
        return false;
    }

    /**
     * 通过account，查询联系人json数据
     * 
     * @param account
     *            账号
     * @return 联系人json数据，不存在时为null
     */
    public String findContactByAccount(String account)
    {
        if (TextUtils.isEmpty(account))
        {
            LogTools.d(TAG, "queryByAccount , account is empty");
            return null;
        }
        // Accounts are lowercased before lookup, so callers may pass any case.
        ContactEntity entity = ContactDBHelper.getInstance().findByAccount(account.toLowerCase());
        if (entity == null)
        {
            LogTools.d(TAG, "queryByAccount , this account isn't exist : " + account);
            return null;
        }
        return JsonUtils.parseObject2Json(entity);
    }

    /**
     * 通过employeeId，查询联系人json数据
     * 
     * @param employeeId
     *            工号
     * @return 联系人json数据，不存在时为null
     */
    public String findContactByEmployeeId(String employeeId)
    {
        if (TextUtils.isEmpty(employeeId))
        {
            LogTools.d(TAG, "queryByEmployeeId , employeeId is empty");
            return null;
        }
        // Employee IDs are uppercased, the opposite of accounts, so each lookup uses the case form
        // its column is queried with.
        ContactEntity entity = ContactDBHelper.getInstance().findByEmployeeId(employeeId.toUpperCase());
        if (entity == null)
        {
            LogTools.d(TAG, "queryByEmployeeId , this employeeId isn't exist : " + employeeId);
            return null;
        }
        return JsonUtils.parseObject2Json(entity);
    }

    /**
     * 从网络端获取联系人信息并保存到DB中。
     * 该方法会同步阻塞线程直到返回结果。
     * 
     * @param account
     *            账号或工号
     * @return 联系人json数据。如果为null，查询失败。
     */
    public String getContactFromNet(String account)
    {
        if (TextUtils.isEmpty(account))
        {
            LogTools.d(TAG, "getContactFromNet , account is empty");
            return null;
        }
        // The lowercased form drives the routing test below, and the list receives one identifier
        // in whichever case the chosen request type uses.
        String lowerAccount = account.toLowerCase(Locale.getDefault());
        List<String> list = new ArrayList<String>();

        String requestParams;
        // 首字母 不是英文字母 或者 是kf和wx开头的都按照 employeeId 来查询
        if (!Utils.isStartWithChar(lowerAccount) || lowerAccount.startsWith("kf") || lowerAccount.startsWith("wx"))
        {
            // For example "kf001" is sent as employee ID "KF001", and "00123456" goes the same way
            // because it does not pass the Utils.isStartWithChar test; "abc" is sent as an account
            // in lower case.
            list.add(lowerAccount.toUpperCase());
            requestParams = BatchUserInfoRequest.getRequestMsgParamsByEmployeeId(list);
        }
        else
        {
            list.add(lowerAccount);
            requestParams = BatchUserInfoRequest.getRequestMsgParams(list);
        }

        BatchUserInfoRequest request = new BatchUserInfoRequest(requestParams);

        // Blocks the calling thread until the response arrives, so this method should not be
        // called on the UI thread.
        MPHttpResult result = MPHttpManager.syncRequest(request);

        if (result == null)
        {
            LogTools.d(TAG, "getContactFromNet , httpResult is empty");
            return null;
        }
        if (result.getError() != null)
        {
            LogTools.e(TAG, "getContactFromNet , a http error occured ", result.getError());
            return null;
        }
        // The response entity is converted element by element to ContactEntity before it is used.
        List<ContactEntity> respList = (List<ContactEntity>) result.getEntity();
        List<ContactEntity> respContactList = Utils.convertObjectListByClass(respList, ContactEntity.class);

        if (respContactList == null || respContactList.isEmpty())
        {
            LogTools.d(TAG, "getContactFromNet , the response is null ");
            return null;
        }
        // Only the first returned contact is used, even though the request is built as a batch.
        ContactEntity entity = respContactList.get(0);
        if (entity == null || TextUtils.isEmpty(entity.contactsId))
        {
            LogTools.d(TAG, "getContactFromNet , load failed , entity is empty ");
            return null;
        }
        entity.contactsType = ContactType.OTHER;
        // The fetched contact is cached locally as type OTHER, so later findContactByAccount calls
        // can find it; the save result is not checked before the JSON is returned.
        ContactDBHelper.getInstance().save(entity);
        return JsonUtils.parseObject2Json(entity);
    }

    /**
     * 为服务号扫一扫提供回调方法
     * 
     * @param data
     *            扫码参数，含serviceNodeId
     */
    public void imqr(HashMap<String, String> data)
    {
        if (data == null)
        {
            LogTools.p(TAG, "imqr , params is null .. ");
            return;
        }
        String serviceId = data.get("serviceNodeId");
        LogTools.d(TAG, "imqr , serviceNodeId = " + serviceId);

        // Only non-empty service node IDs beginning with "HX" are handled; any other scan result
        // is ignored without feedback.
        if (!TextUtils.isEmpty(serviceId) && serviceId.startsWith("HX"))
        {

            PubsubEntity result = PubsubDBHelper.getInstance().findById(serviceId);
            Intent intent;
            if (result != null && result.isSubscribed)
            {
                LogTools.d(TAG, "imqr , subscribed and go to PublicNoChatListActivity ");
                // For a subscribed service, the existing PUBSUB conversation ID is looked up and
                // passed on, so the chat list opens straight into that conversation.
                String cgId = ConversationDbHelper.getInstance().getChatId(serviceId, ChatEntity.ChatType.PUBSUB);
                // 直接跳入会话窗口。
                intent = new Intent(W3mApp.getInstance(), PublicNoChatListActivity.class);
                intent.putExtra("chatId", cgId);
                intent.putExtra("into_pub_chat_param_tag", "message_scan_pubsub");
            }
            else
            {
                // 跳到服务号详情界面进行订阅
                intent = new Intent(W3mApp.getInstance(), W3PubSubDetailsActivity.class);
                // For an unknown or unsubscribed service, the details screen receives the node ID
                // so the user can subscribe.
                intent.putExtra("PUBSUB_NODE_ID", serviceId);
            }
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            W3mApp.getInstance().startActivity(intent);
        }
    }
}
