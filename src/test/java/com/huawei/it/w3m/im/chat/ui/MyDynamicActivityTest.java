/*
 * Checks the dynamic feed screen on local data only. collect feeds comment events through
 * MsgHandler.handleDynamic into the table, each dated some minutes after a point an hour back, so
 * a higher index is newer. The first test covers paging by 10, a footer click loading the rest,
 * tapping an entry to start PubsubActivity with the query arguments, and a disable-redpoint
 * broadcast when the screen is destroyed. The second deletes one entry from the long-press menu,
 * then clears all and waits for the empty view. item and waitForRows allow for the list's header
 * and footer rows.
 */
package com.huawei.it.w3m.im.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.alibaba.fastjson.JSON;
import com.huawei.it.w3m.im.R;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.db.MyDynamicDbHelper;
import com.huawei.it.w3m.im.chat.entity.MyDynamicEntity;
import com.huawei.it.w3m.im.commom.widget.xlistview.XListView;
import com.huawei.it.w3m.im.subscription.ui.PubsubActivity;
import com.huawei.it.w3m.im.xmpp.entity.packet.messsage.XmppMessage;

/**
 * The "my dynamic" screen (opened by the host; nothing in the module starts it) lists the
 * collected entries newest first, 10 more per pull, opens a tapped entry's resource and tells the host when it
 * closes; long-press deletes one entry, "clear all" the rest. Entries are collected by the module's own step
 * (MsgHandler.handleDynamic); no server is involved.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDynamicActivityTest {

    @Test
    public void feedPagesOpensAndTellsTheHost() throws Exception {
        String t = String.valueOf(System.currentTimeMillis());
        // Twelve entries are one more page than the first 10, so the footer click has 2 left to
        // load.
        for (int i = 0; i < 12; i++) {
            collect(t + "-" + i, "activity://com.huawei.it.w3m.im/pubsubActivity?post=" + i, i);
        }
        ActivityController<MyDynamicActivity> controller = Robolectric.buildActivity(MyDynamicActivity.class).setup();
        final XListView list = (XListView) controller.get().findViewById(R.id.my_dynamic_lv);
        waitForRows(list, 10);
        // Newest first: entry 11 is at row 0 and entry 2 at row 9, so entries 1 and 0 are not yet
        // shown.
        assertEquals("Comment " + t + "-11", item(list, 0).comment);
        assertEquals("Comment " + t + "-2", item(list, 9).comment);
        list.getViewFooter().performClick();
        waitForRows(list, 12);
        // After the second page, the oldest entry, 0, is the last of the 12 rows.
        assertEquals("Comment " + t + "-0", item(list, 11).comment);

        // Position 1 is the first entry because position 0 is the header. That entry is 11, whose
        // post argument is 11.
        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PubsubActivity.class.getName(), open.getComponent().getClassName());
        // The resource URL's query post=11 reaches the started screen as a map under
        // w3_bundle_args.
        assertEquals("11", ((java.util.Map<?, ?>) open.getSerializableExtra("w3_bundle_args")).get("post"));

        controller.destroy();
        boolean told = false;
        // Scans every broadcast the application sent, since others may come before this one.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            told |= "com.huawei.im.mydynamic.disable.redpoint".equals(sent.getAction());
        }
        assertTrue(told);
    }

    @Test
    public void deleteOneThenClearAll() throws Exception {
        String t = String.valueOf(System.currentTimeMillis());
        // Minutes 100 and 101 date the entries 40 and 41 minutes ahead of now (minus 60, plus
        // 100), later than any entry of the other test, so b shows first.
        collect(t + "-a", "activity://com.huawei.it.w3m.im/pubsubActivity?post=a", 100);
        collect(t + "-b", "activity://com.huawei.it.w3m.im/pubsubActivity?post=b", 101);
        MyDynamicActivity screen = Robolectric.buildActivity(MyDynamicActivity.class).setup().get();
        final XListView list = (XListView) screen.findViewById(R.id.my_dynamic_lv);
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 1;
            }
        });
        assertEquals(t + "-b", item(list, 0).packetId);
        // Calls the listener directly with position 1, the first entry under the header, which is
        // b.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.context_menu_list);
        // Item 0 of the context menu is the delete action.
        menu.performItemClick(null, 0, 0);
        // The lookup by packetId only needs an entity with that field set.
        assertNull(MyDynamicDbHelper.getInstance().findByPacketIdy(entity(t + "-b")));
        // the table's observers are told 100 ms after a change
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        final String first = t + "-a";
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                // Polls until a is at the top, once the list has reloaded after the deletion.
                return first.equals(item(list, 0).packetId);
            }
        });

        // The right title button clears all entries; the table is checked directly, before the
        // list updates.
        screen.findViewById(R.id.w3_right_button).performClick();
        assertEquals(0, MyDynamicDbHelper.getInstance().queryAll(1000).size());
        // Idles past the 100 ms notification delay again so the screen reloads and can show the
        // empty view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        final View empty = screen.findViewById(R.id.empty_view);
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                return empty.getVisibility() == View.VISIBLE && list.getVisibility() == View.GONE;
            }
        });
    }

    /** A comment event as the module collects it, sent `minutes` minutes after a fixed start. */
    private static void collect(String id, String post, int minutes) {
        XmppMessage message = new XmppMessage();
        // The send time is an hour back plus the given minutes: minutes 11 gives 49 minutes ago,
        // and minutes 0 exactly an hour ago.
        message.setSendTime(new Date(System.currentTimeMillis() - 3600000L + minutes * 60000L));
        // The content object holds the comment, title and resourceUrlAndroid that the list shows
        // and the tap opens; the comment text is Comment plus id.
        String json = "{\"commonEventId\":\"" + id + "\",\"w3from\":\"l00100002\",\"appInfo\":\"{}\",\"content\":"
                + "{\"comment\":\"Comment " + id + "\",\"userNameEn\":\"Li Si\",\"userW3Account\":\"l00100002\","
                + "\"userEmployeeId\":\"00100002\",\"title\":\"Post " + id + "\",\"resourceUrlAndroid\":\"" + post
                + "\",\"commentType\":\"1\"}}";
        com.huawei.it.w3m.im.chat.handler.MsgHandler.getInstance().handleDynamic(message, JSON.parseObject(json),
                MyDynamicDbHelper.getInstance());
    }

    private static MyDynamicEntity entity(String packetId) {
        MyDynamicEntity e = new MyDynamicEntity();
        e.packetId = packetId;
        return e;
    }

    /** The entry of the row (the list's first row is its pull-to-refresh header). */
    private static MyDynamicEntity item(ListView list, int row) {
        // Row 0 maps to adapter item 1, skipping the header.
        return (MyDynamicEntity) list.getAdapter().getItem(row + 1);
    }

    /** Waits until the list shows that many entries (beside its header and footer). */
    private static void waitForRows(final ListView list, final int rows) throws Exception {
        Services.waitFor(10000, new Callable<Boolean>() {
            public Boolean call() {
                // Subtracting 2 leaves out the header and footer, so the count equals the number
                // of entries shown.
                return list.getAdapter().getCount() - 2 == rows;
            }
        });
    }
}
