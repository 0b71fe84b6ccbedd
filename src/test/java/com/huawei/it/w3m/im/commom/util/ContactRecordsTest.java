/*
 * Drives the module's contact service through synchronous bundle calls by method name, all made
 * through the call helper. The single test first checks which saves are refused, then reads a
 * saved record back with the letter case flipped, by account and by employee id. It then fetches
 * people from the platform and checks that a fetched person is also stored, so a later local read
 * finds them. An empty input returns null on both the read and the fetch paths.
 */
package com.huawei.it.w3m.im.commom.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.huawei.it.w3m.im.Services;
import com.huawei.w3.osgi.framework.BundleAccess;

/**
 * Another bundle saves contact records, reads them by account or employee id (any case), and
 * has a person fetched from the platform (account, or employee id for a non-letter start) and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactRecordsTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void saveReadAndFetchContacts() throws Exception {
        // The time suffix keeps the id unique per run, so records left by earlier runs cannot
        // satisfy the reads; the upper-cased copy stored as employee id lets the reads below test
        // case-insensitive matching in both directions.
        String id = "r" + System.currentTimeMillis();
        // Both an empty string and a record without contactsId are refused with false, not an
        // exception.
        assertEquals(false, call("saveContact", ""));
        assertEquals(false, call("saveContact", "{\"name\":\"No Id\"}"));
        assertEquals(true, call("saveContact", "{\"contactsId\":\"" + id + "\",\"employeeId\":\"" + id.toUpperCase() + "\",\"name\":\"Rita\"}"));
        assertEquals("Rita", new JSONObject((String) call("findContactByAccount", id.toUpperCase())).getString("name"));
        assertEquals(id, new JSONObject((String) call("findContactByEmployeeId", id)).getString("contactsId"));
        // The batch still reports true although two of its three entries are empty or blank; the
        // one valid entry is then readable.
        assertEquals(true, call("saveAllContacts", Arrays.asList("{\"contactsId\":\"" + id + "b\"}", "{}", "")));
        assertTrue(call("findContactByAccount", id + "b") != null);
        assertNull(call("findContactByAccount", ""));

        JSONObject liSi = new JSONObject((String) call("getContactFromNet", "L00100002"));
        assertEquals("Li Si", liSi.getString("name"));
        // The fetch above has stored the person under the lower-case account, so this local read
        // finds them.
        assertEquals("l00100002", new JSONObject((String) call("findContactByAccount", "l00100002")).getString("contactsId"));
        // A code starting with a digit is treated as an employee id; the record returned carries
        // the person's account as contactsId.
        assertEquals("s00100005", new JSONObject((String) call("getContactFromNet", "00100005")).getString("contactsId"));
        assertNull(call("getContactFromNet", "x" + id));
        assertNull(call("getContactFromNet", ""));
    }

    /**
     * The variable arguments become the service's argument array, so a single list is passed as
     * one element.
     */
    private static Object call(String method, Object... args) {
        return BundleAccess.getInstance().callServiceSync("com.huawei.it.w3m.im", method, args);
    }
}
