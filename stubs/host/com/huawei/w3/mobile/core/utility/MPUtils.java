/*
 * Stand-in for the host framework: the gateway base URL (setting gateway.url, no trailing slash)
 * and the logged-in user's English name and employee number.
 */
package com.huawei.w3.mobile.core.utility;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.it.w3m.im.W3mApp;
import com.huawei.it.w3m.im.contact.entity.ContactEntity;
import com.huawei.w3.mobile.core.system.HostSettings;

public class MPUtils {

    public static String getProxy() {
        String url = HostSettings.get("gateway.url").trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** The English name of the logged-in user as the module loaded it, else the account. */
    public static String getCurrentENName(Context context) {
        ContactEntity user = W3mApp.getInstance().getCurrentUser();
        if (user != null && Commons.getUserName().equalsIgnoreCase(user.contactsId)) {
            // the module keeps the name of the display language in name, the other one in otherName
            String enName = "zh".equalsIgnoreCase(Commons.getLanguage()) ? user.otherName : user.name;
            if (!TextUtils.isEmpty(enName)) {
                return enName;
            }
        }
        return Commons.getUserName();
    }

    /** The employee number: the account without its leading letter, as the module reads it too. */
    public static String getCurrentUserNum(Context context) {
        ContactEntity user = W3mApp.getInstance().getCurrentUser();
        if (user != null && Commons.getUserName().equalsIgnoreCase(user.contactsId)
                && !TextUtils.isEmpty(user.employeeId)) {
            return user.employeeId;
        }
        return Commons.getUserName().substring(1);
    }
}
