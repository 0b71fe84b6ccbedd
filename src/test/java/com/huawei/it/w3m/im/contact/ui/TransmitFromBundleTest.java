/*
 * Creates a group room with a unique name and launches the app until the chat tab lists it. It
 * then opens the transmit screen as another bundle would, through a resource URI whose key is the
 * Base64 of a JSON payload. Next it picks the room from the recent list and confirms. Finally it
 * runs the chat service and polls the room's history until the shared text arrives. The room must
 * exist before launch for ShareTargets.recentChat to find its row.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.alibaba.fastjson.JSONArray;
import com.huawei.it.w3m.im.Outbox;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Services;
import com.huawei.w3.appmanager.utils.BundleManager;

import huawei.w3.MainActivity;

/**
 * Another bundle opens the share screen with w3_bundle_args (Base64 JSON of category, msgType,
 * msgContent); a text shared into a recent group chat asks to confirm (no note for text) and reaches the room.
 */
@RunWith(RobolectricTestRunner.class)
public class TransmitFromBundleTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void otherBundleSharesTextIntoGroup() throws Exception {
        final String name = "Bundle share room " + System.currentTimeMillis();
        // z00100001 is one of the room's members; the history check below expects it as the
        // sender.
        final String roomId = Rooms.create("l00100002", name, "z00100001");
        MainActivity main = ShareTargets.launchListing(name);

        final String text = "Shared from a bundle " + System.currentTimeMillis();
        String json = "{\"category\":1,\"msgType\":\"text/plain\",\"msgContent\":\"" + text + "\"}";
        // The JSON is encoded from its UTF-8 bytes. NO_WRAP keeps the Base64 free of line breaks,
        // so it stays one query value.
        BundleManager.openResource(main, new URI("activity://" + main.getPackageName() + "/transmitActivity?key="
                + Base64.encodeToString(json.getBytes("UTF-8"), Base64.NO_WRAP)));
        // The intent that openResource started is replayed into a Robolectric-built
        // TransmitActivity.
        TransmitActivity transmit = Robolectric.buildActivity(TransmitActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView recent = (ListView) transmit.findViewById(R.id.w3s_listview);
        recent.performItemClick(null, ShareTargets.recentChat(recent, name), 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // For plain text the confirmation dialog hides the extra-note field.
        assertEquals(View.GONE, confirm.findViewById(R.id.addtion_wrods).getVisibility());
        confirm.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(transmit.isFinishing());

        // Running the chat service sends what the confirmation queued. Delivery is asynchronous,
        // so the history is polled until it contains the unique text.
        Outbox.runChatService();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Outbox.roomHistory(roomId).toString().contains(text);
            }
        });
        JSONArray history = Outbox.roomHistory(roomId);
        // The first history entry must be this message: the same body, the text/plain content type
        // and the expected sender.
        assertEquals(text, history.getJSONObject(0).getString("body"));
        assertEquals("text/plain", history.getJSONObject(0).getString("contentType"));
        assertEquals("z00100001", history.getJSONObject(0).getString("sender"));
    }
}
