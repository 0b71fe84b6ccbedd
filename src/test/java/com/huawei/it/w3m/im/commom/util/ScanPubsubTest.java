/*
 * Checks the module's imqr service as the host's scanner would call it: a map with the code under
 * serviceNodeId, then the next activity Robolectric recorded as started from the application. A
 * followed number leads to the chat screen and an unfollowed one to the details screen, whose name
 * is loaded after setup. A URL and a null argument start nothing. Each scan reads only the next
 * recorded start, so any unread start left by an earlier step would be returned to the wrong
 * check.
 */
package com.huawei.it.w3m.im.commom.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.huawei.it.w3m.im.Pubsubs;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.subscription.ui.PublicNoChatListActivity;
import com.huawei.it.w3m.im.subscription.ui.W3PubSubDetailsActivity;
import com.huawei.w3.osgi.framework.BundleAccess;

/**
 * The host's QR scanner hands a scanned service number to the module: a followed one opens its chat, another
 * its details page; what is not a service number is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanPubsubTest {

    @Test
    public void scannedNumberOpensChatOrDetails() throws Exception {
        // Marking HX0001 as followed first is what sends its scan to the chat screen instead of
        // the details screen.
        Pubsubs.launchFollowing("HX0001");
        Intent chat = scan("HX0001");
        assertEquals(PublicNoChatListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("HX0001", chat.getStringExtra("chatId"));
        // The tag tells the chat where it was opened from; the new-task flag is what Android
        // requires for a start made outside an activity context.
        assertEquals("message_scan_pubsub", chat.getStringExtra("into_pub_chat_param_tag"));
        assertTrue((chat.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Intent other = scan("HX0004");
        assertEquals(W3PubSubDetailsActivity.class.getName(), other.getComponent().getClassName());
        // The details screen is built from the recorded intent, so it receives exactly the extras
        // imqr produced.
        final W3PubSubDetailsActivity details = Robolectric.buildActivity(W3PubSubDetailsActivity.class, other).setup().get();
        // The name is polled for up to 20 seconds because it is filled in only after the screen
        // has finished setup.
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return "Finance Notices".equals(((TextView) details.findViewById(R.id.pubsub_details_name)).getText().toString());
            }
        });

        // A URL is not a service number, so nothing is started and the helper returns null.
        assertNull(scan("https://intranet.w3m.local/"));
        // Wrapping null in an array passes null as the single argument; a bare null would be taken
        // as a null argument array instead.
        BundleAccess.getInstance().callServiceSync("com.huawei.it.w3m.im", "imqr", new Object[] {null});
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** What the host's scanner does with a code: the module's imqr; returns the screen started. */
    private static Intent scan(String code) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("serviceNodeId", code);
        BundleAccess.getInstance().callServiceSync("com.huawei.it.w3m.im", "imqr", new Object[] {data});
        // getNextStartedActivity returns null when nothing was started, which the ignored-code
        // checks rely on.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
