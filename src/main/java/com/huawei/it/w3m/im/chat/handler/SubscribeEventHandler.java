/*
 * Records an account as a friend in the local contact store. If the contacts database does not
 * already list the account as a CONTACT friend, a one-element batch user-info request is sent
 * asynchronously, and the first returned entity is saved with type CONTACT. Failures are only
 * logged and never retried.
 */
package com.huawei.it.w3m.im.chat.handler;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.commom.task.BatchUserInfoRequest;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.w3.mobile.core.http.Callback;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.Request;
import com.huawei.w3.mobile.core.http.exception.MPHttpException;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;
import java.util.List;

public class SubscribeEventHandler {

    private W3mApp mContext;

    public SubscribeEventHandler(W3mApp context) {
        this.mContext = context;
    }

    public void execute(String account) {
        // 不是好友，才加为好友
        if (!ContactDBHelper.getInstance().isFriend(ContactType.CONTACT, account)) {
            // The request only takes a list, so the single account is wrapped in a one-element
            // batch.
            ArrayList<String> arrayList = new ArrayList<String>();
            arrayList.add(account);
            BatchUserInfoRequest request = new BatchUserInfoRequest(
                    BatchUserInfoRequest.getRequestMsgParams(arrayList));
            MPHttpManager.asyncRequest(request, new Callback() {

                public void onResponse(MPHttpResult result) {
                    // The result entity is cast to a contact list without a check; a null or empty
                    // list saves nothing.
                    final List<ContactEntity> contactList = (List<ContactEntity>) result.getEntity();
                    if (null != contactList && !contactList.isEmpty()) {
                        // Only one account was requested, so only the first entry is used.
                        final ContactEntity contactVO = contactList.get(0);
                        // Sets the same type that execute passes to isFriend before saving.
                        contactVO.contactsType = ContactType.CONTACT;
                        ContactDBHelper.getInstance().save(contactVO);
                    }
                }

                public void onFailure(Request<?> request, MPHttpException error) {
                    // The account stays unsaved until another call to execute.
                    LogTools.w("SubscribeEventHandler", "处理被加为好友的事件失败", error);
                }
            });
        }
    }
}
