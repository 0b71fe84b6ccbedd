package com.huawei.it.w3m.im.contact.ui;

import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;
import com.huawei.it.w3m.im.xmpp.action.XmppRoomChatAction;

import huawei.w3.MainActivity;

/** What the share tests share into: a group chat Li Si makes with me, found on the chat tab and the share screen. */
final class ShareTargets {

    private ShareTargets() {
    }

    /** Li Si makes a group chat with me and names it (before the app logs in); returns the room id. */
    static String liSisRoom(final String name) throws Exception {
        return Services.asUser("l00100002", new Callable<String>() {
            public String call() throws Exception {
                String roomId = XmppRoomChatAction.getInstance().createRoom(Arrays.asList("z00100001"));
                XmppRoomChatAction.getInstance().renameRoom(roomId, name);
                return roomId;
            }
        });
    }

    /** Launches the app and waits until its chat tab lists the chat of that name. */
    static MainActivity launchListing(final String name) throws Exception {
        final MainActivity main = Launch.launch();
        Services.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return main.describe().contains(name);
            }
        });
        return main;
    }

    /** The position of the recent chat of that name on the share screen, once it is listed. */
    static int recentChat(final ListView list, final String name) throws Exception {
        final int[] row = {-1};
        Services.waitFor(20000, new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (name.equals(((ConversationEntity) list.getAdapter().getItem(i)).conversationName)) {
                        row[0] = i;
                    }
                }
                return row[0] >= 0;
            }
        });
        return row[0];
    }
}
