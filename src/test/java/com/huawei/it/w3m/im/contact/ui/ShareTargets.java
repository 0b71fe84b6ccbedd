package com.huawei.it.w3m.im.contact.ui;

import android.widget.ListView;

import java.util.concurrent.Callable;

import com.huawei.it.w3m.im.ChatScreens;
import com.huawei.it.w3m.im.Launch;
import com.huawei.it.w3m.im.Services;
import com.huawei.it.w3m.im.chat.entity.ConversationEntity;

import huawei.w3.MainActivity;

/** What the share tests share into: a group chat Li Si makes with me, found on the chat tab and the share screen. */
final class ShareTargets {

    private ShareTargets() {
    }

    /** Launches the app and waits until its chat tab lists the chat of that name. */
    static MainActivity launchListing(final String name) throws Exception {
        final MainActivity main = Launch.launch();
        ChatScreens.shows(main, name);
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
