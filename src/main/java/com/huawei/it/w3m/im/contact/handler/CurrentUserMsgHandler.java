/*
 * Keeps the app-wide current user record in step with the logged-in account. getMsgFromNet
 * requests that account's details asynchronously. A non-empty reply is saved to the contact
 * database on a new thread, which then calls queryMsgFromDB on that same thread to reload the
 * record and give it to W3mApp as the current user. queryMsgFromDB can also be called on its own
 * to load whatever is stored; when nothing is found it falls back to a bare entity holding only
 * the account.
 */
package com.huawei.it.w3m.im.contact.handler;

import android.text.TextUtils;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.task.BatchUserInfoRequest;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.Commons;
import com.huawei.w3.osgi.framework.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CurrentUserMsgHandler {
    /**
     * Runs off the caller's thread and saves only the first entry of the list, so callers must
     * pass a non-empty list, as getMsgFromNet does.
     */
    private void parseAndSaveInDB(final List<ContactEntity> contactList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContactDBHelper contactHelper = ContactDBHelper.getInstance();
                ContactEntity contact = contactList.get(0);
                // The record is marked OTHER before saving, and queryMsgFromDB looks the account
                // up with that type.
                contact.contactsType = ContactType.OTHER;
                contactHelper.save(contact);
                queryMsgFromDB();
            }
        }).start();
    }

    public void queryMsgFromDB() {
        // The login name is lowercased with the root locale, so stored accounts must use the
        // same case to be found.
        String account = Commons.getUserName().toLowerCase(Locale.ROOT);
        ContactEntity contactInfo = ContactDBHelper.getInstance().findByTypeAndAccount(account, ContactType.OTHER);
        if (contactInfo == null) {
            contactInfo = new ContactEntity();
            contactInfo.contactsId = account;
        }
        updateMsg(contactInfo);
    }

    private void updateMsg(ContactEntity contact) {
        W3mApp.getInstance().setCurrentUser(contact);
    }

    /**
     * Returns true when the cached current user has no account, or an account that differs from
     * the login name ignoring case, or an empty name, employee ID or department; for example a
     * stored account "abc" against the login "ABC" counts as a match.
     */
    private boolean isNeedQueryFromDB() {
        ContactEntity currentUser = W3mApp.getInstance().getCurrentUser();
        String currentAcount = Commons.getUserName();
        String name = currentUser.name;
        String account = currentUser.contactsId;
        String depart = currentUser.department;
        String employeeId = currentUser.employeeId;
        return (TextUtils.isEmpty(account) || !account.equalsIgnoreCase(currentAcount)
                || TextUtils.isEmpty(name) || TextUtils.isEmpty(employeeId)
                || TextUtils.isEmpty(depart));
    }

    public void getMsgFromNet() {
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(Commons.getUserName());
        BatchUserInfoRequest request = new BatchUserInfoRequest(BatchUserInfoRequest.getRequestMsgParams(arrayList));
        MPHttpManager.asyncRequest(request, new Callback() {
            @Override
            public void onResponse(MPHttpResult result) {
                // Only a non-null, non-empty converted list goes on to be saved, so an empty reply
                // leaves the current user unchanged; a failed request is only logged.
                List<ContactEntity> contactList = Utils.convertObjectListByClass((List) result.getEntity(), ContactEntity.class);
                if (contactList != null && !contactList.isEmpty()) {
                    parseAndSaveInDB(contactList);
                }
            }

            @Override
            public void onFailure(Request<?> request, MPHttpException error) {
                LogUtils.e(CurrentUserMsgHandler.class.getSimpleName(), error.toString());
            }
        });
    }
}
