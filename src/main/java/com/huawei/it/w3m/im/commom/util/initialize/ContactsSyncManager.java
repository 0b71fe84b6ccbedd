/*
 * Refreshes the stored friends from the server. execute starts a raw thread that reads all
 * CONTACT-type accounts, sends them in one synchronous batch request, and saves the returned
 * profiles back as CONTACT rows. Any empty input, failed response or exception stops the sync and
 * leaves the stored rows unchanged.
 */
package com.huawei.it.w3m.im.commom.util.initialize;

import com.huawei.it.w3m.im.commom.task.BatchUserInfoRequest;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.List;

/**
 * 联系人同步<br>
 * After each XMPP login, fetches the current profiles of the stored friends (batch user info by
 * account) and writes them back as friends, so names, departments and photos stay current.
 */
public class ContactsSyncManager {
    private final String TAG = "ContactsSyncManager";

    public void execute() {
        LogTools.p(TAG, "[execute] 开始同步联系人 ");
        // A new thread is used because syncRequest blocks until the server answers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncContacts();
            }
        }).start();
    }

    private void syncContacts() {
        try {
            List<String> accounts = ContactDBHelper.getInstance().findAllAccountByType(ContactType.CONTACT);
            // With no stored friends no request is sent.
            if (accounts.isEmpty()) {
                return;
            }
            BatchUserInfoRequest request = new BatchUserInfoRequest(BatchUserInfoRequest.getRequestMsgParams(accounts));
            MPHttpResult result = MPHttpManager.syncRequest(request);
            // A null result, an error, or an empty entity ends the sync without writing.
            if (result == null || result.getError() != null || result.getEntity() == null) {
                return;
            }
            List<ContactEntity> contacts = Utils.convertObjectListByClass((List<?>) result.getEntity(),
                    ContactEntity.class);
            if (contacts == null || contacts.isEmpty()) {
                return;
            }
            for (ContactEntity contact : contacts) {
                // Each returned profile is set to CONTACT before saveAll, so the rows remain
                // friends.
                contact.contactsType = ContactType.CONTACT;
            }
            ContactDBHelper.getInstance().saveAll(contacts);
        } catch (Exception e) {
            // Every failure, including one in conversion or saving, is only logged, because the
            // thread has no caller to report it to.
            LogTools.e(TAG, e);
        }
    }
}
