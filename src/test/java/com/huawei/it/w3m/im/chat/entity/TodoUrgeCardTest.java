/*
 * Sends four to-do urge cards from account l00100002 to z00100001 that differ in applicant,
 * approver and whether a forward URL is set. It taps each one and checks what the module asked to
 * open. Opening is seen through BundleManager log entries read with ShadowLog. The refused case is
 * checked by its toast and by the log count not growing. urge builds the JSON body, and tap finds
 * a row by a content substring and clicks its urge container.
 */
package com.huawei.it.w3m.im.chat.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.ListView;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.Peer;
import com.huawei.it.w3m.im.chat.adapter.MsgAdapter;
import com.huawei.it.w3m.im.chat.ui.ChatMsgActivity;

import huawei.w3.MainActivity;

/** A tap on a to-do urge card opens the applicant's status, the approver's task, or tells others they may not. */
@RunWith(RobolectricTestRunner.class)
public class TodoUrgeCardTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void cardOpensByRoleOrRefuses() throws Exception {
        MainActivity main = Launch.launch();
        String stamp = String.valueOf(System.currentTimeMillis());
        try (Peer li = Peer.login("l00100002")) {
            // The viewer z00100001 is the applicant here, so the card should open the apply status
            // page.
            li.send("z00100001", "todo", urge("mine " + stamp, "ta", "z00100001", "l00100002", null));
            // The viewer is the approver, so the task detail opens. Its expected URI carries the
            // taskuuid Base64-encoded with NO_WRAP, followed by the applicant account.
            li.send("z00100001", "todo", urge("approve " + stamp, "tb", "l00100002", "z00100001", null));
            // The viewer is again the approver, but forwardAndroidUrl is set, so the expected
            // target is the batch approve URI instead of the task detail.
            li.send("z00100001", "todo", urge("hours " + stamp, "tc", "l00100002", "z00100001",
                    "huawei.w3.localapp.times.approve.ui.BatchApprove"));
            // The viewer is neither the applicant nor the approver (w00100003 approves), so the
            // tap must be refused.
            li.send("z00100001", "todo", urge("other " + stamp, "td", "l00100002", "w00100003", null));
        }
        final ChatMsgActivity chat = ChatScreens.openChat(main, "l00100002");
        ListView list = (ListView) chat.findViewById(R.id.chat_lv_msg);
        final String last = "other " + stamp;
        // Matches with contains because the stored content is the whole JSON, in which the flow
        // name is only one field.
        MsgAdapter messages = ChatScreens.awaitLast(chat, content -> content.contains(last));

        tap(list, messages, "mine " + stamp);
        assertTrue(opened().contains("activity://huawei.w3.localapp.apply/statusDetailsActivity?isFromUrgeMsg=1"
                + "&TodoApplyStatusItemModel="));
        tap(list, messages, "approve " + stamp);
        assertTrue(opened().endsWith("activity://huawei.w3.localapp.todo/detailsActivity?isFromUrgeMsg=1&taskUUID="
                + Base64.encodeToString("tb".getBytes(), Base64.NO_WRAP) + "&appID=1&applicat=l00100002"));
        tap(list, messages, "hours " + stamp);
        assertTrue(opened().endsWith("activity://huawei.w3.times/BatchApprove"));
        // Records the log count so the check can show that the refused tap logged nothing new.
        int before = ShadowLog.getLogsForTag("BundleManager").size();
        tap(list, messages, last);
        assertEquals(chat.getString(R.string.todo_apply_permission_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowLog.getLogsForTag("BundleManager").size());
    }

    /**
     * eflowName carries the unique text that tap searches for. Both handler and infoDic.approver
     * get the approver, and forwardAndroidUrl is added only when forward is non-null.
     */
    private static String urge(String flow, String task, String applicant, String approver, String forward) {
        return "{\"eflowName\":\"" + flow + "\",\"taskuuid\":\"" + task + "\",\"handler\":\"" + approver
                + "\",\"nodeName\":\"Approve\",\"applicant\":\"" + applicant + "\",\"msgFrom\":\"1\""
                + (forward == null ? "" : ",\"forwardAndroidUrl\":\"" + forward + "\"")
                + ",\"infoDic\":{\"approver\":\"" + approver + "\",\"appName\":\"Leave\"}}";
    }

    /** Taps the urge card of the message whose content holds the text. */
    private static void tap(ListView list, MsgAdapter messages, String text) {
        for (int i = 0; i < messages.getCount(); i++) {
            if (messages.getItem(i).msgContent.contains(text)) {
                messages.getView(i, null, list).findViewById(R.id.rl_chat_msg_from_item_todo_urge_container).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not shown");
    }

    /** The last resource the module asked the host to open (no other bundle is installed here, so it is logged). */
    private static String opened() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BundleManager");
        // Takes the newest BundleManager entry; if none was logged, get(-1) throws.
        return logs.get(logs.size() - 1).msg;
    }
}
