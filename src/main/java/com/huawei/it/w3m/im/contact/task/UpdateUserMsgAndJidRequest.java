package com.huawei.it.w3m.im.contact.task;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.it.w3m.im.commom.task.BatchUserInfoRequest;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;
import com.huawei.w3.osgi.framework.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Obtain user data by using user's employeeNumber and update the user data to the databases of contacts.
 */
public class UpdateUserMsgAndJidRequest {
    private String TAG = "UpdateUserMsgAndJidRequest";
    /**
     * Shared by execute, requestJid and saveInDB; concurrent calls on one instance overwrite each
     * other's contact.
     */
    private ContactEntity contactVO;

    /**
     * The context is not kept.
     */
    public UpdateUserMsgAndJidRequest(Context mContext) {
    }

    /**
     * Retrieves the user data for the account and updates the user in the databases of contacts.
     *
     * @param account
     */
    public ContactEntity execute(String account) {
        // Retrieving the details of a single userinfo.
        List<String> accounts = new ArrayList<String>();
        accounts.add(account);

        String params;
        // A null account throws NullPointerException here. For example, "KF01" lowercases to
        // "kf01" and takes the employee-id branch.
        String newAccount = account.toLowerCase(Locale.getDefault());
        // Accounts starting with a letter, other than the kf and wx prefixes, are requested by account.
        if (Utils.isStartWithChar(newAccount) && !newAccount.startsWith("kf") && !newAccount.startsWith("wx")) {
            params = BatchUserInfoRequest.getRequestMsgParams(accounts);
        } else { // Otherwise the account is requested as an employee id.
            params = BatchUserInfoRequest.getRequestMsgParamsByEmployeeId(accounts);
        }
        BatchUserInfoRequest request = new BatchUserInfoRequest(params);
        MPHttpResult rs = MPHttpManager.syncRequest(request);

        if (rs == null) {
            return null;
        }
        if (rs.getError() != null) {
            LogTools.e(TAG, rs.getError());
            return null;
        } else {
            List<ContactEntity> results = Utils.convertObjectListByClass((List)rs.getEntity(), ContactEntity.class);
            if (results != null && !results.isEmpty()) {
                // Only the first returned user is used.
                contactVO = results.get(0);

                if (!TextUtils.isEmpty(contactVO.contactsId)) {
                    // When contactsId is present, the result comes from the jid request; if that
                    // request fails, null is returned and nothing is saved.
                    return requestJid();
                } else {
                    // Otherwise the lowercased input account becomes the contact's id.
                    contactVO.contactsId = newAccount;
                    // If the user already exists in the database, then the type would be reused to effectively avoid creating another contact.
                    ContactEntity entity = ContactDBHelper.getInstance().findByTypeAndAccount(contactVO.contactsId, ContactType.CONTACT);
                    if (entity != null) {
                        contactVO.Id = entity.Id;
                        contactVO.contactsType = entity.contactsType;
                    } else {
                        // Contacts not already stored as CONTACT are saved as OTHER.
                        contactVO.contactsType = ContactType.OTHER;
                    }
                    // Saving data to database
                    ContactDBHelper.getInstance().save(contactVO);
                    return contactVO;
                }
            }
        }
        return null;
    }

    /**
     * Using employeeNumber to retrieve user's jid.
     */
    private ContactEntity requestJid() {

        // Request the jid of the user via the account value.
        String url = RequestUserJidRequest.getIsIMUrl(contactVO.contactsId);
        RequestUserJidRequest request = new RequestUserJidRequest(url);
        MPHttpResult rs = MPHttpManager.syncRequest(request);

        if (rs != null) {
            if (rs.getError() != null) {
                // The error is logged and null is returned; the contact is not saved.
                LogUtils.e(TAG, rs.getError().toString());
            } else {
                String result = rs.getResult();
                if (!TextUtils.isEmpty(result)) {
                    return saveInDB(result);
                }
            }
        }
        return null;
    }

    /**
     * Storing the result to the databases of contacts.
     *
     * @param result
     * @return
     */
    private ContactEntity saveInDB(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);

            String lastDate = jsonObject.optString("lastLoginDate");

            // The user counts as a chat user when a last login date is returned.
            boolean isOpen = !TextUtils.isEmpty(lastDate);
            // If the JSON is invalid, isMchatUser keeps its earlier value, but the contact is
            // still saved below.
            contactVO.isMchatUser = isOpen;
        } catch (JSONException e) {
            LogTools.e("UpdateUserJidManager", e);
        }

        ContactDBHelper w3sOtherManager = ContactDBHelper.getInstance();
        ContactEntity entity = ContactDBHelper.getInstance().findByTypeAndAccount(contactVO.contactsId,
                ContactType.CONTACT);
        if (entity != null) {
            contactVO.Id = entity.Id;
            contactVO.contactsType = entity.contactsType;
        } else {
            contactVO.contactsType = ContactType.OTHER;
        }
        w3sOtherManager.save(contactVO);
        return contactVO;
    }
}
