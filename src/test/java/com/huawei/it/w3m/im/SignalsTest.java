package com.huawei.it.w3m.im;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.huawei.it.w3m.im.chat.db.ConversationDbHelper;
import com.huawei.it.w3m.im.chat.entity.ChatEntity;
import com.huawei.it.w3m.im.chat.db.RoomDbHelper;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.chat.entity.RoomEntity;
import com.huawei.it.w3m.im.chat.ui.MyDynamicActivity;

/**
 * What the module tells the host and other screens. At login, a group the user was removed from while away
 * changes its room info (local "com.huawei.roomInfo.change" with its RoomId), and Li Si's invitation into a new group
 * changes group icons ("W3_ROOM_ICON_CHANG_BROADCASE"); closing "my dynamic" leaves the sticky
 * "com.huawei.im.mydynamic.disable.redpoint".
 */
@RunWith(RobolectricTestRunner.class)
public class SignalsTest {

    @BeforeClass
    public static void services() throws Exception {
        Services.start();
    }

    @Test
    public void groupChangesAndClosingMyDynamicSignal() throws Exception {
        Rooms.create("l00100002", null, "z00100001");
        // A group this device still lists, but which the server no longer has for the user (removed while away).
        final String goneId = "muc_gone" + System.currentTimeMillis();
        ConversationEntity gone = ConversationDbHelper.getInstance().initialConversation(goneId, ChatEntity.ChatType.MULTI);
        gone.conversationContent = "See you";
        gone.conversationTime = String.valueOf(System.currentTimeMillis());
        ConversationDbHelper.getInstance().update(gone);
        RoomEntity room = new RoomEntity();
        room.roomId = goneId;
        room.roomName = "Gone group";
        RoomDbHelper.getInstance().save(room);
        final Application app = RuntimeEnvironment.getApplication();
        final List<String> changedRooms = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changedRooms.add(intent.getStringExtra("RoomId"));
            }
        }, new IntentFilter("com.huawei.roomInfo.change"));

        Launch.launch();
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return changedRooms.contains(goneId);
            }
        });
        Services.waitFor(5000, new Callable<Boolean>() {
            public Boolean call() {
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    if ("W3_ROOM_ICON_CHANG_BROADCASE".equals(intent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });

        Robolectric.buildActivity(MyDynamicActivity.class).setup().pause().stop().destroy();
        assertNotNull(app.registerReceiver(null, new IntentFilter("com.huawei.im.mydynamic.disable.redpoint")));
    }
}
