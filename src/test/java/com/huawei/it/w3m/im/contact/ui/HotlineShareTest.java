/*
 * Shares a hotline card into a group chat from end to end. It creates a room with a unique name,
 * launches the main screen listing that room, opens details for HL0001, and picks share from the
 * menu. It then builds the transmit screen from the started intent. Picking the room's recent-chat
 * row opens a confirmation dialog, and a note is typed in before confirming. After the chat
 * service runs, the room history is searched for the card entry and its body is checked.
 */
package com.huawei.it.w3m.im.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.it.w3m.im.Outbox;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Rooms;
import com.huawei.it.w3m.im.Screen;
import com.huawei.it.w3m.im.Services;

import huawei.w3.MainActivity;

/** Hotline details, "..." then share: the hotline card goes to a picked group chat, with a note. */
@RunWith(RobolectricTestRunner.class)
public class HotlineShareTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void shareHotlineCardToGroup() throws Exception {
        // The time suffix keeps the room name unique across runs, so the recent-chat lookup by
        // name finds only this room.
        final String name = "Hotline room " + System.currentTimeMillis();
        final String roomId = Rooms.create("l00100002", name, "z00100001");
        MainActivity main = ShareTargets.launchListing(name);

        final HotlineDetailsActivity details = Robolectric.buildActivity(HotlineDetailsActivity.class, new Intent(main,
                HotlineDetailsActivity.class).putExtra(HotlineDetailsActivity.SERVICE_CALLID, "HL0001")).setup().get();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                return "IT Service Desk".equals(((TextView) details.findViewById(R.id.hotlineName)).getText().toString());
            }
        });
        Screen.menu(details.findViewById(R.id.w3_right_button), R.id.hotline_share);
        Intent share = shadowOf(details).getNextStartedActivity();
        // The msgType extra names the card kind. The same value is the contentType searched for in
        // the history below.
        assertEquals("vcard/hotline", share.getStringExtra("msgType"));

        TransmitActivity transmit = Robolectric.buildActivity(TransmitActivity.class, share).setup().get();
        ListView recent = (ListView) transmit.findViewById(R.id.w3s_listview);
        recent.performItemClick(null, ShareTargets.recentChat(recent, name), 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        final String note = "Call them " + System.currentTimeMillis();
        ((EditText) confirm.findViewById(R.id.addtion_wrods)).setText(note);
        confirm.findViewById(R.id.dialog_positive_button).performClick();
        // Confirming closes the transmit screen; whether the message was sent is checked only
        // after Outbox.runChatService.
        assertTrue(transmit.isFinishing());

        Outbox.runChatService();
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The string form of the whole history is searched, so the note counts as arrived
                // once it appears anywhere in it.
                return Outbox.roomHistory(roomId).toString().contains(note);
            }
        });
        JSONArray history = Outbox.roomHistory(roomId);
        JSONObject card = null;
        // The loop keeps the last vcard/hotline entry in history order. If none exists, card stays
        // null and the asserts below throw NullPointerException.
        for (int i = 0; i < history.size(); i++) {
            if ("vcard/hotline".equals(history.getJSONObject(i).getString("contentType"))) {
                card = JSON.parseObject(history.getJSONObject(i).getString("body"));
            }
        }
        assertEquals("HL0001", card.getString("hotlineId"));
        assertEquals("IT Service Desk", card.getString("hotlineName"));
        // Only the icon URL's ending is fixed, which ties it to the hotline id.
        assertTrue(card.getString("hotlineIconUrl"), card.getString("hotlineIconUrl").endsWith("serviceCallId=HL0001"));
    }
}
