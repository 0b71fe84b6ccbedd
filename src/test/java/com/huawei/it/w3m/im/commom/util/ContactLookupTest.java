/*
 * Looks up the owner of a phone number through the synchronous service call the host makes into
 * the IM bundle. It first fetches one contact from the network into the store and checks that a
 * number finds that one account with the success code. It then saves two contacts whose numbers
 * share a digit tail, and a lookup by that tail gives code 101. An empty number gives code 105. A
 * number in neither the store nor the uninstalled contacts bundle gives null.
 */
package com.huawei.it.w3m.im.commom.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Services;
import com.huawei.w3.osgi.framework.BundleAccess;

/**
 * The host asks the IM bundle who owns a phone number: from the stored contacts (one, several,
 * none given), else from the contacts bundle, which is not installed here.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactLookupTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void phoneNumberOwner() throws Exception {
        // Fetches the contact into the local store first, so the lookup below can find it there.
        call("getContactFromNet", "l00100002");
        // The result is a JSON array, here holding one entry with the account, the name and a
        // code.
        JSONObject one = ((JSONArray) call("findContactViaYellowPages", "28100002", "3000")).getJSONObject(0);
        assertEquals("l00100002", one.getString("account"));
        assertEquals("Li Si", one.getString("name"));
        assertEquals(IMBundleService.CODE_SUCCESS, one.getString("code"));

        // The millisecond digits from index 6 on are shared by both saved contacts: one has them
        // in a mobile number, the other inside a landline number with a second number after the
        // slash.
        String tail = String.valueOf(System.currentTimeMillis()).substring(6);
        call("saveContact", "{\"contactsId\":\"a" + tail + "\",\"name\":\"A\",\"mobilePhones\":\"139" + tail + "\"}");
        call("saveContact", "{\"contactsId\":\"b" + tail + "\",\"name\":\"B\",\"telePhones\":\"010-6" + tail + "/0755-1\"}");
        // Matching both contacts gives a lone code-101 entry and no account.
        assertEquals("[{\"code\":\"101\"}]", call("findContactViaYellowPages", tail, "3000").toString());

        assertEquals("[{\"code\":\"105\"}]", call("findContactViaYellowPages", "", "3000").toString());
        assertNull(call("findContactViaYellowPages", "5550" + tail, "3000"));
    }

    /**
     * Calls a named method of the IM bundle's service synchronously and passes its result back
     * unchanged.
     */
    private static Object call(String method, Object... args) {
        return BundleAccess.getInstance().callServiceSync("com.huawei.it.w3m.im", method, args);
    }
}
