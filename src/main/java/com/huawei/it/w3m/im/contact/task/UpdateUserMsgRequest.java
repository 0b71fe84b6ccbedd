package com.huawei.it.w3m.im.contact.task;

import com.huawei.it.w3m.im.commom.task.BatchUserInfoRequest;
import com.huawei.it.w3m.im.commom.util.Utils;
import com.huawei.it.w3m.im.contact.db.ContactDBHelper;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.it.w3m.im.contact.entity.ContactType;
import com.huawei.w3.mobile.core.http.MPHttpManager;
import com.huawei.w3.mobile.core.http.response.MPHttpResult;
import com.huawei.w3.mobile.core.utility.LogTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Retrieve userinfo based on account and update to database
 */
public class UpdateUserMsgRequest {
    public UpdateUserMsgRequest() {
    }

    /**
     * A null account throws NullPointerException at toLowerCase. All returned users are saved;
     * only the first is returned.
     */
    public ContactEntity execute(String account) {
        List<String> accounts = new ArrayList<String>();
        accounts.add(account);

        String params;
        String newAccount = account.toLowerCase(Locale.getDefault());
        // Accounts starting with a letter, other than the kf and wx prefixes, are requested by account
        if (Utils.isStartWithChar(newAccount) && !newAccount.startsWith("kf") && !newAccount.startsWith("wx")) {
            params = BatchUserInfoRequest.getRequestMsgParams(accounts);
        } else { // Otherwise the account is requested as an employee id
            params = BatchUserInfoRequest.getRequestMsgParamsByEmployeeId(accounts);
        }

        List<ContactEntity> list = executeRequest(params);
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Retrieve data based on a list of accounts
     *
     * @param accounts
     */
    public List<ContactEntity> executeByAccounts(List<String> accounts) {
        String params = BatchUserInfoRequest.getRequestMsgParams(accounts);
        return executeRequest(params);
    }

    /**
     * Returns null when there is no result, an error, or no users; only a non-empty list is saved.
     */
    private List<ContactEntity> executeRequest(String params) {
        BatchUserInfoRequest request = new BatchUserInfoRequest(params);
        MPHttpResult rs = MPHttpManager.syncRequest(request);

        if (rs == null) {
            return null;
        }
        if (rs.getError() != null) {
            LogTools.e("UpdateUserMsgRequest", rs.getError());
            return null;
        } else {
            List<ContactEntity> results = Utils.convertObjectListByClass((List) rs.getEntity(), ContactEntity.class);
            if (results != null && !results.isEmpty()) {
                save2Db(results);
                return results;
            }
        }
        return null;
    }

    private void save2Db(List<ContactEntity> results) {
        // If the user already exists in the database, then the type would be reused to effectively avoid creating another contact.
        for (ContactEntity contactEntity : results) {
            // Looked up one by one; a user with an existing CONTACT row keeps that row's Id and
            // type, and all others become OTHER.
            ContactEntity entity = ContactDBHelper.getInstance().findByTypeAndAccount(contactEntity.contactsId, ContactType.CONTACT);
            if (entity != null) {
                contactEntity.Id = entity.Id;
                contactEntity.contactsType = entity.contactsType;
                continue;
            }
            contactEntity.contactsType = ContactType.OTHER;
        }

        // The whole list is written in one saveAll after every type is set.
        ContactDBHelper.getInstance().saveAll(results);
    }
}
